/*
 * Adapts IronSource demand-only banners to the BannerWorker flow. initWorker starts IronSource
 * with the options' app_key and stores the instance_id. preload builds a banner layout and loads
 * it, and the listener passes load, failure and click events for that instance to the base class
 * notify methods. The layout reference and the init counter sit in the companion object, so every
 * worker of this class in the process shares them: each preload replaces the shared layout, and
 * destroy releases it only from the worker that initialized last. isPrepared and play need the
 * layout to still be referenced and this worker's own bannerLoaded flag to be set.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.lang.ref.WeakReference

class BannerWorker_IronSource(private val adNetworkKey: String) : BannerWorker() {

    /**
     * Read from the "instance_id" option during init. It is passed to every IronSource call, and
     * callbacks are acted on only when their id equals it, so a null or blank value means every
     * callback is ignored.
     */
    private var instanceId: String? = null
    /**
     * Snapshot of globalInitCounter taken when init succeeds, and 0 before that. For example,
     * worker A inits and gets 1, then worker B inits and gets 2. A.destroy sees 2 != 1 and leaves
     * the shared layout alone, while B.destroy releases it.
     */
    private var initSequence = 0L
    /**
     * Set true only by a matching onBannerAdLoaded and reset at the start of each preload, so a
     * layout left by another worker's load does not count as ready here.
     */
    private var bannerLoaded = false

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun destroy() {
        super.destroy()
        // Only the most recently initialized worker releases the shared banner
        if (globalInitCounter == initSequence) {
            // If the weak reference has already been cleared, neither the listener removal nor the
            // IronSource destroy call runs, but the reference is still reset below.
            bannerLayoutRef.get()?.let {
                it.removeBannerListener()
                IronSource.destroyISDemandOnlyBanner(instanceId)
            }
            bannerLayoutRef = WeakReference(null)
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logTag() + ": init")
        // With no current activity, nothing happens and no init error is reported. With an
        // activity but no app_key, the apply block is skipped and control falls through to the
        // error report.
        AdfurikunSdk.getCurrentActivity()?.let {
            options()?.getString("app_key")?.apply {
                // The counter is bumped before it is copied, so the first initialized worker gets
                // 1 and initSequence stays 0 for any worker whose init never succeeded.
                globalInitCounter++
                initSequence = globalInitCounter
                instanceId = options()?.getString("instance_id")
                // All three ad units are initialized here, even though this worker only uses the
                // banner.
                IronSource.initISDemandOnly(it.applicationContext, this, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)
                AdNetworkSetting.setIronSource()
                mSdkVersion = IronSourceUtils.getSDKVersion()
                LogUtil.debug("adfurikun", logTag() + ": init success")
                // Leaves initWorker so the app_key error below is reported only when the key is
                // missing.
                return
            }

            "${logTag()}: init is failed. app_key is empty".let { errorMsg ->
                LogUtil.debug_e("adfurikun", errorMsg)
                reportInitError(errorMsg)
            }
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = bannerLayoutRef.get() != null && bannerLoaded
        LogUtil.debug("adfurikun", logTag() + ": try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun preload() {
        // A second preload while one is in flight is dropped. mIsLoading is not cleared anywhere
        // in this class.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", logTag() + ": preload - already loading... skip")
            return
        }

        // Without a current activity, preload does nothing and mIsLoading stays false.
        AdfurikunSdk.getCurrentActivity()?.let {
            super.preload()
            mIsLoading = true
            bannerLoaded = false
            // The banner for this instanceId is destroyed and the shared reference is cleared
            // before a new layout is created, so only one layout is held at a time.
            IronSource.destroyISDemandOnlyBanner(instanceId)
            bannerLayoutRef = WeakReference(null)
            // The layout is RECTANGLE-sized when isRectangle() is true and BANNER-sized otherwise.
            // It is stored only through the shared weak reference.
            bannerLayoutRef = WeakReference(IronSource.createBannerForDemandOnly(it, when (isRectangle()) {
                true -> ISBannerSize.RECTANGLE
                false -> ISBannerSize.BANNER
            }).apply {
                setBannerDemandOnlyListener(object : ISDemandOnlyBannerListener {
                    // Each callback first drops events whose id is null or differs from this
                    // worker's instanceId.
                    override fun onBannerAdLoaded(instanceId: String?) {
                        instanceId?.let { id ->
                            if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && id == this@BannerWorker_IronSource.instanceId) {
                                LogUtil.debug("adfurikun", logTag() + ": ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: $id")
                                notifyLoadSuccess(when (isRectangle()) {
                                    true -> {
                                        AdfurikunRectangleAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), this@BannerWorker_IronSource.instanceId)
                                    }
                                    false -> {
                                        AdfurikunBannerAdInfo(this@BannerWorker_IronSource, getAdNetworkKey(), this@BannerWorker_IronSource.instanceId)
                                    }
                                })
                                // The flag is set after notifyLoadSuccess, so the flag is still
                                // false while listeners run inside that call.
                                bannerLoaded = true
                            }
                        }
                    }

                    override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        instanceId?.let { id ->
                            if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && id == this@BannerWorker_IronSource.instanceId) {
                                LogUtil.debug("adfurikun", logTag() + ": ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: $id, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                                // A missing error, code or message falls back to code 0 and an
                                // empty message, in both the report and the notification.
                                reportLoadError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "")
                                notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
                            }
                        }
                    }

                    override fun onBannerAdClicked(instanceId: String?) {
                        instanceId?.let { id ->
                            if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && id == this@BannerWorker_IronSource.instanceId) {
                                LogUtil.debug("adfurikun", logTag() + ": ISDemandOnlyBannerListener.onBannerAdClicked instanceId: $id")
                                notifyClick()
                            }
                        }
                    }

                    // Leaving the application and being shown are only logged. Neither changes
                    // state or notifies.
                    override fun onBannerAdLeftApplication(instanceId: String?) {
                        instanceId?.let { id ->
                            if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && id == this@BannerWorker_IronSource.instanceId) {
                                LogUtil.debug("adfurikun", logTag() + ": ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: $id")
                            }
                        }
                    }

                    override fun onBannerAdShown(instanceId: String?) {
                        instanceId?.let { id ->
                            if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && id == this@BannerWorker_IronSource.instanceId) {
                                LogUtil.debug("adfurikun", logTag() + ": ISDemandOnlyBannerListener.onBannerAdShown instanceId: $id")
                            }
                        }
                    }

                })
            })
            // The load targets the layout just stored in the shared reference, using the same
            // activity it was created with.
            IronSource.loadISDemandOnlyBanner(it, bannerLayoutRef.get(), instanceId)
        }
    }

    /**
     * Returns the shared layout, which may belong to another worker's latest preload or be null.
     */
    override fun getNativeAdView(): View? {
        return bannerLayoutRef.get()
    }

    override fun play() {
        if (bannerLayoutRef.get() != null && bannerLoaded) {
            // Repeated play calls while already playing do nothing, so the viewable checker is
            // created once per play session.
            if (!isPlaying) {
                isPlaying = true
                createViewableChecker()
            }
        } else {
            // Playing before a successful load, or after the shared layout is gone, reports a play
            // failure instead.
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    companion object {
        /**
         * Shared by all IronSource banner workers. It is incremented on each successful init and
         * compared in destroy.
         */
        private var globalInitCounter: Long = 0L
        private var bannerLayoutRef: WeakReference<ISDemandOnlyBannerLayout> = WeakReference(null)
    }

}

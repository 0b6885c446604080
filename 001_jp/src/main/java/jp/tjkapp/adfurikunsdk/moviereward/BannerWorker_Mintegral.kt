/*
 * Adapts Mintegral banners to the BannerWorker flow. initWorker checks four option values, starts
 * the Mintegral SDK and builds one MBBannerView sized by isRectangle. preload asks that view to
 * load, and a lazily created BannerAdListener turns load and click events into base-class
 * notifications. All state is per worker: isPrepared needs both the view and ad info from a
 * successful load, while play needs only the view. destroy releases the view and drops the
 * listener and ad info, and the listener is rebuilt the next time one is requested.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

class BannerWorker_Mintegral(private val adNetworkKey: String) : BannerWorker() {

    /**
     * Created only by a fully successful initWorker. While it is null, preload only logs and play
     * reports a failure.
     */
    private var bannerView: MBBannerView? = null
    /**
     * Cached by getBannerAdListener so the view always gets the same listener instance. It is
     * cleared in destroy.
     */
    private var bannerAdListener: BannerAdListener? = null
    /**
     * Set by onLoadSuccessed and cleared only by destroy. preload does not reset it.
     */
    private var loadedAdInfo: AdfurikunNativeAdInfo? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun destroy() {
        super.destroy()
        bannerView?.release()
        bannerView = null
        loadedAdInfo = null
        bannerAdListener = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logTag() + ": init")
        // Uses the application context rather than an activity. If none is available, nothing
        // happens and no error is reported.
        AdfurikunSdk.getAppContext()?.let {
            val appKey = options()?.getString("app_key") ?: ""
            val appId = options()?.getString("app_id") ?: ""

            // A missing option becomes "" and fails the blank check, so the error branch is taken
            // and no banner view is built.
            if (appKey.isNotBlank() && appId.isNotBlank()) {
                val placementId = options()?.getString("placement_id") ?: ""
                val unitId = options()?.getString("unit_id") ?: ""

                if (placementId.isNotBlank() && unitId.isNotBlank()) {
                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    // If the configuration map is null, SDK init is skipped, but the banner view
                    // below is still created.
                    val map = sdk.getMBConfigurationMap(appId, appKey)

                    if (map != null) {
                        AdNetworkSetting.setMintegral(it, sdk)
                        // Both init callbacks only log, so the view is built whether or not the
                        // SDK init later succeeds.
                        sdk.init(map, it, object : SDKInitStatusListener {
                            override fun onInitFail(message: String?) {
                                LogUtil.debug("adfurikun", logTag() + ": SDKInitStatusListener.onInitFail message: $message")
                            }

                            override fun onInitSuccess() {
                                LogUtil.debug("adfurikun", logTag() + ": SDKInitStatusListener.onInitSuccess")
                            }
                        })
                    }

                    bannerView = MBBannerView(it).apply {
                        // The first BannerSize argument is 2 for rectangles and 4 otherwise, with
                        // 0 passed for both other arguments.
                        init(BannerSize(when (isRectangle()) {
                            true -> 2
                            false -> 4
                        }, 0, 0), placementId, unitId)
                        setBannerAdListener(getBannerAdListener())
                        // Layout size is 300x250 for rectangles and 320x50 for banners. Each value
                        // goes through Util.convertDpToPx with the same context.
                        layoutParams = ViewGroup.LayoutParams(Util.convertDpToPx(it, when (isRectangle()) {
                            true -> 300
                            false -> 320
                        }), Util.convertDpToPx(it, when (isRectangle()) {
                            true -> 250
                            false -> 50
                        }))
                    }
                    // Stores a fixed version string rather than one queried from the SDK.
                    mSdkVersion = "MAL_16.5.71"
                } else {
                    "${logTag()}: init is failed. placement_id is empty or unit_id is empty".let { errorMsg ->
                        LogUtil.debug("adfurikun", errorMsg)
                        reportInitError(errorMsg)
                    }
                }
            } else {
                "${logTag()}: init is failed. app_key is empty or app_id is empty".let { errorMsg ->
                    LogUtil.debug("adfurikun", errorMsg)
                    reportInitError(errorMsg)
                }
            }
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = bannerView != null && loadedAdInfo != null
        LogUtil.debug("adfurikun", logTag() + ": try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", logTag() + ": preload - already loading... skip")
            return
        }

        // The view's load result arrives later through the BannerAdListener set in initWorker.
        if (bannerView != null) {
            super.preload()
            bannerView?.load()
        } else {
            LogUtil.debug("adfurikun", logTag() + ": preload - zone_id is null. can not init")
        }
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun play() {
        // Only the view is checked here, not loadedAdInfo, so play can start before any load has
        // succeeded.
        if (bannerView != null) {
            if (!isPlaying) {
                isPlaying = true
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    /**
     * Lazily builds the listener once per worker. After destroy clears it, the next call creates a
     * new one.
     */
    private fun getBannerAdListener(): BannerAdListener? {
        if (bannerAdListener == null) {
            bannerAdListener = object : BannerAdListener {
                // Full-screen, close, leave-app and impression events are only logged and change
                // no state.
                override fun closeFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onClick(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyClick()
                }

                override fun onCloseBanner(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.onCloseBanner placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    // The load failure is sent with code 0, but the notified AdNetworkError
                    // carries a null code. Both carry the callback's message.
                    sendLoadFail(getAdNetworkKey(), 0, message)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, message))
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    // A success callback with null ids notifies nothing and leaves loadedAdInfo
                    // unchanged. Otherwise the ad info is keyed by the callback's placementId.
                    ids?.let {
                        val adInfo = (when (isRectangle()) {
                            true -> AdfurikunRectangleAdInfo(this@BannerWorker_Mintegral, getAdNetworkKey(), it.placementId)
                            false -> AdfurikunBannerAdInfo(this@BannerWorker_Mintegral, getAdNetworkKey(), it.placementId)
                        })
                        notifyLoadSuccess(adInfo)
                        // Stored after listeners are notified, so isPrepared is still false during
                        // notifyLoadSuccess on a first load.
                        loadedAdInfo = adInfo
                    }
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", logTag() + ": BannerAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }
            }
        }
        return bannerAdListener
    }

}

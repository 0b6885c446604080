/*
 * Wraps a native or rectangle ad from the FiveAd SDK in the shared NativeAdWorker lifecycle.
 * initWorker reads app_id and slot_id from the options and starts the process-wide FiveAd
 * singleton if it is not running yet. preload then polls every 3 seconds until the SDK and slot
 * are ready, and posts creation of a FiveAdNative to the main thread. Two lazily built inner
 * listeners turn SDK callbacks into load, click, impression and movie notifications. Readiness is
 * judged only by the FiveAdNative state, so init must succeed before any load can start.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.elvovia.ad.CreativeType
import com.elvovia.ad.FiveAd
import com.elvovia.ad.FiveAdConfig
import com.elvovia.ad.FiveAdErrorCode
import com.elvovia.ad.FiveAdFormat
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdLoadListener
import com.elvovia.ad.FiveAdNative
import com.elvovia.ad.FiveAdState
import com.elvovia.ad.FiveAdViewEventListener
import java.util.EnumSet

class NativeAdWorker_FiveCustom(private val adNetworkKey: String) : NativeAdWorker() {

    /**
     * Holds the ad being loaded or shown. It is replaced on every createAndLoadAd, and its state
     * drives both isPrepared and the guard against starting a second load.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * Set only in initWorker. While it is null or blank, loadWithRetry keeps scheduling retries
     * instead of loading.
     */
    private var slotId: String? = null

    /**
     * Both listeners are built once on first use and reused for every new FiveAdNative. destroy
     * nulls them, so the next load builds fresh ones.
     */
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        // With no app context nothing runs: no init-fail notice is sent, no package name is set,
        // and slotId stays unset.
        AdfurikunSdk.getAppContext()?.let { context ->
            val appId = getOptions()?.getString("app_id")
            if (appId == null) {
                val error = "${getLogPrefix()}: init is failed. app_id is empty"
                LogUtil.debug_e("adfurikun", error)
                notifyInitFail(error)
            } else {
                slotId = getOptions()?.getString("slot_id")
                if (slotId.isNullOrBlank()) {
                    val error = "${getLogPrefix()}: init is failed. slot_id is empty"
                    LogUtil.debug_e("adfurikun", error)
                    notifyInitFail(error)
                } else {
                    // The FiveAd singleton is shared by the process, so only the first worker to
                    // get here applies its app id, formats and test-mode setting. Later workers
                    // reuse that setup whatever app_id they were given.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        config.formats = EnumSet.of(
                            FiveAdFormat.VIDEO_REWARD,
                            FiveAdFormat.W320_H180,
                            FiveAdFormat.CUSTOM_LAYOUT
                        )

                        AdNetworkSetting.setFive(config, mIsTestMode)
                        FiveAd.initialize(context, config)
                    }

                    // The version is read from the singleton on both branches, so it is recorded
                    // even when another worker did the initialization.
                    mSdkVersion = FiveAd.getSingleton().getVersion().toString()
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
                }
            }

            // Runs after either branch, so the package name is stored even when init failed.
            setPackageName(getOptions()?.getString("package_name"))
        }
    }

    override fun preload() {
        // Resetting the counter gives each explicit preload a full retry window, separate from
        // earlier attempts.
        setRetryCount(0)
        loadWithRetry()
    }

    private fun loadWithRetry() {
        // SDK not ready yet: retry every 3 seconds until the time limit is reached
        if (!FiveAd.isInitialized() || slotId.isNullOrBlank()) {
            // The count of waited 3-second steps is compared with the limit in milliseconds. With
            // getMaxRetrySec() of 15, the counts 0 to 4 each schedule a retry, and at count 5 the
            // check reads 15000 >= 15000, so it stops after 15 seconds of waiting.
            if (getRetryCount() * 3000L >= getMaxRetrySec() * 1000L) {
                LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
                return
            }

            setRetryCount(getRetryCount() + 1)
            AdfurikunSdk.getMainThreadHandler()?.postDelayed({
                // Each delayed retry clears mIsLoading and then runs the whole readiness check
                // again from the top.
                mIsLoading = false
                loadWithRetry()
            }, 3000L)
            LogUtil.detail("adfurikun", "${getLogPrefix()}: !isInitialized() Retry")
            return
        }

        // A null ad counts as NOT_LOADED, so the first call goes ahead. LOADING or LOADED returns
        // early, so an ad that is in flight or ready is not replaced.
        val state = fiveAdNative?.getState() ?: FiveAdState.NOT_LOADED
        if (state == FiveAdState.LOADING || state == FiveAdState.LOADED)
            return

        try {
            // Creation and loading happen on the main thread. If the handler is null, no ad is
            // created on this call.
            AdfurikunSdk.getMainThreadHandler()?.post {
                createAndLoadAd()
            }
        } catch (e: Exception) {
        }
    }

    private fun createAndLoadAd() {
        AdfurikunSdk.getAppContext()?.let { context ->
            fiveAdNative = FiveAdNative(context, slotId)
            fiveAdNative?.apply {
                // Inside apply, super still means the worker's base class. Its preload runs before
                // the listeners are attached and before loadAdAsync starts.
                super.preload()
                setLoadListener(getLoadListener())
                setViewEventListener(getViewEventListener())
                loadAdAsync()
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    override fun isPrepared(): Boolean {
        // Only LOADED counts as prepared. A null ad or any other state gives false.
        return (fiveAdNative?.getState() == FiveAdState.LOADED).also {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $it")
        }
    }

    override fun destroy() {
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    /**
     * No view is returned here. The loaded ad reaches callers only through the FiveParts object
     * carried in the load info.
     */
    override fun getNativeAdView(): View? {
        return null
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun play() {
    }

    private fun getLoadListener(): FiveAdLoadListener {
        if (loadListener == null) {
            loadListener = FiveLoadListener()
        }
        return loadListener!!
    }

    private inner class FiveLoadListener : FiveAdLoadListener {

        override fun onFiveAdLoad(fiveAd: FiveAdInterface) {
            val slotId = fiveAd.getSlotId()
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")

            // isNativeAd decides which info type is reported. Both kinds wrap the current
            // fiveAdNative in a FiveParts.
            if (isNativeAd()) {
                val info = AdfurikunNativeAdInfo(
                    this@NativeAdWorker_FiveCustom, adNetworkKey, slotId,
                    FiveParts(this@NativeAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                )

                // MOVIE and IMAGE creatives map to matching media types, and any other creative
                // type is reported as Unknown.
                info.mediaTypeStatus = when (fiveAd.creativeType) {
                    CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                    CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                    else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                }

                notifyLoadSuccess(info)
            } else {
                val info = AdfurikunRectangleAdInfo(
                    this@NativeAdWorker_FiveCustom, adNetworkKey, slotId,
                    FiveParts(this@NativeAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                )
                notifyLoadSuccess(info)
            }
        }

        override fun onFiveAdLoadError(fiveAd: FiveAdInterface, errorCode: FiveAdErrorCode) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdLoadListener.onFiveAdLoadError slotId:${fiveAd.getSlotId()}" +
                ", errorCode: ${errorCode.value}")

            // An error is reported only when the current ad is not already LOADED, so a late error
            // does not cancel a ready ad.
            if (fiveAdNative?.getState() != FiveAdState.LOADED) {
                sendLoadFail(adNetworkKey, errorCode.value)
                notifyLoadFail(AdNetworkError(adNetworkKey, errorCode.value))
            }
        }
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        if (viewEventListener == null) {
            viewEventListener = FiveAdEventListener()
        }
        return viewEventListener!!
    }

    private inner class FiveAdEventListener : FiveAdViewEventListener {

        override fun onFiveAdClick(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdClick")
            notifyClick()
        }

        override fun onFiveAdImpression(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdImpression")
            // An impression does not notify directly. It starts the base class's viewability
            // checker instead.
            createViewableChecker()
        }

        override fun onFiveAdViewError(fiveAd: FiveAdInterface, errorCode: FiveAdErrorCode) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdViewError " +
                "slotId:${fiveAd.getSlotId()}, errorCode:${errorCode.value}")
            // A view error is sent through sendLoadFail only, and no load-fail notification
            // follows.
            sendLoadFail(adNetworkKey, errorCode.value)
        }

        override fun onFiveAdClose(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdClose")
        }

        override fun onFiveAdReplay(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdReplay")
            // Once the ad has been replayed, later start and view-through callbacks are ignored,
            // so a movie start or finish is not reported twice.
            setReplayed(true)
        }

        override fun onFiveAdStart(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdStart: " +
                "slotId:${fiveAd.getSlotId()}")
            // Only the first play reports a movie start; replays are skipped.
            if (!isReplayed()) {
                notifyMovieStart()
            }
        }

        override fun onFiveAdViewThrough(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdViewThrough")
            if (!isReplayed()) {
                // Only a view-through that is not a replay reports a finished movie, and it passes
                // true for completion.
                notifyMovieFinish(true)
            }
        }

        override fun onFiveAdStall(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdStall")
        }

        override fun onFiveAdResume(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdResume")
        }

        override fun onFiveAdPause(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdPause")
        }

        override fun onFiveAdRecover(fiveAd: FiveAdInterface) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdRecover")
        }
    }
}

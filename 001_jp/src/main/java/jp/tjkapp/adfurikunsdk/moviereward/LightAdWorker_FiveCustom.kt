/*
 * Adapts a FiveAdNative ad to this SDK's worker lifecycle. initWorker reads app_id and slot_id
 * from the options and initializes FiveAd only when it reports it is not yet initialized. preload
 * then starts tryLoad, which retries every three seconds until FiveAd is ready or the timeout
 * passes. Load results arrive through a cached load listener, which wraps a success as native or
 * rectangle ad info carrying the FiveAdNative object. A cached view-event listener turns playback
 * events into replay, view-through, click, start and viewability tracking. The fiveAdNative field
 * is the shared state: isPrepared, tryLoad and both listeners read it, and destroy clears it along
 * with the listeners.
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

/**
 * adNetworkKey is stored as given and reported in every AdNetworkError and ad info this worker
 * produces.
 */
class LightAdWorker_FiveCustom internal constructor(adNetworkKey: String) : LightAdWorker() {
    private var slotId: String? = null
    /**
     * A new instance is created on each load in tryLoad. Its state decides whether a new load may
     * start and whether the worker counts as prepared.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * Both listeners are created lazily once and reused for every FiveAdNative this worker builds,
     * until destroy clears them.
     */
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        // Without an application context the worker stays uninitialized, and even the package name
        // is not set.
        val context = AdfurikunSdk.getAppContext() ?: return
        val appId = getOptions()?.getString("app_id")
        if (appId != null) {
            slotId = getOptions()?.getString("slot_id")
            if (!slotId.isNullOrBlank()) {
                // mSdkVersion is assigned only when this call performs the initialization. The
                // config enables reward video, 320x180 and custom-layout formats, and test mode is
                // applied through AdNetworkSetting.
                if (!FiveAd.isInitialized()) {
                    val config = FiveAdConfig(appId)
                    config.formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                    AdNetworkSetting.setFive(config, mIsTestMode)
                    FiveAd.initialize(context, config)
                    mSdkVersion = FiveAd.getSingleton().version.toString()
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
                }
            } else {
                LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. slot_id is empty")
            }
        } else {
            LogUtil.debug_e("adfurikun", "${getLogPrefix()}: init is failed. app_id is empty")
        }
        // This runs whether or not app_id and slot_id were valid.
        setPackageName(getOptions()?.getString("package_name"))
    }

    override val adNetworkName = "FiveCustom"

    override val adNetworkKey: String = adNetworkKey

    override fun isCheckParams(options: Bundle?) = AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FIVE)

    override val isProvideTestMode = true

    override val isPrepared: Boolean
        get() {
            // True only while the current FiveAdNative reports LOADED. A null ad or any other
            // state gives false.
            val isPrepared = fiveAdNative?.state == FiveAdState.LOADED
            LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $isPrepared")
            return isPrepared
        }
    /**
     * No view is offered here. The loaded FiveAdNative is passed out inside the FiveParts of the
     * ad info instead.
     */
    override val adView: View?
        get() = null

    override fun preload() {
        // Resetting the count gives each preload a fresh timeout budget for the readiness retries
        // in tryLoad.
        setRetryCount(0)
        tryLoad()
    }

    override fun play() {}

    private fun tryLoad() {
        val sdk = AdfurikunSdk
        // With no current activity the load is dropped with no failure notification and no retry.
        sdk.getCurrentActivity() ?: return
        if (!FiveAd.isInitialized() || slotId.isNullOrBlank()) {
            // 初期化完了まで一定間隔で再試行し、タイムアウトを超えたら失敗とする
            if (getRetryCount() * RETRY_DURATION >= getTimeoutSec() * 1000L) {
                // Example: with a timeout of 10 and RETRY_DURATION of 3000 ms, the calls at counts
                // 0 to 3 schedule retries (0, 3000, 6000, 9000 < 10000). The fifth call, at count
                // 4 (12000), reports failure, about 12 seconds after preload.
                notifyLoadFail(AdNetworkError(adNetworkKey))
                LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
                return
            }
            setRetryCount(getRetryCount() + 1)
            // retryLoad runs on the main thread 3 seconds later. If the handler is null, no retry
            // is scheduled.
            sdk.getMainThreadHandler()?.postDelayed(::retryLoad, RETRY_DURATION)
            LogUtil.detail("adfurikun", "${getLogPrefix()}: !isInitialized() Retry")
            return
        }
        val state = fiveAdNative?.state ?: FiveAdState.NOT_LOADED
        // Skipping while LOADING or LOADED keeps a second FiveAdNative from replacing one that is
        // in flight or ready.
        if (state == FiveAdState.LOADING || state == FiveAdState.LOADED) return
        try {
            // The ad object is built and loaded on the main thread. The field is assigned before
            // loadAdAsync, so the listeners and isPrepared see the new instance.
            sdk.getMainThreadHandler()?.post {
                AdfurikunSdk.getAppContext()?.let { context ->
                    val fiveAdNative = FiveAdNative(context, slotId)
                    this.fiveAdNative = fiveAdNative
                    fiveAdNative.setLoadListener(getLoadListener())
                    fiveAdNative.setViewEventListener(getViewEventListener())
                    fiveAdNative.loadAdAsync()
                }
            }
        } catch (e: Exception) {
            // This catches exceptions from posting the block. Results of the load itself come back
            // through the load listener.
            notifyLoadFail(AdNetworkError(adNetworkKey))
            return
        }
    }

    private fun retryLoad() {
        // Clears the base class loading flag before trying the load again.
        mIsLoading = false
        tryLoad()
    }

    override fun pause() {
        // Viewability checking stops while paused and restarts in resume, after the base class has
        // resumed.
        stopViewableChecker()
        super.pause()
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    override fun changeAdSize(width: Int, height: Int) {}
    override fun destroy() {
        super.destroy()
        // The listener getters rebuild the listeners on the next load because they create new ones
        // whenever the fields are null.
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    private fun getLoadListener(): FiveAdLoadListener {
        // The elvis keeps the first listener instance, so every FiveAdNative shares it. The field
        // is non-null right after this assignment, which the !! below relies on.
        loadListener = loadListener ?: object : FiveAdLoadListener {
            override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                val slotId = fiveAdInterface.slotId
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")
                // Native placements get native ad info tagged Movie, Image or Unknown by creative
                // type, and all others get rectangle ad info. Both hold the fiveAdNative field as
                // it is when the callback runs.
                if (isNativeAd()) {
                    val adInfo = AdfurikunNativeAdInfo(
                        null,
                        adNetworkKey,
                        slotId,
                        FiveParts(worker = this@LightAdWorker_FiveCustom, ad = fiveAdNative))
                    adInfo.setMediaTypeStatus(
                        when (fiveAdInterface.creativeType) {
                            CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                            CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                            else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                        }
                    )
                    notifyLoadSuccess(adInfo)
                    return
                }
                val rectangleAdInfo = AdfurikunRectangleAdInfo(
                    null,
                    adNetworkKey,
                    slotId,
                    FiveParts(worker = this@LightAdWorker_FiveCustom, ad = fiveAdNative))

                notifyLoadSuccess(rectangleAdInfo)
            }

            override fun onFiveAdLoadError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                val slotId = fiveAdInterface.slotId
                LogUtil.debug(
                    "adfurikun",
                    "${getLogPrefix()}: FiveAdLoadListener.onFiveAdLoadError" + " slotId:$slotId, errorCode: ${fiveAdErrorCode.value}"
                )
                // A load error is reported only if the current ad is not already LOADED, so a late
                // error does not turn a ready ad into a failure.
                if (fiveAdNative?.state != FiveAdState.LOADED) {
                    notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))
                }
            }
        }
        return loadListener!!
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        viewEventListener = viewEventListener ?: object : FiveAdViewEventListener {
            override fun onFiveAdReplay(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdReplay")
                // Setting the replay flag stops later start and view-through events from being
                // reported a second time.
                setReplay(true)
            }

            override fun onFiveAdStall(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdStall")
            }

            override fun onFiveAdViewThrough(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdViewThrough")
                if (!isReplay()) {
                    setViewThrough(true)
                }
            }

            override fun onFiveAdPause(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdPause")
            }

            override fun onFiveAdResume(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdResume")
            }

            override fun onFiveAdClick(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdClick")
                notifyClick()
            }

            override fun onFiveAdViewError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                val slotId = fiveAdInterface.slotId
                LogUtil.debug(
                    "adfurikun",
                    "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdViewError slotId:" + "$slotId, errorCode:${fiveAdErrorCode.value}"
                )
                // View errors are reported through the load-failure path, with the network's error
                // code attached.
                notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))
            }

            override fun onFiveAdImpression(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdImpression")
                // Viewability tracking starts at the impression, and pause and resume stop and
                // restart it.
                createViewableChecker()
            }

            override fun onFiveAdStart(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdStart:" + " slotId:${view.slotId}")
                if (!isReplay()) {
                    notifyStart()
                }
            }

            override fun onFiveAdClose(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdClose")
            }

            override fun onFiveAdRecover(view: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdRecover")
            }
        }
        return viewEventListener!!
    }

    companion object {
        /**
         * Milliseconds between readiness retries in tryLoad. The timeout check compares retry
         * count × 3000 with the timeout × 1000.
         */
        private const val RETRY_DURATION = 3000L
    }
}

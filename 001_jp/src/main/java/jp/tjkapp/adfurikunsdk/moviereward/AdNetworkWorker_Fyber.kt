/*
 * Wraps the Fyber (Inneractive) fullscreen SDK as one ad network worker. initWorker checks app_id
 * and placement_id and starts the SDK. Each preload builds a new ad spot with a fullscreen unit
 * controller and a video content controller, then requests an ad for the stored placement. play
 * attaches lazily created, cached listeners and shows the ad. Those listeners report prepare, load
 * error, start, reward, failure and close. Dismissal or destroy releases the spot, the controllers
 * and the cached listeners, so the next preload starts from scratch.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.VideoContentListener

/**
 * Fyber
 */
class AdNetworkWorker_Fyber(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Replaced on every preload and set to null by releaseResources; while it is null, isPrepared
     * is false and play shows nothing.
     */
    private var spot: InneractiveAdSpot? = null
    /**
     * Created with the spot in preload and attached to its unit controller; play hooks the video
     * content listener onto it.
     */
    private var videoContentController: InneractiveFullscreenVideoContentController? = null
    /**
     * Empty until initWorker accepts a non-blank placement_id; preload builds its ad request from
     * this value.
     */
    private var placementId: String = ""

    // Lazily created listeners
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    /**
     * Each getter below builds its listener on first use and reuses it afterwards;
     * releaseResources sets them back to null, so every new spot gets fresh instances.
     */
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null

    override fun getAdNetworkName(): String = "Fyber"
    override fun getAdNetworkKey(): String = adNetworkKey

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug(
            "adfurikun",
            "${logTag()}: fyber init"
        )
        AdfurikunSdk.appContext?.let { context ->
            val appId = adParams()?.getString("app_id")
            val placementId = adParams()?.getString("placement_id")
            // Both values are required; if either is missing or blank, init is reported as failed
            // and the SDK is never initialized.
            if (appId.isNullOrBlank() || placementId.isNullOrBlank()) {
                val errorMsg = "${logTag()}: init is failed. app_id or spot_id is empty"
                LogUtil.debug(
                    "adfurikun",
                    errorMsg
                )
                notifyInitFailed(errorMsg)
            } else {
                // The local placementId shadows the field, so the non-blank value is copied
                // explicitly.
                this.placementId = placementId
                AdNetworkSetting.setFyber()
                // The init callback only logs the status; preload does not wait for it or check
                // it.
                InneractiveAdManager.initialize(context, appId) { status -> onFyberInitialized(this, status) }
                mSdkVersion = InneractiveAdManager.getVersion()
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean =
        AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FYBER)

    /**
     * Readiness comes straight from the spot, so the result is false before the first preload and
     * after a dismissal has released the spot.
     */
    override fun isPrepared(): Boolean {
        // 各アドネットワークの isPrepared() を再チェック
        val isPrepared = (spot?.isReady == true)
        LogUtil.debug(
            "adfurikun",
            "${logTag()}: try isPrepared: $isPrepared"
        )
        return isPrepared
    }

    override fun play() {
        super.play()

        // An ad is shown only with a current activity and a fullscreen unit controller on the
        // spot; otherwise nothing happens and mIsPlaying stays false.
        AdfurikunSdk.currentActivity?.let { activity ->
            (spot?.selectedUnitController as? InneractiveFullscreenUnitController)?.let { controller ->
                controller.setEventsListener(getEventsListener())
                // The rewarded listener is attached only when isCancellable is true, and it only
                // logs; the reward itself is sent from the video content listener's onCompleted.
                if (isCancellable()) {
                    controller.setRewardedListener(getRewardedListener())
                }
                videoContentController?.setEventsListener(getVideoContentListener())
                controller.show(activity)
                // mIsPlaying is set only after show has been called.
                mIsPlaying = true
            }
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail(
                "adfurikun",
                "${logTag()} : preload() already loading. skip"
            )
        } else {
            // A new spot is created on every preload that is not already loading; the spot from
            // any earlier preload is not destroyed here.
            this.spot = InneractiveAdSpotManager.get().createSpot()
            val controller = InneractiveFullscreenUnitController()
            // The content controller is added to the unit controller before that controller joins
            // the spot, so play can find both through spot.selectedUnitController and
            // videoContentController.
            videoContentController = InneractiveFullscreenVideoContentController().apply {
                controller.addContentController(this)
            }

            spot?.also { spot ->
                super.preload()
                spot.addUnitController(controller)

                val request = InneractiveAdRequest(placementId)
                // The request listener is set before requestAd, so the result of this request
                // reaches it.
                spot.setRequestListener(getRequestListener())
                spot.requestAd(request)
            }
        }
    }

    override fun destroy() {
        super.destroy()

        releaseResources()
    }

    private fun releaseResources() {
        videoContentController?.destroy()
        videoContentController = null
        spot?.destroy()
        spot = null

        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }

    /**
     * The getter returns the cached listener, or creates one and stores it through also; it stays
     * cached until releaseResources clears it.
     */
    private fun getRequestListener(): InneractiveAdSpot.RequestListener =
        requestListener ?: object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}"
                )
                notifyPrepareSuccess()
            }

            override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}"
                )
                // The error code may be null, in which case both the retryable load failure and
                // the load error carry a null message.
                sendLoadFail(adNetworkKey, errorMessage = errorCode?.name, isRetry = true)
                notifyLoadError(
                    AdNetworkError(
                        adNetworkName = adNetworkKey,
                        message = errorCode?.name
                    )
                )
            }
        }.also {
            requestListener = it
        }

    private fun getEventsListener(): InneractiveFullscreenAdEventsListener =
        eventsListener ?: object : InneractiveFullscreenAdEventsListener {
            override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${adSpot?.requestedSpotId}"
                )
                notifyAdClose()
                notifyPlayingFinished()
                // Releasing on dismiss sets spot to null, so isPrepared stays false until the next
                // preload creates a new spot and listeners.
                releaseResources()
            }

            override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}"
                )
                // The impression is taken as the point where playback has started.
                notifyPlayingStarted()
            }

            override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}"
                )
            }

            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}"
                )
            }

            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}"
                )
            }

            // A display error is only logged; no playing failure or finish is reported from here.
            override fun onAdEnteredErrorState(
                adSpot: InneractiveAdSpot?,
                error: InneractiveUnitController.AdDisplayError?
            ) {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}"
                )
            }

        }.also {
            eventsListener = it
        }

    private fun getRewardedListener(): InneractiveFullScreenAdRewardedListener =
        rewardedListener ?: InneractiveFullScreenAdRewardedListener { adSpot ->
            onAdRewarded(this, adSpot)
        }.also {
            rewardedListener = it
        }


    private fun getVideoContentListener(): VideoContentListener =
        videoContentListener ?: object : VideoContentListener {
            override fun onCompleted() {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: VideoContentListener.onCompleted"
                )
                // Video completion grants the reward each time it fires; unlike onAdRewarded, it
                // is not gated by isCancellable.
                notifyRewardReceived()
            }

            override fun onPlayerError() {
                LogUtil.debug(
                    "adfurikun",
                    "${logTag()}: VideoContentListener.onPlayerError"
                )
                // Only the failure is reported here; playing finished is sent later by
                // onAdDismissed.
                notifyFailedPlaying()
            }

            // Progress updates are ignored.
            override fun onProgress(totalDurationInMsec: Int, positionInMsec: Int) {}
        }.also {
            videoContentListener = it
        }

    /**
     * Logs the init status only; the status is not stored, and nothing else depends on it.
     */
    private fun onFyberInitialized(worker: AdNetworkWorker_Fyber, status: OnFyberMarketplaceInitializedListener.FyberInitStatus) {
        LogUtil.debug(
            "adfurikun",
            "${worker.logTag()}: OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: ${status.name}"
        )
    }

    /**
     * Logs the reward event only; this callback sends no notify call.
     */
    private fun onAdRewarded(worker: AdNetworkWorker_Fyber, adSpot: InneractiveAdSpot?) {
        LogUtil.debug(
            "adfurikun",
            "${worker.logTag()}: InneractiveFullScreenAdRewardedListener.onAdRewarded adSpotId: ${adSpot?.requestedSpotId}"
        )
    }
}

/*
 * Wraps the Fyber (Inneractive) SDK as a banner or rectangle worker. initWorker reads app_id and
 * placement_id from the options, starts the SDK and creates an ad spot holding a view unit
 * controller. preload then sends a request through a lazily built request listener. On success,
 * that listener reports the ad info and binds the controller into a new FrameLayout on the current
 * activity. play and getNativeAdView depend on that layout, so the order is initWorker, preload, a
 * successful request, then play; destroy releases the spot and the listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

/**
 * The single String constructor is the one BannerWorker.createWorker looks up by reflection.
 */
open class BannerWorker_Fyber(override val adNetworkKey: String) : BannerWorker() {

    private var placementId = ""
    /**
     * Stays null until initWorker succeeds. While it is null, preload does nothing and isPrepared
     * returns false.
     */
    private var adSpot: InneractiveAdSpot? = null
    /**
     * Set only by a successful request made while a current activity exists. It is both the
     * readiness check in play and the view handed out by getNativeAdView.
     */
    private var frameLayout: FrameLayout? = null
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveAdViewEventsListener? = null

    /**
     * Built once and reused for every preload. destroy clears it, so the next preload builds a new
     * one.
     */
    private fun getRequestListener(): InneractiveAdSpot.RequestListener? {
        if(requestListener == null) {
            requestListener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}")

                    // A failure is reported on two paths, sendLoadFail and notifyLoadFail, both
                    // carrying the error code name, which may be null.
                    sendLoadFail(adNetworkKey, errorMessage = errorCode?.name)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorCode?.name))
                }

                override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}")

                    // isBanner picks the info type, and both types are marked as image media.
                    var info = if(isBanner()) {
                        AdfurikunBannerAdInfo(this@BannerWorker_Fyber, adNetworkKey, adSpot?.requestedSpotId)
                    } else {
                        AdfurikunRectangleAdInfo(this@BannerWorker_Fyber, adNetworkKey, adSpot?.requestedSpotId)
                    }
                    info.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    // Success is reported before any view is bound. With no current activity,
                    // frameLayout is left unchanged (null on a first load), and play then reports
                    // a failure.
                    notifyLoadSuccess(info)

                    val activity = AdfurikunSdk.getCurrentActivity()
                    if(activity != null) {
                        (this@BannerWorker_Fyber.adSpot?.selectedUnitController as? InneractiveAdViewUnitController)?.also { controller ->
                            createEventsListener()?.also { listener ->
                                controller.setEventsListener(listener)
                            }

                            // Each successful request makes a new layout that replaces the
                            // previous one.
                            frameLayout = FrameLayout(activity)
                            controller.bindView(frameLayout)
                        }
                    }
                }
            }
        }

        return requestListener
    }

    /**
     * Makes a new listener and stores it on every call, replacing the previous one. Only the click
     * callback reaches the SDK-wide notifications; the other callbacks only log.
     */
    private fun createEventsListener(): InneractiveAdViewEventsListener? {
        eventsListener = object : InneractiveAdViewEventsListener {
            override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                notifyClick()
            }

            override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdExpanded adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdResized(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdResized adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdCollapsed adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}")
            }
        }

        return eventsListener
    }

    override fun getAdNetworkName(): String = "Fyber"

    override fun isProvideTestMode(): Boolean = false

    override fun isCheckParams(options: Bundle?): Boolean = AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FYBER)

    /**
     * Without an app context nothing happens, not even an init failure notice, and adSpot stays
     * null.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: fyber init")

        val appContext = AdfurikunSdk.getAppContext()
        if (appContext != null) {
            val appId = getOptions()?.getString("app_id")
            val p = getOptions()?.getString("placement_id")

            // If either option is missing or blank, init fails and no spot is created, so later
            // preloads do nothing.
            if(appId.isNullOrBlank() || p.isNullOrBlank()) {
                val message = "${logPrefix()}: init is failed. app_id or placement_id is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
            } else {
                placementId = p

                // SDK Settings
                AdNetworkSetting.setFyber()

                // SDK Init
                InneractiveAdManager.initialize(appContext, appId) { status ->
                    LogUtil.debug("adfurikun", "${logPrefix()}: OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: ${status.name}")
                }

                // The spot gets a view unit controller, which the success listener later expects
                // as the selected controller.
                adSpot = InneractiveAdSpotManager.get().createSpot()
                val controller = InneractiveAdViewUnitController()
                adSpot?.addUnitController(controller)

                mSdkVersion = InneractiveAdManager.getVersion()
            }
        }
    }

    override fun isPrepared(): Boolean {
        // The result is false when no spot exists.
        val prepared = adSpot?.isReady ?: false

        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")

        return prepared
    }

    override fun preload() {
        // super.preload runs only when a spot exists.
        adSpot?.also { spot ->
            super.preload()

            // 広告リクエストの作成
            val adRequest = InneractiveAdRequest(placementId)
            // The listener is attached before requestAd so the request's callbacks reach it.
            spot.setRequestListener(getRequestListener())

            // 広告リクエスト
            spot.requestAd(adRequest)
        }
    }

    /**
     * Marks the ad played and starts the viewability check only on the first call; repeat calls do
     * nothing. Without a bound layout it reports a play failure instead.
     */
    override fun play() {
        if(frameLayout != null) {
            if (!isPlayed()) {
                setPlayed(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }


    /**
     * The base class cleanup runs first, then the SDK spot is destroyed. The layout and listeners
     * are cleared, so getNativeAdView returns null afterwards.
     */
    override fun destroy() {
        super.destroy()

        adSpot?.destroy()

        frameLayout = null
        requestListener = null
        eventsListener = null
    }

    override fun getNativeAdView(): View? = frameLayout
}

/*
 * Connects the ad SDK's reward-video and interstitial handlers to the worker lifecycle inherited
 * from AdNetworkWorker. initWorker reads the ids from mOptions, starts the SDK and, depending on
 * isInterstitial(), builds exactly one of the two handlers and attaches a listener to it. After
 * that, preload asks the handler to load, isPrepared polls its readiness and play shows it. The
 * listener callbacks send load, show, completion and close events back through the base-class
 * notify and send methods. The handler fields are shared by all of these methods, and destroy
 * clears both of them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * networkKey is returned unchanged by getAdNetworkKey, and load-failure reports and AdNetworkError
 * records are tagged with it.
 */
class AdNetworkWorker_Mintegral(private val networkKey: String): AdNetworkWorker() {

    /**
     * Set only by setupRewardVideo and nulled by destroy; while it is null, the reward branches of
     * isPrepared, play and preload do nothing or report false.
     */
    private var rewardVideoHandler: MBRewardVideoHandler? = null
    /**
     * Set only by setupInterstitial. A worker fills at most one of the two handler fields, chosen
     * by isInterstitial() during initWorker.
     */
    private var interstitialHandler: MBNewInterstitialHandler? = null

    /**
     * Init stops silently when there is no app context, and it reports sendInitFail when any of
     * the four ids is blank or whitespace. A missing option becomes "" through the elvis operator
     * and so fails the same isBlank check.
     */
    override fun initWorker() {
        LogUtil.debug(TAG, "${getLogTag()}: mintegral init")
        val context = AdfurikunSdk.getAppContext() ?: return
        val appKey = (mOptions?.getString(AdNetworkSetting.KEY_APP_KEY) ?: "")
        val appId = (mOptions?.getString(AdNetworkSetting.KEY_APP_ID) ?: "")
        if (appKey.isBlank() || appId.isBlank()) {
            val errMessage = "${getLogTag()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug(TAG, errMessage)
            sendInitFail(errMessage)
            return
        }

        val placementId = mOptions?.getString(AdNetworkSetting.KEY_PLACEMENT_ID) ?: ""
        val unitId = mOptions?.getString(AdNetworkSetting.KEY_UNIT_ID) ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val errMessage = "${getLogTag()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug(TAG, errMessage)
            sendInitFail(errMessage)
            return
        }

        // The SDK init callbacks below only log. Handler setup after this block runs right away
        // without waiting for them, and it also runs when initMap is null and init is skipped.
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        val initMap = sdk.getMBConfigurationMap(appId, appKey)
        if (initMap != null) {
            AdNetworkSetting.setMintegral(context, sdk)
            sdk.init(initMap, context, object : SDKInitStatusListener {
                override fun onInitFail(message: String?) {
                    LogUtil.debug(TAG, "${getLogTag()}: SDKInitStatusListener.onInitFail message: $message")
                }

                override fun onInitSuccess() {
                    LogUtil.debug(TAG, "${getLogTag()}: SDKInitStatusListener.onInitSuccess")
                }
            })
        }

        // The ad type decides which handler exists, and every later method branches on
        // isInterstitial() in the same way to pick it.
        if (isInterstitial()) {
            setupInterstitial(context, placementId, unitId)
        }
        else {
            setupRewardVideo(context, placementId, unitId)
        }
        // This string is assigned only after a handler has been set up; the early returns above
        // leave mSdkVersion untouched.
        mSdkVersion = "MAL_16.5.71"
    }

    override fun getAdNetworkKey(): String = networkKey

    override fun isPrepared(): Boolean {
        val result = if (isInterstitial()) {
            interstitialHandler?.isReady() ?: false
        }
        else {
            rewardVideoHandler?.isReady() ?: false && !mIsPlaying
        }
        LogUtil.debug(TAG, "${getLogTag()}: try isPrepared: $result")
        return result
    }

    /**
     * super.play() always runs, even if the ad is not ready and nothing is shown. The sound
     * setting is applied before show(). Any sound status other than ENABLE or DISABLE leaves the
     * handler's mute setting as it was, because the when has no else branch.
     */
    override fun play() {
        super.play()
        if (isInterstitial()) {
            interstitialHandler?.let {
                if (it.isReady) {
                    AdfurikunMovieOptions.also { options ->
                        // playVideoMute: 2 = sound on, 1 = muted
                        when {
                            options.soundStatus == AdfurikunSdk.Sound.ENABLE -> it.playVideoMute(2)
                            options.soundStatus == AdfurikunSdk.Sound.DISABLE -> it.playVideoMute(1)
                        }
                    }
                    // The interstitial branch sets mIsPlaying just before show(), while the reward
                    // branch sets it before applying the sound setting. In both branches the flag
                    // is set before any show callback can arrive.
                    mIsPlaying = true
                    it.show()
                }
            }
        }
        else {
            rewardVideoHandler?.let {
                if (it.isReady) {
                    mIsPlaying = true
                    AdfurikunMovieOptions.also { options ->
                        // playVideoMute: 2 = sound on, 1 = muted
                        when {
                            options.soundStatus == AdfurikunSdk.Sound.ENABLE -> it.playVideoMute(2)
                            options.soundStatus == AdfurikunSdk.Sound.DISABLE -> it.playVideoMute(1)
                        }
                    }
                    it.show()
                }
            }
        }
    }

    /**
     * A load is started only when no load is in progress, a handler exists and it is not yet
     * ready. In that case super.preload() runs first, then load(). If the ad is already ready,
     * neither runs and no prepare callback is triggered by this call.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail(TAG, "${getLogTag()} : preload() already loading. skip")
            return
        }
        if (isInterstitial()) {
            interstitialHandler?.let {
                if (!it.isReady) {
                    super.preload()
                    it.load()
                }
            }
        }
        else {
            rewardVideoHandler?.let {
                if (!it.isReady()) {
                    super.preload()
                    it.load()
                }
            }
        }
    }

    /**
     * super.destroy() runs first. The handler caches are cleared and the fields nulled afterwards,
     * so later isPrepared calls return false and play and preload become no-ops.
     */
    override fun destroy() {
        super.destroy()
        rewardVideoHandler?.also {
            it.clearBitmapCache()
            it.clearVideoCache()
            rewardVideoHandler = null
        }
        interstitialHandler?.also {
            it.clearVideoCache()
            interstitialHandler = null
        }
    }

    override fun getAdNetworkName(): String = ADNETWORK_NAME

    /**
     * Always reports true, whichever ad type this worker handles.
     */
    override fun isProvideTestMode(): Boolean = true

    /**
     * Parameter validation is delegated to AdNetworkSetting under the MINTEGRAL network entry; no
     * handler state is read.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    /**
     * Builds the reward handler from the same placement and unit ids that initWorker checked as
     * non-blank, then attaches the listener that turns SDK events into worker notifications.
     */
    private fun setupRewardVideo(context: Context, placementId: String, unitId: String) {
        rewardVideoHandler = MBRewardVideoHandler(context, placementId, unitId)
        rewardVideoHandler?.setRewardVideoListener(object : RewardVideoListener {
            // Close reports notifyAdClose before onPlayEnd; this order is the same in the
            // interstitial listener.
            override fun onAdClose(
                mbridgeIds: MBridgeIds?,
                info: RewardInfo?
            ) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onAdClose placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyAdClose()
                onPlayEnd()
            }

            override fun onAdShow(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onAdShow placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                onPlayStart()
            }

            override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onEndcardShow placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            // This callback only logs. Readiness is reported only from onVideoLoadSuccess, through
            // notifyPrepareSuccess.
            override fun onLoadSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onLoadSuccess placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onShowFail(mbridgeIds: MBridgeIds?, message: String?) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onShowFail placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                notifyFailedPlaying(errorMessage = message ?: "")
            }

            override fun onVideoAdClicked(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onVideoAdClicked placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onVideoComplete placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                onVideoCompleted()
            }

            // Every load failure is reported with isNoFill = true, whatever the message says. A
            // null message becomes "" both in the report and in the recorded last error.
            override fun onVideoLoadFail(
                mbridgeIds: MBridgeIds?,
                message: String?
            ) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onVideoLoadFail placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                sendLoadFail(getAdNetworkKey(), message = message ?: "", isNoFill = true)
                setLastError(AdNetworkError(getAdNetworkKey(), message = message ?: ""))
            }

            override fun onVideoLoadSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: RewardVideoListener.onVideoLoadSuccess placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyPrepareSuccess()
            }
        })
    }

    /**
     * Mirrors setupRewardVideo for the interstitial handler. Here readiness comes from
     * onResourceLoadSuccess and load failure from onResourceLoadFail.
     */
    private fun setupInterstitial(context: Context, placementId: String, unitId: String) {
        interstitialHandler = MBNewInterstitialHandler(context, placementId, unitId)
        interstitialHandler?.setInterstitialVideoListener(object: NewInterstitialListener {
            override fun onAdClicked(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onAdClicked placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onAdClose(mbridgeIds: MBridgeIds?, info: RewardInfo?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onAdClose placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyAdClose()
                onPlayEnd()
            }

            // Only logs. Close notifications for this ad type are sent from onAdClose alone.
            override fun onAdCloseWithNIReward(mbridgeIds: MBridgeIds?, info: RewardInfo?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onAdCloseWithNIReward placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onAdShow(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onAdShow placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                onPlayStart()
            }

            override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onEndcardShow placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            // Only logs; notifyPrepareSuccess waits for onResourceLoadSuccess.
            override fun onLoadCampaignSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onLoadCampaignSuccess placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            // Handled the same way as the reward video load failure: sendLoadFail with isNoFill =
            // true, then setLastError, with a null message replaced by "".
            override fun onResourceLoadFail(
                mbridgeIds: MBridgeIds?,
                message: String?
            ) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onResourceLoadFail placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                sendLoadFail(getAdNetworkKey(), message = message ?: "", isNoFill = true)
                setLastError(AdNetworkError(getAdNetworkKey(), message = message ?: ""))
            }

            override fun onResourceLoadSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onResourceLoadSuccess placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyPrepareSuccess()
            }

            override fun onShowFail(mbridgeIds: MBridgeIds?, message: String?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onShowFail placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                notifyFailedPlaying(errorMessage = message ?: "")
            }

            override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
                LogUtil.debug(TAG, "${getLogTag()}: NewInterstitialListener.onVideoComplete placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                onVideoCompleted()
            }
        })
    }

    /**
     * TAG labels every log line written by this worker, and ADNETWORK_NAME is the value returned
     * by getAdNetworkName.
     */
    companion object {
        private const val TAG = "adfurikun"
        const val ADNETWORK_NAME = "Mintegral"
    }
}

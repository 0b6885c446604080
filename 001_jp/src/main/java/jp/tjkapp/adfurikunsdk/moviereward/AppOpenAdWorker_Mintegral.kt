/*
 * Adapts Mintegral splash ads to the app-open worker flow. initWorker reads app_key, app_id,
 * placement_id and unit_id from the current options, starts the Mintegral SDK and keeps an
 * MBSplashHandler that carries a lazily built load listener and, if one is set, a logo view.
 * preload asks that handler to load, and the listener turns the outcome into notifyLoadSuccess or
 * notifyLoadError. play does not show the ad itself: it passes this worker to
 * AdfurikunAppOpenAdActivity through a static field and starts that activity. initWorker must
 * succeed before preload, isPrepared or play can do anything useful, because each depends on the
 * stored handler.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

class AppOpenAdWorker_Mintegral(adNetworkKey: String) : AppOpenAdWorker() {
    private val adNetworkKey: String
    /**
     * Stays null until initWorker gets a configuration map from the SDK, and goes back to null in
     * destroy.
     */
    private var splashHandler: MBSplashHandler? = null
    private var splashLoadListener: MBSplashLoadListener? = null
    /**
     * Builds one listener and reuses it for every preload; destroy clears it, so the next call
     * builds a new one.
     */
    private fun getSplashLoadListener(): MBSplashLoadListener? {
        if (splashLoadListener == null) {
            splashLoadListener = object : MBSplashLoadListener {
                override fun onLoadSuccessed(mBridgeIds: MBridgeIds?, type: Int) {
                    LogUtil.debug(TAG, logPrefix() + ": MBSplashLoadListener.onLoadSuccessed")
                    notifyLoadSuccess()
                }

                // Passes the Mintegral code and message on unchanged as the load error.
                override fun onLoadFailed(mBridgeIds: MBridgeIds?, message: String, code: Int) {
                    LogUtil.debug(TAG, logPrefix() + ": MBSplashLoadListener.onLoadFailed code: " + code + ", message: " + message)
                    notifyLoadError(code, message)
                }

                override fun isSupportZoomOut(mBridgeIds: MBridgeIds?, supported: Boolean) {
                    // 特に何もしない
                    LogUtil.debug(TAG, logPrefix() + ": MBSplashLoadListener.isSupportZoomOut")
                }
            }
        }

        return splashLoadListener
    }

    /**
     * finishPlaying runs only when the play has not been marked failed, but the close is reported
     * in either case.
     */
    fun onAdClose() {
        if (!mIsFailedPlaying) {
            finishPlaying()
        }
        notifyAdClose()
    }

    /**
     * Releases the SDK handler before dropping it, so isPrepared stays false and preload does
     * nothing until initWorker runs again.
     */
    override fun destroy() {
        super.destroy()
        splashHandler?.onDestroy()
        splashHandler = null
        splashLoadListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun initWorker() {
        LogUtil.debug(TAG, logPrefix() + ": init")
        // Without an app context the method ends here, before the SDK version is recorded.
        val context = AdfurikunSdk.getAppContext() ?: return
        val options = currentOptions()
        // A missing key becomes an empty string, so one isBlank check covers both absent and empty
        // values; either early return leaves splashHandler null.
        val appKey = options?.getString("app_key") ?: ""
        val appId = options?.getString("app_id") ?: ""
        if (appKey.isBlank() || appId.isBlank()) {
            val errMsg = logPrefix() + ": init is failed. app_key is empty or app_id is empty"
            LogUtil.debug(TAG, errMsg)
            AdfurikunEventTracker.sendSevereError(null, errMsg, mGetInfo)
            return
        }
        val placementId = options?.getString("placement_id") ?: ""
        val unitId = options?.getString("unit_id") ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val errMsg = logPrefix() + ": init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug(TAG, errMsg)
            AdfurikunEventTracker.sendSevereError(null, errMsg, mGetInfo)
            return
        }
        val mbridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        val map = mbridgeSDK.getMBConfigurationMap(appId, appKey)
        // If the SDK returns no map, no handler is built, so the worker never becomes prepared,
        // but the version string is still set below.
        if (map != null) {
            AdNetworkSetting.setMintegral(context, mbridgeSDK)
            // The init result is only logged; the handler is built right away without waiting for
            // the callback.
            mbridgeSDK.init(map, context, object : SDKInitStatusListener {
                override fun onInitSuccess() {
                    LogUtil.debug(TAG, logPrefix() + ": SDKInitStatusListener.onInitSuccess")
                }

                override fun onInitFail(message: String) {
                    LogUtil.debug(TAG, logPrefix() + ": SDKInitStatusListener.onInitFail message: " + message)
                }
            })
            val splashHandler = MBSplashHandler(placementId, unitId)
            splashHandler.setOrientation(1)
            splashHandler.setSplashLoadListener(getSplashLoadListener())
            // Any exception while building the logo skips only the logo; the handler is still
            // stored afterwards.
            try {
                val appLogoIcon = mAppLogoIcon
                if (appLogoIcon != null) {
                    val drawable = ContextCompat.getDrawable(context, appLogoIcon)
                    var w = 0
                    var h = 0
                    if (drawable != null) {
                        w = drawable.intrinsicWidth
                        h = drawable.intrinsicHeight
                    }
                    // Drawables without an intrinsic size report -1, so in that case a square logo
                    // of 48 dp, converted by Util.convertDpToPx, is used instead.
                    if (w <= 0 || h <= 0) {
                        w = Util.convertDpToPx(context, 48)
                        h = w
                    }
                    val view = ImageView(context)
                    view.setImageResource(appLogoIcon)
                    splashHandler.setLogoView(view, w, h)
                }
            } catch (e: Exception) {
                // 無視
            }
            // The field is assigned only after the handler is fully configured, so isPrepared and
            // preload never see one that is half set up.
            this.splashHandler = splashHandler
        }
        mSdkVersion = "MAL_16.5.71"
    }

    override fun isCheckParams(options: Bundle): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isPrepared(): Boolean {
        val prepared = splashHandler != null && splashHandler!!.isReady
        LogUtil.debug(TAG, logPrefix() + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        super.play()
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            mIsFailedPlaying = false
            mIsPlaying = true
            // The worker is handed over through the static field before the activity starts; with
            // no current activity nothing happens and no failure is reported.
            AdfurikunAppOpenAdActivity.sAdWorker = this
            val intent = Intent(activity, AdfurikunAppOpenAdActivity::class.java)
            //明示的なインテントをstartActivityで起動します。
            activity.startActivity(intent)
        }
    }

    override fun preload() {
        // The mIsLoading guard stops a second preLoad while one is still pending; super.preload
        // runs only when a handler exists to load.
        if (mIsLoading) {
            LogUtil.debug(TAG, logPrefix() + ": preload - already loading... skip")
            return
        }
        val handler = splashHandler
        if (handler != null) {
            super.preload()
            handler.preLoad()
        }
    }

    /**
     * Internal access to the same handler field; setting it replaces the handler that isPrepared,
     * preload and destroy use.
     */
    internal var mbSplashHandler: MBSplashHandler?
        get() = splashHandler
        set(handler) {
            splashHandler = handler
        }

    companion object {
        private val TAG = "adfurikun"
    }

    init {
        this.adNetworkKey = adNetworkKey
    }
}

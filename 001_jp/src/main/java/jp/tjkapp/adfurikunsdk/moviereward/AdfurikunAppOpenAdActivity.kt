/*
 * Shows a Mintegral splash ad full screen for a worker passed in through the static sAdWorker
 * field, which must be set before this activity starts. onCreate checks that the worker's splash
 * handler is ready, attaches playListener and shows the ad in a FrameLayout. The listener forwards
 * success, failure and close to the worker. Failure or dismissal ends in destroyAd, which detaches
 * the listener, clears the worker and finishes.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

/**
 * Mintegral アプリ起動広告用アクティビティ
 */
class AdfurikunAppOpenAdActivity : Activity() {
    /**
     * Set by the first destroyAd call, so the detach and finish run only once even though both
     * onShowFailed and onDismiss call destroyAd.
     */
    private var destroyed = false
    private lateinit var container: FrameLayout

    private val playListener = object : MBSplashShowListener {
        override fun onShowSuccessed(campaign: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowSuccessed")
            sAdWorker?.notifyPlaySuccess()
        }

        override fun onShowFailed(campaign: MBridgeIds?, error: String?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowFailed")
            sAdWorker?.notifyPlayFail(errorMessage = error)
            destroyAd()
        }

        override fun onAdClicked(campaign: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onAdClicked")
        }

        override fun onAdTick(campaign: MBridgeIds?, tick: Long) {
        }

        override fun onDismiss(campaign: MBridgeIds?, type: Int) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onDismiss")
            // onAdClose is called before destroyAd because destroyAd sets sAdWorker to null, and
            // any worker call after that would be skipped.
            sAdWorker?.onAdClose()
            destroyAd()
        }

        override fun onZoomOutPlayStart(campaign: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayStart")
        }

        override fun onZoomOutPlayFinish(campaign: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayFinish")
        }
    }

    fun destroyAd() {
        if (!destroyed) {
            destroyed = true
            // Detaches playListener while the worker can still be reached, because the worker
            // field is cleared right after.
            sAdWorker?.mbSplashHandler?.setSplashShowListener(null)
            sAdWorker = null
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // OnCreateActivity()時点で既にready==falseだった場合（ワーカーがない場合も）何も再生しない
        if (sAdWorker?.mbSplashHandler?.isReady != true) {
            // Failure is reported only when a worker exists; with no worker the activity simply
            // closes without showing anything.
            sAdWorker?.notifyPlayFail()
            finish()
            return
        }

        container = FrameLayout(this)
        setContentView(container)

        // The listener is attached before show so that callbacks raised during show are received.
        sAdWorker?.mbSplashHandler?.setSplashShowListener(playListener)
        sAdWorker?.mbSplashHandler?.show(container)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns false without calling the superclass, so the Activity's default key-down
        // handling is skipped for the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        /** ワーカー */
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }
}

/*
 * Adapts the AMoAd native video SDK to the NativeAdWorker contract. initWorker reads the "sid"
 * extra, asks the SDK view manager to prepare that sid and builds the main video view with a
 * playback listener. preload then runs on the main thread, rendering and updating the ad into that
 * view through lazily created failure and native listeners. The isReady flag, set by the first
 * image result of each preload, gates setup and isPrepared. The playback listener reports start
 * and finish at most once each, using flags kept in the base class.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager

class NativeAdWorker_AmoAd(adNetworkKey: String) : NativeAdWorker() {

    /**
     * Read from extras in initWorker and reused for renderAd and updateAd, so an ad is never
     * requested when init stopped early.
     */
    private var sid: String? = null
    private var viewManager: AMoAdNativeViewManager? = null
    private var mainVideoView: AMoAdNativeMainVideoView? = null
    /**
     * Each listener is built lazily and cached, so every renderAd call receives the same instance.
     */
    private var nativeListener: AMoAdNativeListener? = null
    private var failureListener: AMoAdNativeFailureListener? = null
    private var videoListener: AMoAdNativeMainVideoView.Listener? = null

    // Set once the main image of the ad has been received successfully
    private var isReady: Boolean = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$workerTag: AfiO init")
        val context = AdfurikunSdk.getAppContext()
        // A null app context returns without calling notifyInitFail, so viewManager stays null and
        // preload does nothing.
        if (context != null) {

            sid = extras?.getString("sid")
            // A blank sid stops init before the manager or view exist, and preload then returns
            // early.
            if (sid.isNullOrBlank()) {
                val errorStr = "$workerTag: init is failed. sid is empty"
                LogUtil.debug("adfurikun", errorStr)
                notifyInitFail(errorStr)
                return
            }

            try {
                AdNetworkSetting.setAmoAd(mIsTestMode)

                viewManager = AMoAdNativeViewManager.getInstance(context).apply {
                    prepareAd(sid, true, true)
                }
                mainVideoView = AMoAdNativeMainVideoView(context).apply {
                    // This tag has to match the tag string passed to renderAd and updateAd in
                    // preload.
                    tag = "AMoAdNativeViewMainVideo"
                    setListener(getVideoListener())
                }

                mSdkVersion = "5.2.25"
                LogUtil.debug("adfurikun", "$workerTag: >>>>>> sdk_version:$mSdkVersion")

            } catch (e: Exception) {
                val errorStr = "$workerTag: init is failed. sid is invalid"
                LogUtil.debug("adfurikun", errorStr)
                notifyInitFail(errorStr)
            }
        }
    }

    override val adNetworkName: String
        get() = "AmoAd"

    override val adNetworkKey: String = adNetworkKey

    override val isProvideTestMode: Boolean
        get() = false

    /**
     * Resizes only after an image has arrived, while changeAdSize resizes whenever the view
     * exists.
     */
    override fun setup(width: Int, height: Int) {
        if (isReady && mainVideoView != null) {
            mainVideoView!!.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    override fun preload() {
        val sid = this.sid
        val manager = viewManager
        // Without a sid or manager the call returns quietly and sends no load-fail notification.
        if (sid.isNullOrBlank() || manager == null) return

        // If the handler is null the block is never posted and nothing is loaded.
        AdfurikunSdk.getMainThreadHandler()?.post {
            super.preload()
            // Reset before rendering, so that onImageReceived for the new ad can report success
            // again.
            isReady = false
            manager.renderAd(
                this.sid, "AMoAdNativeViewMainVideo", mainVideoView,
                getFailureListener(), getNativeListener(), null, null
            )
            manager.updateAd(this.sid, "AMoAdNativeViewMainVideo")
        }
    }

    override val nativeAdView: View?
        get() = mainVideoView

    override val isPrepared: Boolean
        get() {
            // True only when the view exists and the latest preload received a successful image.
            val result = mainVideoView != null && isReady
            LogUtil.debug("adfurikun", "$workerTag: try isPrepared: $result")
            return result
        }

    override fun destroy() {
        super.destroy()
        // Clearing viewManager and mainVideoView makes later preload, setup and isPrepared calls
        // return early or report false.
        viewManager = null
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListener = null
    }

    override fun isCheckParams(options: Bundle?) =
        AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)

    private fun getFailureListener(): AMoAdNativeFailureListener {
        if (failureListener == null) {

            // The failure arguments are ignored, so the error carries only the network key.
            failureListener = AMoAdNativeFailureListener { _, _, _ ->
                LogUtil.debug("adfurikun", "$workerTag: AMoAdNativeFailureListener.onFailure")
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
        }
        return failureListener!!
    }

    private fun getNativeListener(): AMoAdNativeListener {
        if (nativeListener == null) {

            nativeListener = object : AMoAdNativeListener {

                override fun onClicked(sid: String, tag: String, templateView: View) {
                    LogUtil.debug("adfurikun", "$workerTag: AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onIconReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", "$workerTag: AMoAdNativeListener.onIconReceived")
                }

                override fun onImageReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", "$workerTag: AMoAdNativeListener.onImageReceived : ${result.name}")
                    // Only the first result after each preload is acted on. For example, Success
                    // sets isReady to true and later image callbacks are ignored until preload
                    // resets it. A failure leaves isReady false, so a later Success can still
                    // notify load success.
                    if (!isReady) {
                        isReady = when (result) {
                            AMoAdNativeListener.Result.Success -> {
                                // The sid given by the callback is stored in the ad info, and the
                                // media type is always reported as Movie.
                                val adInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, adNetworkKey, sid)
                                adInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                                notifyLoadSuccess(adInfo)
                                true
                            }
                            else -> {
                                // The error reported is the enum name of the result, with 0 passed
                                // as the code.
                                sendLoadFail(adNetworkKey, 0, result.name)
                                notifyLoadFail(AdNetworkError(adNetworkKey, null, result.name))
                                false
                            }
                        }
                    }
                }

                override fun onReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", "$workerTag: AMoAdNativeListener.onReceived : ${result.name}")
                    // Success here sends nothing, because load success is reported only from
                    // onImageReceived.
                    if (AMoAdNativeListener.Result.Success != result) {
                        sendLoadFail(adNetworkKey, 0, result.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, null, result.name))
                    }
                }
            }
        }
        return nativeListener!!
    }

    private fun getVideoListener(): AMoAdNativeMainVideoView.Listener {
        if (videoListener == null) {
            videoListener = object : AMoAdNativeMainVideoView.Listener {
                override fun onComplete(v: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", "$workerTag: AMoAdNativeMainVideoViewListener.onComplete")
                    // isMovieFinished comes from the base class, so repeated completions notify
                    // only once.
                    if (!isMovieFinished) {
                        notifyMovieFinish(true)
                        isMovieFinished = true
                    }
                }

                override fun onStart(v: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", "$workerTag: AMoAdNativeMainVideoViewListener.onStart")
                    // mIsPlaying guards the start notification in the same way.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onFailed(v: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", "$adNetworkKey: AMoAdNativeMainVideoViewListener.onComplete")
                    // A playback failure is reported as a load failure with no detail.
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }
            }
        }
        return videoListener!!
    }

    companion object
}

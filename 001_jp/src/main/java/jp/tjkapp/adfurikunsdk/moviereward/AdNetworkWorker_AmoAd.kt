/*
 * Wraps the AMoAd interstitial video SDK as one ad network worker and turns its callbacks into the
 * worker's notify calls. initWorker reads "sid" and an optional "tag" from the ad params and
 * builds the shared video object with a listener. preload posts loadVideo to the main thread, and
 * onLoad reports whether the load succeeded. play shows the video and sets mIsPlaying. The
 * listener then reports start, reward, failure and close until destroy dismisses the video and
 * drops it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult

/**
 * AMoAd interstitial video worker
 */
internal class AdNetworkWorker_AmoAd(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Stays null until initWorker finds a non-blank sid, and is cleared again by destroy; every
     * other method does nothing through a null video.
     */
    private var video: AMoAdInterstitialVideo? = null
    private var sid: String? = null

    override fun getAdNetworkName(): String = "AmoAd"
    override fun getAdNetworkKey(): String = adNetworkKey

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug(
            "adfurikun",
            "${logTag()}: init"
        )
        // With no app context the whole init is skipped, and no failure is reported either.
        AdfurikunSdk.appContext?.let { context ->
            var tag = adParams()?.getString("tag")
            // The literal text "null" in the params counts as no tag, so it never reaches the SDK
            // as a tag value.
            if (tag == "null") {
                tag = null
            }

            sid = adParams()?.getString("sid")
            // A local copy of the mutable field, so that the blank check below can smart-cast it
            // to a non-null String for createVideo.
            val sid = sid
            // A missing or blank sid reports init failure and leaves video null, so later preload
            // calls load nothing and isPrepared stays false.
            if (!sid.isNullOrBlank()) {
                AdNetworkSetting.setAmoAd(mIsTestMode)
                createVideo(context, sid, tag)
                mSdkVersion = "5.2.25"
                LogUtil.debug("adfurikun", "${logTag()}: >>>>>> sdk_version:$mSdkVersion")
            } else {
                val errorMsg = "${logTag()}: init is failed. sid is empty"
                LogUtil.debug(
                    "adfurikun",
                    errorMsg
                )
                notifyInitFailed(errorMsg)
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean =
        AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)

    /**
     * Returns false while a video is playing, even if the SDK still reports it as loaded, so the
     * same ad is not offered twice.
     */
    override fun isPrepared(): Boolean {
        // 各アドネットワークの isPrepared() を再チェック
        val isPrepared = (video?.isLoaded == true && !mIsPlaying)
        val logStr = "${logTag()}: try isPrepared: $isPrepared"
        LogUtil.debug(
            "adfurikun",
            logStr
        )
        return isPrepared
    }

    override fun play() {
        super.play()
        // Without an app context, mIsPlaying stays false and nothing is shown.
        AdfurikunSdk.appContext?.let { context ->
            mIsPlaying = true
            video?.show(context)
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail(
                "adfurikun",
                "${logTag()} : preload() already loading. skip"
            )
        } else {
            // The load runs on the main thread through the SDK handler; if that handler is null,
            // no load is started.
            AdfurikunSdk.mainThreadHandler?.post {
                loadVideo()
            }
        }
    }

    private fun createVideo(context: Context, sid: String, tag: String?) {
        video = AMoAdInterstitialVideo.sharedInstance(context, sid, tag)?.apply {
            setCancellable(!this@AdNetworkWorker_AmoAd.isCancellable())
            // The listener is registered once per created video and maps each SDK event onto the
            // worker's notify calls.
            setListener(object : AMoAdInterstitialVideo.Listener {
                override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag()} AMoAdInterstitialVideo.Listener() onStart"
                    )
                }

                override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag()} AMoAdInterstitialVideo.Listener() onFailed"
                    )

                    // Failures are reported only during playback; load failures arrive through
                    // onLoad instead.
                    if (mIsPlaying) {
                        notifyFailedPlaying()
                        notifyPlayingFinished()
                    }
                }

                // The reward is given at most once: if isRewardReceived is already true, a
                // repeated completion sends nothing and does not mark the reward pending.
                override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag()} AMoAdInterstitialVideo.Listener() onComplete"
                    )

                    // 報酬付与
                    if (!isRewardReceived()) {
                        notifyRewardReceived()
                        setRewardPending(true)  // リワードあり
                    }
                }

                override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, adResult: AdResult) {
                    LogUtil.debug(
                        "adfurikun",
                        "${logTag()}: AMoAdInterstitialVideo.Listener().onLoad : ${adResult.name}"
                    )

                    // Success reports the ad as prepared. Failure and Empty both log a retryable
                    // load failure and a load error with the same text, e.g. "onLoad : Empty". Any
                    // other result is ignored.
                    when (adResult) {
                        AdResult.Success -> notifyPrepareSuccess()
                        AdResult.Failure, AdResult.Empty -> {
                            sendLoadFail(adNetworkKey, errorMessage = "onLoad : ${adResult.name}", isRetry = true)
                            notifyLoadError(
                                AdNetworkError(
                                    adNetworkName = adNetworkKey,
                                    message = "onLoad : ${adResult.name}"
                                )
                            )
                        }
                        else -> {}
                    }
                }

                override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag()} AMoAdInterstitialVideo.Listener() onShown"
                    )
                    notifyPlayingStarted()
                }

                override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag()} AMoAdInterstitialVideo.Listener() onClick"
                    )
                }

                override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag()} AMoAdInterstitialVideo.Listener() onDismissed"
                    )
                    // Close is reported before playing finished, each time the video is dismissed.
                    notifyAdClose()
                    notifyPlayingFinished()
                }
            })
        }
    }

    private fun loadVideo() {
        // super.preload and load run only when the video is not yet loaded, so preloading an
        // already loaded video starts no request and reports no new success.
        AdfurikunSdk.appContext?.let { context ->
            video?.let { video ->
                if (!video.isLoaded) {
                    super.preload()
                    video.load(context)
                }
            }
        }
    }

    override fun destroy() {
        super.destroy()

        // The video is dismissed and dropped only when an app context exists; otherwise the
        // reference is kept.
        AdfurikunSdk.appContext?.let { context ->
            video?.dismiss(context)
            video = null
        }
    }
}

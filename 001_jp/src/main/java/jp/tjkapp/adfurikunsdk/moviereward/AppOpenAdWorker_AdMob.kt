/*
 * Google Mobile Ads implementation of the app-open worker. initWorker reads the ad unit ID.
 * preload requests a portrait app-open ad through a lazily created load callback that stores the
 * ad or reports failure, and play shows the stored ad on the current activity with a reused
 * full-screen callback. The stored ad doubles as the prepared state: it is set on load and cleared
 * on load failure, show failure and dismissal, so isPrepared stays false until the next successful
 * load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenAdWorker_AdMob(override val adNetworkKey: String) : AppOpenAdWorker() {
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var adUnitId: String? = null
    override val adNetworkName: String
        get() = "AdMob"

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${d()}: init")
        // A blank or missing ad_unit_id is only logged and reported as a severe error; init
        // continues, and preload would then request with an empty unit ID.
        val bundle = k()
        adUnitId = bundle?.getString("ad_unit_id")
        AdNetworkSetting.setAdMob()

        when {
            adUnitId.isNullOrBlank() -> {
                val message = "${d()}: init is failed. ad_unit_id is empty"
                LogUtil.debug("adfurikun", message)
                AdfurikunEventTracker.sendSevereError(null, message, mGetInfo)
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.ADMOB)
    }

    override fun isPrepared(): Boolean {
        val isLoaded = appOpenAd != null
        LogUtil.debug("adfurikun", "${d()}: try isPrepared: $isLoaded")
        return isLoaded
    }

    override fun play() {
        super.play()

        // super.play runs first, so its debug log is written even when no ad is loaded or no
        // activity is available and nothing is shown.
        val ad = appOpenAd ?: return
        val activity: Activity = AdfurikunSdk.currentActivity ?: return
        mIsPlaying = true
        // Reset so that a failure from an earlier show does not stop b() on this show's dismissal.
        mIsFailedPlaying = false
        ad.fullScreenContentCallback = getFullScreenCallback()
        ad.show(activity)
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${d()}: preload - already loading... skip")
            return
        }

        val context: Context = AdfurikunSdk.appContext ?: return
        // The base preload, which starts the lookup timer and sends the lookup event, runs only
        // once both context and callback exist, so a skipped request sends no lookup event.
        val callback = getLoadCallback() ?: return
        super.preload()

        val adRequest = AdRequest.Builder().build()
        AppOpenAd.load(context, adUnitId ?: "", adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, callback)
    }

    override fun destroy() {
        super.destroy()

        this.appOpenAd = null
        this.loadCallback = null
        this.fullScreenCallback = null
    }

    /**
     * Created once and reused across loads; destroy clears it so the next preload builds a new
     * one.
     */
    private fun getLoadCallback(): AppOpenAd.AppOpenAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    LogUtil.debug("adfurikun", "${d()}: AppOpenAdLoadCallback.onAdFailedToLoad code: ${loadAdError.code}")
                    notifyLoadError(loadAdError.code, loadAdError.message)
                    appOpenAd = null
                }

                override fun onAdLoaded(ad: AppOpenAd) {
                    LogUtil.debug("adfurikun", "${d()}: AppOpenAdLoadCallback.onAdLoaded")
                    appOpenAd = ad
                    notifyLoadSuccess()
                }
            }
        }
        return loadCallback
    }

    private fun getFullScreenCallback(): FullScreenContentCallback? {
        if (fullScreenCallback == null) {
            fullScreenCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", "${d()}: FullScreenContentCallback.onAdClicked")
                }

                override fun onAdDismissedFullScreenContent() {
                    LogUtil.debug("adfurikun", "${d()}: FullScreenContentCallback.onAdDismissedFullScreenContent")
                    // Clearing the ad before notifying makes isPrepared false; b() is skipped when
                    // notifyPlayFail has flagged a failure during this show.
                    appOpenAd = null
                    if (!mIsFailedPlaying) {
                        b()
                    }
                    notifyAdClose()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtil.debug("adfurikun", "${d()}: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${adError.code}")
                    appOpenAd = null
                    notifyPlayFail(adError.code, adError.message)
                }

                override fun onAdImpression() {
                    LogUtil.debug("adfurikun", "${d()}: FullScreenContentCallback.onAdImpression")
                    // The impression callback, not onAdShowedFullScreenContent, is what reports
                    // play success and sends the impression event.
                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.debug("adfurikun", "${d()}: FullScreenContentCallback.onAdShowedFullScreenContent")
                }
            }
        }
        return fullScreenCallback
    }
}

/*
 * Adapts Pangle app-open ads to the worker flow. initWorker reads appid and ad_slot_id from the
 * current options, builds a PAGConfig with an optional app icon and texture view, and starts
 * PAGSdk. preload calls PAGAppOpenAd.loadAd with a lazily built listener, which stores the loaded
 * ad and reports success or error. play attaches an interaction callback, shows the stored ad on
 * the current activity and then drops it, so each loaded ad is shown at most once. The callback
 * reports show, show failure and dismissal, and isPrepared depends on both adSlotId and the stored
 * ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

class AppOpenAdWorker_Pangle(adNetworkKey: String) : AppOpenAdWorker() {
    private val adNetworkKey: String
    private var appOpenAd: PAGAppOpenAd? = null
    private var loadListener: PAGAppOpenAdLoadListener? = null
    /**
     * Assigned in initWorker even when validation fails; preload and isPrepared both need it to be
     * non-blank.
     */
    private var adSlotId: String? = null
    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null
    private fun getLoadListener(): PAGAppOpenAdLoadListener? {
        if (loadListener == null) {
            loadListener = object : PAGAppOpenAdLoadListener {
                // A null ad is neither stored nor reported, so no success or error is sent for it.
                override fun onAdLoaded(ad: PAGAppOpenAd?) {
                    LogUtil.debug(TAG, logPrefix() + ": PAGAppOpenAdLoadListener.onAdLoaded")
                    if (ad != null) {
                        appOpenAd = ad
                        notifyLoadSuccess()
                    }
                }

                override fun onError(code: Int, message: String) {
                    LogUtil.debug(TAG, logPrefix() + ": PAGAppOpenAdLoadListener.onError code: " + code + ", message: " + message)
                    notifyLoadError(code, message)
                }
            }
        }
        return loadListener
    }

    private fun getInteractionCallback(): PAGAppOpenAdInteractionCallback? {
        if (interactionCallback == null) {
            interactionCallback = object : PAGAppOpenAdInteractionCallback {
                override fun onAdShowed() {
                    LogUtil.debug(TAG, logPrefix() + ": PAGAppOpenAdInteractionCallback.onAdShowed")
                    notifyPlaySuccess()
                }

                override fun onAdClicked() {
                    LogUtil.debug(TAG, logPrefix() + ": PAGAppOpenAdInteractionCallback.onAdClicked")
                }

                // Dismissal ends playback first, then reports the close.
                override fun onAdDismissed() {
                    LogUtil.debug(TAG, logPrefix() + ": PAGAppOpenAdInteractionCallback.onAdDismissed")
                    finishPlaying()
                    notifyAdClose()
                }

                // The ad reference was already cleared in play, so a failed show needs a new
                // preload.
                override fun onAdShowFailed(error: PAGErrorModel) {
                    LogUtil.debug(TAG, logPrefix() + ": PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: " + error.errorCode + ", errorMessage: " + error.errorMessage)
                    notifyPlayFail(error.errorCode, error.errorMessage)
                }
            }
        }

        return interactionCallback
    }

    /**
     * Drops the listeners and any loaded ad; the next preload builds a new load listener.
     */
    override fun destroy() {
        super.destroy()
        loadListener = null
        interactionCallback = null
        appOpenAd = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Pangle"
    }

    override fun initWorker() {
        LogUtil.debug(TAG, logPrefix() + ": init")
        val context = AdfurikunSdk.getAppContext() ?: return
        val appId: String? = currentOptions()?.getString("appid")
        // adSlotId is stored before the check, so a blank value stays in the field after a failed
        // init.
        adSlotId = currentOptions()?.getString("ad_slot_id")
        if (appId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
            val errMsg = logPrefix() + ": init is failed. app_id or ad_slot_id is empty"
            LogUtil.debug_e(TAG, errMsg)
            AdfurikunEventTracker.sendSevereError(null, errMsg, mGetInfo)
            return
        }
        val config = PAGConfig.Builder()
        val appLogoIcon = mAppLogoIcon
        if (appLogoIcon != null) {
            // The icon is passed only when the app has provided one.
            config.appIcon(appLogoIcon)
        }
        config.appId(appId).useTextureView(true)
        AdNetworkSetting.setPangle(config, mIsTestMode)
        // The init outcome is only logged; preload does not wait for it.
        PAGSdk.init(context, config.build(), object : PAGSdk.PAGInitCallback {
            override fun success() {
                LogUtil.debug(TAG, logPrefix() + ": PAGInitCallback.success")
            }

            override fun fail(code: Int, message: String?) {
                LogUtil.debug(TAG, logPrefix() + ": PAGInitCallback.fail code: " + code + ", message: " + message)
            }
        })
        // A null SDK version is stored as an empty string.
        mSdkVersion = PAGSdk.getSDKVersion() ?: ""
        LogUtil.debug(TAG, logPrefix() + ": >>>>>> sdk_version:" + mSdkVersion)
    }

    override fun isCheckParams(options: Bundle): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.PANGLE)
    }

    override fun isPrepared(): Boolean {
        val prepared = !adSlotId.isNullOrBlank() && appOpenAd != null
        LogUtil.debug(TAG, logPrefix() + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * If no ad is loaded nothing happens. If there is no current activity, the play fails and the
     * ad is kept for a later attempt.
     */
    override fun play() {
        super.play()
        val ad = appOpenAd
        if (ad != null) {
            val activity = AdfurikunSdk.getCurrentActivity()
            if (activity != null) {
                mIsPlaying = true
                ad.setAdInteractionListener(getInteractionCallback())
                ad.show(activity)
                // Cleared right after show, so isPrepared turns false and another preload is
                // needed before the next play.
                appOpenAd = null
            } else {
                notifyPlayFail()
            }
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug(TAG, logPrefix() + ": preload - already loading... skip")
            return
        }
        // A null slot id becomes an empty string, so one isBlank check makes preload quietly do
        // nothing when init did not supply an id.
        val id = adSlotId ?: ""
        if (id.isBlank()) {
            return
        }
        val listener: PAGAppOpenAdLoadListener = getLoadListener() ?: return
        // super.preload runs only once a request is certain to be sent, so the loading state is
        // not entered for a skipped preload.
        super.preload()
        val request = PAGAppOpenRequest()
        // adnwTimeout is multiplied by 1000 for the request, so 10 becomes 10000.
        request.setTimeout(adnwTimeout * 1000)
        PAGAppOpenAd.loadAd(id, request, listener)
    }

    companion object {
        private val TAG = "adfurikun"
    }

    init {
        this.adNetworkKey = adNetworkKey
    }
}

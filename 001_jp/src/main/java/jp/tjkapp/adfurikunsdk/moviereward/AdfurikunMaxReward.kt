/*
 * Lets AppLovin MAX mediation serve Adfurikun rewarded movies. initialize starts the local SDK,
 * loadRewardedAd treats MAX's third-party placement ID as the Adfurikun app ID and loads a single
 * AdfurikunMovieReward, and showRewardedAd plays it. adfurikunListener turns Adfurikun callbacks
 * into calls on the MAX listener. That listener is taken from the first load or show call that
 * supplies one and is kept until onDestroy.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

@Suppress("unused")
class AdfurikunMaxReward(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxRewardedAdapter {
    private var placementId: String? = null
    /**
     * Created on the first load with a valid placement ID and reused afterwards. A later load with
     * a different placement ID reloads this same instance.
     */
    private var movieReward: AdfurikunMovieReward? = null
    /**
     * Set from the first non-null listener passed to load or show; later listeners do not replace
     * it.
     */
    private var rewardedListener: MaxRewardedAdapterListener? = null

    private val adfurikunListener = object : AdfurikunMovieRewardListener {
        override fun onAdClose(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onAdClose appId=${data.adfurikunAppId}")
            // On every close, MAX is first told that the user earned the reward and then that the
            // ad was hidden, whether or not playback finished.
            rewardedListener?.let { listener ->
                listener.onUserRewarded(reward)
                listener.onRewardedAdHidden()
            }
        }

        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFailedPlaying appId=${data.adfurikunAppId}")
            rewardedListener?.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }

        override fun onFinishedPlaying(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFinishedPlaying appId=${data.adfurikunAppId}")
            rewardedListener?.onRewardedAdVideoCompleted()
        }

        override fun onPrepareFailure(error: AdfurikunMovieError) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
        }

        // Loading is reported to MAX only through this callback, not when load is called.
        override fun onPrepareSuccess(movieRewardIsPreparedManualPlayMode: Boolean) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
            rewardedListener?.onRewardedAdLoaded()
        }

        override fun onStartPlaying(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onStartPlaying appId=${data.adfurikunAppId}")
            // Start and display are reported together when Adfurikun playback begins.
            rewardedListener?.let { listener ->
                listener.onRewardedAdVideoStarted()
                listener.onRewardedAdDisplayed()
            }
        }
    }

    override fun getSdkVersion(): String = AdfurikunSdk.getVersion()
    /**
     * A fixed adapter version string, separate from the SDK version above.
     */
    override fun getAdapterVersion(): String = "1.0.0"

    override fun initialize(
        parameters: MaxAdapterInitializationParameters?,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener?
    ) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: initialize")

        // Initializes the Adfurikun SDK with the activity MAX provides.
        AdfurikunSdk.initLocal(activity)

        // Success is reported right away, with no error message.
        onCompletionListener?.onCompletion(
            MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
            null
        )
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity,
        listener: MaxRewardedAdapterListener?
    ) {
        placementId = parameters?.thirdPartyAdPlacementId
        // The elvis keeps the listener stored earlier, so a new listener is used only when none
        // has been stored yet.
        rewardedListener = rewardedListener ?: listener

        // Plain let rather than ?.let, so a null ID also enters the block and is rejected by
        // isNullOrBlank.
        placementId.let {
            if (!it.isNullOrBlank()) {
                LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId=$placementId")

                if (movieReward == null) {
                    movieReward = AdfurikunMovieReward(it, activity).apply {
                        setAdfurikunMovieRewardListener(adfurikunListener)
                    }
                }
                movieReward?.load()
            } else {
                LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId is invalid")
                // The failure goes to the listener passed to this call rather than to the stored
                // one.
                listener?.onRewardedAdLoadFailed(MaxAdapterError.BAD_REQUEST)
            }
        }
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity,
        listener: MaxRewardedAdapterListener?
    ) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: showRewardedAd")
        rewardedListener = rewardedListener ?: listener

        // If no load has created a movieReward yet, the call returns without notifying any
        // listener.
        movieReward?.let { reward ->
            if (reward.isPrepared) {
                var showedCustomRule = false
                parameters?.let { param ->
                    param.getLocalExtraParameters()?.let {
                        // Non-empty local extra parameters are passed to play as a map. With null
                        // or empty extras, the plain play() below runs.
                        if (it.isNotEmpty()) {
                            reward.play(it)
                            showedCustomRule = true
                        }
                    }
                }
                if (!showedCustomRule) {
                    reward.play()
                }
            } else {
                // A show on an unprepared ad is reported as a load failure with AD_NOT_READY,
                // through this call's listener.
                listener?.onRewardedAdLoadFailed(MaxAdapterError.AD_NOT_READY)
            }
        }
    }

    override fun onDestroy() {
        // Detaches the Adfurikun listener and drops both references, so the next load creates a
        // new movieReward and stores a new listener.
        movieReward?.removeAdfurikunMovieRewardListener()
        movieReward = null
        rewardedListener = null
    }
}

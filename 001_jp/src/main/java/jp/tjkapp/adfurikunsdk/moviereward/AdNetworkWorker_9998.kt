/*
 * Serves in-house ads under network key "9998", building a list of country-specific content URLs
 * and display settings from the options bundle, then downloading them one by one before playback.
 * initWorker must run first, because it fills contentUrls and creates the download manager;
 * without the manager, preload does nothing. preload resets downloadIndex and starts a chain that
 * downloadNextContent and the listener callback advance together until every URL is handled. The
 * chain then reports prepare success or load failure. play hands the worker to AdfurikunRewardAd
 * and starts it, while the public notify and event methods forward playback outcomes and tracking
 * data.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class AdNetworkWorker_9998 : AdNetworkWorker() {
    /**
     * Set from the click_valid_timing option: 1 gives ALWAYS, and any other value, a missing value
     * or a non-numeric value gives FINISH.
     */
    enum class ClickValidTiming {
        FINISH,
        ALWAYS,
    }

    companion object {
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_AD_CLOSE_BEFORE_TRANSITION = "ad_close_before_transition"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"

        /**
         * Used when close_sec is missing, non-numeric, zero or negative.
         */
        const val DEFAULT_CLOSE_SEC = 5
    }

    private var downloadManager: AdfurikunAdDownloadManager? = null
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position in contentUrls of the URL being handled now. It is reset to 0 by preload, when the
     * chain ends, and by destroy.
     */
    private var downloadIndex = 0
    /**
     * Becomes -1 when skip_sec is missing or non-numeric; isSkipEnable needs a value above 0.
     */
    var skipSec = 0
    var isInHouseContents = 0
    var playedEventInterval = 0
    var adCloseBeforeTransition = 0
    /**
     * 0 means no daily cap, and checkFrequency then always returns true.
     */
    var playbackFrequency = 0

    /**
     * When isImageContents is 1 this holds every country URL; when it is 0 it holds the first URL
     * followed by the end card image.
     */
    val contentUrls = ArrayList<String>()
    var endCardImageUrl = ""
    var contentsId = ""
    /**
     * 0 selects content-plus-end-card mode, which needs exactly two prepared files; 1 needs at
     * least one.
     */
    var isImageContents = 1
    var lpUrl = ""
    var privacyPolicyUrl = ""
    var closeSec = DEFAULT_CLOSE_SEC
    var clickValidTiming = ClickValidTiming.FINISH

    override fun getAdNetworkKey() = "9998"
    override fun getAdNetworkName() = "Own Company Ads"
    override fun isProvideTestMode() = true

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getFormatLogTagAdnw()}: init")
        try {
            // Options hold strings; toIntOrNull turns text such as "abc" into null, so the default
            // of 1 applies.
            isImageContents = getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {
        }

        // The list is read under the device region's country code, so another region's entries are
        // ignored.
        val urls = getOptions()?.getStringArrayList(Util.getCountryCodeFromRegion())
        if (!urls.isNullOrEmpty()) {
            if (isImageContents == 0) {
                contentUrls.add(urls[0])
            } else {
                contentUrls.addAll(urls)
            }
        }
        // The end card key is "endcard_image_url_" plus the country code; it is empty when absent.
        endCardImageUrl = getOptions()?.getString("endcard_image_url_${Util.getCountryCodeFromRegion()}") ?: ""

        contentsId = getOptions()?.getString(KEY_CONTENTS_ID) ?: ""
        try {
            skipSec = getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {
        }
        try {
            isInHouseContents = getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }
        lpUrl = getOptions()?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = getOptions()?.getString(KEY_PRIVACY_POLICY_URL) ?: ""
        try {
            closeSec = getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            // For example, "0" or "-3" falls back to 5 seconds.
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (e: Exception) {
        }
        try {
            playedEventInterval = getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }
        try {
            clickValidTiming = when (getOptions()?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull()) {
                1 -> ClickValidTiming.ALWAYS
                else -> ClickValidTiming.FINISH
            }
        } catch (e: Exception) {
        }
        try {
            // Normalised to 0 or 1, so a value such as "2" becomes 0.
            adCloseBeforeTransition = when (getOptions()?.getString(KEY_AD_CLOSE_BEFORE_TRANSITION)?.toIntOrNull()) {
                1 -> 1
                else -> 0
            }
        } catch (e: Exception) {
        }
        try {
            playbackFrequency = getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }
        // Appended after the content URL so that non-image mode downloads [content, end card], the
        // two files isPrepared expects.
        if (isImageContents == 0 && endCardImageUrl.isNotBlank()) {
            contentUrls.add(endCardImageUrl)
        }
        // When no URL exists, downloadManager stays null and every later preload is a no-op.
        if (contentUrls.isNotEmpty()) {
            // Passes whether is_inhouse_contents was exactly 1.
            val downloadManager = AdfurikunAdDownloadManager(isInHouseContents == 1)
            val adInfoConfig = getAdInfo()?.mGetInfo?.adInfo?.adInfoConfig
            downloadManager.init(
                getDownloadListener(),
                adInfoConfig?.inhouseAdEnoughFreeSpace,
                adInfoConfig?.inhouseAdMaxCacheCount,
            )
            this.downloadManager = downloadManager
        }
    }

    /**
     * A null bundle, or no list under the current country code, gives size 0 and so false.
     */
    override fun isCheckParams(params: Bundle?): Boolean {
        val size = params?.getStringArrayList(Util.getCountryCodeFromRegion())?.size ?: 0
        return (size > 0)
    }

    override fun isPrepared(): Boolean {
        // This is the same test downloadNextContent uses at the end of the chain, plus not
        // loading. For example, non-image mode with only the content file gives size 1, so the
        // result is false.
        val prepared = ((isImageContents == 0 && preparedAdList().size == 2) || (isImageContents == 1 && preparedAdList().isNotEmpty())) && !mIsLoading
        LogUtil.debug("adfurikun", "${getFormatLogTagAdnw()}: try isPrepared: $prepared")
        return prepared
    }

    override fun preload() {
        // Keeps a second chain from resetting downloadIndex while one is running.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getFormatLogTagAdnw()} : preload() already loading. skip")
            return
        }
        // Once the daily cap is reached, the load fails at once without touching the download
        // manager.
        if (!checkFrequency()) {
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            LogUtil.detail("adfurikun", "${getFormatLogTagAdnw()} : preload() frequency limit")
            return
        }
        if (downloadManager != null) {
            super.preload()
            downloadIndex = 0
            // Clearing the list makes every preload walk all URLs again; already-valid caches are
            // skipped quickly in downloadNextContent.
            downloadManager?.prepareAdList?.clear()
            downloadNextContent()
        }
    }

    override fun play() {
        super.play()
        val activity = AdfurikunSdk.getCurrentActivity()
        // With no current activity, nothing beyond super.play() happens and mIsPlaying is left as
        // it was.
        if (activity != null) {
            mIsPlaying = true
            // The Intent names only the class, so the worker is passed through this static field
            // before the activity starts.
            AdfurikunRewardAd.sAdNetworkWorker = this
            activity.startActivity(Intent(activity, AdfurikunRewardAd::class.java))
        }
    }

    override fun destroy() {
        super.destroy()
        contentUrls.clear()
        downloadIndex = 0
        downloadManager?.destroy()
        // After this, preload does nothing until initWorker creates a new manager.
        downloadManager = null
        downloadListener = null
    }

    /**
     * Entered from preload and from the download listener. A cache hit recurses straight to the
     * next URL, and a miss starts a download and returns, leaving the listener to advance. For
     * example, with [a, b] where a is cached: a is reported as Cached, the index becomes 1, and b
     * starts downloading. When b finishes the index becomes 2, and the prepared list is checked.
     */
    @Synchronized
    private fun downloadNextContent() {
        if (contentUrls.size > downloadIndex) {
            downloadManager?.apply {
                if (setupValidAdCache(contentUrls[downloadIndex])) {
                    sendImageRewardDownloadCache(contentUrls[downloadIndex])
                    downloadIndex += 1
                    downloadNextContent()
                } else {
                    startDownload(contentUrls[downloadIndex])
                }
            }
            // Returning here means the success check runs only once the index has passed the last
            // URL.
            return
        }

        // Reset so the next preload starts from the first URL.
        downloadIndex = 0
        // Non-image contents need both the content and its end card image
        val success = (isImageContents == 0 && preparedAdList().size == 2) || (isImageContents == 1 && preparedAdList().isNotEmpty())
        if (success) {
            notifyPrepareSuccess()
        } else {
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
        }
    }

    fun startPlaying() {
        // Counts each start against the playback cap that checkFrequency reads for mUserAdId.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        notifyStartPlaying()
    }

    fun finishPlaying() {
        notifyFinishPlaying()
    }

    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyPlayFail(errorCode, errorMessage, 200)
    }

    fun onClick() {
        notifyClick()
    }

    fun adClose() {
        notifyAdClose()
        // Reports the close first, then runs the base class's close handling.
        onAdClose()
    }

    fun isSkipEnable(): Boolean {
        // Both a positive skip_sec and the base class's permission are required.
        return (skipSec > 0 && isSkipAllowed())
    }

    fun preparedAdList(): ArrayList<File> {
        // Gives an empty list when there is no manager, so isPrepared is false after destroy.
        return (downloadManager?.existPrepareAdList() ?: ArrayList<File>())
    }

    /**
     * Sends the played time as the string value of a "time" entry under the "played_interval"
     * event.
     */
    fun sendPlayedIntervalEvent(playedTime: Int) {
        val checkPoint = JSONArray()
                .put(JSONObject()
                        .put("key", "time")
                        .put("value", playedTime.toString()))

        AdfurikunEventTracker.sendInfo(getAdInfo(), "played_interval", checkPoint)
    }

    fun sendDisplayedCloseButtonEvent() {
        val checkPoint = JSONArray()
                .put(JSONObject()
                        .put("key", "result")
                        .put("value", "displayed_close_button"))

        AdfurikunEventTracker.sendInfo(getAdInfo(), "image_reward_ui", checkPoint)
    }

    fun sendApplicationStateEvent(isForeground: Boolean) {
        val checkPoint = JSONArray()
                .put(JSONObject()
                        .put("key", "result")
                        .put("value", if (isForeground) "foreground" else "background"))

        AdfurikunEventTracker.sendInfo(getAdInfo(), "application_state", checkPoint)
    }

    /**
     * Download events are dropped when getAdInfo() is null, while the other senders pass its
     * result straight to sendInfo.
     */
    private fun sendImageRewardDownloadEvent(checkPoint: JSONArray) {
        getAdInfo()?.let {
            AdfurikunEventTracker.sendInfo(it, "image_reward_download", checkPoint)
        }
    }

    fun sendImageRewardDownloadCache(contentUrl: String) {
        val checkPoint = JSONArray()
                .put(JSONObject()
                        .put("key", "result")
                        .put("value", "Cached"))
                .put(JSONObject()
                        .put("key", "contents_url")
                        .put("value", contentUrl))
        sendImageRewardDownloadEvent(checkPoint)
    }

    /**
     * The "index" entry is downloadIndex at send time. In the listener this is before the
     * increment, so it is the position of the finished URL.
     */
    fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val checkPoint = JSONArray()
                .put(JSONObject()
                        .put("key", "result")
                        .put("value", "OK"))
                .put(JSONObject()
                        .put("key", "contents_url")
                        .put("value", response.contentsUrl))
                .put(JSONObject()
                        .put("key", "contents_size")
                        .put("value", response.contentsSize.toString()))
                .put(JSONObject()
                        .put("key", "elapsed_time")
                        .put("value", response.elapsedTime.toString()))
                .put(JSONObject()
                        .put("key", "download_speed")
                        .put("value", response.downloadSpeed.toString()))
                .put(JSONObject()
                        .put("key", "index")
                        .put("value", downloadIndex.toString()))
        sendImageRewardDownloadEvent(checkPoint)
    }

    fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val checkPoint = JSONArray()
                .put(JSONObject()
                        .put("key", "result")
                        .put("value", "NG"))
                .put(JSONObject()
                        .put("key", "contents_url")
                        .put("value", response.contentsUrl))
                .put(JSONObject()
                        .put("key", "contents_size")
                        .put("value", response.contentsSize.toString()))
                .put(JSONObject()
                        .put("key", "elapsed_time")
                        .put("value", response.elapsedTime.toString()))
                .put(JSONObject()
                        .put("key", "download_speed")
                        .put("value", response.downloadSpeed.toString()))
                .put(JSONObject()
                        .put("key", "fail_reason")
                        .put("value", response.errorMessage))
                .put(JSONObject()
                        .put("key", "downloaded_contents_size")
                        .put("value", response.downloadedContentsSize.toString()))
                .put(JSONObject()
                        .put("key", "index")
                        .put("value", downloadIndex.toString()))
        sendImageRewardDownloadEvent(checkPoint)
    }

    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener {
        if (downloadListener == null) {
            // Created once and reused by every download. Each finish, whether cached, successful
            // or failed, advances the index, so a failed URL does not stop the chain. Missing
            // files show up only in the final prepared-list check.
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    if (response.isCached) {
                        sendImageRewardDownloadCache(response.contentsUrl)
                    } else if (response.isSuccess) {
                        sendImageRewardDownloadSuccess(response)
                    } else {
                        sendImageRewardDownloadFailed(response)
                    }
                    downloadIndex += 1
                    downloadNextContent()
                }
            }
        }
        return downloadListener!!
    }

    /**
     * Compares today's date, formatted as yyyyMMdd, with the stored last impression date. A
     * different date removes the stored date and allows loading. On the same day, with
     * playbackFrequency 3, a count of 2 allows loading and a count of 3 blocks it.
     */
    fun checkFrequency(): Boolean {
        if (playbackFrequency == 0) {
            return true
        }

        val currentDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val lastDate = FileUtil.getInHouseAdLastImpDate()

        if (currentDate != lastDate) {
            FileUtil.removeInHouseAdLastImpDate()
            return true
        }

        val adDate = FileUtil.getInHouseAdFrequency(mUserAdId)
        LogUtil.detail("adfurikun", "${getFormatLogTagAdnw()} : check frequency count $adDate, max: $playbackFrequency")
        return adDate < playbackFrequency
    }
}

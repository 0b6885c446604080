/*
 * Records how long an ad session stays active as a "played point" info event and persists it so it
 * can be sent later. setupPlayedPointInfo builds the event and a start_time entry, then a Timer
 * appends a numbered played_point entry every playedPointInterval. setBackground and setForeground
 * stop and restart that timer for the activity captured at setup. Each entry rewrites the whole
 * record into preferences through savePlayedPointInfo, so the latest state survives between calls.
 * sendPlayedPoint reads that stored record, sends it, and then clears both the stored copy and the
 * in-memory state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

/**
 * @suppress
 */
object AdfurikunPlayedPoint {

    private var playedPointEnabled: Boolean = false
    /**
     * Starts at -1 because the timer task increments it before use, so the first periodic entry is
     * keyed played_point_0.
     */
    internal var playedPointCount: Int = -1
    /**
     * Envelope stored in the cache (app_id, event_url, body_compression, resend_interval);
     * event_body is added to it as a string on every save.
     */
    private var playedPointParent: JSONObject? = null
    private var playedPointEventBody: JSONObject? = null
    /**
     * Grows by one object per recorded moment, and the whole array is re-serialized on each save.
     */
    private var playedPointInfoArray: JSONArray? = null
    private var currentActivityName: String? = null
    private var playedPointMediator: BaseMediatorCommon? = null
    private var adNetworkKey = ""
    private var playedPointTimer: Timer? = null

    /**
     * Returns "" when nothing is stored or reading fails, and sendPlayedPoint treats that as
     * having nothing to send.
     */
    private fun loadPlayedPointCache(): String {
        return try {
            GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences, "adf_played_point_cache", "") ?: ""
        } catch (ignored: Exception) {
            ""
        }
    }

    /**
     * The record comes from preferences rather than memory, so one written before the process
     * ended can still be sent here.
     */
    fun sendPlayedPoint(isSetPlayedTime: Boolean = true) {
        if (AdfurikunEventTracker.isSendEventLevel("played_point")) {
            try {
                val cache = loadPlayedPointCache()
                if (cache.isNotBlank()) {
                    val jsonObject = JSONObject(cache)
                    val appId = jsonObject.optString("app_id", "")
                    val url = jsonObject.optString("event_url", "")
                    // With the default true, a final "foreground" entry holding the elapsed time
                    // is appended before sending.
                    val eventBody = adjustForegroundTime(jsonObject.optString("event_body", ""), isSetPlayedTime)
                    val compress = jsonObject.optInt("body_compression", 0)
                    val interval = jsonObject.optLong("resend_interval", 0)
                    // Skips sending when any of the three required fields is blank, but the cache
                    // is still cleared below.
                    if (appId.isNotBlank() && url.isNotBlank() && eventBody.isNotBlank()) {
                        AdfurikunEventTracker.sendDirect(appId, url, AdInfoEvent.EventType.INFO.key, eventBody, compress, interval)
                    }
                }
            } catch (ignored: Exception) {}
        }
        // Runs even when the event level disallows sending or parsing failed, so a stored record
        // is never sent twice.
        savePlayedPointCache("")
        resetPlayedPoint()
    }

    fun resetPlayedPoint() {
        adNetworkKey = ""
        playedPointMediator = null
        playedPointEnabled = false
        playedPointCount = -1
        playedPointParent = null
        playedPointEventBody = null
        playedPointInfoArray = null
        currentActivityName = null
        stopPlayedPointTask()
    }

    fun savePlayedPointCache(info: String) {
        try {
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences, "adf_played_point_cache", info)
        } catch (ignored: Exception) {}
    }

    /**
     * Does nothing unless setup enabled tracking and both playedPointParent and
     * playedPointEventBody exist, so calls made before setup or after a reset are dropped.
     */
    fun savePlayedPointInfo(playedPointInfoObject: JSONObject) {
        if (playedPointEnabled) {
            if (AdfurikunEventTracker.isSendEventLevel("played_point")) {
                playedPointParent?.let { parent ->
                    playedPointEventBody?.let { eventBody ->
                        val event = JSONObject()
                        event.put("type", AdInfoEvent.EventType.INFO.key)
                        val ext = JSONObject()
                        ext.put("information_type", "played_point")
                        ext.put("adnetwork_key", adNetworkKey)
                        // If the array is null, ext is saved without an information field.
                        playedPointInfoArray?.let { array ->
                            array.put(playedPointInfoObject)
                            ext.put("information", array)
                        }
                        event.put("ext", ext)
                        eventBody.put("event", event)
                        // The body is stored as a JSON string inside the envelope, which is why
                        // sendPlayedPoint and adjustForegroundTime parse it again.
                        parent.put("event_body", eventBody.toString())
                        savePlayedPointCache(parent.toString())
                    }
                }
            }
        }
    }

    /**
     * Only reacts to the activity name captured during setup, so pauses of other activities are
     * not recorded.
     */
    fun setBackground(activityName: String?) {
        if (currentActivityName != null && currentActivityName == activityName) {
            if (playedPointEnabled) {
                stopPlayedPointTask()
                val foreground = JSONObject()
                        .put("key", "background")
                        .put("value", Util.getUNIXTime().toString())
                savePlayedPointInfo(foreground)
            }
        }
    }

    fun setForeground(activityName: String?) {
        if (currentActivityName != null && currentActivityName == activityName) {
            if (playedPointEnabled) {
                // A new Timer is created here because stopPlayedPointTask nulled the old one.
                startPlayedPointTask()
                val foreground = JSONObject()
                        .put("key", "foreground")
                        .put("value", Util.getUNIXTime().toString())
                savePlayedPointInfo(foreground)
            }
        }
    }

    /**
     * Tracking is enabled only when the interval is positive, the INFO event URL is non-blank and
     * its isValid flag equals 1, so a missing mediator or missing adInfo leaves everything
     * disabled.
     */
    fun setupPlayedPointInfo(appId: String, adNetworkKey: String, mediator: BaseMediatorCommon?) {
        val playedPointInterval = mediator?.mGetInfo?.adInfo?.playedPointInterval ?: 0L
        val infoEvent = mediator?.mGetInfo?.adInfo?.adInfoEventMap?.get(AdInfoEvent.EventType.INFO.key)
        val url = infoEvent?.url ?: ""
        val valid = infoEvent?.isValid ?: 0
        if (playedPointInterval > 0 && url.isNotBlank() && valid == 1) {
            playedPointEnabled = true
            val cache = JSONObject()
            cache.put("app_id", appId)
            cache.put("event_url", url)
            cache.put("body_compression", mediator?.mGetInfo?.adInfo?.eventBodyCompression ?: 0)
            cache.put("resend_interval", mediator?.mGetInfo?.adInfo?.resendInterval ?: 0L)
            playedPointParent = cache
            // Because a positive interval already required a non-null adInfo, this block runs
            // whenever the check above passed.
            mediator?.mGetInfo?.let {
                it.adInfo?.let { adInfo ->
                    playedPointMediator = mediator
                    this.adNetworkKey = adNetworkKey
                    currentActivityName = AdfurikunSdk.currentActivityName
                    playedPointEventBody = AdfurikunEventTracker.createCommonInfo(
                            it.appId,
                            adInfo.alternate,
                            it.sessionId,
                            null,
                            null,
                            adInfo.serverTime,
                            it.adInfo?.bannerKind ?: it.adType,
                            AdInfoEvent.EventType.INFO.key,
                            it.mUserAgent,
                            it.trackingIdInfo
                    )
                    // A fresh array is created here, so start_time always becomes element 0, which
                    // adjustForegroundTime reads as the start.
                    playedPointInfoArray = org.json.JSONArray()
                    val startTime = JSONObject()
                            .put("key", "start_time")
                            .put("value", Util.getUNIXTime().toString())
                    savePlayedPointInfo(startTime)
                    startPlayedPointTask()
                }
            }
        }
    }

    /**
     * Timer delays are in milliseconds, so playedPointInterval is used as milliseconds. With
     * 30000, the first entry is added 30000 ms after the call and one more every 30000 ms after
     * that.
     */
    fun startPlayedPointTask() {
        try {
            val playedPointInterval = playedPointMediator?.mGetInfo?.adInfo?.playedPointInterval ?: 0L
            if (playedPointInterval > 0 && playedPointEnabled) {
                if (playedPointTimer == null) {
                    playedPointTimer = Timer()
                }
                // The task runs on the Timer's own thread and goes through savePlayedPointInfo, so
                // every tick rewrites the cache.
                playedPointTimer?.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        playedPointCount++
                        val foreground = JSONObject()
                                .put("key", "played_point_" + playedPointCount)
                                .put("value", Util.getUNIXTime().toString())
                        savePlayedPointInfo(foreground)
                    }
                }, playedPointInterval, playedPointInterval)
            }
        } catch (ignored: Exception) {}
    }

    /**
     * The Timer is set to null after cancel because a cancelled Timer cannot schedule again, and
     * startPlayedPointTask creates a new one only when the field is null.
     */
    fun stopPlayedPointTask() {
        try {
            playedPointTimer?.cancel()
            playedPointTimer = null
        } catch (ignored: Exception) {}
    }

    /**
     * The record is returned unchanged when the flag is false, when the JSON lacks
     * event.ext.information, when that array is empty, or when parsing throws.
     */
    private fun adjustForegroundTime(eventBody: String, isSetEndTime: Boolean): String {
        if (isSetEndTime) {
            try {
                val jsonObject = JSONObject(eventBody)
                val event = jsonObject.optJSONObject("event")
                if (event != null) {
                    val ext = event.optJSONObject("ext")
                    if (ext != null) {
                        val information = ext.optJSONArray("information")
                        if (information != null) {
                            if (information.length() > 0) {
                                val endTime = Util.getUNIXTime()
                                // The first entry's value is a string and optInt converts it to a
                                // number. If element 0 is not an object, startTime equals endTime
                                // and the elapsed time is 0.
                                val startTime = information.optJSONObject(0)?.optInt("value") ?: endTime
                                // For example, start_time "1000" and a current time of 1060 append
                                // a foreground entry with value "60", in the units
                                // Util.getUNIXTime uses.
                                val time = endTime - startTime
                                information.put(JSONObject()
                                        .put("key", "foreground")
                                        .put("value", time.toString()))
                                return jsonObject.toString()
                            }
                        }
                    }
                }
            } catch (ignored: Exception) {}
        }

        return eventBody
    }

}

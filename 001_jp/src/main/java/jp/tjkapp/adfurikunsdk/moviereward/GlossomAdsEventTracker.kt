/*
 * Keeps tracking events in file-backed queues and sends them over HTTP one at a time on a single
 * background HandlerThread. sendEvent fills URL placeholders, then either sends at once or posts
 * enqueueEventInQueue, which appends to eventQueue and calls sendNextEvent. That method holds the
 * queue head in currentEvent, marks the tracker RUNNING and has sendCurrentEvent start a loader.
 * completeEvent drops the head and posts the next send, while startRetry schedules resends with a
 * growing delay. retryEventQueue holds failed copies until their next_retry_time, and
 * discardedEventQueue holds payloads flushed on request. initialize must run first, because it
 * creates the queues and the replacement map.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * イベント送信の管理を行うクラス
 */
object GlossomAdsEventTracker {

    /**
     * イベント送信 リスナークラス
     */
    interface GlossomAdsEventListener {
        /**
         * イベント送信処理開始時受信イベント
         * @param url 送信先URL
         * @param uniqueId ユニークID
         */
        fun onStartEvent(url: String?, uniqueId: String?)

        /**
         * イベント送信リトライ時受信イベント
         * @param url 送信先URL
         * @param retryCount リトライ回数
         * @param responseCode HTTPレスポンスコード
         * @param isTimeout タイムアウトかどうか
         * @param uniqueId ユニークID
         */
        fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?)

        /**
         * イベント送信処理終了時受信イベント
         * @param url 送信先URL
         * @param isSuccess イベント送信成否
         * @param uniqueId ユニークID
         */
        fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?)
    }

    /**
     * トラッカーのステータス
     */
    private enum class TrackerStat {
        /**
         * IDLE lets sendNextEvent start a send. RUNNING makes sendNextEvent return while a send is
         * in flight. PAUSE, set by onPause, makes isSendBlocked true and stops completeEvent from
         * posting the next send.
         */
        IDLE,
        RUNNING,
        PAUSE
    }

    /** 最終イベント処理実行時常時間 */
    private var lastEventTime: Long = 0
    /** イベント処理実行制御用ハンドラ */
    private var eventHandler: Handler? = null
    /** イベント処理実行制御用スレッドのステータス */
    private var trackerStat: TrackerStat? = null
    /** 送信処理 リスナークラス */
    internal var eventListener: GlossomAdsEventListener? = null
    /** 一般向け送信処理 リスナークラス */
    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null
    /** 送信データ管理用キュー */
    private var eventQueue: GlossomAdsFileBasedQueue? = null
    /** リトライ用送信データ管理キュー */
    private var retryEventQueue: GlossomAdsFileBasedQueue? = null
    /** 送信破棄データ管理キュー */
    private var discardedEventQueue: GlossomAdsFileBasedQueue? = null
    /** 現在送信イベント処理保持 */
    private var currentEvent: JSONObject? = null
    /** リトライイベント処理保持 */
    private var currentRetryEvent: JSONObject? = null
    /** 置換情報保持 */
    private var replaceParams: HashMap<String, String>? = null
    /** デフォルト送信タイプ */
    private var defaultSendType = SEND_TYPE_GET
    /** 最大リトライ回数 */
    private var maxRetryCount = 5
    /** リトライ停止秒数 */
    private var retrySleepTime = 30
    /** イベント保存ファイル最大サイズ */
    private var eventMaxFileSize = 1f
    /** イベントキューイング最大数 */
    private var maxQueuingEventCount = 500

    /** 送信ステータス統計用 起動時時間 */
    private val startTime = System.currentTimeMillis()
    /** 送信ステータス統計用 直近の送信時間 */
    internal var lastRequestTime = 0L
    /** 送信ステータス統計用 直近の送信時に増加したイベント処理回数 */
    internal var incrementCount = 0
    /** 送信ステータス統計用 イベント送信失敗回数 */
    private var failedEventCount = 0
    /** 送信ステータス統計用 直近の送信成功時の処理時間 */
    internal var lastLatency = 0f
    /** 送信ステータス統計用 直近の送信成功時のイベントID */
    internal var lastEventId = ""
    /** 送信ステータス統計用 直近の送信成功時のイベントタイプ */
    internal var lastEventType = ""
    /** 送信ステータス統計用 直近の送信失敗時のイベントID */
    internal var lastFailedEventId = ""
    /** 送信ステータス統計用 直近の送信失敗時のイベントタイプ */
    internal var lastFailedEventType = ""
    /** 送信ステータス統計用 直近の送信失敗時の理由 */
    internal var lastErrorReason = ""

    /** 送信実行制御用タスク */
    private val sendTask = Runnable { sendNextEvent() }
    /** リトライ実行制御用タスク */
    private val retryTask = Runnable { retryCurrentEvent() }
    /** リトライイベント実行制御用タスク */
    private val retryEventRunnable = object : Runnable {
        // Works through the retry queue one head entry per run. When the head is due, it is copied
        // back into eventQueue and removed from the retry queue, and this runnable posts itself
        // again at once to check the next head. When the head is not due yet, it re-posts itself
        // after the time remaining. It stops when the queue is empty. Any exception ends the pass
        // without a re-post, and scheduleRetryEvents starts it again later.
        override fun run() {
            try {
                val retryQueue = retryEventQueue
                if (retryQueue == null || retryQueue.isEmpty()) {
                    return
                }
                // Caches the head so that repeated delayed checks look at the same entry until it
                // is moved.
                if (currentRetryEvent == null) {
                    currentRetryEvent = retryQueue.peek()
                }

                val eventInfo = currentRetryEvent ?: return

                val currentTime = System.currentTimeMillis()
                // enqueueRetryEvent stores this value as a millisecond string, and a missing key
                // defaults to now, which makes the entry due at once. Example: failed at 500,000
                // with a retryInterval of 60,000 gives 560,000. A check at 530,000 posts this
                // runnable again after 30,000 ms.
                val nextRetryTime = eventInfo.optString("next_retry_time", currentTime.toString()).toLong()

                if (currentTime >= nextRetryTime) {
                    val evtQueue = eventQueue
                    evtQueue?.run {
                        add(eventInfo)
                        trimQueue(this)
                        getEventHandler()?.post(getSendTask())
                    }
                    // Must run before currentRetryEvent is cleared below, because addResendEvent
                    // reads it. The size is taken before the removal, so a queue of 3 reports 3.
                    addResendEvent(retryQueue.size)
                    retryQueue.remove(eventInfo)
                    currentRetryEvent = null
                    // Re-posts at once so that the next entry in the retry queue is checked
                    // without waiting.
                    getEventHandler()?.post(this)
                } else {
                    var delay = nextRetryTime - currentTime
                    if (delay <= 0) {
                        delay = 0
                    }
                    getEventHandler()?.postDelayed(this, delay)
                }
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * @suppress
     * 置き換えパラメータを埋め込む
     */
    private fun applyReplaceParams(url: String?, replaceParams: HashMap<String, String>?): String {
        // A null or blank URL gives "". Otherwise each key is replaced by its URL-encoded value
        // wherever it appears literally, with a case-sensitive match. The URL is returned
        // unchanged while the map is null, which is the case before initialize.
        var result = url
        if (result.isNullOrBlank()) {
            return ""
        }
        if (replaceParams == null) {
            return result
        }
        replaceParams.entries.forEach { entry ->
            result = result?.replace(entry.key, GlossomAdsUtils.encode(entry.value), false)
        }
        return result ?: ""
    }


    /**
     * @suppress
     * 共通の置き換えパラメータ（SDK情報、端末情報、アプリ情報など）を埋め込む
     */
    private fun applyCommonParams(url: String): String {
        // Custom replacements run first, so a custom key with the same token as a built-in
        // placeholder wins. __SDK_TIME__ is epoch seconds taken at this call. The
        // context-dependent placeholders below are replaced only when appContext is set; otherwise
        // they stay in the URL as literal tokens.
        return applyReplaceParams(url, replaceParams)
            .replace("__SDK_TIME__", GlossomAdsUtils.encode(java.lang.Long.toString(System.currentTimeMillis() / 1000)), false)
            .replace("__USER_AGENT__", GlossomAdsUtils.encode(GlossomAdsDevice.getUserAgent(AdfurikunSdk.appContext, false, true)), false)
            .replace("__OS_VERSION__", GlossomAdsUtils.encode(GlossomAdsDevice.osVersion), false)
            .replace("__OS__", GlossomAdsUtils.encode(GlossomAdsDevice.osName), false)
            .replace("__MODEL__", GlossomAdsUtils.encode(GlossomAdsDevice.modelName), false)
            .replace("__HARDWARE_VERSION__", GlossomAdsUtils.encode("1"), false)
            .replace("__MAKER__", GlossomAdsUtils.encode(GlossomAdsDevice.makerName), false)
            .also {
                if (AdfurikunSdk.appContext != null) {
                    return it
                        .replace("__LANGUAGE__", GlossomAdsUtils.encode(GlossomAdsDevice.getLocalLanguage(AdfurikunSdk.appContext)), false)
                        .replace("__DEVICE_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getDeviceType(AdfurikunSdk.appContext).toString()), false)
                        .replace("__COUNTRY__", GlossomAdsUtils.encode(GlossomAdsDevice.getCountryName(AdfurikunSdk.appContext)), false)
                        .replace("__CONNECTION_TYPE__", GlossomAdsUtils.encode(GlossomAdsDevice.getConnectionType(AdfurikunSdk.appContext).toString()), false)
                        .replace("__CARRIER_NAME__", GlossomAdsUtils.encode(GlossomAdsDevice.getCarrierName(AdfurikunSdk.appContext)), false)
                        .replace("__APP_VERSION__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppVersionName(AdfurikunSdk.appContext)), false)
                        .replace("__APP_BUNDLE__", GlossomAdsUtils.encode(GlossomAdsDevice.getAppName(AdfurikunSdk.appContext)), false)
                        .replace("__IFA__", GlossomAdsUtils.encode(GlossomAdsDevice.getPreferencesAdvertisingId(AdfurikunSdk.appContext)), false)
                }
                return it
            }
    }

    /**
     * @suppress
     * Postパラメータの作成
     */
    private fun buildSendParams(params: String?): String? {
        // When params parse as a JSON object, event_send_time (epoch seconds) is added. That
        // change, and the status and statistics blocks, reach the output only if the object has an
        // "event" object, because sendParams is reassigned only inside that block. Params that are
        // not JSON, or that have no event object, are returned unchanged.
        var sendParams = params
        try {
            if (!sendParams.isNullOrBlank()) {
                val postParams = JSONObject(sendParams)
                postParams.put("event_send_time", System.currentTimeMillis() / 1000)
                postParams.optJSONObject("event")?.also { eventObject ->
                    val statusObject = JSONObject()
                    val failedTime = getFailedTime()

                    // A positive failed_time exists only on events that came back through the
                    // retry queue, so those events report how long they waited. Example:
                    // failed_time 1000 and now 1090 give resend_interval 90. Other events report
                    // the persisted retry count and the global error reason instead.
                    if (failedTime > 0) {
                        statusObject.put("failed_time", failedTime)
                        statusObject.put("resend_interval", System.currentTimeMillis() / 1000 - failedTime)
                        statusObject.put("last_error_reason", getLastErrorReason())
                    } else {
                        statusObject.put("retry_count", getRetryCount())
                        statusObject.put("last_error_reason", lastErrorReason)
                    }

                    eventObject.put("status", statusObject)

                    val statisticsObject = JSONObject()

                    // Runtime is in whole seconds since this object was created. Example: 125,400
                    // ms elapsed gives 125.
                    statisticsObject.put(
                        "runtime",
                        ((System.currentTimeMillis() - startTime) / 1000f).toInt()
                    )
                    statisticsObject.put("increment_count", incrementCount)
                    statisticsObject.put("failed_event_count", failedEventCount)
                    statisticsObject.put("last_failed_event_id", lastFailedEventId)
                    statisticsObject.put("last_failed_event_type", lastFailedEventType)
                    statisticsObject.put("last_latency", lastLatency.toDouble())
                    statisticsObject.put("last_event_id", lastEventId)
                    statisticsObject.put("last_event_type", lastEventType)
                    statisticsObject.put("queuing_event_count", eventQueue?.size ?: 0)
                    statisticsObject.put("resend_event_count", retryEventQueue?.size ?: 0)

                    eventObject.put("statistics", statisticsObject)

                    // The last-event fields are cleared once written, so each value is reported in
                    // only one request body.
                    lastFailedEventId = ""
                    lastFailedEventType = ""
                    lastEventId = ""
                    lastEventType = ""
                    lastErrorReason = ""

                    sendParams = postParams.toString()
                }
            }
        } catch (ignored: JSONException) {
        }

        return sendParams
    }

    /**
     * @suppress
     * キューイングした送信処理を実行させる
     */
    private fun sendCurrentEvent() {
        // lastEventTime is set only for a non-blank URL. sendNextEvent uses it for its 3-second
        // same-event guard.
        getEventUrl()?.run {
            if (this.isNotBlank()) {
                lastEventTime = System.currentTimeMillis()
            }
        }

        val url = getEventUrl()
        // Built for GET too, where the loader ignores it. Even so, the call clears the last-event
        // statistics fields.
        val params = buildSendParams(getEventParams())

        val bodyCompression = getBodyCompression()
        eventListener?.onStartEvent(url, getUniqueId())
        // An event without a URL cannot be sent. It is reported as failed and removed through
        // completeEvent, which also posts the next send.
        if (url.isNullOrBlank()) {
            eventListener?.onFinishEvent("", false, getUniqueId())
            completeEvent()
            return
        }
        // A blank stored sendType falls back to defaultSendType, which is GET unless
        // initialize(String) set POST.
        val sendType = getEventSendType().let {
            if (it.isNullOrBlank()) {
                defaultSendType
            } else {
                it
            }
        }

        // Nothing below runs while appContext is null, so no loader is created and no finish
        // callback fires from here.
        AdfurikunSdk.appContext?.run {
            val loader: GlossomAdsLoader

            getEventUrl()?.run {
                if (this.isNotBlank()) {
                    lastRequestTime = System.currentTimeMillis()
                }
            }

            // GET requests carry no body, so params go only to the POST loader.
            if (SEND_TYPE_GET == sendType) {
                loader = GlossomAdsDataLoader(
                    getLoaderFinishListener(), url,
                    GlossomAdsLoader.HttpMethod.GET,
                    15000, 15000,
                    bodyCompression
                )
            } else {
                loader = GlossomAdsDataLoader(
                    getLoaderFinishListener(), url,
                    GlossomAdsLoader.HttpMethod.POST,
                    params, 15000, 15000,
                    bodyCompression
                )
            }

            // When load() returns false, the event is still held in currentEvent and is still at
            // the head of the queue. The tracker goes IDLE and a send is posted again.
            // sendNextEvent then sees the same event within 3000 ms of lastEventTime and waits
            // another 3000 ms before resending it.
            val isLoaded = loader.load()

            if (!isLoaded) {
                eventListener?.run {
                    val decodedUrl = GlossomAdsUtils.decode(url)
                    if (decodedUrl.isNullOrBlank()) {
                        LogUtil.detail(
                            "adfurikun",
                            "send finish event failed. decoded url is null"
                        )
                    } else {
                        onFinishEvent(decodedUrl, false, getUniqueId())
                    }
                }
                loader.cancel()
                trackerStat = TrackerStat.IDLE
                GlossomAdsHandlerUtils.postDelayed(getEventHandler(), getSendTask(), 1000)
            }
        }
    }

    /**
     * @suppress
     * @return 送信処理 リスナー
     */
    private fun getLoaderFinishListener(): GlossomAdsLoader.OnLoaderFinishListener {
        // Created lazily once, then shared by queued and direct sends.
        if (loaderFinishListener == null) {
            loaderFinishListener = GlossomAdsEventTrackerLoaderFinishListenerClosure()
        }
        return loaderFinishListener!!
    }


    /**
     * @return 現在のイベント
     */
    @Synchronized
    private fun fetchCurrentEvent(): JSONObject? {
        // Prefers the event already held. Otherwise it peeks at the head without removing it; only
        // clearCurrentEvent removes entries. It returns null when the queue is empty or has not
        // been created yet.
        var eventInfo = currentEvent

        if (eventInfo == null) {
            val q = eventQueue
            if (q != null && q.size > 0) {
                eventInfo = q.peek()
            }
        }

        return eventInfo
    }

    /**
     * @return 現在の試行回数
     */
    private fun getRetryCount(): Int {
        // The count is persisted under "eventRetry" through GlossomAdsPreferencesUtil, so a retry
        // in progress survives a restart. initialize and onResume read it to resume.
        return GlossomAdsPreferencesUtil.getInt(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary",
            "eventRetry", 0
        )
    }

    /**
     * @return リトライタスク
     */
    private fun getRetryTask(): Runnable {
        return retryTask
    }

    /**
     * @return 送信タスク
     */
    private fun getSendTask(): Runnable {
        return sendTask
    }

    /**
     * @return リトライ中かどうか
     */
    private fun isRetrying(): Boolean {
        // A positive persisted count means the held event is between attempts. completeEvent
        // resets the count to 0.
        return getRetryCount() > 0
    }

    /**
     * @return 送信ブロック状態
     */
    private fun isSendBlocked(): Boolean {
        // Sending is blocked while paused or while GlossomAdsUtils.isConnected reports no
        // connection. Blocked sends and retries simply return, and onResume posts them again.
        return trackerStat == TrackerStat.PAUSE || !GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)
    }

    /**
     * @suppress
     * @return 送信タイプ
     */
    fun getEventSendType(): String? {
        // This getter and the ones below read fields of the held event. They return null when no
        // event is held, and "" or the stated default when the key is missing.
        return currentEvent?.optString("sendType", "")
    }

    /**
     * @return 送信先URL
     */
    fun getEventUrl(): String? {
        return currentEvent?.optString("url", "")
    }

    /**
     * @return 送信イベントパラメータ
     */
    fun getEventParams(): String? {
        // The key spelling "pramString" must match what the enqueue methods write.
        return currentEvent?.optString("pramString", "")
    }

    /**
     * @return イベントID
     */
    fun getEventId(): String {
        // Reads "id" from the JSON body stored in pramString. It returns "" when no event is held,
        // when the body is blank or when the body is not valid JSON.
        var eventId = ""
        try {
            currentEvent?.run {
                val values = this.optString("pramString", "")?.run {
                    if (this.isBlank()) {
                        return@run ""
                    }
                    return@run JSONObject(this).optString("id", "")
                }
                if (values != null) {
                    eventId = values
                }
            }
        } catch (ignored: JSONException) {
        }

        return eventId
    }

    /**
     * @suppress
     * @return ボディ圧縮フラグ
     */
    fun getBodyCompression(): Int {
        // The flag is stored as a string. Example: "2" gives 2, while a missing key or a value
        // such as "x" gives 0.
        var bodyCompression = 0
        try {
            val bodyCompressionStr = currentEvent?.optString("bodyCompression", "0").run {
                this ?: ""
            }
            if (!bodyCompressionStr.isBlank()) {
                bodyCompression = bodyCompressionStr.toInt()
            }
        } catch (ignored: Exception) {
        }
        return bodyCompression
    }

    /**
     * @return 失敗日時
     */
    fun getFailedTime(): Int {
        // enqueueRetryEvent writes failed_time in epoch seconds. It stays -1 when the key is
        // absent or not numeric; buildSendParams tests for a value above 0.
        var intFailedTime = -1
        try {
            val failedTimeStr = currentEvent?.optString("failed_time", "-1").run {
                this ?: ""
            }
            if (!failedTimeStr.isBlank()) {
                intFailedTime = failedTimeStr.toInt()
            }
        } catch (ignored: Exception) {
        }
        return intFailedTime
    }

    /**
     * @return ユニークID
     */
    fun getUniqueId(): String? {
        return currentEvent?.optString("uniqueId", "")
    }

    /**
     * @return 最終エラー理由
     */
    fun getLastErrorReason(): String {
        var errorReason = ""
        try {
            val errorReasonStr = currentEvent?.optString("last_error_reason", "").run {
                this ?: ""
            }
            errorReason = errorReasonStr
        } catch (ignored: Exception) {
        }
        return errorReason
    }

    /**
     * @return 再送間隔
     */
    fun getRetryInterval(): Long {
        // Returns -1 when the key is absent or not numeric. The enqueue methods write 0 by
        // default.
        var result: Long = -1
        try {
            val str = currentEvent?.optString("retry_interval", "-1").run {
                this ?: ""
            }
            if (!str.isBlank()) {
                result = str.toLong()
            }
        } catch (ignored: Exception) {
        }
        return result
    }


    /**
     * 保持する送信処理を更新
     */
    fun setCurrentEvent(currentEvent: JSONObject?) {
        // Replaces the held event without touching any queue.
        this.currentEvent = currentEvent
    }

    /**
     * @suppress
     * イベントの送信完了 終了時に必要な処理を実行
     */
    internal fun completeEvent() {
        // Removes the finished event first, so that the next fetch peeks the following head. It
        // then resets the persisted retry count, response code and timeout flag to their defaults.
        // While paused it stops there, and onResume posts the next send later.
        clearCurrentEvent()

        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary", "eventRetry", 0
        )
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary", "response_code", -1
        )
        GlossomAdsPreferencesUtil.setBoolean(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary", "is_timeout", false
        )

        if (trackerStat == TrackerStat.PAUSE) {
            return
        }

        trackerStat = TrackerStat.IDLE
        getEventHandler()?.post(getSendTask())
    }

    /**
     * 保持する送信処理を削除
     */
    private fun clearCurrentEvent() {
        // Asks the file queue to remove this object; entries are removed only here and by
        // trimming.
        currentEvent?.run {
            eventQueue?.remove(this)
        }
        currentEvent = null
    }

    /**
     * @suppress
     * 現在の状態を処理開始状態に更新し、サブスレッドでの処理を開始
     * 次処理の開始時間の予約も実行
     */
    internal fun startRetry() {
        // Without a connection it returns before changing the count. The count stays as it is, so
        // onResume calls this again.
        if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
            return
        }

        trackerStat = TrackerStat.RUNNING

        // The count is read before the increment. Example with maxRetryCount 5: stored values 0 to
        // 4 schedule a retry, and a value of 5 fails the event.
        val retryCount = getRetryCount()
        incrementRetryCount()

        // Only the attempt that reaches exactly maxRetryCount increments failedEventCount. Larger
        // stored counts also fail the event but are not counted.
        if (retryCount == maxRetryCount) {
            getEventUrl()?.run {
                if (this.isNotBlank()) {
                    failedEventCount++
                }
            }
        }

        if (retryCount < maxRetryCount) {
            if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) {
                return
            }

            // The delay grows with the square of the count. Example with retrySleepTime 30: counts
            // 0, 1, 2 and 4 give 0, 30,000, 120,000 and 480,000 ms.
            val sleepTime = (retryCount * retryCount) * this.retrySleepTime * 1000

            LogUtil.detail(
                "adfurikun",
                "wait before retry event(" + sleepTime / 1000 + " sec)"
            )
            // The retry task runs retryCurrentEvent on the handler thread after this delay.
            GlossomAdsHandlerUtils.postDelayed(getEventHandler(), getRetryTask(), sleepTime.toLong())
        } else {
            eventListener?.run {
                val decodedUrl = GlossomAdsUtils.decode(getEventUrl())
                if (decodedUrl.isNullOrBlank()) {
                    LogUtil.detail(
                        "adfurikun",
                        "send finish event failed. decoded url is null"
                    )
                } else {
                    this.onFinishEvent(
                        decodedUrl,
                        false,
                        getUniqueId()
                    )
                }
            }

            // A final failure drops the event and moves on to the next one. completeEvent also
            // resets the persisted retry count to 0.
            completeEvent()
        }
    }

    /**
     * @suppress
     * 不正な状態ではなければ、保持する送信処理を再度実行
     */
    private fun retryCurrentEvent() {
        // A blocked retry is not rescheduled here. onResume calls startRetry again because the
        // persisted count is still positive.
        if (isSendBlocked()) {
            return
        }

        val eventRetry = GlossomAdsPreferencesUtil.getInt(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary", "eventRetry", 0
        )
        // These values are read from the same preferences keys that completeEvent resets, and are
        // passed to the listener.
        val responseCode = GlossomAdsPreferencesUtil.getInt(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary", "response_code", -1
        )
        val isTimeout = GlossomAdsPreferencesUtil.getBoolean(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary", "is_timeout", false
        )
        eventListener?.run {
            val decodedUrl = GlossomAdsUtils.decode(getEventUrl())
            if (decodedUrl.isNullOrBlank()) {
                LogUtil.detail("adfurikun", "retry event failed. decoded url is null")
            } else {
                this.onRetryEvent(
                    decodedUrl,
                    eventRetry,
                    responseCode,
                    isTimeout,
                    getUniqueId()
                )
            }
        }

        LogUtil.detail(
            "adfurikun",
            "retry event request (url = " + GlossomAdsUtils.decode(getEventUrl()) + ", count = " + eventRetry + ")"
        )
        // Resends the held event directly, skipping sendNextEvent and its 3-second same-event
        // guard.
        sendCurrentEvent()
    }

    /**
     * @suppress
     * 不正な状態ではなければ、保持する送信処理を実行
     * 卒なく送信処理実行后、保持する送信処理を更新
     * さらには前回送信後、一定時間経過していない今回送信処理も除外
     */
    private fun sendNextEvent() {
        // Returns while a send is in flight or while sending is blocked. Work posted during that
        // time is picked up by a later post from completeEvent, onResume or a failed load.
        if (TrackerStat.RUNNING == trackerStat || isSendBlocked()) {
            return
        }

        val previousEvent = currentEvent
        currentEvent = fetchCurrentEvent()
        currentEvent?.run {
            // Example: lastEventTime 10,000 and now 11,500 with the same event means the send is
            // re-posted after 3000 ms. At 13,000 or later it is sent. Events count as the same by
            // URL for GET, and by URL plus body for POST.
            if (isSameEvent(previousEvent) &&
                !(System.currentTimeMillis() >= lastEventTime + 3000L)
            ) {
                GlossomAdsHandlerUtils.postDelayed(
                    getEventHandler(),
                    getSendTask(),
                    3000L
                )
                trackerStat = TrackerStat.IDLE
            } else {
                trackerStat = TrackerStat.RUNNING
                sendCurrentEvent()
            }
        } ?: run {
            // An empty or missing queue resets lastEventTime and leaves the tracker IDLE until new
            // work is posted.
            clear()
        }
    }

    /**
     * @suppress
     * リトライキューイングのチェック処理をポスト
     */
    private fun scheduleRetryEvents() {
        // Removes any pending copy before posting, so this call never leaves two pending runs of
        // the retry check behind it.
        getEventHandler()?.run {
            removeCallbacks(retryEventRunnable)
            if (retryEventQueue == null || retryEventQueue!!.isEmpty()) {
                return
            }
            post(retryEventRunnable)
        }
    }

    /**
     * @suppress
     * 送信破棄理由と同時に送信イベントのパラメータを保持
     */
    fun addDiscardedEvent(eventInfo: String) {
        // Posted to the handler thread so that writes to the discarded queue happen in order with
        // the other queue work.
        getEventHandler()?.post { addDiscardedEventInfo(eventInfo) }
    }

    /**
     * @suppress
     * 送信破棄のパラメータのうち、一定時間経過后取得時に再度送信させるイベント連携
     */
    @Synchronized
    fun sendDiscardedEvent(getInfo: GetInfo) {
        // The flush itself runs on the handler thread; this method only posts it.
        getEventHandler()?.post { flushDiscardedEvents(getInfo) }
    }

    /**
     * Postで送信
     * @param url 送信URL
     * @param jsonObject 送信パラメータ
     */
    fun sendEvent(url: String?, jsonObject: JSONObject?) {
        // Queues a POST with no unique ID, compression or retry interval.
        sendEvent(url, jsonObject?.toString(), false, null, 0, 0)
    }

    /**
     * パラメータの置換情報を追加
     * @key 置換文字列
     * @value 置換後文字列
     */
    fun addReplaceParam(key: String, value: String) {
        // Before initialize the map is null, so this call and removeReplaceParam do nothing.
        replaceParams?.put(key, value)
    }

    /**
     * パラメータの置換情報を削除
     * @key 置換文字列
     */
    fun removeReplaceParam(key: String?) {
        replaceParams?.remove(key)
    }

    /**
     * 送信状態を初期化
     */
    fun clear() {
        // Resets the same-event timer and lets the next sendNextEvent call run.
        lastEventTime = 0L
        trackerStat = TrackerStat.IDLE
    }

    /**
     * @suppress
     * リスナーのセッター
     */
    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        eventListener = listener
    }

    /**
     * パラメータの置換情報を設定する
     * 現状すべて破棄して再度セットするのみ
     * @param replaceParam 置換情報
     */
    fun setReplaceParam(replaceParam: HashMap<String, String>?) {
        // A null argument keeps the current entries. Otherwise every entry is replaced by the
        // given ones, which has no effect before initialize.
        if (replaceParam == null) {
            return
        }
        replaceParams?.clear()
        replaceParams?.putAll(replaceParam)
    }

    /**
     * @suppress
     * 送信処理実行状態にし、ハンドラ生成と送信処理をポストする
     */
    fun onResume() {
        // A positive persisted count resumes the retry schedule; startRetry increments it again.
        // Otherwise the tracker leaves any PAUSE state and posts a send. The retry queue check is
        // restarted in both cases.
        if (isRetrying()) {
            startRetry()
        } else {
            trackerStat = TrackerStat.IDLE
            getEventHandler()?.post(getSendTask())
        }
        scheduleRetryEvents()
    }

    /**
     * @suppress
     * すべての実行処理を解除し、送信処理をポーズ状態にする
     */
    fun onPause() {
        // Removes only pending work; a loader already running is not cancelled. PAUSE then blocks
        // sends and retries and stops completeEvent from chaining the next send.
        getEventHandler()?.run {
            removeCallbacks(getSendTask())
            removeCallbacks(getRetryTask())
            removeCallbacks(retryEventRunnable)
        }

        trackerStat = TrackerStat.PAUSE
    }

    /**
     * JSONパラメータのイベントを送信、またはキューイングする
     */
    fun sendEvent(
        url: String?,
        jsonObject: JSONObject?,
        isDirect: Boolean,
        uniqueId: String? = null,
        bodyCompression: Int = 0,
        retryInterval: Long = 0
    ) {
        // Converts the JSON body to a string and delegates to the String overload.
        sendEvent(url, jsonObject?.toString(), isDirect, uniqueId, bodyCompression, retryInterval)
    }

    /**
     * @suppress
     * イベントを直接送信、またはキューイングする
     */
    fun sendEvent(
        url: String?,
        params: String?,
        isDirect: Boolean = false,
        uniqueId: String? = null,
        bodyCompression: Int = 0,
        retryInterval: Long = 0
    ) {
        // A blank URL is dropped without any callback. Placeholders are filled in at this call, so
        // __SDK_TIME__ reflects when the event was queued, not when it is sent. This entry point
        // always uses POST.
        if (url.isNullOrBlank()) {
            return
        }

        val replacedUrl = applyCommonParams(url)

        if (isDirect) {
            // A direct send skips the queue, the held event and all retries. A failed start only
            // triggers onFinishEvent.
            sendWithLoader(SEND_TYPE_POST, replacedUrl, params, bodyCompression)
        } else {
            enqueueEvent(
                SEND_TYPE_POST,
                replacedUrl,
                "pramString",
                params,
                uniqueId,
                bodyCompression,
                retryInterval
            )
        }
    }

    /**
     * False when either event is missing. A blank or GET send type compares URLs only, and other
     * types also compare the pramString bodies.
     */
    private fun isSameEvent(pre: JSONObject?): Boolean {
        if (pre == null || currentEvent == null) {
            return false
        }

        val sendType = getEventSendType()
        val preUrl = pre.optString("url", "")
        val url = getEventUrl()

        if (sendType.isNullOrBlank() ||
            SEND_TYPE_GET == sendType
        ) {
            return preUrl == url
        }

        val preParams = pre.optString("pramString", "")
        val params = getEventParams()

        return preUrl == url && preParams == params
    }

    /**
     * @suppress
     * デフォルト送信タイプを設定して初期化
     */
    fun initialize(defaultSendType: String) {
        // Only "GET" or "POST" replace the default; any other value keeps the previous one. The
        // queues are initialized either way.
        if (defaultSendType.isNotBlank()
            && (defaultSendType == SEND_TYPE_GET
                    || defaultSendType == SEND_TYPE_POST)
        ) {
            this.defaultSendType = defaultSendType
        }

        initialize()
    }

    /**
     * @suppress
     * 起動時処理
     * 各種キューの準備
     * 現状の試行回数を取得し、溜まっていたイベントデータを現在の処理としてピック
     */
    fun initialize() {
        // The oversized-file check runs later on the handler thread. The replacement map is
        // recreated on every call, which drops earlier entries, while each queue is created only
        // once.
        scheduleCleanup()
        trackerStat = TrackerStat.IDLE
        replaceParams = HashMap()

        if (eventQueue == null) {
            eventQueue = GlossomAdsFileBasedQueue.getInstance(
                "event",
                AdfurikunSdk.appContext,
                getEventHandler()
            )
        }
        if (retryEventQueue == null) {
            retryEventQueue = GlossomAdsFileBasedQueue.getInstance(
                "retry_event",
                AdfurikunSdk.appContext,
                getEventHandler()
            )
        }
        if (discardedEventQueue == null) {
            discardedEventQueue = GlossomAdsFileBasedQueue.getInstance(
                "discarded_event",
                AdfurikunSdk.appContext,
                getEventHandler()
            )
        }

        // After a restart in the middle of a retry, the retry continues with the event at the head
        // of the queue.
        if (isRetrying()) {
            currentEvent = fetchCurrentEvent()
        }
    }

    /**
     * 試行回数を1増やして保存
     */
    private fun incrementRetryCount() {
        // Reads the stored count, adds 1 and writes it back; callers run this before computing the
        // delay.
        val retryCount = getRetryCount() + 1
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.appContext,
            "GlossomAdsLibrary", "eventRetry", retryCount
        )
    }

    /**
     * キューに溜まったイベントデータをすべて削除
     */
    fun clearEventData() {
        // Empties all three queues. currentEvent stays held, so an event in flight still completes
        // or retries.
        try {
            eventQueue?.clear()
            retryEventQueue?.clear()
            discardedEventQueue?.clear()
        } catch (e: Exception) {
        }

    }

    /**
     * @return イベント処理実行制御用ハンドラ
     */
    fun getEventHandler(): Handler? {
        // Lazily starts a single HandlerThread. Every posted task runs serially on it, so the
        // queue updates posted in this object do not interleave with each other.
        if (eventHandler == null) {
            val eventHandlerThread = HandlerThread("glossomAdsLibraryEvent")
            eventHandlerThread.start()
            eventHandler = Handler(eventHandlerThread.looper)
        }
        return eventHandler
    }

    /**
     * @suppress
     * セッター
     */
    fun setMaxQueuingEventCount(count: Int) {
        // Used by trimQueue on the next add, with no range check.
        maxQueuingEventCount = count
    }

    /**
     * @suppress
     * セッター
     */
    fun setMaxRetryCount(maxRetryCount: Int) {
        // startRetry compares the persisted count against this value on its next call.
        this.maxRetryCount = maxRetryCount
    }

    /**
     * @suppress
     * セッター
     */
    fun setRetrySleepTime(retrySleepTime: Int) {
        // Multiplied by 1000 and by the square of the retry count in startRetry.
        this.retrySleepTime = retrySleepTime
    }

    /**
     * @suppress
     * リトライ中イベント連携
     */
    private fun addResendEvent(resendCount: Int) {
        // Runs only when the "resend_event" level is enabled. The entry is captured now because
        // the retry runnable clears currentRetryEvent right after this call.
        if (AdfurikunEventTracker.isSendEventLevel("resend_event")) {
            val retryEventInfo = currentRetryEvent
            getEventHandler()?.post { enqueueResendEvent(retryEventInfo, resendCount) }
        }
    }


    /**
     * @suppress
     * 送信イベントのキューイング
     */
    private fun enqueueEvent(
        sendType: String,
        url: String,
        key: String?,
        param: String?,
        uniqueId: String?,
        bodyCompression: Int,
        retryInterval: Long
    ) {
        // Posting the enqueue keeps queue writes on the handler thread, even when sendEvent is
        // called from another thread.
        getEventHandler()?.post {
            enqueueEventInQueue(
                sendType,
                url,
                uniqueId,
                key,
                param,
                bodyCompression,
                retryInterval
            )
        }
    }

    /**
     * @suppress
     * ローダーで直接送信
     */
    private fun sendWithLoader(
        sendType: String,
        url: String,
        params: String?,
        bodyCompression: Int
    ) {
        // The listener sees getUniqueId(), which belongs to the held queued event and not to this
        // direct send.
        eventListener?.onStartEvent(url, getUniqueId())

        val loader: GlossomAdsLoader

        if (SEND_TYPE_GET == sendType) {
            loader = GlossomAdsDataLoader(
                getLoaderFinishListener(),
                url,
                GlossomAdsLoader.HttpMethod.GET,
                15000, 15000,
                bodyCompression
            )
        } else {
            loader = GlossomAdsDataLoader(
                getLoaderFinishListener(),
                url,
                GlossomAdsLoader.HttpMethod.POST,
                params, 15000, 15000,
                bodyCompression
            )
        }

        if (!loader.load()) {
            eventListener?.onFinishEvent(url, false, getUniqueId())
        }
    }

    /**
     * @suppress
     * キューイングを諸々パラメータ付きで実行
     */
    private fun enqueueEventInQueue(
        sendType: String,
        url: String?,
        uniqueId: String?,
        paramKey: String?,
        param: String?,
        bodyCompression: Int,
        retryInterval: Long
    ) {
        // Stores all values as strings: sendType, url, an optional uniqueId, the body under
        // paramKey (only for POST with a non-blank key and body), bodyCompression and
        // retry_interval.
        try {
            val q = eventQueue
            if (q != null) {
                val queuedEvent = HashMap<String, String?>()
                queuedEvent["sendType"] = sendType
                queuedEvent["url"] = url ?: ""

                if (!uniqueId.isNullOrBlank()) {
                    queuedEvent["uniqueId"] = uniqueId
                }

                if (SEND_TYPE_POST == sendType
                    && !paramKey.isNullOrBlank()
                    && !param.isNullOrBlank()
                ) {
                    queuedEvent[paramKey] = param
                }

                queuedEvent["bodyCompression"] = bodyCompression.toString()
                queuedEvent["retry_interval"] = retryInterval.toString()

                q.add(JSONObject(queuedEvent))
                trimQueue(q)
            }
        } catch (ignored: Exception) {
        }

        // Runs even when building the entry failed, so the queue still advances.
        sendNextEvent()
    }

    /**
     * @suppress
     * キューが最大数を超えた場合、先頭を削除
     */
    private fun trimQueue(queue: GlossomAdsFileBasedQueue) {
        // Removes one head entry per call. Example: 501 entries with a maximum of 500 leaves 500.
        // If the maximum is lowered, an over-full queue shrinks by only one entry per add.
        try {
            if (queue.size > maxQueuingEventCount) {
                queue.remove()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * サイズ上限を超えたキューファイルを削除
     */
    private fun deleteOversizedFiles() {
        try {
            // The limit is eventMaxFileSize times 1024, compared against the file size in KB.
            // Example: a value of 1 gives 1024 KB, so a file of 1,100,000 bytes (about 1074 KB) is
            // deleted whole.
            eventMaxFileSize = FileUtil.eventMaxFileSize
            val context = AdfurikunSdk.appContext
            if (context != null) {
                val dataFilePath = context
                    .applicationContext.cacheDir.absolutePath
                val limitKB = eventMaxFileSize.toDouble() * 1024
                val eventDataFile = File(
                    dataFilePath, "event.q"
                )
                if (eventDataFile.exists()) {
                    val eventDataFileSizeKB = eventDataFile.length()
                        .toDouble() / 1024
                    if (eventDataFileSizeKB > limitKB) {
                        eventDataFile.delete()
                    }
                }
                val retryEventDataFile = File(
                    dataFilePath, "retry_event.q"
                )
                if (retryEventDataFile.exists()) {
                    val retryEventDataFileSizeKB = retryEventDataFile.length()
                        .toDouble() / 1024
                    if (retryEventDataFileSizeKB > limitKB) {
                        retryEventDataFile.delete()
                    }
                }
                val discardedEventFile = File(
                    dataFilePath, "discarded_event.q"
                )
                if (discardedEventFile.exists()) {
                    val discardedEventFileSizeKB = discardedEventFile.length()
                        .toDouble() / 1024
                    if (discardedEventFileSizeKB > limitKB) {
                        discardedEventFile.delete()
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * キューファイルの削除処理をポスト
     */
    private fun scheduleCleanup() {
        getEventHandler()?.post { deleteOversizedFiles() }
    }

    /**
     * @suppress
     * 現在のイベントをリトライキューに追加する処理をポスト
     */
    internal fun setRetryEvent(errorReason: String?, retryInterval: Long) {
        // The held event is read when the posted task runs on the handler thread, not when this
        // method is called.
        getEventHandler()?.post { enqueueRetryEvent(retryInterval, errorReason) }
    }

    /**
     * キューイング
     * リトライ時に必要なパラメータのセット
     */
    private fun enqueueRetryEvent(retryInterval: Long, errorReason: String?) {
        // Copies the held event into the retry queue with failed_time in seconds, next_retry_time
        // in milliseconds and the error reason. Example: at 500,000 ms with an interval of 60,000,
        // failed_time is 500 and next_retry_time is 560,000. The original stays in eventQueue
        // until completeEvent removes it.
        try {
            val retryEventInfo = currentEvent
            if (retryEventInfo != null) {
                val retryQueue = retryEventQueue
                if (retryQueue != null) {
                    val queuedEvent = HashMap<String, String>()
                    val sendType = retryEventInfo.optString("sendType") ?: ""
                    queuedEvent["sendType"] = sendType

                    val url = retryEventInfo.optString("url") ?: ""
                    queuedEvent["url"] = url

                    val uniqueId = retryEventInfo.optString("uniqueId") ?: ""
                    if (uniqueId.isNotBlank()) {
                        queuedEvent["uniqueId"] = uniqueId
                    }

                    val params = retryEventInfo.optString("pramString") ?: ""
                    if (SEND_TYPE_POST == sendType
                        && params.isNotBlank()
                    ) {
                        queuedEvent["pramString"] = params
                    }

                    queuedEvent["bodyCompression"] = getBodyCompression().toString()
                    queuedEvent["retry_interval"] = retryInterval.toString()
                    queuedEvent["last_error_reason"] = errorReason ?: ""
                    queuedEvent["failed_time"] = (System.currentTimeMillis() / 1000).toString()
                    queuedEvent["next_retry_time"] = (System.currentTimeMillis() + retryInterval).toString()

                    retryQueue.add(JSONObject(queuedEvent))
                    trimQueue(retryQueue)
                    // Restarts the due-time check so that the new entry is picked up.
                    scheduleRetryEvents()
                }
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * 送信処理中のイベント管理キューにリトライ時のパラメータを加える
     */
    private fun enqueueResendEvent(retryEventInfo: JSONObject?, resendCount: Int) {
        // Builds an extra info event from the entry being resent. The retry runnable has already
        // put the entry back in eventQueue. No failed_time is copied, so buildSendParams reports
        // this info event under the retry_count branch.
        try {
            if (retryEventInfo != null) {
                val q = eventQueue
                if (q != null) {
                    val queuedEvent = HashMap<String, String>()
                    val sendType = retryEventInfo.optString("sendType")
                    queuedEvent["sendType"] = sendType
                    val url = retryEventInfo.optString("url")
                    queuedEvent["url"] = url

                    val uniqueId = retryEventInfo.optString("uniqueId")
                    if (!uniqueId.isBlank()) {
                        queuedEvent["uniqueId"] = uniqueId
                    }

                    // A blank or non-JSON body throws here. The exception is caught and no info
                    // event is queued, for GET entries too.
                    val params = JSONObject(retryEventInfo.optString("pramString", ""))

                    if (SEND_TYPE_POST == sendType) {
                        if (!params.toString().isBlank()) {
                            val currentTime = System.currentTimeMillis()
                            // The copied body keeps its other fields. sdk_time and sdk_time_ms are
                            // overwritten with the current time, and its "event" object is
                            // replaced with the resend info.
                            params.put("sdk_time", currentTime / 1000)
                            params.put("sdk_time_ms", currentTime)

                            val event = JSONObject()
                            event.put("type", "info")

                            val ext = JSONObject()
                            ext.put("information_type", "resend_event")

                            val infoArray = JSONArray()
                            val infoObj = JSONObject()
                            infoObj.put("key", "resend_event_count")

                            infoObj.put("value", resendCount.toString())
                            infoArray.put(infoObj)

                            ext.put("information", infoArray)
                            event.put("ext", ext)

                            params.put("event", event)
                            queuedEvent["pramString"] = params.toString()
                        }
                    }

                    // A missing or non-numeric interval becomes -1.
                    val retryInterval = retryEventInfo.optString("retry_interval", "-1").toLongOrNull() ?: -1

                    queuedEvent["bodyCompression"] = getBodyCompression().toString()
                    queuedEvent["retry_interval"] = retryInterval.toString()

                    q.add(JSONObject(queuedEvent))
                    trimQueue(q)
                    // Called directly because this already runs on the handler thread.
                    sendNextEvent()
                }
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * 送信破棄理由と同時に送信イベントのパラメータを保持
     */
    private fun addDiscardedEventInfo(discardedEvent: String) {
        // Stores the raw string under pramString without parsing it; the flush parses it later.
        try {
            val q = discardedEventQueue
            if (q != null) {
                val params = HashMap<String, String>()

                params["pramString"] = discardedEvent
                q.add(JSONObject(params))
                trimQueue(q)
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * 破棄イベントをまとめて送信
     */
    private fun flushDiscardedEvents(getInfo: GetInfo) {
        // Records getInfo for AdfurikunEventSender, then drains the queue with poll, which removes
        // each entry as it is read. Only entries whose body has an application_log array are
        // forwarded, with their id and sdk_time_ms (now when missing). An entry that fails to
        // parse has already been polled, and the loop ends there, leaving later entries for the
        // next flush.
        try {
            val q = discardedEventQueue
            if (q != null && q.size > 0) {
                AdfurikunEventSender.mLatestGetInfo = getInfo

                var event: JSONObject? = q.poll()
                while (event != null) {
                    val params = JSONObject((event.optString("pramString", "").run {
                        if (this == null) {
                            return@run ""
                        }
                        return@run this
                    }))
                    if (!params.toString().isBlank()) {
                        val id = params.optString("id", "")
                        val sdkTimeMs = params.optLong("sdk_time_ms", System.currentTimeMillis())
                        val appLog = params.optJSONArray("application_log")
                        if (appLog != null) {
                            AdfurikunEventSender.sendEvent(appLog, id, sdkTimeMs)
                        }
                    }
                    event = q.poll()
                }
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * The public sendEvent methods always queue POST. GET applies only when a stored sendType is
     * blank and the default is GET.
     */
    const val SEND_TYPE_GET = "GET"
    const val SEND_TYPE_POST = "POST"
}

/*
 * Handles the result of one event-tracking request and updates shared state on
 * GlossomAdsEventTracker: latency, the success count, the last sent or failed event, and the retry
 * path. A request counts as sent only when it did not time out and reported success. A null
 * response is treated as a failure with a blank URL. Every path except the no-interval retry ends
 * in completeEvent; that path instead stores the response code and timeout flag in preferences and
 * then calls startRetry.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 *  イベント送信のレスポンスを受け取るリスナー
 */
class GlossomAdsEventTrackerLoaderFinishListenerClosure internal constructor() : GlossomAdsLoader.OnLoaderFinishListener {
    override fun finishLoad(response: GlossomAdsResponse?) {

        // 通信結果を受け取る
        val requestUrl = response?.requestUrl ?: ""
        val responseCode = response?.responseCode ?: 0
        val isTimeout = response?.isTimeout ?: false
        val isSuccess = response?.isSuccess ?: false

        /**
         * イベント処理の成功／失敗に関わらず測定
         */
        val nowTime = System.currentTimeMillis()
        if (requestUrl.isNotBlank()) {
            // Latency is in seconds since the last request was stamped, so requests 1500 ms apart
            // give 1.5. It is skipped for a blank URL, which means a null response leaves it
            // unchanged.
            GlossomAdsEventTracker.lastLatency = (nowTime - GlossomAdsEventTracker.lastRequestTime) / 1000f
        }

        /**
         * イベント成功時
         * リトライ不要
         */
        if (isTimeout == false && isSuccess == true) {
            // Counters and last-event fields change only for a non-blank URL, but the listener
            // below is still notified.
            if (requestUrl.isNotBlank()) {
                // 送信成功回数のカウント
                GlossomAdsEventTracker.incrementCount += 1

                // 最後に送信したイベントの内容
                GlossomAdsEventTracker.lastEventId = GlossomAdsEventTracker.eventId
                // The raw, undecoded URL is stored as the event type; only the log and the
                // listener get the decoded form.
                GlossomAdsEventTracker.lastEventType = requestUrl
            }

            GlossomAdsEventTracker.eventListener?.let { listener ->
                val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                if (decodedUrl.isNotBlank()) {
                    // The listener gets the decoded URL, true, and the tracker's uniqueId. A blank
                    // decoded URL produces a log line instead.
                    listener.onFinishEvent(decodedUrl, true, GlossomAdsEventTracker.uniqueId)
                } else {
                    LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                }
            }
            LogUtil.detail("adfurikun", "send event url = ${GlossomAdsUtils.decode(requestUrl)}")
            // イベント送信完了
            GlossomAdsEventTracker.completeEvent()
        } else { // イベント送信が失敗した場合
            // エラー理由
            val errorReason = response?.errorMessage ?: ""

            LogUtil.detail("adfurikun", "failed to send event url = ${GlossomAdsUtils.decode(requestUrl)}, reason = $errorReason")

            if (requestUrl.isNotBlank()) {
                // 最後のエラー理由
                GlossomAdsEventTracker.lastErrorReason = errorReason
                // 最後に送信に失敗したイベントの内容
                GlossomAdsEventTracker.lastFailedEventId = GlossomAdsEventTracker.eventId
                // eventId is read at the time the response arrives, not when the request was made.
                GlossomAdsEventTracker.lastFailedEventType = requestUrl

                // リトライ処理
                var retryInterval = GlossomAdsEventTracker.retryInterval

                // リトライ処理を行う場合
                if (retryInterval > 0) {
                    // リトライするイベントを設定
                    GlossomAdsEventTracker.setRetryEvent(errorReason, retryInterval)
                    // イベントトラッキングは完了
                    GlossomAdsEventTracker.completeEvent()
                } else { // リトライ処理を行わない場合
                    // イベントリトライ処理の開始
                    AdfurikunSdk.appContext.let { context ->
                        GlossomAdsPreferencesUtil.setInt(context, "GlossomAdsLibrary", "response_code", responseCode)
                        // Both values are written to the GlossomAdsLibrary preferences before
                        // startRetry. completeEvent is not called on this path.
                        GlossomAdsPreferencesUtil.setBoolean(context, "GlossomAdsLibrary", "is_timeout", isTimeout)

                        GlossomAdsEventTracker.startRetry()
                    }
                }
            } else {
                GlossomAdsEventTracker.eventListener?.let { listener ->
                    val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                    if (decodedUrl.isNotBlank()) {
                        // Only a failure with a blank URL reaches the listener, with false. A
                        // failure with a URL goes through the retry handling above instead.
                        listener.onFinishEvent(decodedUrl, false, GlossomAdsEventTracker.uniqueId)
                    } else {
                        LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                    }
                }
                // イベント送信完了
                GlossomAdsEventTracker.completeEvent()
            }
        }
    }
}

/*
 * Runs one HTTP request on a shared thread pool and hands the outcome to a listener as a
 * GlossomAdsResponse. The caller sets the URL, method, body or query parameters, timeouts and
 * compression, then calls load(). load() submits the task and arms a forced timeout on the event
 * tracker's handler. doInBackground opens the connection, writes a JSON body for POST and PUT, and
 * passes the open connection to the overridable task() to read the reply. Both normal completion,
 * through onPostExecute, and the forced timeout end in notifyFinish, which calls the listener and
 * then clears it along with the request state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.AsyncTask
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * Each instance runs at most once because it is an AsyncTask. Subclasses supply the reading step
 * through task().
 */
open class GlossomAdsLoader : AsyncTask<String, Void, GlossomAdsResponse>() {
    enum class HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
    }

    /**
     * Called with the final response, either from onPostExecute or from the forced-timeout path.
     */
    interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse)
    }


    /**
     * For GET requests createResponse appends the query string to this field in place, before it
     * is parsed into a URL.
     */
    var mUrl: String? = null
    var mHttpMethod: HttpMethod? = null
    /**
     * Body sources are checked in order: mParams, then mParamsString, then mJsonObject. The first
     * non-empty one is used, and only for POST and PUT.
     */
    var mParams: HashMap<String, String>? = null
    var mParamsString: String? = null

    var mJsonObject: JSONObject? = null

    /**
     * Both timeouts are passed straight to HttpURLConnection, which reads them as milliseconds.
     * They stay 0 until clear() sets the defaults.
     */
    var mReadTimeout = 0
    var mConnectionTimeout = 0

    /**
     * Either EVENT_BODY_UNCOMPRESSED or EVENT_BODY_GZIP. Only EVENT_BODY_GZIP changes the body and
     * its headers.
     */
    var mBodyCompression = EVENT_BODY_UNCOMPRESSED

    var mListener: OnLoaderFinishListener? = null

    private val zoneId = ""
    private val adId = ""

    private var startTime = 0L
    private var contentSize = 0L
    private var timeoutRunnable: Runnable? = null

    /**
     * Kept in fields rather than locals so closeConnection can also disconnect them from the
     * timeout path, on another thread.
     */
    private var connection: HttpURLConnection? = null
    private var reader: BufferedReader? = null
    /**
     * Holds the in-flight response, so a forced timeout reports on it instead of building a fresh
     * one.
     */
    private var lastResponse: GlossomAdsResponse? = null

    /**
     * Hook run after the request body is sent. The base version does nothing, so the response
     * stays unsuccessful with code -1 unless a subclass fills it in.
     */
    @Throws(IOException::class)
    open fun task(connection: HttpURLConnection?, response: GlossomAdsResponse, paramString: String?) {}

    /**
     * AsyncTask skips onPostExecute for a cancelled task. Because clear() drops the listener, a
     * forced timeout that fires later finds no listener and does nothing.
     */
    override fun onCancelled() {
        clear()
    }

    override fun onPostExecute(response: GlossomAdsResponse) {
        // Example: 5,000,000 bytes fetched in 2.5 s gives elapsedTime 2.5 and speed 5 / 2.5 = 2
        // megabytes per second.
        response.elapsedTime = (System.currentTimeMillis() - startTime) / 1000f
        // contentLength is -1 when the server sends no length. Clamping it to 0 also skips the
        // speed calculation.
        if (response.downloadedSize < 0) {
            response.downloadedSize = 0
        }

        if (response.downloadedSize > 0) {
            response.speed = ((response.downloadedSize / 1000f / 1000f) * (1f / response.elapsedTime))
        }
        notifyFinish(response)
    }

    override fun doInBackground(vararg param: String): GlossomAdsResponse {
        startTime = System.currentTimeMillis()
        // Must run before the URL is parsed, because it appends the GET query string to mUrl.
        val response = createResponse()
        lastResponse = response

        try {
            val url = URL(this.mUrl)
            val conn = url.openConnection()
            var json: String? = null
            var jsonCompressed: ByteArray? = null

            // A connection that is not HTTP leaves this null. All configuration is then skipped
            // and task() receives null.
            connection = if (conn is HttpURLConnection) conn else null
            connection?.let {
                it.readTimeout = mReadTimeout
                it.connectTimeout = mConnectionTimeout
                it.doInput = true
                it.requestMethod = getHttpMethodName()
                it.setInstanceFollowRedirects(true)

                if (mHttpMethod == HttpMethod.POST || mHttpMethod == HttpMethod.PUT) {
                    it.doOutput = true
                    it.useCaches = false
                    it.setRequestProperty("Content-Type", "application/json")

                    val length: Int
                    if (null != mParams && !mParams!!.isEmpty()) {
                        json = GlossomAdsUtils.getJsonString(mParams)
                    } else if (null != mParamsString && !mParamsString!!.isBlank()) {
                        json = mParamsString
                    } else if (null != mJsonObject) {
                        json = mJsonObject.toString()
                    }

                    if (null != json && !json.isBlank()) {
                        // The declared length must be the compressed byte count, because
                        // fixed-length streaming expects exactly that many bytes to be written.
                        if (EVENT_BODY_GZIP == mBodyCompression) {
                            jsonCompressed = gzipCompress(json)
                            it.setRequestProperty("Content-Encoding", "gzip")
                            length = jsonCompressed?.size ?: 0
                        } else {
                            // Counts UTF-8 bytes, not characters. For example, a 3-character
                            // string of 2-byte characters gives 6.
                            length = json?.toByteArray()?.size ?: 0
                        }
                    } else {
                        length = 0
                    }
                    // Setting a fixed length means the body is streamed without buffering, and the
                    // body written later must match this length.
                    it.setFixedLengthStreamingMode(length)
                }
            }

            // Checked before connecting so a cancelled task never opens a network connection.
            if (isCancelled) {
                return response
            }

            // When offline, a 503 result is built locally and no request is sent.
            if (GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {

                connection?.connect()

                if (mHttpMethod == HttpMethod.POST || mHttpMethod == HttpMethod.PUT) {
                    if (null != json && !json.isBlank()) {
                        var printStream: PrintStream
                        val output = connection?.outputStream
                        printStream = PrintStream(output)
                        if (EVENT_BODY_GZIP == mBodyCompression) {
                            printStream.write(jsonCompressed)
                        } else {
                            printStream.print(json)
                        }
                        printStream.flush()
                        printStream.close()
                    }
                }

                // A second check, after the body upload, skips reading the reply once cancelled.
                if (isCancelled) {
                    return response
                }

                task(connection, response, json)

                // Read after task() has consumed the reply. onPostExecute uses it for the speed
                // figure.
                response.downloadedSize = connection?.contentLength ?: 0
            } else {
                response.success = false
                response.responseCode = RESPONSE_CODE_OFFLINE
                response.errorMessage = "network is offline"
            }

        } catch (e: SocketTimeoutException) {
            // Only this branch sets the timeout flag. Other failures leave it false.
            response.timeout = true
            response.errorMessage = "network is timeout"
        } catch (e: StackOverflowError) {
            // Errors are turned into an error message on the response instead of escaping
            // doInBackground.
            response.errorMessage = e.message ?: ""
        } catch (e: OutOfMemoryError) {
            response.errorMessage = e.message ?: ""
        } catch (e: Exception) {
            // The stack trace is a fallback message. When a connection exists, the server's error
            // body replaces it, and the status code is recorded as well.
            var errMsg = GlossomAdsUtils.printStackTrace(e)
            connection?.let {
                try {
                    response.downloadedSize = it.contentLength
                    response.responseCode = it.responseCode
                    val errorReader = BufferedReader(InputStreamReader(it.errorStream))
                    // Stored so closeConnection closes it along with the connection.
                    reader = errorReader
                    val sb = StringBuilder()

                    while (true) {
                        val line = errorReader.readLine() ?: break
                        sb.append(line)
                    }
                    errMsg = sb.toString()
                } catch (ee: Exception) {
                    // If reading the error body fails, the message of that second failure is
                    // reported instead.
                    errMsg = GlossomAdsUtils.printStackTrace(ee)
                }
            }
            response.errorMessage = errMsg
        } finally {
            // Runs on every exit, including the early returns after cancellation.
            closeConnection()
        }

        return response
    }

    /**
     * Every response starts as a failure with code -1, and task() or the error paths then update
     * it. Example: a GET with mParams {a=1, b=x y} turns mUrl into "...?a=1&b=x+y", with pairs in
     * the map's iteration order.
     */
    private fun createResponse(): GlossomAdsResponse {
        val response = GlossomAdsResponse()
        response.contentSize = contentSize.toInt()
        response.zoneId = zoneId
        response.adId = adId
        response.success = false
        response.responseCode = RESPONSE_CODE_UNKNOWN

        // GET requests carry their parameters in the query string
        if (mHttpMethod == HttpMethod.GET) {
            if (null != mParams && !mParams!!.isEmpty()) {
                mUrl += "?" + getParameterString(mParams)
            } else if (null != mParamsString && !mParamsString!!.isBlank()) {
                mUrl += "?$mParamsString"
            }
        }
        response.requestUrl = mUrl
        return response
    }

    /**
     * Synchronized because both the AsyncTask's completion and the timeout handler's thread can
     * call it. After the first call the listener is null, so a later call notifies no one.
     */
    @Synchronized
    private fun notifyFinish(response: GlossomAdsResponse) {
        mListener?.finishLoad(response)
        mListener = null
        mJsonObject = null
        mParams?.clear()
        mParams = null
        lastResponse = null
        cancelTimeout();
    }

    /**
     * Returns null for a blank input or if compression throws.
     */
    private fun gzipCompress(json: String?): ByteArray? {
        try {
            if (null == json || json.isBlank()) {
                return null
            }

            val byteArrayStream = ByteArrayOutputStream()
            val gzipOutputStream = GZIPOutputStream(byteArrayStream)
            val jsonBytes = json.toByteArray(charset = Charsets.UTF_8)

            gzipOutputStream.write(jsonBytes)
            gzipOutputStream.close()
            return byteArrayStream.toByteArray()

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Exceptions are swallowed because this runs from finally and from the timeout path, where a
     * failing close must not replace the result.
     */
    private fun closeConnection() {
        try {
            GlossomAdsUtils.close(reader)
            reader = null
            connection?.disconnect()
            connection = null
        } catch (e: Exception) {
        }
    }

    /**
     * A null method maps to an empty name, which the connection rejects. That rejection lands in
     * the generic exception handler of doInBackground.
     */
    private fun getHttpMethodName(): String {
        return when(mHttpMethod) {
            HttpMethod.GET -> "GET"
            HttpMethod.POST -> "POST"
            HttpMethod.PUT -> "PUT"
            HttpMethod.DELETE -> "DELETE"
            else -> ""
        }
    }

    private fun isRunning(): Boolean {
        return (AsyncTask.Status.RUNNING == status)
    }

    /**
     * Resets the configuration to the defaults, so the timeouts become 15000 instead of 0.
     */
    fun clear() {
        mListener = null
        mUrl = null
        mHttpMethod = null
        mParamsString = null
        mParams = null
        mJsonObject = null
        mReadTimeout = DEFAULT_READ_TIMEOUT_SEC
        mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_SEC
    }

    /**
     * Only a running task is cancelled, and cancel(true) also interrupts its worker thread.
     */
    fun cancel() {
        if (isRunning()) {
            cancel(true)
        }
    }

    fun setOnLoaderFinishListener(listener: OnLoaderFinishListener?) {
        this.mListener = listener
    }

    // Forces a timeout result if the request has not finished in time
    private fun scheduleTimeout() {
        synchronized(this) {
            if (null == timeoutRunnable) {
                timeoutRunnable = Runnable {
                    onTimeout(this@GlossomAdsLoader)
                }
            }
            timeoutRunnable?.let {
                GlossomAdsEventTracker.eventHandler?.run {
                    removeCallbacks(it)
                    postDelayed(it, FORCE_TIMEOUT_SEC)
                }
            }
        }
    }

    /**
     * Called from notifyFinish so a finished request does not later report a timeout.
     */
    private fun cancelTimeout() {
        timeoutRunnable?.let {
            GlossomAdsEventTracker.eventHandler?.run {
                removeCallbacks(it)
            }
        }
        timeoutRunnable = null
    }

    /**
     * The timeout is armed only after the task was accepted. Running an instance twice, or a full
     * queue, returns false.
     */
    fun load(): Boolean {
        val ret = executeOnExecutor(this)
        if (ret) {
            scheduleTimeout()
        }
        return ret
    }

    companion object {
        /**
         * All three values are milliseconds, as used by the connection and by postDelayed.
         */
        const val DEFAULT_READ_TIMEOUT_SEC = 15000
        const val DEFAULT_CONNECTION_TIMEOUT_SEC = 15000
        const val FORCE_TIMEOUT_SEC = 45000L

        const val RESPONSE_CODE_UNKNOWN = -1
        /**
         * Set locally when the device has no network, not received from a server.
         */
        const val RESPONSE_CODE_OFFLINE = 503

        const val EVENT_BODY_UNCOMPRESSED = 0
        const val EVENT_BODY_GZIP = 1

        private val cpuCount = Runtime.getRuntime().availableProcessors()
        /**
         * Core and maximum sizes are equal, so the pool is fixed. With 4 processors, 5 threads run
         * and up to 1000 tasks wait in the queue. A task beyond that is rejected, and
         * executeOnExecutor then returns false.
         */
        private val corePoolSize = cpuCount + 1
        private val maxPoolSize = corePoolSize
        private var executor: ThreadPoolExecutor? = null
        private val threadName = "glossom_ads_loader_thread_name"

        /**
         * Created lazily on first use and shared by every loader.
         */
        private fun getExecutor(): ThreadPoolExecutor {
            if (null == executor) {
                executor = ThreadPoolExecutor(
                    corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, LinkedBlockingQueue(1000)
                )
            }
            return executor!!
        }

        private fun onTimeout(glossomAdsLoader: GlossomAdsLoader) {
            // A null listener means notifyFinish already ran or clear() was called, so nothing is
            // reported.
            if (null != glossomAdsLoader.mListener) {

                // Closing the connection from this thread aborts a blocked read on the worker.
                glossomAdsLoader.closeConnection()
                val response = glossomAdsLoader.lastResponse ?: glossomAdsLoader.createResponse()
                response.timeout = true
                response.success = false
                response.errorMessage = "network is timeout"
                glossomAdsLoader.notifyFinish(response)
            }
        }

        @JvmStatic
        fun executeOnExecutor(loader: GlossomAdsLoader): Boolean {
            var ret = false
            try {
                loader.executeOnExecutor(getExecutor())
                ret = true
            } catch (e: Exception) {
                ret = false
            }
            return ret
        }

        /**
         * Keys are added as they are. Values are URL-encoded, so a space becomes "+". An empty or
         * null map gives null.
         */
        fun getParameterString(params: HashMap<String, String>?): String? {
            if (null == params || params.isEmpty()) {
                return null
            }

            val buf = StringBuilder()
            try {
                var isFirst = true
                for (key in params.keys) {
                    val value = params[key]
                    if (isFirst) {
                        isFirst = false
                    } else {
                        buf.append("&")
                    }
                    buf.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"))
                }
            } catch (e: UnsupportedEncodingException) {
                // On an encoding failure, the pairs built so far are returned.
                LogUtil.detail_e("adfurikun", "*****error is " + e.message)
            }
            return buf.toString()
        }
    }
}

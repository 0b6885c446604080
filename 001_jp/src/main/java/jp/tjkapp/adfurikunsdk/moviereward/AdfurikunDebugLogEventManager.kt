/*
 * Buffers timestamped debug log lines per app ID and sends them in batches through
 * AdfurikunEventTracker from a background HandlerThread. setDebugLogEventInfo registers each app's
 * GetInfo, reads the enable flag and limits from its ad info, and starts or stops a send task that
 * repeats every ten seconds. addDebugLogEvent appends lines. sendDebugLogEvent drains the whole
 * buffer under its lock and splits each app's lines into payloads bounded by debugLogMaxLength
 * UTF-8 bytes. Logging, size limit and Wi-Fi rule are shared by all app IDs, so the most recent
 * registration sets them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

object AdfurikunDebugLogEventManager {
    private const val HANDLER_THREAD_NAME = "AdfurikunDebugLogEventManager"
    /**
     * 1000 * 10 = 10,000 ms, the delay before the first send and between later sends.
     */
    private const val INTERVAL_MILLIS: Long = 1000 * 10

    /**
     * Created lazily by getHandler and set back to null when logging is disabled, so a later
     * enable starts a new thread.
     */
    private var handler: Handler? = null

    // アプリ毎に設定するDebugLog
    private val getInfoMap: MutableMap<String, GetInfo> = Collections.synchronizedMap(HashMap())
    private val debugLogMap: MutableMap<String, MutableList<String>> = Collections.synchronizedMap(HashMap())
    /**
     * Three states. While it is null (before any ad info is read), lines are still buffered but
     * nothing is sent; only true allows sending.
     */
    private var debugEnabled : Boolean? = null
    private var debugLogMaxLength: Int = 4096
    /**
     * 1 limits sending to Wi-Fi; any other value sends on any connection.
     */
    private var sendOnlyWifi: Int = 1

    /**
     * Reposts itself after each send, so once it is posted it keeps running every interval until
     * it is removed in setDebugLogEventInfo.
     */
    private val periodicSendTask = object : Runnable {
        override fun run() {
            sendDebugLogEvent()
            getHandler()?.postDelayed(this, INTERVAL_MILLIS)
        }
    }

    private fun getHandler(): Handler? {
        if (handler == null) {
            val handlerThread = HandlerThread(HANDLER_THREAD_NAME)
            handlerThread.start()
            handler = Handler(handlerThread.looper)
        }
        return handler
    }

    fun addDebugLogEvent(appId: String?, log: String) {
        try {
            if (debugEnabled == false) {
                return
            }
            if (appId.isNullOrBlank()) {
                return
            }

            // The check and insert run under the map's lock so that two callers cannot each create
            // a list for the same app ID.
            synchronized(debugLogMap) {
                if (!debugLogMap.containsKey(appId)) {
                    debugLogMap[appId] = ArrayList()
                }
            }

            // Each line gets a local-time prefix to the millisecond, followed by a space.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            debugLogMap[appId]?.add("${sdf.format(Date())} $log")
        } catch (e: Exception) {
        }
    }

    fun sendDebugLogEvent() {
        try {
            // 送信対象のデバッグログの取り出し
            if (debugLogMap.isEmpty() || debugEnabled != true) {
                return
            }
            var targetDebugLogMap: MutableMap<String, MutableList<String>> = HashMap()
            // The buffer is copied and cleared under one lock so that lines added during the send
            // go into the next batch. The clear happens in every case, so lines buffered while
            // Wi-Fi is required but not connected are dropped.
            synchronized(debugLogMap) {
                if (sendOnlyWifi == 1) {
                    if (Util.getConnectionState(AdfurikunSdk.connectivityManager) == ConnectivityManager.TYPE_WIFI) {
                        targetDebugLogMap.putAll(debugLogMap)
                    }
                } else {
                    targetDebugLogMap.putAll(debugLogMap)
                }
                debugLogMap.clear()
            }
            if (targetDebugLogMap.isEmpty()) {
                return
            }

            // デバッグログ送信
            for (entry in targetDebugLogMap.entries) {
                val appId: String = entry.key
                val values: MutableList<String> = entry.value
                // Lines for an app ID with no registered GetInfo are skipped, and because the
                // buffer was already cleared they are lost.
                getInfoMap[appId]?.let { getInfo: GetInfo ->
                    val stringBuilder =  StringBuilder()
                    val separator = System.getProperty("line.separator")
                    for (i in values.indices) {
                        val value = values[i]
                        // 最終の場合は即座に送信
                        if (i == values.size - 1) {
                            stringBuilder.append(value)
                            AdfurikunEventTracker.sendDebugLog(getInfo, stringBuilder.toString())
                        // サイズ超えの場合は別で送信する
                        } else if (debugLogMaxLength < utf8Length(stringBuilder.toString()) + utf8Length(value)) {
                            AdfurikunEventTracker.sendDebugLog(getInfo, stringBuilder.toString())
                            stringBuilder.clear()
                            stringBuilder.append(value)
                            stringBuilder.append(separator)
                        } else {
                            stringBuilder.append(value)
                            stringBuilder.append(separator)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun utf8Length(value: String) : Int {
        return value.toByteArray(Charsets.UTF_8).size
    }

    fun setDebugLogEventInfo(getInfo: GetInfo) {
        try {
            // A new registration for the same appId replaces the earlier GetInfo.
            getInfoMap[getInfo.appId] = getInfo
            getInfo.adInfo?.let {
                // True only when the DEBUG event type is present and its isValid is 1; otherwise
                // false.
                debugEnabled = it.getAdInfoEventMap().contains(AdInfoEvent.EventType.DEBUG.key) && it.getAdInfoEventMap()[AdInfoEvent.EventType.DEBUG.key]?.isValid == 1
                debugLogMaxLength = it.adInfoConfig.debugLogMaxLength
                sendOnlyWifi = it.adInfoConfig.debugLogSendOnlyWifi
            }
            if (debugEnabled == true) {
                // Removing before posting keeps repeated registrations from stacking several
                // copies of the periodic task.
                getHandler()?.removeCallbacks(periodicSendTask)
                getHandler()?.postDelayed(periodicSendTask, INTERVAL_MILLIS)
            } else {
                // Disabling stops the task, quits the thread's looper and discards all buffered
                // lines.
                handler?.removeCallbacks(periodicSendTask)
                handler?.looper?.quitSafely()
                debugLogMap.clear()
                handler = null
            }
        } catch (e: Exception) {
        }
    }
}

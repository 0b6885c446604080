/*
 * Keeps a process-wide registry of named, in-memory JSONObject queues, each mirrored to a file in
 * the app cache directory. getInstance creates and caches one queue per name, and the constructor
 * reloads an existing file only when a handler is given. Every add, offer, peek, poll and remove
 * rewrites the whole file from the current contents through flush, while clear deletes the file.
 * On disk, each object is followed by a fixed separator string.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Handler
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class GlossomAdsFileBasedQueue private constructor(name: String, basename: String, handler: Handler?) : ConcurrentLinkedQueue<JSONObject>() {
    companion object {
        /**
         * Created lazily on the first getInstance call. Nothing removes entries, so one instance
         * lives per name for the life of the process.
         */
        private var queues: ConcurrentHashMap<String, GlossomAdsFileBasedQueue>? = null

        private const val Q_POSTFIX = ".q"
        private const val Q_SPLITSTR = "#ADFURIKUN_EVENT_QUEUE"

        private fun loadFromFile(queue: GlossomAdsFileBasedQueue) {
            try {
                if (queue.getFilePath().isNotBlank()) {
                    val fileName = queue.getFilePath()

                    val fis = FileInputStream(fileName)
                    val br = BufferedReader(InputStreamReader(fis))

                    var str = ""
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        // Lines are joined without separators, which works because each entry is
                        // compact, single-line JSON.
                        str += line
                    }
                    br.close()

                    if (str.isNotBlank()) {
                        // For {"a":1} and {"b":2}, the file holds each one followed by the
                        // separator. split yields the two objects plus a trailing empty piece,
                        // which the blank check skips. Pieces that fail to parse are dropped.
                        str.split(Q_SPLITSTR).forEach {
                            if (it.isNotBlank()) {
                                // offer flushes, so each reloaded entry rewrites the file once
                                // while loading.
                                try { queue.offer(JSONObject(it)) } catch (_: Exception) {}
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        @JvmStatic
        @Synchronized
        fun getInstance(name: String, context: Context?, handler: Handler?): GlossomAdsFileBasedQueue? {
            if (queues == null) {
                queues = ConcurrentHashMap<String, GlossomAdsFileBasedQueue>()
            }

            queues?.let {
                // A name that is already registered returns the same instance, and the context and
                // handler of later calls are ignored.
                if (it.containsKey(name) && it[name] != null) {
                    return it[name]
                } else {
                    if (context != null) {
                        val basename = context.applicationContext.cacheDir.absolutePath
                        val q = GlossomAdsFileBasedQueue(name, basename, handler)
                        it[name] = q
                        return q
                    }
                }
            }
            // Without a context, nothing is created and null is returned.
            return null
        }
    }

    private var file: File? = null
    init {
        file = File(basename, name + Q_POSTFIX)
        file?.let {
            // 追加より先に読み込む（後から読むと、追加で書き直したファイルを読むことになる）
            if (it.exists() && handler != null) {
                // Without a handler, an existing file is not read, and the next flush overwrites
                // it with the current contents.
                loadFromFile(this)
            }
        }
    }

    /**
     * Locks on the File so writes from different threads do not interleave. The lock is reentrant,
     * so the recursive retry below does not deadlock.
     */
    fun flush(retry: Int = 0) {
        file?.let {
            synchronized(it) {
                // ファイルが存在しなければ作成する
                if (!it.exists()) {
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue file is not exists. make: ${it.path}")
                    val dir = it.parentFile
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs()
                    }
                    try {
                        it.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    FileWriter(it).use { writer -> writer.write(serialize()) }
                } catch (e: Exception) {
                    // Retries by recursion: a failure with retry 0 leads to calls with 1, 2 and 3,
                    // for four attempts in all. Each failed level logs the final message.
                    if (retry < 3) {
                        LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write ${it.path}, retry: $retry")
                        flush(retry + 1)
                    }
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write ${it.path}")
                }
            }
        }
    }

    private fun serialize(): String {
        var str = ""
        val it = this.iterator()
        while (it.hasNext()) {
            // Every entry, including the last, is followed by the separator.
            str += it.next().toString() + Q_SPLITSTR
        }
        return str
    }

    fun getFilePath(): String {
        return file?.path ?: ""
    }

    override val size: Int
        get() = super.size

    override fun clear() {
        super.clear()
        // Deletes the file rather than writing an empty one; the next mutating call recreates it.
        file?.delete()
    }

    override fun add(element: JSONObject?): Boolean {
        val ret = super.add(element)
        // ConcurrentLinkedQueue rejects a null element with NullPointerException, so in that case
        // flush is not reached.
        flush()
        return ret
    }

    override fun contains(element: JSONObject?): Boolean {
        return super.contains(element)
    }

    override fun offer(element: JSONObject?): Boolean {
        val ret = super.offer(element)
        flush()
        return ret
    }

    override fun peek(): JSONObject? {
        val ret = super.peek()
        // peek leaves the contents unchanged but still rewrites the file.
        flush()
        return ret
    }

    override fun poll(): JSONObject? {
        val ret = super.poll()
        flush()
        return ret
    }

    override fun remove(element: JSONObject?): Boolean {
        val ret = super.remove(element)
        flush()
        return ret
    }

    override fun remove(): JSONObject? {
        val ret = super.remove()
        flush()
        return ret
    }
}

/*
 * Downloads one ad file at a time over HTTP into a private directory and keeps that directory
 * within a file-count limit and a free-space limit. The caller runs init, which sets the limits
 * and the listener, creates the directory and prunes it, and then calls startDownload.
 * startDownload names the target file after the URL in URL-safe Base64 plus its extension and
 * starts a DownloadImageTask thread. That thread prunes the directory and skips the network if the
 * file already exists. Otherwise it streams the body to disk, deletes partial files on failure,
 * records finished files in prepareAdList and reports a Response to the Listener. Pruning always
 * removes the oldest-modified file first, so setLastModified can refresh files to keep them
 * longer.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONException

/**
 * isFiles chooses appInfo.filesPath or appInfo.cachePath as the root of the ad directory, and
 * every directory lookup of this instance uses the same flag.
 */
class AdfurikunAdDownloadManager(val isFiles: Boolean = true) {

    /**
     * responseCode stays -1 when no connection is made, as on a cache hit, and becomes 503 when
     * offline; elapsedTime is in seconds and downloadSpeed in megabytes per second.
     */
    data class Response(
        var isSuccess: Boolean = false,
        var isCached: Boolean = false,

        var responseCode: Int = -1,
        var contentsUrl: String = "",
        var contentsSize: Int = 0,
        var downloadedContentsSize: Int = 0,
        var elapsedTime: Float = 0.0f,
        var downloadSpeed: Float = 0.0f,
        var errorMessage: String = ""
    )

    private var listener: Listener? = null

    private var url = ""
    private var cacheDirPath = ""
    private var downloadTask: DownloadImageTask? = null

    /**
     * downloadFile is the target path set by startDownload; it is null before that and after
     * destroy, so isDownloaded is false then.
     */
    private var downloadFile: File? = null

    /**
     * A value of zero or less turns off count-based pruning in both delete methods.
     */
    private var maxCacheCount: Int = MAXIMUM_AD_CACHE
    /**
     * minFreeSpace is in bytes; init replaces it from a megabyte count.
     */
    private var minFreeSpace: Long = 50 * 1024 * 1024

    /**
     * Every access locks on the list itself, except getPrepareAdList.
     */
    private val prepareAdList = ArrayList<File>()

    fun createAdDownloadPath() {
        val cacheDir = getAdDir(isFiles)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // setupValidAdCache builds its file paths from cacheDirPath, so it calls this first.
        cacheDirPath = cacheDir.absolutePath
    }

    fun deleteAdCache() {
        try {
            val cacheDir = getAdDir(isFiles)
            val fileList = cacheDir.listFiles()
            // At most one file is removed per call, and only when the count is strictly over the
            // limit; with a limit of 20 and 22 files, one is deleted and 21 remain.
            if (fileList != null && maxCacheCount > 0 && fileList.size > maxCacheCount) {
                // 最も古いファイルを削除する
                val sortedList = fileList.sortedWith(Comparator { file1, file2 ->
                    file1.lastModified().compareTo(file2.lastModified())
                })
                val deleteFile = sortedList.first()
                deleteFile.delete()
            }
        } catch (e: Exception) {}
    }

    /**
     * Deletes the oldest file and calls itself again, re-reading free space each time, until free
     * space exceeds both minFreeSpace and contentsSize and the count is within the limit. On an
     * empty directory first() throws, and the catch ends the recursion. Very deep recursion raises
     * StackOverflowError, which is not an Exception; download() catches it.
     */
    fun deleteAdCacheNotEnoughMemoryOrCountLimit(contentsSize: Long) {
        val freeSpace = FileUtil.getDataFreeSpace()
        try {
            val cacheDir = getAdDir(isFiles)
            val fileList = cacheDir.listFiles()
            // Example: with minFreeSpace at 50 MiB and 40 MiB free, the check fails and the oldest
            // file goes even when the count is below the limit.
            if (freeSpace > minFreeSpace && freeSpace > contentsSize
                    && (maxCacheCount <= 0 || fileList.size <= maxCacheCount)
            ) {
                return
            }
            val sortedList = fileList.sortedBy { it.lastModified() }
            sortedList.first()?.let {
                it.delete()
                deleteAdCacheNotEnoughMemoryOrCountLimit(contentsSize)
            }
        } catch (e: Exception) {}
    }

    fun destroy() {
        synchronized(prepareAdList) { prepareAdList.clear() }
        downloadFile = null
        listener = null
        // Interrupting only sets the thread's flag. Because listener is already null, a task that
        // finishes after this point delivers no callback.
        downloadTask?.interrupt()
        downloadTask = null
    }

    @Suppress("unused")
    fun existPrepareAdList(): ArrayList<File> {
        // Returns a new list, copied under the lock, of entries that still exist as regular files.
        val exists = ArrayList<File>()
        try {
            synchronized(prepareAdList) {
                for (file in prepareAdList) {
                    if (file.isFile) {
                        exists.add(file)
                    }
                }
            }
        } catch (e: Exception) {}
        return exists
    }

    /**
     * Returns the live list, not a copy, so callers that iterate it do so without the lock.
     */
    fun getPrepareAdList(): ArrayList<File> = prepareAdList

    fun init(listener: Listener?,
             enoughFreeSpace: Int?,
             maxCacheCount: Int?) {
        try {
            // The value is in megabytes: 100 becomes 104,857,600 bytes. A null argument keeps the
            // current value.
            enoughFreeSpace?.let { minFreeSpace = it * 1024L * 1024L }

            maxCacheCount?.let { this.maxCacheCount = it }
            this@AdfurikunAdDownloadManager.listener = listener

            createAdDownloadPath()
            // A size of 0 means this prune enforces only the minimum free space and the count
            // limit.
            deleteAdCacheNotEnoughMemoryOrCountLimit(0)

        } catch (jsonException: JSONException) {}
    }


    val isDownloaded: Boolean
         get() = downloadFile?.isFile ?: false

    @Suppress("UNUSED")
    fun setupValidAdCache(imageUrl: String) : Boolean {
        createAdDownloadPath()
        val ext = getFileExtensionSuffix(imageUrl)
        val encodeUrlToBase64 = Base64.encodeToString(imageUrl.toByteArray(charset("UTF-8")), Base64.URL_SAFE or Base64.NO_WRAP)
        val file = File("$cacheDirPath/$encodeUrlToBase64.$ext")
        return if (file.isFile) {
            synchronized(prepareAdList) { prepareAdList.add(file) }
            true
        } else {
            false
        }
    }

    fun startDownload(url: String) {
        this.url = url
        val cacheDir = getAdDir(isFiles)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        createAdDownloadPath()
        cacheDirPath = cacheDir.absolutePath
        val ext = getFileExtensionSuffix(url)
        val encodeUrlToBase64 = Base64.encodeToString(url.toByteArray(charset("UTF-8")), Base64.URL_SAFE or Base64.NO_WRAP)
        downloadFile = File("$cacheDir/$encodeUrlToBase64.$ext")
        // The task reads url and downloadFile from this instance while it runs, so it sees
        // whatever the latest call has set.
        downloadTask = DownloadImageTask().also { it.start() }
    }

    inner class DownloadImageTask : Thread() {
        private var startTime: Long = 0

        override fun run() {
            try {
                download()
            } finally {
                // Clears the outer reference whether the download succeeded, failed or threw.
                downloadTask = null
            }
        }

        private fun download() {
            startTime = System.currentTimeMillis()
            val response = Response()
            response.contentsUrl = url

            var inputStream: InputStream? = null
            var urlConnection: HttpURLConnection? = null
            var bufferedInputStream: BufferedInputStream? = null
            var bufferedOutputStream: BufferedOutputStream? = null

            try {
                deleteAdCache()

                // A target file that already exists counts as cached, and no connection is made.
                if (!isDownloaded) {
                    // キャッシュがなかった場合
                    if (AdfurikunSdk.isConnected()) {
                        // ネットワーク接続中

                        urlConnection = URL(url).openConnection() as HttpURLConnection
                        urlConnection.apply {
                            readTimeout = READ_TIMEOUT_SEC
                            connectTimeout = CONNECTION_TIMEOUT_SEC
                            doInput = true
                            instanceFollowRedirects = true
                            connect()
                        }

                        response.responseCode = urlConnection.responseCode
                        val contentLength = urlConnection.contentLength
                        val unit = 1024

                        response.contentsSize = contentLength
                        // contentLength is -1 when the length is unknown; free space always
                        // exceeds -1, so only minFreeSpace and the count limit apply then.
                        deleteAdCacheNotEnoughMemoryOrCountLimit(contentLength.toLong())

                        inputStream = urlConnection.inputStream
                        bufferedInputStream = BufferedInputStream(inputStream)

                        // The buffer holds 1 KiB per whole MiB of content, with a minimum of 1
                        // KiB. For 5,500,000 bytes, 5,500,000 / 1,048,576 = 5, giving a 5 KiB
                        // buffer; for -1 the result is 0, so 1 KiB is used.
                        var sizeMb = contentLength / (unit * unit)
                        if (sizeMb == 0) {
                            sizeMb = 1
                        }

                        bufferedOutputStream = BufferedOutputStream(FileOutputStream(downloadFile))
                        var byteArray = ByteArray(unit * sizeMb)
                        var bufferSize: Int
                        var writtenSize = 0
                        do {
                            // read returns -1 at end of stream, which ends the loop.
                            bufferSize = bufferedInputStream.read(byteArray)
                            if (bufferSize <= 0) {
                                break
                            }
                            bufferedOutputStream.write(byteArray, 0, bufferSize)
                            writtenSize += bufferSize
                            byteArray = ByteArray(unit * sizeMb)
                        } while (bufferSize > 0)
                        bufferedOutputStream.flush()

                        // This counts the bytes actually written, which can differ from the
                        // advertised contentsSize.
                        response.downloadedContentsSize = writtenSize
                        response.isSuccess = true

                    } else {
                        // ネットワーク切断中
                        response.responseCode = HttpURLConnection.HTTP_UNAVAILABLE
                        response.errorMessage = NETWORK_OFFLINE
                    }

                } else {
                    // キャッシュがあった場合
                    response.isCached = true
                }

            } catch (e: SocketTimeoutException) {
                // エラー
                response.errorMessage = NETWORK_TIMEOUT

            } catch (e: StackOverflowError) {
                // 再帰処理でメモリ不足する
                response.errorMessage = e.message ?: ""

            } catch (e: OutOfMemoryError) {
                response.errorMessage = e.message ?: ""

            } catch (e: Exception) {
                // Tries to replace the stack-trace text with the HTTP error body. If reading that
                // body fails, the trace of the new failure is stored instead. contentLength here
                // may be -1, and it is clamped to 0 below.
                response.errorMessage = GlossomAdsUtils.printStackTrace(e)
                urlConnection?.let {
                    var errorReader: BufferedReader? = null
                    try {
                        response.downloadedContentsSize = it.contentLength
                        response.responseCode = it.responseCode
                        errorReader = BufferedReader(InputStreamReader(it.errorStream))
                        val errorStr = StringBuilder()

                        var inputLine: String?
                        do {
                            inputLine = errorReader.readLine()
                            inputLine?.let { str ->
                                errorStr.append(str)
                            }
                        } while(inputLine != null)
                        response.errorMessage = errorStr.toString()
                    } catch (e: Exception) {
                        response.errorMessage = GlossomAdsUtils.printStackTrace(e)
                    } finally {
                        errorReader?.close()
                    }
                }
            } finally {
                inputStream?.close()
                bufferedInputStream?.close()
                bufferedOutputStream?.close()
                urlConnection?.disconnect()
            }

            // startTime was taken in milliseconds, so dividing by 1000 gives seconds.
            response.elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0f
            if (response.downloadedContentsSize < 0) {
                response.downloadedContentsSize = 0
            }
            if (response.downloadedContentsSize > 0) {
                val contentsSizeKb: Float = response.downloadedContentsSize / 1024.0f
                val contentsSizeMb = contentsSizeKb / 1024.0f
                // Example: 2,097,152 bytes in 0.5 s gives 2 MB × 2 = 4.0 MB/s. A zero elapsed time
                // gives Infinity.
                response.downloadSpeed = contentsSizeMb * (1.0f / response.elapsedTime)
            }

            // Only a cache hit or a completed read keeps the file and adds it to prepareAdList.
            if (response.isCached || response.isSuccess) {
                downloadFile?.let {
                    synchronized(prepareAdList) { prepareAdList.add(it) }
                }
            } else {
                // 途中まで書いたファイルはキャッシュとして残さない
                downloadFile?.delete()
            }

            // The callback runs on the download thread, not the main thread.
            listener?.onDownloadFinish(response)
        }

    }

    interface Listener {
        @Throws(JSONException::class)
        fun onDownloadFinish(response: Response?)
    }

    @Suppress("unused")
    companion object {
        const val NETWORK_TIMEOUT = "network is timeout"
        const val NETWORK_OFFLINE = "network is offline"
        const val READ_TIMEOUT_SEC = 20000 // ms
        const val CONNECTION_TIMEOUT_SEC = 20000 // ms

        const val MAXIMUM_AD_CACHE = 20

        /**
         * ダウンロードした広告ファイルを削除する
         */
        @JvmStatic
        fun deleteAdCacheAll(isFiles: Boolean = true) {
            try {
                val cacheDir = getAdDir(isFiles)
                val fileList = cacheDir.listFiles()
                if (fileList != null) {
                    for (deleteFile in fileList) {
                        // Stops at the first file that cannot be deleted, so the files after it
                        // remain.
                        if (!deleteFile.delete()) {
                            break
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        @JvmStatic
        fun getFileExtensionSuffix(fileName: String?): String {
            return fileName?.substringBefore("?")?.substringAfterLast("/")?.let {
                if (it.isNotBlank()) {
                    val fileExtensionSuffixPosition = it.lastIndexOf(".")
                    if (fileExtensionSuffixPosition != -1) {
                        return it.substring(fileExtensionSuffixPosition + 1)
                    }
                }
                ""
            } ?: ""
        }

        /**
         * 与えられたファイルの更新日時を現在の日時に書き換える。
         */
        @JvmStatic
        fun setLastModified(files: ArrayList<File>?) {
            // Touched files become the newest, so the oldest-first pruning removes them last.
            try {
                files?.let { fs ->
                    val now = System.currentTimeMillis()
                    for (file in fs) {
                        if (file.isFile) {
                            file.setLastModified(now)
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        @JvmStatic
        private fun getAdDir(isFiles: Boolean): File {
            // Builds "<root>/adfurikun/rewardad/", where root comes from appInfo according to
            // isFiles.
            val fileFolderPath = StringBuilder()
            try {
                if (isFiles) {
                    fileFolderPath.append(AdfurikunSdk.appInfo?.filesPath)
                } else {
                    fileFolderPath.append(AdfurikunSdk.appInfo?.cachePath)
                }
                fileFolderPath.append("/adfurikun/")
                fileFolderPath.append("rewardad")
                fileFolderPath.append("/")
            } catch (e: Exception) {}

            return File(fileFolderPath.toString())
        }

    }

}

/*
 * Static helpers used across the SDK: dp-to-pixel conversion, URL and Base64 text coding, SHA-1
 * hex hashing, quiet stream closing, a network check, stack-trace capture, Base64 image decoding,
 * screen metrics and map-to-JSON conversion. The methods share no state, and each works only on
 * its arguments and the given Context. Many of them catch failures and return an empty string,
 * false, or a default object instead of throwing, so callers must treat those values as "no
 * result".
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Utilityクラス
 */
object GlossomAdsUtils {

    /**
     * DpをPixelに変換するメソッド
     * @param context コンテキスト
     * @param dp 変換したい数値
     * @return 現在のpixel値
     */
    fun convertDpToPixel(context: Context, dp: Int): Float {

        val resources = context.resources
        val metrics = resources.displayMetrics
        // The result is not rounded, e.g. 16 dp at density 2.0 gives 32.0 px, so any rounding to
        // whole pixels is up to the caller.
        return dp * metrics.density
    }

    /**
     * デコードする
     *
     * @param value エンコードされた文字列
     * @return デコードされた文字列
     */
    @JvmStatic fun decode(value: String?): String {
        // Null, empty and whitespace-only input all return an empty string without calling the
        // decoder.
        if (value.isNullOrBlank()) {
            return ""
        }

        try {
            // This turns %XX sequences into UTF-8 characters and '+' into spaces. An unknown
            // charset is the only caught failure, and it falls through to the empty return.
            return URLDecoder.decode(value, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            // ignore
        }

        return ""
    }

    /**
     * デコードする(base64)
     *
     * @param value エンコードされた文字列
     * @return デコードされた文字列
     */
    @JvmStatic fun decode64(value: String?): String {
        if (value.isNullOrBlank()) {
            return ""
        }

        try {
            // The decoded bytes are read as UTF-8 text. Any exception thrown while decoding, such
            // as one for invalid Base64 input, is swallowed, and the method returns an empty
            // string.
            return Base64.decode(value, Base64.NO_WRAP).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            // ignore
        }

        return ""
    }

    /**
     * エンコードする
     *
     * @param value エンコード対象
     * @return エンコード後のデータ
     */
    @JvmStatic fun encode(value: String?): String {
        if (value.isNullOrBlank()) {
            return ""
        }

        try {
            // Spaces become '+' and non-ASCII characters become UTF-8 %XX escapes, e.g. "a b"
            // becomes "a+b".
            return URLEncoder.encode(value, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            // ignore
        }

        return ""
    }

    /**
     * SHA-1ハッシュの16進文字列に変換する
     *
     * @param text 変換対象
     * @return 変換後のデータ
     */
    fun convertToSHA1(text: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            // The text is hashed as UTF-8 bytes, so the same string always gives the same
            // 40-character lowercase hex digest: 20 bytes, two characters each.
            val inputBits = text.toByteArray(charset("UTF-8"))
            digest.update(inputBits, 0, inputBits.size)
            val hash = digest.digest()

            return bytesToHex(hash)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // This is reached only when SHA-1 or UTF-8 is unavailable. The error is printed and the
        // caller gets an empty string.
        return ""
    }

    /**
     * Builds lowercase hex with two characters per byte, high nibble first. For example, byte 0xA3
     * (-93): (-93 shr 4) and 0x0f = 10 gives 'a', then -93 and 0x0f = 3 gives '3', producing "a3".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val result = StringBuilder()

        for (b in bytes) {
            // 上位4ビット、下位4ビットの順に16進文字へ変換する
            var text = (b.toInt() shr 4) and 0x0f
            // The loop runs exactly twice per byte, and both nibbles go through the same
            // digit-or-letter branch. The 0x0f masks are needed because Kotlin bytes are signed,
            // and a shifted negative byte keeps its sign bits.
            for (i in 0..1) {
                if (text in 0..9) {
                    result.append((text + '0'.toInt()).toChar())
                } else {
                    result.append((text + 'a'.toInt() - 10).toChar())
                }
                text = b.toInt() and 0x0f
            }
        }

        return result.toString()
    }

    /**
     * InputStreamを閉じる
     *
     * @param inputStream クローズ対象のストリーム
     */
    @JvmStatic fun close(inputStream: InputStream?) {
        // A null argument is ignored, and any exception from close is printed rather than
        // rethrown. The other close overloads below behave the same way.
        try {
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Readerを閉じる
     *
     * @param reader クローズ対象のReader
     */
    @JvmStatic fun close(reader: Reader?) {
        try {
            reader?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * OutputStreamを閉じる
     *
     * @param out クローズ対象のストリーム
     */
    @JvmStatic fun close(out: OutputStream?) {
        try {
            out?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * FileOutputStreamを閉じる
     *
     * @param out クローズ対象のストリーム
     */
    @JvmStatic fun close(out: FileOutputStream?) {
        // Kotlin picks this overload for a FileOutputStream argument because it is the most
        // specific type, but its behavior matches the OutputStream version.
        try {
            out?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * ネットワーク状態を取得する
     */
    @JvmStatic fun isConnected(context: Context?): Boolean {
        // The result stays false for a null context, when there is no active network, or when none
        // of the accepted transports is present.
        var available = false

        if (context != null) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // On API 29 and later, only Wi-Fi, cellular or VPN transports on the active network
            // count. Any other transport, such as Ethernet, reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val activeNetwork = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

                if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                    available = true
                }
            } else {
                // Older versions rely on NetworkInfo.isConnected, and a null active network leaves
                // the result false.
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null) {
                    available = networkInfo.isConnected
                }
            }
        }

        return available
    }

    /**
     * StackTrace文字列を取得する
     *
     * @param e Exceptionオブジェクト
     * @return e.printStackTraceと同じ内容の文字列
     */
    @JvmStatic fun printStackTrace(e: Exception): String {
        // The trace is written into an in-memory writer and flushed before it is read, so the
        // string holds the same text e.printStackTrace() would print.
        val sw = StringWriter()
        val pw = PrintWriter(sw)

        e.printStackTrace(pw)
        pw.flush()

        val stackTraceString = sw.toString()
        pw.close()

        return stackTraceString
    }

    /**
     * Base64 文字列から Bitmap を生成する
     * @param input Base64 文字列
     * @return 生成された Bitmap
     */
    fun decodeBase64(input: String?): Bitmap? {

        if (input == null || input.isBlank()) {
            return null
        }

        // DEFAULT flags accept line-wrapped Base64. BitmapFactory returns null when the bytes are
        // not a decodable image. The mutable option lets callers draw on the returned bitmap.
        val decodedByte = Base64.decode(input, Base64.DEFAULT)
        val options = BitmapFactory.Options()
        options.inMutable = true
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size, options)
    }

    /**
     * 画面サイズの取得
     */
    fun getScreenSize(context: Context?): DisplayMetrics {
        // A new DisplayMetrics with zero-valued fields is returned when context is null or reading
        // the resources fails, so callers get an object rather than null.
        var metrics = DisplayMetrics()
        try {
            if (context != null) metrics = context.resources.displayMetrics
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return metrics
    }

    /**
     * 対象のCollectionが空か調べる
     *
     * @param list 調べ対象
     * @return 空の場合はtrue
     */
    fun isEmptyCollection(list: Collection<*>?): Boolean {
        // The safe call yields null for a null collection, and null != false is true, so both null
        // and empty collections report true.
        if (list?.isEmpty() != false) {
            return true
        }

        return false
    }

    /**
     * HashMapからJSONの文字列を作成して返す
     *
     * @param params 文字列にしてほしいHashMap
     * @return JsonString
     */
    @JvmStatic fun getJsonString(params: HashMap<String, String>?): String {
        // Null or empty maps give an empty string rather than "{}".
        if (params == null || params.isEmpty()) {
            return ""
        }

        try {
            val jsonObject = JSONObject()

            // Keys are written in HashMap iteration order, so the field order in the JSON text is
            // not fixed. A null value given to put leaves that key out.
            for (key in params.keys) {
                jsonObject.put(key, params[key])
            }

            return jsonObject.toString()
        } catch (e: Exception) {
            LogUtil.detail_e("adfurikun", "*****error is " + e.message)
        }
        return ""
    }

}

/*
 * Thin pass-throughs to android.util.Log.d, with and without a Throwable.
 */
package jp.co.soltavex.gang2.util;

import android.util.Log;

/**
 * ログ出力ユーティリティです。
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}
}

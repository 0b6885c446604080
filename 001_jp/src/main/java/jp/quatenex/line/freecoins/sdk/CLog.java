/*
 * Log wrapper with one fixed tag. sShowLog is volatile, so a showLog call made on one thread takes
 * effect for d calls on other threads.
 */
package jp.quatenex.line.freecoins.sdk;

import android.util.Log;

/**
 * SDKのログ出力。
 * d はデバッグ用で showLog(true) の間だけ出力し、ld / le は組み込み側へのメッセージとして常に出力する。
 */
class CLog {
	private static final String TAG = "LineFreeCoins";

	private static volatile boolean sShowLog = false;

	static void showLog(boolean mode) {
		sShowLog = mode;
	}

	static void d(String msg) {
		if (sShowLog) {
			Log.d(TAG, msg);
		}
	}

	static void ld(String msg) {
		Log.d(TAG, msg);
	}

	static void le(String msg) {
		Log.e(TAG, msg);
	}
}

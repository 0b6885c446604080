/*
 * Stand-in for the Adfurikun SDK's log helper (an ad service that cannot be had here), on android.util.Log.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.util.Log;

public class LogUtil {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug_i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug_e(String tag, String msg) {
		Log.e(tag, msg);
	}
}

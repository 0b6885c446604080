/*
 * Wraps android.util.Log so messages at every level are written only while the debug flag is set.
 * init stores the context and takes the flag from the default config.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;
import android.util.Log;

import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;

public class OmoteLog {
	public static Context sContext;
	/**
	 * False until init runs, so any logging before init is dropped.
	 */
	public static boolean sDebugFlg = false;
	
	public static void init(Context context) {
		sContext = context;
		Config conf = ConfigManager.getDefaultConfig(context);
		sDebugFlg = conf.isDebugMode();
	}
	
	public static void v(String tag, String msg) {
		if (sDebugFlg) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (sDebugFlg) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (sDebugFlg) {
		    Log.i(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		if (sDebugFlg) {
		    Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (sDebugFlg) {
		    Log.e(tag, msg);
		}
	}
}

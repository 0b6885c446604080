/*
 * Stand-in for the Adfurikun SDK (an ad service that cannot be had here): the SDK's static state that the bridges and
 * the app-open ad files use. The fields are public so that Kotlin callers read them as properties.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

public class AdfurikunSdk {

	public static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	public static ConnectivityManager connectivityManager;

	private static Context sAppContext;
	private static Activity sCurrentActivity;

	/** Where the SDK runs (such as "cocos" and its plugin version): the stand-in serves every platform alike. */
	public static void setPlatformInfo(String platformType, String versionName) {
	}

	/** The stand-in keeps nothing for an app ID. */
	public static void removeAppId(String appId) {
	}

	public static Context getAppContext() {
		return sAppContext;
	}

	public static Activity getCurrentActivity() {
		return sCurrentActivity;
	}

	public static void init(Context context) {
		sAppContext = context.getApplicationContext();
		connectivityManager = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The activity that ads open their screens from. */
	public static void setActivity(Activity activity) {
		sCurrentActivity = activity;
	}
}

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

import java.util.HashSet;
import java.util.Set;

public class AdfurikunSdk {

	public static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	public static ConnectivityManager connectivityManager;

	private static Context sAppContext;
	private static Activity sCurrentActivity;
	private static final Set<String> sAppIds = new HashSet<String>();
	private static String sPlatform;

	/** Where the SDK runs: the platform (such as "cocos") and its plugin version. */
	public static void setPlatformInfo(String platformType, String versionName) {
		sPlatform = platformType + "/" + versionName;
	}

	public static String getPlatformInfo() {
		return sPlatform;
	}

	/** Forgets an app ID that an ad was initialised with. */
	public static void removeAppId(String appId) {
		sAppIds.remove(appId);
	}

	public static boolean hasAppId(String appId) {
		return sAppIds.contains(appId);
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

	static void addAppId(String appId) {
		sAppIds.add(appId);
	}
}

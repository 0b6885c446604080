/*
 * Stand-in for the Adfurikun SDK's utilities (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

	public static int convertDpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** The type of the active network (ConnectivityManager.TYPE_*), or -1 when there is none. */
	public static int getConnectionState(ConnectivityManager cm) {
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}

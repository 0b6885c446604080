/*
 * Stand-in for the Adfurikun SDK's ad network settings (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.os.Bundle;

import com.mbridge.msdk.MBridgeSDK;

public class AdNetworkSetting {

	/** Settings the SDK applies to Mintegral before its init. */
	public static void setMintegral(Context context, MBridgeSDK sdk) {
		LogUtil.debug("adfurikun", "Mintegral settings for " + context.getPackageName());
	}

	/** Whether the options hold every parameter that the ad network needs. */
	public static boolean isCheckParams(Bundle options, AdfurikunAdNetwork.AdNetwork adNetwork) {
		if (options == null) {
			return false;
		}
		for (String key : adNetwork.paramKeys) {
			String value = options.getString(key);
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}

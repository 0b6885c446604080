/*
 * Stand-in for the Adfurikun SDK's event tracker (an ad service that cannot be had here): the events the workers send
 * are kept in sentEvents ("name adNetworkKey" or "name message") instead of going to the ad server.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdfurikunEventTracker {

	public static final List<String> sentEvents = new CopyOnWriteArrayList<String>();

	private static void send(String name, String detail) {
		sentEvents.add(name + " " + detail);
		LogUtil.debug("adfurikun", "event " + name + " " + detail);
	}

	public static void sendAdLookup(Object ad, String adNetworkKey, GetInfo getInfo) {
		send("ad_lookup", adNetworkKey);
	}

	public static void sendAdReady(Object ad, String adNetworkKey, int errorCode, long loadTimeSec, GetInfo getInfo) {
		send("ad_ready", adNetworkKey);
	}

	public static void sendAdFill(Object ad, GetInfo getInfo) {
		send("ad_fill", "");
	}

	public static void sendVideoImpression(Object ad, String adNetworkKey, Map<String, String> customParams, GetInfo getInfo) {
		send("movie_impression", adNetworkKey);
	}

	public static void sendVideoClose(Object ad, String adNetworkKey, Map<String, String> customParams, GetInfo getInfo,
			String lookupId) {
		send("movie_close", adNetworkKey);
	}

	public static void sendVideoError(Object ad, String adNetworkKey, EventErrorInfo error, GetInfo getInfo, String lookupId) {
		send("movie_error", adNetworkKey);
	}

	public static void sendSevereError(Object ad, String message, GetInfo getInfo) {
		send("severe_error", message);
	}

	public static void sendDebugLog(GetInfo getInfo, String log) {
		send("debug_log", log);
	}
}

/*
 * Stand-in for the Adfurikun SDK's app-open ad event data (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AppOpenAdData {
	private final String appId;
	private final String adnetworkKey;
	private final String adNetworkName;

	public AppOpenAdData(String appId, String adnetworkKey, String adNetworkName) {
		this.appId = appId;
		this.adnetworkKey = adnetworkKey;
		this.adNetworkName = adNetworkName;
	}

	public String getAdnetworkKey() {
		return adnetworkKey;
	}

	@Override
	public String toString() {
		return appId + " " + adNetworkName + "(" + adnetworkKey + ")";
	}
}

/*
 * Stand-in for the Adfurikun SDK's delivery settings of an app ID (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class GetInfo {
	private final String appId;
	private final AdInfo adInfo;

	public GetInfo(String appId, AdInfo adInfo) {
		this.appId = appId;
		this.adInfo = adInfo;
	}

	public String getAppId() {
		return appId;
	}

	public AdInfo getAdInfo() {
		return adInfo;
	}
}

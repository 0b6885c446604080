/*
 * Stand-in for the Adfurikun SDK's interstitial event data (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class InterData {
	private final String adnetworkKey;

	InterData(String adnetworkKey) {
		this.adnetworkKey = adnetworkKey;
	}

	public String getAdnetworkKey() {
		return adnetworkKey;
	}
}

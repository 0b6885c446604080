/*
 * Stand-in for the Adfurikun SDK's per-network delivery detail (an ad service that cannot be had here): the network
 * and its parameters.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

public class AdInfoDetail {
	private final String adNetworkKey;
	private final Bundle params;

	public AdInfoDetail(String adNetworkKey, Bundle params) {
		this.adNetworkKey = adNetworkKey;
		this.params = params;
	}

	public String getAdNetworkKey() {
		return adNetworkKey;
	}

	public Bundle convertParamToBundle() {
		return params;
	}
}

/*
 * Stand-in for the Adfurikun SDK's per-network delivery detail (an ad service that cannot be had here): the network's
 * parameters.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

public class AdInfoDetail {
	private final Bundle params;

	public AdInfoDetail(Bundle params) {
		this.params = params;
	}

	public Bundle convertParamToBundle() {
		return params;
	}
}

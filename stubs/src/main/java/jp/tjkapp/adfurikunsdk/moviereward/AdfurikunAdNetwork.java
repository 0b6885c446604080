/*
 * Stand-in for the Adfurikun SDK's ad network list (an ad service that cannot be had here), with the parameters each
 * network needs.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunAdNetwork {

	public enum AdNetwork {
		MINTEGRAL("app_id", "app_key", "placement_id", "unit_id");

		final String[] paramKeys;

		AdNetwork(String... paramKeys) {
			this.paramKeys = paramKeys;
		}
	}
}

/*
 * Stand-in for the Adfurikun SDK's ad network error (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdNetworkError {
	private final String adNetworkKey;
	private final Integer errorCode;
	private final String errorMessage;

	public AdNetworkError(String adNetworkKey, Integer errorCode, String errorMessage) {
		this.adNetworkKey = adNetworkKey;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return adNetworkKey + ": " + errorCode + " " + errorMessage;
	}
}

/*
 * Stand-in for the Adfurikun SDK's native ad load listener (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunNativeAdLoadListener {
	void onNativeAdLoadFinish(AdfurikunNativeAdInfo info, String appId);

	void onNativeAdLoadError(AdfurikunMovieError error, String appId);
}

/*
 * Stand-in for the Adfurikun SDK's native ad video listener (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunNativeAdVideoListener {
	void onNativeAdViewPlayStart(String appId);

	void onNativeAdViewPlayFinish(String appId, boolean isVideo);

	void onNativeAdViewPlayFail(String appId, AdfurikunMovieError error);

	void onNativeAdViewClicked(String appId);
}

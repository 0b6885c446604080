/*
 * Stand-in for the Adfurikun SDK's rectangle load listener (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunRectangleLoadListener {
	void onRectangleLoadFinish(AdfurikunRectangleAdInfo info, String appId);

	void onRectangleLoadError(AdfurikunMovieError error, String appId);
}

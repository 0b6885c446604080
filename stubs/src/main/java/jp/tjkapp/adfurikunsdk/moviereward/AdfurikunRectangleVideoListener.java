/*
 * Stand-in for the Adfurikun SDK's rectangle video listener (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunRectangleVideoListener {
	void onRectangleViewPlayStart(String appId);

	void onRectangleViewPlayFinish(String appId, boolean isVideo);

	void onRectangleViewPlayFail(String appId, AdfurikunMovieError error);

	void onRectangleViewClicked(String appId);
}

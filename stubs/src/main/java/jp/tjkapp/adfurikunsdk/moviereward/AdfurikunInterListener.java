/*
 * Stand-in for the Adfurikun SDK's interstitial listener (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunInterListener {
	void onPrepareSuccess(boolean isManualMode);

	void onPrepareFailure(AdfurikunMovieError error);

	void onStartPlaying(InterData data);

	void onStartShowing(InterData data);

	void onFinishedPlaying(InterData data);

	void onFailedPlaying(InterData data, AdfurikunMovieError error);

	void onAdClose(InterData data);

	void onClick(InterData data);
}

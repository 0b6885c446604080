/*
 * Stand-in for the Adfurikun SDK's interstitial ad (an ad service that cannot be had here): see AdStandIn.
 * A played interstitial starts, finishes and closes.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunInter extends AdStandIn {

	private final boolean isManualMode;
	private AdfurikunInterListener listener;
	private final InterData data = new InterData(ADNETWORK_KEY);

	public AdfurikunInter(String appId, Activity activity, boolean isManualMode) {
		// no view: it plays over the game
		super(activity, appId, 0, 0, 0);
		this.isManualMode = isManualMode;
	}

	public void setAdfurikunInterListener(AdfurikunInterListener listener) {
		this.listener = listener;
	}

	public void onResume() {
		resume();
	}

	public void onPause() {
		pause();
	}

	public void onDestroy() {
		remove();
		listener = null;
	}

	@Override
	void onPrepared() {
		if (listener != null) {
			listener.onPrepareSuccess(isManualMode);
		}
	}

	@Override
	void onPlayStart() {
		if (listener != null) {
			listener.onStartPlaying(data);
		}
	}

	@Override
	void onPlayFinish() {
		if (listener != null) {
			listener.onFinishedPlaying(data);
			listener.onAdClose(data);
		}
	}

	@Override
	void onPlayFail(AdfurikunMovieError error) {
		if (listener != null) {
			listener.onFailedPlaying(data, error);
		}
	}
}

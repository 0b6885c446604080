/*
 * Stand-in for the Adfurikun SDK's ad objects (an ad service that cannot be had here): what the interstitial,
 * rectangle and native ad share. An ad is always available: load prepares it, play starts and finishes it (it must be
 * prepared, or playing fails with NO_AD), each step reported on the main thread as the SDK does.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

abstract class AdStandIn {

	/** The ad network that the stand-in's ads come from. */
	static final String ADNETWORK_KEY = "stand-in";

	final Activity activity;
	final String appId;
	// the ad's art: its view is a solid block of this colour
	private final int color;
	private boolean prepared;
	private boolean paused;
	private FrameLayout view;
	private int width;
	private int height;

	AdStandIn(Activity activity, String appId, int width, int height, int color) {
		this.activity = activity;
		this.appId = appId;
		this.color = color;
		this.width = width;
		this.height = height;
		AdfurikunSdk.init(activity);
		AdfurikunSdk.setActivity(activity);
	}

	abstract void onPrepared();

	abstract void onPlayStart();

	abstract void onPlayFinish();

	abstract void onPlayFail(AdfurikunMovieError error);

	/** Every ad is served alike: the tracking IDs and a play's custom parameters change nothing here. */
	public void setTrackingId(HashMap<String, String> params) {
	}

	public void load() {
		loadWithTimeout(0);
	}

	public void loadWithTimeout(float timeoutSec) {
		AdfurikunSdk.mainThreadHandler.post(() -> {
			prepared = true;
			onPrepared();
		});
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void play(HashMap<String, String> params) {
		AdfurikunSdk.mainThreadHandler.post(() -> {
			if (!prepared || paused) {
				onPlayFail(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD));
				return;
			}
			prepared = false;
			onPlayStart();
			onPlayFinish();
		});
	}

	public void play() {
		play(null);
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	View getView() {
		if (view == null) {
			view = new FrameLayout(activity);
			view.setBackgroundColor(color);
			view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		}
		return view;
	}

	void releaseView() {
		view = null;
	}

	public void changeAdSize(int width, int height) {
		this.width = width;
		this.height = height;
		getView().setLayoutParams(new FrameLayout.LayoutParams(width, height));
	}

	/** Ends the ad; its view stays until releaseView, which the bridge calls once it has taken it off. */
	public void remove() {
		prepared = false;
	}
}

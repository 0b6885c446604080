/*
 * Stand-in for the Adfurikun SDK's rectangle ad (an ad service that cannot be had here): see AdStandIn.
 * Its view is a teal frame of the ad's size.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

public class AdfurikunRectangle extends AdStandIn {

	private AdfurikunRectangleLoadListener loadListener;
	private AdfurikunRectangleVideoListener videoListener;

	public AdfurikunRectangle(Activity activity, String appId, int width, int height) {
		super(activity, appId, width, height, 0xFF00897B);
	}

	public void setAdfurikunRectangleLoadListener(AdfurikunRectangleLoadListener listener) {
		loadListener = listener;
	}

	public void setAdfurikunRectangleVideoListener(AdfurikunRectangleVideoListener listener) {
		videoListener = listener;
	}

	public View getRectangleView() {
		return getView();
	}

	public void releaseRectangleView() {
		releaseView();
	}

	@Override
	public void remove() {
		super.remove();
		loadListener = null;
		videoListener = null;
	}

	@Override
	void onPrepared() {
		if (loadListener != null) {
			loadListener.onRectangleLoadFinish(new AdfurikunRectangleAdInfo(), appId);
		}
	}

	@Override
	void onPlayStart() {
		if (videoListener != null) {
			videoListener.onRectangleViewPlayStart(appId);
		}
	}

	@Override
	void onPlayFinish() {
		if (videoListener != null) {
			videoListener.onRectangleViewPlayFinish(appId, true);
		}
	}

	@Override
	void onPlayFail(AdfurikunMovieError error) {
		if (videoListener != null) {
			videoListener.onRectangleViewPlayFail(appId, error);
		}
	}
}

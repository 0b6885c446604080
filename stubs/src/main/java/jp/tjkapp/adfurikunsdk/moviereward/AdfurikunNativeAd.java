/*
 * Stand-in for the Adfurikun SDK's native ad (an ad service that cannot be had here): see AdStandIn.
 * Its view is a purple frame of the ad's size.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;

public class AdfurikunNativeAd extends AdStandIn {

	private AdfurikunNativeAdLoadListener loadListener;
	private AdfurikunNativeAdVideoListener videoListener;

	public AdfurikunNativeAd(Activity activity, String appId, int width, int height) {
		super(activity, appId, width, height, 0xFF5E35B1);
	}

	public void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
		loadListener = listener;
	}

	public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
		videoListener = listener;
	}

	public View getNativeAdView() {
		return getView();
	}

	public void releaseNativeAdView() {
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
			loadListener.onNativeAdLoadFinish(new AdfurikunNativeAdInfo(), appId);
		}
	}

	@Override
	void onPlayStart() {
		if (videoListener != null) {
			videoListener.onNativeAdViewPlayStart(appId);
		}
	}

	@Override
	void onPlayFinish() {
		if (videoListener != null) {
			videoListener.onNativeAdViewPlayFinish(appId, true);
		}
	}

	@Override
	void onPlayFail(AdfurikunMovieError error) {
		if (videoListener != null) {
			videoListener.onNativeAdViewPlayFail(appId, error);
		}
	}
}

/*
 * Stand-in for the Mintegral SDK (an ad network that cannot be had here): the splash (app-open) ad.
 * preLoad makes it ready; show puts the ad (a blue-grey frame with the logo, if any) in the given container, counts down
 * five seconds with onAdTick, then takes it away and reports onDismiss. Listeners are called on the main thread.
 */
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MBSplashHandler {

	private static final long COUNTDOWN_MILLIS = 5000;
	private static final int DISMISS_COUNTDOWN_FINISHED = 2;

	private final MBridgeIds ids;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MBSplashLoadListener loadListener;
	private MBSplashShowListener showListener;
	private View logo;
	private boolean ready;

	public MBSplashHandler(String placementId, String unitId) {
		ids = new MBridgeIds(placementId, unitId);
	}

	/** The stand-in's splash fits any orientation. */
	public void setOrientation(int orientation) {
	}

	public void setSplashLoadListener(MBSplashLoadListener listener) {
		loadListener = listener;
	}

	public void setSplashShowListener(MBSplashShowListener listener) {
		showListener = listener;
	}

	public void setLogoView(View view, int width, int height) {
		view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		logo = view;
	}

	public boolean isReady() {
		return ready;
	}

	public void preLoad() {
		handler.post(() -> {
			ready = true;
			if (loadListener != null) {
				loadListener.onLoadSuccessed(ids, 1);
			}
		});
	}

	public void show(ViewGroup container) {
		if (!ready) {
			if (showListener != null) {
				showListener.onShowFailed(ids, "splash ad is not ready");
			}
			return;
		}
		ready = false;
		FrameLayout ad = new FrameLayout(container.getContext());
		ad.setBackgroundColor(0xFF37474F);
		if (logo != null) {
			ad.addView(logo);
		}
		container.addView(ad);
		if (showListener != null) {
			showListener.onShowSuccessed(ids);
		}
		for (long left = COUNTDOWN_MILLIS - 1000; left >= 0; left -= 1000) {
			final long millisUntilFinished = left;
			handler.postDelayed(() -> {
				if (showListener == null) {
					return;
				}
				if (millisUntilFinished > 0) {
					showListener.onAdTick(ids, millisUntilFinished);
				} else {
					container.removeView(ad);
					showListener.onDismiss(ids, DISMISS_COUNTDOWN_FINISHED);
				}
			}, COUNTDOWN_MILLIS - left);
		}
	}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		loadListener = null;
		showListener = null;
		ready = false;
	}
}

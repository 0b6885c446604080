/*
 * Stand-in for the Mintegral SDK (an ad network that cannot be had here): the splash ad's show listener.
 */
package com.mbridge.msdk.out;

public interface MBSplashShowListener {
	void onShowSuccessed(MBridgeIds ids);

	void onShowFailed(MBridgeIds ids, String error);

	void onAdClicked(MBridgeIds ids);

	void onAdTick(MBridgeIds ids, long millisUntilFinished);

	void onDismiss(MBridgeIds ids, int type);

	void onZoomOutPlayStart(MBridgeIds ids);

	void onZoomOutPlayFinish(MBridgeIds ids);
}

/*
 * Stand-in for the Mintegral SDK (an ad network that cannot be had here): the splash ad's load listener.
 */
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
	void onLoadSuccessed(MBridgeIds ids, int type);

	void onLoadFailed(MBridgeIds ids, String message, int code);

	void isSupportZoomOut(MBridgeIds ids, boolean supported);
}

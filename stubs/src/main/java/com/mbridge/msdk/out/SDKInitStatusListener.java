/*
 * Stand-in for the Mintegral SDK (an ad network that cannot be had here): the init listener.
 */
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
	void onInitSuccess();

	void onInitFail(String message);
}

/*
 * Stand-in for the Mintegral SDK (an ad network that cannot be had here): its initialisation.
 */
package com.mbridge.msdk;

import android.content.Context;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {

	public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("appId", appId);
		map.put("appKey", appKey);
		return map;
	}

	public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
		listener.onInitSuccess();
	}
}

/*
 * Stand-in for the Mintegral SDK (an ad network that cannot be had here): the ids of an ad placement.
 */
package com.mbridge.msdk.out;

public class MBridgeIds {
	public final String placementId;
	public final String unitId;

	public MBridgeIds(String placementId, String unitId) {
		this.placementId = placementId;
		this.unitId = unitId;
	}
}

/*
 * Stand-in for the Adfurikun SDK's ad delivery information (an ad service that cannot be had here): the events that
 * are switched on and the settings.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.Map;

public class AdInfo {

	/** Delivery settings. */
	public static class AdInfoConfig {
		private final int adnwTimeout;
		private final int debugLogMaxLength;
		private final int debugLogSendOnlyWifi;

		public AdInfoConfig(int adnwTimeout, int debugLogMaxLength, int debugLogSendOnlyWifi) {
			this.adnwTimeout = adnwTimeout;
			this.debugLogMaxLength = debugLogMaxLength;
			this.debugLogSendOnlyWifi = debugLogSendOnlyWifi;
		}

		public int getAdnwTimeout() {
			return adnwTimeout;
		}

		public int getDebugLogMaxLength() {
			return debugLogMaxLength;
		}

		public int getDebugLogSendOnlyWifi() {
			return debugLogSendOnlyWifi;
		}
	}

	private final Map<String, AdInfoEvent> adInfoEventMap;
	private final AdInfoConfig adInfoConfig;

	public AdInfo(Map<String, AdInfoEvent> adInfoEventMap, AdInfoConfig adInfoConfig) {
		this.adInfoEventMap = adInfoEventMap;
		this.adInfoConfig = adInfoConfig;
	}

	public Map<String, AdInfoEvent> getAdInfoEventMap() {
		return adInfoEventMap;
	}

	public AdInfoConfig getAdInfoConfig() {
		return adInfoConfig;
	}
}

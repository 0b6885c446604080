/*
 * Stand-in for the Adfurikun SDK's event setting (an ad service that cannot be had here): isValid is 1 when the event
 * is switched on.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdInfoEvent {

	public enum EventType {
		DEBUG("debug");

		public final String key;

		EventType(String key) {
			this.key = key;
		}
	}

	public final int isValid;

	public AdInfoEvent(int isValid) {
		this.isValid = isValid;
	}
}

/*
 * Stand-in for the Adfurikun SDK's event error information (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class EventErrorInfo {
	public final String type;
	public final int code;
	public final String message;

	public EventErrorInfo(String type, int code, String message) {
		this.type = type;
		this.code = code;
		this.message = message;
	}
}

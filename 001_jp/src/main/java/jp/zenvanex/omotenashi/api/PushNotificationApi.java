/*
 * Turns push-notification occurrences into measurement events, each with its own fixed event ID
 * and action, by calling EventApiRequest.sendEvent. The values go into the positional LABEL, SKU
 * and ITEM_NAME slots. ORDER_ID is left empty, price and quantity are zero, and currency is null,
 * so JPY is sent.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.OmoteFelloPushUserId;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONObject;

public class PushNotificationApi {

	private static final int PUSH_NOTIFICATION_EVENT_ID = 10001;
	private static final String PUSH_NOTIFICATION_ACTION = "LaunchFromNotification";

	private static final int SEND_UUID_DEVTOKEN_EVENT_ID = 10002;
	private static final String SEND_UUID_DEVTOKEN_EVENT_ACTION = "PushDeviceTokenReceived";
	
	private static final int IS_ENABLED_PUSH_EVENT_ID = 10003;
	private static final String IS_ENABLED_PUSH_EVENT_ACTION = "IsEnabledPush";
	private static final String IS_ENABLED_PUSH_EVENT_DEVICE_ID = "1";
	
	private static final String IS_ENABLED_PUSH_EVENT_ON = "ON";
	private static final String IS_ENABLED_PUSH_EVENT_OFF = "OFF";

	public static void sendLaunchFromNotification(Context context,
			String id, String message, JSONObject extra) {


		OmoteLog.i("omote_sdk", "プッシュ通知からの起動計測をおこないます。");
		OmoteLog.i("omote_sdk", String.format("メッセージ id = %s, message = %s, extra = %s", id, message, extra));

		// The extra payload is sent as its JSON text, such as {"k":"v"}, or as an empty string
		// when it is absent.
		String label;
		if (extra == null) {
			label = "";
		} else {
			label = extra.toString();
		}
		
		// The message id goes to LABEL, the extra text to SKU and the message text to ITEM_NAME.
		EventApiRequest.sendEvent(context,
				PUSH_NOTIFICATION_EVENT_ID, 
				PUSH_NOTIFICATION_ACTION,
				id, 
				"",
				label,
				message,
				(double)0,
				0,
				null);
	}
	
	public static void sendUidAndToken(Context context, String token) {

		String uid = new OmoteFelloPushUserId(context).getUserId();
		// Both the user ID and the token are required; if either is null, nothing is sent.
		if (uid == null) {
			OmoteLog.i("omote_sdk", "ユーザーIDがnullです！");
			return;
		}
		if (token == null) {
			OmoteLog.i("omote_sdk", "登録IDがnullです！");
			return;
		}
		
        OmoteLog.i("omote_sdk", "プッシュ通知用IDを送信します");
        OmoteLog.i("omote_sdk", String.format("ユーザーID = %s, 登録ID = %s", uid, token));
		// The user ID goes to LABEL and the token to ITEM_NAME.
		EventApiRequest.sendEvent(context,
				SEND_UUID_DEVTOKEN_EVENT_ID, 
				SEND_UUID_DEVTOKEN_EVENT_ACTION,
				uid, 
				"",
				"",
				token,
				(double)0,
				0,
				null);
	}
	
	public static void sendIsEnablePush(Context context, boolean isEnabled) {

		String uid = new OmoteFelloPushUserId(context).getUserId();
		if (uid == null) {
			OmoteLog.i("omote_sdk", "ユーザーIDがnullです！");
			return;
		}
		
		// Sent with the user ID as LABEL, "1" as SKU and "ON" or "OFF" as ITEM_NAME.
		String value = isEnabled ? IS_ENABLED_PUSH_EVENT_ON : IS_ENABLED_PUSH_EVENT_OFF;
		OmoteLog.i("omote_sdk", "プッシュ通知の可不可を送信します");
		OmoteLog.i("omote_sdk", String.format("ユーザーID = %s, 設定 = %s", uid, value));
		
		EventApiRequest.sendEvent(context,
				IS_ENABLED_PUSH_EVENT_ID, 
				IS_ENABLED_PUSH_EVENT_ACTION,
				uid, 
				"",
				IS_ENABLED_PUSH_EVENT_DEVICE_ID,
				value,
				(double)0,
				0,
				null);
	}
}

/*
 * Forwards billing intents to the market billing service. onStartCommand picks a branch by the
 * intent's action, builds a Bundle with makeRequestBundle, adds that branch's fields and passes it
 * to sendRequest, which sends it and logs the request id and the decoded response code. A purchase
 * request stores the returned id in the static PURCHASE_REQUEST_ID and sends the returned purchase
 * screen. A purchase-state change confirms the notification ids found in its signed JSON, and a
 * response-code intent is only logged. Every branch falls through to stopSelf for its startId.
 */
package jp.co.soltavex.gang2.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AppReceiverから渡された課金の通知を、マーケットの課金サービスに伝えるサービスです。
 */
public class AppService extends Service {
	private static final String TAG = "AppService";

	// 購入要求のリクエストID（要求していない間は-1）
	public static long PURCHASE_REQUEST_ID = -1;

	private MarketBillingService mService;

	@Override
	public void onCreate() {
		super.onCreate();
		mService = new MarketBillingService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service is reached only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("com.example.dungeons.REQUEST_PURCHASE".equals(action)) {
			// 購入を要求し、マーケットが返す購入画面を開く
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", intent.getStringExtra("product_id"));
			// The int payload travels as its decimal text, so 42 becomes "42"; a missing extra
			// gives "0".
			request.putString("DEVELOPER_PAYLOAD", Integer.toString(intent.getIntExtra("developer_payload", 0)));
			Bundle response = sendRequest(request);
			PURCHASE_REQUEST_ID = response.getLong("REQUEST_ID");
			// 購入できない応答（商品がない、課金が使えない等）には購入画面がない
			PendingIntent purchaseIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
			try {
				if (purchaseIntent != null) {
					purchaseIntent.send();
				}
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "purchase intent: " + e.getMessage());
			}
		} else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
			// 購入情報をnonce付きで要求する
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", Security.generateNonce());
			request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			sendRequest(request);
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			// 受け取った購入状態の通知を確認済みにする
			ArrayList<String> notifyIds = new ArrayList<String>();
			try {
				// Any exception while parsing is logged, and the ids gathered before it are still
				// confirmed below.
				JSONArray orders = new JSONObject(intent.getStringExtra("inapp_signed_data")).optJSONArray("orders");
				for (int i = 0; orders != null && i < orders.length(); i++) {
					String notifyId = orders.getJSONObject(i).optString("notificationId", null);
					if (notifyId != null) {
						notifyIds.add(notifyId);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "purchase state: " + e.getMessage());
			}
			if (!notifyIds.isEmpty()) {
				Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[0]));
				sendRequest(request);
			}
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1);
			// The code arrives as an ordinal. A missing extra falls back to RESULT_ERROR's
			// ordinal, and an out-of-range value also maps to RESULT_ERROR.
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
					intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal()));
			Log.i(TAG, "request " + requestId + ": " + responseCode);
		}
		// stopSelf with startId stops the service only if no later start has arrived, so
		// overlapping commands are not cut short.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Every request carries the method name, API version 1 and this package's name.
	 */
	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getPackageName());
		return request;
	}

	private Bundle sendRequest(Bundle request) {
		Bundle response = mService.sendBillingRequest(request);
		// A RESPONSE_CODE of 1, for example, is logged as RESULT_USER_CANCELED.
		Log.i(TAG, request.getString("BILLING_REQUEST") + " request " + response.getLong("REQUEST_ID") + ": "
				+ Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
		return response;
	}
}

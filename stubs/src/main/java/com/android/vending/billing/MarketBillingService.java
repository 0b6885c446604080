/*
 * Stand-in for the market's in-app billing service (Google Play), which cannot be had here.
 * It takes billing requests and answers as the market does, by a RESPONSE_CODE broadcast and, for
 * GET_PURCHASE_INFORMATION, a PURCHASE_STATE_CHANGED broadcast carrying the request's nonce. It always answers
 * unpaid: the purchase information it reports holds no orders, and the checkout that REQUEST_PURCHASE hands back
 * (PURCHASE_INTENT) is never paid: sending it brings the app RESULT_USER_CANCELED for that request.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService {

	private static long sNextRequestId = 1;

	private final Context mContext;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	public Bundle sendBillingRequest(Bundle request) {
		final long requestId = sNextRequestId++;
		final String method = request.getString("BILLING_REQUEST");
		final String packageName = request.getString("PACKAGE_NAME");
		final long nonce = request.getLong("NONCE");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(mContext, (int) requestId,
					responseCode(packageName, requestId, 1), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
			return response;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mContext.sendBroadcast(responseCode(packageName, requestId, 0));
				if ("GET_PURCHASE_INFORMATION".equals(method)) {
					Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
					changed.setPackage(packageName);
					changed.putExtra("inapp_signed_data", unpaid(nonce));
					changed.putExtra("inapp_signature", "");
					mContext.sendBroadcast(changed);
				}
			}
		});
		return response;
	}

	private static Intent responseCode(String packageName, long requestId, int responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.setPackage(packageName);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		return intent;
	}

	private static String unpaid(long nonce) {
		try {
			return new JSONObject().put("nonce", nonce).put("orders", new JSONArray()).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

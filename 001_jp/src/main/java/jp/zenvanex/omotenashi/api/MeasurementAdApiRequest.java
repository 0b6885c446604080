/*
 * Reports an ad by its ID and then opens the link the server returns. sendMeasurementAd stores the
 * ID on a new request and calls doSend. buildRequest adds the ID as AD_ID after the base
 * parameters in a UTF-8 form POST to /MeasurementAd, and onRequestSuccess reads the response.
 */
package jp.zenvanex.omotenashi.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementAdApiRequest extends AbstractApiRequest {
	
	private static final String ENDPOINT = "/MeasurementAd";
	private int adId;

	public MeasurementAdApiRequest(Context context) {
		super(context);
	}

	/**
	 * 広告リクエストの送信
	 * @param activity
	 * @param id
	 */
	public static void sendMeasurementAd(Activity activity, int id) {
		MeasurementAdApiRequest req = new MeasurementAdApiRequest(activity);
		// adId is an int field that defaults to 0, so it has to be set before the request is
		// built.
		req.adId = id;
		
		req.doSend();
	}

	@Override
	public void buildRequest() {
		
		request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
		List<NameValuePair> nvps = buildBasicParams();
		
		// Add Params
		nvps.add(new BasicNameValuePair("AD_ID", String.valueOf(adId)));
		
		try {
			((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onRequestSuccess(String result) {
		try {
			// The response must be a JSON object with a string "redirect". A missing key or a
			// non-JSON body ends in a JSONException, and no page is opened.
			JSONObject json = new JSONObject(result);
			String redirectUri = json.getString("redirect");
			OmoteLog.i("omote_sdk", "リダイレクトURI：" + redirectUri);
			// The redirect URI is opened with ACTION_VIEW through the stored context, which is the
			// Activity given to sendMeasurementAd.
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(redirectUri));
			this.context.startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

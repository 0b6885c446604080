/*
 * Fetches smart ads. showAd fills a new request with the type, position and show id and sends it
 * at once, and buildRequest posts those values as form fields along with the basic device
 * parameters. On success the ADS array is turned into AdInfo objects; a background thread then
 * downloads each ad's image and afterwards passes the whole array to the listener.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.image.ImageDownloader;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * スマート広告を取得し、広告画像をキャッシュしてから通知する
 */
public class AdLinkApiRequest extends AbstractApiRequest {
	private static final String ENDPOINT = "/AdLink";

	/**
	 * 広告取得結果のリスナー
	 */
	public interface AdApiListener {
		public void onRequestSuccess(AdInfo[] info);
	}

	private String type;
	private String position;
	private int showId;
	private AdApiListener listener;

	/**
	 * Private so that requests are made only through showAd, which sets every field before
	 * sending.
	 */
	private AdLinkApiRequest(Context context) {
		super(context);
	}

	/**
	 * スマート広告の取得
	 * @param context
	 * @param type 広告の種類
	 * @param position 表示位置
	 * @param showId 表示ID
	 * @param listener 画像キャッシュ後に呼ばれるリスナー
	 */
	public static void showAd(Context context, String type, String position, int showId, AdApiListener listener) {
		AdLinkApiRequest req = new AdLinkApiRequest(context);
		req.type = type;
		req.position = position;
		req.showId = showId;
		req.listener = listener;
		req.doSend();
	}

	@Override
	public void buildRequest() {
		try {
			// If any step throws, the error is only logged, and request is left null or without a
			// body depending on where it stopped.
			request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
			List<NameValuePair> nvps = buildBasicParams();
			nvps.add(new BasicNameValuePair("TYPE", type));
			nvps.add(new BasicNameValuePair("POSITION", position));
			nvps.add(new BasicNameValuePair("SHOW_ID", String.valueOf(showId)));
			((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch(Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}

	@Override
	public void onRequestSuccess(String response) {
		final AdInfo[] infos;
		try {
			// One missing key or wrong type rejects the whole response: nothing is downloaded and
			// the listener is not called. For example, an ADS array of 2 objects gives infos of
			// length 2, and an empty array still reaches the listener as a zero-length array.
			JSONArray ads = new JSONObject(response).getJSONArray("ADS");
			infos = new AdInfo[ads.length()];
			for (int i = 0; i < ads.length(); i++) {
				infos[i] = new AdInfo();
				infos[i].AD_ID = ads.getJSONObject(i).getInt("AD_ID");
				infos[i].URL = ads.getJSONObject(i).getString("URL");
			}
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", "広告の応答が不正です：" + response);
			return;
		}
		// 画像のダウンロードは通信なのでUIスレッドの外で行う
		new Thread(new Runnable() {
			public void run() {
				for (AdInfo info : infos) {
					new ImageDownloader(context, info).startDownload();
				}
				// This runs on the background thread, not the main thread, after the startDownload
				// loop ends; a null listener would throw here.
				listener.onRequestSuccess(infos);
			}
		}).start();
	}
}

/*
 * Billing helpers: reading resultCode from an API response, choosing the environment from
 * BuildConfig.DEBUG and its host name, and a shared static list of product prices.
 */
package jp.co.soltavex.gang2.util;

import java.util.ArrayList;

import jp.co.soltavex.gang2.android.BuildConfig;
import jp.co.soltavex.gang2.android.PurchasePriceDto;

import org.json.JSONObject;

/**
 * 課金処理のユーティリティです。
 */
public class Util {

	// 接続先環境
	public static final int ENV_PRODUCTION = 1;
	public static final int ENV_STAGING = 2;
	public static final int ENV_DEVELOP = 3;

	// アプリが持つ商品価格
	private static final ArrayList<PurchasePriceDto> purchasePriceList = new ArrayList<PurchasePriceDto>();

	/**
	 * 課金反映APIのレスポンス(JSON)から結果コードを取り出します。
	 * @return 結果コード。取り出せない場合はnull
	 */
	public static String getResultJson(String json) {
		// A null argument gives null. Malformed JSON or a missing resultCode is logged with the
		// raw text and also gives null.
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json).getString("resultCode");
		} catch (Exception e) {
			Logger.d("Util", "getResultJson:" + json, e);
			return null;
		}
	}

	/**
	 * Debug builds select ENV_DEVELOP and all other builds ENV_PRODUCTION; this method never
	 * returns ENV_STAGING.
	 */
	public static int getEnvironment() {
		return BuildConfig.DEBUG ? ENV_DEVELOP : ENV_PRODUCTION;
	}

	public static String getHostName(int env) {
		switch (env) {
		case ENV_DEVELOP:
			return "localhost";
		case ENV_STAGING:
			return "stg.gang2.soltavex.co.jp";
		// Any value other than DEVELOP or STAGING, including an unknown number, maps to the
		// production host.
		default:
			return "gang2.soltavex.co.jp";
		}
	}

	/**
	 * Returns the shared list itself, so a change one caller makes is seen by every other caller.
	 */
	public static ArrayList<PurchasePriceDto> getPurchasePriceList() {
		return purchasePriceList;
	}
}

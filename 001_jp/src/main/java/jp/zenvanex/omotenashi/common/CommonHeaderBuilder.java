/*
 * Stamps an outgoing request with shared identification headers. The values come from the default
 * Config, the install ID, the app viewer ID and the package info. ApiTask calls the two-argument
 * form for a first send, using the current time and retry count 0. RetryData calls the full form
 * to resend with the stored event date and the raised retry count. setHeader replaces any existing
 * value, so a request passed through twice keeps one value per name.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * ApiRequestにおける共通の部分に対するデータを生成し、
 * HTTPヘッダにセットするためのクラス。
 *
 */
public class CommonHeaderBuilder {

	/**
	 * HttpClient compares header names regardless of case, so RetryData's lookups of Event-Date
	 * and Retry-Count find the headers set under EVENT_DATE_KEY and RETRY_COUNT_KEY.
	 */
	public static final String APP_ID_KEY = "App-id";
	public static final String SERVER_URL_KEY = "Server-url";
	public static final String APP_SALT_KEY = "App-salt";
	public static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
	public static final String INSTALL_ID_KEY = "Install-id";
	public static final String APP_VERSION_KEY = "App-version";
	public static final String EVENT_DATE_KEY = "Event-date";
	public static final String SDK_VERSION_KEY = "Sdk-version";
	public static final String APP_VIEWER_ID_KEY = "App-viewer-id";
	public static final String RETRY_COUNT_KEY = "Retry-count";
	public static final String APP_OPTIONS_KEY = "App-options";


	public static HttpRequestBase setCommonHeaders(Context context, HttpRequestBase httpRequestBase, String eventDate, int retryCount) {

		// httpRequestBaseがnullの場合，nullを返す
		if (httpRequestBase == null) {
			// A null request comes straight back as null, so callers need no check of their own.
			return null;
		}

		// 日時データ
		// eventDateがnullの場合は現在時刻を使用
		if (eventDate == null) {
			Date date = new Date(System.currentTimeMillis());
			// Formatted in the device's default time zone, as 24-hour time with the pattern shown.
			// The caller passes a stored date instead when resending.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
			eventDate = f.format(date);
		}

		// 設定値の取得
		Config config = ConfigManager.getDefaultConfig(context);

		// 環境モード
		String APP_OPTIONS = config.get("OMOTENASHI_SDK_APP_OPTIONS");
		// replace removes every occurrence, not only a leading one; for example opt_test becomes
		// test.
		if(APP_OPTIONS != null) APP_OPTIONS = APP_OPTIONS.replace("opt_", "");

		// アプリID
		String APP_ID = config.get("OMOTENASHI_SDK_APP_ID");
		// For example, appid_123 becomes 123. CommonQueryStringBuilder strips the same prefix, so
		// the header and the query carry the same ID.
		if(APP_ID != null) APP_ID = APP_ID.replace("appid_", "");

		// アプリ内viewer_id
		String appViewerId = AppViewerIdManager.getInstance(context).getAppViewerId();

		if (appViewerId == null || appViewerId.equals("")) {
			OmoteLog.e("omote_sdk", "アプリ内 viewer_id が空です。");
			// An empty viewer ID is logged as an error, but the request is still built with the
			// header set to the empty string.
			appViewerId = "";
		}

		httpRequestBase.setHeader(APP_ID_KEY, APP_ID);
		httpRequestBase.setHeader(SERVER_URL_KEY, config.get("OMOTENASHI_SDK_SERVER_URL"));
		httpRequestBase.setHeader(APP_SALT_KEY, config.get("OMOTENASHI_SDK_APP_SALT"));

		httpRequestBase.setHeader(ENVIRONMENT_MODE_KEY, APP_OPTIONS);
		httpRequestBase.setHeader(INSTALL_ID_KEY, InstallIdApi.getInstallId(context));
		httpRequestBase.setHeader(APP_VERSION_KEY, getAppVersion(context));
		httpRequestBase.setHeader(EVENT_DATE_KEY, eventDate);
		httpRequestBase.setHeader(SDK_VERSION_KEY, config.get("OMOTENASHI_SDK_VERSION"));
		httpRequestBase.setHeader(APP_VIEWER_ID_KEY, appViewerId);
		httpRequestBase.setHeader(RETRY_COUNT_KEY, String.valueOf(retryCount));

		return httpRequestBase;
	}

	public static HttpRequestBase setCommonHeaders(Context context, HttpRequestBase httpRequestBase) {

		return setCommonHeaders(context, httpRequestBase, null, 0);
	}

	private static String getAppVersion(Context context) {

		String versionName = "";

		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			// The version name of the running package. If the lookup fails, the header gets an
			// empty string.
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}
}

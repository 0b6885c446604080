/*
 * Builds request URIs by joining the server, the endpoint and a form-encoded query. build always
 * ends that query with the common app ID, install ID, event date, retry count and viewer ID pairs.
 * Both buildFullURI forms go through build. The retry count starts at 0, and RetryData later
 * rewrites that text when a request is resent. A malformed URI is logged and returned as null
 * rather than thrown.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * グローバル設定値からArgumentsQueryStringを組み立てるクラス
 *
 * CommonArgumentsはURIクエリストリングとして表現する。
 *
 */
public class CommonQueryStringBuilder {
  public static final String APP_ID_KEY = "APP_ID";
  public static final String INSTALL_ID_KEY = "INSTALL_ID";
  public static final String EVENT_DATE_KEY = "EVENT_DATE";
  public static final String RETRY_COUNT_KEY = "RETRY_COUNT";
  public static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";

  /**
   * 共通のQueryをビルドして，デフォルトパラメータのついたURIを作成する。
   *
   * @param context
   * @param endpoint エンドポイント
   * @param params アプリ側で設定されたエンドポイント固有のパラメータ
   * @return 組み立てられたURI
   */
  public static URI buildFullURI(Context context, String server, String endpoint, List<NameValuePair> params) {
    URI uri = null;

    try {
      // With endpoint "/e" and params [a=b], the result is server + "/e?a=b&APP_ID=...": the
      // caller's pairs come first and the common pairs after.
      uri = new URI(server + endpoint + '?' + CommonQueryStringBuilder.build(context, params));
    } catch (URISyntaxException e) {
      OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。");
      e.printStackTrace();
    }

    return uri;
  }

  /**
   * 共通のQueryをビルドして，デフォルトパラメータのついたURIを作成する。
   *
   * @param context
   * @param endpoint エンドポイント
   * @return 組み立てられたURI
   */
  public static URI buildFullURI(Context context, String server, String endpoint) {
    URI uri = null;

    try {
      // Same as above, but the query holds only the common pairs.
      uri = new URI(server + endpoint + '?' + CommonQueryStringBuilder.build(context, null));
    } catch (URISyntaxException e) {
      OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。");
      e.printStackTrace();
    }

    return uri;
  }

  /**
   * Appends to the caller's list in place instead of copying it.
   */
  private static String build(Context context, List<NameValuePair> params) {

    Config config = ConfigManager.getDefaultConfig(context);

    Date date = new Date(System.currentTimeMillis());
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

    // アプリID
    String APP_ID = config.get("OMOTENASHI_SDK_APP_ID");
    if(APP_ID != null) APP_ID = APP_ID.replace("appid_", "");

    // アプリ内viewer_id (未取得の場合は空文字)
    String appViewerId = AppViewerIdManager.getInstance(context).getAppViewerId();
    // Unlike CommonHeaderBuilder, a missing viewer ID is not logged here; null becomes the empty
    // string.
    if (appViewerId == null) {
      appViewerId = "";
    }

    // パラメータが無い場合は新規リストを作成
    if (params == null) {
      params = new ArrayList<NameValuePair>();
    }

    params.add(new BasicNameValuePair(APP_ID_KEY, APP_ID));
    params.add(new BasicNameValuePair(INSTALL_ID_KEY, InstallIdApi.getInstallId(context)));
    params.add(new BasicNameValuePair(EVENT_DATE_KEY, f.format(date)));
    // Always 0 when first built. RetryData.setRetryCountEncodedInUrl replaces the digits after
    // RETRY_COUNT= when the request is resent.
    params.add(new BasicNameValuePair(RETRY_COUNT_KEY, "0"));
    params.add(new BasicNameValuePair(APP_VIEWER_ID_KEY, appViewerId));

    // Form-encodes names and values as UTF-8 and joins the pairs with &. The space inside the
    // event date becomes +.
    return URLEncodedUtils.format(params, "UTF-8");
  }
}

/*
 * Holds a timed-out POST in a form RetryQueue can store: its URL, body, original event date and
 * retry count. encodeRequest reads these from the request. restoreHttpRequest rebuilds a POST from
 * them with the count raised by one, writing it into both the RETRY_COUNT query value and the
 * Retry-count header, while keeping the first Event-date.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * リトライ時に使用するデータオブジェクトクラス
 *
 */
public class RetryData {

	/** リトライデータのID */
	public long id;

	/** リトライ用URL */
	public String url;

	/** レコード操作時の日時情報 */
	public String event_date;

	/** リクエストボディ */
	public String body;

	/** リトライ数 */
	public int count;

	/**
	 * コンストラクタ
	 *
     * @param id リトライイベントの通番
	 * @param url URL文字列
	 * @param event_date レコード操作時の日時情報
	 * @param body リクエストボディ
	 * @param count リトライ回数
	 */
	public RetryData(long id, String url, String event_date, String body, int count) {
		this.id = id;
		this.url = url;
		this.event_date = event_date;
		this.body = body;
		this.count = count;
	}

	// 引数なしコンストラクタ
	public RetryData() {}

	/**
	 * Event-dateを持ったPOST用のHttpRequestBaseを返す
	 *
	 * @return POST用のHttpRequestBase
	 */
	public HttpRequestBase restoreHttpRequest(Context context) {


		HttpPost httpPost = null;

		try {

			// The pre-increment also changes this object's count, so two calls on one object raise
			// it twice. For example, count 0 gives a URL and header with 1.
			String newUrl = setRetryCountEncodedInUrl(this.url, ++this.count);

			httpPost = new HttpPost(new URI(newUrl));

			StringEntity entity = new StringEntity(this.body);

			httpPost.setEntity(entity);

			// Passing the stored event date keeps the time of the original event instead of the
			// resend time.
			CommonHeaderBuilder.setCommonHeaders(context, httpPost, this.event_date, this.count);

			// Set after the common headers; the stored body is sent again as a form-encoded
			// string.
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			httpPost = null;
		} catch (URISyntaxException e) {

			e.printStackTrace();
			// On either failure the caller gets null instead of a request.
			httpPost = null;
		}

		return httpPost;
	}

	/**
	 * リクエストからリトライデータを取得する
	 *
	 * @param httpPost
	 * @return リトライデータ
	 */
	public static RetryData encodeRequest(HttpPost httpPost) {

		String url = httpPost.getURI().toString();

		// Requires the request to carry the Event-date and Retry-count headers that
		// setCommonHeaders adds; if the header array is empty, indexing it throws.
		String event_date = httpPost.getHeaders("Event-Date")[0].getValue();

		String body = "";

		try {
			// If the body cannot be read it stays the empty string, and the retry data is still
			// built.
			body = EntityUtils.toString(httpPost.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int count = (Integer.valueOf(httpPost.getHeaders("Retry-Count")[0].getValue()));

		RetryData retryData = new RetryData(0, url, event_date, body, count);

		return retryData;

	}

	private String setRetryCountEncodedInUrl(String url, int retryCount) {
		// URL中の「RETRY_COUNT=数字」を新しいリトライ回数に置き換える
		url = url.replaceAll("RETRY_COUNT=\\d+", String.format("RETRY_COUNT=%d", retryCount));
		return url;
	}

}

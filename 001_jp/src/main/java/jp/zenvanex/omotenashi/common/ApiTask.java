/*
 * Runs one API request on an AsyncTask worker. The request builds itself, gets the common headers
 * and is sent with timeouts taken from the config. The response string or exception goes to
 * onPostExecute, which reports it through ResponseCallback on the UI thread. After a successful
 * send, a separate single-thread executor drains up to five entries from the shared RetryQueue. A
 * timed-out request is turned into RetryData and queued when its Retry-Count header is below
 * RetryQueue.MAX_RETRY_COUNT, so the retry counter passes from header to queue and back.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.api.AbstractApiRequest;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * <p><code>ApiTask</code> は、おもてなしのAPIリクエストを実施するためのクラスです。</p>
 *
 * <p><code>ApiTask</code> を用いることで、タイムアウトを捕捉し、リトライ実行をします。</p>
 */
public class ApiTask extends AsyncTask<AbstractApiRequest, Void, Object> {
	/** タイムアウト時にリトライするかどうかのフラグ */
	private boolean retryFlg = true;

	/**
	 * Used only for the first send; each queued retry gets a fresh DefaultHttpClient.
	 */
	private AbstractHttpClient mClient;
	private ResponseCallback mCallback;

	/**
	 * Supplies HTTP_CONNECTION_TIMEOUT and HTTP_SO_TIMEOUT, which are read as integer milliseconds
	 * on every send.
	 */
	private Config config;

	protected Context context;

	public ApiTask(Context con) {
		this(con, new DefaultHttpClient());
	}

	public ApiTask(Context con, boolean rF) {
		this(con, new DefaultHttpClient());
		// Set after the delegating constructor, so it overrides the default of true. It only
		// affects the first send, because retries that time out are re-queued without checking it.
		retryFlg = rF;
	}

	public ApiTask(Context con, AbstractHttpClient client) {
		context = con;
		mClient = client;
		config = ConfigManager.getDefaultConfig(con);
	}

	/**
	 * httpリクエストのレスポンスを返すコールバックを設定する
	 * @param callback 非同期コールバックの設定
	 * @see ResponseCallback
	 */
	public void setResponseCallback(ResponseCallback callback) {
		mCallback = callback;
	}

	/**
	 * 呼び出し側のサービスに対して結果をコールバックする
	 */
	public interface ResponseCallback {

		/**
		 * 正常終了時のコールバック
		 * @param response
		 */
		public void onRequestSuccess(String response);

		/**
		 * エラー発生時のコールバック
		 * @param ioExceptionObj
		 */
		public void onRequestError(Exception ioExceptionObj);
	}

	/**
	 * Never throws; it returns either the response String or the caught Exception. onPostExecute
	 * tells them apart by type, and a null return (request not built) becomes a generic
	 * IOException there.
	 */
	@Override
	protected Object doInBackground(AbstractApiRequest... req) {

		HttpRequestBase request = null;

		try {
			// Only element 0 of the varargs is used, and buildRequest runs before GetRequest.
			req[0].buildRequest();
			request = req[0].GetRequest();

			if (request == null) {
				OmoteLog.e("omote_sdk", "request が null です！");
				return null;
			}

			OmoteLog.i("omote_sdk", "おもてなし通信：" + request.getURI().toString());

			// Adds the headers with Retry-Count 0 and the current time as Event-Date.
			// processTimedOutRequest and RetryData later read these back.
			request = CommonHeaderBuilder.setCommonHeaders(context, request);

			String responseStr = sendPriorRequest(request);

			// Reached only after the first request succeeds, so the retry queue is drained only
			// after a successful send. doInBackground does not wait for the drain to finish.
			sendRetryRequest();

			return responseStr;
		} catch (SocketTimeoutException e) {
			// Both timeout types are caught before the general Exception so that they can be
			// queued for retry. The exception still reaches the callback as an error.
			handleTimeoutException(request);

			return e;
		} catch (ConnectTimeoutException e) {
			handleTimeoutException(request);
			return e;
		} catch (Exception e) {
			OmoteLog.w("omote_sdk", e.toString());
			return e;
		}
	}

	private String sendPriorRequest(HttpRequestBase request) throws ConnectTimeoutException, IOException {
		return sendRequestWithClient(mClient, request);
	}

	private String sendRequestWithClient(AbstractHttpClient client, HttpRequestBase request) throws ConnectTimeoutException, IOException {

		HttpParams params = client.getParams();
		// A missing or non-numeric value makes Integer.valueOf throw NumberFormatException; on the
		// first send, doInBackground catches it as a plain Exception.
		int connectionTimeoutInMillis = Integer.valueOf(config.get("HTTP_CONNECTION_TIMEOUT"));
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutInMillis);

		int soTimeoutInMillis = Integer.valueOf(config.get("HTTP_SO_TIMEOUT"));
		HttpConnectionParams.setSoTimeout(params, soTimeoutInMillis);

		HttpResponse res = client.execute(request);

		BasicResponseHandler handler = new BasicResponseHandler();

		// BasicResponseHandler returns the body as a string and throws HttpResponseException for
		// status 300 and above, so those responses reach the callback as errors.
		String responseStr = handler.handleResponse(res);

		return responseStr;
	}

	private void sendRetryRequest() {
		// A new executor is created on each call so the drain runs off the AsyncTask thread.
		ExecutorService es = Executors.newSingleThreadExecutor();

		es.execute(new Runnable() {
			@Override
			public void run() {

				int numOfProcessed = 0;

				RetryQueue queue = RetryQueue.getInstance(context);

				// リトライキューに溜まっているリクエストを読み，最大5つ処理する
				while (numOfProcessed < 5 && queue.count() != 0) {
					RetryData data = queue.dequeue();
					HttpRequestBase request = data.restoreHttpRequest(context);
					try {
						sendRequestWithClient(new DefaultHttpClient(), request);
					} catch (SocketTimeoutException e) {
						OmoteLog.w("omote_sdk", "API問い合わせ(リトライ分)がタイムアウトしました。");
						// A retry that times out goes back through processTimedOutRequest whatever
						// retryFlg is. The whole drain then stops, leaving the rest of the queue
						// for the next successful send.
						processTimedOutRequest(request);
						e.printStackTrace();
						// タイムアウトはそこでGiveUp
						return;
					} catch (ConnectTimeoutException e) {
						OmoteLog.w("omote_sdk", "API問い合わせ(リトライ分)がタイムアウトしました。");
						processTimedOutRequest(request);
						e.printStackTrace();
						// タイムアウトはそこでGiveUp
						return;
					} catch (IOException e) {
						// Other I/O failures also stop the drain, and this code does not put the
						// request back on the queue.
						e.printStackTrace();
						return;
					}

					numOfProcessed++;

					OmoteLog.d("omote_sdk", "リトライデータを" + numOfProcessed + "個送信しました。");
				}
			}
		});
		// 渡した処理が終われば、スレッドも終わる
		es.shutdown();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread; if no callback is set, the result is discarded.
		if (mCallback != null) {
			if (result instanceof String) {
				mCallback.onRequestSuccess((String) result);
			} else if (result instanceof Exception) {
				mCallback.onRequestError((Exception) result);
			} else {
				mCallback.onRequestError(new IOException(
						"Unknown Error Contacting Host"));
			}
		}
	}

	private void handleTimeoutException(HttpRequestBase request) {
		OmoteLog.w("omote_sdk", "API問い合わせがタイムアウトしました。");

		if (retryFlg) {
			// リトライリクエストの何度目の送信かを確認
			processTimedOutRequest(request);
		} else {
			OmoteLog.w("omote_sdk", "リトライフラグがOFFなのでリトライしません。");
		}
	}

	/**
	 *
	 * タイムアウトしたリクエストにリトライエンコードを付与し、
	 * リトライキューに追加する
	 *
	 * @param request タイムアウトしたリクエスト
	 */
	private void processTimedOutRequest(HttpRequestBase request) {

		// リクエストオブジェクトがnullの場合
		// リトライエンキューを行う処理自体を実行しない
		if (request == null) {
			return;
		}

		// HttpClient matches header names regardless of case, so this finds the Retry-count header
		// set by CommonHeaderBuilder.
		Header[] headers = request.getHeaders("Retry-Count");

		// 「Retry-Count」が一意に定まっていなければ即終了
		if (headers.length != 1) {
			return;
		}

		// リトライ上限を超えていないかを確認
		if (Integer.parseInt(headers[0].getValue()) < RetryQueue.MAX_RETRY_COUNT) {

			RetryQueue queue = RetryQueue.getInstance(context);

			// The cast requires the timed-out request to be an HttpPost, and RetryData rebuilds it
			// as a POST.
			HttpPost post = (HttpPost) request;
			RetryData data = RetryData.encodeRequest(post);
			// A first send carries Retry-Count 0 and is queued with count 0. restoreHttpRequest
			// raises that to 1 before resending, so each timeout moves the request one step closer
			// to MAX_RETRY_COUNT.
			queue.enqueue(data);
		} else {
			OmoteLog.w("omote_sdk", "リトライ上限に達したのでこのリクエストは破棄します。");
			OmoteLog.w("omote_sdk", request.toString());
		}
	}
}

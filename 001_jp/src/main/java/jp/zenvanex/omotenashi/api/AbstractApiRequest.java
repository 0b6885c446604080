/*
 * Base class for Omotenashi API calls. A subclass fills request in buildRequest, usually starting
 * from buildBasicParams. doSend or doSendWaitConversion then runs a new ApiTask on the shared
 * thread pool, passing this object as the task's parameter and registering it as the callback.
 * onRequestSuccess and onRequestError here only log, and subclasses override them to use the
 * result.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.common.ApiTask;
import jp.zenvanex.omotenashi.common.ApiTaskWaitConversion;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * おもてなしAPIリクエストの基底クラス
 */
public abstract class AbstractApiRequest implements ApiTask.ResponseCallback {

	protected Context context;
	protected HttpRequestBase request;
	// おもてなしサーバーのURL（マニフェストの OMOTENASHI_SDK_SERVER_URL）
	protected final String SERVER_URL;

	public AbstractApiRequest(Context context) {
		this.context = context;
		SERVER_URL = ConfigManager.getDefaultConfig(context).get("OMOTENASHI_SDK_SERVER_URL");
	}

	/**
	 * request を組み立てる
	 */
	public abstract void buildRequest();

	/**
	 * Returns the field as it stands; nothing in this class assigns it, so it stays null until a
	 * subclass's buildRequest sets it.
	 */
	public HttpRequestBase GetRequest() {
		return request;
	}

	/**
	 * 全APIに共通の端末パラメータ
	 */
	protected List<NameValuePair> buildBasicParams() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("OS", "Android"));
		nvps.add(new BasicNameValuePair("OS_VERSION", Build.VERSION.RELEASE));
		nvps.add(new BasicNameValuePair("DEVICE", Build.MODEL));
		return nvps;
	}

	/**
	 * すぐに送信する
	 */
	public void doSend() {
		// A new task is made on every call because an AsyncTask can be executed only once.
		execute(new ApiTask(context));
	}

	/**
	 * InstallID及びappViewerIDの取得を待ってから送信する
	 */
	public void doSendWaitConversion() {
		execute(new ApiTaskWaitConversion(context));
	}

	// ID待ちのタスクが他の送信を止めないよう、並列に実行する
	private void execute(ApiTask task) {
		// The callback is set before execution starts, so the task never runs without a receiver
		// for its result.
		task.setResponseCallback(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	@Override
	public void onRequestSuccess(String response) {
		OmoteLog.d("omote_sdk", getClass().getSimpleName() + " 成功：" + response);
	}

	@Override
	public void onRequestError(Exception e) {
		OmoteLog.w("omote_sdk", getClass().getSimpleName() + " 失敗：" + e);
	}
}

/*
 * Holds back the inherited request until both an install ID and an app viewer ID exist, so the
 * headers built later do not carry empty IDs. doInBackground checks both every 50 ms. After 60000
 * ms of waiting it returns an IOException instead of sending, and onPostExecute reports that
 * through onRequestError.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.IOException;

import jp.zenvanex.omotenashi.api.AbstractApiRequest;
import jp.zenvanex.omotenashi.api.LocalInstallIdApi;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;

import org.apache.http.impl.client.AbstractHttpClient;

/**
 * InstallID及びappViewerIDの生成完了を待ってからOmotenashi リクエスト通信を開始する。<br>
 * Omotenashi リクエストのうち、InstallID及びappViewerIDに依存するリクエストは、
 * 必ずこのクラスを利用して通信すること。
 *
 */
public class ApiTaskWaitConversion extends ApiTask {


	/** ID取得完了待ちの経過時間(ms)  */
	private long waitTime = 0;

	/** ID取得完了待ちのインターバル(ms) */
	private long intervalTime = 50;

	/** タイムアウト(ms) */
	private long timeoutTime = 60000;

	/**
	 * @param con Context
	 */
	public ApiTaskWaitConversion(Context con) {
		super(con);
	}

	public ApiTaskWaitConversion(Context con, boolean rF) {
		super(con, rF);
	}

	public ApiTaskWaitConversion(Context con, AbstractHttpClient client) {
		super(con, client);
	}

	@Override
	protected Object doInBackground(AbstractApiRequest... req) {


		waitTime = 0;

		// InstallIDと、appViewerId取得済みかチェック
		while (true) {
			String iid = LocalInstallIdApi.getInstallId(context);
			String vId = AppViewerIdManager.getInstance(context).getAppViewerId();
			// 取得完了していなければ待機し、タイムアウトしたらキャンセル
			if (iid == null || iid.equals("") || vId == null || vId.equals("")) {
				if (waitTime >= timeoutTime){
					return new IOException("InstallIDまたはappViewerIdが見つからないため、おもてなし通信をキャンセルします");
				}else{
					try {
						// An interrupt is ignored but still counts as a full interval, so the
						// limit is reached after 1200 sleeps.
						Thread.sleep(intervalTime);
					} catch (InterruptedException e) {
					}

					// タイムアウトカウント更新
					waitTime += intervalTime;
				}
			} else {
				// InstallIDとappViewerIdが取得済なら抜け出る
				break;
			}
		}

		// Reached only when both IDs are non-empty; the parent then builds and sends the request
		// as usual.
		return super.doInBackground(req);

	}

}

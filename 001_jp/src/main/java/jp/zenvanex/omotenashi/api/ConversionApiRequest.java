/*
 * Sends the install conversion once. sendConversion always stores the app viewer id, then sends
 * only if no earlier success is on record. A successful response writes the server's INSTALL_ID
 * and then sets the status flag, so later calls skip sending.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.id.InstallIdManger;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * CV（インストール）信号を送信し、サーバーが発行したInstall IDを保存する
 */
public class ConversionApiRequest extends AbstractApiRequest {
	private static final String ENDPOINT = "/Conversion";

	private final InstallIdManger iim;

	private ConversionApiRequest(Context context) {
		super(context);
		iim = new SharedPreferencesInstallIdManager(context);
	}

	/**
	 * appViewerIdを保存し、CV信号を送信する（送信済みの場合は送らない）
	 * @param context
	 * @param appViewerId アプリ内viewer_id
	 */
	public static void sendConversion(Context context, String appViewerId) {
		AppViewerIdManager.getInstance(context).setAppViewerId(appViewerId);
		ConversionApiRequest req = new ConversionApiRequest(context);
		// Sending is skipped only when the status is true and a stored id exists. A true status
		// with read() returning null, or a false status, sends again.
		if (req.iim.getStatus() && req.iim.read() != null) {
			OmoteLog.i("omote_sdk", "CV信号は送信済みです。");
			return;
		}
		req.doSend();
	}

	@Override
	public void buildRequest() {
		try {
			request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
			// The body holds only the shared device parameters.
			List<NameValuePair> nvps = buildBasicParams();
			((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch(Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}

	@Override
	public void onRequestSuccess(String response) {
		try {
			String installId = new JSONObject(response).getString("INSTALL_ID");
			// The id is written before the status is set. If the write throws, or INSTALL_ID is
			// missing, the status stays unset and the next sendConversion sends again.
			iim.write(installId);
			iim.writeStatus();
			OmoteLog.i("omote_sdk", "Install ID：" + installId);
		} catch (Exception e) {
			OmoteLog.e("omote_sdk", "CV信号の応答が不正です：" + response);
		}
	}
}

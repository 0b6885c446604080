/*
 * Sends a session POST to /Session whose UTF-8 form body holds only the base parameters from
 * buildBasicParams. sendSession creates the request and starts it with doSendWaitConversion.
 * buildRequest adds no fields of its own, and any exception while building is logged under the
 * "omote_sdk" tag.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

public class SessionApiRequest extends AbstractApiRequest {
	private static final String ENDPOINT = "/Session";

	public SessionApiRequest(Context context) {
		super(context);
	}
	
	/**
	 * Sessionリクエストの送信
	 * @param context
	 */
	public static void sendSession(Context context) {
		// Each call builds a new request object, so no state is kept between sessions.
		SessionApiRequest req = new SessionApiRequest(context);
		// メソッドの呼び出し
		req.doSendWaitConversion();
	}

	@Override
	public void buildRequest() {
		try {
			request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
			List<NameValuePair> nvps = buildBasicParams();

			((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch(Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}
}

/*
 * Sends a lifetime-value measurement as a POST to /MeasurementLTV. Parameters collect in one
 * static map shared by all callers. addParam may be called any number of times beforehand, and
 * then sendLtv adds the LTV ID and calls doSendWaitConversion. buildRequest encodes the map after
 * the base parameters as a UTF-8 form body, then replaces it with an empty map.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class LtvApiRequest extends AbstractApiRequest {
	//=============== 固定値 ===============
	private static final String ENDPOINT = "/MeasurementLTV";
	
	//LTVパラメータ
	public static final String LTV_PARAM_ID = "LTV_PARAM_ID";
	public static final String LTV_PARAM_SKU = "LTV_PARAM_SKU";
	public static final String LTV_PARAM_QUANTITY = "LTV_PARAM_QUANTITY";
	public static final String LTV_PARAM_PRICE = "LTV_PARAM_PRICE";
	public static final String LTV_PARAM_CURRENCTY = "LTV_PARAM_CURRENCY";

	//=============== フィールド ===============
	static Map<String, String> map;
	
	//=============== メソッド ===============
    
	/**
	 * コンストラクタ
	 * @param context
	 */
	private LtvApiRequest(Context context) {
		super(context);
	}
	
	public static void addParam(String key, String value) {
		// Null or empty keys are logged as a warning and ignored. A repeated key overwrites the
		// earlier value.
		if (key == null || key.equals("")) {
			OmoteLog.w("omote_sdk", "パラメータのキーが null または空文字です。");
			return;
		}
		
		if (map == null) {
			map = new ConcurrentHashMap<String, String>();
		}
		
		map.put(key, value);
	}
	
	/**
	 * Ltvリクエストの送信
	 * @param context Context
	 * @param ltvId LTV ID
	 */
	public static void sendLtv(Context context, int ltvId) {
		// The ID goes into the same static map, so it replaces any LTV_PARAM_ID set by an earlier
		// addParam call; for example, ltvId 5 is sent as "5".
		addParam(LTV_PARAM_ID, String.valueOf(ltvId));
		LtvApiRequest req = new LtvApiRequest(context);
		
		// メソッドの呼び出し
		req.doSendWaitConversion();
	}
	
	@Override
	public void buildRequest() {
		try {
			request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
			List<NameValuePair> nvps = buildBasicParams();
			
			// Param
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = map.get(key);
				nvps.add(new BasicNameValuePair(key, val));
			}
			
			((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			// The map is reset only after the entity is set. If an exception is thrown above, the
			// collected parameters remain for the next request.
			map = new ConcurrentHashMap<String, String>();
		} catch(Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}
}

/*
 * Records one measurement event as a POST to the /MeasurementEvent endpoint. sendEvent is the only
 * way to get an instance. It sets the currency, fills a per-request map with all nine event
 * parameters as strings, and then calls the inherited doSendWaitConversion. buildRequest later
 * reads that same map, appends each entry after the base parameters from buildBasicParams, and
 * encodes the whole list as a UTF-8 form body.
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

public class EventApiRequest extends AbstractApiRequest {
	//=============== 固定値 ===============
	private static final String ENDPOINT = "/MeasurementEvent";
	
	//イベントパラメータ
	public static final String EVENT_PARAM_EVENT_ID = "EVENT_ID";
	public static final String EVENT_PARAM_ACTION = "ACTION";
	public static final String EVENT_PARAM_LABEL = "LABEL";
	public static final String EVENT_PARAM_ORDER_ID = "ORDER_ID";
	public static final String EVENT_PARAM_SKU = "SKU";
	public static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";
	public static final String EVENT_PARAM_PRICE = "PRICE";
	public static final String EVENT_PARAM_QUANTITY = "QUANTITY";
	public static final String EVENT_PARAM_CURRENCY = "CURRENCY";
	
	//=============== フィールド ===============
	private Map<String, String> map;
	
	//=============== メソッド ===============
    
	/**
	 * コンストラクタ
	 * @param context
	 */
	private EventApiRequest(Context context) {
		super(context);
	}
	
    
	/**
	 * イベントリクエストの送信
	 * @param context
	 * @param EVENT_ID 
	 * @param ACTION 
	 * @param LABEL 
	 * @param ORDER_ID 
	 * @param SKU 
	 * @param ITEM_NAME 
	 * @param PRICE 
	 * @param QUANTITY 
	 * @param CURRENCY null の場合は JPY
	 */
	public static void sendEvent(Context context,
			int EVENT_ID,
			String ACTION,
			String LABEL,
			String ORDER_ID,
			String SKU,
			String ITEM_NAME,
			double PRICE,
			int QUANTITY,
			String CURRENCY
			) {
		// A null currency becomes "JPY". Any other value, including an empty string, is sent
		// unchanged.
		String currency = CURRENCY;
		if (currency == null) {
			 currency = "JPY";
		}
		
		EventApiRequest req = new EventApiRequest(context);
		// Each call gets a fresh map, so parameters from one event never carry over into another.
		req.map = new ConcurrentHashMap<String, String>();
		
		// params
		putOption(req.map, EVENT_PARAM_EVENT_ID, String.valueOf(EVENT_ID));
		putOption(req.map, EVENT_PARAM_ACTION, ACTION);
		putOption(req.map, EVENT_PARAM_LABEL, LABEL);
		putOption(req.map, EVENT_PARAM_ORDER_ID, ORDER_ID);
		putOption(req.map, EVENT_PARAM_SKU, SKU);
		putOption(req.map, EVENT_PARAM_ITEM_NAME, ITEM_NAME);
		// Numbers are sent in Java's default text form: PRICE 1200.5 becomes "1200.5", PRICE 0
		// becomes "0.0" and QUANTITY 3 becomes "3".
		putOption(req.map, EVENT_PARAM_PRICE, String.valueOf(PRICE));
		putOption(req.map, EVENT_PARAM_QUANTITY, String.valueOf(QUANTITY));
		putOption(req.map, EVENT_PARAM_CURRENCY, currency);
		
		// メソッドの呼び出し
		req.doSendWaitConversion();
	}
	
	
	/**
	 * MapにNullチェック付きでputするメソッド
	 * @param map 対象のMapオブジェクトインスタンス
	 * @param key 対象Keyを特定するための文字列オブジェクトインスタンス
	 * @param value 対象のValue
	 */
	private static void putOption(Map<String, String> map, String key, String value) {
		// ConcurrentHashMap rejects null values, so a missing value is stored as an empty string.
		// As a result, all nine keys are always present in the form body.
		if (value == null) {
			map.put(key, "");
		} else {
			map.put(key, value);
		}
	}

	
	@Override
	public void buildRequest() {
		try {
			request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
			List<NameValuePair> nvps = buildBasicParams();

			
			// Option
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = map.get(key);
				nvps.add(new BasicNameValuePair(key, val));
			}
			
			((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

		} catch(Exception e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
	}
}

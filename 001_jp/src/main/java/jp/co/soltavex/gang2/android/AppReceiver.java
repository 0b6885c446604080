/*
 * Receives in-app billing broadcasts and forwards each one to AppService, and for purchase-state
 * changes also applies the purchase locally. When Security accepts the nonce, a dedicated
 * background thread stores the first order, posts it to a billing reflection API, and on a success
 * code checks the developer payload before calling chaos.paymentCompletion and marking the order
 * complete. A connection error or a non-success code hands the order to RetryCallApi, which
 * re-posts the same call every second until it succeeds. CALL_RETRY_FLG and purchasePriceList are
 * static and shared by every receiver instance and every retry loop.
 */
package jp.co.soltavex.gang2.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

import jp.co.soltavex.gang2.android.dao.OrderDao;
import jp.co.soltavex.gang2.util.Logger;
import jp.co.soltavex.gang2.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppReceiver extends BroadcastReceiver {
    private static final String TAG = "AppReceiver";
    /**
     * Price cache filled lazily on the first sendCaSpConnect call and then reused; being static,
     * it outlives the receiver object that loaded it.
     */
    public static ArrayList<PurchasePriceDto> purchasePriceList;
    /**
     * Set to true whenever a retry loop is started or runs again, and set back to false after a
     * payment has been applied, either directly in requestWebApi or from a retry runnable.
     */
    public static boolean CALL_RETRY_FLG = false;
    private static Handler sApiHandler;

    /**
     * Creates the background thread on first use and returns the same Handler afterwards;
     * synchronized so two first callers cannot start two threads. Nothing here quits the thread,
     * so every posted API call runs one at a time on this single looper, in posting order.
     */
    private static synchronized Handler apiHandler() {
        if (sApiHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            sApiHandler = new Handler(thread.getLooper());
        }
        return sApiHandler;
    }

    /**
     * Puts a StrictMode policy on the calling thread that detects every violation but only logs
     * it. Thread policies are per thread, so the API thread behind apiHandler is not affected.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void apiChk() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .build());
    }

    /**
     * Any non-zero "isGoldSale" gives true, for example {"isGoldSale":1} gives true and
     * {"isGoldSale":0} gives false. Null input, malformed JSON, a missing key or a non-integer
     * value throws inside the try, and the swallowed exception leaves the result false.
     */
    private static boolean IsResponseGoldSale(String jsonStr) {
        boolean result = false;

        try{
        	JSONObject topJ = new JSONObject(jsonStr);

            int ret = topJ.getInt("isGoldSale");

        	if( ret != 0 ){ result = true; }
        } catch( Exception e )
        { /* 何もしない */ }
        
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// StrictMode first appears in API 9 (GINGERBREAD), and this check installs the policy only
    	// on API 10 and later.
    	if(Build.VERSION.SDK_INT > 9 ){
    		apiChk();
    	}

    	final String action = intent.getAction();
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData  = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");

            // AppService receives the signed data before the local nonce check, so it is forwarded
            // even when the rest of this branch does nothing.
            this.purchaseStateChanged(context, signedData, signature);

            Logger.d("----- 課金完了-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            Logger.d("----- 課金完了：signedData-----", "kakin.完了:" + signedData);
            Logger.d("----- 課金完了：signature-----", "kakin.完了" + signature);
            Logger.d("----- 課金完了-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

            try {
                // Null signedData, a missing "nonce" or a non-numeric nonce throws here, and the
                // empty catch below then skips the API call without logging anything.
                JSONObject json = new JSONObject(signedData);
                String nonce = json.getString("nonce");
                boolean nonceChk = Security.isNonceKnown( Long.parseLong(nonce) );
                // The reflection API is called only when Security reports the nonce as one it
                // issued.
                if (nonceChk) {

                	new PurchaseVerify();
            		Logger.d("----- requestWebApi-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" );
            		// 課金反映APIの通信（と再送）はメインスレッドを止めないよう、専用のスレッドで行う
            		apiHandler().post(new Runnable() {
            			@Override
            			public void run() {
            				// This runs on the apiHandler thread, so the RetryCallApi created
            				// inside requestWebApi gets a Handler bound to that thread's looper,
            				// and its retries run there too.
            				requestWebApi(context, signature, signedData);
            			}
            		});
            		Logger.d("----- requestWebApi-----", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@" );
                }
            } catch (Exception e) {
            }
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notifyId  = intent.getStringExtra("notification_id");
            if (Consts.DEBUG) {
                Log.i(TAG, "notifyId: " + notifyId);
            }
            // The notification id is only logged in debug builds; it is then passed to AppService
            // unchanged.
            notify(context, notifyId);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request id defaults to -1 and a missing response code to the ordinal of
            // RESULT_ERROR, so absent extras are treated as an error for an unknown request.
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
            if ( AppService.PURCHASE_REQUEST_ID == requestId ) {
            	//購入OK
                if (responseCodeIndex == 0) {

                    
                } else if( Consts.ResponseCode.valueOf(responseCodeIndex) == Consts.ResponseCode.RESULT_USER_CANCELED) {

                } else {
                	//購入NG

                }
            }
            if(Consts.ResponseCode.valueOf(responseCodeIndex) == Consts.ResponseCode.RESULT_USER_CANCELED) {
            }
            // Every response code is forwarded to AppService whether or not it matches the current
            // purchase request.
            checkResponseCode(context, requestId, responseCodeIndex);
        } else {
            Log.w(TAG, "unexpected action: " + action);
        }
    }

    /**
     * Synchronized on this receiver instance; it only packs both extras into a service Intent
     * aimed at AppService.
     */
    private synchronized void purchaseStateChanged(Context context, String signedData, String signature) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        intent.setClass(context, AppService.class);
        intent.putExtra("inapp_signed_data", signedData);
        intent.putExtra("inapp_signature", signature);
        context.startService(intent);
    }

    /**
     * 課金反映APIを呼び出し、結果に応じて課金を反映、または再送を行う.
     * @param context コンテキスト
     * @param signature 署名
     * @param signedData 署名付きデータ
     */
	public synchronized void requestWebApi(Context context, String signature, String signedData) {
        // Synchronized on the receiver instance that owns it. A missing "nonce", "orders" or any
        // order field throws a JSONException, which the outer catch logs before returning.
        try {
            JSONObject json = new JSONObject(signedData);
            String nonce = json.getString("nonce");
            JSONArray jsonArray = json.getJSONArray("orders");

            if (jsonArray == null || jsonArray.length() <= 0 || (nonce == null || "".equals(nonce)) ) {
                return;
            }

            // Only the first order is handled; any further orders in the same signed data are
            // ignored.
            json = jsonArray.getJSONObject(0);
            String orderId = json.getString("orderId");
            String purchaseState = json.getString("purchaseState");
            String productId = json.getString("productId");
            String packageName = json.getString("packageName");
            String devpayload = json.getString("developerPayload");	//デベロッパスぺイロードの取得

            // Orders whose packageName differs from this app's package are dropped without a
            // message or a stored record.
            if (packageName.equals(context.getPackageName())) {

            	// Only a purchaseState of exactly "0" is applied. Any other value shows a short
            	// toast and logs the state, and nothing is stored.
            	if("0".equals(purchaseState)) {
                    	OrderDao dao = new OrderDao();
                        OrderDto orderDto = new OrderDto();
                        orderDto.orderId = orderId;
                        orderDto.productId = productId;
                        orderDto.signature = signature;
                        orderDto.signedData = signedData;
                        // The order is recorded before the network call, so a record exists even
                        // if the call fails or the process stops; updateOrderComplete changes its
                        // status later.
                        dao.insertOrder(context, orderDto);

                        HashMap<String, String> resultMap = callBillingReflectionApi(context, signature, signedData, orderId, productId);
                    	// A connection error skips the success check entirely and starts a retry
                    	// loop with the same order and payload.
                    	if ( resultMap.containsKey("connection_error_key") && resultMap.get("connection_error_key") != null) {
                    		RetryCallApi retryCallClass = new RetryCallApi();

                    		retryCallClass.retryReflactionApi(orderDto, context, devpayload);

                    		//connect retry exec
                    		CALL_RETRY_FLG = true;
                    	} else {
                    		String jsonResult = resultMap.get("json_result_key");
                    		String resultCode = Util.getResultJson(jsonResult);

                        	// "200" and "100" are both accepted as success codes, read from the
                        	// response JSON by Util.getResultJson.
                        	if ( resultCode != null && ! "".equals(resultCode) && ("200".equals(resultCode) || "100".equals(resultCode)) ) {

		                        boolean bdevpay_check = false;
		               	        // Compares the payload string with each list entry rendered as
		               	        // text. For example, payload "42" against [17, 42] matches at i=1
		               	        // and leaves [17]. Removing the match means the same payload
		               	        // cannot be applied twice, and the break stops the loop before the
		               	        // shifted indexes matter. Integer.valueOf in the log line needs a
		               	        // numeric payload, or a NumberFormatException reaches the outer
		               	        // catch.
		               	        for ( int i=0; i < chaos.DevPayLoad_List.size(); i++)
		               	        {
		               		       Logger.d("---purchase send devpay info---", "send0"+i+":"+String.valueOf(chaos.DevPayLoad_List.get(i)));
		               		       Logger.d("---purchase send devpay info---", "get response devpayload:"+Integer.valueOf(devpayload));
		               	        
		               		       if(devpayload.equals(Integer.toString(chaos.DevPayLoad_List.get(i)))){
		               		    	   bdevpay_check = true;
		               		    	   chaos.DevPayLoad_List.remove(i);
		               		    	   Logger.d("----purchase devloperPayload check----", "find devpayload!!");
		               		    	   break;
		               		       }
		               	        }
	           	            
		               	        // With no matching payload (including an empty list), the method
		               	        // returns without applying the payment or completing the order,
		               	        // and no retry is scheduled.
		               	        if(bdevpay_check == false){
                                   Logger.d("----purchase devloperPayload check----", "illegal devpayload!!");
		               	        	return;
		               	        }

		                        // まず、JSONから、"isGoldSale"の値を読み込む
                                boolean isGoldSale = false;
                                isGoldSale = IsResponseGoldSale(jsonResult);

                                Logger.d("AppReceiver", "kakin ok");
                                Logger.d("---------- 課金反映--------------", "---------- 課金反映--------------");
                           	    // The item is granted before the order is marked complete, so the
                           	    // stored status changes only after paymentCompletion has returned.
                           	    chaos.paymentCompletion(productId, isGoldSale);  //課金反映メソッド
                           	    Logger.d("---------- 課金反映--------------", "---------- 課金反映--------------");

		                        dao.updateOrderComplete(context,orderId);// ステータスを完了に変更

		                        // Wrapped in its own try so a failure in the price lookup cannot
		                        // reach the outer catch after the order is already complete.
		                        try {
		                        	sendCaSpConnect(context, productId);
		                        } catch( Exception e )
		                        {
		                        	e.printStackTrace();
		                        }

		                        CALL_RETRY_FLG = false;
		                    } else {
		                    	// A "500" code and every other non-success code both start the
		                    	// same one-second retry loop; only the log line differs.
		                    	if ( "500".equals(resultCode) ) {
		                            Logger.d("AppReceiver", "kakin NG");

	                        		RetryCallApi retryCallClass = new RetryCallApi();
	                        		retryCallClass.retryReflactionApi(orderDto, context, devpayload);
	                        		CALL_RETRY_FLG = true;
			                    }else{
			                    	RetryCallApi retryCallClass = new RetryCallApi();
		                    		retryCallClass.retryReflactionApi(orderDto, context, devpayload);
		                    		CALL_RETRY_FLG = true;
			                    }
		             	    }
		                }
            	}else {
            		final String message = "課金処理が取り消されました。";
            		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    Logger.d("AppReceiver:purchase end NG", "purchaseState:" + purchaseState);
            	}
            }
        } catch (Exception e) {
            Log.e(TAG, getClass().getSimpleName(), e);
        }
    }

    //購入データ検証APIの呼び出し
	private HashMap<String, String> callVerifyApi(Context context, String singnedData, String signature) {
        Logger.d("AppReceiver", "---- verify api start ----");
		Logger.d("AppReceiver", "sData:" + singnedData);
        Logger.d("AppReceiver", "sig:" + signature);

        HashMap<String, String> resultMap = new HashMap<String, String>();

        int env = Util.getEnvironment();
        StringBuilder builder = new StringBuilder();
        if (3 == env) {
            builder.append("http://");
        } else {
            builder.append("https://");
        }
        builder.append(Util.getHostName(env));
        builder.append("/api/kakin/androidVerify");

        HttpURLConnection cn = null;
        InputStreamReader is = null;
        BufferedReader br = null;
        PrintStream ps = null;
        OutputStream os = null;
        URL url = null;

        try {
            url = new URL(builder.toString());
            cn = (HttpURLConnection) url.openConnection();
            cn.setRequestMethod("POST");
            cn.setDoOutput(true);
            cn.setConnectTimeout(30000);
            os = cn.getOutputStream();

            StringBuilder postBuilder = new StringBuilder();
	        postBuilder.append("signature=");
    		postBuilder.append(URLEncoder.encode(signature,"UTF-8") + "&");
	        postBuilder.append("signedData=");
	        postBuilder.append(singnedData);

            Logger.d("AppReceiver", "verify.post:" + postBuilder.toString() );

            ps = new PrintStream(os);
            ps.print(postBuilder.toString());

            int resCode = cn.getResponseCode();
            Logger.d("AppReceiver", "kakin.vel.rCode:" + resCode);

            // Any status outside 200–299 is reported as a connection error and the body is not
            // read.
            if (200 <= resCode && resCode < 300) {
                is = new InputStreamReader(cn.getInputStream());
                br = new BufferedReader(is);

                String l = null;
                StringBuilder jsonBuilder = new StringBuilder();

                while((l = br.readLine()) != null) {
                    jsonBuilder.append(l);
                }

                resultMap.put("json_result_key", jsonBuilder.toString());
                Logger.d("AppReceiver", "kakin.vel.json:" + jsonBuilder.toString() );

            } else {
                resultMap.put("connection_error_key", "connection_error");
            }
        } catch (SocketTimeoutException stex) {
        	Logger.d(TAG, stex.getMessage(), stex);
            resultMap.put("connection_error_key", "connection_error");
        } catch (MalformedURLException muex) {
            Log.e(TAG, muex.getMessage(), muex);
            resultMap.put("connection_error_key", "connection_error");
        } catch (IOException ioex) {
            Log.e(TAG, ioex.getMessage(), ioex);
            resultMap.put("connection_error_key", "connection_error");
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage(), ex);
            resultMap.put("connection_error_key", "connection_error");
        }
        return resultMap;
    }

	/**
	 * 課金反映APIの呼び出し
	 * @param signature, signData
	 * @return コネクションキーもしくは処理成功時にはjsonレスポンスが返却される。jsonレスポンスは呼び出し先にてnullチェックを行うこと
	 */
	private HashMap<String, String>  callBillingReflectionApi(Context context,String signature, String signedData, String orderId, String productId){
		Logger.d("callBillingReflectionApi", "--------------------------------------------------------" );
		Logger.d("AppReceiver", "callBillingReflectionApi() start...." );
		Logger.d("callBillingReflectionApi", "--------------------------------------------------------" );
		HashMap<String, String> resultMap = new HashMap<String, String>();

		HttpURLConnection http_cn = null;
		HttpsURLConnection https_cn = null;
        InputStreamReader is = null;
        BufferedReader br = null;
        PrintStream ps = null;
        OutputStream os = null;

        String uuId = chaos.s_userId;
        Logger.d("AppReceiver","callBillingReflectionApi:uuid:"+uuId);
        StringBuilder builder = new StringBuilder();

		String apiPath = chaos.getapiPathToBilling();
		builder.append(apiPath);

        try {
        	URL url = new URL(builder.toString());

    		if (builder.toString().indexOf("https://") != -1){
				https_cn = (HttpsURLConnection)url.openConnection();
				//post設定
				https_cn.setDoOutput(true);

				// Connect and read timeouts are both 30 seconds; a timeout during the connection
				// or the response becomes a connection error, which starts a retry.
				https_cn.setConnectTimeout(30000);
				https_cn.setReadTimeout(30000);

				//Postのため出力設定
				os = https_cn.getOutputStream();
			}else if(builder.toString().indexOf("http://") != -1){
				http_cn = (HttpURLConnection) url.openConnection();
				http_cn.setDoOutput(true);

				http_cn.setConnectTimeout(30000);
				http_cn.setReadTimeout(30000);
				//Postのため出力設定
				os = http_cn.getOutputStream();
			}

			StringBuilder postBuilder = new StringBuilder();
			//"\"→\\\"
			String conver_postStr = signedData.replace("\"","\\\"");
			String js_funcparam = chaos.getinitRequestParamObjectToBilling(URLEncoder.encode(signature,"UTF-8"),conver_postStr,orderId,productId);

			// The body is "json=" followed by the builder's output, sent as-is without further
			// encoding.
			postBuilder.append("json=");
			postBuilder.append(js_funcparam);

			Logger.d("AppReceiver", "postStr:" + postBuilder.toString() );

			ps = new PrintStream(os);
			ps.print(postBuilder.toString());

			int resCode = 0;
    		if (builder.toString().indexOf("https://") != -1){
    			resCode = https_cn.getResponseCode();
    		}else if(builder.toString().indexOf("http://") != -1){
    			resCode = http_cn.getResponseCode();

			}

			Logger.d("AppReceiver", "resCode is " + resCode);

			// On a 2xx status the chosen connection's input stream is read line by line into a
			// single string stored under "json_result_key".
			if (200 <= resCode && resCode < 300) {
				//result
				is = null;
				if (builder.toString().indexOf("https://") != -1){
					is = new InputStreamReader(https_cn.getInputStream());
				}else if(builder.toString().indexOf("http://") != -1){
					is = new InputStreamReader(http_cn.getInputStream());
                }

			    br = new BufferedReader(is);

			    String l = null;
			    StringBuilder jsonBuilder = new StringBuilder();

			    while ((l = br.readLine()) != null){
			    	jsonBuilder.append(l);
			    }

			    resultMap.put("json_result_key", jsonBuilder.toString());
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------" );
                Logger.d("callBillingReflectionApi", "課金成功" );
			    Logger.d("AppReceiver", "json:" + jsonBuilder.toString() );
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------" );
            } else {
                // 接続失敗時にはコネクションエラーを発行
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------" );
                Logger.d("callBillingReflectionApi", "課金失敗" );
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------" );
                resultMap.put("connection_error_key", "connection_error");
            }
        }catch (SocketTimeoutException stex) {
        	 Logger.d("AppReceiver", stex.getMessage(), stex);
             resultMap.put("connection_error_key", "connection_error");
        } catch (MalformedURLException muex) {
            // URL作成に失敗した場合は致命的なのでログのみ吐いて終了
             Log.e("AppReceiver", muex.getMessage(), muex);
        } catch (IOException ioex) {
            // 入出力関連の失敗（通信等）
             Log.e("AppReceiver", ioex.getMessage(), ioex);
        } finally {
            // ストリーム系は処理されなかった場合に無視できるレベルで例外発生
            try {
        		// Streams are closed on every path; a failure while closing is only logged and
        		// does not change the returned map.
        		if (ps != null) {
        			ps.close();
        		}
        		if (os != null) {
        			os.close();
        		}
        		if (br != null) {
        			br.close();
        		}
            } catch (IOException ioex) {
                 Log.e("AppReceiver", ioex.getMessage());
            }
        }
        return resultMap;
    }

	/**
	 * RetryClass.
	 */
	class RetryCallApi {
		Handler handler = new Handler();
		Runnable runnable = null;

		public void retryReflactionApi(final OrderDto dto, final Context context, final String devpayload) {
			runnable = new Runnable() {
			      @Override
			      public void run() {
			    	  //connect retry exec
			    	  CALL_RETRY_FLG = true;

					  Logger.d("AppReceiver", "retry call...");
					  // Each attempt resends the stored signature and signed data from the
					  // OrderDto, so the request body is the same every time.
					  HashMap<String, String> resultMap = callBillingReflectionApi(context, dto.signature, dto.signedData, dto.orderId, dto.productId);

					  if ( resultMap.containsKey("connection_error_key") && resultMap.get("connection_error_key") != null) {
		    			  // A connection error re-posts this same runnable one second later; there
		    			  // is no attempt counter.
		    			  handler.postDelayed(runnable, 1000);
				      } else {
				    	String jsonResult = resultMap.get("json_result_key");
				      	String resultCode = Util.getResultJson(jsonResult);

				      	if ( resultCode != null && ! "".equals(resultCode) && ("200".equals(resultCode) || "100".equals(resultCode)) ) {

							boolean bdevpay_check = false;
			         	    for ( int i=0; i < chaos.DevPayLoad_List.size(); i++){
			         		    Logger.d("---purchase send devpay info---", "send0"+i+":"+String.valueOf(chaos.DevPayLoad_List.get(i)));
			         		    Logger.d("---purchase send devpay info---", "get response devpayload:"+Integer.valueOf(devpayload));
				             	        
			         		    // Same payload match as in requestWebApi. Once the first
			         		    // successful attempt removes the entry, it cannot match again.
			         		    if(devpayload.equals(Integer.toString(chaos.DevPayLoad_List.get(i)))){
			         		    	bdevpay_check = true;
			         		    	chaos.DevPayLoad_List.remove(i);
			         		    	Logger.d("----purchase devloperPayload check----", "find devpayload!!");
			         		    	break;
			         		    }
			            	    }

			         	    // Returning here without re-posting ends the loop, but the order stays
			         	    // incomplete.
			         	    if(bdevpay_check == false){
			         	    	Logger.d("----purchase devloperPayload check----", "illegal devpayload!!");
			         	    	return;
			         	    }
				          Logger.d("AppReceiver", "runnable OK:"+resultCode);
				          // The gold-sale flag is parsed from the same response that carried the
				          // success code.
				          chaos.paymentCompletion(dto.productId, IsResponseGoldSale(jsonResult));  //課金反映メソッド

			              OrderDao dao = new OrderDao();

             	        	dao.updateOrderComplete(context,dto.orderId);

             	        	// The running runnable is not re-posted, so this only clears any
             	        	// pending copy and drops the handler and runnable references.
             	        	cancelHandler();

             	        	// Broadcasts a page-reload action so that listeners can refresh once a
             	        	// retried purchase is complete.
             	        	screenChane(context);
             	        	
             	        	Toast.makeText(context, "Purchase Complete", Toast.LENGTH_SHORT).show();
             	        
             		        try {
             		        	sendCaSpConnect(context, dto.productId);

             		        } catch( Exception e ) {
             		        	e.printStackTrace();
             		        }
             		               	        
		               	     CALL_RETRY_FLG = false;
		               	     
				      	} else {
				      		if ( "500".equals(resultCode) ) {
				      			Logger.d("AppReceiver", "runnable NG:"+resultCode);
				      			// A "500" code and any other non-success code both wait one second
				      			// and try again.
				      			handler.postDelayed(runnable, 1000);
				      		} else {
								handler.postDelayed(runnable, 1000);
				      		}
				      	}
				      }
			      }
		    };

			//execute
			handler.postDelayed(runnable, 1000);
		}
		
		/**
		 * Safe to call twice: the second call sees the nulled fields and returns early.
		 */
		public void cancelHandler() {
	    	if ( handler == null || runnable == null ) return;
		    handler.removeCallbacks(runnable);
		    handler = null;
		    runnable = null;
	    }
	 }
	
	/**
	 * Schedules a single requestWebApi call one second later, on the looper of the thread that
	 * constructs the instance; any exception from that call is swallowed.
	 */
	class PurchaseVerify {
		Handler handler = new Handler();
		Runnable runnable = null;

		public void callPurcaseVerifyApi(final Context context, final String singnedData, final String signature) {
			runnable = new Runnable() {
			      @Override
			      public void run() {
			    	  try {
			    		  AppReceiver.this.requestWebApi(context,signature,singnedData);
			    	  } catch( Exception e )
			    	  { /* 何もしない */ }
			      }
		    };

			//execute
			handler.postDelayed(runnable, 1000);
		}

		public void cancelHandler() {
	    	if ( handler == null || runnable == null ) return;
		    handler.removeCallbacks(runnable);
		    handler = null;
		    runnable = null;
	    }
	 }

    /**
     * Sends a broadcast with only the LOAD_PAGE action and no extras.
     */
    private void screenChane(Context context){
	   	Intent  intent  = new Intent();
    	intent.setAction("jp.co.soltavex.gangroad.android.LOAD_PAGE");

    	context.sendBroadcast(intent);
    }
    
    /**
     * Forwards the notification id to AppService under its own action string so the service can
     * fetch the purchase information.
     */
    private void notify(Context context, String notifyId) {
        Intent intent = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
        intent.setClass(context, AppService.class);
        intent.putExtra("notification_id", notifyId);
        context.startService(intent);
    }

    /**
     * Forwards the request id and the response-code ordinal to AppService unchanged.
     */
    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        intent.setClass(context, AppService.class);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", responseCodeIndex);
        context.startService(intent);
    }
    

    /**
     * Loads the price list once, then takes the price of the first entry whose productId equals
     * productID, or keeps "" when none matches. Callers wrap this call in try/catch, so an
     * exception here does not undo a completed order.
     */
    private void sendCaSpConnect(Context context, String productID) {
      	if ( purchasePriceList == null ) {
       		purchasePriceList = Util.getPurchasePriceList();
       	}

       	String productPrice = "";
       	for ( PurchasePriceDto purchasePriceDto : purchasePriceList ) {
       		if ( productID.equals(purchasePriceDto.productId) ) {
       			productPrice = purchasePriceDto.price;
       			break;
       		}
       	}
       	LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    }

	/**
	 * Declared native, so the bodies come from a loaded native library. The billing request code
	 * in this class calls the same-named methods on chaos rather than these.
	 */
	public static native String getinitRequestParamObjectToBilling(String signature, String signedData, String orderId, String productId);
	public static native String getapiPathToBilling();

}

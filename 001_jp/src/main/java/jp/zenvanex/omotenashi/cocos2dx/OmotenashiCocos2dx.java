/*
 * Gives native Cocos2d-x code static entry points into the SDK's measurement, ad and push
 * features, each passing the shared Context on to an SDK class. setSharedContext must run before
 * the API calls, since each passes sharedContext on. omoteShowAd and omoteMeasurementAd also need
 * setCocos2dxThreadHandler. The omoteSend... methods, omoteAddParameter and omoteShowAd post their
 * work to the main looper and return at once, while the other calls run on the caller's thread. Ad
 * results go from the main thread to the listener, then through cocosHander onto the GL thread,
 * and then back into native code through nativeAdApiCallback.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.AdLinkApiRequest;
import jp.zenvanex.omotenashi.api.ConversionApiRequest;
import jp.zenvanex.omotenashi.api.EventApiRequest;
import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.api.LtvApiRequest;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;
import jp.zenvanex.omotenashi.api.PushNotificationApi;
import jp.zenvanex.omotenashi.api.SessionApiRequest;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.DisplayUtil;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONObject;

public class OmotenashiCocos2dx {

	// 共通
	private static Context sharedContext = null;
	// Cocos2d-x GL スレッドのハンドラ
	private static Cocos2dxThreadHandler cocosHander = null;

	/**
	 * 共通コンテキスト初期化
	 */
	public static void setSharedContext(Context con) {
		// Kept for the life of the process and passed to every API call below. Logging is set up
		// in the same step, so later OmoteLog calls can rely on it.
		sharedContext = con;

		// ログシステムの初期化
		OmoteLog.init(con);
	}

	/**
	 * Cocos2d-x GL スレッドのハンドラを設定する
	 */
	public static void setCocos2dxThreadHandler(Cocos2dxThreadHandler handler) {
		// omoteShowAd uses it to deliver results and omoteMeasurementAd uses it to get the
		// Activity. While it is null, ad results are logged and dropped.
		cocosHander = handler;
	}

	/**
	 * CV信号送信
	 */
	public static void omoteSendConversion(final String appViewerId) {
		// Posting to the main looper takes the API call off the caller's thread, so this method
		// returns before the request is sent. The other posting methods follow the same pattern.
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				ConversionApiRequest.sendConversion(sharedContext, appViewerId);
			}
		});
	}

	/**
	 * InstallID取得
	 */
	public static String omoteGetInstallId() {
		// Runs synchronously on the calling thread and returns what InstallIdApi reports.
		return InstallIdApi.getInstallId(sharedContext);
	}

	/**
	 * Session送信
	 */
	public static void omoteSendSession() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				SessionApiRequest.sendSession(sharedContext);
			}
		});
	}

	/**
	 * Ltv送信
	 */
	public static void omoteSendLtv(final int cvPoint) {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				LtvApiRequest.sendLtv(sharedContext, cvPoint);
			}
		});
	}

	/**
	 * Ltv パラメータ追加
	 */
	public static void omoteAddParameter(final String key, final String content) {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				// Uses the same main-thread queue as omoteSendLtv. When both are called from one
				// thread, parameters added before a send are handled ahead of it.
				LtvApiRequest.addParam(key, content);
			}
		});
	}

	/**
	 * イベント送信
	 */
	public static void omoteSendEvent(final int eventId, final String action,
			final String label, final String order_id, final String sku,
			final String item_name, final double price, final int quantity,
			final String currency) {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				EventApiRequest.sendEvent(sharedContext, eventId, action,
						label, order_id, sku, item_name, price, quantity,
						currency);
			}
		});
	}

	/**
	 * プッシュ通知からアプリ起動された場合の動作履歴を送信する。
	 * @param id プッシュメッセージのID
	 * @param message プッシュメッセージ
	 * @param extra プッシュ通知の追加情報
	 */
	public static void sendLaunchFromNotification(String id, String message, JSONObject extra) {
		// Unlike the posting methods above, the push calls run directly on the caller's thread.
		PushNotificationApi.sendLaunchFromNotification(sharedContext, id, message, extra);
	}

	/**
	 * GCM接続するための登録IDをサーバーに送信する。
	 * @param registrationId GCMの登録ID
	 */
	public static void sendUidAndToken(String registrationId) {
		PushNotificationApi.sendUidAndToken(sharedContext, registrationId);
	}

	/**
	 * AppViewId文字列削除
	 */
	public static void deleteAppViewerId() {
		AppViewerIdManager.getInstance(sharedContext).deleteAppViewrId();
	}

	/**
	 * 広告バナーの高さを取得する
	 */
	public static int omoteGetAdHeight() {
		int bannerHeight = DisplayUtil.getAdHeight(sharedContext, 100);
		OmoteLog.i("omote_sdk", "bannerHeight:" + bannerHeight);
		return bannerHeight;
	}

	/**
	 * プッシュ通知：Push設定(ON/OFF)をAPI送信する。
	 * @param isEnble Pushの設定フラグ
	 */
	public static void sendIsEnablePush(boolean isEnble) {
		PushNotificationApi.sendIsEnablePush(sharedContext, isEnble);
	}
	
	/**
	 * [Util] ファイルのPATHを取得して返す
	 */
	public static String omoteGetFileFullPath(String fileName){
		
		String fileFullPath = ImageFileCacheManager.getFileFullPath(sharedContext, fileName);
		OmoteLog.i("omote_sdk","java path = " + fileFullPath);

		return fileFullPath;
	}


	/**
	 * スマート広告取得
	 */
	public static void omoteShowAd(final String type, final String position,
			final int showId, final long pointer) {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {			
				// Only the success callback is overridden, and it passes the ad array on
				// untouched.
				AdLinkApiRequest.AdApiListener mAdApiListener = new AdLinkApiRequest.AdApiListener() {
					@Override
					public void onRequestSuccess(final AdInfo[] info) {
						if (cocosHander == null) {
							OmoteLog.e("omote_sdk", "Cocos2d-x GL Thread Handler is null!");
							return;
						}
						// C++ の関数は Cocos2d-x の GL スレッド内で呼び出す
						cocosHander.post(new Runnable() {
							public void run() {
								// ネイティブコールバック
								OmotenashiCocos2dx.nativeAdApiCallback(info, pointer);
							}
						});
					}
				};
				AdLinkApiRequest.showAd(sharedContext, type, position, showId, mAdApiListener);
			}});
	}

	/**
	 * Implemented in native code. Its only call site here runs inside cocosHander.post, on the GL
	 * thread.
	 */
	public static native void nativeAdApiCallback(AdInfo[] info, long pointer);

	/**
	 * スマート広告計測
	 */
	public static void omoteMeasurementAd(final int adId) {
		// Runs on the caller's thread and uses cocosHander directly, so setCocos2dxThreadHandler
		// must have been called first.
		MeasurementAdApiRequest.sendMeasurementAd(cocosHander.getBehindActivity(), adId);
	}
	
	/**
	 * Cocos2d-x スレッドハンドラ インターフェイス
	 */
	public interface Cocos2dxThreadHandler {

		/**
		 * Cocos2d-x スレッドに処理を依頼する
		 */
		public void post(Runnable r);

		/**
		 * GLSurfaceView の親 Activity を取得する
		 */
		public Activity getBehindActivity();
	}
}

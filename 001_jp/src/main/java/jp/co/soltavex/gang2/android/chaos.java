/*
 * Main cocos2d-x activity. onCreate saves itself in a static field and sets up the URL-scheme
 * helper, a full-screen WebView overlay, the Omotenashi SDK, three ad bridges, LINE install
 * tracking and, from Android O, the notification channel. The lifecycle callbacks pass resume,
 * pause and destroy on to the ad bridges. Static methods let native code open URLs and start
 * purchases through AppService, and the native methods hand back the game's API paths and request
 * parameters.
 */
package jp.co.soltavex.gang2.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

import jp.co.soltavex.engine.androidlib.LibUrlSchemeAndroid;
import jp.quatenex.line.freecoins.sdk.LineTracker;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikun.nativead.cocos2dx.AdfurikunNativeAdActivityBridge;
import jp.tjkapp.adfurikun.rectangle.cocos2dx.AdfurikunRectangleActivityBridge;
import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * ゲームのメインアクティビティです。
 * ネイティブ側（cocos2d-x）から呼ばれるJava側の各機能をここで初期化します。
 */
public class chaos extends Cocos2dxActivity {

	// ゲームのユーザーID
	public static String s_userId;
	// 購入要求時のデベロッパーペイロード
	public static ArrayList<Integer> DevPayLoad_List = new ArrayList<Integer>();
	/**
	 * requestPurchase uses this as its Context, so that method must not run before onCreate has
	 * set it.
	 */
	private static chaos s_activity;

	// アドフリくん（インタースティシャル・レクタングル・ネイティブ広告）
	private AdfurikunInterstitialActivityBridge interstitialBridge;
	private AdfurikunRectangleActivityBridge rectangleBridge;
	private AdfurikunNativeAdActivityBridge nativeAdBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_activity = this;
		LibUrlSchemeAndroid.setContext(this);

		// ゲーム画面の上に重ねるWebView用のレイアウト
		RelativeLayout webLayout = new RelativeLayout(this);
		// addContentView puts this layout on top of the content view that is already set instead
		// of replacing it, so the WebView sits above the game.
		addContentView(webLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		WebView.setContext(this);
		WebView.setContentView(webLayout);
		WebView.setWindowManager(getWindowManager());

		// おもてなしSDK
		OmotenashiCocos2dx.setSharedContext(this);
		OmotenashiCocos2dx.setCocos2dxThreadHandler(new OmotenashiCocos2dThreadHandler(this));

		// アドフリくん
		interstitialBridge = new AdfurikunInterstitialActivityBridge(this);
		rectangleBridge = new AdfurikunRectangleActivityBridge(this);
		nativeAdBridge = new AdfurikunNativeAdActivityBridge(this);

		// LINE Free Coins
		LineTracker.startTracker(this);
		LineTracker.getInstance().sendInstallEvent();

		// ローカル通知（ReceivedActivity）のチャンネル
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		interstitialBridge.onResume();
		rectangleBridge.onResume();
		nativeAdBridge.onResume();
	}

	@Override
	protected void onPause() {
		// Pause and destroy run in the reverse order of onResume: the bridges go first and the
		// activity's own handling runs last.
		interstitialBridge.onPause();
		rectangleBridge.onPause();
		nativeAdBridge.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		interstitialBridge.onDestroy();
		rectangleBridge.onDestroy();
		nativeAdBridge.onDestroy();
		LineTracker.stopTracker();
		super.onDestroy();
	}

	/**
	 * 指定されたURLを外部ブラウザで開きます。
	 */
	public static void openUrl(String url) {
		LibUrlSchemeAndroid.openUrlScheme(url);
	}

	/**
	 * 商品の購入を要求します。デベロッパーペイロードを作って控え、AppServiceからマーケットに要求します。
	 */
	public static void requestPurchase(String productId) {
		// Values run from 0 to Integer.MAX_VALUE - 1. The same payload can come up twice, and this
		// class only ever adds to the list.
		int payload = new Random().nextInt(Integer.MAX_VALUE);
		DevPayLoad_List.add(payload);
		Intent intent = new Intent("com.example.dungeons.REQUEST_PURCHASE");
		intent.setClass(s_activity, AppService.class);
		intent.putExtra("product_id", productId);
		intent.putExtra("developer_payload", payload);
		s_activity.startService(intent);
	}

	// 以下、ゲーム（ネイティブ側）だけが持つ値と処理
	public static native void paymentCompletion(String productId, boolean isGoldSale);
	public static native String getapiPath();
	public static native String getinitRequestParamObject();
	public static native String getinitRequestParamWithUseridObject();
	public static native String getIndividualPopupMessage();
	public static native String getapiPathToBilling();
	public static native String getinitRequestParamObjectToBilling(String signature, String signedData, String orderId, String productId);
}

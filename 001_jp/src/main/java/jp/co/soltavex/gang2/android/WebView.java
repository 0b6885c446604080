/*
 * Manages one web overlay held in static fields. The host sets the context, layout and window
 * manager; then displayWebView or displayWebViewTimeline builds the view on the UI thread, adds it
 * to the layout and sizes it. updateURL loads a URL or inline HTML, and setWebViewVisible and
 * removeWebView hide it or tear it down. Link taps go through a WebViewClient: "moveweb:" targets
 * go to chaos.openUrl, "action:" requests are answered with a javascript: callback filled with
 * chaos data, and mail and market links open other apps. URLs that match no rule go to the native
 * WebViewLoadURLHandler.
 */
package jp.co.soltavex.gang2.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import jp.co.soltavex.gang2.util.Logger;

public class WebView {

	private static Context context_;
	private static WindowManager windowManager_;
	/**
	 * Each regex must match the whole URL (String.matches); a match gives a full-height layout in
	 * setLinearParams.
	 */
	private static final  String[] comicViewURLList = new String[] {".*comicViewer.*", ".*chaosbattleinfo.*"};

	/**
	 * Each UI method casts this to Activity for runOnUiThread, so it must be an Activity and must
	 * be set before any display or update call.
	 */
	public static void setContext(Context context) {
		context_ = context;		
	}

	/**
	 * The single live view shared by every method; null before a display call and after
	 * removeWebView.
	 */
	private static android.webkit.WebView webView_;

	/**
	 * Prefix that marks links for chaos.openUrl; its 8 characters are skipped with findResult+8.
	 */
	private static final String movewebString = "moveweb:";

	private static RelativeLayout contentView_;

	public static void setContentView(RelativeLayout view) {
		contentView_ = view;
	}

	public static void setWindowManager(WindowManager windowManager) {
		windowManager_ = windowManager;
	}

	public static native void WebViewLoadURLHandler(String url); 

	/**
	 * Written by setLinearParams or setLinearParamsTimeline and applied by the caller right after
	 * with setLayoutParams.
	 */
	private static RelativeLayout.LayoutParams linearParams_;
	private static final String mailtoString = "mailto:.*";

	/**
	 * Opens the URL in another app with ACTION_VIEW; an ActivityNotFoundException propagates to
	 * the caller.
	 */
	public static void launchUrl(String url) {
		Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context_.startActivity( intent);
	}

	// ページ内のリンク先を開けるアプリがない端末では何もしない
	private static void startActivity(Intent intent) {
		try {
			context_.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.d("webview", "no activity:" + e.getMessage());
		}
	}

	static int x;
	static int y;
	static int width;
	static int height;

	public static void setPosition(int x2, int y2, int width2, int height2){
		Logger.d("Rect", "leftMargin : " + x2 + 
				 		 "topMargin : " + y2 + 
				 		 "width : " + width2 + 
				 		 "height : " + height2);
		x =	x2;
		y =	y2;
		width = width2;
		height = height2;
	}

	/**
	 * Scales the stored rectangle from a 320x560 design space (240 wide in full screen) to the
	 * display, changing the view's existing LayoutParams, so webView_ must exist. Example on
	 * 1080x1920, not full screen, x=0, width=320: widthRate 3.375 gives width 1080. With y=0 and
	 * height=560 the height is (int)(555*3.4286)=1902 minus (int)(56*2.3)=128, giving 1774. With
	 * any other y, topMargin is (int)(192*2.3)=441 and the height stays 1902.
	 */
	public static void setLinearParams(String url, boolean isFullScreen) {

		Display display = windowManager_.getDefaultDisplay();
		int winWidth = display.getWidth();
		int winHeight = display.getHeight();
		double widthRate = winWidth / 320.0;
		double heightRate = winHeight / 560.0;
		
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) webView_.getLayoutParams();
		

		
		if(isFullScreen){
			widthRate = winWidth / 240.0;
		}

		double positionMoving=2.3;

		if(isFullScreen){
			
			positionMoving = 1.4;
		}
		
		linearParams.width = (int) (width * widthRate);
		linearParams.leftMargin = (int) (x  * widthRate);

		// Comic pages skip the y-based rules: top margin 0 and the full display height, keeping
		// the width and left margin set above.
		for ( String checkURL: comicViewURLList) {
			if(url.matches(checkURL)) {
				linearParams.topMargin = 0;
				linearParams.height =  display.getHeight();
				linearParams_ = linearParams;

				return;
			}
		}

		if(y == 0) {
			linearParams.topMargin = y;
			linearParams.height =  (int) ((height - 5) * heightRate) - (int) (height/10 * positionMoving);
		}else{
			linearParams.topMargin = (int) ((winHeight/10)*positionMoving);
			linearParams.height =  (int) 	((height - 5) * heightRate );
		}
		linearParams_ = linearParams;
	}

	/**
	 * Must run before any layout or update call, since those read webView_. setMixedContent runs
	 * right after construction because it reads the new webView_.
	 */
	public static void displayWebView(final int x, final int y, final int width, final int height) {
		Activity activity = (Activity) context_;
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				webView_ = new android.webkit.WebView(context_);
				WebView.setMixedContent(); 
				contentView_.addView(webView_);

				Logger.d("Rect_display", "leftMargin : " + x + 
										 "topMargin : " + y + 
										 "width : " + width + 
										 "height : " + height);
				
				WebView.setPosition(x, y , width , height);
				webView_.setBackgroundColor(Color.argb(0,0,0,0));
				webView_.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView_.setVerticalScrollbarOverlay(true);
				webView_.setVerticalScrollBarEnabled(false);
				webView_.setHorizontalScrollBarEnabled(false);
				webView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webView_.getSettings().setJavaScriptEnabled(true);
				// An empty URL never matches comicViewURLList, so the first layout always takes
				// the y-based branch.
				WebView.setLinearParams("",false);
				webView_.setLayoutParams(linearParams_);
				webView_.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND); 
				webView_.getSettings().setDomStorageEnabled(true);
				webView_.getSettings().setUseWideViewPort(true);
				webView_.getSettings().setLoadWithOverviewMode(true);
				webView_.setHorizontalScrollBarEnabled(false);
				webView_.requestFocus(View.FOCUS_DOWN);
				webView_.setVerticalScrollbarOverlay(true);


				webView_.setLayoutParams(linearParams_);
				webView_.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
						Logger.d("webview", "shouldOverrideUrlLoading called:"+url);
						// Rules are tried in order and the first match wins; returning true keeps
						// the view from loading the URL itself.
						if(url != null) {
							int findResult = url.indexOf(movewebString);
							if(findResult != -1) {
								Logger.d("webview", "shouldOverrideUrlLoading trace......2"+url.substring(findResult+8));
								chaos.openUrl(url.substring(findResult+8));
								return true;
							}else {
								// The parsed Intent is limited to browsable activities, with its
								// component and selector cleared; a parse failure returns false,
								// so the view tries the load itself.
								if (url.startsWith("intent://")) {
									Intent intent;
									try {
										intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
										intent.addCategory(Intent.CATEGORY_BROWSABLE);
										intent.setComponent(null);
										intent.setSelector(null);
										Logger.d("webview", "intent uri:" + intent.toURI());
									}catch(Exception e) {
										Logger.d("webview", "intent:" +e.getMessage());
										return false;
									}
									startActivity(intent);
									return true;
								}
								// Placed before the general http(s) rule so Google Forms links
								// open in another app, not in the view.
								if (url.startsWith("https://docs.google.com/forms")) {
									launchUrl(url);
									return true;
								}

								if(url.indexOf("http://")!= -1 || url.indexOf("https://") != -1) { 
									Logger.d("webview", "shouldOverrideUrlLoading trace......1");
									return false;
								}	else if(url.indexOf("action:initRequestParamsWithUserid") != -1) {
									String apiPath = chaos.getapiPath(); 
									String json = chaos.getinitRequestParamWithUseridObject();
									// The API path is passed as a quoted string and the JSON is
									// inserted raw as an object literal.
									String script = "javascript:initRequestParamsCallback('" + apiPath + "'," + json  + ")";
									Logger.d("test", "Script " + script);
									webView_.loadUrl(script);
									return true;
								}	else if(url.indexOf("action:initRequestParams") != -1) {
									String apiPath = chaos.getapiPath(); 
									String json = chaos.getinitRequestParamObject();
									String script = "javascript:initRequestParamsCallback('" + apiPath + "'," + json  + ")";
									Logger.d("test", "Script " + script);
									webView_.loadUrl(script);
									return true;
								}	else if(url.indexOf("action:initIndividualPopupMessage") != -1) {
									String json = chaos.getIndividualPopupMessage();
									// Here the value is wrapped in double quotes, so the page gets
									// a string, not an object.
									String script = "javascript:initIndividualPopupMessageCallback(" + "\"" + json + "\"" + ")";
									Logger.d("test", "initIndividualPopupMessageCallback " + script);
									webView_.loadUrl(script);
									return true;
								}	else if(url.matches(mailtoString)) {
									Intent intent  = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
									startActivity(intent);
									return true;
								}
								else if(url.indexOf("market://")!= -1){
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
									return true;
								}

								// Unmatched URLs go to native code, and the false return below
								// lets the view load them as well.
								WebViewLoadURLHandler(url);						
							}
						}
						return false;
					}

					@Override
					public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
						// Any SSL error cancels the load; no path lets it go on.
						handler.cancel();

					}

				});

				webView_.setWebChromeClient(new WebChromeClient(){
					@Override
					public boolean onJsAlert(android.webkit.WebView view, String url, String message, final JsResult result)
					{
						new AlertDialog.Builder(context_)
								.setMessage(message)
								.setCancelable(false)
								.setPositiveButton("Close", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
									}
								})
								.show();

						// The alert is answered at once, so page script continues while the dialog
						// is still showing; Close only dismisses it.
						result.cancel();
						return true;
					}
				});



			}
		});
	}

	/**
	 * Unlike setLinearParams, this applies the stored width and height as raw pixels, with no
	 * scaling, and centers the view vertically; the margins are left as they are, and the rates
	 * only feed the log.
	 */
	public static void setLinearParamsTimeline() {
		RelativeLayout.LayoutParams linearParams 
							= (RelativeLayout.LayoutParams) webView_.getLayoutParams();
		
		Display display = windowManager_.getDefaultDisplay();
		int winWidth =		display.getWidth();
		int winHeight = 	display.getHeight();
		double widthRate = 	winWidth  / 320.0;
		double heightRate = winHeight / 560.0;
		
		Logger.d("Rect", 	" winWidth : " 	+ winWidth + 
					   		" winHeight : " + winHeight + 
					   		" widthRate : "	+ widthRate +
					   		" heightRate : "+ heightRate);

		//条痕描画領域の矩形
		Logger.d("Rect", 	" leftMargin : " 	+ x + 
							" topMargin : " 	+ y + 
							" width : " 		+ width + 
							" height : " 		+ height);
		
		
		Logger.d("Rect_ContentView", 	" contentView_.getWidth() : " + contentView_.getWidth() + 
										" contentView_.getHeight() : " + contentView_.getHeight());
		
		
		Logger.d("Rect_linearParams.height", "linearParams.height : " + linearParams.height);
		Logger.d("Rect_linearParams.width", "linearParams.width : " + linearParams.width);
		

		linearParams.height = height ;
		linearParams.width = width;
		
		linearParams.addRule(RelativeLayout.CENTER_VERTICAL );
		
		linearParams_ = linearParams;
	}

	public static void displayWebViewTimeline(final int x, final int y, final int width, final int height) {
		Activity activity = (Activity) context_;
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				webView_ = new android.webkit.WebView(context_);
				WebView.setMixedContent(); 
				contentView_.addView(webView_);

				WebView.x = x;
				WebView.y = y;
				WebView.width = width;
				WebView.height = height + 140;
				
				Logger.d("Rect_HOGE!!", "leftMargin : " + x + 
						 				"topMargin : " +  y + 
						 				"width : " + width + 
						 				"height : " + height);
				
				Logger.d("Rect_webView_First", 
						" webView_.getWidth() : " 	+ webView_.getWidth() + 
						" webView_.getHeight() : " 	+ webView_.getHeight()	);
				
				webView_.setBackgroundColor(Color.argb(0,0,0,0));
				webView_.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView_.setVerticalScrollbarOverlay(true);
				webView_.setVerticalScrollBarEnabled(false);
				webView_.setHorizontalScrollBarEnabled(false);
				webView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webView_.getSettings().setJavaScriptEnabled(true);
				webView_.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND); 
				// The path of the app's private "localstorage" directory becomes the database path
				// when it is not empty.
				String dir = null;
				if (context_.getApplicationContext() != null
					&& context_.getApplicationContext().getDir("localstorage",Context.MODE_PRIVATE)!=null) {
					dir = context_.getApplicationContext().getDir("localstorage",Context.MODE_PRIVATE).getPath();
				}
					webView_.getSettings().setDomStorageEnabled(true);
					if (!dir.isEmpty()) {
						webView_.getSettings().setDatabasePath(dir);
					}
				webView_.getSettings().setUseWideViewPort(true);
				webView_.getSettings().setLoadWithOverviewMode(true);
				webView_.setHorizontalScrollBarEnabled(false);
				webView_.requestFocus(View.FOCUS_DOWN);
				webView_.setVerticalScrollbarOverlay(true);

				
				setLinearParamsTimeline();
				webView_.setLayoutParams(linearParams_);
				
				Logger.d("Rect_webView_Second", 
						" webView_.getWidth() : " 	+ webView_.getWidth() + 
						" webView_.getHeight() : " 	+ webView_.getHeight()	);


				webView_.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
						Logger.d("webview", "shouldOverrideUrlLoading called:"+url);
						if(url != null) {
							int findResult = url.indexOf(movewebString);
							if(findResult != -1) {
								Logger.d("webview", "shouldOverrideUrlLoading trace......2"+url.substring(findResult+8));
								chaos.openUrl(url.substring(findResult+8));
								return true;
							}else {

								if(url.indexOf("http://")!= -1 || url.indexOf("https://") != -1) { 
									Logger.d("webview", "shouldOverrideUrlLoading trace......1");
									return false;
								}else
								if(url.indexOf("action:initRequestParamsWithUserid") != -1) {
									String apiPath = chaos.getapiPath(); 
									String json = chaos.getinitRequestParamWithUseridObject();
									String script = "javascript:initRequestParamsCallback('" + apiPath + "'," + json  + ")";
									Logger.d("test", "Script " + script);
									webView_.loadUrl(script);
									return true;
								}else if(url.indexOf("action:initRequestParams") != -1) {
									String apiPath = chaos.getapiPath(); 
									String json = chaos.getinitRequestParamObject();
									String script = "javascript:initRequestParamsCallback('" + apiPath + "'," + json  + ")";
									Logger.d("test", "Script " + script);
									webView_.loadUrl(script);
									return true;
								}else if(url.matches(mailtoString)) {
									Intent intent  = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
									startActivity(intent);
									return true;
								}else if(url.indexOf("market://")!= -1){
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
									return true;
								}
								
								WebViewLoadURLHandler(url);						
							}
						}
						return false;
					}

					@Override
					public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
						handler.cancel();

					}

				});

				webView_.setWebChromeClient(new WebChromeClient(){
					@Override
					public boolean onJsAlert(android.webkit.WebView view, String url, String message, final JsResult result)
					{
						new AlertDialog.Builder(context_)
								.setMessage(message)
								.setCancelable(false)
								.setPositiveButton("Close", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
									}
								})
								.show();

						result.cancel();
						return true;
					}
				});



			}
		});
	}

	/**
	 * A string containing "</" is loaded as HTML with no base URL and no layout change. Any other
	 * string is treated as a URL, and the layout is recomputed for it before loading.
	 */
	public static void updateURL(final String url, final boolean isFullScreen) {
		Activity activity = (Activity) context_;
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Logger.d("Vincent", "updateURL" + url);
				if(url.indexOf ("</") != -1){
					webView_.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
				}else {
					setLinearParams(url,isFullScreen);
					webView_.setLayoutParams(linearParams_);			
					webView_.loadUrl(url);
				}
			}
		});
	}

	public static void setWebViewVisible(final boolean visible) {
		Logger.d("Vincent", "setWebViewVisible" + visible);
		Activity activity = (Activity) context_;
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// The null check makes calls before display or after removal do nothing.
				if(webView_ != null) {
					if(visible) {
						webView_.setVisibility(android.webkit.WebView.VISIBLE);
					}else {
						webView_.setVisibility(android.webkit.WebView.GONE);
					}
				}
			}
		});
	}

	public static void removeWebView() {
		Logger.d("Vincent", "removeWebView");
		Activity activity = (Activity) context_;
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// The view is removed from the layout, destroyed and cleared, so a later display
				// call starts fresh and a repeat call does nothing.
				if(webView_ != null) {
					contentView_.removeView(webView_);
					webView_.destroy();
					webView_ = null;
				}
			}
		});
	}

	/**
	 * Reads the user agent from the live view or, if none exists, from a temporary view destroyed
	 * right after; creating a WebView requires the UI thread.
	 */
	String getUAString()
	{
		String uastring = "";
		if(webView_ == null)
		{
			webView_ = new android.webkit.WebView(context_);
			uastring = webView_.getSettings().getUserAgentString() ;
			webView_.destroy();
			webView_ = null;
		}
		else
		{
			uastring = webView_.getSettings().getUserAgentString() ;
		}
		return uastring;
	}
	/**
	 * Compatibility mode lets https pages load some http subresources; webView_ must already be
	 * assigned.
	 */
	static void setMixedContent()
	{
		webView_.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
	}
}

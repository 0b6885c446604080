/*
 * Tests the static WebView helpers against the RelativeLayout that chaos adds last to its content
 * view. The first test covers display, URL and HTML loading, visibility and removal. The second
 * covers the link rules of the WebViewClient on both the plain and the timeline view.
 * checkCommonLinks holds the rules both views share, and linkRulesOfBothViews adds those checked
 * only on the plain view.
 */
package jp.co.soltavex.gang2.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(GameTestRunner.class)
public class WebViewTest {

	private chaos activity;
	private RelativeLayout layout;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(chaos.class).setup().get();
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		// The helpers' layout is taken to be the last child of the content view, and shown reads
		// that layout's first child.
		layout = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
	}

	private android.webkit.WebView shown() {
		return (android.webkit.WebView) layout.getChildAt(0);
	}

	@Test
	public void displayUpdateShowHideRemove() {
		WebView.displayWebView(10, 0, 300, 400);
		android.webkit.WebView view = shown();
		assertEquals(1, layout.getChildCount());

		WebView.updateURL("https://example.jp/news", false);
		assertEquals("https://example.jp/news", shadowOf(view).getLastLoadedUrl());
		// Markup text goes through loadDataWithBaseURL rather than being loaded as a URL.
		WebView.updateURL("<html><body>お知らせ</body></html>", false);
		assertEquals("<html><body>お知らせ</body></html>", shadowOf(view).getLastLoadDataWithBaseURL().data);

		WebView.setWebViewVisible(false);
		assertEquals(View.GONE, view.getVisibility());
		WebView.setWebViewVisible(true);
		assertEquals(View.VISIBLE, view.getVisibility());

		WebView.removeWebView();
		assertEquals(0, layout.getChildCount());

		WebView.displayWebViewTimeline(0, 0, 300, 200);
		// The timeline view is asked for height 200 but gets 340, so its height is not the one
		// passed in.
		assertEquals(340, shown().getLayoutParams().height);
		WebView.removeWebView();
	}

	@Test
	public void linkRulesOfBothViews() {
		WebView.displayWebView(0, 0, 320, 560);
		checkCommonLinks(shown());
		android.webkit.WebView view = shown();
		WebViewClient client = shadowOf(view).getWebViewClient();
		ShadowActivity started = shadowOf(activity);

		// An intent link naming a package starts an activity in that package.
		assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example;end"));
		assertEquals("com.example", started.getNextStartedActivity().getPackage());
		// a page's intent link opens only what a browser may open, never a named screen of the app
		assertTrue(client.shouldOverrideUrlLoading(view,
				"intent://open#Intent;scheme=gang2;component=jp.co.soltavex.gang2.android/.DialogActivity;end"));
		Intent link = started.getNextStartedActivity();
		// The named component is dropped from the started intent and CATEGORY_BROWSABLE is added.
		assertNull(link.getComponent());
		assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue(client.shouldOverrideUrlLoading(view, "https://docs.google.com/forms/d/abc"));
		assertEquals("https://docs.google.com/forms/d/abc", started.getNextStartedActivity().getDataString());
		// This action makes the view load a javascript: callback carrying the popup id popup-1.
		assertTrue(client.shouldOverrideUrlLoading(view, "action:initIndividualPopupMessage"));
		assertEquals("javascript:initIndividualPopupMessageCallback(\"popup-1\")", shadowOf(view).getLastLoadedUrl());
		WebView.removeWebView();

		WebView.displayWebViewTimeline(0, 0, 320, 300);
		checkCommonLinks(shown());
	}

	/**
	 * Each link is checked by calling the client's shouldOverrideUrlLoading directly, then reading
	 * what the activity started or the view loaded. A return of true means the client handled the
	 * link itself.
	 */
	private void checkCommonLinks(android.webkit.WebView view) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		ShadowWebView shadow = shadowOf(view);
		ShadowActivity started = shadowOf(activity);

		// A moveweb: link opens the URL after the prefix in an external ACTION_VIEW activity.
		assertTrue(client.shouldOverrideUrlLoading(view, "moveweb:https://example.jp/shop"));
		Intent browser = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.jp/shop", browser.getDataString());

		// Plain page links stay in the view: false is returned and nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.jp/next"));
		assertNull(started.getNextStartedActivity());

		// Both init actions load a callback with the API base and a JSON object, and only the
		// WithUserid form adds the user id.
		assertTrue(client.shouldOverrideUrlLoading(view, "action:initRequestParamsWithUserid"));
		assertEquals("javascript:initRequestParamsCallback('http://localhost:18931/api',"
				+ "{\"version\":\"7.46.0\",\"userId\":\"u-1\"})", shadow.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(view, "action:initRequestParams"));
		assertEquals("javascript:initRequestParamsCallback('http://localhost:18931/api',{\"version\":\"7.46.0\"})",
				shadow.getLastLoadedUrl());

		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@example.jp"));
		assertEquals(Intent.ACTION_SENDTO, started.getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=jp.co.soltavex.gang2.android"));
		assertEquals("market://details?id=jp.co.soltavex.gang2.android", started.getNextStartedActivity().getDataString());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped only around the call and restored in finally, so a failing call
		// cannot leave it redirected.
		System.setOut(new PrintStream(printed, true));
		try {
			assertFalse(client.shouldOverrideUrlLoading(view, "gang2:close"));
		} finally {
			System.setOut(out);
		}
		// gang2: links are not overridden; the handler prints them and starts nothing.
		assertTrue(printed.toString().startsWith("WebView.WebViewLoadURLHandler(gang2:close) ["));
		assertNull(started.getNextStartedActivity());
	}
}

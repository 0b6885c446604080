/*
 * Tests the OmotenashiCocos2dx static API against a local OmotenashiServer that listens at the
 * SDK's configured server URL and records each request's path, query, form and headers. received
 * polls until a request with the given path carries the key and value in its query or form, and
 * count counts requests by path. newProcess clears RetryQueue's static singleton and helper
 * fields, so the next getInstance opens the queue again as a new process would. Each test starts a
 * new server and game activity, and stops the server afterwards.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import static org.junit.Assert.*;
import static jp.co.soltavex.gang2.android.GameTestRunner.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jp.co.soltavex.gang2.android.GameTestRunner;
import jp.co.soltavex.gang2.android.chaos;
import jp.co.soltavex.gang2.stub.OmotenashiServer;
import jp.zenvanex.omotenashi.common.RetryData;
import jp.zenvanex.omotenashi.common.RetryQueue;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.Hash;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameTestRunner.class)
public class OmotenashiCocos2dxTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private String base;
	private OmotenashiServer server;
	private chaos activity;

	@Before
	public void setUp() throws Exception {
		// The server is started at the URL from the SDK's default config, so the SDK's requests
		// reach it without changing any setting.
		base = ConfigManager.getDefaultConfig(app).get("OMOTENASHI_SDK_SERVER_URL");
		server = new OmotenashiServer(base).start();
		activity = Robolectric.buildActivity(chaos.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private OmotenashiServer.Request received(String path, String key, String value) throws InterruptedException {
		// A one-item array holds the match, because the lambda cannot assign a local variable.
		OmotenashiServer.Request[] found = new OmotenashiServer.Request[1];
		await(() -> {
			for (OmotenashiServer.Request r : server.requests()) {
				Map<String, String> all = new HashMap<String, String>(r.query);
				// Form values overwrite query values under the same key, so a parameter is found
				// whichever way the SDK sent it.
				all.putAll(r.form);
				if (r.path.equals(path) && value.equals(all.get(key))) {
					found[0] = r;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private long count(String path) {
		return server.requests().stream().filter(r -> r.path.equals(path)).count();
	}

	/** Forgets the retry queue that this process opened, as a new process starts without it. */
	private static void newProcess() throws Exception {
		// Both static fields are cleared; clearing only one would leave the old queue reachable
		// through the other.
		for (String name : new String[] { "singleton", "helper" }) {
			Field field = RetryQueue.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void measurementsWaitForConversionThenCarryTheIds() throws Exception {
		// as on today's platforms, which refuse world-readable preferences to the apps that target them
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM;
		// Before any conversion there is no install ID, so a session request sends nothing; the
		// idle and the 300 ms sleep give it time to prove that.
		OmotenashiCocos2dx.omoteSendSession();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals(0, count("/Session"));

		// Conversion produces the install ID. The session is then sent carrying that ID and the
		// viewer ID, and its headers show a first try with retry-count 0.
		OmotenashiCocos2dx.omoteSendConversion("viewer-1");
		await(() -> OmotenashiCocos2dx.omoteGetInstallId() != null);
		String installId = OmotenashiCocos2dx.omoteGetInstallId();
		OmotenashiServer.Request session = received("/Session", "INSTALL_ID", installId);
		assertEquals("viewer-1", session.query.get("APP_VIEWER_ID"));
		assertEquals("1001", session.headers.get("app-id"));
		assertEquals("dev", session.headers.get("environment-mode"));
		assertEquals(installId, session.headers.get("install-id"));
		assertEquals("7.46.0", session.headers.get("app-version"));
		assertEquals("0", session.headers.get("retry-count"));

		OmotenashiCocos2dx.omoteAddParameter("LTV_PARAM_SKU", "gem_10");
		// A parameter added before sendLtv goes out in that LTV request's form.
		OmotenashiCocos2dx.omoteSendLtv(3);
		assertEquals("gem_10", received("/MeasurementLTV", "LTV_PARAM_ID", "3").form.get("LTV_PARAM_SKU"));
		// With the last argument null, the event is sent with CURRENCY set to JPY.
		OmotenashiCocos2dx.omoteSendEvent(5, "buy", "shop", "GPA.1", "gem_10", "Gem", 120.0, 1, null);
		assertEquals("JPY", received("/MeasurementEvent", "EVENT_ID", "5").form.get("CURRENCY"));

		// push events: the two that need the push user ID send nothing without it
		OmotenashiCocos2dx.sendLaunchFromNotification("m-1", "hello", new JSONObject().put("k", "v"));
		OmotenashiCocos2dx.sendUidAndToken("reg-1");
		OmotenashiCocos2dx.sendIsEnablePush(true);
		OmotenashiServer.Request launch = received("/MeasurementEvent", "EVENT_ID", "10001");
		assertEquals("m-1", launch.form.get("LABEL"));
		assertEquals("{\"k\":\"v\"}", launch.form.get("SKU"));
		assertEquals("hello", launch.form.get("ITEM_NAME"));
		app.getSharedPreferences("com_unicon_ltd_konect_sdk_push", Context.MODE_PRIVATE).edit()
				.putString("userId", "push-user").commit();
		OmotenashiCocos2dx.sendUidAndToken("reg-1");
		OmotenashiCocos2dx.sendIsEnablePush(false);
		// With the push user ID now stored, the token event 10002 and the push-off event 10003 are
		// sent. The earlier calls made before the ID existed sent nothing, so the total of 4 is
		// events 5, 10001, 10002 and 10003.
		assertEquals("reg-1", received("/MeasurementEvent", "EVENT_ID", "10002").form.get("ITEM_NAME"));
		assertEquals("OFF", received("/MeasurementEvent", "EVENT_ID", "10003").form.get("ITEM_NAME"));
		assertEquals(4, count("/MeasurementEvent"));

		OmotenashiCocos2dx.deleteAppViewerId();
		// Deleting the viewer ID leaves an empty string, not null.
		assertEquals("", AppViewerIdManager.getInstance(app).getAppViewerId());
	}

	@Test
	public void smartAdsCachedCalledBackAndMeasured() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// Output is captured only until the callback is printed; finally restores it even when
		// await times out.
		try {
			OmotenashiCocos2dx.omoteShowAd("banner", "top", 3, 77L);
			await(() -> printed.toString().contains("nativeAdApiCallback"));
		} finally {
			System.setOut(out);
		}
		// The callback lists each ad ID with its image URL and passes back the 77 given to
		// omoteShowAd.
		assertEquals("OmotenashiCocos2dx.nativeAdApiCallback([1 " + base + "/images/1.png, 2 " + base + "/images/2.png], 77) [GLThread]",
				printed.toString().trim());
		assertEquals("top", received("/AdLink", "TYPE", "banner").form.get("POSITION"));
		String url = base + "/images/2.png";
		String path = OmotenashiCocos2dx.omoteGetFileFullPath(url);
		// Images are cached under the MD5 of their URL.
		assertTrue(path.endsWith("/" + Hash.string2MD5(url)));
		assertTrue(new File(path).isFile());
		assertEquals(50, OmotenashiCocos2dx.omoteGetAdHeight());

		OmotenashiCocos2dx.omoteMeasurementAd(2);
		// Measuring ad 2 opens its landing URL through an ACTION_VIEW intent, possibly later than
		// the call, hence the wait.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals(base + "/landing/2", landing.getDataString());
	}

	@Test
	public void timedOutRequestsRetriedWithRaisedCountAndDroppedAfterFive() throws Exception {
		newProcess();
		RetryQueue queue = RetryQueue.getInstance(app);
		// A 1.5 s delay makes this request time out, so it lands in the retry queue.
		server.setDelay("/MeasurementAd", 1500);
		OmotenashiCocos2dx.omoteMeasurementAd(1);
		await(() -> queue.count() == 1);
		// the queue is kept in a database file, which the next process opens again
		newProcess();
		assertEquals(1, RetryQueue.getInstance(app).count());

		// each successful request resends the queue; a retry that times out again goes back with its count
		OmotenashiCocos2dx.omoteShowAd("banner", "top", 1, 0L);
		received("/MeasurementAd", "RETRY_COUNT", "1");
		await(() -> queue.count() == 1);
		// With no delay, the resend carries count 2 in both the query and the header, and it
		// succeeds, which empties the queue.
		server.setDelay("/MeasurementAd", 0);
		OmotenashiCocos2dx.omoteShowAd("banner", "top", 1, 0L);
		OmotenashiServer.Request retried = received("/MeasurementAd", "RETRY_COUNT", "2");
		assertEquals("2", retried.headers.get("retry-count"));
		assertEquals("1", retried.form.get("AD_ID"));
		await(() -> queue.count() == 0);

		server.setDelay("/MeasurementAd", 1500);
		// An entry already at count 4 is resent with 5. When that times out it is dropped rather
		// than queued again, so after 1.5 s the queue is empty.
		queue.enqueue(new RetryData(0, base + "/MeasurementAd?APP_ID=1001&RETRY_COUNT=4", "2026-12-10 10:00:00", "AD_ID=9", 4));
		OmotenashiCocos2dx.omoteShowAd("banner", "top", 1, 0L);
		received("/MeasurementAd", "RETRY_COUNT", "5");
		Thread.sleep(1500);
		assertEquals(0, queue.count());
	}
}

/*
 * Tests LineTracker's conversion sending against a LineServer at the request URL from the app's
 * manifest meta-data. The install conversion that chaos sends at start is held until a referrer
 * arrives through the INSTALL_REFERRER broadcast, and a referrer in another form ends tracking
 * with status -1. Failed sends are retried up to the configured retry count, events made offline
 * wait, and a later start of the game sends what waits. setUp resets the tracker singleton, and
 * tearDown destroys the activity before stopping the server.
 */
package jp.quatenex.line.freecoins.sdk;

import static org.junit.Assert.*;
import static jp.co.soltavex.gang2.android.GameTestRunner.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Map;

import jp.co.soltavex.gang2.android.GameTestRunner;
import jp.co.soltavex.gang2.android.chaos;
import jp.co.soltavex.gang2.stub.LineServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(GameTestRunner.class)
public class LineTrackerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private LineServer server;
	private ActivityController<chaos> game;

	@Before
	public void setUp() throws Exception {
		LineTracker.getInstance();
		LineTracker.stopTracker();
		String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("Line.RequestUrl");
		server = new LineServer(url).start();
	}

	@After
	public void tearDown() {
		if (game != null) {
			game.destroy();
		}
		server.stop();
	}

	private void referrer(String value) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.putExtra("referrer", value);
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lineReferrerReleasesTheConversionAndEachActionIsSentOnce() throws Exception {
		// the game sends the install conversion at start; it waits for the LINE referrer
		game = Robolectric.buildActivity(chaos.class).setup();
		LineTracker tracker = LineTracker.getInstance();
		// The pause gives a send time to happen, so the empty list shows the conversion is held
		// back.
		Thread.sleep(200);
		assertTrue(server.conversions().isEmpty());

		referrer("LINE_abc123");
		await(() -> tracker.getStatus(LineTracker.ACTION_INSTALL) == LineTracker.DONE);
		Map<String, String> form = server.conversions().get(0);
		assertEquals("LINE_abc123", form.get("digest"));
		assertEquals("install", form.get("action"));
		assertEquals("gang2-line-token", form.get("apptoken"));
		assertEquals("jp.co.soltavex.gang2.android", form.get("pkgname"));
		assertEquals("0", form.get("retry"));
		assertEquals("1.1.4", form.get("sdk_version"));
		assertTrue(Long.parseLong(form.get("reftime")) >= 0);

		// A second install event adds no send: after the tutorial action there are two
		// conversions, not three.
		tracker.sendInstallEvent();
		tracker.sendActionEvent("tutorial");
		await(() -> tracker.getStatus("tutorial") == LineTracker.DONE);
		assertEquals(2, server.conversions().size());
		assertEquals("tutorial", server.conversions().get(1).get("action"));
	}

	@Test
	public void otherReferrerCancelsAndEventsBeforeStartThrow() throws Exception {
		try {
			// Sending before the game has started the tracker throws IllegalStateException.
			LineTracker.getInstance().sendInstallEvent();
			fail();
		} catch (IllegalStateException expected) {
		}
		LineTracker.stopTracker();

		game = Robolectric.buildActivity(chaos.class).setup();
		LineTracker tracker = LineTracker.getInstance();
		referrer("utm_source=google");
		// Status -1 and the no_referrer value show the tracker gave up on this referrer without
		// sending.
		await(() -> tracker.getStatus(LineTracker.ACTION_INSTALL) == -1);
		assertEquals("no_referrer", tracker.getReferrer());
		assertTrue(server.conversions().isEmpty());
	}

	@Test
	public void failedEventRetriedUpToRetryNumAndOfflineEventsWait() throws Exception {
		// A referrer already stored in preferences lets the install conversion go out at start
		// without a broadcast.
		app.getSharedPreferences("LINE_referrer_pref", Context.MODE_PRIVATE).edit().putString("referrer", "LINE_r").commit();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("Line.RetryNum", 2);
		// With the server busy and the retry count set to 2, the install is sent three times, the
		// last with retry 2.
		server.setBusy(10);
		game = Robolectric.buildActivity(chaos.class).setup();
		LineTracker tracker = LineTracker.getInstance();

		await(() -> server.conversions().size() == 3);
		// The pause checks that no fourth attempt follows, and the status stays RETRY.
		Thread.sleep(300);
		assertEquals(3, server.conversions().size());
		assertEquals("2", server.conversions().get(2).get("retry"));
		assertEquals(LineTracker.RETRY, tracker.getStatus(LineTracker.ACTION_INSTALL));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the event is not sent but is kept with status RETRY.
		tracker.sendActionEvent("level5");
		Thread.sleep(200);
		assertEquals(3, server.conversions().size());
		assertEquals(LineTracker.RETRY, tracker.getStatus("level5"));

		// the game's next start, online, sends what waits to the configured server, each once
		shadowOf(cm).setActiveNetworkInfo(online);
		server.setBusy(0);
		game.destroy();
		// A new activity start, online and with the server answering, sends each waiting event
		// once with retry 0, for five conversions in all.
		game = Robolectric.buildActivity(chaos.class).setup();
		await(() -> LineTracker.getInstance().getStatus("level5") == LineTracker.DONE
				&& LineTracker.getInstance().getStatus(LineTracker.ACTION_INSTALL) == LineTracker.DONE);
		Thread.sleep(200);
		assertEquals(5, server.conversions().size());
		for (Map<String, String> resent : server.conversions().subList(3, 5)) {
			assertEquals("0", resent.get("retry"));
			assertEquals("jp.co.soltavex.gang2.android", resent.get("pkgname"));
		}
	}
}

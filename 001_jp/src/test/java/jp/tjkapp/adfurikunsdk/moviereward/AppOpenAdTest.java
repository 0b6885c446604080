/*
 * Tests the app-open ad worker for network key 6120, its full-screen activity, and the debug-log
 * event manager. createWorker picks a worker by network key, and init hands it the network
 * parameters from an AdInfoDetail. preload reports through the WorkerListener, and play starts
 * AdfurikunAppOpenAdActivity, which shows the ad and finishes itself when the ad closes. The
 * listener records each callback as a string in heard, in order, so a test can compare the exact
 * sequence.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static jp.co.soltavex.gang2.android.GameTestRunner.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.soltavex.gang2.android.GameTestRunner;
import jp.co.soltavex.gang2.android.R;
import jp.co.soltavex.gang2.android.chaos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(GameTestRunner.class)
public class AppOpenAdTest {

	private chaos game;
	private final List<String> heard = new ArrayList<String>();

	/**
	 * Each callback adds one line naming the event and the network key, so heard.get(n) is the nth
	 * callback.
	 */
	private final AppOpenAdWorker.WorkerListener listener = new AppOpenAdWorker.WorkerListener() {
		public void onLoadSuccess(String adNetworkKey) {
			heard.add("loaded " + adNetworkKey);
		}

		public void onLoadFail(AdNetworkError error) {
			heard.add("load failed " + error);
		}

		public void onStartPlaying(AppOpenAdData data) {
			heard.add("start " + data.getAdnetworkKey());
		}

		public void onAdClose(AppOpenAdData data) {
			heard.add("close " + data.getAdnetworkKey());
		}

		public void onFailedPlaying(AppOpenAdData data, AdfurikunMovieError error) {
			heard.add("failed " + data.getAdnetworkKey() + " " + error.getErrorType());
		}
	};

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(chaos.class).setup().get();
		// The SDK gets the game both as the context to initialise with and as the activity to
		// start screens from; screen() later reads the started intent from this activity.
		AdfurikunSdk.init(game);
		AdfurikunSdk.setActivity(game);
	}

	/**
	 * Despite the name, it only creates and initialises a 6120 worker without preloading it.
	 * Leaving out unit_id makes isCheckParams false, which the method asserts so each caller knows
	 * which case it has.
	 */
	private AppOpenAdWorker loadedWorker(boolean withUnitId) {
		Bundle params = new Bundle();
		params.putString("app_id", "mb-app");
		params.putString("app_key", "mb-key");
		params.putString("placement_id", "mb-placement");
		if (withUnitId) {
			params.putString("unit_id", "mb-unit");
		}
		AppOpenAdWorker worker = AppOpenAdWorker.Companion.createWorker("6120");
		worker.setWorkerListener(listener);
		worker.init(new AdInfoDetail(params), null, "app-open-1", "UA", 1, R.drawable.ic_launcher);
		assertEquals(withUnitId, worker.isCheckParams(params));
		return worker;
	}

	/**
	 * Builds the ad screen from the exact intent the worker started, so the activity receives
	 * whatever that intent carries.
	 */
	private ActivityController<AdfurikunAppOpenAdActivity> screen() {
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(AdfurikunAppOpenAdActivity.class.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(AdfurikunAppOpenAdActivity.class, opened).setup();
	}

	@Test
	public void workersOnlyForNetworksWhoseSdkIsPresent() {
		// Only the keys checked here are covered: 6121 gives a Mintegral worker, and the other
		// three keys give null.
		assertTrue(AppOpenAdWorker.Companion.createWorker("6121") instanceof AppOpenAdWorker_Mintegral);
		assertNull(AppOpenAdWorker.Companion.createWorker("6160"));
		assertNull(AppOpenAdWorker.Companion.createWorker("6017"));
		assertNull(AppOpenAdWorker.Companion.createWorker("1234"));
	}

	@Test
	public void loadedAdShownByTheScreenThenClosed() {
		AppOpenAdWorker worker = loadedWorker(true);
		worker.preload();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("loaded 6120"), heard);
		assertTrue(worker.isPrepared());

		worker.play();
		ActivityController<AdfurikunAppOpenAdActivity> controller = screen();
		AdfurikunAppOpenAdActivity activity = controller.get();
		ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, container.getChildCount());
		// While the ad is showing, the back key is refused: onKeyDown returns false and the
		// activity keeps running.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("start 6120", heard.get(1));

		// Advancing the main looper's clock by 5 seconds lets the ad end: close is heard, the ad
		// view leaves the container, and the screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("close 6120", heard.get(2));
		assertEquals(0, container.getChildCount());
		assertTrue(activity.isFinishing());
		assertTrue(AdfurikunEventTracker.sentEvents.containsAll(java.util.Arrays.asList(
				"ad_lookup 6120", "ad_ready 6120", "movie_impression 6120", "movie_close 6120")));

		// made again with no ad behind it, as after the process is recreated, the screen closes at once
		assertTrue(Robolectric.buildActivity(AdfurikunAppOpenAdActivity.class).setup().get().isFinishing());
	}

	@Test
	public void missingParametersLoadNothingAndAnUnreadyAdFailsTheScreen() {
		AppOpenAdWorker worker = loadedWorker(false);
		// With unit_id missing, preload calls back nothing at all, not even a load failure.
		worker.preload();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		assertFalse(worker.isPrepared());

		worker = loadedWorker(true);
		// Playing a worker that was never preloaded still opens the screen, which then reports
		// PLAYER_ITEM_PLAY_FAILURE and finishes.
		worker.play();
		AdfurikunAppOpenAdActivity activity = screen().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("failed 6120 PLAYER_ITEM_PLAY_FAILURE"), heard);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void debugLogKeptWhileTheDebugEventIsOn() throws Exception {
		AdInfo.AdInfoConfig config = new AdInfo.AdInfoConfig(3, 4096, 0);
		AdfurikunDebugLogEventManager.INSTANCE.setDebugLogEventInfo(new GetInfo("app-dbg",
				new AdInfo(Collections.singletonMap("debug", new AdInfoEvent(1)), config)));
		AdfurikunDebugLogEventManager.INSTANCE.addDebugLogEvent("app-dbg", "first");
		AdfurikunDebugLogEventManager.INSTANCE.addDebugLogEvent("app-dbg", "second");
		AdfurikunEventTracker.sentEvents.clear();
		AdfurikunDebugLogEventManager.INSTANCE.sendDebugLogEvent();
		assertEquals(1, AdfurikunEventTracker.sentEvents.size());
		String log = AdfurikunEventTracker.sentEvents.get(0);
		// Both added lines go out as one event that starts with "debug_log", with the lines joined
		// by the platform line separator in the order they were added.
		assertTrue(log.startsWith("debug_log ") && log.contains(" first" + System.lineSeparator()) && log.endsWith(" second"));

		AdfurikunDebugLogEventManager.INSTANCE.setDebugLogEventInfo(new GetInfo("app-dbg",
				new AdInfo(Collections.singletonMap("debug", new AdInfoEvent(0)), config)));
		AdfurikunDebugLogEventManager.INSTANCE.addDebugLogEvent("app-dbg", "third");
		AdfurikunDebugLogEventManager.INSTANCE.sendDebugLogEvent();
		assertEquals(1, AdfurikunEventTracker.sentEvents.size());
		// turned off, it lets its sending thread end
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().equals("AdfurikunDebugLogEventManager")));
	}
}

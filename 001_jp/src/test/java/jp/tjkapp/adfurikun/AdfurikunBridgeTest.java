/*
 * Robolectric tests that drive the static entry points of the interstitial, rectangle and native
 * ad bridges as the game does, and check each callback the game receives. Every callback appears
 * as one printed line ending in " [GLThread]". setUp sends System.out into a buffer and starts the
 * game activity. expect waits for the expected number of lines, compares them exactly, then
 * empties the buffer so the next check sees only new lines. nothingMore confirms that nothing
 * further was printed, and onGLThread runs a bridge call on the game's GL thread. tearDown puts
 * the real output back.
 */
package jp.tjkapp.adfurikun;

import static jp.co.soltavex.gang2.android.GameTestRunner.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.soltavex.gang2.android.GameTestRunner;
import jp.co.soltavex.gang2.android.chaos;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikun.nativead.cocos2dx.AdfurikunNativeAdActivityBridge;
import jp.tjkapp.adfurikun.rectangle.cocos2dx.AdfurikunRectangleActivityBridge;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleLoadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(GameTestRunner.class)
public class AdfurikunBridgeTest {

	/**
	 * Collects everything printed while a test runs; expect, lines and nothingMore read from it
	 * and expect clears it.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;
	private ActivityController<chaos> game;
	private final HashMap<String, String> params = new HashMap<String, String>();

	@Before
	public void setUp() {
		// Keeps the real stream so tearDown can restore it; otherwise later tests would keep
		// printing into this test's buffer.
		out = System.out;
		// Autoflush is on so each printed callback reaches the buffer at once and the polling in
		// expect can see it without waiting for a flush.
		System.setOut(new PrintStream(printed, true));
		// setup() takes the activity through create, start and resume, so the bridges have a
		// running game to place views in and report to.
		game = Robolectric.buildActivity(chaos.class).setup();
		// One tracking map, shared by every setTrackingId, play and loadWithCustomParam call in
		// the tests.
		params.put("user", "u-1");
	}

	@After
	public void tearDown() {
		// Ends the activity's lifecycle before output is restored, so anything it prints while
		// closing still goes to the buffer.
		game.pause().stop().destroy();
		System.setOut(out);
	}

	/** Waits for the game's callbacks, each on the GL thread, and takes them. */
	private void expect(String... calls) throws InterruptedException {
		// Waits for at least as many lines as expected. A surplus line is not ignored: it makes
		// the comparison below fail, so expect("a", "b") passes only if exactly two lines arrived.
		await(() -> lines().size() >= calls.length);
		// Adds the thread tag, so a callback printed from any thread other than the GL thread
		// fails the comparison.
		List<String> expected = Arrays.asList(calls).stream().map(c -> c + " [GLThread]").collect(java.util.stream.Collectors.toList());
		assertEquals(expected, lines());
		// Empties the buffer so the next expect or nothingMore starts from no lines.
		printed.reset();
	}

	private List<String> lines() {
		String text = printed.toString().trim();
		// trim removes the final newline so split leaves no empty last item; an empty buffer gives
		// an empty list, because splitting "" would give one empty string.
		return text.isEmpty() ? Arrays.asList() : Arrays.asList(text.split("\n"));
	}

	private void nothingMore() throws InterruptedException {
		// Runs the work queued for the UI thread first so it can print; the 100 ms sleep then
		// gives the GL thread time to print anything late before the buffer must still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		assertEquals(Arrays.asList(), lines());
	}

	/** Calls a bridge on the GL thread, as the game does, then runs what it queued for the UI thread. */
	private void onGLThread(Runnable call) throws InterruptedException {
		// Released only after the call has run on the GL thread, so the test never goes on while
		// the bridge call is still pending.
		CountDownLatch done = new CountDownLatch(1);
		game.get().runOnGLThread(() -> {
			call.run();
			done.countDown();
		});
		// Fails the test when the GL thread does not run the call within 5 seconds, instead of
		// hanging.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void interstitialLoadsPlaysAndReportsToTheGame() throws Exception {
		// Loading an ID that was never initialised must print nothing, because the first expect
		// below compares the whole buffer.
		AdfurikunInterstitialActivityBridge.load("never-initialised");
		assertFalse(AdfurikunInterstitialActivityBridge.isPrepared("never-initialised"));

		AdfurikunInterstitialActivityBridge.initializeWithAppID("inter-1");
		AdfurikunInterstitialActivityBridge.setTrackingId("inter-1", params);
		// Playing before any load fails at once with onFailedPlaying.
		AdfurikunInterstitialActivityBridge.play("inter-1");
		expect("AdfurikunInterstitialActivityBridge.onFailedPlaying(inter-1, stand-in)");

		AdfurikunInterstitialActivityBridge.load("inter-1");
		expect("AdfurikunInterstitialActivityBridge.onPrepareSuccess(inter-1, true)");
		assertTrue(AdfurikunInterstitialActivityBridge.isPrepared("inter-1"));
		AdfurikunInterstitialActivityBridge.play("inter-1");
		expect("AdfurikunInterstitialActivityBridge.onStartPlaying(inter-1, stand-in)",
				"AdfurikunInterstitialActivityBridge.onFinishedPlaying(inter-1, stand-in)",
				"AdfurikunInterstitialActivityBridge.onAdClose(inter-1, stand-in)");
		// A played ad is no longer prepared, so each play needs a fresh load first.
		assertFalse(AdfurikunInterstitialActivityBridge.isPrepared("inter-1"));

		// The timeout variant ends in the same single success callback as a plain load.
		AdfurikunInterstitialActivityBridge.loadWithTimeout("inter-1", 5f);
		expect("AdfurikunInterstitialActivityBridge.onPrepareSuccess(inter-1, true)");
		AdfurikunInterstitialActivityBridge.play("inter-1", params);
		expect("AdfurikunInterstitialActivityBridge.onStartPlaying(inter-1, stand-in)",
				"AdfurikunInterstitialActivityBridge.onFinishedPlaying(inter-1, stand-in)",
				"AdfurikunInterstitialActivityBridge.onAdClose(inter-1, stand-in)");
		nothingMore();
	}

	@Test
	public void rectangleIsPlacedShownAndRemoved() throws Exception {
		// Showing an uninitialised ID has no effect at all, which nothingMore confirms.
		AdfurikunRectangleActivityBridge.showAd("never-initialised");
		nothingMore();

		// Initialising creates the frame inside the activity's content view, and the frame stays
		// invisible until showAd.
		AdfurikunRectangleActivityBridge.initializeWithAppID("rect-1", 10, 20, 300, 250);
		FrameLayout frame = AdfurikunRectangleActivityBridge.mFrameLayout;
		assertSame(game.get().findViewById(android.R.id.content), frame.getParent());
		assertEquals(View.INVISIBLE, frame.getVisibility());
		AdfurikunRectangleActivityBridge.setTrackingId("rect-1", params);
		AdfurikunRectangleActivityBridge.loadWithCustomParam("rect-1", params, 5f);
		expect("AdfurikunRectangleActivityBridge.onRectangleLoadFinish(rect-1)");

		// setFrame moves the frame by its margins and gives the ad view the requested width.
		AdfurikunRectangleActivityBridge.setFrame("rect-1", 30, 40, 300, 250);
		View ad = frame.getChildAt(0);
		assertEquals(300, ad.getLayoutParams().width);
		assertMargins(frame, 30, 40);
		View decor = game.get().getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		AdfurikunRectangleActivityBridge.setFrameGravity("rect-1", 320, 480, 160, 100,
				AdfurikunRectangleActivityBridge.HorizontalGravity.CENTER.ordinal(),
				AdfurikunRectangleActivityBridge.VerticalGravity.BOTTOM.ordinal());
		// Sizes are scaled from the 320x480 design space to the decor view. With a 640x960 decor,
		// 160x100 becomes 320x200, CENTER gives left 640/2 - 320/2 = 160, and BOTTOM gives top 960
		// - 200 = 760.
		int viewWidth = (int) (w * (160 / 320f)), viewHeight = (int) (h * (100 / 480f));
		assertMargins(frame, (int) (w * 0.5 - viewWidth * 0.5), h - viewHeight);
		assertEquals(viewHeight, ad.getLayoutParams().height);
		// Fit-width uses the whole decor width, and TOP puts the frame at 0,0.
		AdfurikunRectangleActivityBridge.setFitWidthFrame("rect-1", 480, 100,
				AdfurikunRectangleActivityBridge.VerticalGravity.TOP.ordinal());
		assertMargins(frame, 0, 0);
		assertEquals(w, ad.getLayoutParams().width);
		// The design point 160,240 is the middle of 320x480, so it maps to half the decor width
		// and height.
		AdfurikunRectangleActivityBridge.setConvertFrame("rect-1", 320, 480, 160, 240, 160, 100);
		assertMargins(frame, (int) (w * 0.5f), (int) (h * 0.5f));

		AdfurikunRectangleActivityBridge.showAd("rect-1");
		assertEquals(View.VISIBLE, frame.getVisibility());
		expect("AdfurikunRectangleActivityBridge.onRectanglePlayStart(rect-1)",
				"AdfurikunRectangleActivityBridge.onRectanglePlayFinish(rect-1, true)");
		// A second show without a new load fails with code 0.
		AdfurikunRectangleActivityBridge.showAd("rect-1");
		expect("AdfurikunRectangleActivityBridge.onRectanglePlayFail(rect-1, 0)");

		// a load failure that the SDK reports on its own thread reaches the game on the GL thread
		Constructor<?> delegate = Class.forName(AdfurikunRectangleActivityBridge.class.getName()
				+ "$AdfurikunRectangleLoadDelegate").getDeclaredConstructor();
		delegate.setAccessible(true);
		((AdfurikunRectangleLoadListener) delegate.newInstance()).onRectangleLoadError(
				new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.OTHER_ERROR), "rect-1");
		expect("AdfurikunRectangleActivityBridge.onRectangleLoadError(rect-1, 2)");

		// After removeAd the frame holds no ad view and is hidden again.
		onGLThread(() -> AdfurikunRectangleActivityBridge.removeAd("rect-1"));
		assertEquals(0, frame.getChildCount());
		assertEquals(View.INVISIBLE, frame.getVisibility());
		// Once the ad is removed, loading again prints nothing.
		AdfurikunRectangleActivityBridge.load("rect-1");
		nothingMore();
	}

	@Test
	public void nativeAdIsPlacedShownAndRemoved() throws Exception {
		// Each of the three load forms gives exactly one onNativeAdLoadFinish.
		AdfurikunNativeAdActivityBridge.initializeWithAppID("native-1");
		AdfurikunNativeAdActivityBridge.setTrackingId("native-1", params);
		AdfurikunNativeAdActivityBridge.load("native-1");
		expect("AdfurikunNativeAdActivityBridge.onNativeAdLoadFinish(native-1)");
		AdfurikunNativeAdActivityBridge.loadWithTimeout("native-1", 3f);
		expect("AdfurikunNativeAdActivityBridge.onNativeAdLoadFinish(native-1)");
		AdfurikunNativeAdActivityBridge.loadWithCustomParam("native-1", params, 3f);
		expect("AdfurikunNativeAdActivityBridge.onNativeAdLoadFinish(native-1)");

		FrameLayout frame = AdfurikunNativeAdActivityBridge.mFrameLayout;
		AdfurikunNativeAdActivityBridge.setFrame("native-1", 5, 6, 200, 100);
		assertMargins(frame, 5, 6);
		// The native ad view takes the height passed to setFrame.
		assertEquals(100, frame.getChildAt(0).getLayoutParams().height);
		AdfurikunNativeAdActivityBridge.setFitWidthFrame("native-1", 480, 100,
				AdfurikunNativeAdActivityBridge.VerticalGravity.BOTTOM.ordinal());
		View decor = game.get().getWindow().getDecorView();
		// BOTTOM puts the frame's top at the decor height minus the scaled height; for a 960 px
		// decor this is 960 - 200 = 760.
		assertMargins(frame, 0, decor.getHeight() - (int) (decor.getHeight() * (100 / 480f)));

		AdfurikunNativeAdActivityBridge.showAd("native-1");
		assertEquals(View.VISIBLE, frame.getVisibility());
		expect("AdfurikunNativeAdActivityBridge.onNativeAdPlayStart(native-1)",
				"AdfurikunNativeAdActivityBridge.onNativeAdPlayFinish(native-1, true)");
		// After removeAd the native frame is empty, and the load below prints nothing.
		onGLThread(() -> AdfurikunNativeAdActivityBridge.removeAd("native-1"));
		assertEquals(0, frame.getChildCount());
		AdfurikunNativeAdActivityBridge.load("native-1");
		nothingMore();
	}

	@Test
	public void adsPauseAndResumeWithTheGame() throws Exception {
		AdfurikunInterstitialActivityBridge.initializeWithAppID("inter-2");
		AdfurikunNativeAdActivityBridge.initializeWithAppID("native-2");
		AdfurikunInterstitialActivityBridge.load("inter-2");
		AdfurikunNativeAdActivityBridge.load("native-2");
		expect("AdfurikunInterstitialActivityBridge.onPrepareSuccess(inter-2, true)",
				"AdfurikunNativeAdActivityBridge.onNativeAdLoadFinish(native-2)");

		// While the game is paused, play and showAd report failure instead of showing anything.
		game.pause();
		AdfurikunInterstitialActivityBridge.play("inter-2");
		AdfurikunNativeAdActivityBridge.showAd("native-2");
		expect("AdfurikunInterstitialActivityBridge.onFailedPlaying(inter-2, stand-in)",
				"AdfurikunNativeAdActivityBridge.onNativeAdPlayFail(native-2, 0)");

		// After resume, the interstitial loaded before the pause can still be played.
		game.resume();
		AdfurikunInterstitialActivityBridge.play("inter-2");
		expect("AdfurikunInterstitialActivityBridge.onStartPlaying(inter-2, stand-in)",
				"AdfurikunInterstitialActivityBridge.onFinishedPlaying(inter-2, stand-in)",
				"AdfurikunInterstitialActivityBridge.onAdClose(inter-2, stand-in)");
	}

	/**
	 * Reads the frame's own margins, which the setFrame family of calls moves, rather than the
	 * margins of the ad view inside it.
	 */
	private static void assertMargins(FrameLayout frame, int left, int top) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
		assertEquals(left, lp.leftMargin);
		assertEquals(top, lp.topMargin);
	}
}

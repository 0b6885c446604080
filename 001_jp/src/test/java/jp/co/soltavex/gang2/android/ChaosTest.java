/*
 * Starts the main activity chaos and checks its title and its FrameLayout content view. It also
 * checks that runOnGLThread runs work on a thread named GLThread, where chaos.getapiPath returns
 * the GANG2_API_PATH environment value. A second test opens a URL scheme through
 * LibUrlSchemeAndroid and reads the save-data directory from LibPathUtilAndroid.
 */
package jp.co.soltavex.gang2.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.soltavex.engine.androidlib.LibPathUtilAndroid;
import jp.co.soltavex.engine.androidlib.LibUrlSchemeAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(GameTestRunner.class)
public class ChaosTest {

	@Test
	public void startsWithContentAndReachesNativeSideOnGLThread() throws Exception {
		chaos activity = Robolectric.buildActivity(chaos.class).setup().get();
		assertEquals("ジョーカー", activity.getTitle().toString());
		assertTrue(activity.findViewById(android.R.id.content) instanceof FrameLayout);

		AtomicReference<String> answer = new AtomicReference<String>();
		AtomicReference<String> thread = new AtomicReference<String>();
		// The latch lets the test thread wait up to five seconds for the GL thread before reading
		// the two references.
		CountDownLatch done = new CountDownLatch(1);
		activity.runOnGLThread(() -> {
			thread.set(Thread.currentThread().getName());
			answer.set(chaos.getapiPath());
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("GLThread", thread.get());
		assertEquals(System.getenv("GANG2_API_PATH"), answer.get());
	}

	@Test
	public void urlSchemeOpenedFromTheGameAndPathsAsWritten() {
		chaos activity = Robolectric.buildActivity(chaos.class).setup().get();
		LibUrlSchemeAndroid.openUrlScheme("line://msg/text/gang2");
		// The scheme URL is expected to start an ACTION_VIEW activity with the same data.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("line://msg/text/gang2", opened.getDataString());
		assertEquals("", LibPathUtilAndroid.getSaveDataDir());
	}
}

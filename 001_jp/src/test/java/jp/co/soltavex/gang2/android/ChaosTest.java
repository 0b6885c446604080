package jp.co.soltavex.gang2.android;

import static org.junit.Assert.*;

import android.widget.FrameLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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
}

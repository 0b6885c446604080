package jp.co.soltavex.gang2.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with one copy of org.apache.http: android-all carries a few old classes of it, so the package is taken
 * whole from httpclient on the classpath. Every Robolectric test uses this runner, so that all share one sandbox
 * (the native stand-in binds to one class loader).
 */
public class GameTestRunner extends RobolectricTestRunner {

	public GameTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The trailing dot makes this a package-prefix match, so all of org.apache.http comes from
		// the test classpath.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

	/** Runs the main looper until the condition holds (what other threads do lands there), for ten seconds at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// This gives ten seconds in total. The 20 ms sleep lets other threads post work between
		// idles.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The deadline is checked before each idle, so a condition that never holds fails with
			// "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}

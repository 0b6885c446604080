/*
 * Stand-in for cocos2d-x's Cocos2dxActivity (the engine and its renderer are not part of this project).
 * Like the engine it loads the game's native library named by the "android.app.lib_name" meta-data, puts a frame
 * where the engine's GL view would be, and runs what is passed to runOnGLThread on a thread of its own.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.FrameLayout;

import java.io.File;

public abstract class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {

	private static boolean sLibraryLoaded;

	protected FrameLayout mFrameLayout;
	private HandlerThread mGLThread;
	private Handler mGLHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onLoadNativeLibraries();
		mGLThread = new HandlerThread("GLThread");
		mGLThread.start();
		mGLHandler = new Handler(mGLThread.getLooper());
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
	}

	protected void onLoadNativeLibraries() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			loadLibrary(ai.metaData.getString("android.app.lib_name"));
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// System.loadLibrary is a no-op under Robolectric, so the library is looked up on java.library.path and loaded by path.
	private static synchronized void loadLibrary(String name) {
		if (sLibraryLoaded) {
			return;
		}
		for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
			File lib = new File(dir, System.mapLibraryName(name));
			if (lib.isFile()) {
				System.load(lib.getAbsolutePath());
				sLibraryLoaded = true;
				return;
			}
		}
		throw new UnsatisfiedLinkError("no " + name + " in java.library.path");
	}

	@Override
	public void runOnGLThread(Runnable runnable) {
		mGLHandler.post(runnable);
	}

	@Override
	protected void onDestroy() {
		mGLThread.quitSafely();
		super.onDestroy();
	}
}

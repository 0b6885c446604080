/*
 * Forwards each received broadcast to GCMIntentService and holds a partial wake lock across the
 * handoff. onReceive gives every broadcast a new id, stores a 60-second lock under that id in a
 * static map and puts the id into the forwarded intent as an extra. completeWakefulIntent, given
 * that intent, finds the lock by its id, releases it and removes the entry.
 */
package jp.co.soltavex.gang2.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * GCMのメッセージを受け取り、処理が終わるまでウェイクロックを保持してGCMIntentServiceに渡すレシーバーです。
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "jp.co.soltavex.gang2.android.wakelockid";
	/**
	 * Shared by onReceive and completeWakefulIntent; every read and write happens while holding
	 * this map's lock.
	 */
	private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int sNextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		Intent service = new Intent(intent).setComponent(comp);
		synchronized (sActiveWakeLocks) {
			// Ids start at 1, so 0, the default when the extra is missing, can mean "no lock" in
			// completeWakefulIntent.
			int id = sNextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gang2:gcm");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60 * 1000);
			sActiveWakeLocks.put(id, wakeLock);
		}
		context.startService(service);
	}

	/**
	 * onReceiveで取得したウェイクロックを解放します。
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (sActiveWakeLocks) {
			PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
			// Null when the id was not issued in this process or its lock was already released, so
			// a second call with the same intent returns false.
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			sActiveWakeLocks.remove(id);
			return true;
		}
	}
}

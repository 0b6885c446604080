/*
 * Checks two notification paths. A local notification handed to ReceivedActivity.onReceive opens
 * DialogActivity with the message as its body. When the status_bar extra is set, it also posts a
 * notification on the app's channel under the given id, and the dialog's positive button finishes
 * the activity. Push messages through GcmBroadcastReceiver start GCMIntentService under a wake
 * lock. Handling each one releases the lock and posts an error notification only for the
 * send_error and deleted_messages types.
 */
package jp.co.soltavex.gang2.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(GameTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	@Test
	public void localNotificationOpensDialogAndPostsToStatusBarWhenAsked() {
		Robolectric.buildActivity(chaos.class).setup();
		Intent local = new Intent(app, ReceivedActivity.class);
		local.putExtra("message", "スタミナが回復しました");
		local.putExtra("notification_id", 7);
		new ReceivedActivity().onReceive(app, local);
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("スタミナが回復しました", dialog.getStringExtra("body"));
		// Without status_bar nothing is posted to the notification manager.
		assertEquals(0, notifications.size());

		local.putExtra("status_bar", true);
		new ReceivedActivity().onReceive(app, local);
		Notification n = notifications.getNotification(7);
		// The channel named by the string resource must exist in the manager, and the notification
		// id is the notification_id extra, 7.
		assertEquals(app.getString(R.string.notification_channel_id), n.getChannelId());
		assertNotNull(manager.getNotificationChannel(n.getChannelId()));
		assertEquals("ジョーカー", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals("スタミナが回復しました", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("スタミナが回復しました", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		// The activity is built from the intent ReceivedActivity started, so it shows the same
		// body.
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("スタミナが回復しました", shadowOf(shown).getMessage().toString());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's handler run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushErrorsPostNotificationsAndEachEndsTheWakefulIntent() {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// The null entry sends a push with no message_type, which must post nothing.
		String[] types = { "send_error", "deleted_messages", null };
		for (String type : types) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.putExtra("message", "hello");
			if (type != null) {
				push.putExtra("message_type", type);
			}
			new GcmBroadcastReceiver().onReceive(app, push);
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			// The wake lock stays held until the service has handled the intent.
			assertTrue(lock.isHeld());

			// Cancelling first means each type's check sees only the notification its own push
			// posted.
			manager.cancelAll();
			service.onHandleIntent(started);
			assertFalse(lock.isHeld());
			if (type == null) {
				assertEquals(0, notifications.size());
			} else {
				Notification n = notifications.getNotification(GCMIntentService.NOTIFICATION_ID);
				assertEquals("GCM Notification", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
				assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
						.startsWith(type.equals("send_error") ? "Send error: " : "Deleted messages on server: "));
			}
		}
	}
}

/*
 * Handles Google Cloud Messaging intents handed over by GcmBroadcastReceiver and shows status
 * notifications. onHandleIntent asks GoogleCloudMessaging for the message type. For send-error and
 * deleted-message types, it passes the Bundle text to sendNotification, which always posts under
 * one fixed id. Regular messages post nothing. sendMessage instead keeps a rolling notification id
 * in the default shared preferences, so it replaces its own previous notification under a new id.
 */
package jp.co.soltavex.gang2.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	public static final String TAG = GCMIntentService.class.getSimpleName();
	/**
	 * Because this id is fixed, each sendNotification call replaces the notification posted by the
	 * previous call instead of stacking a new one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        Log.d("onHandleIntent", "gcm!!!!");
        intent.getStringExtra("message");

        // An intent with no extras skips every branch but still reaches completeWakefulIntent
        // below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type and ignore any message
             * types that are not handled here.
             */
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // extras.toString() puts the whole Bundle text, keys and values, into the
                // notification body.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
            // Regular GCM messages are not shown as notifications.
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {

    	// The manager is looked up again on every call, and this is the only place the field gets
    	// a value.
    	mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with no flags, so tapping the notification opens chaos.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
              new Intent(this, chaos.class), 0);

        // BigTextStyle shows the full msg when the notification is expanded, while setContentText
        // gives the single collapsed line.
        NotificationCompat.Builder mBuilder =
       new NotificationCompat.Builder(this)
    		.setSmallIcon(R.drawable.small_ic_notify)
       		.setContentTitle("GCM Notification")
       		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
       		.setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
    // Posts the message under a new stored notification id and cancels the previous one.
    private void sendMessage(String message){
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// Defaults to 0 when nothing is stored, so the first call cancels id 0 and posts id 1.
    	// With 3 stored, it cancels 3, posts 4 and stores 4.
    	int nmId = pref.getInt("notification_id", 0);
    	int lastNmId = nmId;
    	nmId++;
    	Log.d(TAG,"gcm.nmId:"+nmId);
    	NotificationManager nmManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	Intent intent = new Intent(this, chaos.class);
    	// Starts chaos in a new task when the notification is tapped.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
    	
    	String appName = getApplicationContext().getString(R.string.app_name);

    	Notification notification = new NotificationCompat.Builder(this)
    	.setSmallIcon(R.drawable.ic_launcher)
    	.setTicker(appName)
    	.setWhen(System.currentTimeMillis())
    	.setContentTitle(appName)
    	.setContentText(message)
    	.setContentIntent(contentIntent)
    	.build();
    	
    	// Auto-cancel removes the notification once it is tapped, and DEFAULT_ALL applies the
    	// default sound, vibration and lights.
    	notification.flags = Notification.FLAG_AUTO_CANCEL;
    	notification.defaults = Notification.DEFAULT_ALL;
    	// The previous id is cancelled before the new one is posted, so only one notification from
    	// this method stays visible.
    	nmManager.cancel(lastNmId);
    	nmManager.notify(nmId, notification);
    	// commit() stores the new id synchronously, and the next call counts on from it.
    	pref.edit().putInt("notification_id", nmId).commit();
    }
}

/*
 * Receives a broadcast, opens a dialog and can also post a status-bar notification. onReceive
 * reads the notification id, PendingIntent flags, status-bar switch and message text from the
 * intent extras. It always starts DialogActivity with the message as "body". Only when
 * "status_bar" is true does it also build and post a notification whose tap reopens
 * DialogActivity.
 */
package jp.co.soltavex.gang2.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReceivedActivity extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		int notificationId = intent.getIntExtra("notification_id", 0);
		// Used as the PendingIntent flags below; when the sender gives none, the pending intent is
		// updated in place and made immutable.
		int flag  = intent.getIntExtra("flag", PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); 
		boolean statusBarFlag = intent.getBooleanExtra("status_bar", false); 
		String messageText = intent.getStringExtra("message");

		// Started on every broadcast, before the status-bar check; NEW_TASK is required because a
		// receiver's context has no activity task.
		Intent cIntent = new Intent(context, jp.co.soltavex.gang2.android.DialogActivity.class);
		cIntent.putExtra("body", messageText);
		cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(cIntent);
		if (statusBarFlag) {
			Intent contentIntent = new Intent(context, jp.co.soltavex.gang2.android.DialogActivity.class);
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, flag);

			 int color = context.getResources().getColor(R.color.Joker);
			 Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher);
			 
			 String channelId = context.getResources().getString(R.string.notification_channel_id);  			
			// ビルダーを作成
			 NotificationCompat.Builder mBuilder;
			 // From Android O the builder needs the channel id taken from resources; older
			 // versions use the constructor without a channel.
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				 mBuilder = new NotificationCompat.Builder(context,channelId);
			 }else{
				 mBuilder = new NotificationCompat.Builder(context);
			 }
			 		 
			 // タイトル設定
			 mBuilder.setContentTitle(context.getString(R.string.app_name));
			 
			 // 1行メッセージ
			 mBuilder.setContentText(messageText);
			 mBuilder.setColor(color);
			 // ティッカーを一瞬表示する
			 mBuilder.setTicker(messageText);
			 mBuilder.setLargeIcon(largeIcon);
			 // ユーザがタップしたら消えるようにする
			 mBuilder.setSmallIcon(R.drawable.lp_ic_alpha_only);
			 mBuilder.setAutoCancel(true);

			 // 通知時の動作指定（サウンドやバイブなど、すべてデフォルト）
			 mBuilder.setDefaults(Notification.DEFAULT_ALL);

			 // 起動アプリの設定
			mBuilder.setContentIntent(pendingIntent);
			// 拡張表示を使う
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(mBuilder);
			bigText.bigText(messageText);
			bigText.setBigContentTitle("ジョーカー");			
			// 通知を作成
			Notification n = bigText.build();	
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with an id already in use replaces that notification, so senders that omit
			// "notification_id" all share id 0.
			mNotificationManager.notify(notificationId, n);
		}
	}
}

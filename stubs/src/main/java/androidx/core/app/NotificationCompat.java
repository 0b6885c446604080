/*
 * Small replacement for androidx.core's NotificationCompat (not served by Maven Central), on
 * android.app.Notification.Builder: the builder and BigTextStyle calls that the app makes.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder mBuilder;

		/**
		 * Unlike androidx, whose Builder takes a channel id on any API level, this stub passes the
		 * id straight to Notification.Builder(Context, String), which exists only from API 26.
		 */
		public Builder(Context context, String channelId) {
			mBuilder = new Notification.Builder(context, channelId);
		}

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setColor(int argb) {
			mBuilder.setColor(argb);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}
	}

	public static class BigTextStyle {
		private final Notification.BigTextStyle mStyle;

		public BigTextStyle(Builder builder) {
			mStyle = new Notification.BigTextStyle(builder.mBuilder);
		}

		public BigTextStyle bigText(CharSequence cs) {
			mStyle.bigText(cs);
			return this;
		}

		public BigTextStyle setBigContentTitle(CharSequence title) {
			mStyle.setBigContentTitle(title);
			return this;
		}

		public Notification build() {
			return mStyle.build();
		}
	}
}

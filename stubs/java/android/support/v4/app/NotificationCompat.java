// Stand-in for support-v4's NotificationCompat (replaces the 19.1.0 class, which has no channels): hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {
	public static final int GROUP_ALERT_SUMMARY = Notification.GROUP_ALERT_SUMMARY;

	public static class Builder {
		final Notification.Builder platform;

		public Builder(Context context) {
			platform = new Notification.Builder(context);
		}

		public Builder(Context context, String channelId) {
			platform = Build.VERSION.SDK_INT >= 26
					? new Notification.Builder(context, channelId)
					: new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			platform.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			platform.setContentText(text);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			platform.setTicker(tickerText);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			platform.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			platform.setLargeIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			platform.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			platform.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setNumber(int number) {
			platform.setNumber(number);
			return this;
		}

		public Builder setProgress(int max, int progress, boolean indeterminate) {
			platform.setProgress(max, progress, indeterminate);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			platform.setVibrate(pattern);
			return this;
		}

		public Builder setGroup(String groupKey) {
			platform.setGroup(groupKey);
			return this;
		}

		public Builder setGroupSummary(boolean isGroupSummary) {
			platform.setGroupSummary(isGroupSummary);
			return this;
		}

		/** Only has an effect on API 26+. */
		public Builder setGroupAlertBehavior(int groupAlertBehavior) {
			if (Build.VERSION.SDK_INT >= 26) {
				platform.setGroupAlertBehavior(groupAlertBehavior);
			}
			return this;
		}

		/**
		 * A null style throws here, while support-v4's setStyle accepts null and clears the style.
		 */
		public Builder setStyle(Style style) {
			platform.setStyle(style.platform);
			return this;
		}

		public Notification build() {
			return platform.build();
		}
	}

	public abstract static class Style {
		final Notification.Style platform;

		Style(Notification.Style platform) {
			this.platform = platform;
		}

		/** Builds the notification of the Builder this style was made with. */
		public Notification build() {
			// Throws on the platform when the style was never attached to a builder, whereas
			// support-v4's Style.build() returns null.
			return platform.build();
		}
	}

	public static class BigTextStyle extends Style {
		public BigTextStyle() {
			super(new Notification.BigTextStyle());
		}

		public BigTextStyle(Builder builder) {
			super(new Notification.BigTextStyle(builder.platform));
		}

		public BigTextStyle bigText(CharSequence cs) {
			((Notification.BigTextStyle) platform).bigText(cs);
			return this;
		}
	}

	public static class InboxStyle extends Style {
		public InboxStyle() {
			super(new Notification.InboxStyle());
		}

		public InboxStyle setBigContentTitle(CharSequence title) {
			((Notification.InboxStyle) platform).setBigContentTitle(title);
			return this;
		}
	}

	/** Callers only use it as a field type (MyNotificationItem.replyAction); nothing builds one. */
	public static class Action {
	}
}

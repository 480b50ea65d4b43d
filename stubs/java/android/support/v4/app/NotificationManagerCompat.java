// Stand-in for support-v4's NotificationManagerCompat (not in support-v4 19.1.0): hands on to android.app.NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
	private final NotificationManager manager;

	private NotificationManagerCompat(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationManagerCompat from(Context context) {
		return new NotificationManagerCompat(context);
	}

	public void notify(String tag, int id, Notification notification) {
		manager.notify(tag, id, notification);
	}

	public void cancel(String tag, int id) {
		manager.cancel(tag, id);
	}
}

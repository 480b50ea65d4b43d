/*
 * Shows one progress notification for a file transfer and keeps it updated under a single id. The
 * constructor derives the id and creates one builder that every later call mutates, so each call
 * reposts the whole notification and replaces the previous one under that id. The intended order
 * is init first, which sets text, icon, an empty bar and a tap action that opens a room; then
 * update for each progress step; then finish or cancel. finish swaps the tap action for one that
 * opens the downloaded file.
 */
package com.melrevik.dontalk2.file;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.service.DontalkService;

public class FileNotification {

	public static String NOTI_EXTRA_KEY_MODE			= "noti_extra_key_mode";
	public static String NOTI_EXTRA_VALUE_DOWNLOAD		= "noti_mode_download";
	public static String NOTI_EXTRA_VALUE_UPLOAD		= "noti_mode_upload";
	public static String NOTI_EXTRA_KEY_ID				= "noti_extra_key_id";
	public static String INTENT_KEY_FILE_ID				= "fileid";
	
	Context context = null;
	int id = 0;
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;
	
	public FileNotification(Context context)
	{
		this.context = context;
		
		// Casting the epoch milliseconds to int keeps only the low 32 bits, so the id can be
		// negative. It serves as both the notification id and the PendingIntent request code.
		id = (int) System.currentTimeMillis();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(context);
	}
	
	public void init(String title, int icon, String description,String roomid, String noti_extra_value)
	{
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(description);
		notificationBuilder.setSmallIcon(icon);
		// Max is fixed at 100, so update expects a percentage from 0 to 100.
		notificationBuilder.setProgress(100, 0, false);
		setOpenRoomPendingIntent(roomid, noti_extra_value);
		notificationManager.notify(id, notificationBuilder.build());
	}
	
	public void update(int progress)
	{
		notificationBuilder.setProgress(100, progress, false);
		notificationManager.notify(id, notificationBuilder.build());
	}
	
	public void finish(int icon, String msg, String fileId)
	{
		notificationBuilder.setSmallIcon(icon);
		notificationBuilder.setContentText(msg);
		// A max of 0 with a determinate bar removes the progress bar from the notification.
		notificationBuilder.setProgress(0, 0, false);
		// The notification dismisses itself once it is tapped.
		notificationBuilder.setAutoCancel(true);
		setOpenFilePendingIntent(fileId);
		notificationManager.notify(id, notificationBuilder.build());
	}
	
	public void cancel()
	{
		notificationManager.cancel(id);
	}

	public int getId() {
		return id;
	}

	/**
	 * Changing the id after init makes later notify calls post a second notification rather than
	 * update the first.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public void setOpenRoomPendingIntent(String roomid, String noti_extra_value)
	{
	    Intent resultIntent = new Intent(context, MainActivity.class);
	    resultIntent.setAction(DontalkService.DONTALK_INTENT_ACTION_OPEN_ROOM);
	    // Needed to start an activity from a context that may not be an activity.
	    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra(NOTI_EXTRA_KEY_ID, id);
		if(roomid != null)
			resultIntent.putExtra("roomidx", roomid);
		if(noti_extra_value != null)
			resultIntent.putExtra(NOTI_EXTRA_KEY_MODE, noti_extra_value);
	    // With request code id and FLAG_UPDATE_CURRENT, calling this again for the same
	    // notification replaces the extras of its existing PendingIntent instead of creating
	    // another.
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);
	}
	
	public void setOpenFilePendingIntent(String idx) {
		Intent resultIntent = new Intent(context, MainActivity.class);
	    resultIntent.setAction(DontalkService.DONTALK_INTENT_ACTION_OPEN_FILE);
	    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra(NOTI_EXTRA_KEY_ID, id);
		if(idx != null)
			resultIntent.putExtra(FileNotification.INTENT_KEY_FILE_ID, idx);
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);
	}
	
	/**
	 * Same as the open-file intent except for the action.
	 */
	public void setOpenFileBoxPendingIntent(String idx) {
		Intent resultIntent = new Intent(context, MainActivity.class);
	    resultIntent.setAction(DontalkService.DONTALK_INTENT_ACTION_OPEN_FILE_BOX);
	    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra(NOTI_EXTRA_KEY_ID, id);
		if(idx != null)
			resultIntent.putExtra(FileNotification.INTENT_KEY_FILE_ID, idx);
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);
	}

}

/*
 * Performs chats-table writes on a single shared background thread. runOnWorkerThread runs a task
 * inline when it is already on that thread and otherwise posts it, so posted tasks run one at a
 * time in post order. updateItemInDatabase fills ContentValues from the item on the caller's
 * thread, then runs the update on the worker.
 */
package com.melrevik.dontalk2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * chats 테이블 접근 (LastIndexModel, VerifyModel 과 같은 형식)
 */
public class TalkModel {

	static final String TAG = "TalkModel";
	/**
	 * Started in the static block before sWorker is created, because getLooper returns null for a
	 * thread that has not started.
	 */
	private static final HandlerThread sWorkerThread = new HandlerThread("talk-loader");
	static {
		sWorkerThread.start();
	}
	private static final Handler sWorker = new Handler(sWorkerThread.getLooper());

	protected static void runOnWorkerThread(Runnable r) {
		if (sWorkerThread.getThreadId() == Process.myTid()) {
			r.run();
		} else {
			sWorker.post(r);
		}
	}

	public static void updateItemInDatabase(Context context, final TalkInfo item) {
		// Null arguments and items never given a database id (NO_ID) are skipped silently; nothing
		// is written.
		if (context == null || item == null || item.getId() == ItemInfo.NO_ID) {
			return;
		}
		final Uri uri = TalkSettings.Chats.getContentUri(item.getId(), false);
		final ContentValues values = new ContentValues();
		final ContentResolver cr = context.getContentResolver();
		// Values are captured now, before posting, so later field changes on item do not reach
		// this update.
		item.onAddToDatabase(values);
		runOnWorkerThread(new Runnable() {
			public void run() {
				int rows = cr.update(uri, values, null, null);
				Log.db(TAG, "updateItemInDatabase(), rows is " + rows);
			}
		});
	}
}

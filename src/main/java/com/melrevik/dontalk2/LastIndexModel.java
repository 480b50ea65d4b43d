/*
 * Stores per-room last-index rows through a content provider and runs every read and write on one
 * shared background thread. The static add, update and delete methods wrap each ContentResolver
 * call in a Runnable for that thread. startLoader posts a LoaderTask that queries the rows, builds
 * LastIndexInfo objects and delivers them to a Callbacks implementation through runOnMainThread.
 * Because the single worker runs posted tasks in order, a write posted before a load has completed
 * when that load runs.
 */
package com.melrevik.dontalk2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.melrevik.dontalk2.tools.DeferredHandler;

import java.util.ArrayList;

public class LastIndexModel {
	static final String TAG = "LastIndexModel";
	/**
	 * One worker thread shared by all instances and the static methods, started once when the
	 * class loads.
	 */
	private static final HandlerThread sWorkerThread = new HandlerThread("lastindex-loader");
  private static final Handler sWorker;

  static {
    sWorkerThread.start();
    sWorker = new Handler(sWorkerThread.getLooper());
  }

  Object mLock = new Object();
	private DeferredHandler mHandler = new DeferredHandler();

	public LastIndexModel(Context context) {


	}

	protected void runOnMainThread(Runnable r) {
    runOnMainThread(r, 0);
  }

  /**
   * On the worker thread the runnable is handed to mHandler rather than run inline; on any other
   * thread it runs at once on the caller's thread.
   */
  protected void runOnMainThread(Runnable r, int type) {
    if (sWorkerThread.getThreadId() == Process.myTid()) {
      mHandler.post(r);
    } else {
      r.run();
    }
  }

  /**
   * Skips the post when already on the worker, so nested calls run immediately and in order.
   */
  protected static void runOnWorkerThread(Runnable r) {
    if (sWorkerThread.getThreadId() == Process.myTid()) {
      r.run();
    } else {
      sWorker.post(r);
    }
  }

	/**
	 * The ContentValues are filled inside the runnable, so the item's fields are read when the
	 * worker runs, not at call time. Null items are ignored.
	 */
	public static void updateItemInDatabase(Context context, final LastIndexInfo item) {
		if (item == null) {
			return;
		}

		final Uri uri = TalkSettings.LastIndex.getContentUri(item.getId(), false);
		final ContentValues values = new ContentValues();
		final ContentResolver cr = context.getContentResolver();
		Runnable r = new Runnable() {
			public void run() {
				item.onAddToDatabase(values);
				cr.update(uri, values, null, null);
			}
		};

		runOnWorkerThread(r);
	}

	public static void addItemToDatabase(Context context, final LastIndexInfo item) {
		if (item == null) {
			return;
		}

		final Uri uri = TalkSettings.LastIndex.CONTENT_URI_LAST_INDEX;
		final ContentValues values = new ContentValues();
		final ContentResolver cr = context.getContentResolver();

		Runnable r = new Runnable() {
			public void run() {
				item.onAddToDatabase(values);

				// A null result means the insert failed and the item keeps its old id; otherwise
				// the new row id is parsed from the returned URI and stored on the item, on the
				// worker thread.
				Uri result = cr.insert(uri, values);
				if (result == null) {
					return;
				}

				long id = ContentUris.parseId(result);
				item.setId(id);
			}
		};

		runOnWorkerThread(r);
	}

	public static void deleteItemFromDatabase(final Context context, final long id) {
		if (context == null) {
			return;
		}

		// An id of -1 is treated as a row that was never saved, so nothing is deleted.
		if (id == -1) {
			return;
		}

		final Uri uri = TalkSettings.LastIndex.getContentUri(id, true);
		final ContentResolver cr = context.getContentResolver();
		Runnable r = new Runnable() {
			public void run() {
				cr.delete(uri, null, null);
			}
		};

		runOnWorkerThread(r);
	}

	public static void deleteItemFromDatabase(final Context context, final String roomIdx) {
		final ContentResolver cr = context.getContentResolver();

		Runnable r = new Runnable() {
			public void run() {
				String selection = null;
				String[] selectionArgs = null;

				// With a null roomIdx no selection is passed, so the delete is not limited to one
				// room.
				if (roomIdx != null) {
					selection = "roomidx=?";
					selectionArgs = new String[]{roomIdx};
				}

				cr.delete(TalkSettings.LastIndex.CONTENT_URI_LAST_INDEX, selection, selectionArgs);
			}
		};

		runOnWorkerThread(r);
	}

	/**
	 * Resets the shared worker to normal priority before queuing; the task lowers it while it
	 * runs. callbacks may be null, in which case results are dropped.
	 */
	public void startLoader(Context context, String roomIdx, Callbacks callbacks) {
		LoaderTask loader = new LoaderTask(context, roomIdx, callbacks);
		sWorkerThread.setPriority(Thread.NORM_PRIORITY);
		sWorker.post(loader);
	}

	public interface Callbacks {
		public void onComplete(ArrayList<LastIndexInfo> items);
	}

	public class LoaderTask implements Runnable {
		private Context context;

		String roomIdx;
		Callbacks callbacks;

		protected LoaderTask(Context context, String roomidx, Callbacks callbacks) {
			this.context = context;
			this.roomIdx = roomidx;
			this.callbacks = callbacks;
		}

		@Override
		public void run() {
			// Drops to background priority for the query; restored to default at the end of a run
			// that reaches the callback post.
			synchronized (mLock) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			}

			LastIndexInfo item = null;

			Uri uri = TalkSettings.LastIndex.CONTENT_URI_LAST_INDEX;
			String selection = null;
			String[] selectionArgs = null;

			if (roomIdx != null) {
				selectionArgs = new String[]{roomIdx};
				selection = "roomidx=?";
			}

			Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
			// A null cursor still answers the caller, with an empty list.
			if (cursor == null) {
				Runnable runnable = new Runnable() {
					public void run() {
						if(callbacks != null){
							callbacks.onComplete(new ArrayList<LastIndexInfo>());
						}
					}
				};

				runOnMainThread(runnable);
        
				return;
			}

			Log.db(TAG, "The number of the loaded item is " + cursor.getCount());
			final ArrayList<LastIndexInfo> items = new ArrayList<LastIndexInfo>();
			try {
				// A missing column throws here; the finally block closes the cursor and the
				// exception leaves run without any callback.
				int idxID = cursor.getColumnIndexOrThrow("_id");
				int idxROOMIDX = cursor.getColumnIndexOrThrow("roomidx");
				int idxLASTIDX = cursor.getColumnIndexOrThrow("lastidx");
				int idxLASTDELIDX = cursor.getColumnIndexOrThrow("lastdelidx");
				int idxLASTREQIDX = cursor.getColumnIndexOrThrow("lastreqidx");
				int idxLASTREQDELIDX = cursor.getColumnIndexOrThrow("lastreqdelidx");

				while (cursor.moveToNext()) {
						// A row that fails to read is skipped and the remaining rows are still
						// returned.
						try {
							item = new LastIndexInfo();
							item.setId(cursor.getLong(idxID));
							item.setRoomIdx(cursor.getString(idxROOMIDX));
							item.setLastIdx(cursor.getLong(idxLASTIDX));
							item.setLastDIdx(cursor.getLong(idxLASTDELIDX));
							item.setLastReqIdx(cursor.getLong(idxLASTREQIDX));
							item.setLastReqDIdx(cursor.getLong(idxLASTREQDELIDX));

							items.add(item);
						} catch (Exception e) {
						}
				}
			} finally {
				cursor.close();
			}

			// The list is complete before it is posted, and the worker does not touch it
			// afterwards.
			final Runnable runnable = new Runnable() {
				public void run() {
					if(callbacks != null){
						callbacks.onComplete(items);
					}
				}
			};

			runOnMainThread(runnable);

			synchronized (mLock) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
			}

		}

  }
}

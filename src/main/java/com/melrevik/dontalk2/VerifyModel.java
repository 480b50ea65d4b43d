/*
 * Stores and loads verify rows through the content resolver, doing the database work on one shared
 * background HandlerThread. The static update, insert and delete helpers wrap each operation in a
 * Runnable and pass it to runOnWorkerThread, which runs it at once when already on that thread and
 * otherwise queues it. startLoader queues a LoaderTask that queries the rows, groups them by room
 * and user, hands the map to Callbacks through runOnMainThread, and then deletes duplicate rows
 * through applyBatch. Batched writes go to the TalkProvider object itself rather than through
 * per-row resolver calls.
 */
package com.melrevik.dontalk2;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.melrevik.dontalk2.TalkSettings.BaseDontalkColumns;
import com.melrevik.dontalk2.TalkSettings.Verifies;
import com.melrevik.dontalk2.tools.DeferredHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VerifyModel {

	static final String TAG = "VerifyModel";
    /**
     * Single worker thread shared by all instances, so every queued database task runs in the
     * order it was posted.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("verify-loader");
    static {
        // Static initializers run in textual order, so the thread is started before sWorker is
        // built; getLooper() has no looper to return for a thread that was never started.
        sWorkerThread.start();
    }
    private static final Handler sWorker = new Handler(sWorkerThread.getLooper());
    Object mLock = new Object();
    /**
     * Results produced on the worker thread are posted through this handler instead of being run
     * on the worker thread.
     */
    private DeferredHandler mHandler = new DeferredHandler();

    public VerifyModel(Context context) {
    }

    protected void runOnMainThread(Runnable r) {
        runOnMainThread(r, 0);
    }

    /**
     * On the worker thread the runnable is posted through mHandler. On any other thread it runs at
     * once, on the caller's thread.
     */
    protected void runOnMainThread(Runnable r, int type) {
        if (sWorkerThread.getThreadId() == Process.myTid()) {
            mHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Running inline when already on the worker thread keeps nested calls in order instead of
     * queueing them behind later tasks.
     */
    protected static void runOnWorkerThread(Runnable r) {
        if (sWorkerThread.getThreadId() == Process.myTid()) {
            r.run();
        } else {
            sWorker.post(r);
        }
    }
	
    /**
     * Updates the row addressed by the item's id. The item is written into the values only when
     * the task runs, so changes made to it before that point are included.
     */
    public static void updateItemInDatabase(Context context, final VerifyInfo item) {
        if (item == null) {
            return;
        }
        final Uri uri = Verifies.getContentUri(item.getId(), false);
        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();

        Runnable r = new Runnable() {
            public void run() {
                item.onAddToDatabase(values);
                int rows = cr.update(uri, values, null, null);
                Log.e(TAG,"updateItemInDatabase(), rows is "+rows);
            }
        };
        runOnWorkerThread(r);
    }

    /**
     * Saves a set of items in one batch on the worker thread: items that already have an id are
     * updated, and the others are inserted.
     */
    public static void updateItemsInDatabase(final Context context, final HashMap<String,VerifyInfo> verifies) {
		if (context == null || verifies == null || verifies.size() == 0) {
			return;
		}
		// The map is copied so that later changes to the caller's map do not alter the queued
		// batch. The VerifyInfo objects themselves are still shared.
		final HashMap<String,VerifyInfo> items = new HashMap<String, VerifyInfo>(verifies);
		Runnable r = new Runnable() {
            public void run() {
                ArrayList<SqlOperationArguments> ops = new ArrayList<SqlOperationArguments>();
                Iterator<String> iterator = items.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    VerifyInfo item = items.get(key);
                	int sqlOp = 0;
                	Uri targetUri = null;
            		// An id of -1 or lower means the item has no row yet. For example, id 5
            		// becomes an update of that row's URI, and id -1 becomes an insert into the
            		// table URI.
            		if (item.getId() > -1) {
            			sqlOp = SqlOperationArguments.SQL_OPERATION_UPDATE;
            			targetUri = Verifies.getContentUri(item.getId(),false);
            		} else {
            			sqlOp = SqlOperationArguments.SQL_OPERATION_INSERT;
            			targetUri = Verifies.CONTENT_URI_VERIFIES;
            		}
                    SqlOperationArguments args = SqlOperationArguments
						.buildSqlOperationArguments(targetUri, item, sqlOp);
                    ops.add(args);
                }
                applyBatch(context, BaseDontalkColumns.CONTENT_URI, ops);
            }
		};
		runOnWorkerThread(r);
    }

    /**
     * Inserts the item and, once the insert succeeds, stores the new row id on the item. The id is
     * set on the worker thread, after this method has returned.
     */
    public static void addItemToDatabase(Context context, final VerifyInfo item) {
        if (item == null) {
            return;
        }
        final Uri uri = Verifies.CONTENT_URI_VERIFIES;
        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();
        Runnable r = new Runnable() {
            public void run() {
            	item.onAddToDatabase(values);
                Uri result = cr.insert(uri, values);
                if (result == null) {
                    return;
                }
            	// The new id is taken from the last path segment of the returned URI. If the
            	// insert returned null, the item keeps its old id.
            	long id = ContentUris.parseId(result);
        		item.setId(id);
            }
        };
        runOnWorkerThread(r);
    }

    public static void deleteItemFromDatabase(Context context, long id) {
		if (context == null) {
			return;
		}
		// -1 marks an item that was never saved, so there is no row to delete.
		if (id == -1) {
			return;
		}
        final Uri uri = Verifies.getContentUri(id, false);
        final ContentResolver cr = context.getContentResolver();
        Runnable r = new Runnable() {
            public void run() {
                cr.delete(uri, null, null);
            }
        };
        runOnWorkerThread(r);
    }

    /**
     * Deletes every verify row of one room. A null roomIdx passes no selection, so the delete is
     * not limited to one room.
     */
    public static void deleteItemFromDatabase(Context context, String roomIdx) {
        final ContentResolver cr = context.getContentResolver();
        final String msgTable = roomIdx;
        Runnable r = new Runnable() {
            public void run() {
            	String whereStr = null;
            	String[] whereArgs = null;
            	if (msgTable != null) {
            		whereStr = "roomidx=?";
            		whereArgs = new String[] { msgTable };
            	}
                cr.delete(Verifies.CONTENT_URI_VERIFIES, whereStr, whereArgs);
            }
        };
        runOnWorkerThread(r);
    }

    public interface Callbacks {
        void onComplete(HashMap<String,HashMap<String,VerifyInfo>> verifies);
    }

    /**
     * Always posts to the worker queue, even when called from the worker thread, so the load runs
     * after the tasks already queued.
     */
    public void startLoader(Context context, String roomIdx, Callbacks callbacks) {
    	LoaderTask loader = new LoaderTask(context, roomIdx, callbacks);
        sWorkerThread.setPriority(Thread.NORM_PRIORITY);
        sWorker.post(loader);
    }

    public class LoaderTask implements Runnable {

        private Context mContext = null;
        Callbacks mCallbacks = null;
        String mRoomIdx = null;

        protected LoaderTask(Context context, String roomIdx, Callbacks callbacks) {
            mContext = context;
            mRoomIdx = roomIdx;
            mCallbacks = callbacks;
        }

        /**
         * Runs on the worker thread at background priority and switches back to default priority
         * at the end.
         */
        public void run() {
            Cursor c = null;
            synchronized (mLock) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
            Uri ROOT_URI = Verifies.CONTENT_URI_VERIFIES;
            String whereStr = null;
            String[] whereArgs = null;
            // Without a room filter, every verify row is loaded.
            if (mRoomIdx != null) {
        		whereStr = "roomidx=?";
        		whereArgs = new String[] { mRoomIdx };
        	}
            
           	c = mContext.getContentResolver().query(ROOT_URI, null,
                        whereStr, whereArgs, null);
            // If the query returns no cursor, the callback is never invoked.
            if (c == null) {
            	return;
            }
            
            Log.db(TAG,"The number of the loaded item is "+c.getCount());
            HashMap<String,HashMap<String,VerifyInfo>> verifies = new HashMap<String, HashMap<String,VerifyInfo>>();
            ArrayList<SqlOperationArguments> ops = new ArrayList<SqlOperationArguments>();
            try {
                final int idIndex = c.getColumnIndexOrThrow("_id");
				final int roomIdxIndex = c.getColumnIndexOrThrow("roomidx");
				final int lastIdxIndex = c.getColumnIndexOrThrow("lastidx");
				final int userIdIndex = c.getColumnIndexOrThrow("useridx");
				// Builds a map from room to user to row. For example, two rows for room r1 and
				// user u1 with lastidx 3 and then 7: the second replaces the first in the map, and
				// a delete of the lastidx-3 row is queued.
				while (c.moveToNext()) {
            		// A row that fails to parse is logged and skipped, and the remaining rows are
            		// still read.
            		try {
            			VerifyInfo item = new VerifyInfo();
                		item.setId(c.getLong(idIndex));
                		item.roomidx = c.getString(roomIdxIndex);
                		item.lastidx = Global.Long(c.getString(lastIdxIndex));
            			item.useridx = c.getString(userIdIndex);
            			SqlOperationArguments op = null;
            			HashMap<String,VerifyInfo> rv = null;
                		rv = verifies.get(item.roomidx);
                		if (rv != null) {
                			// Per room and user only the row with the highest lastidx is kept; the other one is deleted
                			VerifyInfo lastRv = rv.get(item.useridx);
                			if (lastRv == null) {
                    			rv.put(item.useridx, item);
                			} else if (lastRv.lastidx < item.lastidx) {
                    			rv.put(item.useridx, item);
                    			op = SqlOperationArguments.buildSqlOperationArguments(
                    					Verifies.getContentUri(lastRv.getId(),false), lastRv, 
                    					SqlOperationArguments.SQL_OPERATION_DELETE);
                			} else {
                    			// An equal or lower lastidx loses, so with equal values the row
                    			// read first is kept.
                    			op = SqlOperationArguments.buildSqlOperationArguments(
                    					Verifies.getContentUri(item.getId(),false), item, 
                    					SqlOperationArguments.SQL_OPERATION_DELETE);
                			}
                		} else {
                			rv = new HashMap<String, VerifyInfo>();
                			verifies.put(item.roomidx, rv);
                			rv.put(item.useridx, item);
                		}
                		if (op != null) {
                			// At most 100 deletes are queued per load. Duplicates beyond that are
                			// left out of the map but stay in the table until a later load.
                			if (ops.size() < 100) {
                				ops.add(op);
                			}
                		}
            		} catch (Exception e) {
            			Log.w(TAG, "Desktop items loading interrupted:", e);
            		}
            	}
            } finally {
                c.close();
            }

			final HashMap<String,HashMap<String,VerifyInfo>> verfiesMap = verifies;
			Runnable r = new Runnable() {
            	public void run() {
        			if (mCallbacks != null){
            			mCallbacks.onComplete(verfiesMap);
            		}
            	}
			};
			// The result map is handed over before the duplicate deletes run, so the callback does
			// not wait for them.
			runOnMainThread(r);

            if (ops.size() > 0) {
            	applyBatch(mContext, BaseDontalkColumns.CONTENT_URI, ops);
            }
            synchronized (mLock) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            }
        }
    }

    /**
     * Runs the operations as one batch against the provider behind uri and logs how many were
     * applied and how long it took.
     */
    protected static void applyBatch(Context context, Uri uri, ArrayList<SqlOperationArguments> operations) {
        if(context == null || operations == null || operations.size() == 0) {
        	return;
        }
        ContentResolver resolver = context.getContentResolver();
        long startTime = System.currentTimeMillis();
        int count = 0;
        ContentProviderClient client = resolver.acquireContentProviderClient(uri);
        if (client == null) {
            Log.db(TAG,"applyBatch(), "+uri+" ContentProviderClient get fail");
    		return;
        }
        // getLocalContentProvider returns the provider only when it lives in this process, and the
        // object is cast to TalkProvider to reach its batch method.
        TalkProvider provider = (TalkProvider) client.getLocalContentProvider();
        try {
            // When the batch throws, the error is printed, count stays 0, and the client is still
            // released.
            count = provider.applyBatchSqlOperation(operations);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        Log.db(TAG,"applyBatch(), running time of "+count+" item's is "+(System.currentTimeMillis()-startTime)+" ms");
        client.release();
    }
}

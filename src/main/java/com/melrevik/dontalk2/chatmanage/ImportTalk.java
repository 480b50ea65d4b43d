/*
 * Restores a room's chats from an exported recovery file on a background thread started by start.
 * importChats reads the file, decrypts it with the room's export key and decompresses it. It then
 * deserializes a version number, an ExportChatsHeader and header.total row maps, and bulk-inserts
 * the rows whose idx is new for the room. Progress and the final result are posted to the
 * callbacks on the main looper, and cancel stops the loop before its next row.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.melrevik.dontalk2.ExportChatsHeader;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.TalkSettings;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.Compressor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * ExportTalk 가 만든 복구용 파일 (dontalk2_chats_recovery_*) 의 대화를 방의 chats 에 다시 넣는다.
 * 내보낸 사용자와 방이 같아야 하고, 이미 있는 대화 (같은 idx) 는 건너뛴다.
 */
public class ImportTalk implements Runnable {
	private static final String TAG = "ImportTalk";

	/**
	 * Rows are sent in bulkInsert calls of this many; for example, 250 new rows go as 100 and 100
	 * inside the loop, then the last 50 after it.
	 */
	private static final int BULK_INSERT_COUNT = 100;

	public interface ImportCallbacks {
		void onStart(int totalCount);
		void onProcess(int doneCount, int totalCount);
		void onFinish(int result);
	}

	private final Context mContext;
	private final String mPath;
	private final String mRoomIdx;
	private final int mVersion;
	private final ImportCallbacks mCallbacks;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * It is volatile because cancel runs on the caller's thread while the worker thread reads the
	 * flag.
	 */
	private volatile boolean mCanceled = false;

	ImportTalk(Context context, String path, String roomIdx, int version, ImportCallbacks callbacks) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mPath = path;
		mRoomIdx = roomIdx;
		mVersion = version;
		mCallbacks = callbacks;
	}

	void start() {
		new Thread(this, TAG).start();
	}

	void cancel() {
		mCanceled = true;
	}

	@Override
	public void run() {
		int result;
		try {
			result = importChats();
		} catch (Exception e) {
			e.printStackTrace();
			// An exception thrown after cancel is reported as a cancel rather than an error.
			result = mCanceled ? ExportTalk.RESULT_CANCEL : ExportTalk.RESULT_ERROR;
		}
		Log.e(TAG, "run(), import finished. result is " + result);
		finish(result);
	}

	@SuppressWarnings("unchecked")
	private int importChats() throws Exception {
		if (mPath == null || mRoomIdx == null) {
			return ExportTalk.RESULT_ERROR;
		}
		File file = new File(mPath);
		if (!file.exists()) {
			return ExportTalk.RESULT_ERROR;
		}

		byte[] encrypted = Utils.readFile(mPath);
		if (encrypted == null || encrypted.length == 0) {
			return ExportTalk.RESULT_ERROR;
		}
		byte[] data = new Compressor().decompress(Utils.decrypt(ExportTalk.getExportFileEncryptKey(mRoomIdx), encrypted));
		if (data == null) {
			return ExportTalk.RESULT_ERROR;
		}

		// only what ExportTalk writes is read back: its header and rows of strings
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only the header class and HashMap may be resolved; any other class in the stream
				// throws InvalidClassException, which run turns into an error result.
				if (!desc.getName().equals(ExportChatsHeader.class.getName()) && !desc.getName().equals(HashMap.class.getName())) {
					throw new InvalidClassException(desc.getName(), "not in an exported chat file");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			int version = in.readInt();
			// A file written in a newer format than mVersion is rejected, while equal or older
			// versions are read the same way.
			if (version > mVersion) {
				Log.e(TAG, "importChats(), unknown file version " + version);
				return ExportTalk.RESULT_ERROR;
			}

			ExportChatsHeader header = (ExportChatsHeader) in.readObject();
			String myIdx = UserInfoManager.inst().getMyUserIdx();
			// The file must belong to this room and to the signed-in user, and having no signed-in
			// user also fails.
			if (header == null || !mRoomIdx.equals(header.roomIdx) || myIdx == null || !myIdx.equals(header.userIdx)) {
				Log.e(TAG, "importChats(), the file belongs to another room or user");
				return ExportTalk.RESULT_ERROR;
			}

			// These idxs are loaded once before the loop and grow as rows are queued, so a
			// duplicate idx inside the file is skipped as well.
			HashSet<Long> existing = loadExistingIdxs();
			int total = header.total;
			notifyStart(total);

			ContentResolver resolver = mContext.getContentResolver();
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
			for (int done = 1; done <= total; done++) {
				if (mCanceled) {
					return ExportTalk.RESULT_CANCEL;
				}

				HashMap<String, String> row = (HashMap<String, String>) in.readObject();
				String idx = row.get("idx");
				// A missing idx becomes 0 and the row is skipped, while a non-numeric idx throws
				// NumberFormatException and ends the import with an error.
				long chatIdx = idx != null ? Long.parseLong(idx) : 0;
				if (chatIdx > 0 && !existing.contains(chatIdx)) {
					ContentValues values = new ContentValues();
					for (Map.Entry<String, String> entry : row.entrySet()) {
						values.put(entry.getKey(), entry.getValue());
					}
					// roomidx is set to the target room whatever value the row carried.
					values.put("roomidx", mRoomIdx);
					rows.add(values);
					existing.add(chatIdx);
				}

				if (rows.size() >= BULK_INSERT_COUNT) {
					resolver.bulkInsert(TalkSettings.Chats.CONTENT_URI_CHATS, rows.toArray(new ContentValues[rows.size()]));
					rows.clear();
				}
				// done counts every row read, skipped ones included, so the last progress call
				// reports total of total.
				notifyProcess(done, total);
			}

			// Rows left below the batch size are inserted here; a cancel returns before this
			// point, so batches already inserted stay and queued rows are dropped.
			if (rows.size() > 0) {
				resolver.bulkInsert(TalkSettings.Chats.CONTENT_URI_CHATS, rows.toArray(new ContentValues[rows.size()]));
			}
		} finally {
			in.close();
		}
		return ExportTalk.RESULT_SUCCESS;
	}

	private HashSet<Long> loadExistingIdxs() {
		HashSet<Long> idxs = new HashSet<Long>();
		// The query asks only for the idx column, so getLong(0) reads each stored chat's idx for
		// this room.
		Cursor cursor = mContext.getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS,
				new String[]{"idx"}, "roomidx=?", new String[]{mRoomIdx}, null);
		if (cursor == null) {
			return idxs;
		}
		try {
			while (cursor.moveToNext()) {
				idxs.add(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		return idxs;
	}

	private void notifyStart(final int total) {
		if (mCallbacks == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallbacks.onStart(total);
			}
		});
	}

	private void notifyProcess(final int done, final int total) {
		// A total of zero or less posts no progress.
		if (mCallbacks == null || total <= 0) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallbacks.onProcess(done, total);
			}
		});
	}

	private void finish(final int result) {
		if (mCallbacks == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallbacks.onFinish(result);
			}
		});
	}
}

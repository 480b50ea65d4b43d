/*
 * Exports one room's chats on a background thread; start launches it and cancel asks it to stop.
 * run picks exportRecovery or exportText by option. Both query the room's rows with idx>0 in idx
 * order and report progress. After a cancel, any file already written is deleted and a null path
 * is reported. onStart, onProcess and onFinish are all posted to the main looper. The recovery
 * format is built in memory, then compressed and encrypted with a key derived from the user and
 * room, the same key that scrambles the room number in the file name.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import com.melrevik.dontalk2.ExportChatsHeader;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkSettings;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 대화방의 대화를 파일로 내보낸다.
 *  - option 1 (복구용): dontalk2_chats_recovery_<암호화된 방 번호> 파일. ImportTalk 로 같은 사용자가 다시 불러올 수 있다.
 *    내용: [int 버전][ExportChatsHeader][chats 행 (HashMap) x total] 을 Deflate 압축 후 AES 암호화.
 *  - option 2 (텍스트): dontalk2_chats_<방 번호>_<시각>.txt, 사람이 읽는 텍스트 (메일로 보내기 용)
 */
public class ExportTalk implements Runnable {
	private static final String TAG = "ExportTalk";

	static final String RECOVERY_FILE_PREFIX = "dontalk2_chats_recovery_";
	static final String TEXT_FILE_PREFIX = "dontalk2_chats_";

	static final int OPTION_RECOVERY = 1;
	static final int OPTION_TEXT = 2;

	static final int RESULT_SUCCESS = 1;
	static final int RESULT_ERROR = 2;
	static final int RESULT_CANCEL = 3;

	public interface ExportCallbacks {
		void onStart(int totalCount);
		void onProcess(int doneCount, int totalCount);
		void onFinish(String filepath, int result);
	}

	private final Context mContext;
	private final String mRoomIdx;
	private final int mVersion;
	private final int mOption;
	private final ArrayList<Integer> mFriends;
	private final ExportCallbacks mCallbacks;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCanceled = false;

	ExportTalk(Context context, String roomIdx, int version, int option, ArrayList<Integer> friends, ExportCallbacks callbacks) {
		// The application context is kept so the thread does not hold on to the caller's activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mRoomIdx = roomIdx;
		mVersion = version;
		mOption = option;
		mFriends = friends;
		mCallbacks = callbacks;
	}

	/**
	 * Each call starts another thread on this same instance, named after the tag.
	 */
	void start() {
		new Thread(this, TAG).start();
	}

	void cancel() {
		// The export loops check this between rows, and run checks it again after they return.
		mCanceled = true;
	}

	/**
	 * 내보낸 파일이 저장되는 폴더 (외부 저장소의 Dontalk 폴더). 만들 수 없으면 null
	 */
	public static File getExportFileDir(Context context) {
		// Tries the Utils path first and creates it if needed. If the path is empty or cannot be
		// created, it falls back to the app's external files dir, and returns null when neither
		// can be used.
		String path = Utils.getExternalStorageDirectory();
		File dir = null;
		if (path != null && path.length() > 0) {
			dir = new File(path);
		}
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			if (context == null) {
				return null;
			}
			dir = context.getExternalFilesDir(null);
			if (dir == null) {
				return null;
			}
			if (!dir.exists() && !dir.mkdirs()) {
				return null;
			}
		}
		return dir;
	}

	/**
	 * 방 번호를 파일 이름에 숨기는 암호. 같은 key 로 두 번 적용하면 원래 문자열이 된다.
	 * 숫자는 숫자로, 영문자는 영문자로 바뀌므로 결과는 파일 이름으로 쓸 수 있다.
	 */
	public static String encryption(String key, String msg) {
		if (key == null || key.length() == 0 || msg == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(msg.length());
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			int k = key.charAt(i % key.length());
			if (c >= '0' && c <= '9') {
				// Replaces each character by the key char minus its offset, modulo the alphabet
				// size; this mapping is its own inverse. Example: key char 'a' (97) and digit '3'
				// give (97-3) mod 10 = 4, so '4'; applying it again gives (97-4) mod 10 = 3.
				sb.append((char) ('0' + floorMod(k - (c - '0'), 10)));
			} else if (c >= 'a' && c <= 'z') {
				sb.append((char) ('a' + floorMod(k - (c - 'a'), 26)));
			} else if (c >= 'A' && c <= 'Z') {
				sb.append((char) ('A' + floorMod(k - (c - 'A'), 26)));
			} else {
				// Other characters are copied unchanged, so the output keeps the input's length.
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Java's % keeps the sign of the dividend; adding mod turns -7 % 10 = -7 into 3.
	 */
	private static int floorMod(int value, int mod) {
		int r = value % mod;
		return r < 0 ? r + mod : r;
	}

	/**
	 * 방 번호와 내 사용자 번호로 만든 key (파일 이름과 내용의 암호화에 쓴다)
	 */
	public static String getExportFileEncryptKey(String roomIdx) {
		String myIdx = UserInfoManager.inst().getMyUserIdx();
		// The same user and room always give the same key, while another logged-in user gets a
		// different one.
		return Utils.encrytionSHA256("dontalk2_export_" + myIdx + "_" + roomIdx);
	}

	@Override
	public void run() {
		String path = null;
		int result;
		try {
			if (mOption == OPTION_RECOVERY) {
				path = exportRecovery();
			} else {
				path = exportText();
			}
			// This check runs after the export returns, so a partly written text file is deleted
			// here and the caller gets a null path.
			if (mCanceled) {
				result = RESULT_CANCEL;
				if (path != null) {
					new File(path).delete();
				}
				path = null;
			} else {
				result = path != null ? RESULT_SUCCESS : RESULT_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception that follows a cancel is reported as CANCEL rather than ERROR.
			result = mCanceled ? RESULT_CANCEL : RESULT_ERROR;
			if (path != null) {
				new File(path).delete();
			}
			path = null;
		}
		Log.e(TAG, "run(), export finished. result is " + result + ", path is " + path);
		finish(path, result);
	}

	private Cursor queryChats() {
		return mContext.getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS, null,
				"roomidx=? AND idx>0", new String[]{mRoomIdx}, "idx ASC");
	}

	private String exportRecovery() throws Exception {
		File dir = getExportFileDir(mContext);
		if (dir == null || mRoomIdx == null) {
			return null;
		}
		String key = getExportFileEncryptKey(mRoomIdx);
		String fileName = RECOVERY_FILE_PREFIX + encryption(key, mRoomIdx);

		Cursor cursor = queryChats();
		if (cursor == null) {
			return null;
		}

		// The whole export is buffered in memory because it is compressed and encrypted as one
		// block before the file is written.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			int total = cursor.getCount();
			notifyStart(total);

			ExportChatsHeader header = new ExportChatsHeader();
			header.total = total;
			header.userIdx = UserInfoManager.inst().getMyUserIdx();
			header.roomIdx = mRoomIdx;

			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// The version int and the header, including total, precede the row maps in the
			// serialized stream.
			out.writeInt(mVersion);
			out.writeObject(header);

			int done = 0;
			ContentValues values = new ContentValues();
			while (cursor.moveToNext()) {
				if (mCanceled) {
					// A cancel returns before the file is created, so nothing is left to delete.
					return null;
				}
				values.clear();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				HashMap<String, String> row = new HashMap<String, String>();
				for (String column : values.keySet()) {
					// _id belongs to this device's table and is left out.
					if ("_id".equals(column)) {
						continue;
					}
					Object value = values.get(column);
					// Each value is stored in its string form, so numbers become text while NULL
					// stays null.
					row.put(column, value != null ? value.toString() : null);
				}
				out.writeObject(row);
				done++;
				notifyProcess(done, total);
			}
			out.flush();
			out.close();
		} finally {
			cursor.close();
		}

		// Compression happens before encryption, so a reader must decrypt first and then
		// decompress.
		byte[] encrypted = Utils.encrypt(key, new Compressor().compress(bytes.toByteArray()));
		File file = new File(dir, fileName);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(encrypted);
		} finally {
			fos.close();
		}
		return file.getPath();
	}

	private String exportText() throws Exception {
		File dir = getExportFileDir(mContext);
		if (dir == null || mRoomIdx == null) {
			return null;
		}

		SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// The name includes the room number and the local time, so each text export makes a new
		// file.
		File file = new File(dir, TEXT_FILE_PREFIX + mRoomIdx + "_" + fileDate.format(new Date()) + ".txt");

		Cursor cursor = queryChats();
		if (cursor == null) {
			return null;
		}

		// 대화 시각은 서버 시각 (한국 시간) yyMMddHHmmss
		SimpleDateFormat chatDate = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
		chatDate.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
		// Chat times are parsed as UTC+9 and written in the device's default zone and locale.
		SimpleDateFormat lineDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		ChatRoomsManager manager = ChatRoomsManager.inst(mContext);
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			int total = cursor.getCount();
			notifyStart(total);

			writer.write("Dontalk : " + getFriendNames() + "\n");
			writer.write(lineDate.format(new Date()) + "\n\n");

			int done = 0;
			ContentValues values = new ContentValues();
			while (cursor.moveToNext()) {
				if (mCanceled) {
					// Returns the partial file's path so that run can delete it.
					return file.getPath();
				}
				values.clear();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				TalkInfo talk = new TalkInfo(values);

				String time = talk.getTime();
				String timeText = time != null ? time : "";
				// Only the first 12 characters (yyMMddHHmmss) are parsed. A shorter or unparsable
				// time is written as it is.
				if (time != null && time.length() >= 12) {
					try {
						timeText = lineDate.format(chatDate.parse(time.substring(0, 12)));
					} catch (Exception e) {
						// 그대로 둔다
					}
				}

				String message = manager.getTalkSummeryMessage(mContext, talk, 0);
				writer.write(timeText + ", " + getUserName(talk.getSender()) + " : " + (message != null ? message : "") + "\n");

				done++;
				notifyProcess(done, total);
			}
		} finally {
			cursor.close();
			writer.close();
		}
		return file.getPath();
	}

	private String getUserName(String userIdx) {
		if (userIdx == null) {
			return "";
		}
		UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(mContext, userIdx);
		String name = user != null ? user.getUserName(mContext) : null;
		// Falls back to the idx when no user or no name is found.
		return name != null && name.length() > 0 ? name : userIdx;
	}

	private String getFriendNames() {
		StringBuilder sb = new StringBuilder();
		if (mFriends != null) {
			for (Integer idx : mFriends) {
				// Null entries are skipped, and names are joined with ", ".
				if (idx == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(getUserName(idx.toString()));
			}
		}
		return sb.toString();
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
		// An empty room gets no progress posts; onStart still reports 0.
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

	private void finish(final String path, final int result) {
		// Posted on the same main-thread queue as the progress callbacks, so it arrives after
		// every onProcess already posted.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCallbacks != null) {
					mCallbacks.onFinish(path, result);
				}
			}
		});
	}
}

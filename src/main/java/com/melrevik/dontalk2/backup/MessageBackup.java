package com.melrevik.dontalk2.backup;

import android.content.Context;

import com.melrevik.dontalk2.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 서버 대화 백업 파일 (SQLCipher DB).
 * 백업 파일에는 Chats 테이블 하나가 있고, MessageRestore 가 그 행들을 TalkProvider 의 chats 로 복구한다.
 */
public class MessageBackup {
	private static final String TAG = "MessageBackup";

	static final String TABLE_CHATS = "Chats";

	/**
	 * 백업 DB 를 연다. 파일에 Chats 테이블이 없으면 (새 백업) 만든다.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private final String mPassword;

		public DatabaseHelper(Context context, String name, int version, String password) {
			super(context, name, null, version);
			mPassword = password;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.db(TAG, "onCreate()");
			// MessageRestore 가 읽는 열들
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHATS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "idx INTEGER, "
					+ "roomidx TEXT, "
					+ "type TEXT, "
					+ "ckey TEXT, "
					+ "text TEXT, "
					+ "sticon TEXT, "
					+ "anicon TEXT, "
					+ "sender TEXT, "
					+ "listener TEXT, "
					+ "time TEXT, "
					+ "pung INTEGER, "
					+ "imageurl TEXT, "
					+ "soundurl TEXT, "
					+ "videourl TEXT, "
					+ "thumburl TEXT, "
					+ "imagerate TEXT, "
					+ "name TEXT, "
					+ "phone TEXT, "
					+ "users TEXT, "
					+ "address TEXT, "
					+ "addressLat TEXT, "
					+ "addressLng TEXT, "
					+ "metaData TEXT, "
					+ "emoticonId TEXT, "
					+ "senderText TEXT, "
					+ "imageLinkUrl TEXT, "
					+ "senderThumburl TEXT, "
					+ "senderImageLinkUrl TEXT, "
					+ "metaFlag INTEGER, "
					+ "settingUrl TEXT, "
					+ "contractText TEXT, "
					+ "contractIconUrl TEXT, "
					+ "settingText TEXT, "
					+ "senderSettingUrl TEXT, "
					+ "senderSettingText TEXT, "
					+ "titleText TEXT, "
					+ "senderTitleText TEXT, "
					+ "timeCapsule TEXT, "
					+ "mVer TEXT, "
					+ "receiver TEXT, "
					+ "mediaTime INTEGER"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.db(TAG, "onUpgrade(), " + oldVersion + " -> " + newVersion);
			onCreate(db);
		}

		/**
		 * 비밀번호로 백업 DB 를 연다. 비밀번호가 맞지 않으면 SQLiteException.
		 */
		@Override
		public synchronized SQLiteDatabase getReadableDatabase(String password) {
			SQLiteDatabase db = super.getReadableDatabase(password != null ? password : mPassword);
			// 실제로 읽히는지 확인한다 (SQLCipher 에서는 비밀번호가 틀리면 여기서 실패한다)
			db.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
			return db;
		}
	}
}

/*
 * Serves chat data from a SQLCipher-encrypted SQLite database through the ContentProvider
 * interface. Each URI is parsed by SqlArguments into a table name and an optional row-id clause;
 * query, insert, bulkInsert, update, delete and applyBatchSqlOperation then run against the
 * database from DatabaseHelper.getWritableDatabase while holding the shared lock object. The
 * helper derives the database password from a SHA-256 of the current user index, builds or
 * migrates the schema up to version 15, and keeps an in-memory maximum chats _id that
 * generateNewId advances. Single writes notify the content resolver after the lock is released.
 * exportBackupDB and importBackupDB copy the raw database file to and from a compressed, encrypted
 * file whose key is the user index plus a device key.
 */
package com.melrevik.dontalk2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.text.TextUtils;

import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.Compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class TalkProvider extends ContentProvider {
	private static final String TAG = "TalkProvider";

	private static final boolean LOGD = false;
	public static final String AUTHORITY = "com.melrevik.dontalk2.talk";

	private static final String DATABASE_NAME = "talk.db";
	private static final String DATABASE_BACKUP_DIR = "backup";
	private static final String DATABASE_BACKUP_FILE = "talk.dat";
	/**
	 * Raising this makes the open helper call onUpgrade. The final step there must set version to
	 * this value, or the closing check drops and recreates the tables.
	 */
	private static final int DATABASE_VERSION = 15;

	/**
	 * Query parameter read by sendNotify. When it is absent or equals "true" a change is
	 * broadcast; any other value, for example notify=false, suppresses the broadcast.
	 */
	public static final String PARAMETER_NOTIFY = "notify";

	/**
	 * Public so code outside the provider can serialize with it. Every database access in this
	 * class runs inside synchronized(lock), and change notifications are sent only after the block
	 * is left.
	 */
	public final Object lock = new Object();

	static final String TABLE_CHATS = "chats";
	static final String TABLE_LAST_INDEX = "lastindex";
	static final String TABLE_ROOMS = "rooms";
	static final String TABLE_VERIFIES = "verifies";
	static final String TABLE_KEYWORD_CAPSULE = "keywordCapsule";
	static final String TABLE_PUNG_TALKS = "pungtalks";

	/**
	 * Opens the encrypted database with a per-user password and keeps mMaxId, the highest chats
	 * _id known, so generateNewId can hand out ids without querying.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		private final Context mContext;
		/**
		 * -1 marks the counter as not initialized; generateNewId throws while it is negative.
		 */
		private long mMaxId = -1;
		/**
		 * Cached after the first derivation, so UserInfoManager is consulted only while this is
		 * still null.
		 */
		private String password = null;

		/**
		 * Opening the database here runs onCreate or onUpgrade first and then reads MAX(_id). If
		 * getWritableDatabase yields null, initializeMaxId returns -1 and the counter stays
		 * uninitialized.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
			if (mMaxId == -1) {
				mMaxId = initializeMaxId(getWritableDatabase());
			}
		}

		/**
		 * Closes the helper first so no open handle remains on the file, then removes it. The next
		 * getWritableDatabase creates a new file and runs onCreate.
		 */
		public synchronized void deleteWritableDatabase()
		{
			close();
			File file = mContext.getDatabasePath(DATABASE_NAME);
			if (file == null)
				return;
			file.delete();
		}

		/**
		 * Returns null when no password can be derived, and every provider method treats a null
		 * database as unavailable. The password is built by making sure Global is initialized, so
		 * UserInfoManager can supply the user index, and then hashing that index.
		 */
		public synchronized SQLiteDatabase getWritableDatabase()
		{
			if (password == null)
			{
				if (Global.sApplicationcontext == null)
				{
					Global.inst(mContext);
				}
				password = Utils.encrytionSHA256(UserInfoManager.inst().getMyUserIdx());
			}
			// With an empty hash no database is opened. An empty string is also cached, so later
			// calls return null without deriving the password again.
			if (password == null || password.length() == 0)
				return null;
			SQLiteDatabase db = null;
			try
			{
				// Opening happens in up to three attempts: with the derived password; if that
				// throws SQLiteException, unkeyed and then re-keyed; and finally by deleting the
				// file and creating a new one.
				db = super.getWritableDatabase(password.toCharArray());
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
				// 혹시 기존까지 사용하던 패스워드가 널인 경우가 있을수 있으면
				try
				{
					// Covers a file created without encryption: it is opened with no key and
					// re-keyed in place, so its data survives.
					db = super.getWritableDatabase((String)null);
					db.changePassword(password.toCharArray());
				}
				catch (SQLiteException ex)
				{
					// Last resort that discards all stored chats and rooms. If the reopen below
					// also throws, the exception is not caught and reaches the caller.
					deleteWritableDatabase();
					db = super.getWritableDatabase(password.toCharArray());
				}
			}
			catch (Exception e1)
			{
				// Any non-SQLite failure makes the method return null, which callers treat as an
				// unavailable database.
				e1.printStackTrace();
				db = null;
			}

			return db;
		}

		/**
		 * Builds the version-15 schema directly. It has no keywordCapsule or pungtalks table,
		 * which matches an upgraded database after step 14 drops them. The id counter is reset for
		 * the empty table; when reached from the constructor it is then replaced by the result of
		 * initializeMaxId.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			mMaxId = 1;
			
			// These columns must stay in step with the ALTER TABLE steps in onUpgrade, so a fresh
			// install and an upgraded one end with the same chats layout.
			db.execSQL("CREATE TABLE " + TABLE_CHATS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "container INTEGER, "
					+ "roomidx TEXT,"
					+ "idx INTEGER,"
					+ "type TEXT,"
					+ "ckey TEXT,"
					+ "text TEXT,"
					+ "delidx INTEGER,"
					+ "sticon TEXT,"
					+ "anicon TEXT,"
					+ "sender TEXT,"
					+ "listener TEXT,"
					+ "time TEXT,"
					+ "pung INTEGER,"
					+ "autopung INTEGER,"
					+ "imageurl TEXT,"
					+ "soundurl TEXT,"
					+ "videourl TEXT,"
					+ "thumburl TEXT, "
					+ "name TEXT, "
					+ "phone TEXT, "
					+ "users TEXT, "
					+ "roomname TEXT, "
					+ "imagerate TEXT, "
					+ "address TEXT, "
					+ "addressLat TEXT, "
					+ "addressLng TEXT, "
					+ "itemID TEXT, "
					+ "shareID TEXT, "
					+ "itemName TEXT, "
					+ "itemPrice TEXT, "
					+ "likeCount TEXT, "
					+ "likeFlag INTEGER, "
					+ "_c_auth INTEGER, "
					+ "itemType TEXT, "
					+ "shareType TEXT, "
					+ "itemImageURL TEXT, "
					+ "itemThumnailImageURL TEXT,"
					+ "itemVideoURL TEXT, "
					+ "itemShareAppURL TEXT, "
					+ "itemShareWebURL TEXT, "
					+ "itemAppURL TEXT, "
					+ "itemWebURL TEXT, "
					+ "metaData TEXT, "
					+ "failed INTEGER, "
					+ "pungReceivedTime INTEGER, "
					+ "pungExpireCounter INTEGER, "
					+ "pungclick INTEGER, "
					+ "local_path TEXT, "
					+ "t_local_path TEXT, "
					+ "sendTime INTEGER, "
					+ "content_path TEXT, "
					+ "content_text TEXT, "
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
					+ "contractPopupText TEXT, "
					+ "timeCapsule TEXT, "
					+ "mVer TEXT, "
					+ "receiver TEXT, "
					+ "mediaTime INTEGER, "
					+ "refIdx INTEGER"
					+ ");");
			// Per-room index bookkeeping. The lastreqidx and lastreqdelidx columns arrive through
			// steps 4 and 5 on older databases.
			db.execSQL("CREATE TABLE " + TABLE_LAST_INDEX + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "roomidx TEXT, "
					+ "lastidx INTEGER, "
					+ "lastdelidx INTEGER, "
					+ "lastreqidx INTEGER, "
					+ "lastreqdelidx INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_ROOMS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+ "roomidx TEXT, "
					+ "name TEXT, "
					+ "roomsLastIdx TEXT, "
					+ "lastChatText TEXT, "
					+ "lastChatType TEXT, " 
					+ "lastChatIdx TEXT, "
					+ "lastChatTime TEXT, "
					+ "lastChatSender TEXT, "
					+ "lastDelChatIdx TEXT, "
					+ "lastChatLastDelTime TEXT, "
					+ "lastDelChatSender TEXT, "
					+ "editedName TEXT, "
					+ "roomAlarm INTEGER, " 
					+ "roomFavorite INTEGER, "
					+ "mqttHost TEXT, "
					+ "mqttPort INTEGER, "
					+ "topic TEXT, "
					+ "announceTime INTEGER, "
					+ "announceSender INTEGER, "
					+ "announceHide INTEGER, " 
					+ "time TEXT, "
					+ "lastidx TEXT, "
					+ "lastdelidx TEXT, "
					+ "unreadCount INTEGER, "
					+ "mqttSSLPort INTEGER, "
					+ "roomType INTEGER, "
					+ "openPungCheckTime INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE " + TABLE_VERIFIES + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "roomidx TEXT, " 
					+ "useridx TEXT, " 
					+ "lastidx TEXT" 
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.db(TAG, "onUpgrade triggered. old version is " + oldVersion + ", new version is " + newVersion);

			// Each step only advances the version when it succeeded
			int version = oldVersion;
			// Example: for oldVersion 12, the blocks up to this one are skipped, then steps 13, 14
			// and 15 run and version ends at 15.
			if (version < 2) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN emoticonId TEXT;");	
					
					db.setTransactionSuccessful();
					version = 2;
				} catch (SQLException ex) {
					Log.w(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			if (version < 3) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_ROOMS + " ADD COLUMN unreadCount INTEGER;");	
					db.setTransactionSuccessful();
					version = 3;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			if (version < 4) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_LAST_INDEX + " ADD COLUMN lastreqidx INTEGER;");
					db.setTransactionSuccessful();
					version = 4;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			if (version < 5) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_LAST_INDEX + " ADD COLUMN lastreqdelidx INTEGER;");
					db.setTransactionSuccessful();
					version = 5;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			// Thirteen chats columns are added as one unit: if any ALTER throws, none of them
			// remain and version stays below 6.
			if (version < 6) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN senderText TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN imageLinkUrl TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN senderThumburl TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN senderImageLinkUrl TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN metaFlag INTEGER;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN settingUrl TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN contractText TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN contractIconUrl TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN settingText TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN senderSettingUrl TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN senderSettingText TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN titleText TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN senderTitleText TEXT;");
					
					db.setTransactionSuccessful();
					version = 6;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();	
				} 
			}
			
			if (version < 7) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN contractPopupText TEXT;");	
					
					db.setTransactionSuccessful();
					version = 7;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}
			
			if (version < 8) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN timeCapsule TEXT;");
					db.setTransactionSuccessful();
					version = 8;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}
			
			if (version < 9) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN mVer TEXT;");
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN receiver TEXT;");
					db.setTransactionSuccessful();
					version = 9;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			if (version < 10) {
				db.beginTransaction();
				try {
					// Created here only for databases older than 10; step 14 drops it again.
					db.execSQL("CREATE TABLE " + TABLE_KEYWORD_CAPSULE + " ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "idx INTEGER, "
							+ "roomidx TEXT, "
							+ "sender TEXT, "
							+ "time TEXT, "
							+ "keyword TEXT"
							+ ");");
					db.setTransactionSuccessful();
					version = 10;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			if (version < 11) {
				db.beginTransaction();
				try {
					db.execSQL("CREATE TABLE " + TABLE_PUNG_TALKS + " ("
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "roomidx TEXT,"
							+ "idx INTEGER, "
							+ "listener TEXT"
							+ ");");
					db.setTransactionSuccessful();
					version = 11;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			if (version < 12) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_ROOMS + " ADD COLUMN mqttSSLPort INTEGER;");
					db.execSQL("ALTER TABLE " + TABLE_ROOMS + " ADD COLUMN roomType INTEGER;");
					db.setTransactionSuccessful();
					version = 12;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}
			
			if (version < 13) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN mediaTime INTEGER;");
					db.setTransactionSuccessful();
					version = 13;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}
		
			if (version < 14) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_ROOMS + " ADD COLUMN openPungCheckTime INTEGER;");
					// Removes the two tables added in steps 10 and 11, so every database at
					// version 14 or later has neither. This agrees with onCreate.
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUNG_TALKS);
					db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYWORD_CAPSULE);
					db.setTransactionSuccessful();
					version = 14;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			if (version < 15) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + TABLE_CHATS + " ADD COLUMN refIdx INTEGER;");
					db.setTransactionSuccessful();
					version = 15;
				} catch (SQLException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					db.endTransaction();
				}
			}

			// Reached when the last migration step failed. All listed tables are dropped, and
			// onCreate rebuilds them empty and resets the id counter to 1.
			if (version != DATABASE_VERSION)
			{
				// Data was clobbered. Nuke it and start over.
				Log.w(TAG, "Destroying all old data.");
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROOMS);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_INDEX);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_VERIFIES);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYWORD_CAPSULE);
				onCreate(db);
			}
		}
		
		/**
		 * Not synchronized and never persisted: each call bumps the in-memory counter, for example
		 * from 41 to 42, and returns the new value. After a restart the counter is re-read from
		 * MAX(_id).
		 */
		public long generateNewId()
		{
			long newId;

			if (mMaxId < 0)
			{
				throw new RuntimeException("Error: max id was not initialized");
			}

			mMaxId += 1;
			newId = mMaxId;

			return newId;
		}
		
		/**
		 * Returns -1 for a null database. It throws when the query gives no row, which leaves the
		 * provider unable to start.
		 */
		private long initializeMaxId(SQLiteDatabase db)
		{
			if (db == null)
				return -1;

			// Get the highest _id value that exists in the chats table
			long count = -1;
			Cursor c = db.rawQuery("SELECT MAX(_id) FROM " + TABLE_CHATS, null);
			if (c != null && c.moveToNext()) {
				count = c.getLong(0);
			}

			if (c != null)
				c.close();

			if (count == -1)
			{
				throw new RuntimeException("Error: could not query max id");
			}

			return count;
		}
	}
	
	/**
	 * Created in onCreate; every other method dereferences it without a null check.
	 */
	private DatabaseHelper mOpenHelper;
	
	/**
	 * loadLibs must run before any SQLCipher database is opened, and the helper constructor opens
	 * one immediately.
	 */
	@Override
	public boolean onCreate() {
		Log.e(TAG, "onCreate()");
		SQLiteDatabase.loadLibs(this.getContext());
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		SqlArguments args = new SqlArguments(uri, null, null);
		if (TextUtils.isEmpty(args.where)) {
			return "vnd.android.cursor.dir/" + args.table;
		} else {
			return "vnd.android.cursor.item/" + args.table;
		}
	}

	/**
	 * Runs every operation inside one transaction. An unknown type or any exception skips
	 * setTransactionSuccessful, so endTransaction rolls back the whole batch. Returns -1 when the
	 * database is unavailable, otherwise the operation count. No change notification is sent for
	 * batched work.
	 */
	public int applyBatchSqlOperation(ArrayList<SqlOperationArguments> operations) throws OperationApplicationException
	{
		int numOperations = operations.size();
		SqlArguments args;
		synchronized (lock) 
		{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			
			// Database is not available, don't notyfy
			if (db == null)
				return -1;
			db.beginTransaction();
			try
			{
				for (int i = 0; i < numOperations; i++)
				{
					SqlOperationArguments item = operations.get(i);
					if (item.type == SqlOperationArguments.SQL_OPERATION_INSERT)
					{
						// Insert URIs must name only a table; SqlArguments(Uri) rejects a row-id
						// segment.
						args = new SqlArguments(item.uri);
						Log.db(TAG, "applyBatchOperation(), insert item value is " + item.values);
						long id = db.insert(args.table, null, item.values);
						Log.db(TAG, "applyBatchOperation(), insert. table is " + args.table + ", id is " + id);
						// db.insert returns -1 on failure, and that value is stored on the item
						// unchanged.
						item.item.setId(id);
					}
					else if (item.type == SqlOperationArguments.SQL_OPERATION_UPDATE)
					{
						Log.db(TAG, "applyBatchOperation(), update item value is " + item.values);
						args = new SqlArguments(item.uri, item.selection, item.selectionArgs);
		    	 	    int count = db.update(args.table, item.values, args.where, args.args);
		    	 	    Log.db(TAG, "applyBatchSqlOperation(), update. table is " + args.table + ", where is " + args.where + ", count is " + count);
					}
					else if (item.type == SqlOperationArguments.SQL_OPERATION_DELETE)
					{
						args = new SqlArguments(item.uri, item.selection, item.selectionArgs);
						int count = db.delete(args.table, args.where, args.args);
						Log.db(TAG, "applyBatchSqlOperation(), " + count + " item was deleted from the " + args.table + " table");
					}
					else
					{
						throw new IllegalStateException("bad type, " + item.type);
					}
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		
		return numOperations;
	}

	/**
	 * The cursor is built inside the lock, but setNotificationUri is called after it. Observers of
	 * this URI then requery when sendNotify fires for it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(args.table);
		Cursor ret;
		synchronized (lock) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// Callers must handle a null cursor when the database cannot be opened.
			if (db == null) {
				return null;
			}
			ret = qb.query(db, projection, args.where, args.args, null, null, sortOrder);
		}
		
		ret.setNotificationUri(getContext().getContentResolver(), uri);
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SqlArguments args = new SqlArguments(uri);

		Uri ret;
		synchronized (lock) {
			Log.db(TAG, "insert(), table is " + args.table + ", values is " + initialValues);
	        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	        
	        // Database is not available, don't notyfy
	        if (db == null)
	        	return null;
	        // Returns -1 when the row could not be written, which the check below turns into a
	        // null result with no notification.
	        long rowId = db.insert(args.table, null, initialValues);
	        Log.db(TAG, "insert(), table is " + args.table + ", _id is " + rowId);
	        
	        if (rowId <= 0) {
	            return null;
	        }
	
	        // For example, rowId 17 on .../chats yields .../chats/17, and that row URI is the one
	        // notified.
	        ret = ContentUris.withAppendedId(uri, rowId);
	        
		}
        sendNotify(ret);
        return ret;
	}
	
	/**
	 * All rows go in one transaction. A row whose insert returns -1 does not abort the batch, and
	 * the return value is values.length whatever number of rows were actually written. A thrown
	 * exception rolls back every row and skips the notification.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		SqlArguments args = new SqlArguments(uri);
		
		synchronized (lock) 
		{
	        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	        // Database is not available, don't notyfy
	        if (db == null)
	        	return -1;		
	        
	        db.beginTransaction();
	        try 
	        {
	        	for (ContentValues cv : values) 
	        	{
	        		db.insert(args.table, null, cv);
	        	}
	        	db.setTransactionSuccessful();
	        } 
	        finally 
	        {
	        	db.endTransaction();
	        }
		}
        
        // Notify only after client transaction was completely finished
        sendNotify(uri);
        return values.length;
	}

	/**
	 * A row URI such as .../rooms/3 becomes where "_id=3". Passing a selection together with a row
	 * URI throws UnsupportedOperationException. Returns -1 when the database is unavailable.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count;
		synchronized (lock) {
			Log.db(TAG, "update(), table is " + args.table + ", values is " + values + ", where is " + args.where);
	        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

	        // Database is not available, don't notyfy
	        if (db == null)
	        	return -1;
	        count = db.update(args.table, values, args.where, args.args);
		}
        Log.db(TAG, "update(), table " + args.table + ", where is " + args.where + ", count is " + count);
        
        // Notify only after client transaction was completely finished
        if (count > 0)
        {
            sendNotify(uri);
        }
		
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count;
		synchronized (lock) {
	        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

	        // Database is not available, don't notyfy
	        if (db == null)
	        	return -1;

	         count = db.delete(args.table, args.where, args.args);
	         Log.db(TAG, "delete(), " + count + " item was deleted from the " + args.table + " table");
		}
       
        // Notify only after client transaction was completely finished
        if (count > 0)
        {
        	sendNotify(uri);
        }
        
        return count;
	}
	
    /**
     * A URI without the notify parameter notifies, and so does ?notify=true. Any other value, such
     * as false, keeps observers from being woken.
     */
    private void sendNotify(Uri uri) {
    	String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
    	if (notify == null || "true".equals(notify)) {
    		getContext().getContentResolver().notifyChange(uri, null);
    	} 
    }
    
    /**
     * Delegates to the helper's in-memory counter without taking lock.
     */
    public long generateNewId()
    {
    	return mOpenHelper.generateNewId();
    }
    
    /**
     * Context.getDir prefixes "app_", so the file sits in the app-private app_backup directory as
     * talk.dat. Returns null only when no context is given.
     */
    private File getBackupDBFilePath(Context context)
    {
    	if (context == null)
    		return null;
    	
    	File dir = context.getDir(DATABASE_BACKUP_DIR, Context.MODE_PRIVATE);
		String path = dir.getPath() + "/" + DATABASE_BACKUP_FILE;
		return new File(path);
    }
    
    /**
     * Does nothing when a backup file already exists, so an import-pending backup is never
     * overwritten. The file is read while holding lock, which keeps provider writes out during the
     * copy. All failures are only printed, so callers cannot tell whether a backup was written.
     */
    public void exportBackupDB(Context context, String userIdx)
    {
    	Log.db(TAG, "exportDB(), start");
		// 파일은 userIdx + deviceId 등으로 만든다.
		String encryptionPassword = userIdx + Global.getDeviceKey(context);
				
		synchronized (lock) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			if (db == null)
				return;

			File file = new File(db.getPath());			
			File backupFile = getBackupDBFilePath(context);
			if (backupFile == null)
				return;
			if (backupFile.exists())
				return;
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(file);
				int length = fis.available();
				// The whole database file is read into memory in one call, sized by available().
				byte[] data = new byte[length];
				fis.read(data);
				fis.close();
				
				// Compresses first, then encrypts with userIdx plus the device key. importBackupDB
				// reverses these steps in the opposite order with the same key.
				byte[] encryptedData = Utils.encrypt(encryptionPassword, new Compressor().compress(data));
				
				fos = new FileOutputStream(backupFile);
				fos.write(encryptedData);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.db(TAG, "exportDB(), end");
    }
    
    /**
     * Returns true only when the live database file was overwritten. The helper is closed first so
     * the file can be replaced; the next getWritableDatabase reopens the restored file. The
     * restored bytes are the SQLCipher file as exported, so it opens with the derived password
     * only if that password matches the one the file was keyed with. Otherwise the fallbacks in
     * getWritableDatabase apply.
     */
    public boolean importBackupDB(Context context, String userIdx)
    {
		// 파일은 userIdx + deviceId 등으로 만든다.
		String encryptionPassword = userIdx + Global.getDeviceKey(context);
		
		boolean success = false;
		synchronized (lock) {
			File backupFile = getBackupDBFilePath(context);
			if (backupFile == null || !backupFile.exists()) {
				success = false;
				return success;
			}
			
			Log.db(TAG, "importDB(), start");
			File file = context.getDatabasePath(DATABASE_NAME);
			mOpenHelper.close();
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(backupFile);
				fis.available();
				byte[] encryptedData = new byte[fis.available()];
				fis.read(encryptedData);
				fis.close();

				byte[] decryptedData = Utils.decrypt(encryptionPassword, encryptedData);
				byte[] unzippedData = new Compressor().decompress(decryptedData);
				// A null result returns before the live file is touched; the finally block still
				// deletes the backup.
				if (unzippedData == null)
					return false;
				// the live database goes only once the backup has been read back
				file.delete();
				file.createNewFile();
								
				fos = new FileOutputStream(file);
				fos.write(unzippedData);
				fos.close();
				
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Runs on every exit past the existence check, including failures, so each backup
				// file can be imported at most once.
				backupFile.delete();
			}
		}
		Log.db(TAG, "importDB(), end");
        return success;
    }

	/**
	 * Parses table/row URIs. A single path segment uses the caller's selection as given. Two
	 * segments turn the last one into "_id=<id>" and forbid a caller selection;
	 * ContentUris.parseId throws NumberFormatException when that segment is not numeric.
	 */
	static class SqlArguments
	{
		public final String table;
		public final String where;
		public final String[] args;
	
		SqlArguments(Uri uri, String where, String[] args) {
			if (uri.getPathSegments().size() == 1) {
				this.table = uri.getPathSegments().get(0);
				this.where = where;
				this.args = args;
			} else if (uri.getPathSegments().size() != 2) {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			} else if (!TextUtils.isEmpty(where)) {
				throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
			} else {
				this.table = uri.getPathSegments().get(0);
				this.where = "_id=" + ContentUris.parseId(uri);
				this.args = null;
			}
		}
	
		/**
		 * Table-only form used for inserts, where a row id has no meaning.
		 */
		SqlArguments(Uri uri) {
			if (uri.getPathSegments().size() == 1) {
				table = uri.getPathSegments().get(0);
				where = null;
				args = null;
			} else {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			}
		}
	}


}

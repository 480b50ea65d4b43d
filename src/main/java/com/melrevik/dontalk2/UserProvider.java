/*
 * A content provider over one users table in user.db, addressed either as the whole table or as a
 * single row by _id. Every column besides _id is created as TEXT from COLUMNS. The where helper
 * turns a row URI into an _id condition and drops the caller's selection and arguments. Writes
 * notify observers only when a row changed and the URI's notify parameter is exactly true.
 */
package com.melrevik.dontalk2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 사용자 DB (content://com.melrevik.dontalk2.user/users, userobject.UserSettings 의 URI)
 * 컬럼은 UserInfo.onAddToDatabase 와 같다.
 */
public class UserProvider extends ContentProvider {
	private static final String TAG = "UserProvider";

	public static final String AUTHORITY = "com.melrevik.dontalk2.user";
	private static final String DATABASE_NAME = "user.db";
	/**
	 * onUpgrade does nothing, so raising this number leaves an existing table as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	static final String TABLE_USERS = "users";

	/**
	 * onCreate makes one TEXT column for each name here, in this order, after _id.
	 */
	private static final String[] COLUMNS = { "useridx", "container", "userToken", "userId", "username",
			"profileMessage", "phoneNo", "idType", "autoRegFriendFlag", "email", "contactSynchDate", "certi",
			"subAccounts", "friends", "hideFriends", "favoriteFriends", "newFriends", "blockFriends", "syncFriends",
			"addFriends", "profileSearchFlag", "deleteFriends", "deletedFriends", "newSearchID", "multiProfile",
			"publicProfile", "publicProfileFlag", "friendFlag", "editedName", "dispCtrl", "isDropOut",
			"isTempAccount", "mainAccountPhoneNo", "updateTime", "updatedNotiTime", "isActive", "friendAddable",
			"customProfileKey" };

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps SQLite from reusing _id values of deleted rows.
			StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_USERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (String column : COLUMNS) {
				sql.append(", ").append(column).append(" TEXT");
			}
			db.execSQL(sql.append(");").toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// One path segment (users) is the directory type; any other count, such as users/5, is
		// reported as a single item.
		return (uri.getPathSegments().size() == 1 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + TABLE_USERS;
	}

	// users 또는 users/<_id>
	private static String where(Uri uri, String selection) {
		// For users/5 the condition becomes _id=5 and the caller's selection is ignored; parseId
		// throws NumberFormatException if the last segment is not a number.
		if (uri.getPathSegments().size() == 2) {
			return "_id=" + ContentUris.parseId(uri);
		}
		return selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Arguments are dropped for row URIs because the generated condition has no ?
		// placeholders.
		String[] args = uri.getPathSegments().size() == 2 ? null : selectionArgs;
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE_USERS, projection, where(uri, selection), args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_USERS, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and row ids start at 1, so any non-positive
		// id means nothing was inserted.
		if (rowId <= 0) {
			return null;
		}
		sendNotify(uri);
		return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + TABLE_USERS), rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] args = uri.getPathSegments().size() == 2 ? null : selectionArgs;
		int count = mOpenHelper.getWritableDatabase().update(TABLE_USERS, values, where(uri, selection), args);
		if (count > 0) {
			sendNotify(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] args = uri.getPathSegments().size() == 2 ? null : selectionArgs;
		int count = mOpenHelper.getWritableDatabase().delete(TABLE_USERS, where(uri, selection), args);
		if (count > 0) {
			sendNotify(uri);
		}
		return count;
	}

	private void sendNotify(Uri uri) {
		// The match is case-sensitive; a missing parameter or any value other than true means no
		// notification.
		if ("true".equals(uri.getQueryParameter(TalkProvider.PARAMETER_NOTIFY))) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}

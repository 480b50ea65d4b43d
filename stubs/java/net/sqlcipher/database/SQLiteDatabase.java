// Stand-in for SQLCipher's SQLiteDatabase (its native libraries cannot load on the JVM): hands on to Android's SQLite.
// Nothing is encrypted; the password's key check is kept in the file's header (see SQLiteOpenHelper).
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** Nothing to load: Android's SQLite is used. */
	public static void loadLibs(Context context) {
	}

	/** No encryption here: only the key check changes to the new password's. */
	public void changePassword(char[] password) {
		execSQL("PRAGMA application_id = " + keyOf(password == null ? null : new String(password)));
	}

	/** The key check of a password kept in the file's header (no password is the same as an empty one). */
	static int keyOf(String password) {
		return password == null ? 0 : password.hashCode();
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return wrap(db.rawQuery(sql, selectionArgs));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return wrap(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public String getPath() {
		return db.getPath();
	}

	public void close() {
		db.close();
	}

	static Cursor wrap(android.database.Cursor cursor) {
		return cursor == null ? null : new WrappedCursor(cursor);
	}

	private static final class WrappedCursor extends CursorWrapper implements Cursor {
		WrappedCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}

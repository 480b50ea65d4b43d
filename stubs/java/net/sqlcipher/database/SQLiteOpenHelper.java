// Stand-in for SQLCipher's SQLiteOpenHelper (its native libraries cannot load on the JVM): hands on to Android's SQLiteOpenHelper.
// Nothing is encrypted, but SQLCipher's key check is kept: a new database file keeps its password's hash in its header
// (PRAGMA application_id, so the check travels with the file), and opening it with another password fails as SQLCipher
// does ("file is not a database"). No password is the same as an empty one.
package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseUtils;

public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase wrapped;
	// the key check of the password the database is being opened with
	private int key;

	public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
				if (db.getVersion() == 0) {
					db.execSQL("PRAGMA application_id = " + key);
				} else if (DatabaseUtils.longForQuery(db, "PRAGMA application_id", null) != key) {
					throw new android.database.sqlite.SQLiteException("file is not a database");
				}
			}

			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
		return getWritableDatabase(password == null ? null : new String(password));
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		key = SQLiteDatabase.keyOf(password);
		try {
			return wrap(helper.getWritableDatabase());
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e);
		}
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		key = SQLiteDatabase.keyOf(password);
		try {
			return wrap(helper.getReadableDatabase());
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e);
		}
	}

	public synchronized void close() {
		helper.close();
		wrapped = null;
	}

	private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (wrapped == null || wrapped.db != db) {
			wrapped = new SQLiteDatabase(db);
		}
		return wrapped;
	}
}

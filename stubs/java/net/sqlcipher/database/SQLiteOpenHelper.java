// Stand-in for SQLCipher's SQLiteOpenHelper (its native libraries cannot load on the JVM): hands on to Android's SQLiteOpenHelper; the password is ignored, nothing is encrypted.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase wrapped;

	public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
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

	/** The password is ignored. */
	public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
		return getWritableDatabase((String) null);
	}

	/** The password is ignored. */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		try {
			return wrap(helper.getWritableDatabase());
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e);
		}
	}

	/** The password is ignored. */
	public synchronized SQLiteDatabase getReadableDatabase(String password) {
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

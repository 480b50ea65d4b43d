// Stand-in for SQLCipher's SQLiteQueryBuilder (its native libraries cannot load on the JVM): hands on to Android's SQLiteQueryBuilder; nothing is encrypted.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

public class SQLiteQueryBuilder {
	private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

	public void setTables(String inTables) {
		builder.setTables(inTables);
	}

	public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
			String groupBy, String having, String sortOrder) {
		return SQLiteDatabase.wrap(builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder));
	}
}

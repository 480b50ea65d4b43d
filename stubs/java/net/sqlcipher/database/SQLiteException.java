// Stand-in for SQLCipher's SQLiteException (its native libraries cannot load on the JVM): wraps the android.database.SQLException of Android's SQLite.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
	public SQLiteException(android.database.SQLException cause) {
		super(cause.getMessage(), cause);
	}
}

// Stand-in for SQLCipher's SQLException (its native libraries cannot load on the JVM): thrown when Android's SQLite underneath fails.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stand-in for SQLCipher's Cursor (its native libraries cannot load on the JVM): a plain android.database.Cursor from Android's SQLite; nothing is encrypted.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}

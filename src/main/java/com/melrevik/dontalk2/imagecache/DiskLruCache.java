package com.melrevik.dontalk2.imagecache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The disk cache used by the image cache, VideoDownLoader and ImageFetcher.
 * <p>
 * Hands on to com.jakewharton.disklrucache.DiskLruCache 2.0.2 (the class is
 * final, so this wraps it). Entries are stored as {@code <key>.0} in the cache
 * directory.
 */
public final class DiskLruCache {
	private final com.jakewharton.disklrucache.DiskLruCache mCache;

	private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
		mCache = cache;
	}

	/**
	 * Opens the cache in directory, creating it if it doesn't exist.
	 * 
	 * @param directory
	 * @param appVersion
	 * @param valueCount the number of values per entry
	 * @param maxSize the maximum number of bytes the cache stores
	 */
	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
			throws IOException {
		return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion,
				valueCount, maxSize));
	}

	/**
	 * Returns a snapshot of the entry named key, or null if it doesn't exist or
	 * is not currently readable.
	 */
	public Snapshot get(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(key);
		return snapshot == null ? null : new Snapshot(snapshot);
	}

	/**
	 * Returns an editor for the entry named key, or null if another edit is in
	 * progress.
	 */
	public Editor edit(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(key);
		return editor == null ? null : new Editor(editor);
	}

	public boolean isClosed() {
		return mCache.isClosed();
	}

	public void flush() throws IOException {
		mCache.flush();
	}

	public void close() throws IOException {
		mCache.close();
	}

	/**
	 * Closes the cache and deletes all of its stored values.
	 */
	public void delete() throws IOException {
		mCache.delete();
	}

	/** A snapshot of the values for an entry. */
	public static final class Snapshot {
		private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

		private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
			mSnapshot = snapshot;
		}

		/** Returns the unbuffered stream (a FileInputStream) with the value for index. */
		public InputStream getInputStream(int index) {
			return mSnapshot.getInputStream(index);
		}

		public void close() {
			mSnapshot.close();
		}
	}

	/** Edits the values for an entry. */
	public static final class Editor {
		private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

		private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
			mEditor = editor;
		}

		/** Returns a new unbuffered output stream to write the value at index. */
		public OutputStream newOutputStream(int index) throws IOException {
			return mEditor.newOutputStream(index);
		}

		/** Commits this edit so it is visible to readers. */
		public void commit() throws IOException {
			mEditor.commit();
		}

		/** Aborts this edit, releasing the lock so another edit may be started. */
		public void abort() throws IOException {
			mEditor.abort();
		}
	}
}

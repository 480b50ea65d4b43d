package com.melrevik.dontalk2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.tools.VideoDownLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Memory cache (decoded bitmaps) and disk caches (original image files) of the
 * image loader.
 * <p>
 * There are two disk caches: one for chat images ("thumbs") and one for profile
 * images ("thumbsProfile"), so profile pictures are not pushed out by chat
 * media. Lookups check both. The disk caches hold the original file bytes, so
 * a cached entry can also be handed out as a file (createFileFromDiskCache).
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	// Default memory cache size in kilobytes
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB

	// Default disk cache sizes in bytes
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50MB
	private static final int DEFAULT_PROFILE_DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB

	private static final int DISK_CACHE_INDEX = 0;

	// Directory for temporary files (downloads in progress, files handed out)
	private static final String TEMP_DIR = "imageTemp";
	private static final long TEMP_FILE_MAX_AGE = 24L * 60L * 60L * 1000L; // 1 day

	private final ImageCacheParams mCacheParams;
	private final LruCache<String, BitmapDrawable> mMemoryCache;
	private final Map<BitmapDrawable, Integer> mMemoryCacheSizes = new WeakHashMap<BitmapDrawable, Integer>();

	private DiskLruCache mDiskLruCache;
	private DiskLruCache mProfileDiskLruCache;
	private final Object mDiskCacheLock = new Object();
	private boolean mDiskCacheStarting = true;

	/**
	 * Creates the memory cache. The disk caches are opened by initDiskCache(),
	 * which must run on a background thread.
	 * 
	 * @param cacheParams
	 */
	ImageCache(ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
			/**
			 * Measure item size in kilobytes rather than units which is more
			 * practical for a bitmap cache
			 */
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// the size taken when it was put: a screen may recycle the bitmap while it is cached
				Integer size = mMemoryCacheSizes.get(value);
				if (size == null) {
					size = getBitmapSize(value);
					mMemoryCacheSizes.put(value, size);
				}
				return size;
			}
		};
	}

	/**
	 * Opens the disk caches. Do not call this on the main UI thread.
	 */
	void initDiskCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
				mDiskLruCache = openDiskCache(mCacheParams.diskCacheDir, mCacheParams.diskCacheSize);
			}
			if (mProfileDiskLruCache == null || mProfileDiskLruCache.isClosed()) {
				mProfileDiskLruCache = openDiskCache(mCacheParams.profileDiskCacheDir,
						mCacheParams.profileDiskCacheSize);
			}
			deleteOldTempFiles(mCacheParams.tempDir);
			mDiskCacheStarting = false;
			mDiskCacheLock.notifyAll();
		}
	}

	private static DiskLruCache openDiskCache(File diskCacheDir, long maxSize) {
		if (diskCacheDir == null) {
			return null;
		}
		if (!diskCacheDir.exists()) {
			diskCacheDir.mkdirs();
		}

		long diskSizeLimit = getUsableSpace(diskCacheDir);
		if (diskSizeLimit > maxSize)
			diskSizeLimit = maxSize;
		else
			diskSizeLimit = diskSizeLimit / 2L + getFolderSize(diskCacheDir); // always free space half limit

		if (diskSizeLimit > 0) {
			try {
				return DiskLruCache.open(diskCacheDir, 1, 1, diskSizeLimit);
			} catch (final IOException e) {
				Log.e(TAG, "openDiskCache - " + e);
			}
		}
		return null;
	}

	private void waitForDiskCache() {
		while (mDiskCacheStarting) {
			try {
				mDiskCacheLock.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Adds a bitmap to the memory cache.
	 * 
	 * @param data Unique identifier for the bitmap to store
	 * @param value The bitmap drawable to store
	 */
	public void addBitmapToMemoryCache(String data, BitmapDrawable value) {
		if (data == null || value == null || value.getBitmap() == null) {
			return;
		}
		// one huge bitmap would push every other entry out of the cache
		if (getBitmapSize(value) > mMemoryCache.maxSize() / 4) {
			return;
		}
		mMemoryCache.put(data, value);
	}

	/**
	 * Get from memory cache.
	 * 
	 * @param data Unique identifier for which item to get
	 * @return The bitmap drawable if found in cache, null otherwise
	 */
	BitmapDrawable getBitmapFromMemCache(String data) {
		if (data == null) {
			return null;
		}
		BitmapDrawable value = mMemoryCache.get(data);
		if (value != null && (value.getBitmap() == null || value.getBitmap().isRecycled())) {
			// recycled by a screen on destroy (Utils.recursiveRecycle)
			mMemoryCache.remove(data);
			value = null;
		}
		return value;
	}

	/**
	 * Copies the file at path into the disk cache under data, unless an entry
	 * for data is already cached.
	 * 
	 * @param data Unique identifier (the url) for the file
	 * @param path Local file to store
	 * @param isProfile store into the profile image cache
	 */
	public void addFileToDiskCache(String data, String path, boolean isProfile) {
		if (data == null || path == null) {
			return;
		}
		final File file = new File(path);
		if (!file.exists() || file.length() == 0) {
			return;
		}

		synchronized (mDiskCacheLock) {
			waitForDiskCache();

			DiskLruCache diskCache = isProfile && mProfileDiskLruCache != null ? mProfileDiskLruCache
					: mDiskLruCache;
			if (diskCache == null || diskCache.isClosed()) {
				return;
			}

			final String key = hashKeyForDisk(data);
			InputStream in = null;
			OutputStream out = null;
			DiskLruCache.Editor editor = null;
			try {
				DiskLruCache.Snapshot snapshot = getSnapshot(key);
				if (snapshot != null) {
					snapshot.close();
					return;
				}
				editor = diskCache.edit(key);
				if (editor != null) {
					out = editor.newOutputStream(DISK_CACHE_INDEX);
					in = new FileInputStream(file);
					copy(in, out);
					out.close();
					out = null;
					editor.commit();
					editor = null;
				}
			} catch (final IOException e) {
				Log.e(TAG, "addFileToDiskCache - " + e);
			} finally {
				closeQuietly(in);
				closeQuietly(out);
				if (editor != null) {
					try {
						editor.abort();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Opens the cached file for data.
	 * 
	 * @return a stream over the cached file, or null if not cached. The caller
	 *         closes it.
	 */
	FileInputStream getFileInputStreamFromDiskCache(String data) {
		if (data == null) {
			return null;
		}
		synchronized (mDiskCacheLock) {
			waitForDiskCache();
			try {
				DiskLruCache.Snapshot snapshot = getSnapshot(hashKeyForDisk(data));
				if (snapshot != null) {
					return (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
				}
			} catch (final IOException e) {
				Log.e(TAG, "getFileInputStreamFromDiskCache - " + e);
			}
		}
		return null;
	}

	/**
	 * Whether a file for data is in the disk cache. Reads nothing.
	 * 
	 * @param data
	 */
	public boolean existFileFromDiskCache(String data) {
		if (data == null) {
			return false;
		}
		synchronized (mDiskCacheLock) {
			waitForDiskCache();
			try {
				DiskLruCache.Snapshot snapshot = getSnapshot(hashKeyForDisk(data));
				if (snapshot != null) {
					snapshot.close();
					return true;
				}
			} catch (final IOException e) {
				Log.e(TAG, "existFileFromDiskCache - " + e);
			}
		}
		return false;
	}

	/**
	 * Copies the cached file for data into a new temporary file, which the
	 * caller may rename, move or delete.
	 * 
	 * @return the new file, or null if data is not cached
	 */
	public File createFileFromDiskCache(Context context, String data) {
		FileInputStream in = getFileInputStreamFromDiskCache(data);
		if (in == null) {
			return null;
		}

		File file = null;
		OutputStream out = null;
		try {
			file = createTempFile(context, hashKeyForDisk(data));
			out = new FileOutputStream(file);
			copy(in, out);
			out.close();
			out = null;
		} catch (final IOException e) {
			Log.e(TAG, "createFileFromDiskCache - " + e);
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return file;
	}

	// Looks in the chat image cache first, then in the profile image cache.
	// Call with mDiskCacheLock held.
	private DiskLruCache.Snapshot getSnapshot(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = null;
		if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
			snapshot = mDiskLruCache.get(key);
		}
		if (snapshot == null && mProfileDiskLruCache != null && !mProfileDiskLruCache.isClosed()) {
			snapshot = mProfileDiskLruCache.get(key);
		}
		return snapshot;
	}

	/**
	 * Clears the memory cache.
	 */
	void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Clears both the memory and disk caches. The disk caches are opened again
	 * afterwards. Do not call this on the main UI thread.
	 */
	void clearCache() {
		clearMemoryCache();

		synchronized (mDiskCacheLock) {
			mDiskCacheStarting = true;
			mDiskLruCache = deleteDiskCache(mDiskLruCache);
			mProfileDiskLruCache = deleteDiskCache(mProfileDiskLruCache);
			initDiskCache();
		}
	}

	private static DiskLruCache deleteDiskCache(DiskLruCache diskCache) {
		if (diskCache != null && !diskCache.isClosed()) {
			try {
				diskCache.delete();
			} catch (IOException e) {
				Log.e(TAG, "clearCache - " + e);
			}
		}
		return null;
	}

	/**
	 * Flushes the disk caches. Do not call this on the main UI thread.
	 */
	void flush() {
		synchronized (mDiskCacheLock) {
			try {
				if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
					mDiskLruCache.flush();
				}
				if (mProfileDiskLruCache != null && !mProfileDiskLruCache.isClosed()) {
					mProfileDiskLruCache.flush();
				}
			} catch (IOException e) {
				Log.e(TAG, "flush - " + e);
			}
		}
	}

	/**
	 * Closes the disk caches. Do not call this on the main UI thread.
	 */
	void close() {
		synchronized (mDiskCacheLock) {
			try {
				if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
					mDiskLruCache.close();
				}
				if (mProfileDiskLruCache != null && !mProfileDiskLruCache.isClosed()) {
					mProfileDiskLruCache.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close - " + e);
			}
			mDiskLruCache = null;
			mProfileDiskLruCache = null;
		}
	}

	/**
	 * Parameters of the image cache.
	 */
	public static class ImageCacheParams {
		int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
		int profileDiskCacheSize = DEFAULT_PROFILE_DISK_CACHE_SIZE;
		File diskCacheDir;
		File profileDiskCacheDir;
		File tempDir;

		/**
		 * @param context
		 * @param diskCacheDirectoryName unique subdirectory name for the image cache
		 * @param profileDiskCacheDirectoryName unique subdirectory name for the profile image cache
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName,
				String profileDiskCacheDirectoryName) {
			diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
			profileDiskCacheDir = getDiskCacheDir(context, profileDiskCacheDirectoryName);
			tempDir = getDiskCacheDir(context, TEMP_DIR);
		}

		/**
		 * Sets the memory cache size based on a percentage of the max available
		 * VM memory.
		 * 
		 * @param percent Percent of available app memory to use, between 0.01
		 *            and 0.8 (inclusive).
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.01 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/**
	 * Get the size in kilobytes of a bitmap in a BitmapDrawable.
	 */
	private static int getBitmapSize(BitmapDrawable value) {
		Bitmap bitmap = value.getBitmap();
		if (bitmap == null || bitmap.isRecycled()) {
			return 1;
		}
		int size = bitmap.getAllocationByteCount() / 1024;
		return size == 0 ? 1 : size;
	}

	/**
	 * Creates a new empty temporary file next to the caches (same storage as the
	 * other cache directories, so it can be renamed into them).
	 */
	static File createTempFile(Context context, String name) throws IOException {
		File dir = getDiskCacheDir(context, TEMP_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return File.createTempFile(name + "_", ".tmp", dir);
	}

	private static void deleteOldTempFiles(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (File file : files) {
			if (file.isFile() && now - file.lastModified() > TEMP_FILE_MAX_AGE) {
				file.delete();
			}
		}
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 * 
	 * @param context The context to use
	 * @param uniqueName A unique directory name to append to the cache dir
	 * @return The cache dir
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return VideoDownLoader.getDiskCacheDir(context, uniqueName);
	}

	/**
	 * Check how much usable space is available at a given path.
	 * 
	 * @param path The path to check
	 * @return The space available in bytes
	 */
	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	/**
	 * Total size in bytes of the files in directory and its subdirectories.
	 * 
	 * @param directory
	 */
	public static long getFolderSize(File directory) {
		long length = 0;
		File[] files = directory != null ? directory.listFiles() : null;
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isFile())
				length += file.length();
			else
				length += getFolderSize(file);
		}
		return length;
	}

	/**
	 * A hashing method that changes a string (like a URL) into a hash suitable
	 * for using as a disk filename.
	 */
	public static String hashKeyForDisk(String key) {
		return VideoDownLoader.hashKeyForDisk(key);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}

/*
 * Downloads files by key into a disk LRU cache and tells the waiting listeners how it went.
 * downLoad creates the singleton if needed, registers the listener, then calls download. If the
 * file is already cached, download reports success to every listener for that key right away.
 * Otherwise it starts one AsyncTask per key, which fetches the file, copies it into the cache and
 * deletes the fetched copy. On completion or cancellation the task notifies and clears that key's
 * listeners. Disk cache access is guarded by mDiskCacheLock, and readers wait there until
 * initDiskCache has finished.
 */
package com.melrevik.dontalk2.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.imagecache.DiskLruCache;
import com.melrevik.dontalk2.imagecache.ImageCache;
import com.melrevik.dontalk2.infomanage.ManageSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoDownLoader {
	static final String TAG = "VideoDownLoader";

	private static final String VIDEO_CACHE_DIR = "videos";
	/**
	 * This 100 MB cap is the size always passed to DiskLruCache.open.
	 */
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 100; // 100MB

	public static VideoDownLoader sVideoDownLoaderSingleton;
	
	File diskCacheDir;
	DiskLruCache mDiskLruCache;
	/**
	 * Lock guarding mDiskLruCache and mDiskCacheStarting, and the monitor that readers wait on.
	 */
	final Object mDiskCacheLock = new Object();
	/**
	 * Stays true until initDiskCache ends; getVideoFileFromDiskCache blocks while it is true.
	 */
	private boolean mDiskCacheStarting = true;

	/**
	 * Listeners waiting for each key. A key's entry is removed once its listeners are notified.
	 */
	HashMap<String, ArrayList<VideoDownLoaderCompleteListener>> listenerMap = new HashMap<String, ArrayList<VideoDownLoaderCompleteListener>>();
	/**
	 * The running task for each key, so a second request doesn't start another download. Created
	 * on first use.
	 */
	HashMap<String, AsyncTask<Void, Void, Boolean>> downloaderMap;

	public interface VideoDownLoaderCompleteListener {
		public void onCancel();
		public void onResult(boolean result);
	}
	
	/**
	 * Not synchronized. The first call creates the instance and builds the disk cache on the
	 * calling thread.
	 */
	public static VideoDownLoader createInstance(Context context) {
		if (sVideoDownLoaderSingleton == null) {
			sVideoDownLoaderSingleton = new VideoDownLoader();
			sVideoDownLoaderSingleton.initDiskCache(context);
		}
		return sVideoDownLoaderSingleton;
	}
	
	public static VideoDownLoader getInstance(Context context) {
		if (sVideoDownLoaderSingleton == null) {
			sVideoDownLoaderSingleton = createInstance(context);
		}
		return sVideoDownLoaderSingleton;
	}

	/**
	 * s3Key에 해당하는 파일을 다운로드하여 디스크 캐쉬에 넣는다.
	 * 
	 * @param s3Key
	 * @param listener
	 */
	public static void downLoad(Context context, String s3Key, VideoDownLoaderCompleteListener listener) {
		// The listener is registered before download, because download only acts on keys that have
		// listeners.
		sVideoDownLoaderSingleton = createInstance(context);

		// 리스너에 추가
		sVideoDownLoaderSingleton.addListener(s3Key, listener);

		// 다운로드 시작
		sVideoDownLoaderSingleton.download(s3Key, context);
	}

	/**
	 * Listeners are kept in an ArrayList, so one listener added twice is notified twice.
	 */
	void addListener(String s3Key, VideoDownLoaderCompleteListener listener) {
		if (!listenerMap.containsKey(s3Key)) {
			ArrayList<VideoDownLoaderCompleteListener> tempList = new ArrayList<VideoDownLoaderCompleteListener>();
			tempList.add(listener);
			listenerMap.put(s3Key, tempList);
		} else {
			listenerMap.get(s3Key).add(listener);
		}
	}

	void addFileDownloader(String s3Key, AsyncTask<Void, Void, Boolean> downloader) {
		if (downloaderMap == null) {
			downloaderMap = new HashMap<String, AsyncTask<Void, Void, Boolean>>();
		}
		// The first task stored for a key wins; later ones are not recorded.
		if (!downloaderMap.containsKey(s3Key)) {
			downloaderMap.put(s3Key, downloader);
		}
	}

	void removeFileDownloaderAtKey(String s3Key) {
		if (downloaderMap != null && downloaderMap.containsKey(s3Key)) {
			downloaderMap.remove(s3Key);
		}
	}

	void download(final String s3Key, final Context context) {
		
		
		if (listenerMap != null && listenerMap.containsKey(s3Key)) {
			// Example: the first call for a key leaves one listener and runs the check. A second
			// call while it is pending makes the count 2 and returns, waiting for the existing
			// task's notification. If the first call found the file cached, the list was already
			// cleared, so the count starts at 1 again.
			if (listenerMap.get(s3Key).size() >= 2) {
				return;
			}
			// The cache is keyed by this URL, hashed, not by the raw key.
			final String s3url = ManageSetting.s3urlForKey(context, s3Key);
			File file = getVideoFileFromDiskCache(s3url);
			// On a cache hit, listeners are called synchronously on the calling thread.
			if (file != null && file.exists()) {
				for (VideoDownLoaderCompleteListener l : listenerMap.get(s3Key)) {
					l.onResult(true);
				}
				clearListenerAtKey(s3Key);
				return;
			}

			// 다운로더가 없는 경우
			if (downloaderMap == null || !downloaderMap.containsKey(s3Key)) {

				AsyncTask<Void, Void, Boolean> downloadAsyncTask = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						// The result becomes true as soon as the fetch returns.
						// addVideoFileToCache catches its own errors, so only an exception from
						// the fetch makes it false.
						Boolean result = Boolean.FALSE;
						try {
							File file = Utils.getS3FileOfKey(context, s3url);
							result = Boolean.TRUE;
							addVideoFileToCache(s3url, file);
							file.delete();
						} catch (Exception e) {
							result = Boolean.FALSE;
							Log.e(TAG, "downLoad - " + e);
						}
						return result;
					}

					@Override
					protected void onPostExecute(Boolean b) {
						// Notifies every listener registered at completion, including those added
						// while the task ran.
						if (listenerMap.containsKey(s3Key)) {
							for (VideoDownLoaderCompleteListener l : listenerMap.get(s3Key)) {
								l.onResult(b);
							}
							clearListenerAtKey(s3Key);
						}
						// Dropping the task lets a later request for the same key start a new
						// download.
						removeFileDownloaderAtKey(s3Key);
					}

					@Override
					protected void onCancelled() {
						if (listenerMap.containsKey(s3Key)) {
							for (VideoDownLoaderCompleteListener l : listenerMap.get(s3Key)) {
								l.onCancel();
							}
							clearListenerAtKey(s3Key);
						}
						removeFileDownloaderAtKey(s3Key);
					}

				};
				addFileDownloader(s3Key, downloadAsyncTask);

				// On Honeycomb and later the serial executor is named explicitly, so these
				// downloads run one at a time.
				if (Utils.hasHoneycomb()) {
					downloadAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				} else {
					downloadAsyncTask.execute();
				}
			}
		}
	}
	
	void clearListenerAtKey(String s3Key) {
		if (listenerMap != null && listenerMap.containsKey(s3Key)) {
			listenerMap.remove(s3Key);
		}
	}
	
	/**
	 * Removing the last listener leaves an empty list under the key. A later addListener for that
	 * key then appends to it.
	 */
	public void removeListener(String s3Key, VideoDownLoaderCompleteListener listener) {
		if (s3Key != null && listener != null) {
			if (listenerMap != null && listenerMap.containsKey(s3Key)) {
				listenerMap.get(s3Key).remove(listener);
			}
		}
	}

	/**
	 * 디스크 캐쉬 생성
	 * 
	 * @param context
	 */
	public void initDiskCache(Context context) {
		// Runs under the lock so threads waiting on mDiskCacheStarting wake only after the cache
		// is ready or has failed.
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
				diskCacheDir = getDiskCacheDir(context, VIDEO_CACHE_DIR);
				if (diskCacheDir != null) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					
					// This size only decides whether to open the cache; the cache is always opened
					// with the 100 MB cap. Example: 40 MB free plus 10 MB already in the folder
					// gives 50 MB, which is above zero, so the cache opens.
					long cacheSize = getUsableSpace(diskCacheDir);
					if (cacheSize > DEFAULT_DISK_CACHE_SIZE) {
						cacheSize = DEFAULT_DISK_CACHE_SIZE;
					} else {
						cacheSize = cacheSize + ImageCache.getFolderSize(diskCacheDir);
					}
					
					if (cacheSize > 0) {
						try {
							mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, DEFAULT_DISK_CACHE_SIZE);
						} catch (IOException e) {
							Log.e(TAG, "initDiskCache - " + e);
						}
					}
				}

			}
			// Cleared even when the directory is null or opening failed, so waiters don't block
			// forever; lookups then return null.
			mDiskCacheStarting = false; // Finished initialization
			mDiskCacheLock.notifyAll(); // Wake any waiting threads
		}
	}
	
	/**
	 * 하드디스크 남은 용량
	 * @param path
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getUsableSpace(File path) {
		// Older platforms multiply block size by available blocks as longs, because 4096 ×
		// 1,000,000 = 4,096,000,000 would overflow an int.
		if (Utils.hasGingerbread()) {
			return path.getUsableSpace();
		}
		final StatFs stats = new StatFs(path.getPath());
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * 디스크 캐쉬 경로
	 * @param context
	 * @param uniqueName
	 * @return
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {

		// Check if media is mounted or storage is built-in, if so, try and use
		// external cache dir
		// otherwise use internal cache dir
		final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !isExternalStorageRemovable() ? (getExternalCacheDir(context) != null ? getExternalCacheDir(context)
				.getPath() : context.getCacheDir().getPath()) : context.getCacheDir().getPath();

		// The directory isn't created here; initDiskCache calls mkdirs.
		return new File(cachePath + File.separator + uniqueName);

	}

	/**
	 * FROYO(2.2) 이상과 미만 버젼 분기
	 * @param context
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir(Context context) {
		if (Utils.hasFroyo()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		// Before Froyo, the external cache path is built by hand under external storage.
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable() {
		if (Utils.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		// Before Gingerbread, storage is treated as removable, so getDiskCacheDir uses external
		// storage only when media is mounted.
		return true;
	}

	/**
	 * 디스크 캐쉬 key
	 * @param key
	 * @return
	 */
	public static String hashKeyForDisk(String key) {
		// MD5 gives a 32-character hex name that is safe to use as a file name. If MD5 is
		// unavailable, the decimal hashCode is used instead, which can carry a minus sign.
		// getBytes uses the platform default charset.
		String cacheKey;
		try {
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(key.getBytes());
			cacheKey = bytesToHexString(mDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns byte -1 into 255, giving "ff". Byte 10 gives "a", which is
			// padded to "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * 디스크 캐쉬에서 비디오 파일 가져오기
	 * @param key
	 * @return
	 */
	public File getVideoFileFromDiskCache(final String key) {
		File file = null;
		
		final String diskCacheKey = hashKeyForDisk(key);
		synchronized (mDiskCacheLock) {
			// An interrupt is ignored and the loop keeps waiting until initialization ends.
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (mDiskLruCache != null) {
				try {
					DiskLruCache.Snapshot snapshot = mDiskLruCache.get(diskCacheKey);
					if (snapshot == null) {
						return null;
					} else {
						// The snapshot's stream is closed only to release it. The path assumes
						// value index 0 is stored as "<key>.0" inside diskCacheDir.
						snapshot.getInputStream(0).close();
						file = new File(diskCacheDir, diskCacheKey + ".0");
					}
				} catch (final IOException e) {
					Log.e(TAG, "getVideoFileFromDiskCache - " + e);
					
				} 
			}
			return file;
		}
	}

	/**
	 * 디스크 캐쉬에 비디오 파일 넣기
	 * @param data
	 * @param file
	 */
	public void addVideoFileToCache(String data, File file) {
		// Does nothing for a null key, a null file or a file that doesn't exist.
		if (data == null || file == null || !file.exists()) {
			return;
		}

		synchronized (mDiskCacheLock) {
			// Add to disk cache
			if (mDiskLruCache != null) {
				// Hashed the same way as in getVideoFileFromDiskCache, so lookups find this entry.
				final String diskCacheKey = hashKeyForDisk(data);
				OutputStream out = null;
				try {
					final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(diskCacheKey);
					// If an entry already exists, nothing is copied and the snapshot stream is
					// just closed.
					if (snapshot == null) {
						final DiskLruCache.Editor editor = mDiskLruCache.edit(diskCacheKey);
						// When edit returns null, nothing is written.
						if (editor != null) {
							out = editor.newOutputStream(0);
							FileInputStream in = new FileInputStream(file);
							
							// Copies in 1 KB chunks. out is closed again in finally, which covers
							// exceptions thrown before this point.
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf, 0, buf.length)) != -1) {
								out.write(buf, 0, len);
							}
							
							in.close();
							editor.commit();
							out.close();
						}
					} else {
						snapshot.getInputStream(0).close();
					}
				} catch (final IOException e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				} catch (Exception e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
	}
}

/*
 * Loads images by URL or storage key into views through one shared instance. It also overrides its
 * parent's download step with processDownload, which checks a DiskLruCache in the "http" cache
 * directory, then a local file cache, a CDN host or S3, or the URL itself, writes the image to a
 * destination file and stores fresh downloads back in that cache. All access to the http cache
 * goes through one lock, and readers wait while a starting flag is set. Large files are fetched by
 * downloadUrlToStream in byte-range sections on a shared thread pool, each resumable after errors,
 * then joined in order. Static helpers create the shared instance on demand and forward to the
 * inherited loading methods.
 */
package com.melrevik.dontalk2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;
import com.melrevik.dontalk2.tools.FileDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Adds network fetching to ImageResizer; the instance held in sImageFetcherInstance is the one
 * every static helper below works through.
 */
public class ImageFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";
	/**
	 * The fixed maximum size handed to DiskLruCache.open; the limit computed in initHttpDiskCache
	 * only decides whether the cache is opened at all.
	 */
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
	public static final String HTTP_CACHE_DIR = "http";
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private static final String IMAGE_CACHE_DIR_FOR_PROFILE = "thumbsProfile";
	/**
	 * Each http cache entry is opened with one value per key, so index 0 is the only stream an
	 * entry has.
	 */
	private static final int DISK_CACHE_INDEX = 0;
	private DiskLruCache mHttpDiskCache;
	private File mHttpCacheDir;

	/**
	 * Stays true until initHttpDiskCache has finished, whether or not the cache opened;
	 * processDownload waits on mHttpDiskCacheLock while it is set, and clearCacheInternal sets it
	 * again before reopening.
	 */
	private boolean mHttpDiskCacheStarting = true;
	/**
	 * Guards mHttpDiskCache and mHttpDiskCacheStarting, and is the monitor used for wait and
	 * notifyAll.
	 */
	private final Object mHttpDiskCacheLock = new Object();

	private String mHttpCachePath;

	/**
	 * Content-length thresholds that pick the connection count in downloadUrlToStream: above 100
	 * KiB gives four, above 500 KiB gives eight.
	 */
	static final int DOWNLOAD_SIZE_CONNECTS_1 = 100*1024;
	static final int DOWNLOAD_SIZE_CONNECTS_4 = 500*1024;
	static final int DOWNLOAD_SIZE_CONNECTS_8 = 1024*1024*1024;

	private static final int CORE_POOL_SIZE = 10;
	private static final int MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;
	private static final int KEEP_ALIVE = 1;

	/**
	 * Holds at most 10 waiting tasks; once it is full the pool starts extra threads, because the
	 * maximum pool size is unbounded, and idle extra threads end after one second.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	/**
	 * Numbers threads from 1 upward; the count is shared by every thread this static factory
	 * creates.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

	// Executor for the sections of a divided download
	public static final Executor EXECUTOR_FOR_MULTIDOWNLOAD = new ThreadPoolExecutor(CORE_POOL_SIZE,
			MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory,
			new ThreadPoolExecutor.DiscardOldestPolicy());
	
	/**
	 * Initialize providing a single target image size (used for both width and height);
	 * 
	 * @param context
	 * @param imageSize
	 */
	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
		// Runs after the parent constructor has set the target size, so the http cache directory
		// is known before any cache setup.
		init(context);
	}

	/**
	 * Initialize providing a target image width and height
	 * 
	 * @param context
	 * @param imageWidth
	 * @param imageHeight
	 */
	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		init(context);
	}
	
	/**
	 * Static helpers reassign this from createInstance, which returns the existing object once one
	 * is set.
	 */
	public static ImageFetcher sImageFetcherInstance = null;

	/**
	 * Builds the instance only on the first call, with cache parameters naming the 'thumbs' and
	 * 'thumbsProfile' directories. Later calls return the existing instance, and the context
	 * passed to them is not used.
	 */
	public static ImageFetcher createInstance(Context context) {
		if(sImageFetcherInstance == null) {
			Log.e(TAG,"createInstance()");
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR, IMAGE_CACHE_DIR_FOR_PROFILE);
			// The ImageFetcher takes care of loading images into our
			// ImageView children asynchronously
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to
														// 25% of app
														// memory

			sImageFetcherInstance = new ImageFetcher(context, 0); // 0 : do not resize!
			sImageFetcherInstance.addImageCache(cacheParams);
		}
		return sImageFetcherInstance;
	}
	
	/**
	 * Never builds the instance, unlike createInstance, so it returns null until createInstance
	 * has run.
	 */
	public static ImageFetcher getInstance() {
		return sImageFetcherInstance;
	}
	
	private Context context;
	/**
	 * Only warns when offline; the http cache itself is opened later, in initHttpDiskCache.
	 */
	private void init(Context context) {
		this.context = context;
		checkConnection(context);
		mHttpCacheDir = ImageCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
		mHttpCachePath = mHttpCacheDir.getPath();
		setImageFadeIn(false);
	}
	
	/**
	 * Returns the http cache path, creating the shared instance first if needed; null only if
	 * creation left the instance unset.
	 */
	public static String getDiskCachepath(Context context) {
		if(sImageFetcherInstance!=null)
			return sImageFetcherInstance.mHttpCachePath;
		else {
			createInstance(context);
			if(sImageFetcherInstance!=null)
				return sImageFetcherInstance.mHttpCachePath;
		}
			
		return null;
	}
	
	/**
	 * Same lookup as getDiskCachepath, but returns the directory as a File.
	 */
	public static File getDiskCacheDir(Context context) {
		if(sImageFetcherInstance!=null)
			return sImageFetcherInstance.mHttpCacheDir;
		else {
			createInstance(context);
			if(sImageFetcherInstance!=null)
				return sImageFetcherInstance.mHttpCacheDir;
		}
			
		return null;
	}

	/**
	 * Opens the http cache after the parent's own disk cache setup has run.
	 */
	@Override
	protected void initDiskCacheInternal() {
		super.initDiskCacheInternal();
		initHttpDiskCache();
	}

	/**
	 * The directory is created outside the lock. Opening the cache and clearing the flag both
	 * happen inside it, so waiting readers only ever see a finished state.
	 */
	private void initHttpDiskCache() {
		if (!mHttpCacheDir.exists()) {
			mHttpCacheDir.mkdirs();
		}
		synchronized (mHttpDiskCacheLock) {
			// Example: 4 MB usable with 1 MB already in the folder gives 4/2 + 1 = 3 MB, and more
			// than 10 MB usable caps at 10 MB. The value only gates opening, so zero usable space
			// with an empty folder leaves the cache null.
			long diskSizeLimit = ImageCache.getUsableSpace(mHttpCacheDir);
			if(diskSizeLimit > HTTP_CACHE_SIZE)
				diskSizeLimit = HTTP_CACHE_SIZE;
			else
				diskSizeLimit = diskSizeLimit/2L + ImageCache.getFolderSize(mHttpCacheDir);  // always free space half limit
			
			if (diskSizeLimit > 0) {
				try {
					// A failed open leaves mHttpDiskCache null, and processDownload then skips
					// both reading from and writing to the cache.
					mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, 1, 1,
							HTTP_CACHE_SIZE);

				} catch (IOException e) {
					mHttpDiskCache = null;
				}
			}
			
			// Cleared and notified on every path, including a failed open, so threads waiting in
			// processDownload are released once this has run.
			mHttpDiskCacheStarting = false;
			mHttpDiskCacheLock.notifyAll();
		}
	}

	@Override
	protected void clearCacheInternal() {
		super.clearCacheInternal(); // 선행 : memoryCache clear

		// Only an open cache is cleared. delete removes its files, and the cache is reopened while
		// the same lock is still held, so no download sees it missing; the nested synchronized in
		// initHttpDiskCache re-enters the lock.
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
				try {
					mHttpDiskCache.delete();
				} catch (IOException e) {
					Log.e(TAG,"clearCacheInternal - " + e);
				}
				mHttpDiskCache = null;
				mHttpDiskCacheStarting = true;
				initHttpDiskCache();
			}
		}
	}

	@Override
	protected void flushCacheInternal() {
		super.flushCacheInternal();
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {
				try {
					mHttpDiskCache.flush();
				} catch (IOException e) {
					Log.e(TAG,"flush - " + e);
				}
			}
		}
	}

	@Override
	protected void closeCacheInternal() {
		super.closeCacheInternal();
		synchronized (mHttpDiskCacheLock) {
			// The reference is cleared only after a successful close; after an IOException it
			// keeps the old cache object.
			if (mHttpDiskCache != null) {
				try {
					if (!mHttpDiskCache.isClosed()) {
						mHttpDiskCache.close();
						mHttpDiskCache = null;
					}
				} catch (IOException e) {
					Log.e(TAG,"closeCacheInternal - " + e);
				}
			}
		}
	}

	/**
	 * Check if internet connection is established
	 */
	private void checkConnection(Context context) {
		// Shows a long toast when there is no active network or it is not connected or connecting;
		// nothing else depends on the result.
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			Toast.makeText(context, R.string.no_network_connection_toast,
					Toast.LENGTH_LONG).show();
			Log.e(TAG,"checkConnection - no connection found");
		}
	}

	/**
	 * Writes the image for the key into destFile, taken from the http disk cache,
	 * the local file cache, the CDN / S3 or the URL, and stores downloads in the
	 * http disk cache.
	 * 
	 * @return -1 on success, otherwise a failure code
	 */
	@Override
	protected int processDownload(String key, String s3Key, File destFile) {
		// The cache entry is keyed by the hash of the original key, even when the data is later
		// fetched from a CDN URL built from s3Key, so the next call with the same key finds the
		// entry.
		String cacheKey = ImageCache.hashKeyForDisk(key); 

		// Phase one: serve the file from the http cache when an entry exists.
		synchronized (mHttpDiskCacheLock) {
			// Wait for disk cache to initialize
			while (mHttpDiskCacheStarting) {
				try {
					mHttpDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}

			if (mHttpDiskCache != null) {
				try {
					DiskLruCache.Snapshot snapshot = mHttpDiskCache
							.get(cacheKey);
					if (snapshot != null) {
						FileInputStream inputStream = (FileInputStream) snapshot
								.getInputStream(DISK_CACHE_INDEX);
						if (destFile.exists()) {
							destFile.delete();
						}
						FileOutputStream outputStream = new FileOutputStream(destFile);
						long size = com.melrevik.dontalk2.tools.Utils.copyStream(inputStream, outputStream);				
						inputStream.close();
						outputStream.close();
						
						// A zero-byte copy counts as a miss and falls through to the network;
						// destFile has already been overwritten either way.
						if (size > 0) {
							return -1;
						}
					}
				} catch (final IOException e) {
					// Cache read errors are only logged, and the method goes on to fetch the file.
					Log.e(TAG,"processBitmap - " + e);
				} catch (final IllegalStateException e) {
					Log.e(TAG,"processBitmap - " + e);
				}
			}
		}

		// -1 : success, -2 : not found, -3 : unknown failure
		int result = -3;
		
		// Phase two has two routes. With s3Key set and key on the profile host, it tries the local
		// file cache, then the CDN or S3. Otherwise it fetches key directly when it starts with
		// 'http'. Any other key leaves result at -3.
		try
		{
			if (destFile.exists()) {
				destFile.delete();
			}
			FileOutputStream outputStream = new FileOutputStream(destFile);
			
			FileInputStream inputStream = null;
			
			if(s3Key!=null && key!=null
					&& ManageSetting.inst().getAWS_PROFILE_HOST(context)!=null 
					&& key.contains(ManageSetting.inst().getAWS_PROFILE_HOST(context))) 
			{	
				// The local file cache is looked up by s3Key, not by the URL.
				File cacheFile = FileDownloader.getFileFromCache(context, s3Key);
				if(cacheFile!=null && cacheFile.exists()) {
					try {
						inputStream = new FileInputStream(cacheFile); 
						com.melrevik.dontalk2.tools.Utils.copyStream(inputStream, outputStream);
						result = -1;
					} catch (final FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						return -1;
					}
				}
				
				if(result != -1) {
					// When the CDN host is unset or does not start with 'http', the file comes
					// from S3 through Global.getFileFromS3, and that call's return value is used
					// as the result code.
					String cdnhost = ManageSetting.inst().getCDNHost(context);
					if(cdnhost == null || !cdnhost.startsWith("http"))
						result = Global.getFileFromS3(context,s3Key,outputStream);
					else	{
						// key becomes the CDN host, File.separator and s3Key joined. Passing s3Key
						// lets downloadUrlToStream split the transfer. A positive byte count maps
						// to -1 (success), while -2 or -3 pass through unchanged.
						key = cdnhost + File.separator + s3Key;
						long ret = downloadUrlToStream(context, key, s3Key, outputStream, null);
						if(ret<=0)
							result = (int)ret;
						else
							result = -1;
					}
				}
			}
			else if(key!=null && key.startsWith("http")) {
				// No s3Key is passed, so this download always runs as one section. Example: 5000
				// bytes rounds divSize up to 5120, divCount drops to 0, and the remainder 5000
				// brings it back to 1.
				long ret = downloadUrlToStream(context, key, null, outputStream, null);
				if(ret<=0)
					result = (int)ret;
				else
					result = -1;
			}
			
			// Phase three: copy the fetched bytes into the http cache under cacheKey. destFile is
			// reopened as the source when no input stream is open yet.
			if (result==-1) {
				if (inputStream==null && destFile.exists())	
					inputStream = new FileInputStream(destFile);	

				if (inputStream != null) {
					// Same wait as in phase one; if the cache is null, storing is skipped and the
					// result stays -1.
					synchronized (mHttpDiskCacheLock) {
						// Wait for disk cache to initialize
						while (mHttpDiskCacheStarting) {
							try {
								mHttpDiskCacheLock.wait();
							} catch (InterruptedException e) {
							}
						}

						if (mHttpDiskCache != null) {
							final DiskLruCache.Editor editor = mHttpDiskCache
									.edit(cacheKey);
							OutputStream dkoutStream = editor.newOutputStream(DISK_CACHE_INDEX);
							com.melrevik.dontalk2.tools.Utils.copyStream(inputStream, dkoutStream);
							
							inputStream.close();								
							// commit makes the entry visible to later get calls under cacheKey.
							editor.commit();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are only printed. The method returns whatever result it had reached, which
			// may already be -1 if only the cache write failed.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Downloads the URL into the stream, split into sections when divided download applies.
	 * 
	 * @return the content length, -2 if not found or -3 on failure
	 */
	public long downloadUrlToStream(Context context, String urlString, String s3Key, OutputStream outputStream, IOnDownloadProgress cb) {
		// Opens one connection only to read the response code and content length. The data itself
		// is fetched by section tasks on EXECUTOR_FOR_MULTIDOWNLOAD into files in FileDownloader's
		// cache directory, and this thread then joins those files in order.
		disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		HttpsURLConnection sslConnection = null;
		BufferedOutputStream out = null;

		// Section file names are this hash plus a timestamp and an index, so two concurrent
		// downloads of the same URL use different files.
		String cacheKey = ImageCache.hashKeyForDisk(urlString);

		try 
		{
			final URL url = new URL(urlString);

			if (urlString != null && urlString.startsWith("https://")) {
				sslConnection = (HttpsURLConnection) url.openConnection();

				// A 404 returns -2 before anything is written.
				if (sslConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					sslConnection.disconnect();
					return -2;
				}
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					return -2;
				}
			}
			
			final long contentLength;
			if(sslConnection != null)
				contentLength = sslConnection.getContentLength();
			else
				contentLength = urlConnection.getContentLength();
			
			// Without s3Key, or with divided download switched off, a single section is used
			// whatever the size.
			int divCount = 1;
			int connects = 1;
			
			if(contentLength > DOWNLOAD_SIZE_CONNECTS_1) {		// for connection sockets..
				connects = 4;
				if(contentLength > DOWNLOAD_SIZE_CONNECTS_4)
					connects = 8;
			}
			
			if(s3Key != null && Global.CONFIG_SUPPORT_DIVIDED_DOWNLOAD)
				divCount = connects;
			
			// section size rounded up to a multiple of 1024
			long divSize = contentLength / (long)divCount;
			
			// Worked example: 300000 bytes in 4 sections gives 75000, rounded up to 75776. 300000
			// / 75776 = 3 full sections, and the remainder 72672 adds a fourth, at offsets 0,
			// 75776, 151552 and 227328.
			long mod = divSize % 1024L;
			if(mod > 0) {
				divSize += 1024L - mod;
				divCount = (int)(contentLength / divSize);
			}
			// From here on mod holds the size of the short last section; when it is 0, every
			// section is divSize long.
			mod = contentLength % divSize;
			if(mod > 0) divCount += 1;
			
			// Per-section byte counts, summed on each progress event to report overall progress
			// against contentLength.
			final HashMap<String,Long> progress = new HashMap<String,Long>();
			
			// lsSessions holds the sections still running and lsErrors the failed ones; the
			// callbacks fill them and the polling loop below reads them.
			final ArrayList<String> lsSessions = new ArrayList<String>();
			final ArrayList<String> lsErrors = new ArrayList<String>();
			
			// Becomes non-empty once the caller's progress callback asks to cancel; every section
			// then aborts at its next progress event.
			final ArrayList<String> cancels = new ArrayList<String>();
			// One timestamp is shared by all sections of this call and forms part of each file
			// name.
			String stime = String.valueOf(System.currentTimeMillis());
			for(int i=0;i<divCount;i++) {
				long seekSize = divSize;
				// Example: for the fourth section above, i + 1 = 4 reaches divCount, so that
				// section asks for 72672 bytes at offset 227328.
				if(mod>0 && i+1>=divCount ) seekSize = mod;
				
				final String currentKey = cacheKey + "_" + stime + "_" + String.valueOf(i);
				final ArrayList<String> lsEvent = lsSessions;
				final ArrayList<String> lsError = lsErrors;
				lsEvent.add(currentKey);	
				progress.put(currentKey, 0L);
				
				downloadUrlToFile2( context, urlString, (long)i * divSize, seekSize, currentKey, new IOnDownloadSection() {

					@Override
					public void onSuccess(long start, long length) {
						lsEvent.remove(currentKey);												
					}

					@Override
					public void onFail() {
						lsEvent.remove(currentKey);												
						lsError.add(currentKey);												
					}

					@Override
					public boolean onProgress(long loaded, long total) {
						// Returning true makes the section task stop and delete its partial file.
						if(cancels.size() > 0)
							return true;
						
						// Without a caller callback, progress is neither summed nor cancellable
						// from outside.
						if(cb != null) 
						{
							progress.put(currentKey, loaded);
							
							long loadedAll = 0;
							for(String key : progress.keySet()) {
								loadedAll += progress.get(key);
							}
							
							boolean ret = cb.onProgress(loadedAll, contentLength);
							if(ret)
								cancels.add(s3Key);
							
							return ret;
						}
						return false;
					}
					
				});
			}	
			
			boolean canceled = false;
			// Polls every 10 ms until every section has reported success or failure, or until a
			// cancel is requested. On cancel it leaves without waiting for the sections to finish.
			while(true){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(cancels.size() > 0) {
					canceled = true;
					break;
				}
				
				if(lsSessions.size() == 0)
					break;
			}
		
			File dir = FileDownloader.getDiskCacheDir(context);
			
			// On cancel, any leftover section files are renamed with a '.$$$' suffix and the
			// original name is deleted; the content length is still returned.
			if(canceled) {
				for(int i=0;i<divCount;i++) {
					String file_key = cacheKey + "_" + stime + "_" + String.valueOf(i);
					File f = new File(dir, file_key);
					if(f.exists()) {
						f.renameTo(new File(dir, file_key + ".$$$"));
						f.delete();
					}
				}
				return contentLength;
			}
			
			// Sections are appended in index order, and each file is deleted after it is copied. A
			// missing section file throws, and the method then returns -3.
			out = new BufferedOutputStream(outputStream);
			
			for(int i=0;i<divCount;i++) {
				String file_key = cacheKey + "_" + stime + "_" + String.valueOf(i);
			    File f = new File(dir, file_key);
				FileInputStream is = new FileInputStream(f);
			    byte[] byteBuffer  = new byte[8192];
			    int byteRead = 0;
			    while ((byteRead = is.read(byteBuffer)) != -1) {
			        out.write(byteBuffer, 0, byteRead);
			    }
			    is.close();
			    f.delete();
			}
			
			// Sections whose files exist have already been appended, but any failed section makes
			// the call report -3.
			if(lsErrors.size() > 0) 
			{
				return -3;
			}
			
			return contentLength;
		} catch (final IOException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) out.close();
			} catch (final IOException e) {}
		}
		
		return -3;
	}
	
	/**
	 * Runs one section as a resumable task on the shared pool; results reach the callback through
	 * the task's onPostExecute.
	 */
	public void downloadUrlToFile2(Context context, String urlString, long start, long seek, String destName, IOnDownloadSection callback) {
		DownloadTaskSupportTakeOver task = new DownloadTaskSupportTakeOver(context, urlString, start, seek, destName, callback);
		task.executeOnExecutor(EXECUTOR_FOR_MULTIDOWNLOAD);				
	}
	
	/**
	 * Downloads one section in a single attempt, with no retry. It sends a Range header only when
	 * start is above 0, so a first section reads from the beginning and stops after seek bytes. It
	 * returns 0 on cancel or error, which reports onFail.
	 */
	public static void downloadUrlToFile(Context context, String urlString, long start, long seek, String destName,IOnDownloadSection callback) {
		AsyncTask<Void,Void,Integer> task = new AsyncTask<Void,Void,Integer>(){

		    @Override
		    protected Integer doInBackground(Void... params) {
				HttpURLConnection urlConnection = null;
				BufferedOutputStream out = null;
				BufferedInputStream in = null;
				int downloaded = 0;
				try 
				{
					File dir = FileDownloader.getDiskCacheDir(context);
					File dstfile = new File(dir, destName);
					if (dstfile.exists()) {
						dstfile.delete();
					}
					final URL url = new URL(urlString);
					urlConnection = (HttpURLConnection) url.openConnection();
					
			        if(start > 0) {
			        	// Example: start 75776 and seek 75776 give 'bytes=75776-151551'; the end
			        	// of the range is inclusive.
			        	String range = "bytes=" + start + "-" + ((start + seek)-1);
			        	urlConnection.setRequestProperty("Range", range);
			        }
					in = new BufferedInputStream(
							urlConnection.getInputStream());
					out = new BufferedOutputStream(new FileOutputStream(dstfile));
			        byte[] byteBuffer  = new byte[8192];
			        int byteRead = 0;
			        long byteTotal = 0;
			        long percent = 0;
			        while ((byteRead = in.read(byteBuffer)) != -1) {
			        	// Trims the last read so that no more than seek bytes are written.
			        	// Example: 75000 written plus 8192 read, with seek 80000, keeps 5000.
			        	long ignoreOver = (byteTotal+byteRead);
			        	if(ignoreOver > seek)
			        		byteRead -= (ignoreOver - seek);
			        	
			        	byteTotal += byteRead;
			        	out.write(byteBuffer, 0, byteRead);
			        	long per = (byteTotal * 100L) / seek;
			        	if(per!=percent)
			        		percent = per;
			        	
			        	if(callback!=null && callback.onProgress(byteTotal, seek)) {
							if (urlConnection != null) {
								urlConnection.disconnect();
							}
							if (out != null) {
								out.close();
							}
							if (in != null) {
								in.close();
							}
							if(dstfile.exists()) {
				        		File cancelRename = new File(dir, destName + ".$$$");
				        		dstfile.renameTo(cancelRename);
				        		dstfile.delete();
				        		cancelRename.delete();
				        	}

							// Returning 0 makes onPostExecute report onFail; the finally block
							// still runs after this.
							return 0;
			        	}
			     
			        	if(byteTotal>=seek)
			        		break;
			        }
			        // Cast to int; a positive count reports onSuccess together with start.
			        downloaded = (int) byteTotal;
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					try {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (final IOException e) {
					}
				}
				
				return downloaded;
		    }

		    protected void onPostExecute(Integer result) {		
				if(callback != null) {
					if(result>0)
						callback.onSuccess(start,result);
					else
						callback.onFail();
				}		    		
		    }
		};
		
		task.executeOnExecutor(EXECUTOR_FOR_MULTIDOWNLOAD);
	}
	
	/**
	 * Returning true from onProgress asks downloadUrlToStream to cancel the whole download.
	 */
	public static interface IOnDownloadProgress {
		boolean onProgress(long progress, long max);
	}
	
	/**
	 * onSuccess receives the section's start offset and the bytes written; onFail covers both
	 * errors and cancels; onProgress returns true to abort the section.
	 */
	public static interface IOnDownloadSection {
		void onSuccess(long start, long length);
		void onFail();
		boolean onProgress(long progress, long max);
	}
	
	/**
	 * Downloads one byte range into a cache file, retrying and resuming after errors. current
	 * counts bytes written so far, and count counts consecutive failures.
	 */
	class DownloadTaskSupportTakeOver extends AsyncTask<Void,Void,Long> {
		Context context = null;
		long start = 0;
		long current = 0;
		long length = 0;
		String host = null;
		String path = null;
		IOnDownloadSection callback = null;
		
		public DownloadTaskSupportTakeOver(Context ctx, String urlString, long start, long seek, String destName, IOnDownloadSection callback) {
			this.context = ctx;
			this.start = start;
			this.length = seek;
			this.host = urlString;
			this.path = destName;
			this.callback = callback;			
		}
		
		/**
		 * Reset to 0 on every successful read, so only back-to-back failures count toward the
		 * retry limit.
		 */
		int count = 0;
	    @Override
	    protected Long doInBackground(Void... params) {		    	
	    	return download();
	    }
	    
	    /**
	     * download returns -1 on cancel or after the retries run out, so only a positive byte
	     * count reports onSuccess.
	     */
	    protected void onPostExecute(Long result) {		
			if(callback != null) {
				if(result>0)
					callback.onSuccess(start,result);
				else
					callback.onFail();
			}		    		
	    }
	    
	    // Downloads the section, resuming from the bytes already received after a failure
	    private long download() {
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			BufferedInputStream in = null;
	        
			File dir = FileDownloader.getDiskCacheDir(context);
			File dstfile = new File(dir, path);
			while(true) {
				try {
					if (current == 0 && dstfile.exists()) {
						dstfile.delete();
					}
					
					// Opens in append mode when resuming, so bytes kept from the earlier attempt
					// are not lost.
					out = new BufferedOutputStream(new FileOutputStream(dstfile, current > 0));
					
					final URL url = new URL(host);
					urlConnection = (HttpURLConnection) url.openConnection();
					
			        // Example: start 75776, length 75776 and 10000 bytes already written give
			        // 'bytes=85776-151551'. A first section's first attempt sends no Range header
			        // and stops after length bytes.
			        if(start + current > 0) {
			        	String range = "bytes=" + (start + current) + "-" + ((start + length)-1);
			        	urlConnection.setRequestProperty("Range", range);
			        }
						
					in = new BufferedInputStream(
							urlConnection.getInputStream());
					
			        byte[] byteBuffer  = new byte[8192];
			        int byteRead = 0;
			        while ((byteRead = in.read(byteBuffer)) != -1) {
			        	count = 0;
			        	// Drops bytes past the section end, which arrive when no Range header was
			        	// sent.
			        	if(current+byteRead > length) {
			        		int ignoreOver = (int)(current+byteRead-length);
		
			        		byteRead = (int)((byteRead) - ignoreOver);
			        	}
			        	
			        	current += byteRead;
			        	out.write(byteBuffer, 0, byteRead);
	
					    if(callback!=null && callback.onProgress(current, length)) {
							if (urlConnection != null) {
								urlConnection.disconnect();
							}
							if (out != null) {
								out.close();
							}
							if (in != null) {
								in.close();
							}
							if(dstfile.exists()) {
				        		File cancelRename = new File(dir, path + ".$$$");
				        		dstfile.renameTo(cancelRename);
				        		dstfile.delete();
				        		cancelRename.delete();
				        	}
							return -1;
					    }
			
			        	if(current>=length)
			        		break;
			        }	
				} catch (final Exception e) {							
					e.printStackTrace();
					
					if(count<6) { // exceed about 30 sec.
						try {
							// Waits 5 s and retries, up to 6 times in a row. continue still runs
							// the finally block, which closes the streams and connection before
							// the next attempt reopens them.
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						count++;
						continue;
					}
					
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (final IOException e1) {
						e1.printStackTrace();
					}
					try{
						if (out != null) {
							out.close();
						}
					} catch (final IOException e1) {
						e1.printStackTrace();
					}
					
					// Retries are exhausted here; -1 makes onPostExecute report onFail.
					return -1;
				}	
				finally
				{
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (final IOException e) {
						e.printStackTrace();
					}
					try{
						if (out != null) {
							out.close();
						}
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}				
				
				// Reached only after a pass with no exception, whether the stream ended or length
				// was reached.
				break;
			}
			
			// Bytes written over all attempts; this is less than length if the server ended the
			// stream early.
			return current;
	    }
	}

	/**
	 * Copies an https response byte by byte into outputStream. It returns -2 on a 404 or a missing
	 * resource, -3 if the body stream cannot be opened, the reported content length on success,
	 * and 0 for non-https URLs or connection errors.
	 */
	public long downloadSSLUrlToStream(String urlString, OutputStream outputStream) {
		disableConnectionReuseIfNecessary();
		HttpsURLConnection sslConnection = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			long contentLen = 0;
			
			final URL url = new URL(urlString);
			
			if (urlString != null && urlString.startsWith("https://")) {
				sslConnection = (HttpsURLConnection) url.openConnection();

				if (sslConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					return -2L;
				}

				// Read before the body; HttpURLConnection gives -1 here when the server sends no
				// length.
				contentLen = sslConnection.getContentLength();
				
				try {
					in = new BufferedInputStream(
							sslConnection.getInputStream());
					
				} catch (final FileNotFoundException e) {
					return -2L;
				} catch (final Exception e) {
					return -3L;
				}
				
				try
				{
					out = new BufferedOutputStream(outputStream);																				
			        int byteRead = 0;
			        while ((byteRead = in.read()) != -1) {
			        	out.write(byteRead);
			        }	
				}
				finally
				{
					if (sslConnection != null) {
						sslConnection.disconnect();
					}
					try {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (final IOException e) {
					}
				}
				
				
				return contentLen;
			}
			
		} catch (final IOException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} finally {
			if (sslConnection != null) {
				sslConnection.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}
		
		return 0;
	}


	/**
	 * Disables HTTP keep-alive below API level 8.
	 */
	public static void disableConnectionReuseIfNecessary() {
		// Sets a process-wide system property, so it affects every later HTTP connection in the
		// app, not just those made here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * The keys 'no_thumbnail' and 'expired' mean there is no image. This overload returns silently
	 * for them, while the callback overloads report -3 and -2. The key becomes a full URL through
	 * ManageSetting.s3urlForKey, and s3Key is passed along for processDownload.
	 */
	public static void loadImageWithS3Key(ImageView imageView, String s3Key, int reqWidth, int reqHeight) {
		if (s3Key == null)
			return;
		
		if( "no_thumbnail".equals(s3Key))
			return;
		
		if( "expired".equals(s3Key))
			return;

		String url = ManageSetting.s3urlForKey(imageView.getContext(), s3Key);
		loadImage(imageView, url,s3Key, reqWidth, reqHeight, true);
	}

	public static void loadImageWithUrl(ImageView imageView, String url, int reqWidth, int reqHeight) {
		if(url==null)
			return;

		loadImage(imageView, url, null,  reqWidth, reqHeight, true);
	}
	
	public static void loadImageWithUrl(ImageView imageView, String url, int reqWidth, int reqHeight, boolean fading) {
		if(url==null)
			return;

		loadImage(imageView, url, null,  reqWidth, reqHeight, fading);
	}	

	/**
	 * A zero width or height falls back to the view's current size, which is 0 before layout. The
	 * loading placeholder on the shared instance is cleared on every call.
	 */
	private static void loadImage(ImageView imageView, String url, String s3key, int reqWidth, int reqHeight, boolean fading) {
		if(url==null)
			return;

		sImageFetcherInstance = createInstance(imageView.getContext());
		sImageFetcherInstance.setLoadingImage(null);	

		if (reqWidth != 0 && reqHeight != 0) {
			sImageFetcherInstance.loadImage(url, s3key, imageView, reqWidth, reqHeight, fading, false, null);
		} else {
			sImageFetcherInstance.loadImage(url, s3key, imageView, imageView.getWidth(), imageView.getHeight(), fading, false, null);
		}
	}
	

	/**
	 * The failure codes match processDownload: -3 for a missing key, -2 for an expired one.
	 */
	public static void loadImageWithS3Key(ImageView imageView, String s3Key, int reqWidth, int reqHeight, ImageWorker.IDownloadDrawableCallback callback) {
		if (s3Key == null || "no_thumbnail".equals(s3Key)) {
			if(callback != null)
				callback.onFailure(-3);
			return;	
		}
		
		if( "expired".equals(s3Key))
		{
			if(callback != null)
				callback.onFailure(-2);
			return;
		}
		String url = ManageSetting.s3urlForKey(imageView.getContext(), s3Key);
		loadImage(imageView, url,s3Key, reqWidth, reqHeight, true, false, callback);
	}
	
	public static void loadImageWithUrl(ImageView imageView, String url, int reqWidth, int reqHeight, ImageWorker.IDownloadDrawableCallback callback) {
		if(url==null) {
			if(callback != null)
				callback.onFailure(-3);
			return;
		}

		loadImage(imageView, url, (String) null,  reqWidth, reqHeight, true, false, callback);
	}
	
	/**
	 * cachePriority is passed unchanged to the inherited loadImage.
	 */
	public static void loadImageWithS3Key(ImageView imageView, String s3Key, int reqWidth, int reqHeight, boolean fading, boolean cachePriority, ImageWorker.IDownloadDrawableCallback callback) {
		if (s3Key == null || "no_thumbnail".equals(s3Key)) {
			if(callback != null)
				callback.onFailure(-3);
			return;	
		}
		
		if( "expired".equals(s3Key))
		{
			if(callback != null)
				callback.onFailure(-2);			
			return;
		}
		String url = ManageSetting.s3urlForKey(imageView.getContext(), s3Key);
		loadImage(imageView, url, s3Key, reqWidth, reqHeight, fading, cachePriority, callback);
	}
	
	public static void loadImageWithUrl(ImageView imageView, String url, int reqWidth, int reqHeight, boolean fading, ImageWorker.IDownloadDrawableCallback callback) {
		if(url==null) {
			if(callback != null)
				callback.onFailure(-3);		
			return;
		}

		loadImage(imageView, url, (String) null, reqWidth, reqHeight, fading, false, callback);
	}
	
	/**
	 * Same flow as the six-argument overload, but it also forwards cachePriority and callback; a
	 * null url reports -3.
	 */
	private static void loadImage( ImageView imageView, String url,String s3key, int reqWidth, int reqHeight, boolean fading, boolean cachePriority, ImageWorker.IDownloadDrawableCallback callback) {
		if(url==null) {
			if(callback != null)
				callback.onFailure(-3);		
			return;
		}

		sImageFetcherInstance = createInstance(imageView.getContext());
		sImageFetcherInstance.setLoadingImage(null);	

		if (reqWidth != 0 && reqHeight != 0) {
			sImageFetcherInstance.loadImage(url, s3key, imageView, reqWidth, reqHeight, fading, cachePriority, callback);
		} else {
			sImageFetcherInstance.loadImage(url, s3key, imageView, imageView.getWidth(), imageView.getHeight(), fading, cachePriority, callback);
		}
	}
	
	/**
	 * Loads a locally picked photo by its model instead of a URL. A model with no path reports -3,
	 * and either dimension being 0 uses the view's size.
	 */
	public static void loadThumbnailImage(ImageView imageView, MultiPhotoSelectModel photoModel, int reqWidth, int reqHeight, ImageWorker.IDownloadDrawableCallback callback) {
		if (photoModel == null || photoModel.getPath() == null) {
			if(callback != null)
				callback.onFailure(-3);
			return;
		}

		sImageFetcherInstance = createInstance(imageView.getContext());
		sImageFetcherInstance.setLoadingImage(null);	
		
		if(reqWidth == 0 || reqHeight == 0) {
			sImageFetcherInstance.loadImage(photoModel, null, imageView, imageView.getWidth(), imageView.getHeight(), true, false, callback);
		}else  {
			sImageFetcherInstance.loadImage(photoModel, null, imageView, reqWidth, reqHeight, true, false, callback);
		}
	}	
	
	public static void cancelLoadImage(ImageView imageView) {
		cancelWork(imageView);
	}
	
	public static void cancelLoadGif(View view) {
		cancelGifWork(view);
	}

	/**
	 * Adds the bitmap to the memory cache if toMem is true, and the file to the disk cache.
	 * 
	 * @param context
	 * @param bitmap
	 * @param s3Key
	 * @param data
	 * @param toMem
	 * @param fromFile
	 */
	public static void addBitmapToCache(Context context, Bitmap bitmap,
			String s3Key, String data, boolean toMem, boolean fromFile) {
		// The memory entry is keyed by data; the disk entry is added under data and s3Key, with
		// fromFile passed through.
		sImageFetcherInstance = createInstance(context);
		if (toMem) {
			BitmapDrawable value = new BitmapDrawable(context.getResources(),
					bitmap);
			sImageFetcherInstance.getImageCache().addBitmapToMemoryCache(data,
					value);
		}
		sImageFetcherInstance.getImageCache().addFileToDiskCache(data, s3Key,
				fromFile);
	}

	public static void addImageToDiskCache(Context context, String s3Key,
			String data, boolean fromFile) {
		sImageFetcherInstance = createInstance(context);
		sImageFetcherInstance.getImageCache().addFileToDiskCache(data, s3Key,
				fromFile);
	}

	public static void loadGifImageWithS3Key(View view, String s3Key, int reqWidth, int reqHeight, ImageWorker.IDownloadGifCallback callback) {
		// A null or 'no_thumbnail' key reports -3 without creating the shared instance.
		if (s3Key == null || "no_thumbnail".equals(s3Key)) {
			if(callback != null)
				callback.onFailure(-3);		
			return;
		}
		String url = ManageSetting.s3urlForKey(view.getContext(), s3Key);
		loadGifImage(view, url, s3Key, reqWidth, reqHeight, callback);
	}
	
	public static void loadGifImageWithUrl(View view, String url, int reqWidth, int reqHeight, ImageWorker.IDownloadGifCallback callback) {
		if(url==null) {
			if(callback != null)
				callback.onFailure(-3);		
			return;
		}

		loadGifImage(view, url, (String) null, reqWidth, reqHeight, callback);
	}
	
	private static void loadGifImage( View view, String url, String s3key, int reqWidth, int reqHeight, ImageWorker.IDownloadGifCallback callback) {
		// GIF loads need a callback to deliver the result; without one, nothing is loaded.
		if(callback==null) 
			return;
		
		if(url==null) {
			if(callback != null)
				callback.onFailure(-3);		
			return;
		}

		sImageFetcherInstance = createInstance(view.getContext());
		sImageFetcherInstance.setLoadingImage(null);	

		if (reqWidth != 0 && reqHeight != 0) {
			sImageFetcherInstance.loadGifImage(url, s3key, view, reqWidth, reqHeight, callback);
		} else {
			sImageFetcherInstance.loadGifImage(url, s3key, view, view.getWidth(), view.getHeight(), callback);
		}
	}	
	
	public static void addGifToCache(Context context, String s3Key,
			String data, boolean fromFile) {
		sImageFetcherInstance = createInstance(context);
		// Nothing is added for a null s3Key, and the disk entry is always added with fromFile set
		// to false.
		if (s3Key != null)
			sImageFetcherInstance.getImageCache().addFileToDiskCache(data, s3Key, false);
	}

	/**
	 * Clears the memory cache of the shared instance
	 */
	public static void clearMemoryCache() {
		// Does nothing before the shared instance exists and never creates one.
		if (sImageFetcherInstance != null)
			sImageFetcherInstance.clearMemoryCache_();
	}

	/**
	 * this is just check if exist, do not read key
	 * 
	 * @param context
	 * @param s3Key
	 */
	public static boolean existFileFromImageCache(Context context, String s3Key) {
		// The disk cache is keyed by the full URL, so s3Key is converted with s3urlForKey before
		// the lookup.
		if (context == null || s3Key == null)
			return false;

		sImageFetcherInstance = createInstance(context);
		return sImageFetcherInstance.getImageCache().existFileFromDiskCache(
				ManageSetting.s3urlForKey(context, s3Key));
	}

	public static File createFileFromImageCache(Context context, String s3Key) {
		// Returns null for a null context or key; otherwise it asks the disk cache for a file for
		// the entry stored under the key's URL.
		if (context == null || s3Key == null)
			return null;

		sImageFetcherInstance = createInstance(context);
		return sImageFetcherInstance.getImageCache().createFileFromDiskCache(
				context, ManageSetting.s3urlForKey(context, s3Key));
	}

}

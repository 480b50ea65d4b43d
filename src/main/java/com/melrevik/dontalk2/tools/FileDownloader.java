/*
 * Downloads one chat file per key on an AsyncTask into a disk cache directory, writing to a .$$$
 * temporary file that is renamed into place on success, then reports progress, the final path, a
 * negative result code or cancellation to the registered callbacks. Static helpers pick the cache
 * directory, preferring external cache storage, and map a key to a cached file by its last path
 * segment. The URL comes from ManageSetting, possibly rewritten to a CDN host, and ImageFetcher
 * streams it. After each successful download into the cache, the oldest files by modified time are
 * deleted until the folder fits under the size limit.
 */
package com.melrevik.dontalk2.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.infomanage.ManageSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileDownloader {

    /**
     * Created on the first execute and never reset, so isRunning keeps reporting true for a
     * finished task until it is cancelled.
     */
    private AsyncTask<String, Float, Integer>       task = null;
	private String	TAG = "FileDownloader";
	/**
	 * Last published whole percent; progress is forwarded only when this changes.
	 */
	private int		mProgress = 0;
	private int		mPercent = 0;
	protected Context		mContext;

	private static final long  MAX_CHAT_FILE_CACHE_SIZE = 1024 * 1024 * 150; // 150 MB
	private static final String	FILE_CACHE_DIR = "chatFile";
	protected ArrayList<IOnFileDownLoaderCallback>	callbacks = null;
	private String 	externalPath = null;

	private	boolean bIsRun = false;
	
	/**
	 * Byte count at the last published percent, -1 until progress is first reported; it is
	 * compared with the final total to detect a short download.
	 */
	long mDownloadedSize = -1;
	
	public FileDownloader(Context context, IOnFileDownLoaderCallback callback) {
		mContext = context;
		addCallback(callback);
	}
	
	/**
	 * When set, the downloaded file ends up at this path instead of the cache, and cache trimming
	 * is skipped.
	 */
	public void setExternalStroagePath(String externalPath)
	{
		this.externalPath = externalPath;
	}
	
	public static File getFileFromCache(Context context, String key)
	{
		if(key == null)
			return null;
		File diskcachedir = getDiskCacheDir(context);
		
		// Only the last segment of key names the cached file, so key a/b/c.m4a maps to c.m4a in
		// the cache dir. An existing file has its modified time touched so trimming treats it as
		// recently used; the returned File may not exist.
		String[]	arrKeyValue = key.split(File.separator);
		key = arrKeyValue[arrKeyValue.length-1];
		File file = new File(diskcachedir, key);
		if (file.exists()) {
			file.setLastModified(System.currentTimeMillis());
		} 
		return file;
	}
	
	public static File getDiskCacheDir(Context context) {

		String cachePath;

		// 외부 스토리지가 없는 경우에만 내부 디렉토리를 사용합니다.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !isExternalStorageRemovable()) {
			// Falls back to the internal cache when no external cache directory is available.
			cachePath = getExternalCacheDir(context) != null ? getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		File	cacheDir = new File(cachePath + File.separator + FILE_CACHE_DIR);

		if (!cacheDir.exists()) {
			// Created on demand, so callers can use the returned directory directly.
			cacheDir.mkdirs();
		}
		return cacheDir;
	}
	
	public static File getExternalCacheDir(Context context)
	{
		// Before Froyo there is no Context.getExternalCacheDir, so the conventional path under
		// external storage is built by hand.
		if(Utils.hasFroyo())
			return context.getExternalCacheDir();
		String cachePathComponent = "/Android/data/" + context.getPackageName() +  "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() +  cachePathComponent);
	}
	
	public static  boolean isExternalStorageRemovable()
	{
		// Without the Gingerbread API, external storage is assumed removable.
		if(Utils.hasGingerbread())
			return Environment.isExternalStorageRemovable();   
		return true;
	}

	public static  long  folderSize(File directory)
    {
        long length = 0;
        // Sums only regular files directly inside directory; subdirectories are not counted.
        for(File file : directory.listFiles())
        {
        	if( file.isFile() )
                length += file.length();
        }
        return length;
    }

	public boolean	isRunning()
	{
		Log.e(TAG, "isRunning(), bIsRun is " + bIsRun);
		// Once a task exists, only cancellation makes this false; bIsRun matters only before the
		// first execute.
		if(task != null)
			return !task.isCancelled();
		else
			return bIsRun;
	}
	
	/**
	 * Each callback method fans out to callbacks in registration order; the result-carrying ones
	 * also clear bIsRun.
	 */
	protected void onProgress(float progress) {
		if(callbacks == null)
			return;
		for(IOnFileDownLoaderCallback callback : callbacks)
		{
			callback.onProgress(progress);
		}
	}

	protected void onError(int err) {
		bIsRun = false;
		if(callbacks == null)
			return;
		for(IOnFileDownLoaderCallback callback : callbacks)
		{
			callback.onError(err);
		}
	}

	protected void onCompleted(String path) {

	    Log.e(TAG, "onCompleted(), path is " + path);
	    bIsRun = false;
	    if(callbacks == null)
                return;
	    for(IOnFileDownLoaderCallback callback : callbacks)
	    {
	        callback.onComplete(path);
	    }
	}
	
	protected void onCancelled() {
		Log.e(TAG, "onCancelled()");
	    bIsRun = false;
	    if(callbacks == null)
                return;
	    for(IOnFileDownLoaderCallback callback : callbacks)
	    {
	        callback.onCancelled();
	    }
	}

	@SuppressLint("NewApi")
	public void execute(String key) {

		// Ignored while isRunning is true, so one FileDownloader starts at most one download.
		if(isRunning())
			return;
		Log.e(TAG, "execute(), key is " + key);
		bIsRun = true;
		if(task == null)
		    task = new AsyncTask<String, Float, Integer>() {
			String	path = null;

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

			}

			@Override
			protected Integer doInBackground(String... voids) {
				
				// Result codes: -5 no network, -2 expired key, -3 cancellation, size mismatch or
				// exception, a negative total passed through from the fetcher, and -1 success.
				if(!Global.isNetworkAvailable(mContext))
					return -5;

				final String key = voids[0];
				
				if("expired".equals(key))
					return -2;
				
				try {
					File	cacheDir = getDiskCacheDir(mContext);
					
					String[]	key_array = key.split(File.separator);
					path = cacheDir.getAbsolutePath() + File.separator + key_array[key_array.length-1];
					
					// download into a temporary file first, renamed on success
					String  tempPath = path+".$$$";
					File	tempFile = new File(tempPath);
					if(!tempFile.exists())
						tempFile.createNewFile();

					final FileOutputStream fos = new FileOutputStream(tempFile.getAbsolutePath());

					String url = null;
					String cdnurl = null;
					// A last key segment starting with f_o_ selects the file-box URL and CDN host,
					// and other keys use the general ones; a CDN host beginning with http then
					// overrides the URL as host/key.
					if(key_array != null && key_array.length > 0 && key_array[key_array.length-1].startsWith("f_o_"))
					{
						url = ManageSetting.s3urlForFileBoxKey(mContext, key);
						cdnurl = ManageSetting.inst().getFileBoxCDNHost(mContext);
					}
					else
					{
						url = ManageSetting.s3urlForKey(mContext, key);
						cdnurl = ManageSetting.inst().getCDNHost(mContext);
					}

					if(cdnurl != null && cdnurl.startsWith("http"))
					{
						url = cdnurl + File.separator + key;
					}

					ImageFetcher fetcher = ImageFetcher.getInstance();
					long totalSize = fetcher.downloadUrlToStream(mContext, url, key, fos, new ImageFetcher.IOnDownloadProgress() {
						
						@Override
						public boolean onProgress(long downloaded, long total) {
							 // Returns true once the task is cancelled. Otherwise it returns false
							 // and publishes only when the whole percent changes: 512 of 2048
							 // bytes gives 25, and later chunks still at 25 are skipped.
							 if (isCancelled()) 
						     {
						        return true;
						     }
							final float progress = (float)downloaded/(float)total;
							int percent = (int)(100*progress);
							
							if(mProgress == percent)
								return false;
							
							mDownloadedSize = downloaded;
							mProgress = percent;
							publishProgress(progress);
						     
                                                        return false;
						}
					});
					fos.close();
					// With externalPath set, the result is moved there rather than into the cache.
					if(FileDownloader.this.externalPath != null)
					{
							path = FileDownloader.this.externalPath; 
					}
					if (isCancelled()) 
				    {
						File f = new File(path);
						f.delete();
						tempFile.delete();
				        return -3;
				    }
					
					// A recorded byte count that differs from the fetcher's total counts as a
					// broken download; the result is -5 if the network has gone, else -3.
					if( mDownloadedSize > -1 &&  mDownloadedSize != totalSize )
					{
					    File f = new File(path);
                        f.delete();
                        tempFile.delete();
                        if(!Global.isNetworkAvailable(mContext))
                            return -5;
                        return -3;
					}
					
					// A negative total is the fetcher's failure code and is returned as the result
					// after both files are removed.
					if(totalSize < 0) {
						if(tempFile.exists())
							tempFile.delete();
						File f = new File(path);
						if(f.exists())
						{
							f.delete();
						}
						return (int) totalSize;
					} else {
						// Any old copy is deleted first, then the temp file is renamed and stamped
						// with the current time so trimming sees it as newest.
						File f = new File(path);
						if(f != null && f.exists() == true)
						{
							f.delete();
						}
						tempFile.renameTo(f);
						tempFile.delete();
						f.setLastModified(System.currentTimeMillis());
					}

				} catch (Exception e) {
					return -3;
				}

				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				
				// Runs on the UI thread: -1 completes with path, and any other value goes to
				// onError.
				if(result == -1)
				{
				    onCompleted(path);
				    // Files written to externalPath are not counted against the cache.
				    if(FileDownloader.this.externalPath != null)
				        return;
					
					File diskcachedir = getDiskCacheDir(mContext);

					long milFolderSize = folderSize(diskcachedir);

					// trims the oldest files once the cache exceeds its limit
					if( milFolderSize > MAX_CHAT_FILE_CACHE_SIZE)
					{
						
						
						ArrayList<File> filelist = new ArrayList<File>();
						File[]	files = diskcachedir.listFiles();
						
						for(File file : files)
						{
							if(file.isFile() == true)
								filelist.add(file);
						}
						Collections.sort(filelist, new Comparator<File>() 
						{
							@Override
							public int compare(File file, File file2) {
								long milfile = file.lastModified();
								long milfile2 = file2.lastModified();
								return (milfile == milfile2) ? 0 : (milfile < milfile2) ? -1 : 1;
							}
						});
						
						
						// Deletes the oldest files first but keeps at least two, and stops at the
						// first failed delete; 160 MB with a 12 MB oldest file drops to 148 MB and
						// ends.
						while(milFolderSize > MAX_CHAT_FILE_CACHE_SIZE && filelist.size() > 2)
						{
							long size = filelist.get(0).length();
							if(filelist.get(0).delete() == false)
								break;
							milFolderSize = milFolderSize - size;
							
							filelist.remove(0);
						}
						
						
					}
				}
				else
					onError(result);
			}

			@Override
			protected void onCancelled(Integer result) {
				super.onCancelled(result);
				// Relays cancellation to the callbacks, whose onCancelled may delete the target
				// file.
				FileDownloader.this.onCancelled();
			}
			@Override
			protected void onProgressUpdate(Float... values) {
			    if (isCancelled()) 
			    {
			        return;
			    }
				onProgress((float)values[0]);
			}
		};
		// From Honeycomb on, the task runs on the thread pool executor of the imagecache AsyncTask
		// class; earlier versions use the default execute.
		if(Utils.hasHoneycomb())
			task.executeOnExecutor(com.melrevik.dontalk2.imagecache.AsyncTask.THREAD_POOL_EXECUTOR, key);
		else
			task.execute(key);
	}
	
	/**
	 * The flag is passed to AsyncTask.cancel as mayInterruptIfRunning.
	 */
	public void cancel(boolean is)
	{
		if(task != null)
			task.cancel(is);
	}
	
	public void addCallback(IOnFileDownLoaderCallback callback) {
		if(callback == null)
			return;
		if(callbacks == null)
			callbacks = new ArrayList<IOnFileDownLoaderCallback>();
		callbacks.add(callback);
	}
	
	public void removeCallback(IOnFileDownLoaderCallback callback) {
		if(callbacks == null || callback == null)
			return;
		callbacks.remove(callback);
	}

	/**
	 * Invoked from the task's UI-thread hooks: progress as the downloaded/total fraction, error
	 * with a result code, completion with the final path, and cancellation.
	 */
	public interface IOnFileDownLoaderCallback {
		public void onProgress(float progress);
		public void onError(int err);
		public void onComplete(String path);
		public void onCancelled();
	}
}

/*
 * Keeps at most one FileDownloader per key in a map, so repeated requests for the same image share
 * one download. start either adds the caller's callback to a running downloader or creates one
 * wrapped in a callback that forwards each event and then drops the map entry. When a download
 * finishes, the wrapper also scans the file into the media store and copies it into the image disk
 * cache on a background task. Once the entry is removed, the next start for that key begins a
 * fresh download.
 */
package com.melrevik.dontalk2.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.Utils;

import java.util.HashMap;

public class ImageDownloadManager {

	private HashMap<String, FileDownloader> mDonwloaders;

	/**
	 * The JVM initializes the holder class once, on the first inst() call, so the instance is
	 * created lazily. The public constructor still allows other instances with their own maps.
	 */
	private static class SingletonHolder {
		static final ImageDownloadManager single = new ImageDownloadManager();
	}
	
	public static ImageDownloadManager inst()
	{
		return SingletonHolder.single;
	}
	
	public ImageDownloadManager()
	{
		mDonwloaders = new HashMap<String, FileDownloader>();
	}
	
	public void remove(String key)
	{
		if(mDonwloaders == null) return;
		
		FileDownloader downloader = mDonwloaders.get(key);
		if(downloader != null)
		{
			downloader.cancel(true);
		}
		mDonwloaders.remove(key);
	}
	
	public FileDownloader get(String key)
	{
		if(mDonwloaders == null) return null;
		return mDonwloaders.get(key);
	}
	
	public void start(final Context context, final String key, final FileDownloader.IOnFileDownLoaderCallback callback)
	{
		// A null key reports error code -1 straight away and creates no map entry.
		if(mDonwloaders == null || key == null)
		{
			if(callback != null)
				callback.onError(-1);
			
			return;
		}
		
		FileDownloader downloader = mDonwloaders.get(key);
		if(downloader != null)
		{
			// Later callers are handed to addCallback; the wrapper below forwards only to the
			// callback of the caller that created the downloader.
			downloader.addCallback(callback);
		}
		else
		{
			downloader = new FileDownloader(context, new FileDownloader.IOnFileDownLoaderCallback() {
				
				@Override
				public void onProgress(float percent) {
					if(callback != null)
						callback.onProgress(percent);
				}
				
				@Override
				public void onError(int code) {
					if(callback != null)
						callback.onError(code);
					
					remove(key);
				}
				
				@Override
				public void onComplete(final String filename) {
					// A null filename skips the media scan but is still passed to the caller and
					// to the cache task.
					if(filename != null)
						MediaScannerConnection.scanFile(context, new String[]{filename}, null, null);
					
					if(callback != null)
						callback.onComplete(filename);

					AsyncTask<String, Void, Void> cache = new AsyncTask<String, Void, Void>()
					{

						@Override
						protected Void doInBackground(String... params) {
							
							// Parameter order matches the execute arguments below: key first, then
							// the downloaded path.
							String idx = params[0];
							String path = params[1];
							ImageFetcher.addImageToDiskCache(context, path, ManageSetting.s3urlForKey(context, idx), false);
							
							return null;
						}
						
					};
					
					// From Honeycomb on, plain execute runs tasks one at a time, so the pool
					// executor lets the cache copy run without waiting behind other tasks.
					if(Utils.hasHoneycomb())
						cache.executeOnExecutor(com.melrevik.dontalk2.imagecache.AsyncTask.THREAD_POOL_EXECUTOR, key, filename);
					else
						cache.execute(key,filename);
					
					remove(key);
				}
				
				@Override
				public void onCancelled() {
					
					if(callback != null)
						callback.onCancelled();
					
					remove(key);
				}
				
			});
			
			// The entry is stored before execute so that the wrapper's remove finds it whenever
			// the download ends.
			mDonwloaders.put(key, downloader);
			downloader.execute(key);
		}
	}
	
	public void stop(String key)
	{
		if(mDonwloaders == null) return;
		
		FileDownloader downloader = mDonwloaders.get(key);
		
		if(downloader == null) return;
		
		downloader.cancel(true);
		
		remove(key);
	}
	
	/**
	 * Returns false for a null key, an unknown key, or a downloader that reports it is no longer
	 * running.
	 */
	public boolean isRunning(String key)
	{
		if(mDonwloaders == null || key == null) return false;
		
		FileDownloader downloader = mDonwloaders.get(key);
		
		if(downloader == null) return false;
		else if(downloader.isRunning())
			return true;
		
		return false;
	}
}

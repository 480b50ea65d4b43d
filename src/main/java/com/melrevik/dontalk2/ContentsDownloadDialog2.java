/*
 * A dialog that saves a list of image and video keys to external storage one item at a time, shows
 * progress, and reports completion, failure or cancellation to a listener. One of the setters
 * fills mDownloadContentList before the dialog is shown, and onCreate starts the chain with
 * downloadNextFile. For each item, downloadImageFile or downloadVideoFile looks for a cached copy,
 * falls back to a network FileDownloader, and copies the result with saveFile, usually in an
 * AsyncTask. Every outcome advances mCurrentDownloadPosition and calls downloadNextFile again, so
 * items are processed strictly in order. The shared fields mFailList, mErrorCode and mDismissed
 * carry results between steps, and mDismissed stops pending async callbacks once onCancle has run.
 */
package com.melrevik.dontalk2;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;

import java.io.File;
import java.util.ArrayList;

public class ContentsDownloadDialog2 extends Dialog {
	/**
	 * Stays null until a setter runs; onCreate fail-dismisses if it is null or empty, and each
	 * setter call replaces the whole list.
	 */
	private ArrayList<DownloadContentStruct> mDownloadContentList;
	/**
	 * When true, saveFile returns -3 without copying, and checkSaveResult does not count that
	 * result as a failure.
	 */
	boolean mDisableSaveToExternalStorage = false;
	/**
	 * -1 means no error; otherwise it holds the last error code from the downloader, from a copy,
	 * or -2 for an expired image key. It is reset to -1 once the whole list has been processed.
	 */
	int mErrorCode = -1;
	/**
	 * Keys of items that were not saved; created lazily by addFailList, so it stays null when
	 * nothing has failed.
	 */
	ArrayList<String> mFailList = null;
	
	/**
	 * From S3 File Download. when download complete and error occured
	 */
	public interface IOnDownloadS3FileListener{
		/**
		 * exec when download completed.
		 * @return if true, the dialog is dismissed immediately. otherwise it is dismissed with the completion animation.
		 */
		public boolean onDownloadComplete();
		/**
		 * Called at the end when mFailList is non-empty, with the last recorded error code; the
		 * dialog is then dismissed without animation.
		 */
		public void onDownloadError(int mErrorCode, ArrayList<String> failList);
		/**
		 * Called from the cancel button, back press or a network loss, with earlier failures plus
		 * the current and remaining keys; the list can be null if nothing was added.
		 */
		public void onDownloadCanceled(ArrayList<String> failList);
	}
	/**
	 * When null, the finished dialog plays the completion animation instead of being dismissed at
	 * once.
	 */
	private IOnDownloadS3FileListener mCallback;
	
	public void setOnDownloadS3FileListener(IOnDownloadS3FileListener callback){
		mCallback = callback;
	}
	/**
	 * set the array list to download image|video.
	 */
	public void setDownloadTalks(ArrayList<TalkInfo> talks){
		// A null argument leaves any previous list in place; talks whose type is neither "image"
		// nor "video" are skipped.
		if(talks != null){
			mDownloadContentList = new ArrayList<ContentsDownloadDialog2.DownloadContentStruct>();
			DownloadContentStruct d;
			for(TalkInfo t : talks){
				d = new DownloadContentStruct();
				// add image
				if("image".equals(t.getType())){
					d.setMediaType(DownloadContentStruct.MEDIA_IMAGE);
					d.setMediaKey(t.getImageUrl());
					mDownloadContentList.add( d );
				}
				// add video
				else if("video".equals(t.getType())){
					d.setMediaType(DownloadContentStruct.MEDIA_VIDEO);
					d.setMediaKey(t.getVideoUrl());
					mDownloadContentList.add(d);
				}
			}
		}
	}
	public void setDisableSaveToExternalStorage(boolean disable){
		mDisableSaveToExternalStorage = disable;
	}
	/**
	 * set one video to download. before 'show'
	 */
	public void setDownloadVideo(String key){
		// A null key leaves the current list unchanged; otherwise the list is replaced by this
		// single video.
		if(key == null)return;
		mDownloadContentList = new ArrayList<ContentsDownloadDialog2.DownloadContentStruct>();
		DownloadContentStruct d = new DownloadContentStruct();
		d.setMediaType(DownloadContentStruct.MEDIA_VIDEO);
		d.setMediaKey(key);
		mDownloadContentList.add( d );
	}
	public void setDownloadImage(String key){
		if(key == null)return;
		mDownloadContentList = new ArrayList<ContentsDownloadDialog2.DownloadContentStruct>();
		DownloadContentStruct d = new DownloadContentStruct();
		d.setMediaType(DownloadContentStruct.MEDIA_IMAGE);
		d.setMediaKey(key);
		mDownloadContentList.add( d );
	}
	/**
	 * creates the dialog with DontalkDialogTheme.
	 */
	public ContentsDownloadDialog2(Context context){
		super(context, R.style.DontalkDialogTheme);
	}
	ProgressBar mProgressBar;
	TextView mProgressPercent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dontalk_small_download_dialog);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_dontalk_small_download_dialog_progressbar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		
		mProgressPercent = (TextView) findViewById(R.id.tv_dontalk_small_download_dialog_percent);
		
		findViewById(R.id.view_dontalk_small_download_dialog_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancle();
			}
		});
		
		// Posting through a Handler runs the first download on a later main-thread message, after
		// onCreate has returned.
		if(mDownloadContentList != null && mDownloadContentList.size() > 0){
			Handler h = new Handler();
			h.post(new Runnable() {
				@Override
				public void run() {
					downloadNextFile();
				}
			});
		}else{
			// With nothing to download, the failure animation closes the dialog and no listener
			// method is called.
			dismissWithAnimation(true);
		}
	}
	/**
	 * Set to true only by onCancle; every async callback and animation step checks it so that
	 * nothing continues after a cancel.
	 */
	boolean mDismissed = false;
	/**
	 * Dismiss with animation.
	 * @param failDismiss if true cannot download. so fail dismiss.
	 */
	void dismissWithAnimation(boolean failDismiss){
		// Once onCancle has run, no animation is started.
		if(mDismissed){
			return;
		}
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		// Removing the listener keeps the cancel button from firing while the closing animation
		// plays.
		findViewById(R.id.view_dontalk_small_download_dialog_button).setOnClickListener(null);
		final View icon = findViewById(R.id.view_dontalk_small_download_dialog_icon);
		// On failure only the box disappears; on success the icon fades out, is swapped for the
		// check icon, fades back in, and then the box disappears, with each step re-checking
		// mDismissed.
		if(failDismiss){
			Animation dismissAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.dontalk_box_interpolator_disappear);
			final View box = findViewById(R.id.ll_dontalk_small_download_dialog_body);
			dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					if(mDismissed){
						return;
					}
					dismiss();
				}
			});
			box.startAnimation(dismissAnimation);
		}else{
			Animation icon_disappear = AnimationUtils.loadAnimation(getContext(), R.anim.dontalk_image_fade_out_with_scale);
			icon_disappear.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					if(mDismissed){
						return;
					}
					// change image
					icon.setBackgroundResource(R.drawable.loading_download_check_icon);
					Animation icon_appear = AnimationUtils.loadAnimation(getContext(), R.anim.dontalk_image_fade_in_with_scale);
					icon_appear.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { }
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							if(mDismissed){
								return;
							}
							Animation dismissAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.dontalk_box_interpolator_disappear);
							final View box = findViewById(R.id.ll_dontalk_small_download_dialog_body);
							dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) { }
								@Override
								public void onAnimationRepeat(Animation animation) { }
								@Override
								public void onAnimationEnd(Animation animation) {
									if(mDismissed){
										return;
									}
									dismiss();
								}
							});
							
							box.startAnimation(dismissAnimation);
						}
					});
					icon.startAnimation(icon_appear);
				}
			});
			icon.startAnimation(icon_disappear);
		}
	}
	/**
	 * Zero-based index of the item being processed; each branch of the two download methods
	 * increments it before calling downloadNextFile again.
	 */
	int mCurrentDownloadPosition = 0;
	/**
	 * Recursive step: items resolved synchronously (expired, missing or copied on the main thread)
	 * call back into this method on the same stack, while async copies and downloads resume it
	 * from their callbacks.
	 */
	private void downloadNextFile(){
		if(mDownloadContentList.size() > mCurrentDownloadPosition){
			updateProgress(0);
			final DownloadContentStruct d = mDownloadContentList.get(mCurrentDownloadPosition);
			final String key = d.getMediaKey();
			if(d.getMediaType() == DownloadContentStruct.MEDIA_IMAGE){
				// Image names come from the current time in milliseconds, ending in .gif for gif
				// keys and .jpg otherwise.
				if(key.endsWith(".gif") || key.endsWith(".GIF")){
					d.setFileName( String.valueOf(System.currentTimeMillis()) + ".gif");
				}else{
					d.setFileName( String.valueOf(System.currentTimeMillis()) + ".jpg");
				}
				downloadImageFile(d);
			}else if(d.getMediaType() == DownloadContentStruct.MEDIA_VIDEO){
				// default mp4
				d.setFileName( key + ".mp4");
				// use the extension from the key if it has one.
				if(key != null){
					// The last dot-separated piece becomes the extension, so a key "clip.mov"
					// gives "<millis>.mov"; a key with no dot keeps the name key + ".mp4".
					String[] tmp = key.split("\\.");
					if(tmp != null && tmp.length > 1){
						d.setFileName( String.valueOf(System.currentTimeMillis()) + "." + tmp[tmp.length-1]);
					}
				}
				downloadVideoFile(d);
			}
		}else{
			// call mediascannerclient.
			ArrayList<String> pathList = new ArrayList<String>();
			// Paths for the media scanner leave out expired keys and keys in mFailList, so only
			// saved files are scanned.
			for(int i=0; i<mDownloadContentList.size(); i++){
				DownloadContentStruct d = mDownloadContentList.get(i);
				if("expired".equals( d.getMediaKey() ) || (mFailList != null && mFailList.contains(d.getMediaKey()))){
				}else{
					String fileName = d.getFileName();
					pathList.add(Utils.getExternalStorageDirectory() + File.separator + fileName);
				}
			}
			String[] path = pathList.toArray(new String[pathList.size()]);
			MediaScannerConnection.scanFile(getContext(), path, null, null);
			
			// finish
			boolean needDismiss = true;
			// No listener means an animated close; recorded failures mean onDownloadError and an
			// immediate dismiss; otherwise onDownloadComplete decides between an immediate and an
			// animated close.
			if(mCallback!=null){
				if(mFailList !=null && mFailList.size() > 0){
					// have error
					if(mErrorCode == -4){
						Toast.makeText(getContext(), getContext().getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
					}
					if(mCallback != null){
						mCallback.onDownloadError(mErrorCode, mFailList);
					}
					needDismiss = true;
				}else{
					needDismiss = mCallback.onDownloadComplete();
				}
			}else{
				needDismiss = false;
			}
			// init error code.
			mErrorCode = -1;
			
			if(needDismiss){
				dismiss();
			}else{
				dismissWithAnimation(false);
			}
		}
	}
	/**
	 * Holds the most recently started network download so that onCancle or a network loss can
	 * cancel it.
	 */
	FileDownloader fileDownloader;
	/**
	 * Lookup order: an expired key fails at once with code -2; then the disk-cache file, filled
	 * from the image cache if needed; then the image cache again; and finally a network download.
	 */
	void downloadImageFile(final DownloadContentStruct d){
		final String key = d.getMediaKey();
		if("expired".equals(key)){
			// invalid key.
			// callback. next. don't need thread.
			mErrorCode = -2;
			addFailList(key);
			mCurrentDownloadPosition ++;
			downloadNextFile();
			return;
		}
		// targetFolder.
		File folder = new File( Utils.getExternalStorageDirectory());
		if(!folder.exists()){
			folder.mkdirs();
		}
		final File toFile = new File(folder + File.separator + d.getFileName());
		final File fromFile = FileDownloader.getFileFromCache(getContext(), key);
		// A null cache file marks the key failed and moves on without changing mErrorCode.
		if(fromFile == null){
			// key invalid error or unknown error. next file try.
			addFailList(key);
			mCurrentDownloadPosition ++;
			downloadNextFile();
			return;
		}
		// When the disk-cache file is missing, the image-cache copy is moved onto its path, so the
		// exists check below can succeed.
		if(!fromFile.exists()){
			/*
			 * move the image from ImageCache onto the DiskCache file
			 */
			File tmpFile = ImageFetcher.createFileFromImageCache(getContext(), key);
			if(tmpFile != null && tmpFile.exists()){
				tmpFile.renameTo(fromFile);
				tmpFile.delete();
			}
		}
		if( fromFile.exists() ){
			// exist in DiskCache. update progress 100%
			updateProgress(100);
			// The copy runs off the main thread, and onPostExecute resumes the chain on the main
			// thread unless the dialog was cancelled in the meantime.
			new AsyncTask<File, Void, Integer>(){
				@Override
				protected Integer doInBackground(File... params) {
					File fromFile = params[0];
					File toFile = params[1];
					return saveFile(fromFile, toFile);
				}
				@Override
				protected void onPostExecute(Integer errorCode) {
					if(mDismissed)return;
					checkSaveResult(key, errorCode);
					// The memory message is shown here right away and again at the end if -4 is
					// still the recorded error.
					if(errorCode == -4){
						Toast.makeText(getContext(), getContext().getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
					}
					mCurrentDownloadPosition ++;
					downloadNextFile();
				}
			}.execute(fromFile, toFile);
		}else{
			// check image from ImageCache(internal storage)
			if(ImageFetcher.existFileFromImageCache(getContext(), key)){
				// exist in ImageCache(internal storage). update progress 100%
				updateProgress(100);
				File tmpFile = ImageFetcher.createFileFromImageCache(getContext(), key);
				if(tmpFile != null && tmpFile.exists()){
					tmpFile.renameTo(fromFile);
					tmpFile.delete();
					// This copy runs synchronously on the calling thread, and any result other
					// than -1, including -3, counts as a failure here.
					int errCode = saveFile(fromFile, toFile);
					if(errCode != -1){
						addFailList(key);
					}
				}else{
					addFailList(key);
				}
				
				// callback. next. don't need thread.
				mCurrentDownloadPosition ++;
				downloadNextFile();
			}else{
				// download from S3 and save to external storage(memory card or phone memory)
				if(Global.isNetworkAvailable(getContext())){
					// network avaliable
					fileDownloader = new FileDownloader(getContext(), new FileDownloader.IOnFileDownLoaderCallback() {
						@Override
						public void onError(int errorCode) {
							if(mDismissed)return;
							// callback. next. don't need thread.
							mErrorCode = errorCode;
							addFailList(key);
							mCurrentDownloadPosition ++;
							downloadNextFile();
						}
						@Override
						public void onComplete(String path) {
							if(mDismissed)return;
							// A null path moves on without adding the key to mFailList.
							if(path != null){
								// update progress 100%
								updateProgress(100);
								
								// move to destFolder.
								new AsyncTask<File, Void, Integer>(){
									@Override
									protected Integer doInBackground(File... params) {
										File fromFile = params[0];
										File toFile = params[1];
										return saveFile(fromFile, toFile);
									}
									@Override
									protected void onPostExecute(Integer errorCode) {
										if(mDismissed)return;
										checkSaveResult(key, errorCode);
										// callback. next. don't need thread.
										mCurrentDownloadPosition ++;
										downloadNextFile();
									}
								}.execute(fromFile, toFile);
							}else{
								// cannot download.
								// error
								// callback. next. don't need thread.
								mCurrentDownloadPosition ++;
								downloadNextFile();
							}
						}
						@Override
						public void onProgress(float progress) {
							// The fraction is scaled and truncated, so 0.429 is shown as 42.
							updateProgress( (int)(progress*100) );
						}
						@Override
						public void onCancelled() {
							
						}
					});
					fileDownloader.execute(key);
				}else{
					// network unavailable. toast message and close.
					Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					// Without a network, any earlier downloader is cancelled, the current and
					// remaining keys are marked failed, and the dialog closes through
					// onDownloadCanceled rather than onDownloadError.
					if(fileDownloader != null){
						fileDownloader.cancel(true);
					}
					if(mDownloadContentList.size() > mCurrentDownloadPosition){
						for(int i=mCurrentDownloadPosition; i<mDownloadContentList.size(); i++){
							addFailList(mDownloadContentList.get(i).getMediaKey());
						}
					}
					if(mCallback != null){
						mCallback.onDownloadCanceled(mFailList);
					}
					dismissWithAnimation(true);
					return;
				}
			}
		}
	}
	/**
	 * Same flow as downloadImageFile, except an expired key does not set mErrorCode, a null cache
	 * file is not added to mFailList, there is no image-cache fallback, and a completed download
	 * does not set progress to 100.
	 */
	void downloadVideoFile(final DownloadContentStruct d){
		final String key = d.getMediaKey();
		if("expired".equals(key)){
			// invalid key.
			// callback. next. don't need thread.
			addFailList(key);
			mCurrentDownloadPosition ++;
			downloadNextFile();
			return;
		}
		// find cached file.
		final File fromFile = FileDownloader.getFileFromCache(getContext(), key);
		final File toFile = new File(Utils.getExternalStorageDirectory() + File.separator + d.getFileName());
		if(fromFile == null){
			// key invalid error or unknown error. next file try.
			// callback. next. don't need thread.
			mCurrentDownloadPosition ++;
			downloadNextFile();
			return;
		}
		if( fromFile.exists() ){
			updateProgress(100);
			// copy to external folder
			new AsyncTask<File, Void, Integer>(){
				@Override
				protected Integer doInBackground(File... params) {
					File internalFile = params[0];
					File externalFile = params[1];
					return saveFile(internalFile, externalFile);
				}
				@Override
				protected void onPostExecute(Integer errorCode) {
					if(mDismissed)return;
					checkSaveResult(key, errorCode);
					mCurrentDownloadPosition ++;
					// continue to next file.
					downloadNextFile();
				}
			}.execute(fromFile, toFile);
		}else{
			if(Global.isNetworkAvailable(getContext())){
				fileDownloader = new FileDownloader(getContext(), new FileDownloader.IOnFileDownLoaderCallback() {
					@Override
					public void onError(int errorCode) {
						if(mDismissed)return;
						addFailList(key);
						mErrorCode = errorCode;
						mCurrentDownloadPosition ++;
						downloadNextFile();
					}
					@Override
					public void onComplete(String path) {
						if(mDismissed)return;
						if(path != null){
							// copy to external folder.
							new AsyncTask<File, Void, Integer>(){
								@Override
								protected Integer doInBackground(File... params) {
									File internalFile = params[0];
									File externalFile = params[1];
									return saveFile(internalFile, externalFile);
								}
								@Override
								protected void onPostExecute(Integer errorCode) {
									if(mDismissed)return;
									checkSaveResult(key, errorCode);
									mCurrentDownloadPosition ++;
									// continue to next file.
									downloadNextFile();
								}
							}.execute(fromFile, toFile);
						}else{
							// error
							// callback.
							// next. don't need thread.
							mCurrentDownloadPosition ++;
							downloadNextFile();
						}
					}
					@Override
					public void onProgress(float progress) {
						updateProgress(  (int)(progress * 100) );
					}
					@Override
					public void onCancelled() {
						
					}});
				fileDownloader.execute(key);
			}else{
				// network unavailable. toast message and close.
				Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				if(fileDownloader != null){
					fileDownloader.cancel(true);
				}
				if(mDownloadContentList.size() > mCurrentDownloadPosition){
					for(int i=mCurrentDownloadPosition; i<mDownloadContentList.size(); i++){
						addFailList(mDownloadContentList.get(i).getMediaKey());
					}
				}
				if(mCallback != null){
					mCallback.onDownloadCanceled(mFailList);
				}
				dismissWithAnimation(true);
				return;
			}
		}
	}
	/**
	 * a copy that failed (not an equal file already there, not saving turned off) marks its key failed.
	 */
	private void checkSaveResult(String key, int errorCode){
		// -1 (an equal-sized file is already there) and -3 (saving disabled) count as success; any
		// other code is stored and marks the key failed.
		if(errorCode != -1 && errorCode != -3){
			mErrorCode = errorCode;
			addFailList(key);
		}
	}
	/**
	 * copies fromFile to toFile.
	 * @return -3: saving to external storage is disabled | -1: if exist file sizes are match. so need not copy | otherwise the result of ImageUtils.CopyFile.
	 */
	int saveFile(File fromFile, File toFile){
		// Called from AsyncTask workers and, for the image-cache branch, on the main thread, so it
		// only touches the two files and the flag.
		if(mDisableSaveToExternalStorage){
			return -3;
		}
		if(toFile!=null && toFile.exists()){
			// Equal lengths are taken to mean the same file: an existing 2048-byte target and a
			// 2048-byte source return -1 without copying.
			if(fromFile.length() == toFile.length()){
				return -1;
			}
		}
		return ImageUtils.CopyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath());
	}
	/**
	 * if mDownloadContentList has more than one item, show idx/list.size(ex:1/2). otherwise percent.
	 */
	private void updateProgress(int percent){
		if(mDismissed)return;
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(percent);
		// With five items, the third shows "3 / 5", since the position is zero-based; a single
		// item shows the percent, such as "42%".
		if(mDownloadContentList.size() > 1){
			mProgressPercent.setText( String.valueOf(mCurrentDownloadPosition + 1) + " / " + mDownloadContentList.size() );
		}else{
			mProgressPercent.setText(percent + "%");
		}
	}
	/**
	 * Per-item state; fileName is assigned in downloadNextFile just before the item is processed,
	 * and is read again later to build the media-scanner paths.
	 */
	private class DownloadContentStruct{
		public final static int MEDIA_IMAGE = 0;
		public final static int MEDIA_VIDEO = 1;
		// key
		private String mediaKey;
		// media type. video|image
		private int mediaType = 0;
		// file name for save to external storage
		private String fileName;
		public int getMediaType() {
			return mediaType;
		}
		public void setMediaType(int mediaType) {
			this.mediaType = mediaType;
		}
		public String getMediaKey() {
			return mediaKey;
		}
		public void setMediaKey(String mediaKey) {
			this.mediaKey = mediaKey;
		}
		public String getFileName() {
			return fileName;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		public DownloadContentStruct(){
			mediaType = MEDIA_IMAGE;
			mediaKey = null;
			fileName = null;
		}
	}
	/**
	 * Creates the list on first use, so mFailList stays null until a key fails.
	 */
	private void addFailList(String key){
		if(mFailList == null){
			mFailList = new ArrayList<String>();
		}
		mFailList.add(key);
	}
	@Override
	public void onBackPressed() {
		// The Dialog superclass cancels and dismisses the dialog first, then onCancle notifies the
		// listener; its own dismiss call comes after the dialog is already closed.
		super.onBackPressed();
		onCancle();
	}
	/**
	 * Setting mDismissed first makes pending downloads, copies and animations stop at their guard
	 * checks; the listener then receives the current and remaining keys as failed.
	 */
	void onCancle(){
		if(mDismissed)return;
		mDismissed = true;
		
		if(fileDownloader != null){
			fileDownloader.cancel(true);
		}
		if(mDownloadContentList.size() > mCurrentDownloadPosition){
			for(int i=mCurrentDownloadPosition; i<mDownloadContentList.size(); i++){
				addFailList(mDownloadContentList.get(i).getMediaKey());
			}
		}
		// close..
		if(mCallback != null){
			mCallback.onDownloadCanceled(mFailList);
		}
		Toast.makeText(getContext(), getContext().getString(R.string.dontalk_file_save_cancel_toast_message), Toast.LENGTH_SHORT).show();
		
		// call mediascannerclient. because saved file maybe.
		ArrayList<String> pathList = new ArrayList<String>();
		// Only items before the current position are scanned, skipping expired keys but not other
		// failed keys, since a file may already have been written.
		for(int i=0; i<mCurrentDownloadPosition; i++){
			if(mDownloadContentList.size() > i){
				DownloadContentStruct d = mDownloadContentList.get(i);
				if("expired".equals( d.getMediaKey() )){
				}else{
					String fileName = d.getFileName();
					pathList.add(Utils.getExternalStorageDirectory() + File.separator + fileName);
				}
			}
		}
		String[] path = pathList.toArray(new String[pathList.size()]);
		MediaScannerConnection.scanFile(getContext(), path, null, null);
			
		
		dismiss();
	}
}

/*
 * Downloads emoticon packages inside a dialog and shows the progress. DontalkStoreService is asked
 * for a package's info, and the package zip is then streamed on an AsyncTask to a temp file in the
 * disk-cache "Emoticon" folder, unzipped there and deleted. Each step reports to an
 * IOnDownloadListener and updates the message and the progress bar. With a list of ids,
 * downloadComplete calls downloadPackageInfo again until the list is empty. The flags isCancelled,
 * mDetatched and mDismissed stop late callbacks after a cancel, detach or dismiss. Static helpers
 * separately fetch single package items, sharing one task per item id, and a package's default
 * image.
 */
package com.melrevik.dontalk2.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.PackageInfo;
import com.melrevik.dontalk2.domains.PackageItemInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmoticonPackageDownloader extends DialogFragment {
	public static final String EMOTICON_FOLDER = "Emoticon";
	public static final String EMOTICON_DEFAULT_FOLDER = "Emoticon_default";
	/**
	 * Fixed name of the zip that downloadPackage writes and upZip reads; the same name is used for
	 * every package.
	 */
	private static final String EMOTICON_TEMP_ZIP_FILE = "emo_temp.zip";
	/**
	 * Suffix for an item's partial file; downloadPackageItem writes to name plus this suffix and
	 * renames the file only after the whole body has been read.
	 */
	private static final String EMOTICON_ITEM_TEMP_TAIL = ".$$$";
	private static final String TAG = "EmoticonPackageDownloader";
	
	/**
	 * onDownloadFailed gets "canceled", an exception message or toString, an HTTP status text, or
	 * null; onDownloadAreadyInstalled fires when the single id is already in the available list.
	 */
	public interface IOnDownloadListener {
		public void onDownloadStart();
		public void onDownloadComplete(String packageId);
		public void onDownloadFailed(String error);
		public void onDownloadAreadyInstalled(EmoticonPackageDownloader downloader);
	}
	
	/**
	 * Several of these can be queued on one shared item task and are all told the outcome.
	 */
	public interface IOnPackageItemDownload {
		public void onSuccess();
		public void onFailure();
	}
	
	/**
	 * Single-package mode; when non-null it takes precedence over mPackageIDList, which is
	 * consumed from the front.
	 */
	private String mPackageID;
	private ArrayList<String> mPackageIDList;
	/**
	 * Id most recently taken from the list, kept so clickCancel and downloadPackageInfo can remove
	 * its stored info.
	 */
	private String mCurrentPackageId;
	private IOnDownloadListener mDownloadCallback;
	
	/**
	 * Original list size, kept because the list shrinks as ids are taken; with 3 ids, after the
	 * first is taken the size is 2 and the label shows 3 - 2 = "1 / 3".
	 */
	private int mPackageIdListCount;
	/**
	 * When true, onViewCreated refreshes the user's packages before starting any download.
	 */
	private boolean mNeedAvailablePackageUpdate = false;
	
	/**
	 * Task for the package zip now downloading; it is set to null after a successful completion,
	 * and clickCancel cancels it.
	 */
	private AsyncTask<String, Integer, String> mDownloadTask = null;
	
	TextView mMessage;
	ProgressBar mProgressBar;
	
	/**
	 * The listener is not part of the saved state, so after recreation through this constructor
	 * mDownloadCallback stays null; each use checks for that.
	 */
	public EmoticonPackageDownloader()
	{
		super();
		
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DontalkDialogTheme);
	}
	
	public EmoticonPackageDownloader(Context context, String packageId, IOnDownloadListener downloadCallback)
	{
		super();
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DontalkDialogTheme);
		
		mPackageID = packageId;
		mDownloadCallback = downloadCallback;
	}
	
	/**
	 * Multi-package mode: the array is copied into a list that downloadPackageInfo consumes one id
	 * at a time.
	 */
	public EmoticonPackageDownloader(Context context, String[] packageId, IOnDownloadListener downloadCallback)
	{
		super();
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DontalkDialogTheme);
		
		mPackageIDList = new ArrayList<String>();
		for (int i=0; i<packageId.length; i++)
			mPackageIDList.add(packageId[i]);
		mPackageIdListCount = mPackageIDList.size();
		
		mDownloadCallback = downloadCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");
		
		// Restores the ids saved by onSaveInstanceState after recreation.
		if (savedInstanceState != null) {
			mPackageID = savedInstanceState.getString("packageId");
			mPackageIDList = savedInstanceState.getStringArrayList("packageIdList");
			mPackageIdListCount = savedInstanceState.getInt("packageIdListCount");
			
			Log.e(TAG, "onCreateView(), saved packaged id is " + mPackageID);
		}
		
		// If the single package is already available, no download happens: the listener is called
		// on a later main-loop turn, after this method has returned, and a bare placeholder View
		// is returned.
		if (mPackageID != null) {
			if (DontalkStoreService.inst().getAvailablePackageIdList(getActivity()).contains(mPackageID)) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (mDownloadCallback != null)
							mDownloadCallback.onDownloadAreadyInstalled(EmoticonPackageDownloader.this);
					}
				});
				return new View(getActivity());
			}
		}
		
		View view = inflater.inflate(R.layout.dontalk_emoticon_download_dialog, container, false);
		
		Log.e(TAG, "onCreateView(), create view is " + view);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.e(TAG, "onViewCreated()");
		
		if (getActivity() == null) {
			clickCancel();
			return;
		}
		
		Log.e(TAG, "onViewCreated(), mPackageID is " + mPackageID);
		
		if (mPackageID != null) {
			// The placeholder View from onCreateView has none of the widgets below, so the lookups
			// must not run for it.
			if (DontalkStoreService.inst().getAvailablePackageIdList(getActivity()).contains(mPackageID)) {
				return;
			}
		}
		
		mMessage = (TextView)getView().findViewById(R.id.tv_dontalk_emoticon_download_message);
		mMessage.setText(getString(R.string.dontalk_emoticon_download_ready_message));
		
		mProgressBar = (ProgressBar)getView().findViewById(R.id.dontalk_emoticon_download_progress);
		
		{
			TextView cancel = (TextView)getView().findViewById(R.id.tv_dontalk_emoticon_download_button);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickCancel();
				}
			});
		}
		
		Log.e(TAG, "onViewCreated(), mNeedAvailablePackageUpdate is " + mNeedAvailablePackageUpdate);
		
		// The package list is refreshed first; after that, a single id must have available info or
		// the dialog closes, and a callback that arrives after detach is ignored.
		if (mNeedAvailablePackageUpdate == true) {
			DontalkStoreService.inst().updateUserEmoticonPackage(getActivity(), new Global.Response() {
				public void onSuccess() {
					if (mDetatched)
						return;
					
					if (mPackageID != null) {
						PackageInfo info = DontalkStoreService.inst().getAvailablePackageInfoById(getActivity(), mPackageID);
						if (info == null) {
							dismiss();
							return;
						}
					}
					
					downloadPackageInfo();
				}
				
				public void onFail() {
					dismiss();
				}
			});
		} else {
			downloadPackageInfo();
		}
		
		Log.e(TAG, "onViewCreated(), end");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("packageId", mPackageID);
		outState.putStringArrayList("packageIdList", mPackageIDList);
		outState.putInt("packageIdListCount", mPackageIdListCount);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mDetatched = true;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDetatched = false;
	}
	
	public void setNeedAvailablePackageUpdate(boolean need) {
		mNeedAvailablePackageUpdate = need;
	}
	
	/**
	 * Reports "canceled", interrupts the zip task, removes the stored info of the single or
	 * current package, and sets isCancelled so that later callbacks clean up instead of
	 * continuing.
	 */
	private void clickCancel() {
		Log.e(TAG, "clickCancel()");
		
		if (mDownloadCallback != null)
			mDownloadCallback.onDownloadFailed("canceled");
		
		if (mDownloadTask != null && mDownloadTask.isCancelled() == false)
			mDownloadTask.cancel(true);
		
		if (mPackageID != null) {
			DontalkStoreService.inst().removePackageInfoByID(getActivity(), mPackageID, false);
		}
		
		if (mCurrentPackageId != null) {
			DontalkStoreService.inst().removePackageInfoByID(getActivity(), mCurrentPackageId, false);
		}
		
		isCancelled = true;
		
		dismiss();
	}
	
	private void clickOk() {
		dismiss();
	}
	
	DialogInterface.OnDismissListener mDismissListener;
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDismissListener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mDismissed = true;
		
		if (mDismissListener != null)
			mDismissListener.onDismiss(dialog);
	}
	
	/**
	 * Runs on the main thread from onProgressUpdate and downloadComplete; the size text appears
	 * only once the server reported a length (getContentLength is -1 when unknown).
	 */
	private void updateProgress(int progress) {
		if (mDetatched)
			return;
		
		// 패키지 전체용량을 알게 되면 갱신한다.
		if (mFileTotalSize > 0) {
			if (mPackageID != null) {
				mMessage.setText(String.format(getString(R.string.dontalk_emoticon_download_progress_message_format), Utils.humanReadableByteCount(mFileTotalSize, true)));
			} else {
				String count = String.valueOf(mPackageIdListCount - mPackageIDList.size()) + " / " + String.valueOf(mPackageIdListCount) + " ";
				mMessage.setText(count + String.format(getString(R.string.dontalk_emoticon_download_progress_message_multi_format), Utils.humanReadableByteCount(mFileTotalSize, true)));
			}
		}
		
		// At 100 the bar is hidden only for a single package or after the last list entry, so it
		// stays visible between packages in multi mode.
		if (progress < 100) {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setMax(100);
			mProgressBar.setProgress(progress);
		} else {
			if (mPackageID != null || mPackageIDList.size() <= 0) {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fragment-level cancel flag; inside the anonymous tasks a bare isCancelled reads this field,
	 * while isCancelled() is the AsyncTask's own state.
	 */
	boolean isCancelled = false;
	
	/**
	 * A null result means success, anything else is an error text; a failure with a listener set
	 * stops the run, so the ids left in a list are not fetched.
	 */
	public void downloadComplete(String result, String packageId) {
		if (isCancelled) {
			DontalkStoreService.inst().removePackageInfoByID(getActivity(), packageId, false);
			return;
		}
		
		if (mDetatched)
			return;
		
		if (mDownloadTask != null && mDownloadTask.isCancelled() == false) {
			if (mDownloadCallback != null) {
				if (result != null) {
					mDownloadCallback.onDownloadFailed(result);
					
					setStateToFail();
					
					DontalkStoreService.inst().removePackageInfoByID(getActivity(), packageId, false);
					
					return;
				} else {
					mDownloadCallback.onDownloadComplete(packageId);
				}
			}
			
			mDownloadTask = null;
		}
		
		updateProgress(100);
		
		// Once a single package or the whole list is done, the button turns into OK; otherwise the
		// next id is started, and the user's package list is refreshed after each package.
		if (mPackageID != null || mPackageIDList.size() <= 0) {
			// 패키지 하나만 다운받는 경우 혹은 다 받은 경우에는 완료 메시지를 표시한다.
			mMessage.setText(getString(R.string.dontalk_emoticon_download_complete_message));
			
			TextView cancel = (TextView) getView().findViewById(R.id.tv_dontalk_emoticon_download_button);
			cancel.setText(getString(R.string.ok));
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOk();
				}
			});
		} else {
			// 멀티 패키지 받는 경우에 한 개가 완료가 되었지만, 아직 남은 경우 다음 패키지를 다운로드 받는다.
			downloadPackageInfo();
		}
		
		DontalkStoreService.inst().updateUserEmoticonPackage(getActivity(), null);
	}
	
	private int mFileTotalSize = 0;
	private boolean mDetatched = false;
	private boolean mDismissed = false;
	
	private void setStateToFail() {
		// Returns when the view is already gone, since the widgets below belong to it.
		if (getView() == null)
			return;
		
		mProgressBar.setVisibility(View.GONE);
		mMessage.setText(getString(R.string.dontalk_emoticon_download_failure_message));
		
		TextView cancel = (TextView)getView().findViewById(R.id.tv_dontalk_emoticon_download_button);
		cancel.setText(getString(R.string.ok));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOk();
			}
		});
	}
	
	/**
	 * Picks the next id (the single id, or the head of the list), unless a cancel already
	 * happened, in which case it only removes the stored info.
	 */
	private void downloadPackageInfo() {
		Log.e(TAG, "downloadPackageInfo()");
		
		if (isCancelled) {
			
			if (mPackageID != null) {
				DontalkStoreService.inst().removePackageInfoByID(getActivity(), mPackageID, false);
			}
			
			if (mCurrentPackageId != null) {
				DontalkStoreService.inst().removePackageInfoByID(getActivity(), mCurrentPackageId, false);
			}
			
			return;
		}
		
		String packageId = null;
		mCurrentPackageId = null;
		
		if (mPackageID != null) {
			packageId = mPackageID;
		} else {
			if (mPackageIDList != null && mPackageIDList.size() > 0) {
				packageId = mPackageIDList.remove(0);
				mCurrentPackageId = packageId;
			}
		}
		
		// On success the info is recorded before the zip download, and later cancel or failure
		// paths remove it again by package id.
		DontalkStoreService.inst().requestGetPackageInfo(getActivity(), packageId
												, new DontalkStoreService.IOnGetPackageInfo() {
			@Override
			public void onSuccess(PackageInfo info, String packageId) {
				if (isCancelled)
					return;
				
				if (mDismissed)
					return;
				
				DontalkStoreService.inst().updateDownloadedPackageInfo(getActivity(), info, packageId);
				
				downloadPackage(info);
			}
			
			@Override
			public void onFailure(Throwable e) {
				if (mDismissed)
					return;
				
				if (mDownloadCallback != null) {
					if (e != null)
						mDownloadCallback.onDownloadFailed(e.getMessage());
					else
						mDownloadCallback.onDownloadFailed(null);
				}
				
				setStateToFail();
			}
		});
	}
	
	/**
	 * The listener's onDownloadStart fires once per package, including each package of a list.
	 */
	private void downloadPackage(final PackageInfo info) {
		if (mDownloadCallback != null) {
			mDownloadCallback.onDownloadStart();
		}
		
		mMessage.setText(getString(R.string.dontalk_emoticon_download_progress_message));
		
		// The background step streams the URL into the temp zip, unzips it and deletes it; it
		// returns null on success or cancel, otherwise an error text.
		mDownloadTask = new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... sUrl) {
		        InputStream input = null;
		        OutputStream output = null;
		        HttpURLConnection connection = null;
		        try {
		            URL url = new URL(sUrl[0]);
		            connection = (HttpURLConnection) url.openConnection();
		            connection.connect();

		            // expect HTTP 200 OK, so we don't mistakenly save error report
		            // instead of the file
		            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		                return "Server returned HTTP " + connection.getResponseCode()
		                        + " " + connection.getResponseMessage();
		            }

		            // this will be useful to display download percentage
		            // might be -1: server did not report the length
		            int fileLength = connection.getContentLength();
		            // Written on the background thread and read by updateProgress on the main
		            // thread; -1 when the server gave no length.
		            mFileTotalSize = fileLength;

		            // download the file
		            input = connection.getInputStream();
		            output = new FileOutputStream(getTempFilename(getActivity()));

		            byte data[] = new byte[4096];
		            long total = 0;
		            int count;
		            while ((count = input.read(data)) != -1) {
		                // allow canceling with back button
		                if (isCancelled() | isCancelled)
		                {
		                	try {
			                    if (output != null)
			                        output.close();
			                    if (input != null)
			                        input.close();
		                    } catch (IOException ignored) {
		                    }
		                	
		                    if (connection != null)
		                        connection.disconnect();
		                	
		                    return null;
		                }
		                
		                total += count;
		                
		                // publishing the progress....
		                if (fileLength > 0) { // only if total length is known
		                	// total is a long, so total * 100 cannot overflow an int first; 8192
		                	// of 16384 bytes gives 50, and a 0 percent step is not published.
		                	int progress = (int) (total * 100 / fileLength);
		                	if (progress != 0)
		                		publishProgress(progress);
		                }
		                
		                output.write(data, 0, count);
		            }
		            
		            upZip();
		            removeZipFile();
		        } catch (Exception e) {
		            return e.toString();
		        } finally {
		            try {
		                if (output != null)
		                    output.close();
		                if (input != null)
		                    input.close();
		            } catch (IOException ignored) {
		            }

		            if (connection != null)
		                connection.disconnect();
		        }
		        return null;
		    }
			
			// Extracts each entry into the Emoticon folder that also holds the zip, overwriting
			// existing files; any error is rethrown unchecked and becomes the error text through
			// doInBackground's catch.
			private void upZip(){
				File toDir = null;
				try {
					String diskCachePath = ImageFetcher.getDiskCachepath(getActivity());
					
					toDir = new File(diskCachePath, EMOTICON_FOLDER);
					if(!toDir.isDirectory())
						toDir.mkdirs();

					String toDirCanonical = toDir.getCanonicalPath();

					ZipInputStream zis = new ZipInputStream(new FileInputStream(toDir.getAbsolutePath() + "/" + EMOTICON_TEMP_ZIP_FILE));
					try {
						ZipEntry ze;
						while((ze = zis.getNextEntry()) != null){
							// Entries whose canonical path leaves the folder are skipped; the
							// separator matters, since "/c/Emoticon_default/x" starts with
							// "/c/Emoticon" but not with "/c/Emoticon/".
							String filename = toDir.getPath() + "/" + ze.getName();
							String entryCanonical = new File(filename).getCanonicalPath();
							if (!entryCanonical.equals(toDirCanonical)
									&& !entryCanonical.startsWith(toDirCanonical + File.separator)) {
								zis.closeEntry();
								continue;
							}
							if ( ze.isDirectory() ) {
								File fmd = new File(filename);
								if (!fmd.isDirectory())
									fmd.mkdirs();
								continue;
							}
							FileOutputStream fout = new FileOutputStream( filename, false );
							try {
								byte[] buf = new byte[1024];
								int len;
								while((len = zis.read(buf)) != -1) {
									fout.write(buf, 0, len);
								}
								zis.closeEntry();
							} finally {
								fout.close();
							}
						}
					} finally {
						zis.close();
					}
				} catch(Exception e){
					throw new RuntimeException(e);
				}
			}
			
			private void removeZipFile() {
				File zipFile = new File(getTempFilename(getActivity()));
				if (zipFile != null)
					zipFile.delete();
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
				updateProgress(progress[0]);
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (isCancelled) {
					DontalkStoreService.inst().removePackageInfoByID(getActivity(), info.getPackageId(), false);
				} else if (!isCancelled()) {
					downloadComplete(result, info.getPackageId());
				}
			}
		};
		
		// From Honeycomb on, a plain execute runs tasks one at a time, so the thread pool lets
		// this download run beside other AsyncTasks.
		if (Utils.hasHoneycomb())
			mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info.getDownloadUrl());
		else
			mDownloadTask.execute(info.getDownloadUrl());
	}
	
	/**
	 * Item id to its running task, and task to the callbacks waiting on it; onPostExecute removes
	 * both entries together.
	 */
	static HashMap<String, AsyncTask<String, Integer, String>> sHashMapDownloadPackageItem = new HashMap<String, AsyncTask<String, Integer, String>>();
	static HashMap<AsyncTask<String, Integer, String>, ArrayList<IOnPackageItemDownload>> sHashMapDownloadPackageItemCallback = new HashMap<AsyncTask<String, Integer, String>, ArrayList<IOnPackageItemDownload>>();
	
	public static boolean isDownloadingPackageItem(String itemId)
	{
		if (sHashMapDownloadPackageItem.containsKey(itemId))
			return true;
		
		return false;
	}
	
	public static void downloadPackageItem(final Context context, final PackageItemInfo item, final IOnPackageItemDownload callback)
	{
		// A request for an item already downloading only adds its callback to the running task; a
		// task id with no callback list is treated as stale and dropped.
		if (sHashMapDownloadPackageItem.containsKey(item.getItemId()) == true)
		{
			AsyncTask<String, Integer, String> task = sHashMapDownloadPackageItem.get(item.getItemId());
			
			if (sHashMapDownloadPackageItemCallback.containsKey(task) == true)
			{
				ArrayList<IOnPackageItemDownload> callbackArray = sHashMapDownloadPackageItemCallback.get(task);
				callbackArray.add(callback);
				return;
			} else {
				sHashMapDownloadPackageItem.remove(item.getItemId());
			}
		}

		String filePath = getItemFilePath(context, item.getItemFileName());
		File itemFile = new File(filePath);
		// An existing zero-length item file is renamed to a ".delete" name so the final path is
		// free for the new download.
		if (itemFile.exists() == true && itemFile.length() == 0)
		{
			itemFile.renameTo(new File(itemFile.getAbsolutePath() + ".delete"));
			itemFile.delete();
		}
		
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			private boolean mItemDownloaded = false;
			
			protected String doInBackground(String... sUrl) {
		        InputStream input = null;
		        OutputStream output = null;
		        HttpURLConnection connection = null;
		        try {
		            URL url = new URL(sUrl[0]);
		            connection = (HttpURLConnection) url.openConnection();
		            connection.connect();

		            // expect HTTP 200 OK, so we don't mistakenly save error report
		            // instead of icon file
		            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		                return "Server returned HTTP " + connection.getResponseCode()
		                        + " " + connection.getResponseMessage();
		            }
		            
		            // this will be useful to display download percentage
		            // might be -1: server did not report the length
		            int fileLength = connection.getContentLength();
		            // A reported length of 0 counts as an error, while -1 (unknown) is allowed and
		            // only suppresses progress.
		            if (fileLength == 0)
		            	return "error";
		            
		            // download the file
		            input = connection.getInputStream();
		            output = new FileOutputStream(getItemTempFilePath(context, item.getItemFileName()));
		            
		            byte data[] = new byte[4096];
		            long total = 0;
		            int count;
		            while ((count = input.read(data)) != -1) {
		                // allow canceling with back button
		                if (isCancelled()){
		                    return null;
		                }
		                total += count;
		                // publishing the progress....
		                if (fileLength > 0) { // only if total length is known
		                	publishProgress((int) (total * 100 / fileLength));
		                }
		                output.write(data, 0, count);
		            }
		            // Set only after the whole body was read; the finally block then renames the
		            // temp file into place, and deletes the temp file in every other case.
		            mItemDownloaded = true;
		        } catch (Exception e) {
		        	return e.toString();
		        } finally {
		            try {
		                if (output != null)
		                    output.close();
		                if (input != null)
		                    input.close();
		            } catch (IOException ignored) {
		            }

		            if (connection != null)
		                connection.disconnect();
		            
		            File icon = new File(getItemTempFilePath(context, item.getItemFileName()));
		            if (icon.exists() == true)
		            {
		            	if (mItemDownloaded)
		            		icon.renameTo(new File(getItemFilePath(context, item.getItemFileName())));
		            	icon.delete();
		            }
		        }
		        return null;
		    }
			
			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread; a null result tells every queued callback onSuccess,
				// anything else onFailure, and removing both map entries lets a later request
				// start a new download.
				ArrayList<IOnPackageItemDownload> callbackArray = sHashMapDownloadPackageItemCallback.get(this);
				if (isCancelled() == false && callbackArray != null) {
					if (result == null) {
						for (IOnPackageItemDownload c : callbackArray)
							c.onSuccess();
					} else {
						for (IOnPackageItemDownload c : callbackArray)
							c.onFailure();
					}
				}
				
				sHashMapDownloadPackageItemCallback.remove(this);
				sHashMapDownloadPackageItem.remove(item.getItemId());
			}
		};

		// onPostExecute is posted to the main thread, so when this method is called on the main
		// thread the map entries put below exist before it reads them.
		if (Utils.hasHoneycomb())
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getDownloadUrl());
		else
			task.execute(item.getDownloadUrl());
		
		sHashMapDownloadPackageItem.put(item.getItemId(), task);
		
		ArrayList<IOnPackageItemDownload> callbackArray = new ArrayList<EmoticonPackageDownloader.IOnPackageItemDownload>();
		callbackArray.add(callback);
		sHashMapDownloadPackageItemCallback.put(task, callbackArray);
	}
	// 임시 다운로드 파일 이름을 리턴
	private static String getTempFilename(Context context){
		String diskCachePath = ImageFetcher.getDiskCachepath(context);
		
		File emoticonDir = new File(diskCachePath, EMOTICON_FOLDER);
		if(!emoticonDir.exists()){
			emoticonDir.mkdirs();
		}
		
		return emoticonDir.getAbsolutePath() + "/" + EMOTICON_TEMP_ZIP_FILE;		
	}
	
	/**
	 * Temp path <cache>/Emoticon/<name>.$$$, which sits beside the final item path from
	 * getItemFilePath.
	 */
	private static String getItemTempFilePath(Context context, String iconFileName)
	{
		String diskCachePath = ImageFetcher.getDiskCachepath(context);
		
		File emoticonDir = new File(diskCachePath, EMOTICON_FOLDER);
		if(!emoticonDir.exists()){
			emoticonDir.mkdirs();
		}
		
		return emoticonDir.getAbsolutePath() + "/" + iconFileName + EMOTICON_ITEM_TEMP_TAIL;		
	}
	
	private static String getItemFilePath(Context context, String iconFileName)
	{
		String diskCachePath = ImageFetcher.getDiskCachepath(context);
		
		File emoticonDir = new File(diskCachePath, EMOTICON_FOLDER);
		if(!emoticonDir.exists()){
			emoticonDir.mkdirs();
		}
		
		return emoticonDir.getAbsolutePath() + "/" + iconFileName;		
	}
	
	/**
	 * Writes straight to the final path <cache>/Emoticon_default/<packageID> with no temp file and
	 * no sharing of tasks; callback may be null.
	 */
	public static void downloadPackageDefaultImage(final Context context, final String packageID, final String imageUrl, final IOnPackageItemDownload callback)
	{
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... sUrl) {
		        InputStream input = null;
		        OutputStream output = null;
		        HttpURLConnection connection = null;
		        try {
		            URL url = new URL(sUrl[0]);
		            connection = (HttpURLConnection) url.openConnection();
		            connection.connect();

		            // expect HTTP 200 OK, so we don't mistakenly save error report
		            // instead of the image file
		            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		                return "Server returned HTTP " + connection.getResponseCode()
		                        + " " + connection.getResponseMessage();
		            }
		            
		            // this will be useful to display download percentage
		            // might be -1: server did not report the length
		            int fileLength = connection.getContentLength();
		            
		            // download the file
		            input = connection.getInputStream();
		            output = new FileOutputStream(getDefaultImageFilePath(context, packageID));
		            
		            byte data[] = new byte[4096];
		            long total = 0;
		            int count;
		            while ((count = input.read(data)) != -1) {
		                // allow canceling with back button
		                if (isCancelled()){
		                    return null;
		                }
		                total += count;
		                // publishing the progress....
		                if (fileLength > 0) { // only if total length is known
		                	publishProgress((int) (total * 100 / fileLength));
		                }
		                output.write(data, 0, count);
		            }
		        } catch (Exception e) {
		        	return e.toString();
		        } finally {
		            try {
		                if (output != null)
		                    output.close();
		                if (input != null)
		                    input.close();
		            } catch (IOException ignored) {
		            }

		            if (connection != null)
		                connection.disconnect();

		        }
		        return null;
		    }
			
			@Override
			protected void onPostExecute(String result) {
				if (isCancelled() == false && callback != null) {
					if (result == null)
						callback.onSuccess();
					else
						callback.onFailure();
				}
			}
		};

		if (Utils.hasHoneycomb())
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
		else
			task.execute(imageUrl);
	}

	/**
	 * Creates the folder if missing; the package id is used as the file name as it stands.
	 */
	private static String getDefaultImageFilePath(Context context, String packageID)
	{
		String diskCachePath = ImageFetcher.getDiskCachepath(context);
		
		File emoticonDir = new File(diskCachePath, EMOTICON_DEFAULT_FOLDER);
		if(!emoticonDir.exists()){
			emoticonDir.mkdirs();
		}
		
		return emoticonDir.getAbsolutePath() + "/" + packageID;		
	}
}

/*
 * Copies a queue of images and videos, identified by key, into external storage one item at a time
 * while a small dialog shows progress, then reports the outcome through a listener. A caller fills
 * the queue with one of the setters before the view is created. onViewCreated then posts the first
 * downloadNextFile. Each item's handler either copies a cached file on a background task or
 * fetches it with FileDownloader and then copies it; when it finishes it advances
 * mCurrentDownloadPosition and calls downloadNextFile again, so items run one after another.
 * Failed keys collect in mFailList and the latest error code in mErrorCode, while mDismissed, set
 * in onDismiss, makes pending callbacks return without touching the view.
 */
package com.melrevik.dontalk2;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ContentsDownloadDialog extends DialogFragment {

	/**
	 * Receives the final result of the queue; exactly one of these is called for a run that
	 * reaches its end or is cancelled.
	 */
	public interface IOnDownloadS3FileListener {
		/**
		 * Returning true makes the dialog dismiss at once; returning false plays the check-icon
		 * animation before dismissing.
		 */
		boolean onDownloadComplete();

		/**
		 * errorCode is the last code stored in mErrorCode and may still be -1 when a failure
		 * recorded no code; failList holds the failed keys, including any "expired" keys.
		 */
		void onDownloadError(int errorCode, ArrayList<String> failList);

		/**
		 * failList holds every key from the current position to the end of the queue, plus any
		 * earlier failures; it stays null if nothing was ever added.
		 */
		void onDownloadCanceled(ArrayList<String> failList);
	}

	private IOnDownloadS3FileListener mCallback;

	public void setOnDownloadS3FileListener(IOnDownloadS3FileListener callback) {
		mCallback = callback;
	}

	/**
	 * One queue entry; fileName stays null until downloadNextFile reaches the entry and assigns
	 * its destination name.
	 */
	private class DownloadContentStruct {
		public static final int MEDIA_IMAGE = 0;
		public static final int MEDIA_VIDEO = 1;
		private int mediaType = MEDIA_IMAGE;
		private String mediaKey = null;
		private String fileName = null;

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
	}

	/**
	 * Each setter replaces the whole queue, so the last setter call wins; it stays null if no
	 * setter ran with non-null input.
	 */
	private ArrayList<DownloadContentStruct> mDownloadContentList;

	// When set, downloaded files are not copied to external storage
	boolean mDisableSaveToExternalStorage = false;
	/**
	 * -1 means no error recorded; -2 is set for expired images, and -4 triggers the low-storage
	 * toast; it is reset to -1 after the final report.
	 */
	int mErrorCode = -1;
	/**
	 * Created lazily by addFailList; a key can appear more than once if several paths add it.
	 */
	ArrayList<String> mFailList = null;

	/**
	 * Only "image" and "video" items are queued, so the queue can be shorter than the input; a
	 * null list leaves the previous queue in place.
	 */
	public void setDownloadTalks(ArrayList<TalkInfo> al) {
		if (al != null) {
			mDownloadContentList = new ArrayList<ContentsDownloadDialog.DownloadContentStruct>();
			for (TalkInfo item : al) {
				DownloadContentStruct ds = new DownloadContentStruct();
				if ("image".equals(item.getType())) {
					ds.setMediaType(DownloadContentStruct.MEDIA_IMAGE);
					ds.setMediaKey(item.getImageUrl());
					mDownloadContentList.add(ds);
				} else if ("video".equals(item.getType())) {
					ds.setMediaType(DownloadContentStruct.MEDIA_VIDEO);
					ds.setMediaKey(item.getVideoUrl());
					mDownloadContentList.add(ds);
				}
			}
		}
	}

	public void setDisableSaveToExternalStorage(boolean disable) {
		mDisableSaveToExternalStorage = disable;
	}

	/**
	 * A null key leaves any existing queue untouched; otherwise the queue becomes this single
	 * video.
	 */
	public void setDownloadVideo(String key) {
		if (key == null) {
			return;
		}

		mDownloadContentList = new ArrayList<ContentsDownloadDialog.DownloadContentStruct>();
		DownloadContentStruct ds = new DownloadContentStruct();
		ds.setMediaType(DownloadContentStruct.MEDIA_VIDEO);
		ds.setMediaKey(key);
		mDownloadContentList.add(ds);
	}

	/**
	 * Same as setDownloadVideo but queues a single image.
	 */
	public void setDownloadImage(String key) {
		if (key == null) {
			return;
		}

		mDownloadContentList = new ArrayList<ContentsDownloadDialog.DownloadContentStruct>();
		DownloadContentStruct ds = new DownloadContentStruct();
		ds.setMediaType(DownloadContentStruct.MEDIA_IMAGE);
		ds.setMediaKey(key);
		mDownloadContentList.add(ds);
	}

	/**
	 * The style must be set before the dialog is created, so it is applied in the constructor.
	 */
	public ContentsDownloadDialog() {
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Transparent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dontalk_small_download_dialog,
				container, false);
		return v;
	}

	/**
	 * Index of the item being processed; every finishing path increments it exactly once before
	 * calling downloadNextFile, so all lower indices are done.
	 */
	int mCurrentDownloadPosition = 0;
	ProgressBar mProgressBar;
	TextView mProgressPercent;
	/**
	 * Set only in onDismiss; async and animation callbacks check it so they stop once the dialog
	 * is gone.
	 */
	boolean mDismissed = false;
	/**
	 * The most recently started downloader, kept so the cancel paths can stop an active transfer.
	 */
	FileDownloader fileDownloader;

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProgressBar = (ProgressBar) getView().findViewById(
				R.id.progress_dontalk_small_download_dialog_progressbar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressPercent = (TextView) getView().findViewById(
				R.id.tv_dontalk_small_download_dialog_percent);
		final View progressbutton = getView().findViewById(
				R.id.view_dontalk_small_download_dialog_button);
		// The progress view doubles as a cancel button.
		progressbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDismissed) {
					return;
				}

				if (fileDownloader != null) {
					fileDownloader.cancel(true);
				}

				// The item in progress and all items after it are reported as failed.
				if (mDownloadContentList.size() > mCurrentDownloadPosition) {
					for (int position = mCurrentDownloadPosition; position < mDownloadContentList
							.size(); position++) {
						addFailList(mDownloadContentList.get(position)
								.getMediaKey());
					}
				}

				if (mCallback != null) {
					mCallback.onDownloadCanceled(mFailList);
				}
				Toast.makeText(
						getActivity(),
						getActivity().getString(
								R.string.dontalk_file_save_cancel_toast_message),
						Toast.LENGTH_SHORT).show();
				// Only items before the current position have had a chance to be written, so only
				// their paths are scanned; expired keys are skipped because nothing was saved for
				// them. With three items and position 1, only item 0's path is passed.
				ArrayList<String> fileList = new ArrayList<String>();
				for (int i = 0; i < mCurrentDownloadPosition; i++) {
					if (mDownloadContentList.size() > i) {
						DownloadContentStruct ds = mDownloadContentList.get(i);
						if (!"expired".equals(ds.getMediaKey())) {
							String fileName = ds.getFileName();
							fileList.add(Utils.getExternalStorageDirectory()
									+ File.separator + fileName);
						}
					}
				}

				// Asks the system media scanner to index the saved files so gallery apps can see
				// them.
				MediaScannerConnection.scanFile(getActivity(), fileList.toArray(new String[fileList.size()]), null,
						null);
				// true selects the short disappear animation without the check icon.
				dismissWithAnimation(true);
			}
		});
		// Posting to a Handler created on the main thread runs the first download in a later
		// message, after view setup has returned.
		if (mDownloadContentList != null && mDownloadContentList.size() > 0) {
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					downloadNextFile();
				}
			});
		} else {
			// An empty or missing queue closes the dialog without calling the listener.
			dismissWithAnimation(true);
		}
	}

	/**
	 * Resets the bar and detaches the button listener so cancel cannot fire during the closing
	 * animation. The success path chains icon fade-out, a swap to the check drawable, fade-in,
	 * then body disappear before dismissing; the cancel path plays only the body disappear. Each
	 * stage re-checks mDismissed because the dialog may already have been dismissed mid-animation.
	 */
	void dismissWithAnimation(boolean isCanceled) {
		if (mDismissed) {
			return;
		}
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		getView().findViewById(R.id.view_dontalk_small_download_dialog_button)
				.setOnClickListener(null);
		final View completeIcon = getView().findViewById(
				R.id.view_dontalk_small_download_dialog_icon);
		if (!isCanceled) {
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
					R.anim.dontalk_image_fade_out_with_scale);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					if (mDismissed) {
						return;
					}
					completeIcon
							.setBackgroundResource(R.drawable.loading_download_check_icon);
					Animation fadeIn = AnimationUtils.loadAnimation(
							getActivity(),
							R.anim.dontalk_image_fade_in_with_scale);
					fadeIn.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							if (mDismissed) {
								return;
							}
							Animation disappearAnimation = AnimationUtils
									.loadAnimation(getActivity(),
											R.anim.dontalk_box_interpolator_disappear);
							final View bodyView = getView()
									.findViewById(
											R.id.ll_dontalk_small_download_dialog_body);
							disappearAnimation
									.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation arg0) {
										}

										@Override
										public void onAnimationRepeat(
												Animation arg0) {
										}

										@Override
										public void onAnimationEnd(Animation arg0) {
											if (mDismissed) {
												return;
											}
											ContentsDownloadDialog.this
													.dismissAllowingStateLoss();
										}
									});
							bodyView.startAnimation(disappearAnimation);
						}
					});
					completeIcon.startAnimation(fadeIn);

				}
			});
			completeIcon.startAnimation(fadeOut);
		} else {
			Animation disappearAnimation = AnimationUtils.loadAnimation(
					getActivity(), R.anim.dontalk_box_interpolator_disappear);
			final View bodyView = getView().findViewById(
					R.id.ll_dontalk_small_download_dialog_body);
			disappearAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					if (mDismissed) {
						return;
					}
					dismissAllowingStateLoss();
				}
			});
			bodyView.startAnimation(disappearAnimation);
		}
	}

	/**
	 * Advances the queue, or, once the position passes the last item, finishes the run. An image
	 * gets a timestamp name ending in .gif when its key ends in .gif or .GIF, otherwise .jpg; for
	 * example the key "a/b.GIF" at time T gives "T.gif".
	 */
	private void downloadNextFile() {
		if (mDownloadContentList.size() > mCurrentDownloadPosition) {
			updateProgress(0);
			DownloadContentStruct ds = mDownloadContentList
					.get(mCurrentDownloadPosition);
			String key = ds.getMediaKey();
			if (ds.getMediaType() == DownloadContentStruct.MEDIA_IMAGE) {
				if (key.endsWith(".gif") || key.endsWith(".GIF")) {
					ds.setFileName(String
							.valueOf(System.currentTimeMillis()) + ".gif");
				} else {
					ds.setFileName(String
							.valueOf(System.currentTimeMillis()) + ".jpg");
				}
				downloadImageFile(ds);
			} else if (ds.getMediaType() == DownloadContentStruct.MEDIA_VIDEO) {
				// The name defaults to key plus ".mp4" and is replaced by a timestamp plus the
				// key's last dot-separated segment when the key has a dot: "clip.mov" gives
				// "T.mov", while "clip" stays "clip.mp4".
				ds.setFileName(key + ".mp4");
				if (key != null) {
					String arr[] = key.split("\\.");
					if (arr != null && arr.length > 1) {
						ds.setFileName(String.valueOf(System.currentTimeMillis())
								+ "." + arr[arr.length-1]);
					}
				}

				downloadVideoFile(ds);
			}
		} else {
			// Every non-expired item's path is scanned here, including items whose save failed.
			ArrayList<String> fileList = new ArrayList<String>();
			for (int i = 0; i < mDownloadContentList.size(); i++) {
				DownloadContentStruct ds = mDownloadContentList.get(i);
				if (!"expired".equals(ds.getMediaKey())) {
					String fileName = ds.getFileName();
					fileList.add(Utils.getExternalStorageDirectory()
							+ File.separator + fileName);
				}
			}

			MediaScannerConnection.scanFile(getActivity(), fileList.toArray(new String[fileList.size()]), null,
					null);

			// true means dismiss immediately; false means play the completion animation.
			boolean doPostProcessing = true;
			if (mCallback != null) {

				// When any key failed, the error callback runs instead of onDownloadComplete and
				// doPostProcessing stays true, so the dialog closes at once.
				if (mFailList != null && mFailList.size() > 0) {
					if (mErrorCode == -4) {
						Toast.makeText(
								getActivity(),
								getString(R.string.dontalk_no_have_enough_memory),
								Toast.LENGTH_SHORT).show();
					}
					if (mCallback != null) {
						mCallback.onDownloadError(mErrorCode, mFailList);
					}
				} else {
					doPostProcessing = mCallback.onDownloadComplete();
				}
			} else {
				// With no listener, the completion animation always plays.
				doPostProcessing = false;
			}
			mErrorCode = -1;
			if (doPostProcessing) {
				dismissAllowingStateLoss();
			} else {
				dismissWithAnimation(false);
			}
		}
	}

	/**
	 * Looks for a source in order: an "expired" key fails with code -2; next the FileDownloader
	 * cache file; if that is absent, a file in ImageFetcher's cache is moved into its place; a
	 * cached file is then copied off the main thread; otherwise the image is fetched from the
	 * network.
	 */
	void downloadImageFile(DownloadContentStruct ds) {
		final String key = ds.getMediaKey();
		if ("expired".equals(key)) {
			mErrorCode = -2;
			addFailList(key);
			mCurrentDownloadPosition++;
			downloadNextFile();
			return;
		}
		// The destination directory is created before the destination path is built and written.
		File externalStorageDir = new File(Utils.getExternalStorageDirectory());
		if (!externalStorageDir.exists()) {
			externalStorageDir.mkdirs();
		}

		final File toFilePath = new File(externalStorageDir + File.separator
				+ ds.getFileName());

		final File fromFile = FileDownloader.getFileFromCache(getActivity(),
				key);
		// Without a cache location the item fails, and no error code is recorded.
		if (fromFile == null) {
			addFailList(key);
			mCurrentDownloadPosition++;
			downloadNextFile();
			return;
		}
		// Moves an image held by ImageFetcher's cache to the FileDownloader cache path so the copy
		// below can use it.
		if (!fromFile.exists()) {
			File oldFile = ImageFetcher.createFileFromImageCache(getActivity(),
					key);
			if (oldFile != null && oldFile.exists()) {
				oldFile.renameTo(fromFile);
				oldFile.delete();
			}
		}

		// Parameters are passed as (source, destination), matching params[0] and params[1] in
		// doInBackground.
		if (fromFile.exists()) {
			// Nothing needs downloading, so the bar jumps straight to full.
			updateProgress(100);
			new AsyncTask<File, Void, Integer>() {

				@Override
				protected Integer doInBackground(File... params) {
					File fromFile = params[0];
					File toFile = params[1];
					return saveFile(fromFile, toFile);
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (mDismissed) {
						return;
					}
					checkSaveResult(key, result);
					// -4 from the copy shows the low-storage toast for this item as well as
					// recording the failure.
					if (result == -4) {
						Toast.makeText(
								getActivity(),
								getString(R.string.dontalk_no_have_enough_memory),
								Toast.LENGTH_SHORT).show();
					}
					mCurrentDownloadPosition++;
					downloadNextFile();
				}
			}.execute(fromFile, toFilePath);

		} else {
			// Here the copy runs synchronously on the calling thread, and any result other than
			// -1, including -3, adds the key to the fail list without setting mErrorCode.
			if (ImageFetcher.existFileFromImageCache(getActivity(), key)) {
				updateProgress(100);
				File oldFile = ImageFetcher.createFileFromImageCache(
						getActivity(), key);
				if (oldFile != null && oldFile.exists()) {
					oldFile.renameTo(fromFile);
					oldFile.delete();
					int colErrorCode = saveFile(fromFile, toFilePath);
					if (colErrorCode != -1) {
						addFailList(key);
					}
				} else {
					addFailList(key);
				}
				mCurrentDownloadPosition++;
				downloadNextFile();
				return;
			}

			// Without a network the rest of the queue is abandoned, the same way the cancel button
			// abandons it.
			boolean isNetwork = Global.isNetworkAvailable(getActivity());

			if (!isNetwork) {
				Toast.makeText(getActivity(),
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				if (fileDownloader != null) {
					fileDownloader.cancel(true);
				}
				if (mDownloadContentList.size() > mCurrentDownloadPosition) {
					for (int position = mCurrentDownloadPosition; position < mDownloadContentList
							.size(); position++) {
						addFailList(mDownloadContentList.get(position)
								.getMediaKey());
					}
				}

				if (mCallback != null) {
					mCallback.onDownloadCanceled(mFailList);
				}
				dismissWithAnimation(true);
				return;
			}
			// After the fetch completes with a non-null result, the file now in the cache is
			// copied to the destination; a null result skips the item without marking it failed,
			// and onError records the code and the key.
			fileDownloader = new FileDownloader(getActivity(),
					new FileDownloader.IOnFileDownLoaderCallback() {

						@Override
						public void onError(int errorCode) {
							if (mDismissed) {
								return;
							}
							mErrorCode = errorCode;
							addFailList(key);
							mCurrentDownloadPosition++;
							downloadNextFile();
						}

						@Override
						public void onComplete(String result) {
							if (mDismissed) {
								return;
							}

							if (result != null) {
								updateProgress(100);
								new AsyncTask<File, Void, Integer>() {

									@Override
									protected Integer doInBackground(
											File... params) {
										File fromFile = params[0];
										File toFile = params[1];
										return saveFile(fromFile, toFile);
									}

									@Override
									protected void onPostExecute(Integer result) {
										if (mDismissed) {
											return;
										}
										checkSaveResult(key, result);
										mCurrentDownloadPosition++;
										downloadNextFile();
									}
								}.execute(fromFile, toFilePath);
							} else {
								mCurrentDownloadPosition++;
								downloadNextFile();
							}
						}

						@Override
						public void onCancelled() {
						}

						@Override
						public void onProgress(float progress) {
							// The downloader reports a fraction, scaled here to a percent: 0.375
							// becomes 37.
							updateProgress((int) (progress * 100));
						}
					});
			fileDownloader.execute(key);
		}
	}

	/**
	 * Follows the image flow with these differences: expired keys record no error code, there is
	 * no ImageFetcher fallback, a null cache file skips the item without marking it failed, and
	 * the destination directory is not created here.
	 */
	void downloadVideoFile(DownloadContentStruct ds) {
		final String key = ds.getMediaKey();
		if ("expired".equals(key)) {
			addFailList(key);
			mCurrentDownloadPosition++;
			downloadNextFile();
			return;
		}
		final File fromFile = FileDownloader.getFileFromCache(getActivity(),
				key);
		final File toFilePath = new File(Utils.getExternalStorageDirectory()
				+ File.separator + ds.getFileName());
		if (fromFile == null) {
			mCurrentDownloadPosition++;
			downloadNextFile();
			return;
		}
		if (fromFile.exists()) {
			updateProgress(100);
			new AsyncTask<File, Void, Integer>() {

				@Override
				protected Integer doInBackground(File... params) {
					File fromFile = params[0];
					File toFile = params[1];
					return saveFile(fromFile, toFile);
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (mDismissed) {
						return;
					}
					checkSaveResult(key, result);
					mCurrentDownloadPosition++;
					downloadNextFile();
				}
			}.execute(fromFile, toFilePath);
		} else {
			boolean isNetwork = Global.isNetworkAvailable(getActivity());

			if (!isNetwork) {
				Toast.makeText(getActivity(),
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				if (fileDownloader != null) {
					fileDownloader.cancel(true);
				}
				if (mDownloadContentList.size() > mCurrentDownloadPosition) {
					for (int position = mCurrentDownloadPosition; position < mDownloadContentList
							.size(); position++) {
						addFailList(mDownloadContentList.get(position)
								.getMediaKey());
					}
				}

				if (mCallback != null) {
					mCallback.onDownloadCanceled(mFailList);
				}
				dismissWithAnimation(true);
				return;
			}
			fileDownloader = new FileDownloader(getActivity(),
					new FileDownloader.IOnFileDownLoaderCallback() {

						@Override
						public void onError(int errorCode) {
							if (mDismissed) {
								return;
							}
							addFailList(key);
							mErrorCode = errorCode;
							mCurrentDownloadPosition++;
							downloadNextFile();
						}

						@Override
						public void onComplete(String result) {
							if (mDismissed) {
								return;
							}

							if (result != null) {
								new AsyncTask<File, Void, Integer>() {

									@Override
									protected Integer doInBackground(
											File... params) {
										File fromFile = params[0];
										File toFile = params[1];
										return saveFile(fromFile, toFile);
									}

									@Override
									protected void onPostExecute(Integer result) {
										if (mDismissed) {
											return;
										}
										checkSaveResult(key, result);
										mCurrentDownloadPosition++;
										downloadNextFile();
									}
								}.execute(fromFile, toFilePath);
							} else {
								mCurrentDownloadPosition++;
								downloadNextFile();
							}
						}

						@Override
						public void onCancelled() {
						}

						@Override
						public void onProgress(float progress) {
							updateProgress((int) (progress * 100));
						}
					});
			fileDownloader.execute(key);
		}
	}

	/**
	 * Results -1 and -3 count as success; any other result is stored in mErrorCode and the key is
	 * marked failed.
	 */
	private void checkSaveResult(String key, int result) {
		if (result != -1 && result != -3) {
			mErrorCode = result;
			addFailList(key);
		}
	}

	/**
	 * Returns -3 without copying when saving is disabled, and -1 when the destination already
	 * exists with the same length as the source; for example, a 2048-byte cache file and an
	 * existing 2048-byte destination give -1. Otherwise it returns whatever ImageUtils.CopyFile
	 * returns.
	 */
	int saveFile(File fromFile, File toFile) {

		if (mDisableSaveToExternalStorage) {
			return -3;
		}

		if (toFile != null && toFile.exists()) {
			if (fromFile.length() == toFile.length()) {
				return -1;
			}
		}

		return ImageUtils.CopyFile(fromFile.getAbsolutePath(),
				toFile.getAbsolutePath());
	}

	/**
	 * For a queue of more than one item the label shows the item count instead of a percent; at
	 * position 1 of 3 it reads "2 / 3".
	 */
	private void updateProgress(int progress) {
		if (mDismissed) {
			return;
		}
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(progress);
		if (mDownloadContentList.size() > 1) {
			mProgressPercent.setText(String
					.valueOf(mCurrentDownloadPosition + 1)
					+ " / "
					+ mDownloadContentList.size());
		} else {
			mProgressPercent.setText(progress + "%");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Set before the superclass call so that callbacks queued during dismissal already see the
		// flag.
		mDismissed = true;
		super.onDismiss(dialog);
	}

	/**
	 * Handles a cancel from the system dialog, such as a back press, in the same way as the cancel
	 * button. The list is null-checked here because this path can run even when no queue was ever
	 * set.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (fileDownloader != null) {
			fileDownloader.cancel(true);
		}
		if (mDownloadContentList != null
				&& mDownloadContentList.size() > mCurrentDownloadPosition) {
			for (int position = mCurrentDownloadPosition; position < mDownloadContentList
					.size(); position++) {
				addFailList(mDownloadContentList.get(position).getMediaKey());
			}
		}
		if (mCallback != null) {
			mCallback.onDownloadCanceled(mFailList);
		}
		Toast.makeText(
				getActivity(),
				getActivity().getString(
						R.string.dontalk_file_save_cancel_toast_message),
				Toast.LENGTH_SHORT).show();
		super.onCancel(dialog);
	}

	/**
	 * Creates the list on first use so the listener gets null when nothing failed.
	 */
	private void addFailList(String key) {
		if (mFailList == null) {
			mFailList = new ArrayList<String>();
		}
		mFailList.add(key);
	}
}

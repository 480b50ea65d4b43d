/*
 * A row view for one file-box entry. setItemView fills in the icon, name, expiry and size line,
 * sender and a D-day badge from a FileInfo, then picks which controls to show from the current
 * mode. In mode 0 it shows one action button, chosen by getButtonMode. Save goes through an expiry
 * check and, for large files, a confirmation dialog before download(), which starts the transfer
 * through FileInfoManager and registers progress callbacks. The view's tag holds the downloader
 * the row currently follows, and every callback compares itself against that tag, so a row bound
 * to another item ignores events from its earlier downloader.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrevik.dontalk2.DontalkFileBoxActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.file.FileBoxDownloader;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.file.FileNotification;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.io.File;

public class DontalkFileBoxListItemView extends LinearLayout {
	static final String TAG = "DontalkFileBoxListItemView";
	
	
	/**
	 * Lets the owner react to row actions; onRefresh is fired after the open button has opened the
	 * file.
	 */
	public interface IOnDontalkFileBoxListItemViewCallback {
		abstract public void onRefresh();
		abstract public void onError(int errorCode);
	}
	
	IOnDontalkFileBoxListItemViewCallback mCallback = null;
	public void setIOnDontalkFileBoxListItemViewCallback(IOnDontalkFileBoxListItemViewCallback cb) {
		mCallback = cb;
	}
	
	
	private View mImage;
	private TextView mFileName;
	private TextView mFileInfoText;
	private TextView mSenderName;
	
	private TextView mSaveBtn;
	private TextView mOpenBtn;
	private TextView mDeleteBtn;
	private View mSelectBtn;
	private View mCancelBtn;
	private TextView mDday;
	
	private View mProgressBarFrame;
	private ProgressBar mProgressBar;
	private TextView mProgressPercentage;

	/**
	 * Set only by setItemView, and only to a non-null value; the click handlers and helpers read
	 * it when they run, and several return early while it is still null.
	 */
	private FileInfo mFileInfo = null;
	
	// 0 shows the per-item action buttons; 1, 2 and 3 show the select button instead
	private int mMode = 0;
	
	
	/**
	 * 생성자
	 */
	public DontalkFileBoxListItemView(Context context) {
		super(context);
		
		this.mContext = context;
		
		// attachToRoot is true, so the layout's children become direct children of this
		// LinearLayout; initView's findViewById lookups depend on this running first.
		LayoutInflater.from(mContext).inflate(R.layout.dontalk_file_box_list_item, this, true);
		initView();
	}
	
	
	

	public void initView() {
		mImage = (View)findViewById(R.id.view_dontalk_file_box_list_item_image);
		mFileName = (TextView)findViewById(R.id.tv_dontalk_file_box_list_item_file_name);
		mFileInfoText = (TextView)findViewById(R.id.tv_dontalk_file_box_list_item_file_info);
		mSenderName = (TextView)findViewById(R.id.tv_dontalk_file_box_list_item_sender_name);
		
		mSaveBtn = (TextView)findViewById(R.id.view_dontalk_file_box_page_fragment_list_item_save);
		mOpenBtn = (TextView)findViewById(R.id.view_dontalk_file_box_page_fragment_list_item_open);
		mDeleteBtn = (TextView)findViewById(R.id.view_dontalk_file_box_page_fragment_list_item_delete);
		mSelectBtn = (View)findViewById(R.id.view_dontalk_file_box_page_fragment_list_item_select);
		mCancelBtn = (View)findViewById(R.id.view_dontalk_file_box_page_fragment_list_item_cancel);
		
		mDday = (TextView)findViewById(R.id.tv_dontalk_file_box_list_item_dday);
		
		mProgressBarFrame = (View)findViewById(R.id.ll_dontalk_file_box_list_item_progress_frame);
		mProgressBar = (ProgressBar)findViewById(R.id.pb_dontalk_file_box_list_item_progress_bar);
		mProgressPercentage = (TextView)findViewById(R.id.tv_dontalk_file_box_list_item_progress_percentage);
		
		
		// Listeners are attached once; they read mFileInfo at click time, so they act on whichever
		// item was bound last.
		mSaveBtn.setOnClickListener(mSaveBtnClickListener);
		mOpenBtn.setOnClickListener(mOpenBtnClickListener);
		mDeleteBtn.setOnClickListener(mDeleteBtnClickListener);
		mCancelBtn.setOnClickListener(mCancelBtnClickListener);
	}
	
	
	
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Cancels any pending button task when the row leaves the window and drops the reference.
		if (mSetButtonTask != null) {
			mSetButtonTask.cancel(true);
		}
		mSetButtonTask = null;
	}
	
	
	
	
	public void setItemView(FileInfo fileinfo) {
		// A null item returns at once and leaves the row showing whatever was bound before.
		if (fileinfo == null) return;
		
		mFileInfo = fileinfo;
		
		// Null when FileInfoManager has no downloader registered for this file id; both null and
		// not-running lead to the plain sender-name layout below.
		FileBoxDownloader _downloader = FileInfoManager.inst().getFileBoxDownloader(mFileInfo.getFileId());
		final FileBoxDownloader downloader = _downloader;
		
		String fileName = mFileInfo.getFileName();
		long fileSize = mFileInfo.getFileSize();
		String expireTimeString = mFileInfo.getExpireTime();
		int iconResourceId = FileInfoManager.inst().getFileBoxListIconResourceId(fileName);
		String userName = UserInfoManager.inst().getUserInfoWithIdx(mContext, fileinfo.getSender()).getUserName(mContext);
		
		// Null unless the file expires within three days, which hides the badge.
		String ddayString = makeDdayString(expireTimeString);
		
		
		mImage.setBackgroundResource(iconResourceId);
		mFileName.setText(fileName);
		mFileInfoText.setText(makeFileInfoString(expireTimeString, fileSize));
		mSenderName.setText(userName);
		
		if (ddayString == null || ddayString.isEmpty()) {
			mDday.setVisibility(View.GONE);
		} else {
			mDday.setVisibility(View.VISIBLE);
			mDday.setText(ddayString);
		}
	
	
		if (mMode == 0) {
			int buttonMode = this.getButtonMode();
			setButtons(buttonMode);			
		} else if (mMode == 2) {
			mSelectBtn.setVisibility(View.VISIBLE);
			mSaveBtn.setVisibility(View.GONE);
			mOpenBtn.setVisibility(View.GONE);
			mDeleteBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.GONE);
		} else if (mMode == 1) {
			mSelectBtn.setVisibility(View.VISIBLE);
			mSaveBtn.setVisibility(View.GONE);
			mOpenBtn.setVisibility(View.GONE);
			mDeleteBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.GONE);
		} else if (mMode == 3) {
			mSelectBtn.setVisibility(View.VISIBLE);
			mSaveBtn.setVisibility(View.GONE);
			mOpenBtn.setVisibility(View.GONE);
			mDeleteBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.GONE);
		}
		
		/**
		 * 다운로드 중인 아이템 처리
		 */
		setTag(null);
		
		if (downloader != null) {
			if (downloader.isRunning()) {
				mSenderName.setVisibility(View.GONE);
				mProgressBarFrame.setVisibility(View.VISIBLE);
				
				
				int progress = downloader.getProgressPercentage();
				// Only the bar is clamped; the text shows the raw value, so 104 gives a full bar
				// and "104%".
				if (progress >= 100) {
					mProgressBar.setProgress(100);
				} else {
					mProgressBar.setProgress(progress);
				}
				mProgressPercentage.setText(progress + "%");
	
				
				// Tag and callback refer to the same downloader, which is what the getTag() checks
				// in the callbacks compare against.
				setTag(downloader);
				downloader.addCallback(new FileDownloader.IOnFileDownLoaderCallback() {
					@Override
					public void onError(int error) {
						if (downloader != getTag()) return;
						
						progressCancel();
					}

					@Override
					public void onCancelled() {
						if (downloader != getTag()) return;
						
						progressCancel();
					}

					@Override
					public void onProgress(float progress) {
						if (downloader != getTag()) return;
						
						progressUpdate((int) progress);
					}

					@Override
					public void onComplete(String localPath) {
						if (downloader != getTag()) return;
						
						progressFinish();
					}
				});
				
			} else {
				mSenderName.setVisibility(View.VISIBLE);
				mProgressBarFrame.setVisibility(View.GONE);
				mProgressBar.setProgress(0);
			}
		} else {
			mSenderName.setVisibility(View.VISIBLE);
			mProgressBarFrame.setVisibility(View.GONE);
			mProgressBar.setProgress(0);
		}
		
	}
	
	
	/**
	 * Builds "expiry[ expired-label] | size". When expired, the colour span covers just the
	 * inserted prefix, including its leading space: with a 10-character expiry string and an
	 * 8-character prefix, the span runs from index 10 to 18.
	 */
	private SpannableStringBuilder makeFileInfoString(String expireTimestr, long fileSize) {
		String prefix = "";
		String fileExpireString = FileInfoManager.inst().getFileExpireTimeString(mContext, expireTimestr);
		
		boolean isExpired = isExpired();
		if (isExpired) {
			prefix = " " + mContext.getString(R.string.dontalk_filebox_expired_string);
		}
		
		String fileSizeString = FileInfoManager.inst().getFileSizeFormatString(fileSize);
		
		SpannableStringBuilder builder = new SpannableStringBuilder(fileExpireString + prefix + " | " + fileSizeString);
		
		if (isExpired) {
			int start = fileExpireString.length();
			int end = start + prefix.length();
			builder.setSpan(
					new ForegroundColorSpan(Color.parseColor("#EB504C"))
					, start
					, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
				
		return builder;
	}
	
	
	private String makeDdayString(String expireTimestr) {
		// The expiry time is converted from milliseconds to whole seconds and compared against the
		// current time in seconds.
		long expireTimeInSec = FileInfoManager.inst().getFileExpireTimeToMilliseconds(mContext, expireTimestr) / 1000;
		long currentTimeInSec = System.currentTimeMillis() / 1000;
		
		if (expireTimeInSec > currentTimeInSec) {
			long leftTime = expireTimeInSec - currentTimeInSec;
			
			if (leftTime > 0) {
				// Whole days left, rounded down, then shown plus one: 5 hours left gives 0 and
				// "D-1", 30 hours gives 1 and "D-2", exactly 3 days gives 3 and no badge. Expired
				// items or items expiring this very second also return null.
				int left = (int) (leftTime / 86400);
				
				if (left < 3) {
					return String.format("D-%d", left+1);
				}
			}
		}
		
		return null;
	}
	
	
	
	
	
	/**
	 * Does nothing unless the row is in mode 0; otherwise it hides the select button and shows
	 * exactly one of the four action buttons. A value outside the four constants leaves those
	 * buttons as they were.
	 */
	private void setButtons(int mode) {
		if (mMode != 0) return;
		
		mSelectBtn.setVisibility(View.GONE);
		
		switch (mode) {
		case BUTTON_MODE_OPEN:
			mSaveBtn.setVisibility(View.GONE);
			mOpenBtn.setVisibility(View.VISIBLE);
			mDeleteBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.GONE);
			break;
			
		case BUTTON_MODE_SAVE:
			mSaveBtn.setVisibility(View.VISIBLE);
			mOpenBtn.setVisibility(View.GONE);
			mDeleteBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.GONE);
			break;
			
		case BUTTON_MODE_DELETE:
			mSaveBtn.setVisibility(View.GONE);
			mOpenBtn.setVisibility(View.GONE);
			mDeleteBtn.setVisibility(View.VISIBLE);
			mCancelBtn.setVisibility(View.GONE);
			break;
			
		case BUTTON_MODE_CANCEL:
			mSaveBtn.setVisibility(View.GONE);
			mOpenBtn.setVisibility(View.GONE);
			mDeleteBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.VISIBLE);
			break;
		}
	}

	
	
	OnClickListener mSaveBtnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each handler proceeds only when Global.canClick() allows it.
			if (!Global.canClick()) return;

			save();
		}
	};
	
	
	OnClickListener mOpenBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			
			// The owner is told to refresh after the open call returns.
			FileInfoManager.inst().openFile(mContext, mFileInfo);
			
			
			if (mCallback != null) {
				mCallback.onRefresh();
			}
		}
	};
	
	
	OnClickListener mDeleteBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			
			if (mFileInfo == null) return;

			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(mContext);
			
			// The delete itself is not done here: confirming dismisses the dialog and broadcasts a
			// remove request, carrying the file id, to whatever receives
			// DONTALK_FILEBOX_REQ_REMOVE_ITEM.
			dialog.makeType6(mContext.getString(R.string.dontalk_file_box_delete_caution), null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
				@Override
				public void onClick(View v) {
					
					if (dialog != null) {
						dialog.dismiss();
					}
					
					Intent intent = new Intent(DontalkFileBoxActivity.DONTALK_FILEBOX_REQ_REMOVE_ITEM);
					// mFileInfo is read when the user confirms, so the id sent is that of the item
					// bound at that moment.
					intent.putExtra("fileId", mFileInfo.getFileId());
					mContext.sendBroadcast(intent);
				}
			});
			
			dialog.show();
		}
	};

	
	OnClickListener mSelectBtnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
		}
	};
	
	OnClickListener mCancelBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			
			cancelDownload();
		}
	};
	
	
	
	/**
	 * Values match the cases in setButtons; getButtonMode returns one of these.
	 */
	final int BUTTON_MODE_OPEN = 0;
	final int BUTTON_MODE_SAVE = 1;
	final int BUTTON_MODE_DELETE = 2;
	final int BUTTON_MODE_CANCEL = 3;
	
	AsyncTask<Void, Integer, Integer> mSetButtonTask = null;
	int bButtonMode = BUTTON_MODE_OPEN;
	
	Context mContext = null;
	
	
	
	/**
	 * Only stores the mode; the controls change on the next setItemView call.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}
	
	/**
	 * Mode 2 uses the checkbox-style "on" image and modes 1 and 3 the radio-style one; in mode 0
	 * the background is left unchanged.
	 */
	public void setSelected() {
		if (mMode == 2) {
			mSelectBtn.setBackgroundResource(R.drawable.friend_btn_s_on);
		} else if (mMode == 1 || mMode == 3) {
			mSelectBtn.setBackgroundResource(R.drawable.friend_btn_radio_on);
		}
	}
	
	public void setUnSelected() {
		// The same "off" image is used whatever the mode.
		mSelectBtn.setBackgroundResource(R.drawable.friend_btn_s_off);
	}
	
	
	
	


	
	public boolean isExpired() {
		return FileInfoManager.inst().isExpired(mFileInfo);
	}
	
	public boolean checkSendAvailable() {
		return FileInfoManager.inst().checkSendAvailable(mContext, mFileInfo);
	}
	
	
	
	
	boolean isFileExist() {
		String filepath = FileInfoManager.inst().getLocalPathData(mContext, mFileInfo);
		
		// A null path counts as not downloaded.
		return filepath != null && new File(filepath).exists();
	}
	
	
	
	/**
	 * The order of checks matters: a file being downloaded shows cancel even if a local copy
	 * exists, and an expired file already on disk still shows open rather than delete.
	 */
	int getButtonMode() {
		if (FileInfoManager.inst().iDownloading(mFileInfo.getFileId())) {
			return BUTTON_MODE_CANCEL;
		}
		
		if (isFileExist()) {
			return BUTTON_MODE_OPEN;
		}
		
		if (isExpired()) {
			return BUTTON_MODE_DELETE;
		}
		
		return BUTTON_MODE_SAVE;
	}
	
	
	
	void cancelDownload() {
		if (mFileInfo == null) return;

		// The row does not change here; it is redrawn when the downloader reports onCancelled to a
		// callback whose downloader is still the tag.
		FileInfoManager.inst().cancelDownload(mFileInfo.getFileId());
	}
	
	
	
	
	
	
	
	void download() {
		// The row switches to progress display before the transfer starts, then looks up the
		// downloader that downloadFile registered for this file id and tags it as the one to
		// follow.
		progressInit();
		
		FileInfoManager.inst().downloadFile(mContext, mFileInfo);
		
		
		FileBoxDownloader downloader = FileInfoManager.inst().getFileBoxDownloader(mFileInfo.getFileId());

		setTag(downloader);
		
		downloader.addCallback(new FileDownloader.IOnFileDownLoaderCallback() {

			@Override
			public void onError(int error) {
				if (downloader != getTag()) return;
				
				progressCancel();
			}

			@Override
			public void onCancelled() {
				if (downloader != getTag()) return;
				
				progressCancel();
			}

			@Override
			public void onProgress(float progress) {
				if (downloader != getTag()) return;
				
				progressUpdate((int) progress);
			}

			@Override
			public void onComplete(String localPath) {
				if (downloader != getTag()) return;
				
				progressFinish();
			}
		});
		
		
		// The notification is only looked up when a downloader exists; when found, it is given a
		// pending intent that opens the file box for this file id.
		FileNotification notification = null;
		if (downloader != null) {
			notification = FileInfoManager.inst().getDownloadNotification(mFileInfo);
		}
		
		
		if (notification != null) {
			notification.setOpenFileBoxPendingIntent(mFileInfo.getFileId());
		}
	}
	
	
	
	private void save() {
		if (mFileInfo == null) return;

		
		// An expired file only gets an information dialog; nothing is downloaded.
		if (FileInfoManager.inst().isExpired(mFileInfo)) {
			DontalkCustomAlertDialog contentExpiredDialog = new DontalkCustomAlertDialog(mContext);
			contentExpiredDialog.makeType5(mContext.getString(R.string.dontalk_content_expire_caution), null, null);
			contentExpiredDialog.show();
			return;
		}
		
		// The limit is 100 * 1024 * 1024 = 104857600 bytes. A 150 MB file shows a confirmation
		// dialog, with an extra note when Wi-Fi is unavailable, and downloads only if the user
		// confirms; files at or under the limit download at once.
		if (mFileInfo.getFileSize() > 100 * 1024 * 1024) {
			String subMsg = null;
			
			if (!Global.isWiFiAvailable(mContext)) {
				subMsg = mContext.getString(R.string.dontalk_filebox_content_download_alert_message_cellular);
			}
			
			SpannableStringBuilder ssb = FileInfoManager.inst().getDownloadDialogText(mContext, mFileInfo.getFileName(), mFileInfo.getFileSize());
			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(mContext);
			
			dialog.setHeaderTitle(mContext.getString(R.string.dontalk_file_size_check));
			
			dialog.makeType6(ssb, subMsg, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null) {
						dialog.dismiss();
					}
					
					DontalkFileBoxListItemView.this.download();
				}
			});
			
			dialog.show();
			
		} else {
			download();
		}
	}
	
	
	///////////////////////////////////////////////
	/// PROGRESS	
	///////////////////////////////////////////////
	
	private void progressInit() {
		// Hides the sender name and shows the progress frame at 0%.
		mSenderName.setVisibility(View.GONE);
		mProgressBarFrame.setVisibility(View.VISIBLE);
		
		mProgressBar.setProgress(0);
		
		mProgressPercentage.setText("0%");
		
		if (mMode == 0) {
			setButtons(getButtonMode());
		}
		
		// This call comes last, so the row always ends with the cancel button showing, whatever
		// getButtonMode returned just before.
		setButtons(BUTTON_MODE_CANCEL);
		
		invalidate();
	}
	
	
	private void progressCancel() {
		// Rebinds from mFileInfo so the buttons and progress frame are recomputed from the
		// downloader's and file's current state; finish follows the same path.
		setItemView(mFileInfo);

		invalidate();
	}
	
	
	private void progressFinish() {
		setItemView(mFileInfo);

		invalidate();
	}
	
	
	private void progressUpdate(int progress) {
		// Clamps both the bar and the text, so 57 gives "57%" and 120 gives a full bar and "100%".
		if (progress >= 100) {
			mProgressBar.setProgress(100);
			mProgressPercentage.setText("100%");
		} else {
			mProgressBar.setProgress(progress);
			mProgressPercentage.setText(progress + "%");
		}
		
		invalidate();
	}
}

/*
 * Lets a user set their chat name and, optionally, a profile photo or video, and sends the result
 * to the server through UserInfoManager. Photo and video picks come back through onActivityResult,
 * which fills shared fields (bitmapProfile, the image keys and URIs, videoPath, thumbnailPath) and
 * sets profileMode. On confirm, editDone reads profileMode to choose a path. If no certificate is
 * stored yet, it signs in first with the certified phone number and then uploads the media. Every
 * successful path ends in onFinish, which hands the calling activity a result Intent of flags and
 * finishes.
 */
package com.melrevik.dontalk2.authentication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.CropImageView;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.ProfileSlidingActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.ffmpegvideo.VideoPlayCropWrappingActivity;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;
import com.melrevik.dontalk2.multiphoto.ImageFolderActivity;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageViewRecycle;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DontalkChatNameEditActivity extends BaseFragmentActivity {
	/**
	 * The three PROFILE_ constants are the values profileMode can take; only PROFILE_VIDEO makes
	 * checkVideoIconVisible show the video badge.
	 */
	private static int PROFILE_NONE = 0;
	private static int PROFILE_IMAGE = 1;
	private static int PROFILE_VIDEO = 2;

	EditText mChatNameEdit;
	TextView mConfirmView;
	View mCameraBtn;

	RoundedImageView mImageProfile;
	RoundedImageView mVideoIcon;
	View mChatNameEditClear;
	TextView mTextCount;
	TextView mTextCountMax;
	
	UserInfo user;
	
	Bitmap bitmapProfile;

	/**
	 * Chooses which upload editDone and the sign-in callback run: the image set, the video set, or
	 * a name-only update.
	 */
	int profileMode = PROFILE_NONE;
    LinearLayout mLayoutAddFriend;
    CheckBox mCheckBoxAddFriend;
    /**
     * Stays true until setProfilePhoto first runs, so the first-photo notice dialog appears once
     * per activity instance.
     */
    boolean bFirstRegPhoto = true;
    
    /**
     * Back-press exit flag; it is set on the first press and cleared by the delayed runnable
     * posted in onBackPressed.
     */
    boolean mIsAppExit = false;

	View mProgressBar;
	/**
	 * True when the stored user has no certificate; it routes confirm through the sign-in request
	 * and lets back return to login.
	 */
	private boolean mFirstSetting = false;
    
	static final private int MAX_CHATNAME_EDIT_LENGTH = 20;
	
    /**
     * Filled only from a successful sign-in response and passed on by onFinish as the
     * "recommendURL" extra.
     */
    private String recommendURL = null;
    /**
     * When set, onFinish adds "dontalk_login" so the caller knows the user chose to go back to
     * login.
     */
    private boolean bMoveDontalkLogin = false;
	
	/**
	 * Created lazily on the first back press; onDestroy removes the pending runnable so the exit
	 * flag reset does not run after destroy.
	 */
	Handler handler;
	Runnable runnable;
	
	/**
	 * Binds views, wires listeners and applies optional title and subtitle resource ids from the
	 * Intent extras. A missing extra reads as -1, which keeps the default text. It then decides
	 * first-setting mode from the stored certificate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the keyboard hidden when the screen opens rather than focusing the name field at
		// once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.dontalk_chatname_edit_view_full);
		
		mProgressBar = findViewById(R.id.custom_progressbar);
		
		TextView titleTextView = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
		titleTextView.setText(getString(R.string.dontalk_chatname_edit_full_title));
		
		user = UserInfoManager.inst().getMyUserInfo();
		
		mConfirmView = (TextView)findViewById(R.id.tv_dontalk_chatname_edit_full_chatname_confirm);			
		// Confirm starts disabled; the text watcher enables it only once the field holds a
		// non-whitespace character.
		setCompleteButtonState(false);
		mChatNameEdit = (EditText)findViewById(R.id.et_dontalk_chatname_edit_full_chatname_edit);
        mTextCount = (TextView) findViewById(R.id.tv_dontalk_chatname_edit_view_full_count);
        mTextCountMax = (TextView) findViewById(R.id.tv_dontalk_chatname_edit_view_full_count_max);
        mTextCountMax.setText(String.valueOf(MAX_CHATNAME_EDIT_LENGTH));
		mChatNameEditClear = (View)findViewById(R.id.view_dontalk_chatname_edit_full_chatname_clear);
		
		mImageProfile = (RoundedImageView)findViewById(R.id.iv_dontalk_chatname_edit_view_full_profile_img);
		mImageProfile.setCornerRadius(Global.getPixels(this, 65));
		mImageProfile.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
		mImageProfile.setBorderWidth(Global.getPixels(this, 0.5f));
		

		mCameraBtn = (View)findViewById(R.id.view_dontalk_chatname_edit_view_full_camera_btn);

        mVideoIcon = (RoundedImageView) findViewById(R.id.iv_dontalk_chatname_edit_view_full_profile_video_icon);
        mVideoIcon.setCornerRadius(Global.getPixels(this, 65));
        mVideoIcon.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
        mVideoIcon.setBorderWidth(Global.getPixels(this, 0.5f));
		
        mLayoutAddFriend = (LinearLayout) findViewById(R.id.ll_dontalk_chatname_edit_full_chatname_friend_add_layout);
        mCheckBoxAddFriend = (CheckBox) findViewById(R.id.cb_dontalk_chatname_edit_view_full_add_friend_check);

		mChatNameEditClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mChatNameEdit.setText("");
			}
		});
		
		mConfirmView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if(!Global.canClick())
                    return;
				
				hideSoftKeyboard();
				
				editDone();
			}
		});

		// Caps input at MAX_CHATNAME_EDIT_LENGTH. The counter is then seeded from the current
		// text, because the watcher only fires on later edits.
		setTextLimitFilter(mChatNameEdit, MAX_CHATNAME_EDIT_LENGTH);
		mChatNameEdit.addTextChangedListener(editTextWatcher);
		setTextLimitCount(mChatNameEdit.getText().toString().length());

		mCameraBtn.setOnClickListener(btnCameraClickListener);

        mLayoutAddFriend.setOnClickListener(btnAddFriendClickListener);
		
		int title_id = this.getIntent().getIntExtra("title_string", -1);
		if(title_id!=-1){
			titleTextView.setText(getString(title_id));
		}
		
		int subTitle_id = this.getIntent().getIntExtra("subtitle_string", -1);
		if(subTitle_id!=-1){
			TextView subTitle = (TextView)findViewById(R.id.tv_dontalk_chatname_edit_view_sub_title);
			subTitle.setText(getString(subTitle_id));
		}
		
		// The extra key is read exactly as spelled here, so callers must use the same spelling.
		if(this.getIntent().getBooleanExtra("add_firend_btn_visible", false)){
			mLayoutAddFriend.setVisibility(View.VISIBLE);
		}else{
			mLayoutAddFriend.setVisibility(View.GONE);
		}
		
		// A null or empty certificate means first-time setup, so a back button is shown that flags
		// a return to login.
		if(UserInfoManager.inst().getMyUserInfo().getCerti()==null || UserInfoManager.inst().getMyUserInfo().getCerti().isEmpty()){//본인 정보 존재 유무 검사
			mFirstSetting = true;
			
			View backVeiw = findViewById(R.id.view_dontalk_title_bar_back);
			backVeiw.setVisibility(View.VISIBLE);
			backVeiw.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					bMoveDontalkLogin = true;
					onFinish();
				}
			});
		}else{
		mFirstSetting = false;
		}
		
		
		// Shows a placeholder image chosen from the user index until a photo or video is picked.
		setDefaultProfile();
	}
	
	/**
	 * Rejects a name that is empty or only whitespace with a toast. Otherwise it runs the
	 * first-setting sign-in or, for an existing user, the upload that matches profileMode. In
	 * image mode with no bitmap, nothing further is sent.
	 */
	private void editDone() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mChatNameEdit.getWindowToken(),0);
		
		
		String name = mChatNameEdit.getText().toString();
		if(name.length()==0||!isTextExistWithoutWhiteSpace(mChatNameEdit.getText().toString())){
			Toast.makeText(this, getString(R.string.profilesavingerror), Toast.LENGTH_LONG).show();
		}else{
			mChatNameEdit.setCursorVisible(false);	
			
			// Switches to resize mode so the progress bar and later dialogs are not covered if the
			// keyboard reappears.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			if (mFirstSetting) {
				requestProfileUpdateWidthSignIn(mChatNameEdit.getText().toString());
			} else {
				if (profileMode == PROFILE_IMAGE) {
					if(bitmapProfile!=null)
					processProfileImageSet();
				}else if(profileMode == PROFILE_VIDEO){
					processProfileVideoSet(videoPath, thumbnailPath);
				} else {
					//프로파일 사진이 변경 되는 경우는 없다.
					requestProfileUpdate();
				}
			}
		}
	}
	
	/**
	 * Recycles view bitmaps and the held profile bitmap and cancels the pending exit-flag reset.
	 * It marks the activity destroyed last so that async callbacks arriving afterwards return
	 * early.
	 */
	@Override
	protected void onDestroy() {
		ImageViewRecycle.recycle(this.getWindow().getDecorView());
		
		if(bitmapProfile!=null)
		bitmapProfile.recycle();
		if(handler!=null)
		handler.removeCallbacks(runnable);
		
		bitmapProfile = null;
		super.onDestroy();
		
		mDestroyed = true;
	}
	
	/**
	 * Checked first in every async callback and in the text watcher so none touch views after
	 * onDestroy.
	 */
	boolean mDestroyed = false;
	
	/**
	 * The crop fragment, if showing, takes priority and is popped. In first-setting mode, back
	 * returns to login with RESULT_OK. Otherwise two presses are needed to exit.
	 */
	@Override
	public void onBackPressed() {
		if(getSupportFragmentManager().findFragmentByTag("CropImageFragment")!=null){
			//이미지 크랍창에서의 back 버튼
			getSupportFragmentManager().findFragmentByTag("CropImageFragment").getFragmentManager().popBackStack();
		}else if(this.mFirstSetting){
			bMoveDontalkLogin = true;
			
			Intent intent = new Intent();
			intent.putExtra("dontalk_login", true);
			this.setResult(Activity.RESULT_OK, intent);
			this.onFinish();
		}else{
			// Double-press exit: the first press sets the flag, shows a warning and posts a reset
			// 2000 ms later. A second press before the reset, say at 1500 ms, calls exitApp; at
			// 2500 ms it only warns again.
			if(!getAppExit()){
				setAppExit(true);
				Toast.makeText(this, getResources().getString(R.string.app_exit_warning), Toast.LENGTH_SHORT).show();
				if(handler==null)
				handler = new Handler();
				if(runnable==null){
					runnable = new Runnable() {
						@Override
						public void run() {
							setAppExit(false);
						}
					};
				}
				handler.postDelayed(runnable, 2000);
			}else{
				exitApp();
			}
			
		}
	
	}
	
	/**
	 * Writes only "n/"; the maximum is a separate view set once in onCreate, so 7 characters read
	 * as "7/" beside "20".
	 */
	void setTextLimitCount(int length) {
		mTextCount.setText(length + "/");
	}
	
	/**
	 * True only if a non-whitespace character remains after all whitespace runs are removed: "  \t
	 * " becomes "" and gives false, while " a b " becomes "ab" and gives true.
	 */
	public static boolean isTextExistWithoutWhiteSpace(String value) {
		value = value.trim();
		value = value.replaceAll("\\s+", "");

		int length = value.length();
		return (length > 0);
	}
	
	/**
	 * Keeps the enabled, clickable and text-color states of the confirm view in step, so a
	 * disabled view ignores taps.
	 */
	void setCompleteButtonState(boolean state) {
		if(state) {
			mConfirmView.setEnabled(true);
			mConfirmView.setClickable(true);
			mConfirmView.setTextColor(Color.parseColor("#ffffff"));
		}
		else {
			mConfirmView.setEnabled(false);
			mConfirmView.setClickable(false);
			mConfirmView.setTextColor(Color.parseColor("#c2c2c2"));
		}
	}
	
	
	/**
	 * Updates the counter and confirm state on each edit; afterTextChanged shows the clear button
	 * only while the field has text.
	 */
	TextWatcher editTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(mDestroyed)
				return;
			
			if(s!=null)
			setTextLimitCount(s.length());
			
			if(!DontalkChatNameEditActivity.isTextExistWithoutWhiteSpace(s.toString())) {
				setCompleteButtonState(false);
			} else {
				if(s.length() > 0) {
					setCompleteButtonState(true);
				} else {
					setCompleteButtonState(false);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		public void afterTextChanged(Editable s) {
			if(mChatNameEdit.getText().length() <= 0) {
				mChatNameEditClear.setVisibility(View.GONE);
			} else {
				mChatNameEditClear.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Cancelled results return early. Each request code matches a launcher in this class: 1325
	 * album, 1324 camera, 1326 system video picker, and 1700 for the video crop or recorder
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode==RESULT_CANCELED)
			return;
		
		switch (requestCode) {
		case 1325:
		{
			Bundle extra = data.getExtras();
			if(extra!=null){
				ArrayList<MultiPhotoSelectModel> list = (ArrayList<MultiPhotoSelectModel>) extra.get("multiPhotoInfoList");
				// Exactly one selected photo is accepted; an empty or multi-item list is ignored.
				if(list!=null&&list.size()==1){
					processProfileImage(Uri.fromFile(new File(list.get(0).getPath())));
				}
			}
		}
		break;
		case 1324:
		{
			// The camera result is read from ProfileSlidingActivity.CAMERAPATH. If no file exists
			// there, an error dialog is shown instead of cropping.
			File f = new File(ProfileSlidingActivity.CAMERAPATH);
			if (f.exists()) {
				Uri imageUri = Uri.fromFile(f);
				processProfileImage(imageUri);
				
			} else {
				DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
				dialog.makeType5(getString(R.string.cannot_load_file), null, null);
				dialog.show();
			}
		}
		break;
		case 1326:
		{
			Uri uri = data.getData();
			// Resolves the picked video to a file path, then hands it to the crop activity, whose
			// result comes back under 1700.
			String videoPath = getVideoMediaStorePath(uri);
	
			{
				Intent intent = new Intent(this, VideoPlayCropWrappingActivity.class);
				intent.putExtra("scrollMode", true);
				intent.putExtra("videoPath", videoPath);
				intent.putExtra("lastFlow", false);
	
				startActivityForResult(intent, 1700);
			}
		}
		break;
		// Stores the returned video and thumbnail paths in fields that editDone later passes to
		// processProfileVideoSet. A missing path leaves profileMode unchanged.
		case 1700:
		{
			if (data==null) {
				return;
			} else {
				videoPath = data.getStringExtra("path");
				thumbnailPath = data.getStringExtra("thumbnailPath");

				if (videoPath==null) {
					return;
				}
				
				if (thumbnailPath!=null) {
					bitmapProfile = CropImageView.getBitmapFromFilePath(thumbnailPath, false, true);
				}
				
	              // With no thumbnail, bitmapProfile may be null, and setProfilePhoto then shows
	              // the movie placeholder icon.
	              setProfilePhoto(bitmapProfile);
	              profileMode = PROFILE_VIDEO;
	              
	              checkVideoIconVisible();
			}			
		}			
		break;
		}
	}
	
	/**
	 * Set by the 1700 result and read only when profileMode is PROFILE_VIDEO.
	 */
	String videoPath;
	String thumbnailPath;
	
	/**
	 * Cache keys and URIs for the original, thumbnail and small-thumbnail images, written by the
	 * crop callback and by changeProfileImageKey.
	 */
	Uri thumbImageUri;
	Uri smallThumbImageUri;
	Uri ImageUri;
	String imagekey;
	String t_imagekey;
	String st_imagekey;
	
	/**
	 * Opens the shared crop flow. On success it keeps the cropped bitmap together with its three
	 * keys and URIs, shows the bitmap and switches to image mode. A failure leaves the current
	 * state as it was.
	 */
	public void processProfileImage(final Uri uri) {
		UserInfoManager.inst().cropProfileImage(this, getSupportFragmentManager(), uri,
				new UserInfoManager.ICropProfileImageCallback() {
					
					@Override
					public void onSuccess(Bitmap bitmapProfile, String imagekey, Uri ImageUri, String t_imagekey
							, Uri thumbImageUri, String st_imagekey, Uri smallThumbImageUri) {
						if(mDestroyed)
							return;
						
						DontalkChatNameEditActivity.this.imagekey = imagekey;
						DontalkChatNameEditActivity.this.t_imagekey = t_imagekey;
						DontalkChatNameEditActivity.this.st_imagekey = st_imagekey;
						DontalkChatNameEditActivity.this.ImageUri = ImageUri;
						DontalkChatNameEditActivity.this.thumbImageUri = thumbImageUri;
						DontalkChatNameEditActivity.this.smallThumbImageUri = smallThumbImageUri;
						
						DontalkChatNameEditActivity.this.bitmapProfile = bitmapProfile;
						setProfilePhoto(bitmapProfile);
						
						profileMode = PROFILE_IMAGE;
						checkVideoIconVisible();
					}
					
					@Override
					public void onFailure() {
						if(mDestroyed)
							return;
					}
				});
	}
	
	/**
	 * Uploads the image with the current chat name. Success broadcasts a friend reload and
	 * finishes; failure shows a toast but still finishes.
	 */
	private void processProfileImageSet(){
		mProgressBar.setVisibility(View.VISIBLE);
		
		// Replaces the keys and URIs stored by the crop callback with fixed per-owner cache names
		// before they are passed to the upload.
		changeProfileImageKey(this);
		UserInfoManager.inst().processProfileImageSet(this, 0, bitmapProfile, imagekey, ImageUri, t_imagekey, thumbImageUri, st_imagekey, smallThumbImageUri, new Global.Response() {
			
			@Override
			public void onSuccess() {
				if(mDestroyed)
					return;
				
				Global.postNoti(DontalkChatNameEditActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
				mProgressBar.setVisibility(View.GONE);
				onFinish();
			}
			
			@Override
			public void onFail() {
				if(mDestroyed)
					return;
				
				mProgressBar.setVisibility(View.GONE);
				showProfileUpdateFailToast();
				onFinish();
			}
		}, mChatNameEdit.getText().toString());
	}

	/**
	 * Same finish and failure handling as the image path, but sends the stored video and thumbnail
	 * paths instead of a bitmap.
	 */
	void processProfileVideoSet(String videoPath, String thumbnailPath) {
		mProgressBar.setVisibility(View.VISIBLE);

		UserInfoManager.inst().processProfileVideoSet(this, 0, videoPath, thumbnailPath, new Global.Response() {

			@Override
			public void onSuccess() {
				if(mDestroyed)
					return;
				
				Global.postNoti(DontalkChatNameEditActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
				mProgressBar.setVisibility(View.GONE);
				onFinish();
			}

			@Override
			public void onFail() {
				if (mDestroyed)
					return;

				mProgressBar.setVisibility(View.GONE);
				showProfileUpdateFailToast();
				onFinish();
			}
		}, mChatNameEdit.getText().toString());
	}

    /**
     * Looks up the DATA column for the URI. With no cursor, it treats the URI path as a file and
     * returns it only if that file exists. A cursor with no rows or no column yields null.
     */
    String getVideoMediaStorePath(Uri vUri) {
        String path = null;

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(vUri,
                filePathColumn, null, null, null);

        if (cursor==null) {
            File f = new File(vUri.getPath());
            if (f.exists()) {
                return f.getPath();
            } else {
                return null;
            }
        } else {
            try {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }

        return path;
    }
	
	/**
	 * Picks a default background from the numeric user index, or a fixed image when the user or
	 * index is absent. A non-numeric index makes Integer.valueOf throw.
	 */
	void setDefaultProfile() {
		if(user==null||user.useridx()==null){
			DontalkTheme.setImage(this, mImageProfile, "img_profile_default_01");
		}else{
			DontalkTheme.setImage(this, mImageProfile, Global.chooseDefaultBackground(Integer.valueOf(user.useridx())));
		}
	}
	
	/**
	 * Builds a chooser dialog with album and camera photo items, video items on newer platforms,
	 * and a delete item only while a bitmap is held. Each item dismisses the dialog before acting.
	 */
	View.OnClickListener btnCameraClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            if(!Global.canClick())
                return;
			
			hideSoftKeyboard();
			
			DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkChatNameEditActivity.this);
			ArrayList<CustomAlertLayoutBodyItem> items = new ArrayList<CustomAlertLayoutBodyItem>();
			items.add(new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_getphoto), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {								
								@Override
								public void onClick(View v) {
									
									if(dialog!=null)
										dialog.dismiss();
									
					            	takePictureFromAlbum();
								}
							}));
			items.add(new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takephoto), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {								
								@Override
								public void onClick(View v) {
									
									if(dialog!=null)
										dialog.dismiss();

									takePictureFromCamera();
								}
							}));

            // API 11 이상에서만 동영상 항목을 보여준다
            if (Build.VERSION.SDK_INT > 10) {
                items.add(new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_getvideo), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null)
                            dialog.dismiss();

                        takeVideoFromAlbum();
                    }
                }));
                items.add(new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takevideo), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null)
                            dialog.dismiss();

                        // Recording needs both camera and microphone permission, and the recorder
                        // result comes back under 1700 like the cropped video.
                        ArrayList<PermissionData.PERMISSION> list = new ArrayList<PermissionData.PERMISSION>();
                        list.add(PermissionData.PERMISSION.CAMERA);
                        list.add(PermissionData.PERMISSION.MIC_FOR_CAMCODER);
                        checkSelectPermission(list, new PermissionListener() {
                            @Override
                            public void onComplete() {
                                Intent intent = new Intent(DontalkChatNameEditActivity.this, VideoRecorderActivity.class);
                                startActivityForResult(intent, 1700);
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDeny() {

                            }
                        });
                    }
                }));
            }
			
			if(bitmapProfile!=null)
			items.add(new CustomAlertLayoutBodyItem(getString(R.string.delete), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {								
				@Override
				public void onClick(View v) {
					
					if(dialog!=null)
						dialog.dismiss();

					setDefaultProfile();
					// Delete only resets local state back to the default image; nothing is sent to
					// the server until confirm.
					bitmapProfile = null;
					profileMode = PROFILE_NONE;
					checkVideoIconVisible();
				}
			}));
			
			dialog.makeType3(items);
			dialog.show();
		}
	};

    /**
     * Tapping anywhere in the row toggles the box, and onFinish reads the box as the "synchNow"
     * extra.
     */
    View.OnClickListener btnAddFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!Global.canClick())
                return;

            mCheckBoxAddFriend.toggle(); // CheckBox의 체크값을 열고닫음.
        }
    };

	
	/**
	 * Asks the in-app picker for a single photo with GIFs disabled; the result returns under 1325.
	 */
	void takePictureFromAlbum(){
        Intent intent = new Intent(this, ImageFolderActivity.class);
        intent.putExtra("maxSelectCount", 1);
        intent.putExtra("isGifEnable",false);
        intent.putExtra("mImageMode", 1);
        startActivityForResult(intent, 1325);
	}

	/**
	 * Uses the system picker filtered to videos; onActivityResult resolves the returned URI to a
	 * path.
	 */
	void takeVideoFromAlbum(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("video/*");
		startActivityForResult(intent, 1326);
	}

	/**
	 * After camera permission is granted, the capture is written to the file behind
	 * MyProfilePopupFragment.CAMERAPATH, shared through a URI from Global.getFileUriForExternal.
	 * Denial or cancel does nothing.
	 */
	@SuppressLint("SdCardPath")
	void takePictureFromCamera(){
		ArrayList<PermissionData.PERMISSION> list = new ArrayList<PermissionData.PERMISSION>();
		list.add(PermissionData.PERMISSION.CAMERA);
		checkSelectPermission(list, new PermissionListener() {
			@Override
			public void onComplete() {
				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);	
				File f = new File(MyProfilePopupFragment.CAMERAPATH);

				cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, Global.getFileUriForExternal(DontalkChatNameEditActivity.this, cameraIntent, f));
				startActivityForResult(cameraIntent, 1324);
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onDeny() {

			}
		});
	}
	
	/**
	 * A null bitmap shows the movie placeholder, which covers a video with no thumbnail.
	 */
	void setProfilePhoto(Bitmap bitmap) {
		if(bitmap==null)
			mImageProfile.setImageDrawable(getResources().getDrawable(R.drawable.profile_default_movie_icon));
		else
			mImageProfile.setImageBitmap(bitmap);

        if (bFirstRegPhoto) {
            DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
            dialog.makeType5(getString(R.string.dontalk_sign_up_first_reg_photo_message), null, null);
            dialog.show();
        }
        bFirstRegPhoto = false;
	}

    /**
     * Called after each change of profileMode so the video badge matches the mode.
     */
    void checkVideoIconVisible() {
        if (profileMode == PROFILE_VIDEO) {
            mVideoIcon.setVisibility(View.VISIBLE);
		} else {
            mVideoIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Name-only update for an existing user. Whatever the result, the activity finishes; a failed
	 * result only adds a toast.
	 */
	void requestProfileUpdate() {
		mProgressBar.setVisibility(View.VISIBLE);
		
		if (UserInfoManager.inst().getMyUserInfo()==null) {
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", mChatNameEdit.getText().toString());
		
		UserInfoManager.inst().requestUpdateMyUserInfo(this, params, null, new Global.BoolBlock() {
			
			@Override
			public void onResult(boolean result) {
				if(mDestroyed)
					return;
				
				if(!result){
					showProfileUpdateFailToast();
				}

				onFinish();
			}
		});

	}
	
	/**
	 * First-time path: registers the name with the stored certified phone number. On success with
	 * user info, it signs in, keeps any recommend URL, then runs the media upload for profileMode
	 * or finishes.
	 */
	void requestProfileUpdateWidthSignIn(String chatname) {
		if(chatname==null||chatname.isEmpty()){
			return;
		}
		
		mProgressBar.setVisibility(View.VISIBLE);
		// loadCertiPhoneNo must run before onFinish, because onFinish removes that preference.
		UserInfoManager.inst().requestUpdateProfileOnCerti(DontalkChatNameEditActivity.this, chatname, this.loadCertiPhoneNo(), new Global.ResponseWithDontalkAPIResponse() {
			
			@Override
			public void onResult(boolean result, DontalkAPIResponse res) {
				if(mDestroyed)
					return;
				
				mProgressBar.setVisibility(View.GONE);
				
				if(result){
					
						// A successful result without user info neither finishes nor shows
						// anything, leaving the screen open.
						if(res.myUserInfo!=null){
							
							UserInfoManager.inst().onSignIn(DontalkChatNameEditActivity.this, res, false);
							
							recommendURL = null;
							if(res.recommendURL!=null&&!res.recommendURL.isEmpty()){
								recommendURL = res.recommendURL;
							}

							if (profileMode == PROFILE_IMAGE) {
								if(bitmapProfile!=null)
								processProfileImageSet();
							} else if(profileMode == PROFILE_VIDEO){
								processProfileVideoSet(videoPath, thumbnailPath);
							} else {
								onFinish();
							}
						}
				}else if (res!=null&&res.msg!=null&&!res.msg.isEmpty()){
					// On failure, only a non-empty server message is shown; the activity stays
					// open so the user can retry.
					Toast.makeText(DontalkChatNameEditActivity.this, res.msg, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mChatNameEdit.getWindowToken(),0);//키보드 숨김
	}
	
	void showProfileUpdateFailToast() {
		Toast.makeText(this, getString(R.string.dontalk_first_profile_edit_fail), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Set and read only by onBackPressed and its delayed runnable.
	 */
	void setAppExit(boolean b){
		mIsAppExit = b;
	}
	boolean getAppExit(){
		return mIsAppExit;
	}
	
	/**
	 * Returns RESULT_OK with "exit" set so the caller can close the app, and skips onFinish,
	 * leaving the stored phone number in place.
	 */
	void exitApp(){
		Intent intent = new Intent();
		intent.putExtra("exit", true);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Replaces any filters already on the field with a single length filter, so input past the
	 * limit is dropped rather than shown.
	 */
	void setTextLimitFilter(EditText edit, int limit) {
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(limit);
		edit.setFilters(FilterArray);
	}
	
    /**
     * Reads the phone number saved under "certi_phoneNo" in the "dontalk" preferences, or null if
     * none is stored.
     */
    private String loadCertiPhoneNo() {
        SharedPreferences prefs = this.getSharedPreferences("dontalk", 0);
        return prefs.getString("certi_phoneNo", null);
    }
    
    /**
     * apply writes asynchronously; the removal is already visible to later reads within this
     * process.
     */
    private void removeCertiPhoneNo() {
        SharedPreferences prefs = this.getSharedPreferences("dontalk", 0);
        prefs.edit().remove("certi_phoneNo").apply();
    }
	

	/**
	 * Shared exit for every completed path. It clears the stored phone number and returns
	 * RESULT_OK with "synchNow", plus "recommendURL" and "dontalk_login" when set.
	 */
	private void onFinish() {
		removeCertiPhoneNo();
		Intent intent = new Intent();
		if (recommendURL!=null) {
			intent.putExtra("recommendURL", recommendURL);
		}
		
		if(mCheckBoxAddFriend.isChecked()){
			intent.putExtra("synchNow", true);
		}else{
			intent.putExtra("synchNow", false);
		}
		
		if(bMoveDontalkLogin)
			intent.putExtra("dontalk_login", true);
		
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

    /**
     * Derives the three image keys from the profile key postfix and points each URI at its cache
     * file. With postfix "42", the keys are "pf_i_o_42", "pf_i_t_42" and "pf_i_st_42".
     */
    private void changeProfileImageKey(Context context){
        String ownerId = Utils.getProfileKeyPostfix(context);
        String image_key = "pf_i_o_" + ownerId;
        String t_image_key = "pf_i_t_" + ownerId;
        String st_image_key = "pf_i_st_" + ownerId;

        File file = FileDownloader.getFileFromCache(context, image_key);
        ImageUri = Uri.fromFile(file);
        imagekey = image_key;
        file = FileDownloader.getFileFromCache(context, t_image_key);
        thumbImageUri = Uri.fromFile(file);
        t_imagekey = t_image_key;
        file = FileDownloader.getFileFromCache(context, st_image_key);
        smallThumbImageUri = Uri.fromFile(file);
        st_imagekey = st_image_key;
    }
	
}

/*
 * Lets the user edit the name, message and single photo or video of their public profile. onCreate
 * binds the views, builds mArrPhotoItem from the stored user info and draws its first item, and
 * initView then fills the texts and wires the click listeners. Each click starts an editor,
 * picker, camera or recorder under its own request code, and onActivityResult routes the returned
 * data to UserInfoManager requests that send the changed profile. Successful changes call
 * setResult(RESULT_OK) and rebuild the photo view, and the shared mDestroyed flag stops late
 * asynchronous callbacks from touching views once the activity is gone.
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.ffmpegvideo.VideoPlayCropWrappingActivity;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.multiphoto.ImageFolderActivity;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.userobject.MultiProfile;
import com.melrevik.dontalk2.userobject.PublicProfile;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyPublicProfileEditActivity extends BaseFragmentActivity {
	RoundedImageView mImgProfilePhoto;
	RoundedImageView mImgProfileVideoIcon;
	RelativeLayout mLayoutProfilePhoto;
	RelativeLayout mBtnChatName;
	RelativeLayout mBtnMessage;
	View mBtnBack;
	TextView mTvChatName;
	TextView mTvMessage;
	ProgressBar mProgressBarPhoto;
	String mName;
	String mMessage;
	View mLayoutImgProfile;
	View mProgressBar;
	View mBtnCamera;

	/**
	 * After setPhotoItemList runs this list always holds at least one item, and only index 0 is
	 * ever displayed or checked by the delete option.
	 */
	ArrayList<PhotoItem> mArrPhotoItem;

	/**
	 * Passed to the album picker as maxSelectCount; the 1325 result handler also accepts exactly
	 * one selected photo.
	 */
	static final int PHOTO_MAX_COUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dontalk_public_profile_edit_view);
		

		mProgressBar = findViewById(R.id.custom_progressbar);
		mBtnChatName = (RelativeLayout) findViewById(R.id.rl_dontalk_public_profile_edit_view_chatname_edit);
		mBtnMessage = (RelativeLayout) findViewById(R.id.rl_dontalk_public_profile_edit_view_message_edit);
		mBtnBack = findViewById(R.id.view_dontalk_title_bar_back);
		mBtnBack.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_public_profile_title));

		mTvChatName = (TextView) findViewById(R.id.tv_dontalk_public_profile_edit_view_chatname);
		mTvMessage = (TextView) findViewById(R.id.tv_dontalk_public_profile_edit_view_message);

		// 사진
		mLayoutProfilePhoto = (RelativeLayout) findViewById(R.id.rl_dontalk_public_profile_edit_view_profile_img_layout);
		mImgProfilePhoto = (RoundedImageView) findViewById(R.id.iv_dontalk_public_profile_edit_view_profile_img);
		// The photo and the video icon views receive identical radius, border colour and border
		// width.
		mImgProfilePhoto.setCornerRadius(Global.getPixels(getApplicationContext(), 47.5f));
		mImgProfilePhoto.setBorderColor(this.getResources().getColor(R.color.dontalk_divide_line));
		mImgProfilePhoto.setBorderWidth(Global.getPixels(getApplicationContext(), 0.5f));
		mImgProfileVideoIcon = (RoundedImageView) findViewById(R.id.view_dontalk_public_profile_edit_view_profile_video_icon);
		mImgProfileVideoIcon.setCornerRadius(Global.getPixels(getApplicationContext(), 47.5f));
		mImgProfileVideoIcon.setBorderColor(this.getResources().getColor(R.color.dontalk_divide_line));
		mImgProfileVideoIcon.setBorderWidth(Global.getPixels(getApplicationContext(), 0.5f));
		mBtnCamera = findViewById(R.id.view_dontalk_public_profile_edit_view_camera_btn);
		mProgressBarPhoto = (ProgressBar) findViewById(R.id.pb_dontalk_public_profile_edit_view_progressBar);
		mLayoutImgProfile = (View) findViewById(R.id.rl_dontalk_public_profile_edit_view_profile_photo_layout);

		// The list must exist before setPhotoItemList, which clears and refills it, and before
		// setPhoto reads its first item.
		mArrPhotoItem = new ArrayList<>();
		setPhotoItemList();

		mLayoutProfilePhoto.setVisibility(View.VISIBLE);
		setPhoto(mArrPhotoItem);

		// Called last; if no user info is available it returns before wiring any listener, so the
		// buttons and photo stay inert.
		initView();
	}

	/**
	 * Fills the two text rows and attaches click listeners. The name falls back to the account
	 * user name when it is null or empty, but the message falls back to the account profile
	 * message only when null, so an empty public message stays empty.
	 */
	void initView() {
		UserInfo myUserInfo = UserInfoManager.inst().getMyUserInfo();

		if(myUserInfo == null) {
			return;
		}

		mName = myUserInfo.getPublicProfileName();
		mMessage = myUserInfo.getPublicProfileMessage();
		
		if(mName != null && !mName.isEmpty()) {
			mTvChatName.setText(mName);
		} else {
			mName = myUserInfo.getUserName(this);
			mTvChatName.setText(mName);
		}
		if(mMessage != null) {
			mTvMessage.setText(mMessage);
		} else {
			mMessage = myUserInfo.getProfileMessage();
			mTvMessage.setText(mMessage);
		}

		mBtnChatName.setOnClickListener(btnChatNameClickListener);
		mBtnMessage.setOnClickListener(btnMessageClickListener);
		mBtnBack.setOnClickListener(btnCancelClickListener);
		mLayoutImgProfile.setOnClickListener(btnCameraClickListener);
	}

	/**
	 * Rebuilds mArrPhotoItem from the stored public photo list. For example, with two stored
	 * photos where the second has an empty thumbnail, the list becomes placeholder plus first
	 * photo, size 2, and the placeholder is then removed, leaving one item.
	 */
	void setPhotoItemList() {

		mArrPhotoItem.clear();

		// Placeholder with a null key and the default mediaType of -1; it survives only when no
		// stored photo has a usable thumbnail.
		PhotoItem pI = new PhotoItem();
		pI.setPhotoThumbnailKey(null);
		mArrPhotoItem.add(pI);

		UserInfo myUserInfo = UserInfoManager.inst().getMyUserInfo();
		if(myUserInfo != null) {
			List<MultiProfile> arrPublicProfilePhotoList = myUserInfo.getPublicProfilePhotoList();
			if(arrPublicProfilePhotoList != null && arrPublicProfilePhotoList.size() > 0) {
				for(MultiProfile multiProfile : arrPublicProfilePhotoList) {
					String thumbnail = multiProfile.getThumbnail();
					if(thumbnail == null || thumbnail.isEmpty()) {
						continue;
					}
					int mediaType = multiProfile.getMediaType();
					pI = new PhotoItem();
					pI.setPhotoThumbnailKey(thumbnail);
					pI.setMediaType(mediaType);
					mArrPhotoItem.add(pI);
				}
			}
			// The placeholder is removed only once a real item follows it, so the list never
			// becomes empty here.
			if(mArrPhotoItem != null && mArrPhotoItem.size() > 1) {
				mArrPhotoItem.remove(0);
			}
		}
	}

	/**
	 * Draws the first item of the given list into the profile image view and shows the video icon
	 * for video items.
	 */
	void setPhoto(final ArrayList<PhotoItem> arrPhotoItem) {
		// Hidden first so each early return below leaves no stale video icon from a previous item.
		mImgProfileVideoIcon.setVisibility(View.GONE);

		if(arrPhotoItem == null || arrPhotoItem.size() == 0) {
			return;
		}

		// mediatype이 -1 일 때
		if(arrPhotoItem.get(0).getMediaType() == -1) {
			// is drop out?!
			final UserInfo myUserInfo = UserInfoManager.inst().getMyUserInfo();
			if(myUserInfo == null) {
				return;
			}
			if(myUserInfo.getPublicProfilePhotoList() != null && myUserInfo.getPublicProfilePhotoList().size() != 0 && myUserInfo.getPublicProfilePhotoList().get(0).getThumbnail() != null) {
				if(myUserInfo.getDefaultProfilePhotoKey().isEmpty() == false && myUserInfo.getDefaultProfilePhotoKey().equals("None") == false ) {
					DontalkTheme.setImage(this, mImgProfilePhoto, Global.chooseDefaultBackground(Global.Int(myUserInfo.useridx())));
				}else {
					if(myUserInfo.isDropOut() == false) {
						DontalkTheme.setImage(this, mImgProfilePhoto, Global.chooseDefaultBackground(Global.Int(myUserInfo.useridx())));
					}else {
						DontalkTheme.setImage(this, mImgProfilePhoto, "img_profile_default_non");
					}
				}
			}else {
				if(myUserInfo.isDropOut() == false) {
					DontalkTheme.setImage(this, mImgProfilePhoto, Global.chooseDefaultBackground(Global.Int(myUserInfo.useridx())));
				}else {
					DontalkTheme.setImage(this, mImgProfilePhoto, "img_profile_default_non");
				}
			}
			return;
		}

		// The literal key no_thumbnail also shows the per-user default background rather than
		// starting a download.
		if("no_thumbnail".equals(arrPhotoItem.get(0).getPhotoThumbnailKey())) {
			final UserInfo myUserInfo = UserInfoManager.inst().getMyUserInfo();
			DontalkTheme.setImage(this, mImgProfilePhoto, Global.chooseDefaultBackground(Global.Int(myUserInfo.useridx())));
		}else {
			// The spinner stays visible until onSuccess or onFailure hides it; onCacheHitFailed
			// leaves it unchanged.
			mProgressBarPhoto.setVisibility(View.VISIBLE);
			String previewImageKey = arrPhotoItem.get(0).getPhotoThumbnailKey();

			// Loads the thumbnail by its S3 key at the profile thumbnail size given by
			// UserInfoManager; the drawable is applied only on success.
			ImageFetcher.loadImageWithS3Key(mImgProfilePhoto, previewImageKey, UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT, new ImageWorker.IDownloadDrawableCallback() {

				@Override
				public void onSuccess(BitmapDrawable drawable, boolean fromCache) {
					mProgressBarPhoto.setVisibility(View.GONE);
					mImgProfilePhoto.setImageDrawable(drawable);
				}

				@Override
				public void onFailure(int resultCode) {
					mProgressBarPhoto.setVisibility(View.GONE);
				}

				@Override
				public void onCacheHitFailed() {
				}
			});
		}

		// mediaType 1: 동영상
		if (arrPhotoItem.get(0).getMediaType() == 1) {
			mImgProfileVideoIcon.setVisibility(View.VISIBLE);
		}else{
			mImgProfileVideoIcon.setVisibility(View.GONE);
		}

	}

	/**
	 * One displayable media entry; a mediaType left at -1 marks the placeholder that setPhoto and
	 * the delete option treat as having no real media.
	 */
	class PhotoItem {
		private String photoThumbnailKey;
		private int mediaType = -1;

		public String getPhotoThumbnailKey() {
			return photoThumbnailKey;
		}

		public void setPhotoThumbnailKey(String photoThumbnailKey) {
			this.photoThumbnailKey = photoThumbnailKey;
		}

		public int getMediaType() {
			return mediaType;
		}

		public void setMediaType(int mediaType) {
			this.mediaType = mediaType;
		}

	}

	/**
	 * Opens the text editor with the current name, a max of 20 and blank_prmit false; the result
	 * returns under request code 1721.
	 */
	View.OnClickListener btnChatNameClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyPublicProfileEditActivity.this, DontalkSimpleTextEditActivity.class);
			intent.putExtra("title", R.string.dontalk_public_profile_chatname_edit_title);
			intent.putExtra("edit_data", mTvChatName.getText().toString());
			intent.putExtra("max", 20);
			intent.putExtra("blank_prmit", false);
			startActivityForResult(intent, 1721);
		}
	};

	/**
	 * Opens the text editor for the message with a hint, a max of 60 and blank_prmit true; the
	 * result returns under request code 1722.
	 */
	View.OnClickListener btnMessageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyPublicProfileEditActivity.this, DontalkSimpleTextEditActivity.class);
			intent.putExtra("title", R.string.dontalk_public_profile_message_edit_title);
			intent.putExtra("edit_data", mTvMessage.getText().toString());
			intent.putExtra("hint", R.string.dontalk_public_profile_message_edit_hint);
			intent.putExtra("max", 60);
			intent.putExtra("blank_prmit", true);
			startActivityForResult(intent, 1722);
		}
	};

	/**
	 * Closes without sending anything; earlier successful updates have already set RESULT_OK.
	 */
	View.OnClickListener btnCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Builds the media chooser dialog. Video options exist only when SDK_INT is above 10, and
	 * delete only when index 0 holds real media; any option not built is passed to makeType3 as
	 * null.
	 */
	View.OnClickListener btnCameraClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MyPublicProfileEditActivity.this);
			boolean isHigherThanGB = Build.VERSION.SDK_INT > 10;
			CustomAlertLayoutBodyItem layoutAlbum = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_getphoto), null, false,
					new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

						@Override
						public void onClick(View v) {
							// Each option dismisses the dialog before starting its action, so the
							// dialog is gone before another screen opens.
							if (dialog != null)
								dialog.dismiss();

							takePictureFromAlbum();
						}
					});
			CustomAlertLayoutBodyItem layoutCamera = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takephoto), null, false,
					new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

						@Override
						public void onClick(View v) {
							if (dialog != null)
								dialog.dismiss();

							takePictureFromCamera();
						}
					});
			CustomAlertLayoutBodyItem layoutAlbumVideo = null;
			if (isHigherThanGB == true) {
				layoutAlbumVideo = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_getvideo), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null)
							dialog.dismiss();

						takeVideoFromAlbum();
					}
				});
			}
			CustomAlertLayoutBodyItem layoutCameraVideo = null;
			if (isHigherThanGB == true) {
				layoutCameraVideo = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takevideo), null, false,
						new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

							@Override
							public void onClick(View v) {
								if (dialog != null)
									dialog.dismiss();

								// Camera and microphone permissions are both required to record.
								// The recorder's result arrives under 1700, the same code used by
								// the video crop screen, so recorded and picked videos share one
								// upload path. Cancel and deny do nothing.
								ArrayList<PermissionData.PERMISSION> list = new ArrayList<PermissionData.PERMISSION>();
								list.add(PermissionData.PERMISSION.CAMERA);
								list.add(PermissionData.PERMISSION.MIC_FOR_CAMCODER);

								checkSelectPermission(list, new PermissionListener() {

									@Override
									public void onComplete() {
										//카메라 호출
										Intent intent = new Intent(MyPublicProfileEditActivity.this, VideoRecorderActivity.class);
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
						});
			}
			CustomAlertLayoutBodyItem layoutDelete = null;
			if(mArrPhotoItem.size() > 0 && mArrPhotoItem.get(0).getMediaType() != -1) {
				layoutDelete = new CustomAlertLayoutBodyItem(getString(R.string.delete), null, false,
						new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
							@Override
							public void onClick(View v) {
								if(dialog != null) {
									dialog.dismiss();
								}

								//현재 프로필 사진 지우기..
								PublicProfile myNewPublicProfile = UserInfoManager.inst().deletePublicMultiProfile(0);
								if(myNewPublicProfile == null) {
									return;
								}
								mProgressBar.setVisibility(View.VISIBLE);

								String publicProfileString = UserInfoManager.inst().convertPublicProfileListToString(myNewPublicProfile);
								HashMap<String, Object> additionalInfo = new HashMap<String, Object>();
								additionalInfo.put("publicProfile", publicProfileString);

								// The whole profile is serialised and sent under the publicProfile
								// key. The callback hides the spinner and redraws the photo
								// whether or not the request succeeded.
								UserInfoManager.inst().requestUpdateMyUserInfo(MyPublicProfileEditActivity.this, additionalInfo, null, new Global.BoolBlock() {
									@Override
									public void onResult(boolean success) {
										mProgressBar.setVisibility(View.GONE);
										updatePhotoView();
									}
								});
							}
						});
			}

			dialog.makeType3(layoutAlbum, layoutCamera, layoutAlbumVideo, layoutCameraVideo, layoutDelete);
			dialog.show();
		}
	};

	//공개프로필 이름, 메시지 업데이트
	void updatePublicProfileChantNameOrMessageRequest(String name, String message) {
		mProgressBar.setVisibility(View.VISIBLE);

		PublicProfile publicProfileList = UserInfoManager.inst().convertPublicProfileToList(UserInfoManager.inst().getMyUserInfo().getPublicProfile());
		if(publicProfileList == null) {
			publicProfileList = new PublicProfile();
		}
		publicProfileList.name = name;
		publicProfileList.message = message;

		String publicProfileString = UserInfoManager.inst().convertPublicProfileListToString(publicProfileList);
		HashMap<String, Object> additionalInfo = new HashMap<String, Object>();
		additionalInfo.put("publicProfile", publicProfileString);

		UserInfoManager.inst().requestUpdateMyUserInfo(this, additionalInfo, null, new Global.BoolBlock() {
			@Override
			public void onResult(boolean success) {
				// On success the texts are reloaded from the stored user info. Here the name falls
				// back to the user name only when null, unlike initView, which also falls back on
				// an empty name. RESULT_OK is set only on success, but the spinner is hidden
				// either way.
				if(success) {
					String name = UserInfoManager.inst().getMyUserInfo().getPublicProfileName();
					String message = UserInfoManager.inst().getMyUserInfo().getPublicProfileMessage();
					if (name == null)
						name = UserInfoManager.inst().getMyUserInfo().getUserName(MyPublicProfileEditActivity.this);
					if (message == null)
						message = UserInfoManager.inst().getMyUserInfo().getProfileMessage();

					mTvChatName.setText(name);
					mTvMessage.setText(message);
					setResult(RESULT_OK);
				}
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Opens the in-app album for a single non-GIF photo in image mode 1; the selection comes back
	 * under 1325.
	 */
	public void takePictureFromAlbum() {
		Intent albumIntent = new Intent(MyPublicProfileEditActivity.this, ImageFolderActivity.class);
		albumIntent.putExtra("maxSelectCount", PHOTO_MAX_COUNT);
		albumIntent.putExtra("isGifEnable", false);
		albumIntent.putExtra("mImageMode", 1);
		startActivityForResult(albumIntent, 1325);
	}

	/**
	 * Uses the system picker filtered to video types; the chosen URI is resolved to a file path
	 * under 1326.
	 */
	public void takeVideoFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("video/*");
		startActivityForResult(intent, 1326);
	}

	@SuppressLint("SdCardPath")
	public void takePictureFromCamera() {
		ArrayList<PermissionData.PERMISSION> list = new ArrayList<PermissionData.PERMISSION>();
		list.add(PermissionData.PERMISSION.CAMERA);

		checkSelectPermission(list, new PermissionListener() {

			@Override
			public void onComplete() {
				//카메라 호출
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(MyProfilePopupFragment.CAMERAPATH);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Global.getFileUriForExternal(MyPublicProfileEditActivity.this, cameraIntent, file));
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
	 * Marks the activity result OK so the caller sees a change, then rebuilds mArrPhotoItem from
	 * the current user info and redraws index 0.
	 */
	void updatePhotoView() {
		this.setResult(RESULT_OK);

		setPhotoItemList();
		setPhoto(mArrPhotoItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode != RESULT_OK) {
			return;
		}

		switch(requestCode) {
			case 1721: {
				String name = intent.getStringExtra("result");

				// The stored public message is passed unchanged, even when null, so only the name
				// is altered.
				updatePublicProfileChantNameOrMessageRequest(name, UserInfoManager.inst().getMyUserInfo().getPublicProfileMessage());
				break;
			}
			case 1722: {
				String message = intent.getStringExtra("result");

				updatePublicProfileChantNameOrMessageRequest(UserInfoManager.inst().getMyUserInfo().getPublicProfileName(), message);
				break;
			}
			// The captured file is read back from disk; if it is missing, an alert is shown
			// instead of starting the crop.
			case 1324: {
				File cameraFile = new File(ProfileSlidingActivity.CAMERAPATH);
				if (cameraFile != null && cameraFile.exists() == true) 
					processProfileImage(Uri.fromFile(cameraFile));
				else{
					DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MyPublicProfileEditActivity.this);
					dialog.makeType5(getString(R.string.cannot_load_file), null, null);
					dialog.show();
				}
				break;
			}
			case 1325: {

				Bundle extras = intent.getExtras();
				if(extras != null) {
					// The album picker returns its selection under multiPhotoInfoList; anything
					// other than exactly one item is silently dropped.
					ArrayList<MultiPhotoSelectModel> arrSelected = (ArrayList<MultiPhotoSelectModel>)extras.get("multiPhotoInfoList");

					if(arrSelected != null && arrSelected.size() == 1) {
						processProfileImage(Uri.fromFile(new File(arrSelected.get(0).getPath())));
					}
				}
				break;
			}
			case 1326: {
				// The picked video URI is resolved to a path and handed to the crop screen, whose
				// result comes back under 1700 like a recorded video.
				Uri uri = intent.getData();
				String path = getVideoMediaStorePath(uri);

				Intent i = new Intent(MyPublicProfileEditActivity.this, VideoPlayCropWrappingActivity.class);
				i.putExtra("scrollMode", true);
				i.putExtra("videoPath", path);
				i.putExtra("lastFlow", false);
				startActivityForResult(i, 1700);
				break;
			}
			case 1700: {
				// Both the scaled video path and its thumbnail path are required, and nothing is
				// started once the activity is destroyed.
				if(intent == null) {
					return;
				}
				String scaledVideoPath = intent.getStringExtra("path");
				String scaledVideoThumbnailPath = intent.getStringExtra("thumbnailPath");

				if(scaledVideoPath == null || scaledVideoThumbnailPath == null) {
					return;
				}

				if(mDestroyed) {
					return;
				}

				mProgressBar.setVisibility(View.VISIBLE);

				// Uploads the video and its thumbnail; success hides the spinner and redraws the
				// photo, failure only hides the spinner, and both skip view work after
				// destruction.
				UserInfoManager.inst().processProfileVideoSet(this, 1, scaledVideoPath, scaledVideoThumbnailPath, new Global.Response() {
					@Override
					public void onSuccess() {
						if(mDestroyed) {
							return;
						}

						mProgressBar.setVisibility(View.GONE);
						updatePhotoView();
					}

					@Override
					public void onFail() {
						if(mDestroyed) {
							return;
						}

						mProgressBar.setVisibility(View.GONE);
					}
				}, null);

				break;
			}
			case 1600: {
				// Only redraws the photo from the current user info; nothing is uploaded.
				updatePhotoView();
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Set in onDestroy and checked by every asynchronous crop, upload and video callback before it
	 * touches views.
	 */
	boolean mDestroyed = false;

	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Runs the crop step and, when it succeeds, uploads the cropped thumbnail and original image.
	 * Upload success redraws the photo and sets RESULT_OK; crop failure and upload failure show
	 * nothing beyond hiding the spinner, if it was shown.
	 */
	public void processProfileImage(Uri uri) {
		UserInfoManager.inst().cropProfileImage(MyPublicProfileEditActivity.this,getSupportFragmentManager(), uri, new UserInfoManager.ICropProfileImageCallback() {

			@Override
			public void onSuccess(Bitmap thumbnail, String thumbPath, Uri thumbUri, String form, Uri orgUri, String orgPath, Uri croppedUri) {
				if(mDestroyed) {
					return;
				}
				mProgressBar.setVisibility(View.VISIBLE);

				UserInfoManager.inst().processProfileImageSet(MyPublicProfileEditActivity.this, 1, thumbnail,
						thumbPath, thumbUri, form, orgUri, orgPath, croppedUri, new Global.Response() {
					@Override
					public void onSuccess() {
						if(mDestroyed) {
							return;
						}

						mProgressBar.setVisibility(View.GONE);
						updatePhotoView();
						setResult(RESULT_OK);
					}

					@Override
					public void onFail() {
						if(mDestroyed) {
							return;
						}
						
						mProgressBar.setVisibility(View.GONE);
					}
				}, null);
			}

			@Override
			public void onFailure() {
				if(mDestroyed) {
					return;
				}
			}
		});
	}
	
	/**
	 * Resolves a content URI to a file path through the MediaStore data column. When the resolver
	 * returns no cursor, the URI path itself is used if that file exists. The result is null when
	 * neither step yields a path, and any cursor is closed before returning.
	 */
	public String getVideoMediaStorePath(Uri uri) {
		// Get the Video from data
		String selectedImagePath = null;
		String[] projection = { MediaStore.Video.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			File file = new File(uri.getPath());
			if (file != null && file.exists() == true) {
				selectedImagePath = file.getPath();
			}
		} else {
			int column_index_data = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			if (column_index_data >= 0 && cursor.moveToFirst())
				selectedImagePath = cursor.getString(column_index_data);
			cursor.close();
		}
		return selectedImagePath;
	}
}

/*
 * Shows one user's profile as a popup fragment. The user is given by `useridx` and may be the
 * viewer or someone else. `setupView` binds the inflated views and paints the cached `UserInfo`
 * through `initView`. `reqDefaultProfile` then fetches a fresh profile and repaints it, redrawing
 * the photo only when something relevant changed. The bottom buttons come from mode fields that
 * `setBottomButtons` recomputes each time: owner, friendship, account types, friend state and call
 * location. Photo and video changes go out through `startActivityForResult` request codes and come
 * back in `onActivityResult`. Async callbacks check `mDetatched` before touching views. Video
 * playback shares `mhandler`, `layoutVideoFrame` and `videoLayoutRunnable`.
 */
package com.melrevik.dontalk2.popupfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.DontalkSimpleTextEditActivity;
import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.MyProfileFragmentActivity;
import com.melrevik.dontalk2.MyPublicProfileEditActivity;
import com.melrevik.dontalk2.PhotoDetailActivity;
import com.melrevik.dontalk2.PhotoDetailActivity.PROFILE_TYPE;
import com.melrevik.dontalk2.ProfileSlidingActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager.OnRoomInfoLoadListener;
import com.melrevik.dontalk2.ffmpegvideo.VideoPlayCropWrappingActivity;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;
import com.melrevik.dontalk2.fragments.ChattingFragment;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker.IDownloadDrawableCallback;
import com.melrevik.dontalk2.infomanage.ManageContact;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.multiphoto.ImageFolderActivity;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface.IOnPositiveButtonClickListener;
import com.melrevik.dontalk2.tools.CustomVideoView;
import com.melrevik.dontalk2.tools.CustomVideoView.OnVideoViewListener;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.tools.VideoDownLoader;
import com.melrevik.dontalk2.userobject.MultiProfile;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.userobject.UserInfoManager.ICropProfileImageCallback;
import com.melrevik.dontalk2.userobject.UserInfoManager.LoginStatus;
import com.melrevik.permission.PermissionData.PERMISSION;
import com.melrevik.permission.PermissionFragment;
import com.melrevik.permission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only the no-argument constructor can be used when the framework recreates the fragment. The
 * values the other constructors set (`useridx`, `isSlide`) are therefore also written in
 * `onSaveInstanceState` and read back in `onCreateView`.
 */
@SuppressLint("ValidFragment")
public class MyProfilePopupFragment extends PermissionFragment {

	/**
	 * Leaves `useridx` null. A fragment built this way, or recreated by the framework, gets its
	 * user only from the saved-state bundle in `onCreateView`.
	 */
	public MyProfilePopupFragment() {
	}

	public MyProfilePopupFragment(String useridx) {
		this.useridx = useridx;
	}

	/**
	 * With `isSlide` true, the OK button and a tap on the background finish the host activity
	 * instead of popping the fragment back stack.
	 */
	public MyProfilePopupFragment(String useridx, boolean isSlide) {
		this.useridx = useridx;
		this.isSlide = isSlide;
	}

	/**
	 * Fired from `addToFriend` after the server confirms the new friend, before this popup
	 * rebuilds its views.
	 */
	public interface IOnMyProfilePopupFriendAddCallback {
		public void onFriendAdded();
	}

	/**
	 * Fired from `deleteToFriend` when removing the recommendation succeeds, before the popup pops
	 * itself off the back stack.
	 */
	public interface IOnMyProfilePopupFriendDeleteCallback {
		public void onFriendDelete();
	}

	/**
	 * Fired from `onDestroy`, so the host hears about it however the popup was closed.
	 */
	public interface IOnMyProfilePopupFriendFinishCallback {
		public void onFinish();
	}

	/**
	 * Fired after a rename from the edit screen (request 1721) succeeds and the new name is
	 * already shown.
	 */
	public interface IOnMyProfilePopupChatNameEditCompleteCallback {
		public void onComplete();
	}

	/**
	 * Fired after a new photo or video is saved for this profile, and after every successful
	 * server refresh in `reqDefaultProfile`.
	 */
	public interface IOnMyProfilePopupUserInfoUpdatedCallback {
		public void onUpdated();
	}

	/**
	 * Fired with the viewer's new public-profile flag, only when the popup is in
	 * `TYPE_PUBLIC_PROFILE` mode.
	 */
	public interface IOnMyProfilePopupPublicProfileUseCallback {
		public void onUse(int publicProfileFlag);
	}

	/**
	 * Fired by the OK button after the popup has already closed itself.
	 */
	public interface IOnMyProfilePopupOkButtonCallback {
		public void onClick();
	}

	IOnMyProfilePopupOkButtonCallback mOkButtonCallback;
	IOnMyProfilePopupFriendAddCallback mFriendAddCallback;
	IOnMyProfilePopupFriendDeleteCallback mFriendDeleteCallback;
	IOnMyProfilePopupFriendFinishCallback mFriendFinishCallback;
	IOnMyProfilePopupChatNameEditCompleteCallback mChatNameEditCompleteCallback;
	IOnMyProfilePopupUserInfoUpdatedCallback mUserInfoUpdatedCallback;
	IOnMyProfilePopupPublicProfileUseCallback mPublicProfileUseCallback;

	/**
	 * Each setter just stores the listener. Null is accepted, because every call site checks for
	 * null before invoking.
	 */
	public void setIOnMyProfilePopupFriendADdCallback(
			IOnMyProfilePopupFriendAddCallback c) {
		mFriendAddCallback = c;
	}

	public void setIOnMyProfilePopupFriendDeleteCallback(
			IOnMyProfilePopupFriendDeleteCallback c) {
		mFriendDeleteCallback = c;
	}

	public void setIOnMyProfilePopupFriendFinishCallback(
			IOnMyProfilePopupFriendFinishCallback c) {
		mFriendFinishCallback = c;
	}

	public void setIOnMyProfilePopupChatNameEditComplete(
			IOnMyProfilePopupChatNameEditCompleteCallback c) {
		mChatNameEditCompleteCallback = c;
	}

	public void setIOnMyProfilePopupUserInfoUpdatedCallback(
			IOnMyProfilePopupUserInfoUpdatedCallback c) {
		mUserInfoUpdatedCallback = c;
	}

	public void setIOnMyProfilePopupPublicProfileUseCallback(
			IOnMyProfilePopupPublicProfileUseCallback c) {
		mPublicProfileUseCallback = c;
	}

	public void setIOnMyProfilePopupOkButtonCallback(
			IOnMyProfilePopupOkButtonCallback c) {
		mOkButtonCallback = c;
	}

	private Activity activity;
	/**
	 * Id of the profile on display. Every view section looks the user up again through
	 * `UserInfoManager.getUserInfoWithIdx` with this value rather than keeping a `UserInfo`.
	 */
	private String useridx = null;
	private boolean isSlide = false;
	/**
	 * Set true in `onDetach` and whenever this popup closes itself. Every server and image
	 * callback checks it first, so a late reply does not touch views or launch screens for a
	 * closed popup.
	 */
	private boolean mDetatched = false;
	/**
	 * Values compared with `getPublicProfileFlag`. `togglePublicProfileUseButton` flips between
	 * exactly these two.
	 */
	public static final int USER_PUBLIC_PROFILE_FLAG_NOT_USE = 0;
	public static final int USER_PUBLIC_PROFILE_FLAG_USE = 1;
	/**
	 * Set through `setPopupType` before the view is built and kept across recreation by
	 * `onSaveInstanceState`. In `TYPE_PUBLIC_PROFILE` the viewer's own card shows the public name,
	 * message and photo list, and the bottom bar holds only the public-profile edit button.
	 */
	POPUP_TYPE mPopupType = POPUP_TYPE.TYPE_NORMAL;
	public static enum POPUP_TYPE {
		TYPE_NORMAL, TYPE_PUBLIC_PROFILE
	}

	/**
	 * Where the popup was opened from. It only changes which bottom buttons
	 * `setNormalProfileButtons` adds, and it defaults to `OTHER`.
	 */
	CALL_LOCATION mCallLocation = CALL_LOCATION.OTHER;
	public static enum CALL_LOCATION {
		GROUP_CHATROOM, ONE_AND_ONE_CHATROOM, FRIEND_ADD, OTHER
	}

	/**
	 * Account kind of the shown user, derived from its id type in `setAccountType`.
	 */
	ACCOUNT_ID_TYPE mAccountIdType = ACCOUNT_ID_TYPE.MAIN_ACCOUNT_TYPE;;

	public static enum ACCOUNT_ID_TYPE {
		OFFICIAL_ACCOUNT_TYPE, MAIN_ACCOUNT_TYPE, SUB_ACCOUNT_TYPE
	}

	/**
	 * Relationship state of the shown user, recomputed in `setFriendState` on every
	 * `setBottomButtons` call.
	 */
	FRIEND_STATE mFriendState = FRIEND_STATE.NORMAL_STATE;;

	public static enum FRIEND_STATE {
		NORMAL_STATE, HIDDEN_STATE, BLOCK_STATE, DELETE_STATE, DROP_OUT_STATE
	}

	/**
	 * `ME` when the shown user is the viewer. It keeps its old value if the viewer's idx is null.
	 */
	OWNER mOwner = OWNER.ME;

	public static enum OWNER {
		ME, OTHER
	}

	/**
	 * Account kind of the viewer, used to decide between gift, OK and chat buttons.
	 */
	MY_ID_TYPE mMyAccountType = MY_ID_TYPE.MAIN_ACCOUNT_TYPE;

	public static enum MY_ID_TYPE {
		MAIN_ACCOUNT_TYPE, SUB_ACCOUNT_TYPE
	}

	/**
	 * One-shot flag. When true at `onCreateView` it clears the update notice time. When a video
	 * profile of another user then finishes loading, the video may autoplay once and the flag is
	 * cleared. `reqDefaultProfile` sets it again when the photo changes.
	 */
	boolean bSelected;
	boolean mIsMyFriend = false;

	View adminIcon;
	View viewProfileImageDim;
	View mainProgressBar;
	View btnPublicProfileSwitch;

	TextView tvChatName;
	TextView tvLeft;
	TextView tvRight;
	TextView tvMessage;
	TextView tvPhoneNumber;
	TextView chatNameText;

	ImageView imgLike, imgCamera, imgVideo, profileImageView;
	ImageView editView;

	ProgressBar profileProgressBar = null;
	LinearLayout layoutPhotoList;
	RelativeLayout layoutVideoFrame;
	RelativeLayout layoutPublicProfile;

	/**
	 * The shown user's public-profile flag. It is read in `setupView` and refreshed in
	 * `reqDefaultProfile`. The click listeners use it to open the public photo list for
	 * non-friends.
	 */
	int mPublicProfileFlag = USER_PUBLIC_PROFILE_FLAG_NOT_USE;

	/**
	 * Profile key of the first item in the list currently shown. `videoDownloadCancel` uses it to
	 * detach `videoDownloadListener` from the matching download.
	 */
	String postPhotoKey = null;
	/**
	 * Overwritten in `setupView` with the shown user's id type. A value of 4 keeps the rename
	 * pencil hidden.
	 */
	int accountType = 3;
	/**
	 * When true, a successful server refresh also resets this user's update notice time.
	 */
	boolean mIsCurrentPage = false;

	/**
	 * Thumbnails created by `addphotoThumnailView`, kept so `onDetach` can cancel their pending
	 * image loads.
	 */
	ArrayList<ImageView> arrPhotoThumbs;
	/**
	 * Fixed file the camera app writes to for request 1336. The same path is read back in
	 * `onActivityResult`, and being static it is shared by every instance.
	 */
	public static final String CAMERAPATH = Utils.getExternalStorageDirectory()
			+ File.separator + ".temporary12345.jpg";

	/**
	 * Opens the text editor prefilled with the current display name. The hint is the user's own
	 * `getUsername`, input is limited to 20, and blank input is permitted. The result comes back
	 * as request 1721, where a blank name falls back to `getUsername` before `reqChangeFriendName`
	 * is sent.
	 */
	View.OnClickListener btnEditClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (getActivity() == null)
				return;

			if (chatNameText == null)
				return;

			if (!Global.canClick())
				return;
			
			Intent intent = new Intent(getActivity(),
					DontalkSimpleTextEditActivity.class);
			intent.putExtra("title", R.string.edit_chatname_title);
			intent.putExtra("edit_data", chatNameText.getText().toString());
			intent.putExtra(
					"hint",
					UserInfoManager.inst().getUserInfoWithIdx(getActivity(),
							useridx).getUsername());
			intent.putExtra("max", 20);
			intent.putExtra("blank_prmit", true);

			startActivityForResult(intent, 1721);

		}
	};

	/**
	 * Toggles the favourite mark of a friend. The star is set from `isFavorite` after the server
	 * replies rather than flipped locally, so the icon and toast follow the server's result. For a
	 * blocked or hidden friend the click does nothing.
	 */
	public class LikeiconClickListener implements View.OnClickListener {

		String friendsidx = null;

		public LikeiconClickListener() {
		}

		public LikeiconClickListener(String friendsidx) {
			this.friendsidx = friendsidx;
		}

		@Override
		public void onClick(View v) {

			// `friendsidx` is null when the no-argument constructor was used, so such a listener
			// ignores clicks.
			if (mDetatched || friendsidx == null) {
				return;
			}

			if (UserInfoManager.inst().isBlock(friendsidx)
					|| UserInfoManager.inst().isHide(friendsidx)) {

			} else {
				// The progress overlay stays up until one of the two callbacks runs. A detached
				// popup returns early and never touches it.
				mainProgressBar.setVisibility(View.VISIBLE);

				UserInfoManager.inst().toggleFavoriteFriend(activity,
						friendsidx, new Global.Response() {

							@Override
							public void onSuccess() {
								if (mDetatched) {
									return;
								}

								mainProgressBar.setVisibility(View.GONE);

								if (UserInfoManager.inst().isFavorite(
										friendsidx)) {

									imgLike.setSelected(true);
									Toast.makeText(
											getActivity(),
											activity.getString(
													R.string.likeiconclicktoast1),
											Toast.LENGTH_LONG).show();
								} else {
									imgLike.setSelected(false);
									Toast.makeText(
											getActivity(),
											activity.getString(R.string.likeiconclicktoast2),
											Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFail() {
								if (mDetatched) {
									return;
								}

								mainProgressBar.setVisibility(View.GONE);

								Toast.makeText(
										getActivity(),
										activity.getString(R.string.network_error),
										Toast.LENGTH_LONG).show();
							}
						});
			}
		}
	}
	
	/**
	 * Opens the gift web page for a recipient, passing its idx and display name. Its own `useridx`
	 * shadows the fragment field, so the recipient is fixed when the button is added.
	 */
	public class GiftClickListener implements View.OnClickListener{
		String useridx;
		
		public GiftClickListener(String useridx) {
			this.useridx = useridx;
		}
		
		@Override
		public void onClick(View v) {
			if (getActivity() == null)
				return;

			if (!Global.canClick())
				return;

			if (!mDetatched) {
				if (useridx == null)
					return;

				UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(
						getActivity(), useridx);

				Intent intent = new Intent(getActivity(),
						DontalkWebViewActivity.class);
				intent.putExtra("dontalk_webview_mode", 19);
				intent.putExtra("userIdx", useridx);
				intent.putExtra("userName",
						userInfo.getUserName(getActivity()));

				getActivity().startActivity(intent);
			}
		}
	}

	/**
	 * Opens `PhotoDetailActivity` on the item whose index is the clicked view's tag. For the
	 * viewer's own card it opens the public list in delete-only mode in public mode, and the
	 * normal list otherwise. For another user it opens the locally stored custom photo
	 * (delete-only) if one exists. Failing that it opens the public list when that user uses a
	 * public profile and `getFriendFlag` is false, and the normal list otherwise. An empty list or
	 * key makes the click do nothing. Result 1600 triggers `refreshView`.
	 */
	View.OnClickListener btnProfileImageClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick(500))
				return;

			if (getActivity() == null)
				return;

			int selectedPosition = 0;

			// Tags are set as `Integer` (thumbnails get their list index, the main image and video
			// frame get 0), so `String.valueOf` then `parseInt` turns tag 2 into position 2. A
			// null tag, as left by `setCustomProfile`, means position 0.
			if (v.getTag() != null)
				selectedPosition = Integer
						.parseInt(String.valueOf(v.getTag()));

			// Any pending download listener and running video are stopped first, so neither keeps
			// working behind the detail screen.
			videoDownloadCancel();

			stopVideoView();

			UserInfo userinfo = UserInfoManager.inst().getUserInfoWithIdx(
					getActivity(), useridx);

			UserInfo myuserinfo = UserInfoManager.inst().getMyUserInfo();

			if (userinfo.isDropOut()) {
				// 탈퇴회원
				return;
			}

			Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);

			intent.putExtra("userIdx", useridx);

			intent.putExtra(
					"selectedPosition",
					v.getTag() == null ? selectedPosition
							: Integer.parseInt(String.valueOf(v.getTag())));

			if (myuserinfo.useridx().equals(userinfo.useridx())) {
				if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
					if (userinfo.getPublicProfilePhotoList() == null
							|| userinfo.getPublicProfilePhotoList().size() <= 0) {
						return;
					}

					// 내 공개 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.PUBLIC);
					intent.putExtra("mode", PhotoDetailActivity.MODE_ONLY_DELETE);

				} else {

					if (userinfo.getDefaultProfilePhotoKey() == null
							|| userinfo.getDefaultProfilePhotoKey().isEmpty()) {
						return;
					}

					// 내 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.NORMAL);
				}
			} else {

				if (UserInfoManager.inst().isAvailableCustomProfile(
						getActivity(), useridx)) {

					intent.putExtra("profileType", PROFILE_TYPE.CUSTOM);
					intent.putExtra("mode", PhotoDetailActivity.MODE_ONLY_DELETE);

				} else if (mPublicProfileFlag == USER_PUBLIC_PROFILE_FLAG_USE
						&& !userinfo.getFriendFlag()) {
					if (userinfo.getPublicProfilePhotoList() == null
							|| userinfo.getPublicProfilePhotoList().size() <= 0) {
						return;
					}

					// 친구 공개 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.PUBLIC);

				} else {

					if (userinfo.getDefaultProfilePhotoKey() == null
							|| userinfo.getDefaultProfilePhotoKey().isEmpty()) {
						return;
					}

					// 친구 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.NORMAL);
				}
			}

			startActivityForResult(intent, 1600);
			return;
		}
	};

	/**
	 * Shows the media source dialog. For the viewer's own profile it opens only when
	 * `checkPossibleAddMultiProfile` allows another item. Album and camera photo are always
	 * offered. Video from album or camera is added only for the viewer's own profile. Each choice
	 * dismisses the dialog before starting its flow.
	 */
	View.OnClickListener btnCameraClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (mDetatched) {
				return;
			}

			if (UserInfoManager.inst().getMyUserIdx().equals(useridx)) {
				if (!UserInfoManager.inst().getMyUserInfo()
						.checkPossibleAddMultiProfile()) {
					return;
				}
			}

			stopVideoView();

			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(
					getActivity());

			ArrayList<CustomAlertLayoutBodyItem> items = new ArrayList<CustomAlertLayoutBodyItem>();

			items.add(new CustomAlertLayoutBodyItem(
					getString(R.string.dontalk_profile_getphoto), null, false,
					new IOnCustomAlertLayoutBodyItemListener() {

						@Override
						public void onClick(View v) {

							if (dialog != null)
								dialog.dismiss();

							takePictureFromAlbumForFriendsFragment();
						}
					}));

			items.add(new CustomAlertLayoutBodyItem(
					getString(R.string.dontalk_profile_takephoto), null, false,
					new IOnCustomAlertLayoutBodyItemListener() {

						@Override
						public void onClick(View v) {
							if (dialog != null)
								dialog.dismiss();

							ArrayList<PERMISSION> array = new ArrayList<PERMISSION>();
							array.add(PERMISSION.CAMERA);

							// The camera permission is checked here and again inside
							// `takePictureFromCameraForFriendsFragment`, so the capture starts
							// only after both checks complete.
							checkSelectPermission(array,
									new PermissionListener() {

										@Override
										public void onCancel() {

										}

										@Override
										public void onComplete() {

											takePictureFromCameraForFriendsFragment();
										}

										@Override
										public void onDeny() {

										}
									});
						}
					}));

			// Video entries need API level above 10 and the viewer's own profile. For other users
			// the dialog holds only the two photo entries.
			if ((android.os.Build.VERSION.SDK_INT) > 10
					&& UserInfoManager.inst().getMyUserIdx().equals(useridx)) {

				items.add(new CustomAlertLayoutBodyItem(
						getString(R.string.dontalk_profile_getvideo), null,
						false, new IOnCustomAlertLayoutBodyItemListener() {

							@Override
							public void onClick(View v) {
								if (dialog != null)
									dialog.dismiss();

								takeVideoFromAlbumForFriendsFragment();
							}
						}));

				items.add(new CustomAlertLayoutBodyItem(
						getString(R.string.dontalk_profile_takevideo), null,
						false, new IOnCustomAlertLayoutBodyItemListener() {

							@Override
							public void onClick(View v) {
								if (dialog != null)
									dialog.dismiss();

								ArrayList<PERMISSION> array = new ArrayList<PERMISSION>();
								array.add(PERMISSION.CAMERA);
								array.add(PERMISSION.MIC_FOR_CAMCODER);

								// Recording needs both camera and microphone.
								// `takeVideoFromCameraFroFriendsFragment` repeats the same request
								// before starting the recorder.
								checkSelectPermission(array,
										new PermissionListener() {

											@Override
											public void onCancel() {

											}

											@Override
											public void onComplete() {

												takeVideoFromCameraFroFriendsFragment();
											}

											@Override
											public void onDeny() {

											}
										});

							}
						}));

			}

			dialog.makeType3(items);

			dialog.show();

			return;
		}
	};

	/**
	 * Click handler for the playing video frame, attached by `videoLayoutRunnable`. The frame's
	 * tag is 0, so detail opens on the first item. It chooses the list like
	 * `btnProfileImageClickListener`, with two differences: there is no custom-photo branch, and
	 * non-friend status comes from `getFriends()` instead of `getFriendFlag()`.
	 */
	View.OnClickListener videoClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick(500))
				return;

			if (getActivity() == null)
				return;

			int selectedPosition = 0;

			if (v.getTag() != null)
				selectedPosition = Integer
						.parseInt(String.valueOf(v.getTag()));

			videoDownloadCancel();

			stopVideoView();

			UserInfo userinfo = UserInfoManager.inst().getUserInfoWithIdx(
					getActivity(), useridx);

			UserInfo myuserinfo = UserInfoManager.inst().getMyUserInfo();

			if (userinfo.isDropOut()) {
				// 탈퇴회원
				return;
			}

			Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);

			intent.putExtra("userIdx", useridx);

			intent.putExtra("selectedPosition", selectedPosition);

			if (myuserinfo.useridx().equals(userinfo.useridx())) {
				if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {

					if (userinfo.getPublicProfilePhotoList() == null
							|| userinfo.getPublicProfilePhotoList().size() <= 0) {
						return;
					}

					// 내 공개 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.PUBLIC);
					intent.putExtra("mode", PhotoDetailActivity.MODE_ONLY_DELETE);
				} else {

					if (userinfo.getDefaultProfilePhotoKey() == null
							|| userinfo.getDefaultProfilePhotoKey().isEmpty()) {
						return;
					}

					// 내 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.NORMAL);
				}
			} else {
				if (mPublicProfileFlag == USER_PUBLIC_PROFILE_FLAG_USE
						&& !UserInfoManager.inst().getFriends()
								.contains(userinfo.useridx())) {

					if (userinfo.getPublicProfilePhotoList() == null
							|| userinfo.getPublicProfilePhotoList().size() <= 0) {
						return;
					}

					// 친구 공개 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.PUBLIC);

				} else {

					if (userinfo.getDefaultProfilePhotoKey() == null
							|| userinfo.getDefaultProfilePhotoKey().isEmpty()) {
						return;
					}

					// 친구 프로필 사진 상세 보기
					intent.putExtra("profileType", PROFILE_TYPE.NORMAL);
				}
			}

			startActivityForResult(intent, 1600);
			return;
		}
	};

	/**
	 * Maps the shown user's id type: 4 gives official, 2 gives sub, any other value gives main.
	 * Example: id type 3 falls through to `MAIN_ACCOUNT_TYPE`.
	 */
	private void setAccountType(UserInfo userInfo) {
		if (userInfo.getIdType() == 4) {
			mAccountIdType = ACCOUNT_ID_TYPE.OFFICIAL_ACCOUNT_TYPE;
		} else if (userInfo.getIdType() == 2) {
			mAccountIdType = ACCOUNT_ID_TYPE.SUB_ACCOUNT_TYPE;

		} else {
			mAccountIdType = ACCOUNT_ID_TYPE.MAIN_ACCOUNT_TYPE;
		}
	}

	public void setCallLocation(CALL_LOCATION callLocation) {
		mCallLocation = callLocation;
	}

	/**
	 * The checks run in order, so the first match wins. Drop-out beats hidden, hidden beats
	 * blocked, blocked beats deleted. A missing viewer or user is also treated as drop-out, which
	 * leaves only an OK button.
	 */
	private void setFriendState(UserInfo userInfo) {

		if (UserInfoManager.inst().getMyUserInfo() == null || userInfo == null) {
			mFriendState = FRIEND_STATE.DROP_OUT_STATE;
		} else {
			if (userInfo.isDropOut()) {
				mFriendState = FRIEND_STATE.DROP_OUT_STATE;
			} else if (UserInfoManager.inst().getHideFriends().contains(userInfo.useridx())) {
				mFriendState = FRIEND_STATE.HIDDEN_STATE;
			} else if (UserInfoManager.inst().getBlockFriends()
					.contains(userInfo.useridx())) {
				mFriendState = FRIEND_STATE.BLOCK_STATE;
			} else if (UserInfoManager.inst().getDeleteFriends()
					.contains(userInfo.useridx())) {
				mFriendState = FRIEND_STATE.DELETE_STATE;
			} else {
				mFriendState = FRIEND_STATE.NORMAL_STATE;
			}
		}
	}

	/**
	 * Friendship is tested with the fragment's `useridx` against the friends list. The argument is
	 * used only for the null check, and a null list counts as not a friend.
	 */
	private void setIsMyFriend(UserInfo userInfo) {

		if (UserInfoManager.inst().getMyUserInfo() == null || userInfo == null) {
			mIsMyFriend = false;
		} else {
			List<String> friends = UserInfoManager.inst().getFriends();

			if (friends != null && friends.contains(useridx)) {
				mIsMyFriend = true;
			} else {
				mIsMyFriend = false;
			}
		}
	}

	/**
	 * Compares the viewer's idx with the shown user's idx. When the viewer's idx is null, `mOwner`
	 * keeps its previous value.
	 */
	private void setProfileOwner(UserInfo userInfo) {

		String myUserIdx = UserInfoManager.inst().getMyUserInfo().useridx();

		if (myUserIdx == null) {

		} else {
			if (myUserIdx.equals(userInfo.useridx())) {
				mOwner = OWNER.ME;
			} else {
				mOwner = OWNER.OTHER;
			}
		}
	}

	/**
	 * An id type of 2 marks the viewer as a sub account. Every other value counts as main.
	 */
	private void setMyAccountType() {

		if (UserInfoManager.inst().getMyUserInfo().getIdType() == 2) {
			mMyAccountType = MY_ID_TYPE.SUB_ACCOUNT_TYPE;
		} else {
			mMyAccountType = MY_ID_TYPE.MAIN_ACCOUNT_TYPE;
		}
	}

	/**
	 * Hides both buttons and then recomputes all mode fields. The state setters must run before
	 * `setNormalProfileButtons`, which only reads them. If no branch added a button, the left one
	 * is shown disabled with no listener, so the bar is never empty. Example: a normal friend with
	 * a main account, opened from a group chat with the gift shop on and the user active, gets
	 * chat on the left and gift on the right.
	 */
	private void setBottomButtons(UserInfo userInfo) {
		tvLeft.setVisibility(View.GONE);
		tvRight.setVisibility(View.GONE);

		tvLeft.setEnabled(true);

		if (userInfo == null)
			return;

		setProfileOwner(userInfo);
		setIsMyFriend(userInfo);
		setMyAccountType();
		setFriendState(userInfo);
		setAccountType(userInfo);

		switch (mPopupType) {
		case TYPE_NORMAL:
			setNormalProfileButtons();
			break;

		case TYPE_PUBLIC_PROFILE:
			setPublicProfileButtons();
			break;
		}

		if (tvLeft.getVisibility() == View.GONE) {
			tvLeft.setVisibility(View.VISIBLE);
			tvLeft.setEnabled(false);
			tvLeft.setOnClickListener(null);
		}

	}

	/**
	 * Public-profile mode has a single button that opens `MyPublicProfileEditActivity`. Its
	 * request 1660 refreshes the card on `RESULT_OK`.
	 */
	private void setPublicProfileButtons() {

		setButton(
				getString(R.string.dontalk_public_profile_title),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (!Global.canClick())
							return;

						Intent intent = new Intent(getActivity(),
								MyPublicProfileEditActivity.class);

						startActivityForResult(intent, 1660);
					}
				});
	}

	/**
	 * Decision tree keyed on owner, then friendship, then the shown user's account type, then
	 * friend state, then call location. Buttons are added left first, then right. Example: a
	 * non-friend main account in normal state opened from `FRIEND_ADD` gets "delete
	 * recommendation" on the left and "add friend" on the right. Combinations with no branch, such
	 * as a non-friend in hidden state, add nothing and get the disabled placeholder.
	 */
	private void setNormalProfileButtons() {
		// 사용자 단축 프로필 버튼 처리
		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(
				getActivity(), useridx);

		if (mOwner == OWNER.ME) {
			if (mFriendState == FRIEND_STATE.DROP_OUT_STATE) {
				// ok

				addOkButton();
			} else {
				// 프로필 관리 버튼
				addProfileManageButton();
			}

		} else {
			if (mIsMyFriend) {

				if (mAccountIdType == ACCOUNT_ID_TYPE.MAIN_ACCOUNT_TYPE) {
					if (mFriendState == FRIEND_STATE.NORMAL_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// In a one-to-one room with the gift shop on and a main-account
							// viewer, only a gift button is added, and only for an active user. An
							// inactive user ends with the placeholder. A sub-account viewer gets
							// OK. Otherwise the OK button carries the chat label but only closes
							// the popup.
							if (mMyAccountType == MY_ID_TYPE.MAIN_ACCOUNT_TYPE
									&& Global.CONFIG_SUPPORT_GIFT_SHOP) {

								if (userInfo.getIsActive()) {
									addGiftButton();
								}
								
							} else if (mMyAccountType == MY_ID_TYPE.SUB_ACCOUNT_TYPE) {
								addOkButton();
							} else {
								// 채팅하기 버튼
								addOkButton(getString(R.string.my_profile_chatting));
							}
						} else if (mCallLocation == CALL_LOCATION.GROUP_CHATROOM) {
							// 채팅하기 버튼
							addChatButton();

							if (Global.CONFIG_SUPPORT_GIFT_SHOP
									&& mMyAccountType != MY_ID_TYPE.SUB_ACCOUNT_TYPE) {
								if (userInfo.getIsActive()) {
									addGiftButton();
								}
							}
						} else {
							addChatButton();
							
							if (Global.CONFIG_SUPPORT_GIFT_SHOP
									&& mMyAccountType != MY_ID_TYPE.SUB_ACCOUNT_TYPE) {
								if (userInfo.getIsActive()) {
									addGiftButton();
								}
							}
						}
					} else if (mFriendState == FRIEND_STATE.HIDDEN_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 숨기기 취소 버튼
							addUnHiddenButton();
						} else if (mCallLocation == CALL_LOCATION.GROUP_CHATROOM) {
							// 채팅하기 버튼
							addChatButton();

							// 숨기기 취소 버튼
							addUnHiddenButton();

						} else {
							// 채팅하기 버튼
							addChatButton();

							// 숨기기 취소 버튼
							addUnHiddenButton();
						}
					} else if (mFriendState == FRIEND_STATE.BLOCK_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 차단 해제 버튼
							addUnBlockButton();
						} else {
							// 차단 해제 버튼
							addUnBlockButton();
						}
					} else if (mFriendState == FRIEND_STATE.DELETE_STATE) {
						// 삭제 해제 버튼
						addUnDeleteButton();
					} else if (mFriendState == FRIEND_STATE.DROP_OUT_STATE) {
						// 확인 버튼
						addOkButton();
					}
				} else if (mAccountIdType == ACCOUNT_ID_TYPE.OFFICIAL_ACCOUNT_TYPE) {

					if (mFriendState == FRIEND_STATE.NORMAL_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 확인 버튼
							addOkButton();
						} else {
							// 채팅하기 버튼
							addChatButton();
						}
					} else if (mFriendState == FRIEND_STATE.HIDDEN_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 숨기기 취소 버튼
							addUnHiddenButton();
						} else {
							// 채팅하기 버튼
							addChatButton();

							// 숨기기 취소 버튼
							addUnHiddenButton();
						}
					} else if (mFriendState == FRIEND_STATE.BLOCK_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 차단 해제 버튼
							addUnBlockButton();
						} else {
							// 차단 해제 버튼
							addUnBlockButton();
						}
					} else if (mFriendState == FRIEND_STATE.DELETE_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 삭제 해제 버튼
							addUnDeleteButton();
						} else {
							// 삭제 해제 버튼
							addUnDeleteButton();
						}
					} else if (mFriendState == FRIEND_STATE.DROP_OUT_STATE) {
						// 확인 버튼
						addOkButton();
					}
				} else if (mAccountIdType == ACCOUNT_ID_TYPE.SUB_ACCOUNT_TYPE) {

					if (mFriendState == FRIEND_STATE.NORMAL_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 채팅하기 버튼
							addOkButton(getString(R.string.my_profile_chatting));
						} else {
							// 채팅하기 버튼
							addChatButton();
						}
					} else if (mFriendState == FRIEND_STATE.HIDDEN_STATE) {
						if (mCallLocation == CALL_LOCATION.ONE_AND_ONE_CHATROOM) {
							// 숨기기 취소 버튼
							addUnHiddenButton();
						} else {
							// 채팅하기 버튼
							addChatButton();

							// 숨기기 취소 버튼
							addUnHiddenButton();
						}
					} else if (mFriendState == FRIEND_STATE.BLOCK_STATE) {
						// 차단 해제 버튼
						addUnBlockButton();
					} else if (mFriendState == FRIEND_STATE.DELETE_STATE) {
						// 삭제 해제 버튼
						addUnDeleteButton();
					} else if (mFriendState == FRIEND_STATE.DROP_OUT_STATE) {
						// ok 버튼
						addOkButton();
					}
				}
			} else {

				if (mAccountIdType == ACCOUNT_ID_TYPE.MAIN_ACCOUNT_TYPE) {

					if (mFriendState == FRIEND_STATE.NORMAL_STATE) {
						if (mCallLocation == CALL_LOCATION.FRIEND_ADD) {
							// 친구 추천 삭제
							addRecommendDeleteButton();

							// 친구 추가
							addFriendAddButton();
						} else {
							if (!userInfo.getIsActive()) {
								addOkButton();
							} else {
								// 친구 추가
								addFriendAddButton();
							}
						}
					} else if (mFriendState == FRIEND_STATE.DROP_OUT_STATE) {
						// 확인만
						addOkButton();
					}
				} else if (mAccountIdType == ACCOUNT_ID_TYPE.OFFICIAL_ACCOUNT_TYPE) {
					// An official account that cannot be added as a friend gets a chat button
					// whatever its friend state.
					if (!userInfo.getFriendAddable()) {
						// 채팅하기 버튼
						addChatButton();
					} else {
						if (mFriendState == FRIEND_STATE.NORMAL_STATE) {
							// 친구 추가
							addFriendAddButton();
						} else if (mFriendState == FRIEND_STATE.DROP_OUT_STATE) {
							// 확인만
							addOkButton();
						}
					}
				} else if (mAccountIdType == ACCOUNT_ID_TYPE.SUB_ACCOUNT_TYPE) {

					if (mFriendState == FRIEND_STATE.NORMAL_STATE) {
						if (mCallLocation == CALL_LOCATION.FRIEND_ADD) {
							// 친구 추천 삭제
							addRecommendDeleteButton();

							// 친구 추가
							addFriendAddButton();
						} else {
							// 친구 추가
							if (!userInfo.getIsActive()) {
								addOkButton();
							} else {
								addFriendAddButton();
							}
						}
					} else if (mFriendState == FRIEND_STATE.DROP_OUT_STATE) {
						// 확인만
						addOkButton();
					}
				}
			}
		}
	}

	private void addChatButton() {
		setButton(getString(R.string.my_profile_chatting),
				btnGoChatRoomClickListener);
	}

	private void addGiftButton() {
		setButton(getString(R.string.dontalk_myprofile_gift), new GiftClickListener(useridx));
	}

	private void addUnHiddenButton() {
		setButton(getString(R.string.dontalk_myprofile_dontalk_hidden_cancel),
				btnUnHiddenClickListener);
	}

	private void addUnBlockButton() {
		setButton(getString(R.string.dontalk_myprofile_dontalk_block_cancel),
				btnUnBlockClickListener);
	}

	/**
	 * Restoring a deleted friend reuses the "add friend" label with the undelete action.
	 */
	private void addUnDeleteButton() {
		setButton(getString(R.string.addfriend), btnUnDeleteClickListener);
	}

	private void addOkButton() {

		setButton(getString(R.string.ok), btnOkClickListener);
	}

	/**
	 * A null or empty label falls back to the standard OK text. The click action is the same
	 * close-the-popup listener either way.
	 */
	private void addOkButton(String okBtnStr) {

		if (okBtnStr == null || okBtnStr.isEmpty()) {
			okBtnStr = getString(R.string.ok);
		}

		setButton(okBtnStr, btnOkClickListener);
	}

	private void addFriendAddButton() {
		setButton(getString(R.string.addfriend), btnFriendAddClickListener);
	}

	private void addProfileManageButton() {
		setButton(getString(R.string.dontalk_profile_my_profile),
				btnProfileManageClickListener);
	}

	private void addRecommendDeleteButton() {
		setButton(getString(R.string.menu_delete), btnRecommendDeleteClickListener);
	}

	View.OnClickListener btnProfileManageClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			manageMyProfile();
		}
	};

	View.OnClickListener btnGoChatRoomClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			goChatroom();
		}
	};

	View.OnClickListener btnUnHiddenClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick())
				return;
			
			unHiddenFriend();
		}
	};

	View.OnClickListener btnUnBlockClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			unBlockFriend();
		}
	};

	View.OnClickListener btnUnDeleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			unDeleteFriend();
		}
	};

	/**
	 * Closes the popup the same way as a background tap. It finishes the host when `isSlide`, and
	 * otherwise pops the fragment back stack. `mOkButtonCallback` runs only after the close has
	 * been requested.
	 */
	View.OnClickListener btnOkClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!Global.canClick())
				return;

			Global.hideSoftKeyboard(getActivity());

			if (isSlide) {
				Global.hideSoftKeyboard(activity);
				activity.finish();
			} else {
				if (activity != null) {
					Global.hideSoftKeyboard(activity);
				}
				FragmentManager manager = getFragmentManager();
				manager.popBackStack();
			}

			if (mOkButtonCallback != null) {
				mOkButtonCallback.onClick();
			}
		}
	};

	View.OnClickListener btnFriendAddClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			addToFriend();
		}
	};

	View.OnClickListener btnRecommendDeleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			deleteToFriend();
		}
	};

	/**
	 * The activity is stored before `super` runs, and `mDetatched` is reset because a retained
	 * instance can be attached again after a detach.
	 */
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);

		mDetatched = false;
	}

	/**
	 * Cancels image loads for the main photo and every thumbnail, and stops video, so no pending
	 * load or player outlives the views. `mDetatched` is set last, after `super.onDetach`.
	 */
	public void onDetach() {

		if (profileImageView != null) {
			ImageFetcher.cancelLoadImage(profileImageView);
		}

		if (arrPhotoThumbs != null) {
			for (ImageView imgView : arrPhotoThumbs) {
				ImageFetcher.cancelLoadImage(imgView);
			}
		}

		stopVideoView();

		System.gc();
		super.onDetach();

		mDetatched = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		stopVideoView();
	}

	/**
	 * The finish callback fires on every destroy. The rename callback is dropped so a late rename
	 * reply cannot call into the host.
	 */
	@Override
	public void onDestroy() {

		if (mFriendFinishCallback != null) {
			mFriendFinishCallback.onFinish();
		}

		mChatNameEditCompleteCallback = null;

		super.onDestroy();
	}

	/**
	 * Saves exactly the four values `onCreateView` restores. Callbacks, `bSelected` and the other
	 * mode fields are not stored here, so the host must set them again after recreation.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("useridx", useridx);
		outState.putBoolean("isSlide", isSlide);

		if (mPopupType != null) {
			outState.putSerializable("popupType", mPopupType);
		}

		if (mCallLocation != null) {
			outState.putSerializable("call_location", mCallLocation);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Global.hideSoftKeyboard(getActivity());
	}

	/**
	 * `setRetainInstance(true)` keeps this object, its callbacks and its fields across
	 * configuration changes. That is why `onConfigurationChanged` re-inflates into the existing
	 * root instead of relying on a new fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			getActivity()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		setRetainInstance(true);
	}

	public void setPopupType(POPUP_TYPE popuptype) {
		mPopupType = popuptype;
	}

	/**
	 * Outside `ProfileSlidingActivity`, selecting the popup also marks it as the current page.
	 * Inside that host, `setIsCurrentPage` controls the flag instead.
	 */
	public void setSelected(boolean isSelected) {
		bSelected = isSelected;

		if (!(activity instanceof ProfileSlidingActivity)) {
			mIsCurrentPage = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Restores what `onSaveInstanceState` stored. Popup type and call location are replaced
		// only when present, so a missing entry keeps the field default.
		if (null != savedInstanceState) {
			useridx = savedInstanceState.getString("useridx");
			isSlide = savedInstanceState.getBoolean("isSlide");

			if (savedInstanceState.getSerializable("popupType") != null) {
				mPopupType = (POPUP_TYPE) savedInstanceState
						.getSerializable("popupType");
			}

			if (savedInstanceState.getSerializable("call_location") != null) {
				mCallLocation = (CALL_LOCATION) savedInstanceState
						.getSerializable("call_location");
			}
		}

		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.dontalk_profile_layout_new, container, false);

		mainProgressBar = view.findViewById(R.id.custom_progressbar);
		// Setting a null click listener still makes the overlay clickable, so it swallows taps
		// while visible instead of letting them reach the root's close handler.
		mainProgressBar.setOnClickListener(null);

		// A selected popup clears this user's update notice time as soon as its view is created.
		if (bSelected) {
			UserInfoManager.inst().setUpdatedNotiTime(getActivity(), useridx,
					0);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		setupView(getView());
	}

	Handler mhandler;
	AsyncTask<String, Void, File> mVideoPlayTask = null;

	/**
	 * The pending video layout runnable is removed first because it points at views about to be
	 * thrown away. The root is emptied and the same layout is inflated into it. `setupView` then
	 * rebinds every view field and reloads the content, so any playing video is discarded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mhandler != null && videoLayoutRunnable != null) {
			mhandler.removeCallbacks(videoLayoutRunnable);
		}

		ViewGroup vg = (ViewGroup) getView();
		vg.removeAllViewsInLayout();
		View root = LayoutInflater.from(getActivity()).inflate(
				R.layout.dontalk_profile_layout_new, vg);

		setupView((ViewGroup) root);
	}

	/**
	 * Binds all view fields, then paints in a fixed order. First the themed placeholder, then
	 * `setView` for the phone and rename controls, then `initView` from cached data (only when
	 * logged in), and finally `reqDefaultProfile` for the server refresh that repaints what
	 * changed.
	 */
	void setupView(View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A tap on the background outside the content closes the popup. It marks the
				// fragment detached at once so callbacks still in flight stop touching it.
				if (mDetatched)
					return;

				if (isSlide) {
					Global.hideSoftKeyboard(activity);
					activity.finish();
				} else {
					if (activity != null) {
						Global.hideSoftKeyboard(activity);
					}
					FragmentManager manager = getFragmentManager();
					manager.popBackStack();
				}

				mDetatched = true;
			}
		});

		tvLeft = (TextView) view
				.findViewById(R.id.tv_dontalk_profile_layout_left_button_text);
		tvRight = (TextView) view
				.findViewById(R.id.tv_dontalk_profile_layout_right_button_text);

		tvChatName = (TextView) view
				.findViewById(R.id.tv_dontalk_profile_layout_chatname);
		tvMessage = (TextView) view
				.findViewById(R.id.tv_dontalk_profile_layout_message);
		tvPhoneNumber = (TextView) view
				.findViewById(R.id.tv_dontalk_profile_layout_phone);

		imgLike = (ImageView) view
				.findViewById(R.id.view_dontalk_profile_layout_fav);

		imgCamera = (ImageView) view
				.findViewById(R.id.view_dontalk_profile_layout_camera);

		imgLike.setOnClickListener(new LikeiconClickListener(useridx));
		imgCamera.setOnClickListener(btnCameraClickListener);

		imgVideo = (ImageView) view
				.findViewById(R.id.view_dontalk_profile_layout_video_img);

		viewProfileImageDim = (View) view
				.findViewById(R.id.view_dontalk_profile_layout_dim);

		layoutPhotoList = (LinearLayout) view
				.findViewById(R.id.ll_dontalk_profile_layout_photo_list);

		layoutPublicProfile = (RelativeLayout) view
				.findViewById(R.id.ll_dontalk_profile_layout_public_use);

		btnPublicProfileSwitch = view
				.findViewById(R.id.view_dontalk_profile_layout_public_use_switch);

		profileImageView = (ImageView) view
				.findViewById(R.id.iv_dontalk_profile_layout_photo);

		profileProgressBar = (ProgressBar) view
				.findViewById(R.id.pb_dontalk_profile_layout_photo_progressbar);

		layoutVideoFrame = (RelativeLayout) view
				.findViewById(R.id.ll_dontalk_profile_layout_video_frame);

		chatNameText = (TextView) view
				.findViewById(R.id.tv_dontalk_profile_layout_chatname);

		editView = (ImageView) view
				.findViewById(R.id.view_dontalk_profile_layout_edit);

		adminIcon = (View) view
				.findViewById(R.id.view_dontalk_profile_layout_chatname_admin_icon);

		if (Build.VERSION.SDK_INT < 14) {
			tvMessage.setEllipsize(null);
		}

		View contentMain = view
				.findViewById(R.id.ll_dontalk_profile_layout_content);
		// As with the progress overlay, a null listener makes the content area consume taps, so
		// only taps outside it reach the root's close handler.
		contentMain.setOnClickListener(null);

		final Context context = getActivity();

		// Flag and id type come from the cached user. Both are refreshed later: the flag in
		// `reqDefaultProfile`, and the id type only when `setupView` runs again.
		mPublicProfileFlag = UserInfoManager.inst()
				.getUserInfoWithIdx(context, useridx)
				.getPublicProfileFlag();

		accountType = UserInfoManager.inst().getUserInfoWithIdx(context, useridx).getIdType();

		// Placeholder background picked from `useridx` as an integer. It stays visible until a
		// photo loads, and the same choice is reused when a load misses the cache.
		DontalkTheme.setImage(
				getActivity(),
				profileImageView,
				Global.chooseDefaultBackground(Global
						.Int(useridx)));

		setView();

		if (UserInfoManager.inst().loginStatus == LoginStatus.LoginStatusLogin) {
			initView();
		}

		reqDefaultProfile(useridx);
	}

	/**
	 * Paints every section from the cached `UserInfo`. It does nothing when detached or when the
	 * user is unknown. Each successful change (friend, rename, upload, refresh) calls it again.
	 * `setBottomButtons` runs before the thumbnail strip is rebuilt.
	 */
	public void initView() {
		if (mDetatched || isDetached()) {
			return;
		}

		final Context context = getActivity();

		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, useridx);

		if (userInfo == null) {
			return;
		}

		setPhoneNumber(userInfo);

		setChatNameAndMessage(userInfo);

		setCameraOrLikeButton(userInfo);

		setPublicProfileSwitch(userInfo);

		setDimView(userInfo);

		setDefaultProfilePhoto(userInfo);

		setBottomButtons(userInfo);

		addphotoThumnailView(useridx);
	}

	/**
	 * Sets up the phone and rename controls. The pencil is hidden for the viewer's own card,
	 * dropped-out users, non-friends, blocked, deleted or hidden friends, and id type 4. Otherwise
	 * it opens the rename editor. `reqDefaultProfile` repeats these same rules after a refresh.
	 */
	private void setView() {

		final Context context = getActivity();

		if (context == null) {
			return;
		}

		tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(
						context, useridx);

				if (userInfo != null) {
					if (userInfo.equals(UserInfoManager.inst().getMyUserInfo())) {
						return;
					}
				}

				// `ACTION_DIAL` opens the dialer with the number filled in and does not place the
				// call itself. Tapping one's own number returns earlier and does nothing.
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ userInfo.getPhoneForDisplay(getActivity())));

				activity.startActivity(i);
			}
		});

		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context,
				useridx);

		if (useridx != null
				&& useridx.equals(UserInfoManager.inst().getMyUserInfo()
						.useridx())) {
			editView.setVisibility(View.GONE);
		} else if (userInfo.isDropOut()) {
			editView.setVisibility(View.GONE);
		} else {
			if (UserInfoManager.inst().getFriends().contains(useridx)) {

				if (UserInfoManager.inst().isBlock(useridx)
						|| UserInfoManager.inst().isDelete(useridx)
						|| UserInfoManager.inst().isHide(useridx)) {
					editView.setVisibility(View.GONE);
				} else {

					if (accountType == 4) {
						editView.setVisibility(View.GONE);
					} else {
						editView.setVisibility(View.VISIBLE);
						editView.setOnClickListener(btnEditClickListener);
					}
				}
			} else {
				editView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills the first hidden slot. The left slot is used first, then the right one once the left
	 * is visible. A third call while both are visible is ignored, and a null text keeps the
	 * previous label. Example: chat then gift gives chat on the left and gift on the right.
	 */
	public void setButton(String text, View.OnClickListener listener) {
		if (tvLeft.getVisibility() == View.GONE) {
			tvLeft.setVisibility(View.VISIBLE);

			if (text != null) {
				tvLeft.setText(text);
			}

			tvLeft.setOnClickListener(listener);

		} else if (tvLeft.getVisibility() == View.VISIBLE
				&& tvRight.getVisibility() == View.GONE) {
			tvRight.setVisibility(View.VISIBLE);

			if (text != null) {
				tvRight.setText(text);
			}

			tvRight.setOnClickListener(listener);
		}
	}

	/**
	 * Asks for the chat room whose member list is just this user. When it loads, the popup is
	 * popped unless the host is `ProfileSlidingActivity`. The room opens if one exists, otherwise
	 * a toast shows. A sliding host is finished and marked detached. Nothing happens for
	 * dropped-out users.
	 */
	public void goChatroom() {
		if (mDetatched) {
			return;
		}

		if (getActivity() == null)
			return;

		if (UserInfoManager.inst().getUserInfoWithIdx(getActivity(), useridx)
				.isDropOut()) {
			return;
		}

		ArrayList<String> arrCrews = new ArrayList<String>();
		arrCrews.add(useridx);

		mainProgressBar.setVisibility(View.VISIBLE);

		ChatRoomsManager.inst(activity).reqGetRoomInfoWithUsers(activity,
				arrCrews, new OnRoomInfoLoadListener() {

					@Override
					public void onRoomInfoLoaded(RoomInfo roomInfo,
							boolean roomCreated) {
						if (mDetatched)
							return;

						if (!(activity instanceof ProfileSlidingActivity)) {
							FragmentManager manager = getFragmentManager();
							manager.popBackStack();
						}

						if (!roomCreated) {
							Toast.makeText(
									activity,
									activity.getResources().getString(
											R.string.chats_room_nocreated),
									Toast.LENGTH_LONG).show();
						} else {
							ChattingFragment.openRoomWithRoomInfo(
									activity,
									roomInfo,
									null);
						}

						if (activity instanceof ProfileSlidingActivity) {
							activity.finish();
							mDetatched = true;
						}

						mainProgressBar.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Sends the friend request. On success it notifies the host and rebuilds the rename controls
	 * and the whole card, which now sees the user as a friend. On failure only the progress
	 * overlay is hidden.
	 */
	public void addToFriend() {

		if (useridx != null) {

			mainProgressBar.setVisibility(View.VISIBLE);

			ManageContact.inst().reqAddFriendWith(getActivity(), useridx,
					new Global.BoolBlock() {
						@Override
						public void onResult(boolean result) {

							if (mDetatched)
								return;

							mainProgressBar.setVisibility(View.GONE);

							if (result) {

								if (mFriendAddCallback != null) {
									mFriendAddCallback.onFriendAdded();
								}

								setView();

								if (UserInfoManager.inst().loginStatus == LoginStatus.LoginStatusLogin) {
									initView();
								}
							}
						}
					});
		}
	}

	/**
	 * Asks for confirmation before removing the recommendation. The dialog is dismissed in the
	 * result callback before the detach check, so it closes even if the popup is gone. Whatever
	 * the result, the popup then pops itself off the back stack.
	 */
	public void deleteToFriend() {

		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
		dialog.makeType6(getString(R.string.dontalk_myprofile_dontalk_recom_friend_delete_caution), null, null,
				null, new IOnPositiveButtonClickListener() {

					@Override
					public void onClick(View v) {
						mainProgressBar.setVisibility(View.VISIBLE);

						if (useridx != null) {

							ManageContact.inst().reqRemoveRecommendFriendWith(
									getActivity(), useridx,
									new Global.BoolBlock() {
										@Override
										public void onResult(boolean result) {
											if (dialog != null) {
												dialog.dismiss();
											}

											if (mDetatched)
												return;

											mainProgressBar.setVisibility(View.GONE);

											if (result) {

												if (mFriendDeleteCallback != null) {
													mFriendDeleteCallback
															.onFriendDelete();
												}

												setView();

												if (UserInfoManager
														.inst().loginStatus == LoginStatus.LoginStatusLogin) {
													initView();
												}
											}

											FragmentManager manager = getFragmentManager();
											manager.popBackStack();
										}
									});
						}
					}
				});

		dialog.show();
	}

	/**
	 * Toggles the hidden state back. On success it broadcasts a friend-list reload so other
	 * screens refresh, then rebuilds this card with its new buttons. Unblock and undelete below
	 * follow the same pattern.
	 */
	public void unHiddenFriend() {

		mainProgressBar.setVisibility(View.VISIBLE);

		UserInfoManager.inst().toggleHideFriend(getActivity(), useridx, new Global.Response() {

			@Override
			public void onSuccess() {

				if (mDetatched)
					return;

					mainProgressBar.setVisibility(View.GONE);

					Global.postNoti(getActivity(),
							DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);

					setView();

					if (UserInfoManager.inst().loginStatus == LoginStatus.LoginStatusLogin) {
						initView();
					}
			}

			@Override
			public void onFail() {
				if (mDetatched)
					return;

				mainProgressBar.setVisibility(View.GONE);
			}
		});
	}

	public void unBlockFriend() {

		mainProgressBar.setVisibility(View.VISIBLE);

		UserInfoManager.inst().toggleBlockFriend(getActivity(), useridx, new Global.Response() {

			@Override
			public void onSuccess() {
				if (mDetatched)
					return;

					mainProgressBar.setVisibility(View.GONE);

					Global.postNoti(getActivity(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);

					setView();

					if (UserInfoManager.inst().loginStatus == LoginStatus.LoginStatusLogin) {
						initView();
					}
			}

			@Override
			public void onFail() {

				if (mDetatched)
					return;

				mainProgressBar.setVisibility(View.GONE);
			}
		});
	}

	public void unDeleteFriend() {

		mainProgressBar.setVisibility(View.VISIBLE);

		UserInfoManager.inst().toggleDeleteFriend(getActivity(), useridx, new Global.Response() {

			@Override
			public void onSuccess() {

				if (mDetatched)
					return;

				mainProgressBar.setVisibility(View.GONE);

				Global.postNoti(getActivity(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);

				setView();

				if (UserInfoManager.inst().loginStatus == LoginStatus.LoginStatusLogin) {
					initView();
				}
			}

			@Override
			public void onFail() {

				if (mDetatched)
					return;

				mainProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Closes this popup, marks it detached, then opens the full profile screen. `popBackStack`
	 * only enqueues the pop and `finish()` does not detach the fragment at once, so
	 * `getActivity()` still returns the host for the launch.
	 */
	private void manageMyProfile() {

			if (mDetatched)
				return;

			if (activity instanceof ProfileSlidingActivity) {
				activity.finish();
			} else {
				((FragmentActivity) activity).getSupportFragmentManager()
						.popBackStack();
			}

			mDetatched = true;

			Intent intent = new Intent(getActivity(), MyProfileFragmentActivity.class);
			getActivity().startActivity(intent);
	}

	/**
	 * Rebuilds the thumbnail strip from the multi-profile list. It is skipped for the viewer's own
	 * public popup and for users with a local custom photo. The row becomes visible with two or
	 * more items. Item 0 is skipped because the main photo already shows it, and the loop stops at
	 * the first item without a small thumbnail. Example: three items with thumbnails give
	 * thumbnails tagged 1 and 2. If item 0 has no thumbnail, nothing is added.
	 */
	void addphotoThumnailView(final String userIdx) {
		final Context context = getActivity();

		if (context == null) {
			return;
		}

		arrPhotoThumbs = new ArrayList<ImageView>();
		layoutPhotoList.removeAllViews();

		UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx);

		if (UserInfoManager.inst().getMyUserInfo().useridx().equals(user.useridx())) {
			if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE)
				return;
		}

		if (UserInfoManager.inst().isAvailableCustomProfile(getActivity(), userIdx))
			return;

		int padding = Global.getPixels(getActivity(), 10);
		int thumbSize = Global.getPixels(getActivity(), 44);

		List<MultiProfile> multiProfileList = user.getMultiProfileList();

		if (multiProfileList == null)
			return;

		if (multiProfileList.size() > 1) {
			layoutPhotoList.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < multiProfileList.size(); i++) {
			// the first entry is already shown as the main photo
			if (multiProfileList.get(i).getSmallThumbnail() != null && i == 0) {
				continue;
			}

			if (multiProfileList.get(i).getSmallThumbnail() == null) {
				return;
			}

			final List<MultiProfile> profileList = multiProfileList;
			final int index = i;

			final String s3Key = profileList.get(index).getSmallThumbnail();

			View layout = LayoutInflater.from(getActivity()).inflate(
					R.layout.dontalk_mini_profile_item, layoutPhotoList, false);

			final RoundedImageView img = (RoundedImageView) layout
					.findViewById(R.id.thumb);
			final ProgressBar pb = (ProgressBar) layout
					.findViewById(R.id.progressbar);
			final ImageView play = (ImageView) layout
					.findViewById(R.id.play);

			img.setCornerRadius(thumbSize);

			// Each thumbnail is a square of 44 density pixels with a 10 density pixel left margin,
			// converted to pixels by `Global.getPixels`.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
			params.leftMargin = padding;
			layout.setLayoutParams(params);

			img.setScaleType(ScaleType.CENTER_CROP);
			img.setTag(index);

			layoutPhotoList.addView(layout);

			arrPhotoThumbs.add(img);

			pb.setVisibility(View.VISIBLE);

			// `no_thumbnail` marks an item with no stored preview. Such an item is not fetched,
			// and it gets the movie icon if it is a video.
			if (s3Key != null
					&& !"no_thumbnail".equals(s3Key)) {

				int width = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH;
				int height = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT;

				ImageFetcher.loadImageWithS3Key(img, s3Key, width, height,
						new IDownloadDrawableCallback() {

							@Override
							public void onSuccess(BitmapDrawable result,
												  boolean loadedFromCache) {
								img.setImageDrawable(result);
								pb.setVisibility(View.GONE);

								// Media type 1 is handled as video throughout this class. Its play
								// overlay appears only once the preview has loaded.
								if (profileList.get(index).getMediaType() == 1) {
									play.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onFailure(int httpStatus) {
								pb.setVisibility(View.GONE);
							}

							@Override
							public void onCacheHitFailed() {

							}
						});

			} else {
				pb.setVisibility(View.GONE);

				if (profileList.get(index).getMediaType() == 1) {
					img.setImageResource(R.drawable.profile_default_movie_icon);
				}
			}

			img.setOnClickListener(btnProfileImageClickListener);
		}
	}

	/**
	 * Handles results only for `RESULT_OK`. 1600 (photo detail) and 1660 (public profile edit)
	 * refresh the card. 1721 applies a rename. 1337 (album) and 1336 (camera) pass the chosen
	 * image to `processProfileImage`. 1339 sends a picked video to the cropper, which returns as
	 * 1700. 1700 (cropper or recorder) uploads the video.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1600) {
				refreshView();
			} else if (requestCode == 1660) {
				refreshView();
			} else if (requestCode == 1721) {

				String name = intent.getStringExtra("result");

				mainProgressBar.setVisibility(View.VISIBLE);

				// A blank name from the editor falls back to the user's own `getUsername`, so
				// clearing the field restores the original name instead of sending an empty one.
				if (name == null || name.isEmpty()) {
					UserInfo oldInfo = UserInfoManager.inst()
							.getUserInfoWithIdx(activity, useridx);

					name = oldInfo.getUsername();
				}

				UserInfoManager.inst().reqChangeFriendName(activity,
						name, useridx, new Global.BoolBlock() {

							@Override
							public void onResult(boolean result) {
								if (mDetatched || activity == null)
									return;

								Context context = activity;

								mainProgressBar.setVisibility(View.GONE);

								if (result == true) {
									chatNameText.setText(UserInfoManager.inst()
											.getUserInfoWithIdx(context, useridx)
											.getUserName(context));

									if (mChatNameEditCompleteCallback != null) {
										mChatNameEditCompleteCallback.onComplete();
									}

								} else {
									Toast.makeText(context,
											context.getString(R.string.network_error),
											Toast.LENGTH_LONG).show();
								}

								setView();

								if (UserInfoManager.inst().loginStatus == LoginStatus.LoginStatusLogin) {
									initView();

									// The photo is repainted explicitly after `initView`, because
									// `initView` runs `setDefaultProfilePhoto` before the rename
									// reply's data is painted elsewhere. This keeps the main image
									// in step with the refreshed user.
									setDefaultProfilePhoto(UserInfoManager
											.inst().getUserInfoWithIdx(context, useridx));
								}

								mainProgressBar.setVisibility(View.GONE);
							}
						});
			} else if (requestCode == 1337) {
				Bundle bundle = intent.getExtras();

				if (bundle != null) {
					ArrayList<MultiPhotoSelectModel> multiPhotoInfoList = (ArrayList<MultiPhotoSelectModel>) bundle
							.get("multiPhotoInfoList");

					if (multiPhotoInfoList == null)
						return;

					// The album screen is opened with a maximum of one, and any result other than
					// exactly one selected photo is ignored.
					if (multiPhotoInfoList.size() != 1) {
						return;
					}

					Uri uri = Uri.fromFile(new File(
							multiPhotoInfoList.get(0).getPath()));

					// `isFriend` is false only for the viewer's own profile. The viewer's own
					// photo is uploaded, while a photo chosen for another user is stored on the
					// device as that user's custom photo.
					boolean isFriend = true;

					if (UserInfoManager.inst().getMyUserIdx().equals(useridx)) {
						isFriend = false;
					} else {
						isFriend = true;
					}

					processProfileImage(uri, isFriend);
				}
			} else if (requestCode == 1336) {
				// The camera writes to `CAMERAPATH`. If no file exists there after `RESULT_OK`, a
				// "cannot load file" dialog is shown instead.
				File imageFile = new File(CAMERAPATH);
				if (imageFile.exists()) {
					Uri uri = Uri.fromFile(imageFile);

					boolean isFriend = true;

					if (UserInfoManager.inst().getMyUserIdx().equals(useridx)) {
						isFriend = false;
					} else {
						isFriend = true;
					}

					processProfileImage(uri, isFriend);
				}

				else {

					final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(
							getActivity());

					dialog.makeType5(getString(R.string.cannot_load_file),
							null, null);

					dialog.show();
				}
			} else if (requestCode == 1339) {
				Uri returnUri = intent.getData();

				// The picked content URI is turned into a media store file path. The cropper
				// returns the cropped path and thumbnail as request 1700.
				String videoPath = ImageUtils.getVideoMediaStorePath(
						getActivity(), returnUri);

				Intent i = new Intent(getActivity(),
						VideoPlayCropWrappingActivity.class);
				i.putExtra("scrollMode", true);
				i.putExtra("videoPath", videoPath);

				i.putExtra("lastFlow", false);

				startActivityForResult(i, 1700);

			} else if (requestCode == 1700) {
				if (intent == null)
					return;

				String videoPath = intent.getStringExtra("path");
				String thumbPath = intent.getStringExtra("thumbnailPath");

				// Both the video path and the thumbnail path are needed for upload. If either is
				// missing, the result is dropped without showing progress.
				if (videoPath == null || thumbPath == null) {
					return;
				}

				mainProgressBar.setVisibility(View.VISIBLE);

				UserInfoManager.inst().processProfileVideoSet(getActivity(),
						0, videoPath, thumbPath,
						new Global.Response() {

							@Override
							public void onSuccess() {
								if (mDetatched)
									return;

								mainProgressBar.setVisibility(View.GONE);

								initView();

								if (mUserInfoUpdatedCallback != null) {
									mUserInfoUpdatedCallback.onUpdated();
								}
							}

							@Override
							public void onFail() {
								if (mDetatched)
									return;

								mainProgressBar.setVisibility(View.GONE);
							}
						}, null);
			}
		}
	}

	/**
	 * Crops the image, then branches. For another user it deletes any old custom file, stores the
	 * new key on the cached user, creates the folder if needed and writes the bitmap there, all
	 * locally. Example: folder P, old key A, new key B deletes P+A and writes P+B. For the viewer
	 * it uploads through `processProfileImageSet` with the progress overlay. Both paths repaint
	 * the card and notify the host.
	 */
	public void processProfileImage(Uri uri, final boolean isFriend) {
		UserInfoManager.inst().cropProfileImage(getActivity(),
				getFragmentManager(), uri, new ICropProfileImageCallback() {

					@Override
					public void onSuccess(Bitmap profileImage,
							String profileKey, Uri thumbUri, String thumbKey,
							Uri smallThumbUri, String smallThumbKey,
							Uri largeUri) {

						if (mDetatched)
							return;

						if (isFriend) {

							UserInfo userInfo = UserInfoManager
									.inst()
									.getUserInfoWithIdx(getActivity(),
											useridx);

							if (userInfo.getCustomProfileKey() != null
									&& !userInfo.getCustomProfileKey()
											.isEmpty()) {

								File customProfile = new File(
										UserInfoManager
												.getCustomProfilePath(getActivity())
												+ userInfo
														.getCustomProfileKey());
								if (customProfile.exists()) {
									customProfile.delete();
								}
							}

							userInfo.setCustomProfileKey(profileKey);

							UserInfoManager.inst().updateUserInfo(
									getActivity(), userInfo);

							File file = new File(
									UserInfoManager
											.getCustomProfilePath(getActivity()));

							if (!file.exists()) {
								file.mkdirs();
							}

							ImageUtils.ProfileImageWriter(
									profileImage,
									UserInfoManager
											.getCustomProfilePath(getActivity())
											+ profileKey, false, true);

							initView();

							if (mUserInfoUpdatedCallback != null) {
								mUserInfoUpdatedCallback.onUpdated();
							}
						} else {
							mainProgressBar.setVisibility(View.VISIBLE);
							UserInfoManager.inst().processProfileImageSet(
									getActivity(),
									0,
									profileImage, profileKey, thumbUri, thumbKey,
									smallThumbUri, smallThumbKey, largeUri,
									new Global.Response() {
										@Override
										public void onSuccess() {

											if (mDetatched)
												return;

											mainProgressBar
													.setVisibility(View.GONE);

											initView();

											if (mUserInfoUpdatedCallback != null) {
												mUserInfoUpdatedCallback
														.onUpdated();
											}
										}

										@Override
										public void onFail() {

											if (mDetatched)
												return;

											mainProgressBar
													.setVisibility(View.GONE);
										}
									}, null);

						}
					}

					@Override
					public void onFailure() {
						if (mDetatched)
							return;
					}
				});
	}

	/**
	 * Inside `ProfileSlidingActivity` the host refreshes all its pages. Elsewhere only this card
	 * repaints from cached data. Nothing happens before attachment.
	 */
	void refreshView() {
		if (activity != null) {

			if (activity instanceof ProfileSlidingActivity) {
				((ProfileSlidingActivity) activity).refreshView();
			} else {
				initView();
			}
		}

	}

	/**
	 * Sends only the public-profile flag, set to the opposite of the viewer's current one: 1
	 * becomes 0, and any other value becomes 1. On success the card repaints, so the switch
	 * drawable follows the stored flag. In public mode the host gets the new flag. The progress
	 * overlay is hidden either way.
	 */
	void togglePublicProfileUseButton() {
		mainProgressBar.setVisibility(View.VISIBLE);

		int publicProfileFlag = UserInfoManager.inst().getMyUserInfo()
				.getPublicProfileFlag();

		HashMap<String, Object> param = new HashMap<String, Object>();
		if (publicProfileFlag == USER_PUBLIC_PROFILE_FLAG_USE) {
			param.put("publicProfileFlag", USER_PUBLIC_PROFILE_FLAG_NOT_USE);
		} else {
			param.put("publicProfileFlag", USER_PUBLIC_PROFILE_FLAG_USE);
		}

		UserInfoManager.inst().requestUpdateMyUserInfo(getActivity(), param,
				null, new Global.BoolBlock() {

					@Override
					public void onResult(boolean result) {
						if (mDetatched)
							return;

						if (result == true) {
							initView();

							if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
								if (mPublicProfileUseCallback != null) {
									mPublicProfileUseCallback.onUse(UserInfoManager
											.inst().getMyUserInfo()
											.getPublicProfileFlag());
								}
							}
						}

						mainProgressBar.setVisibility(View.GONE);
					}
				});
	}

	void setChatNameAndMessage(final UserInfo userInfo) {
		String userName = null;
		String message = null;

		UserInfo mUserInfo = UserInfoManager.inst().getMyUserInfo();

		if (userInfo == null)
			return;

		// Another user's card always shows the regular name and message. The viewer's own card in
		// public mode prefers the public ones. An empty public name falls back to the regular
		// name. A null public message also falls back, but an empty one is shown as empty.
		if (!mUserInfo.useridx().equals(useridx)) {
			userName = userInfo.getUserName(getActivity());
			message = userInfo.getProfileMessage();
		} else {
			if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
				userName = userInfo.getPublicProfileName();
				message = userInfo.getPublicProfileMessage();

				if (userName == null || userName.isEmpty()) {
					userName = userInfo.getUserName(getActivity());
				}

				if (message == null) {
					message = userInfo.getProfileMessage();
				}
			} else {
				userName = userInfo.getUserName(getActivity());
				message = userInfo.getProfileMessage();
			}
		}

		// A dropped-out user's message is replaced by the notice that messages can't be sent.
		if (userInfo.isDropOut()) {
			message = getString(R.string.cant_send_message_drop_out_user);
		}

		tvChatName.setText(userName);
		tvMessage.setText(message);

		if (Build.VERSION.SDK_INT > 10) {
			tvChatName.setEllipsize(TruncateAt.END);
		}

		// An id type of 4 shows the admin badge next to the name.
		if (4 == userInfo.getIdType()) {
			adminIcon.setVisibility(View.VISIBLE);
		} else {
			adminIcon.setVisibility(View.GONE);
		}
	}

	void setPhoneNumber(UserInfo userInfo) {
		if (userInfo == null)
			return;

		final Context context = getActivity();

		if (context == null) {
			return;
		}

		// An inactive user's number is shown only if that user is a synced friend. `INVISIBLE`
		// keeps the row's space, so the layout does not shift.
		if (!userInfo.getIsActive()) {
			if (!UserInfoManager.inst().isSyncFriend(userInfo.useridx())) {
				tvPhoneNumber.setVisibility(View.INVISIBLE);
				return;
			}
		}

		if (userInfo.getPhoneForDisplay(getActivity()) != null
				&& !userInfo.getPhoneForDisplay(getActivity()).isEmpty()) {

			tvPhoneNumber.setVisibility(View.VISIBLE);

			UserInfo mUserInfo = UserInfoManager.inst().getUserInfoWithIdx(
					context, useridx);

			String phone = mUserInfo.getPhoneForDisplay(getActivity());

			tvPhoneNumber.setText(phone);
		} else {
			tvPhoneNumber.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * First tears down any playing video and its pending layout runnable. It then picks the image
	 * key: the public list's first item for the viewer's own public popup, the local custom photo
	 * for another user who has one, and otherwise the first item of the multi-profile list. A
	 * video (media type 1) uses its thumbnail key, or `no_thumbnail` when none exists. The click
	 * listener is set at the end. The drop-out and custom paths return earlier, and
	 * `setCustomProfile` handles its own listener.
	 */
	void setDefaultProfilePhoto(final UserInfo userInfo) {

		if (layoutVideoFrame != null && layoutVideoFrame.getChildCount() > 0) {
			for (int i = 0; i < layoutVideoFrame.getChildCount(); i++) {
				CustomVideoView videoView = (CustomVideoView) layoutVideoFrame
						.getChildAt(i);
				videoView.stop();
			}

			if (mhandler != null) {
				mhandler.removeCallbacks(videoLayoutRunnable);
			}

			layoutVideoFrame.removeAllViews();

			imgVideo.setVisibility(View.GONE);
		}

		if (userInfo == null)
			return;

		profileImageView.setOnClickListener(null);

		if (userInfo.isDropOut()) {
			DontalkTheme.setImage(getActivity(), profileImageView,
					"img_profile_default_non");
			return;
		}

		int type = 0;
		String s3Key = null;

		UserInfo mUserInfo = UserInfoManager.inst().getMyUserInfo();

		if (mUserInfo.useridx().equals(userInfo.useridx())) {
			if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
				List<MultiProfile> profileList = userInfo
						.getPublicProfilePhotoList();

				if (profileList != null && profileList.size() > 0) {
					if (profileList.get(0) != null) {
						type = profileList.get(0).getMediaType();
					}

					if (type == 1) {
						imgVideo.setVisibility(View.VISIBLE);
						// For the public list the keys come straight from the item. For the
						// regular list below they come from `UserInfo`'s default-photo getters.
						if (profileList.get(0).getThumbnail() != null &&
								!"no_thumbnail".equals(profileList.get(0).getThumbnail())) {
							s3Key = profileList.get(0).getThumbnail();
						} else {
							s3Key = "no_thumbnail";
						}
					} else {
						imgVideo.setVisibility(View.GONE);
						s3Key = profileList.get(0).getProfileKey();
					}

					postPhotoKey = profileList.get(0).getProfileKey();
				}

			} else {
				List<MultiProfile> profileList = userInfo
						.getMultiProfileList();
				MultiProfile photo = null;

				if (profileList != null && profileList.size() > 0
						&& (photo = profileList.get(0)) != null) {
					type = photo.getMediaType();
				}

				// `type` is changed from 0 only when `photo` was taken from the list, so when
				// `type` is 1 `photo` is never null here.
				if (type == 1) {
					imgVideo.setVisibility(View.VISIBLE);

					if (photo.getThumbnail() != null &&
							!"no_thumbnail".equals(photo.getThumbnail())) {
						s3Key = userInfo.getDefaultThumbnailPhotoKey(getActivity());
					} else {
						s3Key = "no_thumbnail";
					}
				} else {
					imgVideo.setVisibility(View.GONE);
					s3Key = userInfo.getDefaultPhotoKey(getActivity());
				}

				postPhotoKey = userInfo.getDefaultProfilePhotoKey();
			}

		} else {

			if (UserInfoManager.inst().isAvailableCustomProfile(getActivity(), useridx)) {
				setCustomProfile();
				return;
			} else {

				List<MultiProfile> profileList = userInfo.getMultiProfileList();
				MultiProfile photo = null;

				if (profileList != null && profileList.size() > 0
						&& (photo = profileList.get(0)) != null) {
					type = photo.getMediaType();
				}

				if (type == 1) {
					imgVideo.setVisibility(View.VISIBLE);
					if (photo.getThumbnail() != null &&
							!"no_thumbnail".equals(photo.getThumbnail())) {
						s3Key = userInfo.getDefaultThumbnailPhotoKey(getActivity());
					} else {
						s3Key = "no_thumbnail";
					}
				} else {
					imgVideo.setVisibility(View.GONE);
					s3Key = userInfo.getDefaultPhotoKey(getActivity());
				}

				postPhotoKey = userInfo.getDefaultProfilePhotoKey();
			}
		}


		if (s3Key != null && !"no_thumbnail".equals(s3Key)) {
			profileProgressBar.setVisibility(View.VISIBLE);
			profileImageView.setVisibility(View.VISIBLE);

			// `type` is copied into a final local so the load callback can tell whether the loaded
			// image is a video preview.
			final int t = type;

			int width = UserInfoManager.PROFILE_IMAGE_WIDTH;
			int height = UserInfoManager.PROFILE_IMAGE_HEIGHT;

			ImageFetcher.loadImageWithS3Key(profileImageView, s3Key, width,
					height, new IDownloadDrawableCallback() {

						@Override
						public void onSuccess(BitmapDrawable result,
								boolean loadedFromCache) {
							if (mDetatched)
								return;

							profileProgressBar.setVisibility(View.GONE);
							profileImageView.setImageDrawable(result);
							profileImageView.setTag(Integer.valueOf(0));

							// After a video preview loads, the viewer's own video autoplays
							// whenever the autoplay setting allows. Another user's video plays
							// only if `bSelected` is set, and the flag is then cleared, so it
							// plays at most once per selection.
							if (t == 1) {
								// 내 프로필일경우 처리
								if (UserInfoManager.inst().getMyUserInfo()
										.useridx().equals(useridx)) {
									if (ManageSetting
											.isAvailableProfileVideoAutoPlay(getActivity())) {
										setDefaultProfileVideo(userInfo);
									}
								} else {
									if (bSelected) {
										if (ManageSetting
												.isAvailableProfileVideoAutoPlay(getActivity())) {
											setDefaultProfileVideo(userInfo);
										}

										bSelected = false;
									}
								}
							}
						}

						@Override
						public void onFailure(int httpStatus) {
							if (mDetatched)
								return;

							profileProgressBar.setVisibility(View.GONE);
						}

						// On a cache miss the themed placeholder is shown again, the same one
						// `setupView` uses.
						@Override
						public void onCacheHitFailed() {

							if (mDetatched)
								return;

							DontalkTheme
									.setImage(
											getActivity(),
											profileImageView,
											Global.chooseDefaultBackground(Global
													.Int(useridx)));
						}
					});
		} else {
			// A video without a preview shows the movie icon and still follows the same autoplay
			// rules. Any other case without a key shows the themed placeholder, or the drop-out
			// image.
			if ("no_thumbnail".equals(s3Key) && type == 1) {
				profileImageView
						.setImageResource(R.drawable.profile_default_movie_icon);

				if (UserInfoManager.inst().getMyUserInfo().useridx()
						.equals(useridx)) {
					if (ManageSetting.isAvailableProfileVideoAutoPlay(getActivity())) {
						setDefaultProfileVideo(userInfo);
					}
				} else {
					if (bSelected) {
						if (ManageSetting.isAvailableProfileVideoAutoPlay(getActivity())) {
							setDefaultProfileVideo(userInfo);
						}
						bSelected = false;
					}
				}
			} else {

				imgVideo.setVisibility(View.GONE);

				if (userInfo.isDropOut() == false) {
					DontalkTheme.setImage(
							getActivity(),
							profileImageView,
							Global.chooseDefaultBackground(Global
									.Int(useridx)));

				} else {
					DontalkTheme.setImage(getActivity(), profileImageView,
							"img_profile_default_non");
				}
			}
		}

		profileImageView.setOnClickListener(btnProfileImageClickListener);

	}

	/**
	 * Posted 800 ms after playback starts. It hides the still image and the video icon so the
	 * playing video shows underneath, and makes the frame clickable. Clearing `mhandler` lets the
	 * next playback create a fresh handler.
	 */
	Runnable videoLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			imgVideo.setVisibility(View.GONE);
			profileImageView.setVisibility(View.GONE);
			layoutVideoFrame.setOnClickListener(videoClickListener);
			mhandler = null;
		}
	};

	/**
	 * Clears the frame, then takes the first item of the same list the photo came from. If that
	 * video is already in the disk cache, a muted `CustomVideoView` filling the frame is added and
	 * started once prepared. If not, and the download setting allows it, the video is downloaded
	 * first. Both ends of playback (stop and complete) restore the still image and hide the frame.
	 */
	void setDefaultProfileVideo(final UserInfo user) {

		if (layoutVideoFrame != null && layoutVideoFrame.getChildCount() > 0) {
			for (int i = 0; i < layoutVideoFrame.getChildCount(); i++) {
				CustomVideoView videoView = (CustomVideoView) layoutVideoFrame
						.getChildAt(i);
				videoView.stop();
			}

			layoutVideoFrame.removeAllViews();
		}

		List<MultiProfile> multiProfileList = null;

		if (UserInfoManager.inst().getMyUserInfo().useridx().equals(user.useridx())) {
			if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
				multiProfileList = user.getPublicProfilePhotoList();
			} else {
				multiProfileList = user.getMultiProfileList();
			}
		} else {
			multiProfileList = user.getMultiProfileList();
		}

		if (multiProfileList == null || multiProfileList.size() < 1) {
			return;
		}

		String defaultPhotoKey = multiProfileList.get(0).getProfileKey();
		// Recording the key here lets `videoDownloadCancel` remove the listener of the download
		// this method may start.
		postPhotoKey = defaultPhotoKey;

		File cacheFile = VideoDownLoader.getInstance(getActivity())
				.getVideoFileFromDiskCache(
						ManageSetting.s3urlForKey(
								getActivity(), defaultPhotoKey));

		if (cacheFile != null && cacheFile.exists()) {
			layoutVideoFrame.setVisibility(View.VISIBLE);
			layoutVideoFrame.setTag(Integer.valueOf(0));

			CustomVideoView customVideoView = new CustomVideoView(getActivity());
			customVideoView.setDataSource(Uri.parse(cacheFile.getAbsolutePath()));
			customVideoView.setMute();

			customVideoView
					.setIOnVideoViewListener(new OnVideoViewListener() {

						@Override
						public void onStop() {
							if (mhandler != null) {
								mhandler.removeCallbacks(videoLayoutRunnable);
								mhandler = null;
							}

							profileImageView.setVisibility(View.VISIBLE);

							layoutVideoFrame.setVisibility(View.GONE);

							layoutVideoFrame.removeAllViews();
						}

						@Override
						public void onPrepared(MediaPlayer arg0) {
							arg0.setLooping(false);
							arg0.start();

							if (mhandler == null) {
								mhandler = new Handler();
							}

							mhandler.postDelayed(videoLayoutRunnable, 800);
						}

						@Override
						public void onComplete(MediaPlayer mp) {
							if (mhandler != null) {
								mhandler.removeCallbacks(videoLayoutRunnable);
								mhandler = null;
							}

							profileImageView.setVisibility(View.VISIBLE);

							layoutVideoFrame.setVisibility(View.GONE);

							stopVideoView();
						}
					});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutVideoFrame.addView(customVideoView, params);

		} else {

			if (ManageSetting
					.isAvailableProfileVideoDownload(getActivity())) {
				onVideoDownload(defaultPhotoKey);
			}
		}
	}

	/**
	 * Kept as a field so `videoDownloadCancel` can detach exactly this listener from the
	 * downloader.
	 */
	VideoDownLoader.VideoDownLoaderCompleteListener videoDownloadListener;

	/**
	 * Starts the download with the progress spinner shown. When it finishes, it looks the file up
	 * in the disk cache again and builds the same muted, non-looping player as
	 * `setDefaultProfileVideo`. A failed result, a missing file or a detached popup only hides the
	 * spinner.
	 */
	void onVideoDownload(final String s3Key) {

		if (mDetatched)
			return;

		if (s3Key == null)
			return;

		profileProgressBar.setVisibility(View.VISIBLE);

		videoDownloadListener = new VideoDownLoader.VideoDownLoaderCompleteListener() {
			@Override
			public void onResult(boolean result) {
				if (mDetatched || getActivity() == null) {
					profileProgressBar.setVisibility(View.GONE);
					return;
				}

				profileProgressBar.setVisibility(View.GONE);

				if (!result) {
					return;
				}

				File cacheFile = VideoDownLoader.getInstance(getActivity())
						.getVideoFileFromDiskCache(
								ManageSetting.s3urlForKey(
										getActivity(), s3Key));

				if (cacheFile == null) {
					profileProgressBar.setVisibility(View.GONE);
					return;
				}

				layoutVideoFrame.setVisibility(View.VISIBLE);

				layoutVideoFrame.setTag(Integer.valueOf(0));

				final CustomVideoView customVideoView = new CustomVideoView(
						getActivity());

				customVideoView.setDataSource(Uri.parse(cacheFile.getAbsolutePath()));

				customVideoView.setMute();

				customVideoView
						.setIOnVideoViewListener(new OnVideoViewListener() {

							@Override
							public void onStop() {
								if (mhandler != null) {
									mhandler.removeCallbacks(videoLayoutRunnable);
									mhandler = null;
								}

								profileImageView.setVisibility(View.VISIBLE);

								layoutVideoFrame.setVisibility(View.GONE);

								layoutVideoFrame.removeAllViews();
							}

							@Override
							public void onPrepared(MediaPlayer arg0) {
								arg0.setLooping(false);
								arg0.start();

								if (mhandler == null) {
									mhandler = new Handler();
								}

								mhandler.postDelayed(videoLayoutRunnable, 800);
							}

							@Override
							public void onComplete(MediaPlayer mp) {
								if (mhandler != null) {
									mhandler.removeCallbacks(videoLayoutRunnable);
									mhandler = null;
								}

								profileImageView.setVisibility(View.VISIBLE);

								layoutVideoFrame.setVisibility(View.GONE);

								stopVideoView();
							}
						});

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				layoutVideoFrame.addView(customVideoView, params);
			}

			@Override
			public void onCancel() {
				profileProgressBar.setVisibility(View.GONE);
			}
		};

		VideoDownLoader.downLoad(getActivity(), s3Key, videoDownloadListener);
	}

	/**
	 * A dropped-out user shows neither icon. The viewer's own card shows the camera only outside
	 * public mode, and only while another item may be added. A friend shows the favourite star,
	 * selected when the user is in the favourites list, plus the camera unless the id type is 4.
	 * Both are hidden for blocked, hidden or deleted friends and for non-friends.
	 */
	void setCameraOrLikeButton(UserInfo userInfo) {

		if (userInfo == null)
			return;

		UserInfo mUserInfo = UserInfoManager.inst().getMyUserInfo();

		if (userInfo.isDropOut()) {
			imgLike.setVisibility(View.GONE);
			imgCamera.setVisibility(View.GONE);
		} else if (mUserInfo.useridx().equals(useridx)) {
			imgLike.setVisibility(View.GONE);

			if (mUserInfo.checkPossibleAddMultiProfile()) {
				if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
					imgCamera.setVisibility(View.GONE);
				} else {
					imgCamera.setVisibility(View.VISIBLE);
				}
			} else {
				imgCamera.setVisibility(View.GONE);
			}

		} else if (UserInfoManager.inst().getFriends().contains(useridx)
				&& !userInfo.isDropOut()) {

			if (UserInfoManager.inst().getFavorites().contains(useridx)) {
				imgLike.setSelected(true);
			} else {
				imgLike.setSelected(false);
			}

			if (UserInfoManager.inst().isBlock(useridx)
					|| UserInfoManager.inst().isHide(useridx)
					|| UserInfoManager.inst().isDelete(useridx)) {
				imgLike.setVisibility(View.GONE);
				imgCamera.setVisibility(View.GONE);
			} else {
				imgLike.setVisibility(View.VISIBLE);

				if (userInfo.getIdType() == 4) {
					imgCamera.setVisibility(View.GONE);
				} else {
					imgCamera.setVisibility(View.VISIBLE);
				}
			}
		} else {
			imgLike.setVisibility(View.GONE);
			imgCamera.setVisibility(View.GONE);
		}
	}

	/**
	 * The switch row appears only on the viewer's own card in public mode. Its drawable shows the
	 * current flag, and tapping it sends the toggled flag to the server.
	 */
	void setPublicProfileSwitch(UserInfo userInfo) {
		if (userInfo == null)
			return;

		UserInfo mUserInfo = UserInfoManager.inst().getMyUserInfo();

		if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
			if (mUserInfo.useridx().equals(userInfo.useridx())) {
				layoutPublicProfile.setVisibility(View.VISIBLE);

				if (userInfo.getPublicProfileFlag() == USER_PUBLIC_PROFILE_FLAG_USE) {
					btnPublicProfileSwitch
							.setBackgroundResource(R.drawable.pro_switch_on);
				} else {
					btnPublicProfileSwitch
							.setBackgroundResource(R.drawable.pro_switch_off);
				}

				btnPublicProfileSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						togglePublicProfileUseButton();
					}
				});

			} else {
				layoutPublicProfile.setVisibility(View.GONE);
			}
		} else {
			layoutPublicProfile.setVisibility(View.GONE);
		}
	}

	/**
	 * The dim layer is shown only when the user has two or more multi-profile items (the case
	 * where the thumbnail strip appears), and never on the viewer's own public card or for
	 * dropped-out users.
	 */
	void setDimView(UserInfo userInfo) {

		UserInfo mUserInfo = UserInfoManager.inst().getMyUserInfo();

		if (userInfo == null) {
			viewProfileImageDim.setVisibility(View.INVISIBLE);
		} else if (mUserInfo.useridx().equals(userInfo.useridx())) {
			if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
				viewProfileImageDim.setVisibility(View.INVISIBLE);
			} else {
				if (userInfo == null || userInfo.isDropOut()) {
					viewProfileImageDim.setVisibility(View.INVISIBLE);
				} else {
					if (userInfo.getMultiProfileList() == null) {
						viewProfileImageDim.setVisibility(View.INVISIBLE);
					} else if (userInfo.getMultiProfileList().size() < 2) {
						viewProfileImageDim.setVisibility(View.INVISIBLE);
					} else {
						viewProfileImageDim.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			if (userInfo == null || userInfo.isDropOut()) {
				viewProfileImageDim.setVisibility(View.INVISIBLE);
			} else {
				if (userInfo.getMultiProfileList() == null) {
					viewProfileImageDim.setVisibility(View.INVISIBLE);
				} else if (userInfo.getMultiProfileList().size() < 2) {
					viewProfileImageDim.setVisibility(View.INVISIBLE);
				} else {
					viewProfileImageDim.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Snapshot taken before the server refresh. `reqDefaultProfile` compares it with the refreshed
	 * user to decide whether the main photo must be redrawn.
	 */
	boolean isDropOut = false;
	String oldPhotoKey = null;

	/**
	 * Records the drop-out state and photo key, then asks the server for the current profile. On
	 * success it repaints every section and the rename pencil. The main photo is redrawn only when
	 * something changed: a revived user, a newly dropped user, a different key, or a key appearing
	 * where there was none. Example: old key A and new key B redraws it; A and A keeps the current
	 * image and any playing video. Failure changes nothing.
	 */
	public void reqDefaultProfile(final String userIdx) {
		final Context context = getActivity();

		if (context == null) {
			return;
		}

		if (userIdx == null) {
			return;
		}

		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context,
				userIdx);
		isDropOut = userInfo.isDropOut();

		if (userInfo == null) {
			return;
		}

		oldPhotoKey = userInfo.getDefaultProfilePhotoKey();

		userInfo.reqDefaultProfile(getActivity(), new Global.BoolBlock() {

			@Override
			public void onResult(boolean result) {
				if (mDetatched)
					return;

				if (!result) {
					return;
				}

				final UserInfo updateInfo = UserInfoManager.inst()
						.getUserInfoWithIdx(context, useridx);

				mPublicProfileFlag = UserInfoManager.inst()
						.getUserInfoWithIdx(context, useridx)
						.getPublicProfileFlag();

				String newPhotoKey = updateInfo.getDefaultProfilePhotoKey();

				setPhoneNumber(updateInfo);

				setChatNameAndMessage(updateInfo);

				setCameraOrLikeButton(updateInfo);

				setPublicProfileSwitch(updateInfo);

				setDimView(updateInfo);

				setBottomButtons(updateInfo);

				addphotoThumnailView(userIdx);

				if (useridx.equals(UserInfoManager.inst().getMyUserInfo()
						.useridx()) || updateInfo.isDropOut()) {
					editView.setVisibility(View.GONE);
				} else {

					if (UserInfoManager.inst().getFriends().contains(useridx)) {

						if (UserInfoManager.inst().isBlock(useridx)
								|| UserInfoManager.inst().isDelete(useridx)
								|| UserInfoManager.inst().isHide(useridx)) {
							editView.setVisibility(View.GONE);
						} else {

							if (accountType == 4) {
								editView.setVisibility(View.GONE);
							} else {
								editView.setVisibility(View.VISIBLE);
								editView.setOnClickListener(btnEditClickListener);
							}
						}
					} else {
						editView.setVisibility(View.GONE);
					}
				}

				if (isDropOut) {
					if (updateInfo.isDropOut() == false) {
						// `bSelected` is set before redrawing so a changed video profile may
						// autoplay once.
						bSelected = true;
						setDefaultProfilePhoto(updateInfo);
					}
				} else if (updateInfo.isDropOut()) {
					setDefaultProfilePhoto(updateInfo);
				} else {

					if (oldPhotoKey != null) {
						if (!oldPhotoKey.equals(newPhotoKey)) {
							bSelected = true;
							setDefaultProfilePhoto(updateInfo);
						}
					} else {
						if (newPhotoKey != null) {
							bSelected = true;
							setDefaultProfilePhoto(updateInfo);
						}
					}
				}

				if (mUserInfoUpdatedCallback != null) {
					mUserInfoUpdatedCallback.onUpdated();
				}

				// A popup that is the current page marks this user's update as seen once fresh
				// data has arrived.
				if (mIsCurrentPage) {
					UserInfoManager.inst().setUpdatedNotiTime(context,
							useridx, 0);
				}
			}
		});
	}

	/**
	 * Cancels any video task and shows the still image at once. Stopping the players and clearing
	 * the frame is posted to the handler of the calling thread's looper, so it runs after the
	 * current event. The video icon reappears only if there were players to remove.
	 */
	public void stopVideoView() {

		if (mVideoPlayTask != null) {
			mVideoPlayTask.cancel(true);

			mVideoPlayTask = null;
		}

		if (layoutVideoFrame == null) {
			return;
		}

		profileImageView.setVisibility(View.VISIBLE);

		Handler stopHandler = new Handler();
		stopHandler.post(new Runnable() {
			@Override
			public void run() {

				layoutVideoFrame.setVisibility(View.GONE);

				if (layoutVideoFrame != null
						&& layoutVideoFrame.getChildCount() > 0) {

					for (int i = 0; i < layoutVideoFrame.getChildCount(); i++) {
						CustomVideoView videoView = (CustomVideoView) layoutVideoFrame
								.getChildAt(i);

						videoView.stop();
					}

					layoutVideoFrame.removeAllViews();
					imgVideo.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Plays the first item of the current list when it is a video. If no player exists yet, one is
	 * built (and downloaded if needed). Otherwise the existing players resume. Users with a local
	 * custom photo never play video.
	 */
	public void playVideoView() {

		if (getActivity() == null) {
			return;
		}

		if (layoutVideoFrame == null) {
			return;
		}

		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(
				getActivity(), useridx);

		if (UserInfoManager.inst().isAvailableCustomProfile(getActivity(), useridx)) {
			return;
		} else {

			List<MultiProfile> multiProfileList;

			if (mPopupType == POPUP_TYPE.TYPE_PUBLIC_PROFILE) {
				multiProfileList = userInfo.getPublicProfilePhotoList();
			} else {
				multiProfileList = userInfo.getMultiProfileList();
			}

			if (multiProfileList == null || multiProfileList.size() <= 0) {
				return;
			}

			if (multiProfileList.get(0).getMediaType() == 1) {
				if (layoutVideoFrame.getChildCount() == 0) {
					setDefaultProfileVideo(userInfo);
				} else {

					for (int i = 0; i < layoutVideoFrame.getChildCount(); i++) {
						CustomVideoView videoView = (CustomVideoView) layoutVideoFrame
								.getChildAt(i);

						videoView.start();
					}
				}
			}
		}
	}

	/**
	 * Needs both a key and a listener. It detaches the listener, and with it this popup's interest
	 * in the download, and hides the spinner.
	 */
	public void videoDownloadCancel() {
		if (postPhotoKey != null && videoDownloadListener != null) {
			VideoDownLoader.getInstance(getActivity()).removeListener(
					postPhotoKey, videoDownloadListener);
			profileProgressBar.setVisibility(View.GONE);
		}
	}

	public void initUpdatedNotiTime() {
		UserInfoManager.inst().setUpdatedNotiTime(getActivity(), useridx, 0);
	}

	public void setIsCurrentPage(boolean isCurrPage) {
		mIsCurrentPage = isCurrPage;
	}

	public void setChatAvailable(boolean isChatAvailable) {

	}

	/**
	 * Opens the album picker for a single photo with GIF selection off. The selection returns as
	 * request 1337.
	 */
	public void takePictureFromAlbumForFriendsFragment() {

		Intent albumIntent = new Intent(getActivity(), ImageFolderActivity.class);
		albumIntent.putExtra("maxSelectCount", 1); //최대 선택가능수
		albumIntent.putExtra("isGifEnable", false); //GIF 표시 유무
		albumIntent.putExtra("mImageMode", 1);

		startActivityForResult(albumIntent, 1337);
	}

	/**
	 * Asks the camera app to write a full-size photo into `CAMERAPATH` through `EXTRA_OUTPUT`.
	 * Request 1336 reads that file back instead of using returned data.
	 */
	public void takePictureFromCameraForFriendsFragment() {

		ArrayList<PERMISSION> array = new ArrayList<PERMISSION>();
		array.add(PERMISSION.CAMERA);

		checkSelectPermission(array,
				new PermissionListener() {

					@Override
					public void onCancel() {

					}

					@Override
					public void onComplete() {

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File f = new File(CAMERAPATH);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Global.getFileUriForExternal(getActivity(), intent, f));
						startActivityForResult(intent, 1336);
					}

					@Override
					public void onDeny() {

					}
				});

	}

	/**
	 * Picks any video from the system gallery. The returned content URI arrives as request 1339
	 * and is sent on to the cropper.
	 */
	public void takeVideoFromAlbumForFriendsFragment() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("video/*");

		startActivityForResult(pickIntent, 1339);
	}

	/**
	 * The recorder result uses the same request code as the cropper, 1700, so both are uploaded by
	 * the same branch.
	 */
	public void takeVideoFromCameraFroFriendsFragment() {

		ArrayList<PERMISSION> array = new ArrayList<PERMISSION>();
		array.add(PERMISSION.CAMERA);
		array.add(PERMISSION.MIC_FOR_CAMCODER);
		checkSelectPermission(array, new PermissionListener() {

			@Override
			public void onCancel() {

			}

			@Override
			public void onComplete() {

				Intent i = new Intent(getActivity(), VideoRecorderActivity.class);
				startActivityForResult(i, 1700);
			}

			@Override
			public void onDeny() {

			}
		});
	}

	/**
	 * Shows the locally stored custom photo when its file exists and decodes. Only then does the
	 * image open the photo detail. Otherwise it falls back to the themed placeholder (or the
	 * drop-out image) and removes the click listener. The tag is cleared, so a later click still
	 * opens position 0.
	 */
	public void setCustomProfile() {
		final Context context = getActivity();

		if (context == null || profileImageView == null) {
			return;
		}

		profileImageView.setTag(null);
		imgVideo.setVisibility(View.GONE);

		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context,
				useridx);

		String customProfileKey = userInfo.getCustomProfileKey();
		boolean ret = true;

		if (customProfileKey != null && !userInfo.isDropOut()) {
			String filePath = UserInfoManager.getCustomProfilePath(getActivity())
					+ customProfileKey;

			File file = new File(filePath);

			if (file.exists()) {

				Bitmap customImg = ImageUtils.getBitmapFromFilePath(
						getActivity(), filePath);

				if (customImg != null) {
					profileImageView.setImageBitmap(customImg);
					ret = false;
				}
			}
		}

		if (ret) {
			if (userInfo.isDropOut()) {
				DontalkTheme.setImage(getActivity(),
						profileImageView, "img_profile_default_non");
			} else {

				DontalkTheme.setImage(getActivity(), profileImageView,
						Global.chooseDefaultBackground(Global.Int(useridx)));
			}

			profileImageView.setOnClickListener(null);
		} else {

			profileImageView.setOnClickListener(btnProfileImageClickListener);
		}
	}
}

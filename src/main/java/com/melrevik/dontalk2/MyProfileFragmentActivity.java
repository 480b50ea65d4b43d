/*
 * Shows and edits the signed-in user's own profile: chat name, status message, account and
 * search-ID section, public-profile setting, sub-account list and a grid of profile photos and
 * videos. Every value is read from UserInfoManager's stored user info, and initView rebuilds the
 * screen from it on create, on each resume, on the friend-reload broadcast and after some activity
 * results. Edits are made in child activities started with numeric request codes, and
 * onActivityResult dispatches on those codes to server update calls. Every asynchronous callback
 * checks mDestroyed before touching views. The photo grid is backed by arrPhotoItem:
 * setPhotoItemList fills it, setPhotoViewSize and setPhotoGridViewSize size the tiles and the
 * grid, and PhotoAdatper binds them through setPhoto.
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.authentication.DontalkAccountManageActivity;
import com.melrevik.dontalk2.authentication.DontalkAccountRegisterActivity;
import com.melrevik.dontalk2.authentication.DontalkSearchIdRegisterFragment;
import com.melrevik.dontalk2.ffmpegvideo.VideoPlayCropWrappingActivity;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.multiphoto.ImageFolderActivity;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.ImageViewRecycle;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.userobject.MultiProfile;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MyProfileFragmentActivity extends BaseFragmentActivity
{
	/**
	 * Values of the public-profile flag. The stored flag and the popup's onUse argument are
	 * compared only against USE, so any other value shows the "not used" label.
	 */
	public static final int USER_PUBLIC_PROFILE_FLAG_NOT_USE = 0;
	public static final int USER_PUBLIC_PROFILE_FLAG_USE = 1;

	/**
	 * The add-sub-account button stays visible only while the sub-account list has fewer entries
	 * than this. For example, 2 accounts shows it and 3 hides it.
	 */
	public static final int MAX_SUB_ACCOUNT_COUNT = 3;

	RelativeLayout btnChatNameEdit;
	RelativeLayout btnMessageEdit;

	RelativeLayout btnPublicProfile;

	TextView textChatName;
	TextView textMessage;
	TextView textPublicUse;
	
	/**
	 * Full-screen progress overlay shown while a server request runs. It is hidden again in each
	 * request callback.
	 */
	View mProgressBar;

	/**
	 * Intent passed in through EXTRA_INTENT, which may be null. It is started, and this screen
	 * finished, only when a result for request code 1351 arrives.
	 */
	Intent mMoveToIntent = null;

	/**
	 * Public entry point used by the search-ID callback and onResume. It reruns the whole initView
	 * rebuild.
	 */
	public void refreshView()
	{
		initView();
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MyApplication application = (MyApplication)getApplication();
		application.sendScreen("내 프로필");
		// Cleared here so that async callbacks created during this instance's life run normally.
		// onDestroy sets it back to true.
		mDestroyed = false;

		Intent intent = getIntent();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.dontalk_profile_view);

		// Unregistering first means the receiver is never registered twice. When it is not
		// registered, unregisterReceiver throws, and the empty catch ignores that.
		try
		{
			unregisterReceiver(mRecevier);
		}
		catch (Exception e)
		{
		}
		
		// Only the friend-reload action is listened for. The receiver reruns initView so profile
		// changes made elsewhere show here.
		IntentFilter filter = new IntentFilter();
		filter.addAction(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
		registerReceiver(mRecevier, filter);

		mMoveToIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

		btnChatNameEdit = (RelativeLayout)findViewById(R.id.rl_dontalk_profile_view_chatname_edit);
		btnMessageEdit = (RelativeLayout)findViewById(R.id.rl_dontalk_profile_view_message_edit);

		textChatName = (TextView)findViewById(R.id.tv_dontalk_profile_view_chatname);
		textMessage = (TextView)findViewById(R.id.tv_dontalk_profile_view_message);

		btnPublicProfile = (RelativeLayout)findViewById(R.id.rl_dontalk_profile_view_public_profile);
		textPublicUse = (TextView)findViewById(R.id.tv_dontalk_profile_view_public_profile_use);
		mProgressBar = findViewById(R.id.custom_progressbar);
		// Setting even a null listener makes the overlay clickable, so while it is visible it
		// takes taps meant for the views under it.
		mProgressBar.setOnClickListener(null);
		
		// The list must exist before the adapter is built. setPhotoItemList always puts the add
		// tile first, then the user's photos.
		arrPhotoItem = new ArrayList<PhotoItem>();
		setPhotoItemList();
		
		gridViewPhoto = (GridView) findViewById(R.id.gv_dontalk_profile_view_pic);
		
		// Portrait keeps the field default of 3 columns. Landscape switches to 6 here, before
		// setPhotoViewSize divides the width by mNumColumns.
		int orientation = getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			gridViewPhoto.setNumColumns(6);
			mNumColumns = 6;
		}
		// Must run before the adapter binds any view, because getView uses photoWidth for the
		// corner radius and setPhoto uses it as the tile height.
		setPhotoViewSize();
		
		adapter = new PhotoAdatper(this, R.layout.dontalk_my_profile_photo_item_view, arrPhotoItem);
		gridViewPhoto.setAdapter(adapter);

		initView();
		setPhotoGridViewSize();

		// Sub-account details are fetched from the server only when the list is non-empty. On
		// success the list rows are rebuilt so names and thumbnails reflect the fetched data.
		List<String> subAccountIdxList = UserInfoManager.inst().getSubAccounts();
		if (subAccountIdxList != null && subAccountIdxList.size() > 0) {
			UserInfoManager.inst().requestGetUsersInfo(this, subAccountIdxList, new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					if (mDestroyed)
						return ;

					if (success)
						updateSubAccountLayout();
				}
			});
		}

		// Resets the static flag. onResume finishes this screen whenever the flag is true, so it
		// must start out false.
		MainMenuActivity.shouldMoveToChattingFragment = false;
	}

	/**
	 * Re-derives the column count for the new orientation (landscape 6, otherwise 3), then the
	 * tile width, the item list and the grid height, in that order. It returns early once the
	 * activity is destroyed or before the grid exists.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mDestroyed || gridViewPhoto == null)
			return;

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			gridViewPhoto.setNumColumns(6);
			mNumColumns = 6;
		}
		else
		{
			gridViewPhoto.setNumColumns(3);
			mNumColumns = 3;
		}
		setPhotoViewSize();

		updatePhotoView();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs initView on the friend-reload broadcast. Any exception during the rebuild is printed,
	 * not rethrown, so a failed refresh leaves the screen as it was.
	 */
	private BroadcastReceiver mRecevier = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD))
			{
				try {
					initView();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Unregisters the receiver and sets mDestroyed before the views are recycled. After this,
	 * pending server callbacks return without touching views.
	 */
	@Override public void onDestroy()
	{
		unregisterReceiver(mRecevier);

		mDestroyed = true;
		
		ImageViewRecycle.recycle(getWindow().getDecorView());

		super.onDestroy();
	}

	/**
	 * Every return to this screen rebuilds it, so changes made in the account, photo-detail and
	 * edit screens appear. When another screen has set shouldMoveToChattingFragment, this screen
	 * closes instead.
	 */
	@Override public void onResume()
	{
		super.onResume();

		if (MainMenuActivity.shouldMoveToChattingFragment)
		{
			finish();
			return ;
		}

		refreshView();
	}
	
	/**
	 * Opens the text editor prefilled with the current name. The name is limited to 20 characters
	 * and may not be blank. The edited value comes back as the "result" extra under request code
	 * 1721.
	 */
	View.OnClickListener btnChatNameEditClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			if (!Global.canClick())
				return;
			
			Intent intent = new Intent(MyProfileFragmentActivity.this, DontalkSimpleTextEditActivity.class);

			// The title is passed as a string resource id, not as text. The extra keys, including
			// "blank_prmit", must match what DontalkSimpleTextEditActivity reads.
			intent.putExtra("title", R.string.edit_chatname_title);
			intent.putExtra("edit_data", textChatName.getText().toString());
			intent.putExtra("max", 20);
			intent.putExtra("blank_prmit", false);
			
			// chat name edit
			startActivityForResult(intent, 1721);
		}
	};

	/**
	 * Same editor as the chat name, but the message allows up to 60 characters, permits blank
	 * input and shows a hint. The result returns under 1722.
	 */
	View.OnClickListener btnMessageEditClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			if (!Global.canClick())
				return;
			
			Intent intent = new Intent(MyProfileFragmentActivity.this, DontalkSimpleTextEditActivity.class);

			intent.putExtra("title", R.string.edit_message_title);
			intent.putExtra("edit_data", textMessage.getText().toString());
			intent.putExtra("hint", R.string.hint_message);
			intent.putExtra("max", 60);
			intent.putExtra("blank_prmit", true);

			// profile message edit
			startActivityForResult(intent, 1722);
		}
	};

	/**
	 * Rebuilds every profile section from the stored user info and reattaches all click listeners,
	 * so calling it repeatedly is expected. Several branches depend on getIdType: 2 is shown as a
	 * sub account (its own title, account string as the ID, deletion caution), 3 hides the
	 * sub-account section, and 0 and 1 show the sub-account list.
	 */
	public void initView()
	{
		TextView titleTextView = (TextView)findViewById(R.id.tv_dontalk_profile_view_default_title);
		String myPhoneNumber = UserInfoManager.inst().getMyUserInfo().getPhoneForDisplay(titleTextView.getContext());
		
		int idType = UserInfoManager.inst().getMyUserInfo().getIdType();
		// For idType 2 an empty or null phone shows "-". Other types set the phone text as
		// returned, even when empty.
		if (idType == 2)
		{
			titleTextView.setText(getString(R.string.dontalk_my_profile_settings_subaccount));
			if (myPhoneNumber != null && myPhoneNumber.length() > 0)
				((TextView)findViewById(R.id.tv_dontalk_profile_view_phone)).setText(myPhoneNumber);
			else
				((TextView)findViewById(R.id.tv_dontalk_profile_view_phone)).setText("-");			
		}
		else
		{
			((TextView)findViewById(R.id.tv_dontalk_profile_view_phone)).setText(myPhoneNumber);
			titleTextView.setText(getString(R.string.dontalk_my_profile_settings));
		}

		btnChatNameEdit.setOnClickListener(btnChatNameEditClickListener);
		btnMessageEdit.setOnClickListener(btnMessageEditClickListener);
		
		// An empty name shows the hint. A non-empty name replaces the label text.
		if (UserInfoManager.inst().getMyUserInfo().getUserName(this).length() == 0)
			textChatName.setHint(getString(R.string.hint_nickname));
		else
			textChatName.setText(UserInfoManager.inst().getMyUserInfo().getUserName(this));

		textMessage.setHint(getString(R.string.hint_message));

		// Assumes getProfileMessage is non-null. An empty message leaves the hint showing.
		if (!UserInfoManager.inst().getMyUserInfo().getProfileMessage().equals(""))
			textMessage.setText(UserInfoManager.inst().getMyUserInfo().getProfileMessage());

		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.my_profile));
		findViewById(R.id.view_dontalk_title_bar_back).setVisibility(View.VISIBLE);
		findViewById(R.id.view_dontalk_title_bar_back).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				if (!Global.canClick())
					return ;
				Global.hideSoftKeyboard(MyProfileFragmentActivity.this);
				finish();
			}
		});

		// The account row opens the account management screen. Any change made there shows through
		// the onResume rebuild.
		findViewById(R.id.ll_dontalk_profile_view_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (!Global.canClick())
					return ;

				Intent intent = new Intent(MyProfileFragmentActivity.this, DontalkAccountManageActivity.class);
				startActivity(intent);
			}
		});

		UserInfo myInfo = UserInfoManager.inst().getMyUserInfo();

		((TextView)findViewById(R.id.tv_dontalk_profile_view_id_title)).setText(getString(R.string.dontalk_myprofile_dontalk_account));
		((TextView)findViewById(R.id.tv_dontalk_profile_view_id)).setHint(getString(R.string.dontalk_myprofile_require_login));

		if (myInfo.getIdType() == 2)
			((TextView)findViewById(R.id.tv_dontalk_profile_view_id_title)).setText(getString(R.string.sub_account));

		// No search ID on a non-sub account shows the "make search ID" row. The registration
		// fragment is added over the content with a back-stack entry, and its onComplete rebuilds
		// this screen and pops that entry.
		if (myInfo.getSearchID() == null && myInfo.getIdType() != 2)
		{
			findViewById(R.id.ll_dontalk_profile_view_search_avilable).setVisibility(View.GONE);
			findViewById(R.id.ll_dontalk_profile_view_search_make).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_dontalk_profile_view_search_id_make).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!Global.canClick())
						return ;

					DontalkSearchIdRegisterFragment dialog = new DontalkSearchIdRegisterFragment();

					dialog.setIOnDontalkSearchIdRegisterFragmentCallback(new DontalkSearchIdRegisterFragment.IOnDontalkSearchIdRegisterFragmentCallback() {
						@Override
						public void onComplete() {
							refreshView();
							getSupportFragmentManager().popBackStack();
						}
					});

					getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog, "DontalkSearchIdRegisterFragment").addToBackStack("DontalkSearchIdRegisterFragment").commit();
				}
			});
		} else {
			// A search ID exists, or the user is a sub account. For idType 2 the account string is
			// shown in place of the search ID.
			findViewById(R.id.ll_dontalk_profile_view_search_setting_title).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_dontalk_profile_view_search_avilable).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_dontalk_profile_view_search_message).setVisibility(View.GONE);
			findViewById(R.id.ll_dontalk_profile_view_search_message_with_id).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_dontalk_profile_view_search_make).setVisibility(View.GONE);

			if (myInfo.getIdType() == 2)
				((TextView)findViewById(R.id.tv_dontalk_profile_view_search_id)).setText(myInfo.getUserAccount());
			else
				((TextView)findViewById(R.id.tv_dontalk_profile_view_search_id)).setText(myInfo.getSearchID());

			// checkbox2 marks searching as allowed and checkbox1 marks it as not allowed. The same
			// mapping is repeated in the toggle callback below.
			if (UserInfoManager.inst().getMyUserInfo().isProfileSearchFlag())
				((ImageView)findViewById(R.id.view_dontalk_profile_view_search_available_switch)).setImageResource(R.drawable.popup_over_checkbox2);
			else
				((ImageView)findViewById(R.id.view_dontalk_profile_view_search_available_switch)).setImageResource(R.drawable.popup_over_checkbox1);

			findViewById(R.id.view_dontalk_profile_view_search_available_switch).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!Global.canClick())
						return ;

					mProgressBar.setVisibility(View.VISIBLE);

					// Requests the negation of the current stored flag. The callback runs the same
					// refresh whether or not the request succeeded, so afterwards the switch
					// always reflects whatever flag is stored.
					HashMap<String, Object> reqParams = new HashMap<>();
					reqParams.put("profileSearchFlag", !UserInfoManager.inst().getMyUserInfo().isProfileSearchFlag());

					UserInfoManager.inst().requestUpdateMyUserInfo(MyProfileFragmentActivity.this, reqParams, null, new Global.BoolBlock() {
						@Override
						public void onResult(boolean success) {
							if (mDestroyed)
								return ;

							mProgressBar.setVisibility(View.GONE);

							textChatName.setText(UserInfoManager.inst().getMyUserInfo().getUserName(MyProfileFragmentActivity.this));
							textMessage.setText(UserInfoManager.inst().getMyUserInfo().getProfileMessage());

							if (UserInfoManager.inst().getMyUserInfo().isProfileSearchFlag())
								((ImageView)findViewById(R.id.view_dontalk_profile_view_search_available_switch)).setImageResource(R.drawable.popup_over_checkbox2);
							else
								((ImageView)findViewById(R.id.view_dontalk_profile_view_search_available_switch)).setImageResource(R.drawable.popup_over_checkbox1);
						}
					});
				}
			});
		}

		// idType 2 replaces the information text with the sub-account deletion caution, and other
		// types except 3 hide the information block. For idType 3 the block is left as the layout
		// has it.
		if (myInfo.getIdType() != 3) {
			if (myInfo.getIdType() == 2)
				((TextView)findViewById(R.id.tv_dotalk_profile_view_information)).setText(getString(R.string.dontalk_myprofile_dontalk_sub_account_delete_caution));
			else
				findViewById(R.id.ll_dotalk_profile_view_information).setVisibility(View.GONE);
		}

		// idType 3 hides the sub-account section. Types 0, 1 and 2 show the account string, and
		// any other value leaves these views unchanged.
		if (myInfo.getIdType() == 3) {
			findViewById(R.id.ll_dontalk_profile_view_sub_account).setVisibility(View.GONE);
		} else if (myInfo.getIdType() == 0
				|| myInfo.getIdType() == 2
				|| myInfo.getIdType() == 1) {
			((TextView)findViewById(R.id.tv_dontalk_profile_view_id)).setText(UserInfoManager.inst().getMyUserInfo().getUserAccount());

			// Inside this branch the type is 0, 1 or 2, so this condition holds only for sub
			// accounts (2). They cannot manage further sub accounts, so the section is hidden.
			if (myInfo.getIdType() != 0 && myInfo.getIdType() != 1) {
				findViewById(R.id.ll_dontalk_profile_view_sub_account).setVisibility(View.GONE);
			} else {
				findViewById(R.id.ll_dontalk_profile_view_sub_account).setVisibility(View.VISIBLE);

				updateSubAccountLayout();
			}
		}

		// Opens the public-profile popup for the user's own idx. onUse changes only the label: USE
		// shows one string and any other flag shows the other. The stored flag is reread on the
		// next initView.
		btnPublicProfile.setOnClickListener(new View.OnClickListener(){
			@Override
            public void onClick(View v)
            {
			    if (!Global.canClick())
			        return;

			    MyProfilePopupFragment dialog = new MyProfilePopupFragment(UserInfoManager.inst().getMyUserIdx(), false);
			    dialog.setPopupType(MyProfilePopupFragment.POPUP_TYPE.TYPE_PUBLIC_PROFILE);
			    dialog.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.OTHER);
                dialog.setIOnMyProfilePopupPublicProfileUseCallback(new MyProfilePopupFragment.IOnMyProfilePopupPublicProfileUseCallback() {
                    @Override
                    public void onUse(int useFlag) {
                        if (useFlag == USER_PUBLIC_PROFILE_FLAG_USE)
                            textPublicUse.setText(R.string.dontalk_setting_password_set);
                        else
                            textPublicUse.setText(R.string.dontalk_hidden_friends_block_cancel);

                    }
                });
			    getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog).addToBackStack("popup").commit();
            }
		});

		// Initial label, chosen from the stored flag with the same USE/other mapping as the popup
		// callback.
		if(UserInfoManager.inst().getMyUserInfo().getPublicProfileFlag() == USER_PUBLIC_PROFILE_FLAG_USE)
            textPublicUse.setText(R.string.dontalk_setting_password_set);
        else
            textPublicUse.setText(R.string.dontalk_hidden_friends_block_cancel);

		// Photo grid contents and height are rebuilt on every initView.
		updatePhotoView();
	}

	/**
	 * Rebuilds the sub-account rows from getSubAccounts. Unlike onCreate it does not check that
	 * list for null, so callers must only reach it when the manager has a list. The add button
	 * leads to DontalkAccountRegisterActivity, whose result (1710) calls this method again.
	 */
	public void updateSubAccountLayout()
	{
		List<String> subAccountIdxList = UserInfoManager.inst().getSubAccounts();

		// refresh add button view
		View addButtonView = findViewById(R.id.ll_dontalk_account_management_view_sub_account_add);

		if (subAccountIdxList.size() < MAX_SUB_ACCOUNT_COUNT) {
			addButtonView.setVisibility(View.VISIBLE);

			addButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!Global.canClick())
						return;

					Intent intent = new Intent(MyProfileFragmentActivity.this, DontalkAccountRegisterActivity.class);
					startActivityForResult(intent, 1710);
				}
			});
		} else {
			addButtonView.setVisibility(View.GONE);
		}

		// refresh sub accounts layout
		LinearLayout profileListLinearLayout = (LinearLayout) findViewById(R.id.ll_dontalk_account_management_sub_account_layout);
		// Old rows are removed first so that repeated calls, such as after a delete or an update,
		// do not stack duplicates.
		profileListLinearLayout.removeAllViews();

		if (subAccountIdxList.size() > 1) {
			// Sorts the returned list in place by plain string order, not numerically. For
			// example, idx "12" comes before "7".
			Collections.sort(subAccountIdxList, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
		}

		for (String subAccountIdx : subAccountIdxList) {
			// Assumes the manager returns an entry for each listed idx. A null entry would fail on
			// the next use.
			final UserInfo uinfo = UserInfoManager.inst().getUserInfoWithIdx(this, subAccountIdx);

			View convertView = getLayoutInflater().inflate(R.layout.dontalk_account_management_sub_account_item, profileListLinearLayout, false);

			((TextView) convertView.findViewById(R.id.tv_dontalk_account_management_sub_account_item_name)).setText(uinfo.getUserAccount());

			RoundedImageView photo = (RoundedImageView)convertView.findViewById(R.id.iv_dontalk_account_management_sub_account_item_image);

			photo.setCornerRadius(Global.getPixels(getApplicationContext(), 25));
			photo.setBorderColor(this.getResources().getColor(R.color.dontalk_divide_line));
			photo.setBorderWidth(Global.getPixels(getApplicationContext(), 0.5f));

			DontalkTheme.setImage(this, photo, "img_profile_default_s_01");

			// The small thumbnail is preferred. When it is missing, the regular thumbnail key is
			// loaded at the larger thumbnail size instead.
			boolean shouldUseSmallThumbnail = true;
			String userThumbnailPhotoKey = uinfo.getDefaultSmallThumbnailPhotoKey(this);
			if (userThumbnailPhotoKey == null) {
				userThumbnailPhotoKey = uinfo.getDefaultThumbnailPhotoKey(this);
				shouldUseSmallThumbnail = false;
			}

			if (userThumbnailPhotoKey != null) {
				// "no_thumbnail" is a sentinel key, not an image. It and the no-key case both fall
				// back to a themed default background picked from the user idx, except that a
				// dropped-out user with no key gets the "non" image.
				if ("no_thumbnail".equals(userThumbnailPhotoKey)) {
					int idx = Global.Int(uinfo.useridx());
					DontalkTheme.setImage(this, photo, Global.chooseDefaultSmallThumbBackground(idx));
				} else if (shouldUseSmallThumbnail) {
					ImageFetcher.loadImageWithS3Key(photo, userThumbnailPhotoKey, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT);
				} else {
					ImageFetcher.loadImageWithS3Key(photo, userThumbnailPhotoKey, UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT);
				}
			} else {
				if ( !uinfo.isDropOut()) {
					int idx = Global.Int(uinfo.useridx());
					DontalkTheme.setImage(this, photo, Global.chooseDefaultSmallThumbBackground(idx));
				} else {
					DontalkTheme.setImage(this, photo, "img_profile_default_t_non");
				}
			}

			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!Global.canClick())
						return ;

					// A sub account with an empty username only shows a caution toast. The popup
					// opens only once a name is present.
					String useridx = uinfo.useridx();
					String username = uinfo.getUsername();
					if (username == null || username.isEmpty())
					{
						Toast.makeText(MyProfileFragmentActivity.this, R.string.dontalk_myprofile_dontalk_sub_account_caution_toast, Toast.LENGTH_SHORT).show();
						return ;
					}

					// A popup for the sub account. When it reports an update, the whole row list
					// is rebuilt.
					MyProfilePopupFragment dialog = new MyProfilePopupFragment(useridx);
					dialog.setSelected(true);
					dialog.setIOnMyProfilePopupUserInfoUpdatedCallback(new MyProfilePopupFragment.IOnMyProfilePopupUserInfoUpdatedCallback() {
						@Override
						public void onUpdated() {
							updateSubAccountLayout();
						}
					});
					dialog.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.OTHER);

					getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog).addToBackStack("popup").commit();
				}
			});

			// Each row gets its own listener instance holding that row's idx.
			View deleteBtn = convertView.findViewById(R.id.tv_dontalk_account_management_sub_account_item_delete);
			deleteBtn.setOnClickListener(new deleteSubAccountListener(subAccountIdx));

			profileListLinearLayout.addView(convertView);
		}
	}

	/**
	 * A cancelled result is ignored for every request code. The remaining codes map to the flows
	 * started here: 1324 camera, 1325 album image, 1326 picked video, 1700 cropped or recorded
	 * video, 1721 and 1722 text edits, 1710 added sub account, 1600 photo detail. Cases 1325,
	 * 1326, 1721 and 1722 read data without a null check, so those activities must return an
	 * Intent.
	 */
	@SuppressLint("SdCardPath") @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_CANCELED)
			return ;

		switch(requestCode)
		{
			case 1324: // image from camera
				{
					// The captured image is expected at ProfileSlidingActivity.CAMERAPATH. If no
					// file exists there, a cannot-load dialog is shown instead of starting the
					// crop.
					File fileCamera = new File(ProfileSlidingActivity.CAMERAPATH);
					if (fileCamera.exists())
						processProfileImage(Uri.fromFile(fileCamera));
					else {
						DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
						dialog.makeType5(getString(R.string.cannot_load_file), null, null);
						dialog.show();
					}
				}
				break;
			case 1325: // image from gallery
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						ArrayList<MultiPhotoSelectModel> list = (ArrayList<MultiPhotoSelectModel>) extras.get("multiPhotoInfoList");

						// Only a selection of exactly one photo is processed, which matches the
						// maxSelectCount of 1 set in takePictureFromAlbum.
						if (list != null && list.size() == 1)
							processProfileImage(Uri.fromFile(new File(list.get(0).getPath())));
					}
				}
				break;
			case 1326: { // video from library
				// The path may come back null from getVideoMediaStorePath. It is passed on as is
				// to the crop screen, whose result returns under 1700.
				Uri selectedVideoUri = data.getData();
				String videoPath = getVideoMediaStorePath(selectedVideoUri);
				Intent intent = new Intent(this, VideoPlayCropWrappingActivity.class);
				intent.putExtra("scrollMode", true);
				intent.putExtra("videoPath", videoPath);
				intent.putExtra("lastFlow", false);
				startActivityForResult(intent, 1700);
			} break;
			case 1700: // profile video thumbnail edit
			{
				if (data == null)
					return;

				// Both the video path and its thumbnail path are required. If either extra is
				// missing, the result is dropped without any request.
				String videoPath = data.getStringExtra("path");
				String thumbnailPath = data.getStringExtra("thumbnailPath");

				if (videoPath == null || thumbnailPath == null)
					return;

				mProgressBar.setVisibility(View.VISIBLE);
				// Slot 0 is passed, as in the image upload. On success the friend-reload action is
				// posted, which this activity's own receiver also handles, and the photo grid is
				// rebuilt.
				UserInfoManager.inst().processProfileVideoSet(this, 0, videoPath, thumbnailPath, new Global.Response() {
					@Override
					public void onSuccess() {
						if (mDestroyed)
							return ;

						mProgressBar.setVisibility(View.GONE);

						Global.postNoti(MyProfileFragmentActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
						updatePhotoView();
					}

					@Override
					public void onFail() {
						if (mDestroyed)
							return ;

						mProgressBar.setVisibility(View.GONE);
					}
				}, null);
			} break;
			case 1721: // chat name edit
				updateProfileChatName(data.getStringExtra("result"));
				break;
			case 1722: // profile message edit
				updateProfileMessage(data.getStringExtra("result"));
				break;
			case 1710: // sub account added.
				updateSubAccountLayout();
				break;
			case 1600: // profile photo control
				updatePhotoView();
				break;
			// Rebuilds the screen, then forwards to the intent handed in at creation, if any, and
			// closes this screen.
			case 1351:
				initView();

				if (mMoveToIntent != null)
				{
					startActivity(mMoveToIntent);
					finish();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Confirms and removes one sub account. useridx is fixed when the row is built, so the dialog
	 * title and the delete request always refer to that row.
	 */
	public class deleteSubAccountListener implements View.OnClickListener
	{
		String useridx;

		public deleteSubAccountListener(String targetAccount) {
			useridx = targetAccount;
		}

		@Override
		public void onClick(View v)
		{
			if (!Global.canClick())
				return;
			
			final Activity activity = MyProfileFragmentActivity.this;
			Global.hideSoftKeyboard(MyProfileFragmentActivity.this);
			DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MyProfileFragmentActivity.this);

			final UserInfo uinfo = UserInfoManager.inst().getUserInfoWithIdx(activity, useridx);
			String upperTitle = uinfo.getUserAccount();
			dialog.setHeaderTitle(upperTitle);
			// The positive button dismisses the dialog, shows the overlay and sends the removal
			// request. The list is rebuilt only when the removal succeeds, and the overlay is
			// hidden either way.
			dialog.makeType6(getString(R.string.deletesubpopuptext), null, null, getString(R.string.menu_delete), new CustomAlertViewInterface.IOnPositiveButtonClickListener()
			{
				@Override public void onClick(View v)
				{
					if (dialog != null) {
						dialog.dismiss();
					}
					mProgressBar.setVisibility(View.VISIBLE);
					UserInfoManager.inst().requestRemoveSubAccount(MyProfileFragmentActivity.this, useridx, new Global.BoolBlock() {
						@Override
						public void onResult(boolean success) {
							if (mDestroyed)
								return ;
							mProgressBar.setVisibility(View.GONE);

							if (success)
								updateSubAccountLayout();
						}
					});
				}
			});
			dialog.show();
		}
	}

	/**
	 * Opens the in-app album picker limited to one non-GIF image. The result returns under 1325.
	 */
	public void takePictureFromAlbum()
	{
		Intent intent = new Intent(this, ImageFolderActivity.class);
		intent.putExtra("maxSelectCount", 1);
		intent.putExtra("isGifEnable", false);
		intent.putExtra("mImageMode", 1);

		startActivityForResult(intent, 1325);
	}

	/**
	 * Uses the system picker for any video type. The chosen Uri returns under 1326.
	 */
	public void takeVideoFromAlbum()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("video/*");
		startActivityForResult(intent, 1326);
	}

	/**
	 * Camera permission is checked first. Only after it is granted is the capture intent sent with
	 * an output Uri for MyProfilePopupFragment.CAMERAPATH. Denial or cancel does nothing.
	 */
	@SuppressLint("SdCardPath") public void takePictureFromCamera()
	{
		ArrayList<PermissionData.PERMISSION> permissions = new ArrayList<PermissionData.PERMISSION>();
		permissions.add(PermissionData.PERMISSION.CAMERA);
		checkSelectPermission(permissions, new PermissionListener() {
			@Override
			public void onComplete() {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				File f = new File(MyProfilePopupFragment.CAMERAPATH);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Global.getFileUriForExternal(MyProfileFragmentActivity.this, intent, f));

				startActivityForResult(intent, 1324);
			}

			@Override
			public void onDeny() {

			}

			@Override
			public void onCancel() {

			}
		});
	}
	
	/**
	 * Resolves a file path for a picked video. With a cursor it returns the first row's DATA
	 * column, or null if that column is absent or there are no rows. With no cursor it treats the
	 * Uri path as a file path and returns it only if the file exists. The cursor is closed on the
	 * cursor path.
	 */
	public String getVideoMediaStorePath(Uri videoUri) {
	    String[] proj = { MediaStore.Video.Media.DATA };
	    Cursor cursor = getContentResolver().query(videoUri, proj, null, null, null);

	    if (cursor == null) {
			File file = new File(videoUri.getPath());
			if (!file.exists())
				return null;

			return file.getPath();
	    } else {
	    	int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
	        String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
	    	cursor.close();
	    	return path;
	    }
	}

	/**
	 * Runs the manager's crop flow on the chosen image, then uploads the cropped bitmap and its
	 * thumbnail files for slot 0. Success posts the friend-reload action and rebuilds the grid. A
	 * failed crop does nothing, and a failed upload only hides the overlay.
	 */
	public void processProfileImage(final Uri uri)
	{
		UserInfoManager.inst().cropProfileImage(this, getSupportFragmentManager(), uri, new UserInfoManager.ICropProfileImageCallback() {
			@Override
			public void onSuccess(Bitmap profileBitmap, String profileBitmapLocalPath, Uri profileBitmapLocalPathUri, String profileBitmapThumbLocalPath, Uri profileBitmapThumbLocalPathUri, String profileBitmapSmallThumbLocalPath, Uri profileBitmapSmallThumbLocalPathUri) {
				if (mDestroyed)
					return ;

				mProgressBar.setVisibility(View.VISIBLE);
				UserInfoManager.inst().processProfileImageSet(MyProfileFragmentActivity.this, 0, profileBitmap, profileBitmapLocalPath, profileBitmapLocalPathUri, profileBitmapThumbLocalPath, profileBitmapThumbLocalPathUri, profileBitmapSmallThumbLocalPath, profileBitmapSmallThumbLocalPathUri, new Global.Response() {
					@Override
					public void onSuccess() {
						if (mDestroyed)
							return ;

						Global.postNoti(MyProfileFragmentActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);

						updatePhotoView();
						mProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onFail() {
						if (mDestroyed)
							return ;

						mProgressBar.setVisibility(View.GONE);
					}
				}, null);
			}

			@Override
			public void onFailure() {

			}
		});
	}
	
	/**
	 * A null name, meaning no "result" extra, sends nothing. On success the label is set from the
	 * stored info rather than from the argument, so it shows what the manager kept.
	 */
	void updateProfileChatName(String name)
	{
		if (name == null)
			return ;
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		HashMap<String, Object> reqParams = new HashMap<String, Object>();
		reqParams.put("username", name);
		UserInfoManager.inst().requestUpdateMyUserInfo(this, reqParams, null, new Global.BoolBlock() {
			@Override
			public void onResult(boolean success) {
				if (mDestroyed)
					return ;
				
				mProgressBar.setVisibility(View.GONE);
				if (success)
					textChatName.setText(UserInfoManager.inst().getMyUserInfo().getUserName(MyProfileFragmentActivity.this));
			}
		});
	}

	/**
	 * There is no null check here, so a missing result is sent as a null profileMessage. The label
	 * changes only when the request succeeds.
	 */
	void updateProfileMessage(String name)
	{
		mProgressBar.setVisibility(View.VISIBLE);

		HashMap<String, Object> reqParams = new HashMap<String, Object>();
		reqParams.put("profileMessage", name);

		UserInfoManager.inst().requestUpdateMyUserInfo(this, reqParams, null, new Global.BoolBlock() {
			@Override
			public void onResult(boolean success) {
				if (mDestroyed)
					return ;

				mProgressBar.setVisibility(View.GONE);
				if (success)
					textMessage.setText(UserInfoManager.inst().getMyUserInfo().getProfileMessage());
			}
		});
	}

	/**
	 * Set true in onDestroy. Every asynchronous callback in this class checks it first, because
	 * views may already be recycled.
	 */
	boolean mDestroyed = false;

	/**
	 * One grid tile. mediaType -1 marks the add tile, the only item that never gets a type set. 1
	 * marks a video and 0 the default-photo fallback. Other items carry the type from
	 * MultiProfile.
	 */
	class PhotoItem
	{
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
	 * Cached as the tile view's tag so reused views skip the findViewById calls.
	 */
	class ViewHolder{
		RoundedImageView imgPhoto;
		RoundedImageView imgCamera;
		ImageView imgPlus;
		ProgressBar progressBar;
	}

	/**
	 * The add tile is removed once the list would exceed this count, and taps on it are ignored
	 * while the list is larger.
	 */
	static final int PHOTO_MAX_COUNT = 6;

	GridView gridViewPhoto;
	PhotoAdatper adapter;
	ArrayList<PhotoItem> arrPhotoItem;

	/**
	 * Tile side length in pixels, -1 until setPhotoViewSize runs.
	 */
	int photoWidth = -1;
	
	/**
	 * Starts at the portrait column count and must match the GridView's column setting, because
	 * both size calculations divide by it.
	 */
	int mNumColumns = 3;

	class PhotoAdatper extends ArrayAdapter<PhotoItem>
	{
		/**
		 * Reassigned on each getView call. setPhoto receives the holder as a parameter, so its
		 * download callbacks keep the holder of the tile they were started for.
		 */
		ViewHolder viewHolder;
		Context mContext;

		public PhotoAdatper(Context c, int resource,
				List<PhotoItem> objects)
		{
			super(c, resource, objects);
			mContext = c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if(view == null)
			{
				view = LayoutInflater.from(mContext).inflate(R.layout.dontalk_my_profile_photo_item_view, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.imgPhoto = (RoundedImageView)view.findViewById(R.id.iv_dontalk_my_profile_photo_item_view_photo);
				viewHolder.imgPlus = (ImageView)view.findViewById(R.id.iv_dontalk_my_profile_photo_item_view_plus);
				viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.pb_dontalk_my_profile_photo_item_progress_bar);
				viewHolder.imgCamera = (RoundedImageView)view.findViewById(R.id.iv_dontalk_my_profile_photo_item_view_camera);
				view.setTag(viewHolder);
				// Radius and border are applied only when a tile view is first inflated. Recycled
				// views keep the radius from the photoWidth in effect at that time.
				viewHolder.imgPhoto.setCornerRadius(photoWidth);
				viewHolder.imgPhoto.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
				viewHolder.imgPhoto.setBorderWidth(Global.getPixels(getApplicationContext(), 0.5f));
				
				viewHolder.imgCamera.setCornerRadius(photoWidth);
				viewHolder.imgCamera.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
				viewHolder.imgCamera.setBorderWidth(Global.getPixels(getApplicationContext(), 0.5f));
			}
			else
				viewHolder = (ViewHolder)view.getTag();

			PhotoItem item = getItem(position);
			// media type 1 is a video
			if (item.getMediaType() == 1)
				viewHolder.imgCamera.setVisibility(View.VISIBLE);
			else
				viewHolder.imgCamera.setVisibility(View.GONE);

			setPhoto(view, viewHolder, item, photoWidth, photoWidth, position);
			
			return view;
		}	
	}

	/**
	 * Sets the tile height to the given size and fills the tile. Media tiles load their thumbnail,
	 * and the add tile at position 0 shows either a default background or the add image. The photo
	 * tag is the index into the user's photos: while fewer than PHOTO_MAX_COUNT exist, the add
	 * tile sits at 0, so position 2 maps to photo 1. With six photos the add tile was removed, so
	 * positions map directly.
	 */
	void setPhoto(final View view, final ViewHolder holder, final PhotoItem item, int width, int height, final int position)
	{
		if (item == null)
			return ;

		view.getLayoutParams().height = height;

		if (item.getMediaType() != -1)
		{
			view.findViewById(R.id.iv_dontalk_my_profile_photo_item_view_plus).setVisibility(View.GONE);

			if ((UserInfoManager.inst().getMyUserInfo().getMultiProfileList() != null) && (UserInfoManager.inst().getMyUserInfo().getMultiProfileList().size() < PHOTO_MAX_COUNT))
				holder.imgPhoto.setTag(position - 1);
			else
				holder.imgPhoto.setTag(position);

			// The sentinel key shows a default background picked from the user's own idx. No click
			// listener is attached in this case.
			if ("no_thumbnail".equals(item.getPhotoThumbnailKey())) {
				int idx = Global.Int(UserInfoManager.inst().getMyUserIdx());
				DontalkTheme.setImage(MyProfileFragmentActivity.this, holder.imgPhoto, Global.chooseDefaultSmallThumbBackground(idx));
			}
			else {
				// The click handler that opens PhotoDetailActivity is attached only after the
				// thumbnail has loaded. A tile whose download fails stays without one.
				holder.progressBar.setVisibility(View.VISIBLE);

				String photoKey = item.getPhotoThumbnailKey();
				ImageFetcher.loadImageWithS3Key(holder.imgPhoto, photoKey, UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT, new ImageWorker.IDownloadDrawableCallback() {
					@Override
					public void onSuccess(BitmapDrawable bitmapDrawable, boolean isCache)
					{
						holder.imgPhoto.setImageDrawable(bitmapDrawable);
						holder.imgPhoto.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (!Global.canClick())
									return ;

								// Pops any fragment on the back stack first, then opens the detail
								// viewer at the tagged index, or -1 without a tag. Its result
								// (1600) rebuilds the grid.
								getSupportFragmentManager().popBackStack();
								Intent intent = new Intent(MyProfileFragmentActivity.this, PhotoDetailActivity.class);
								intent.putExtra("userIdx", UserInfoManager.inst().getMyUserInfo().useridx());
								intent.putExtra("selectedPosition", v.getTag() != null ? Integer.parseInt(String.valueOf(v.getTag())) : -1);
								intent.putExtra("mode", PhotoDetailActivity.MODE_ALL);
								startActivityForResult(intent, 1600);
							}
						});

						holder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int error) {
						holder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onCacheHitFailed() {

					}
				});
			}
		}
		else
		{
			// Only the add tile reaches this branch, and only position 0 gets content or a
			// listener.
			if (position == 0)
			{
				UserInfo userInfo = UserInfoManager.inst().getMyUserInfo();
				holder.imgPlus.setVisibility(View.VISIBLE);

				// A null, empty or "None" default photo key shows a background picked from the
				// user idx. For a dropped-out user it shows the "non" image and hides the plus.
				// Any other key shows the add image.
				if (userInfo.getDefaultProfilePhotoKey() == null)
				{			
					if (!userInfo.isDropOut())
					{
						int idx = Global.Int(userInfo.useridx());
						DontalkTheme.setImage(MyProfileFragmentActivity.this, holder.imgPhoto, Global.chooseDefaultThumbBackground(idx));
					}
					else
					{
						DontalkTheme.setImage(MyProfileFragmentActivity.this, holder.imgPhoto, "img_profile_default_s_non");
						holder.imgPlus.setVisibility(View.GONE);
					}
				}
				else if (userInfo.getDefaultProfilePhotoKey().isEmpty() ||
						userInfo.getDefaultProfilePhotoKey().equals("None"))
				{
					if (!userInfo.isDropOut())
					{
						int idx = Global.Int(userInfo.useridx());
						DontalkTheme.setImage(MyProfileFragmentActivity.this, holder.imgPhoto, Global.chooseDefaultThumbBackground(idx));
					}
					else
					{
						DontalkTheme.setImage(MyProfileFragmentActivity.this, holder.imgPhoto, "img_profile_default_s_non");
						holder.imgPlus.setVisibility(View.GONE);
					}
				}
				else
					holder.imgPhoto.setImageResource(R.drawable.friend_bg_profile_add);

				holder.imgPhoto.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!Global.canClick())
							return ;
						
						// Guards against opening the picker when the list is larger than
						// PHOTO_MAX_COUNT.
						if(arrPhotoItem.size() > PHOTO_MAX_COUNT)
							return;
						
						// Video options are offered only above SDK level 10. Below that, item3 and
						// item4 stay null, and the dialog gets only the two photo choices.
						boolean bFlag = Build.VERSION.SDK_INT > 10;
						
						final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MyProfileFragmentActivity.this);
						
						CustomAlertLayoutBodyItem item1 = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_getphoto), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener(){
							@Override public void onClick(View v)
							{
								if (dialog != null)
									dialog.dismiss();
								takePictureFromAlbum();
							}
						});

						CustomAlertLayoutBodyItem item2 = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takephoto), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener(){
							@Override public void onClick(View v)
							{
								if (dialog != null)
									dialog.dismiss();
								takePictureFromCamera();
							}
						});

						CustomAlertLayoutBodyItem item3 = null;
						CustomAlertLayoutBodyItem item4 = null;

						if (bFlag) {
							item3 = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_getvideo), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener(){
								@Override public void onClick(View v)
								{
									if (dialog != null)
										dialog.dismiss();
									takeVideoFromAlbum();
								}
							});

							item4 = new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takevideo), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener(){
								@Override public void onClick(View v)
								{
									if (dialog != null)
										dialog.dismiss();

									// Recording needs both camera and microphone. The recorder
									// returns its video and thumbnail paths under 1700, the same
									// code as the cropped library video.
									ArrayList<PermissionData.PERMISSION> permissions = new ArrayList<PermissionData.PERMISSION>();
									permissions.add(PermissionData.PERMISSION.CAMERA);
									permissions.add(PermissionData.PERMISSION.MIC_FOR_CAMCODER);
									checkSelectPermission(permissions, new PermissionListener() {
										@Override
										public void onComplete() {
											Intent intent = new Intent(MyProfileFragmentActivity.this, VideoRecorderActivity.class);
											startActivityForResult(intent, 1700);
										}

										@Override
										public void onDeny() {

										}

										@Override
										public void onCancel() {

										}
									});
								}
							});
						}

						dialog.makeType3(item1, item2, item3, item4);
						dialog.show();
					}
				});
			}
		}
	}

	/**
	 * Rebuilds the tile list from scratch: the add tile first, then one tile per multi-profile
	 * entry with a non-empty thumbnail. With no multi-profile entries, a single default-photo tile
	 * is added only when both default thumbnail keys are non-empty. A null user info leaves just
	 * the add tile.
	 */
	void setPhotoItemList() {
		arrPhotoItem.clear();

		PhotoItem plusItem = new PhotoItem();
		plusItem.setPhotoThumbnailKey(null);
		arrPhotoItem.add(plusItem);

		UserInfo userInfo = UserInfoManager.inst().getMyUserInfo();
		if (userInfo == null)
			return ;

		List<MultiProfile> multiProfileList = userInfo.getMultiProfileList();
		if (multiProfileList != null && multiProfileList.size() != 0)
		{
			for (MultiProfile multiProfile : multiProfileList)
			{
				String photoKey = multiProfile.getThumbnail();

				if (photoKey == null || photoKey.isEmpty())
					continue;
				
				int mediaType = multiProfile.getMediaType();
				
				PhotoItem item = new PhotoItem();
				item.setPhotoThumbnailKey(photoKey);
				item.setMediaType(mediaType);
				arrPhotoItem.add(item);
			}
		}
		else
		{
			String mainProfileUrl = userInfo.getDefaultProfileThumbnailPhotoKey();

			if (mainProfileUrl == null ||
					mainProfileUrl.isEmpty() ||
					userInfo.getDefaultThumbnailPhotoKey(this) == null ||
					userInfo.getDefaultThumbnailPhotoKey(this).isEmpty())

				return ;

			PhotoItem item = new PhotoItem();
			item.setPhotoThumbnailKey(userInfo.getDefaultPhotoKey(this));
			item.setMediaType(0);
			arrPhotoItem.add(item);
		}
		
		// The add tile is dropped when the list is over the limit. For example, 6 photos plus the
		// add tile makes 7 items, which become 6.
		if (arrPhotoItem != null && arrPhotoItem.size() > PHOTO_MAX_COUNT)
			arrPhotoItem.remove(0);
	}

	/**
	 * Grid height is the tile side times the row count, plus 10 units of row spacing when there
	 * are exactly two rows, plus 15 units of padding at top and bottom. For example, 4 items in 3
	 * columns give 2 rows: 2*photoWidth + 10 + 30 units.
	 */
	void setPhotoGridViewSize()
	{
		int width = photoWidth;

		if (arrPhotoItem != null)
		{
			int itemSize = arrPhotoItem.size();
			if (itemSize <= 0)
				itemSize = 0;

			// Integer division rounds up to whole rows. With 7 items in 6 columns, 6/6+1 gives 2.
			// A size of 0 gives -1/3+1, which is 1, because Java division truncates toward zero.
			int rowCnt = (itemSize - 1) / mNumColumns + 1;

			width *= rowCnt;

			// 줄간격 추가
			if (rowCnt == 2)
				width += Global.getPixels(this, 10.0f);
		}

		width += (Global.getPixels(this, 15) *2);

		gridViewPhoto.getLayoutParams().height = width;
	}

	void setPhotoViewSize()
	{
		int width = Global.getScreenWidth(this);
		
		int orientation = getResources().getConfiguration().orientation;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			width = Global.getScreenHeight(this);
		
		int padding = Global.getPixels(this, 10);
		int marginSide = Global.getPixels(this, 10);
		// Tile side equals the available width, minus the gaps between columns and the two side
		// margins, divided by the column count. For example, 1080 px with 30 px spacing and 3
		// columns gives (1080-(60+60))/3 = 320.
		photoWidth = (width - (padding * (mNumColumns - 1) + (marginSide * 2))) / mNumColumns;
	}

	/**
	 * Order matters: the list is rebuilt first, then the grid height is computed from its new
	 * size, then the adapter redraws.
	 */
	void updatePhotoView()
	{
		setPhotoItemList();
		setPhotoGridViewSize();
		adapter.notifyDataSetChanged();
	}
}

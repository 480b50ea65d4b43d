/*
 * Lets the user pick friends or chat rooms and forwards a list of messages, either existing chat
 * content or externally shared text and files, to them. onCreate reads the TalkInfo list from the
 * intent. createPostSendWorkItems turns each entry into a PostSendWorkItem tagged with a
 * FILE_COPY_WORK_TYPE and stores them in the shared postItem; the layout is shown only if at least
 * one item survives. On confirm, postSendItem resolves room indexes. One room goes through
 * PrepareTalkTask and opens ChatRoomActivity with the prepared talks; several rooms go through
 * PrepareTalkTask, UploadContentsTask and send, which posts every talk to every room. Both pager
 * fragments report selection state through mFriendConfirmListener, and failures and the multi-room
 * completion end in finish(Context).
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.MediaInfo;
import com.melrevik.dontalk2.domains.S3CopyItem;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.fragments.ChatroomSelectFragment;
import com.melrevik.dontalk2.fragments.FriendSelectFragment;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageResizer;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomProgressBar;
import com.melrevik.dontalk2.tools.CustomProgressBar2;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the selection UI, the prepared work list in postItem and the upload flag that blocks the
 * back key. onCreate must set the mode and bounds fields before calling init(), because the
 * SelectPagerAdapter constructor reads them to configure the fragments.
 */
@SuppressLint("ValidFragment")
public class PostSendFriendSelectActivity extends BaseFragmentActivity {
	static final private String TAG = "PostSendFriendSelectActivity";

	public static final String BUNDLE_WORK_LIST_KEY = "fileWorkList";
	/**
	 * Intent extra holding a Serializable ArrayList of TalkInfo to forward; a missing or empty
	 * list closes the activity before anything is built.
	 */
	public static final String POST_SEND_ITEM_TALK_KEY = "talkInfo";
	public static final String SELECT_USERS = "users";
	public static final String SELECT_ROOMS = "rooms";

	RelativeLayout mLayout;
	TextView mTitle, mSubTitle, mConfirm;
	View mCancel;
	View indicatorView;
	
	String mTitleString;

	TextView mFriendTab, mChatroomTab;
	TextView mFriendCount, mChatroomCount;

	FriendSelectFragment mFriendSelectFragment;
	ChatroomSelectFragment mChatroomSelectFragment;

	ViewPager mPager;
	SelectPagerAdapter mPagerAdapter;
	/**
	 * Read from the intent extra "shouldRemove" and passed unchanged into the friend fragment's
	 * arguments under the same key.
	 */
	ArrayList<String> shouldRemove = null;
	/**
	 * Overwritten on each confirm with the current tab's selection: user indexes on the friend
	 * tab, room indexes on the chatroom tab.
	 */
	ArrayList<String> selected = new ArrayList<String>();
	
	/**
	 * Kept as a field so the cancel button on the upload overlay can reach the running task.
	 */
	UploadContentsTask uploader = null;

	public static final int SELECT_MODE_FRIEND_ONLY = 0;
	public static final int SELECT_MODE_FRIEND_AND_CHATROOM = 1;
	
	/**
	 * postSendItem offers the send-each/send-group dialog only for 2 to this many selected
	 * friends, and the friend fragment receives it as its each-send bound.
	 */
	public static final int SELECT_FRIENDS_EACH_SEND_MAXCOUNT = 10;

	/**
	 * Chosen from SELECT_MODE_FRIEND_ONLY (tab strip hidden, count in subtitle) or
	 * SELECT_MODE_FRIEND_AND_CHATROOM (two pages, counts on tab badges); onCreate always sets the
	 * second.
	 */
	int mMode = 0;

	/**
	 * Selection bounds passed to both fragments. The title shows a now/max counter only when both
	 * are positive, which the values set in onCreate (-1 and 199) do not meet, so counts go to the
	 * badges instead.
	 */
	int mMinCount = -1;
	int mMaxCount = -1;
	
	int mMaxEachSendCount = -1;

	String mMaxOverMessage, mMaxEachSendOverMessage;
	String mStoreRequestParam;
	
	/**
	 * When true, the friend fragment is asked to check each pick first, using mStoreRequestParam.
	 */
	boolean mNeedCheckStore = false;

	/**
	 * Translation the indicator last moved to; it is the start point of the next zero-length
	 * animation.
	 */
	Integer old_indicator_x = 0;
	/**
	 * Left margin applied by initIndicator. moveIndicator subtracts it because a
	 * TranslateAnimation moves the view relative to its laid-out position.
	 */
	Integer init_indicator_x = 0;

	/**
	 * Fragment tags read back in onRestoreInstanceState to find the fragments the FragmentManager
	 * recreated.
	 */
	String mFriendSelectFragmentTag = null;
	String mChatroomSelectFragmentTag = null;
	
	boolean isMaxCountOverTouch = false;
	
	/**
	 * progressBar is the spinner shown while items are prepared or sent; progressBar2 is the
	 * overlay with percent text and a cancel button used during uploads.
	 */
	View progressBar = null;
	View progressBar2 = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate()");
		setContentView(R.layout.dontalk_post_send_friend_select_view);

		mLayout = (RelativeLayout) findViewById(R.id.dontalk_post_sned_friend_select_layout);
		
		// Setting a null click listener still marks the overlay clickable, so touches on it do not
		// reach the list underneath.
		progressBar = (CustomProgressBar) mLayout.findViewById(R.id.custom_progressbar);
		progressBar.setOnClickListener(null);
		progressBar2 = (CustomProgressBar2) mLayout.findViewById(R.id.custom_progressbar2);
		progressBar2.setOnClickListener(null);
		
		mTitle = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		mTitleString = getString(R.string.select_friend);
		mTitle.setText(mTitleString);
		
		mSubTitle = (TextView) findViewById(R.id.tv_dontalk_title_bar_subtext);
		
		mConfirm = (TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		mConfirm.setVisibility(View.VISIBLE);
		mConfirm.setText(getString(R.string.ok));
		// Starts disabled; the fragments enable it through mFriendConfirmListener once a valid
		// selection exists.
		mConfirm.setEnabled(false);

		indicatorView = (View) findViewById(R.id.indicator);

		mFriendTab = (TextView) findViewById(R.id.tv_dontalk_friend_select_friend);
		mChatroomTab = (TextView) findViewById(R.id.tv_dontalk_friend_select_chatroom);
		mFriendCount = (TextView) findViewById(R.id.tv_dontalk_friend_select_friend_count);
		mChatroomCount = (TextView) findViewById(R.id.tv_dontalk_friend_select_chatroom_count);

		// Each tab header pages the pager, subject to the Global.canClick gate, and hides the soft
		// keyboard.
		findViewById(R.id.rl_dontalk_friend_select_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				mPager.setCurrentItem(0);
				Global.hideSoftKeyboard(PostSendFriendSelectActivity.this);
			}
		});
		findViewById(R.id.rl_dontalk_friend_select_chatroom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				mPager.setCurrentItem(1);
				Global.hideSoftKeyboard(PostSendFriendSelectActivity.this);
			}
		});

		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				// getItem returns the adapter's stored instance, so this is the fragment the user
				// is actually editing.
				Fragment select = mPagerAdapter.getItem(mPager.getCurrentItem());
				if (select == null)
					return;
				
				if (select instanceof FriendSelectFragment) {
					selected = ((FriendSelectFragment) select).getSelected();
					if (selected.size() > 0) {
						postSendItem(selected, null, postItem);
					} else {
						Intent intent = new Intent(PostSendFriendSelectActivity.this, FriendAddActivity.class);
						startActivity(intent);
					}
				} else if (select instanceof ChatroomSelectFragment) {
					selected = ((ChatroomSelectFragment) select).getSelected();
					postSendItem(null, selected, postItem);
				}
			}
		});

		mCancel = (View) findViewById(R.id.view_dontalk_title_bar_back);
		mCancel.setVisibility(View.VISIBLE);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.hideSoftKeyboard(PostSendFriendSelectActivity.this);
				finish();
			}
		});
		
		Intent intent = getIntent();
		final ArrayList<TalkInfo> postedItems = (ArrayList<TalkInfo>)intent.getSerializableExtra(POST_SEND_ITEM_TALK_KEY);
		// Nothing to forward, so the screen closes before any view wiring is used.
		if(postedItems == null || postedItems.size() == 0){
			finish();
			return;
		}
		// On the synchronous path the callback runs before this call returns; on the background
		// path it runs later. In both cases the layout is made visible only on success and the
		// activity finishes otherwise.
		createPostSendWorkItems(postedItems, new Global.BoolBlock() {
			@Override
			public void onResult(boolean result) {
				if(result){
					mLayout.setVisibility(View.VISIBLE);
				}
				else {
					finish();
				}
			}
		});
		
		shouldRemove = intent.getStringArrayListExtra("shouldRemove");
		// These values must be set before init(), because the adapter constructor copies them into
		// the fragments.
		mMode = SELECT_MODE_FRIEND_AND_CHATROOM;

		mMinCount = -1;
		mMaxCount = 199;
		mMaxEachSendCount = SELECT_FRIENDS_EACH_SEND_MAXCOUNT;
		mNeedCheckStore =  intent.getBooleanExtra("needCheckStore", false);
		mMaxOverMessage = String.format(getString(R.string.dontalk_chatroom_max_count_caution), 200);
		
		mMaxEachSendOverMessage = getResources().getString(R.string.select_friends_each_post_maxcount_message);
		
		mStoreRequestParam = intent.getStringExtra("requestParam");
		isMaxCountOverTouch = false;
		
		String title = intent.getStringExtra("title");
		if(title != null && title.length() > 0){
			mTitleString = title; 
			mTitle.setText(mTitleString);
		}
		// initIndicator divides the screen by the adapter's page count, so the adapter must exist
		// first.
		init();
		initIndicator();
	}
	
	/**
	 * Builds the pager and its adapter, ties tab colours and the indicator to page changes, and
	 * sets the title text.
	 */
	private void init() {
		mPager = (ViewPager) findViewById(R.id.vp_dontalk_friend_select_pager);
		mPagerAdapter = new SelectPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setPageMargin(Global.getPixels(this, 6));
		mPager.setPageMarginDrawable(R.drawable.dontalk_main_pager_margin);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Leaving a tab clears that tab's selection, so a confirm always sends to friends
				// only or to rooms only, never a mix. The selected tab's label takes the first
				// colour and the other tab's label the second.
				switch (position) {
				case 0:
					mFriendTab.setTextColor(Color.parseColor("#eb504c"));
					mChatroomTab.setTextColor(Color.parseColor("#acacac"));
					mChatroomSelectFragment.resetSelected();
					mFriendSelectFragment.menuRefresh();
					break;
				case 1:
					mFriendTab.setTextColor(Color.parseColor("#acacac"));
					mChatroomTab.setTextColor(Color.parseColor("#eb504c"));
					mFriendSelectFragment.resetSelected();
					mChatroomSelectFragment.menuRefresh();
					break;
				}
			}

			@Override
			public void onPageScrolled(int pos, float posoffset, int offsetPixels) {
				// Called continuously while swiping, so the indicator tracks the finger through
				// pos plus the fractional offset.
				moveIndicator(pos, posoffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is ViewPager's idle state; snapping with offset 0 settles the indicator
				// exactly under the final page.
				if (state == 0) {
					int pos = mPager.getCurrentItem();
					moveIndicator(pos, 0);
				}
			}
		});

		if (mMode == SELECT_MODE_FRIEND_ONLY) {
			findViewById(R.id.rl_dontalk_friend_select_tab).setVisibility(View.GONE);
		}

		// A counter suffix appears only when both bounds are positive; otherwise the plain title
		// is shown.
		if (mMinCount > 0 && mMaxCount > 0) {
			String byteStr = String.format(getString(R.string.text_now_byte), 0) + String.format(getString(R.string.text_max_byte), mMaxCount);
			mTitle.setText(mTitleString + byteStr);
		} else
			mTitle.setText(mTitleString);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Falls back to friend-only mode if the bundle lacks the key.
		mMode = savedInstanceState.getInt("mode", SELECT_MODE_FRIEND_ONLY);
		
		mFriendSelectFragmentTag = savedInstanceState.getString("friendTag");	
		mChatroomSelectFragmentTag = savedInstanceState.getString("chatroomTag");	
		
		int currentPage = savedInstanceState.getInt("currentPage");
		
		mPager.setCurrentItem(currentPage);
		
		if(mFriendSelectFragmentTag != null && ! mFriendSelectFragmentTag.isEmpty()) {
			if(getSupportFragmentManager().findFragmentByTag(mFriendSelectFragmentTag) != null){
				if(getSupportFragmentManager().findFragmentByTag(mFriendSelectFragmentTag) instanceof FriendSelectFragment){
					mFriendSelectFragment = (FriendSelectFragment)getSupportFragmentManager().findFragmentByTag(mFriendSelectFragmentTag);
					// The friend fragment always sits at index 0 and the chatroom fragment at the
					// last index, so each is replaced in place.
					mPagerAdapter.mFragments.remove(0);
					mPagerAdapter.mFragments.add(0, mFriendSelectFragment);
					// Only the fragment on the visible page refreshes the confirm button, since
					// both share one button.
					if(currentPage == 0)
						mFriendSelectFragment.updateConfirmLayout();
				}
			}
		}
		
		if(mChatroomSelectFragmentTag != null && ! mChatroomSelectFragmentTag.isEmpty() && mMode == SELECT_MODE_FRIEND_AND_CHATROOM) {
			if(getSupportFragmentManager().findFragmentByTag(mChatroomSelectFragmentTag) != null){
				if(getSupportFragmentManager().findFragmentByTag(mChatroomSelectFragmentTag) instanceof ChatroomSelectFragment){
					mChatroomSelectFragment = (ChatroomSelectFragment)getSupportFragmentManager().findFragmentByTag(mChatroomSelectFragmentTag);
					mPagerAdapter.mFragments.remove(mPagerAdapter.mFragments.size()-1);
					mPagerAdapter.mFragments.add(mChatroomSelectFragment);
					if(currentPage == mPagerAdapter.mFragments.size() - 1)
						mChatroomSelectFragment.updateConfirmLayout();
				}
			}
		}
		
		// Tells the pager the backing list changed after the replacements.
		mPagerAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onResume() {
		Log.e(TAG, "onResume()");
		super.onResume();
		// Re-applies the indicator position for the current page each time the screen returns to
		// the foreground.
		moveIndicator(mPager.getCurrentItem(), 0);
	}

	@Override
	public void onStart() {
		Log.e(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// Hides the keyboard before teardown so it does not linger over the next screen.
		Global.hideSoftKeyboard(this);
		super.onDestroy();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 1, hides the spinner and closes the screen whatever the result code.
		if(requestCode == 1){
			progressBar.setVisibility(View.GONE);
			finish();
		}
		
		
	}
	
	/**
	 * Ends the flow by launching the main menu through DontalkService and then closing this
	 * activity.
	 */
	public void finish(final Context context) {
		DontalkService.launchMainMenuActivity(context, null, null, 1);
		finish();
	}

	/**
	 * Shared by both fragments, so each callback acts on the single confirm button and title
	 * whichever tab is current.
	 */
	public FriendSelectFragment.IOnConfirmAvailable mFriendConfirmListener = new FriendSelectFragment.IOnConfirmAvailable() {

		@Override
		public void onConfirmNotAvailable() {
			mConfirm.setEnabled(false);
		}

		@Override
		public void onConfirmAvailable() {
			mConfirm.setEnabled(true);
		}

		@Override
		public void onItemSelectedCountChanged(int count) {
			if (mMinCount > 0 && mMaxCount > 0) {
				String byteStr = String.format(getString(R.string.text_now_byte), count) + String.format(getString(R.string.text_max_byte), mMaxCount);
				mTitle.setText(mTitleString + byteStr);
			} else {
				if (mMode == SELECT_MODE_FRIEND_ONLY) {
					if (count > 0) {
						mSubTitle.setVisibility(View.VISIBLE);
						mSubTitle.setText(String.valueOf(count));
					} else {
						mSubTitle.setVisibility(View.GONE);
					}
				} else {
					// In two-tab mode the count goes on the badge of the current tab only, the
					// other badge is hidden, and a count of 0 hides both.
					if (count > 0) {
						if (mPager.getCurrentItem() == 0) {
							mFriendCount.setVisibility(View.VISIBLE);
							mChatroomCount.setVisibility(View.GONE);
							mFriendCount.setText(String.valueOf(count));
						} else if (mPager.getCurrentItem() == 1) {
							mFriendCount.setVisibility(View.GONE);
							mChatroomCount.setVisibility(View.VISIBLE);
							mChatroomCount.setText(String.valueOf(count));
						}
					} else {
						mFriendCount.setVisibility(View.GONE);
						mChatroomCount.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public void onNoFriends() {
			// Relabels confirm as Add and enables it; the confirm handler then opens
			// FriendAddActivity because nothing is selected.
			mConfirm.setText(getResources().getString(R.string.add));
			mConfirm.setEnabled(true);
		}

		@Override
		public void onHaveFriends() {
			// Only undoes the Add label; any other label and enabled state are left as they are.
			if (mConfirm.getText().equals(getResources().getString(R.string.add))) {
				mConfirm.setText(getResources().getString(R.string.edit_done));
				mConfirm.setEnabled(false);
			}
		}

		@Override
		public void onNoChatRooms() {
			// Both chat-room states reset the label to OK and keep it disabled until a room is
			// picked.
			mConfirm.setText(getResources().getString(R.string.ok));
			mConfirm.setEnabled(false);
		}

		@Override
		public void onHaveChatRooms() {
			mConfirm.setText(getResources().getString(R.string.ok));
			mConfirm.setEnabled(false);
		}

	};

	/**
	 * Keeps its own fragment list: index 0 is the friend fragment and, in friend-and-chatroom
	 * mode, index 1 is the chatroom fragment. getItem returns these stored instances rather than
	 * creating new ones.
	 */
	public class SelectPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		/**
		 * Reuses a friend fragment found under the saved tag. Otherwise it creates one and hands
		 * it the exclusion list, bounds, messages and the store check, all read from the
		 * activity's fields. When called from onCreate the tag fields are still null, because
		 * onRestoreInstanceState runs later.
		 */
		public SelectPagerAdapter(FragmentManager fm) {
			super(fm);
			
			if(mFriendSelectFragmentTag != null && ! mFriendSelectFragmentTag.isEmpty()) {
				if(fm.findFragmentByTag(mFriendSelectFragmentTag) != null){
					if(fm.findFragmentByTag(mFriendSelectFragmentTag) instanceof FriendSelectFragment){
						mFriendSelectFragment = (FriendSelectFragment)fm.findFragmentByTag(mFriendSelectFragmentTag);
					}
				}
			}
			if(mFriendSelectFragment == null){
				mFriendSelectFragment = new FriendSelectFragment();
				
				Bundle data = new Bundle();
				data.putStringArrayList("shouldRemove", shouldRemove);
				mFriendSelectFragment.setArguments(data);
				mFriendSelectFragment.setOnConfirmAvailableListener(mFriendConfirmListener);
				mFriendSelectFragment.setSelectBound(mMinCount, mMaxCount, mMaxOverMessage, isMaxCountOverTouch);
				
				mFriendSelectFragment.setEachSendSelectBound(mMaxEachSendCount, mMaxEachSendOverMessage);
				
				if(mNeedCheckStore){
					mFriendSelectFragment.setShouldCheckBeforeSelect(true, mStoreRequestParam);
				}
			}
			// Added before the chatroom fragment so the friend page is always position 0.
			mFragments.add(mFriendSelectFragment);
			
			if(mChatroomSelectFragmentTag != null && ! mChatroomSelectFragmentTag.isEmpty()) {
				if(fm.findFragmentByTag(mChatroomSelectFragmentTag) != null){
					if(fm.findFragmentByTag(mChatroomSelectFragmentTag) instanceof FriendSelectFragment){
						mChatroomSelectFragment = (ChatroomSelectFragment)fm.findFragmentByTag(mChatroomSelectFragmentTag);
					}
				}
			}

			// The chatroom page exists only in friend-and-chatroom mode; it shares the confirm
			// listener and receives the same bounds.
			if (mMode == SELECT_MODE_FRIEND_AND_CHATROOM) {
				mChatroomSelectFragment = new ChatroomSelectFragment();
				mChatroomSelectFragment.setOnConfirmAvailableListener(mFriendConfirmListener);
				mChatroomSelectFragment.setSelectBound(mMinCount, mMaxCount);
				mFragments.add(mChatroomSelectFragment);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
			super.destroyItem(container, position, object);
		}

	}

	/**
	 * Sizes the indicator to one tab width and places it under the current page. Example: a width
	 * of 1080 with 2 pages gives a 540-pixel indicator, and page 1 gets a left margin of 540,
	 * which is recorded in init_indicator_x. Any exception, such as layout params of another type,
	 * is printed and ignored.
	 */
	public void initIndicator() {
		try {
			// in landscape the screen height is used as the tab strip width
			int width = Global.getScreenWidth(this);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = Global.getScreenHeight(this);
			}

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
			lp.width = width / mPager.getAdapter().getCount();
			
			int xPos = width != 0 ? (width * mPager.getCurrentItem() / mPager.getAdapter().getCount()) : 0;
			lp.leftMargin = xPos;
			init_indicator_x = xPos;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positions the indicator with a zero-duration, fill-after translation. Example: width 720 and
	 * 2 pages give a piece of 360; at pos 0 with offset 0.25, xPos is 90, minus an initial margin
	 * of 0, so the view moves from old_indicator_x to 90.
	 */
	public void moveIndicator(int pos, float posoffset) {

		int width = Global.getScreenWidth(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = Global.getScreenHeight(this);
		}

		int piece = width / mPager.getAdapter().getCount();
		// A width of 0 keeps the indicator at the origin.
		int xPos = width != 0 ? (int) (piece * (pos+posoffset)) : 0;
		xPos -= init_indicator_x;
		TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE, old_indicator_x, Animation.ABSOLUTE, xPos, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		trans.setDuration(0);
		trans.setFillAfter(true);
		indicatorView.startAnimation(trans);
		old_indicator_x = xPos;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {    

		super.onConfigurationChanged(newConfig);
		// Rotation swaps which screen dimension is used as the tab strip width, so size and margin
		// are recomputed before moving.
		initIndicator();
		if (mPager != null) {
			int pos = mPager.getCurrentItem();
			moveIndicator(pos, 0);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle oldInstanceState) {
		// Saves the fragment tags, mode and page that onRestoreInstanceState needs to reattach the
		// recreated fragments.
		super.onSaveInstanceState(oldInstanceState);
		if(mFriendSelectFragment != null)
			oldInstanceState.putString("friendTag", mFriendSelectFragment.getTag());
		if(mChatroomSelectFragment != null)
			oldInstanceState.putString("chatroomTag", mChatroomSelectFragment.getTag());
		oldInstanceState.putInt("mode", mMode);
		oldInstanceState.putInt("currentPage", mPager.getCurrentItem());
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while UploadContentsTask runs; the overlay's cancel button is the way
		// out.
		if(isUploadPorcess)
			return;
		super.onBackPressed();
	}
	
	/**
	 * How a forwarded talk's content is made available to the target room. NONE keeps server-side
	 * data and only gets a new ckey, AMAZON_COPY copies S3 objects to new keys, CHAT_FILE_COPY and
	 * DISK_CACHE_COPY copy a locally cached file under new keys for upload, FILE_BOX_COPY rebuilds
	 * a file talk from its local copy, EXTERNAL_SHARE builds a new talk from shared text or a
	 * path, and EXPIRE marks content that is dropped.
	 */
	public static enum FILE_COPY_WORK_TYPE {
		NONE,
		EXPIRE,
		AMAZON_COPY,
		CHAT_FILE_COPY,
		DISK_CACHE_COPY,
		FILE_BOX_COPY,
		EXTERNAL_SHARE
	}

	/**
	 * Single-room path. After checking the room accepts chat, it prepares the items in the
	 * background, checks the first item's content limits, and opens ChatRoomActivity with
	 * room-tagged copies of the talks. Nothing is uploaded or posted from here.
	 */
	public void postSendItemToRoom(final String room_idx, PostSendItem2 item){
		RoomInfo room = ChatRoomsManager.inst(this).getRoomInfo(room_idx);
		// An unavailable room ends the whole flow.
		if (isChatAvailable(this, room) == false){
			finish(this);
			return;
		}
		
		progressBar.setVisibility(View.VISIBLE);
		
		final RoomInfo roomInfo = room;
		
		final Context context = this;
		
		PrepareTalkTask task = new PrepareTalkTask(this, new OnPrepareTalk() {
			
			@Override
			public void onPrepareTalk(final PostSendItem2 item) {
				if(item == null){
					finish(context);
					return;
				}
				
				ArrayList<PostSendWorkItem> sendingContentsInfo = item.getItems();
				if(sendingContentsInfo == null || sendingContentsInfo.size() == 0){
					finish(context);
					return;
				}
				
				PostSendWorkItem checkItem = sendingContentsInfo.get(0);
				
				// Only the first prepared item is checked against content limits; a false result
				// abandons the send.
				checkContentLimitCondition(context, checkItem, new Global.BoolBlock() {
					@Override
					public void onResult(boolean result) {
						if(result){
							 // Each prepared talk and its file info get the room index, and a
							 // fresh TalkInfo filled by putAll is what goes into the intent.
							 ArrayList<TalkInfo> sendingContents = new ArrayList<TalkInfo>();
							 for(PostSendWorkItem postItem : item.getItems()){
								 TalkInfo posttalk = postItem.getTalk();
								 posttalk.setRoomIdx(room_idx);
								 FileInfo post_fileInfo = posttalk.getFileInfo();
								 if(post_fileInfo != null){
									 post_fileInfo.setRoomIdx(room_idx);
								 }
								 
								 if (posttalk != null){
									 TalkInfo talk = new TalkInfo();
									 talk.putAll(posttalk);
									 sendingContents.add(talk);
								 }
							 }
							 if(sendingContents.size() == 0){
								 finish(context);
								 return;
							 }
							 openRoomWithRoomInfo(context, roomInfo, sendingContents);
						}
						else {
							finish(context);
						}
					}
				});
			}
		});
		
		// From API 11, execute() runs tasks one at a time on a shared serial executor, so the
		// thread pool executor is picked when available.
		if(Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
		else
			task.execute(item);
	}

	/**
	 * Receives the room indexes gathered by getRoomIndexes, which may be empty.
	 */
	public interface OnRoomIndexesLoadCallback {
		void onLoaded(ArrayList<String> roomIndexes);
	}

	/**
	 * Multi-room path: prepare, check the first item's limits, then upload local content and post
	 * every item to every room in item.getRooms().
	 */
	public void postSendItemToEachRoom(PostSendItem2 item){
		progressBar.setVisibility(View.VISIBLE);
		final Context context = this;
		PrepareTalkTask task = new PrepareTalkTask(this, new OnPrepareTalk() {
			
			@Override
			public void onPrepareTalk(final PostSendItem2 item) {
				if(item == null){
					finish(context);
					return;
				}
				ArrayList<PostSendWorkItem> sendingContentsInfo = item.getItems();
				if(sendingContentsInfo == null || sendingContentsInfo.size() == 0){
					finish(context);
					return;
				}
				checkContentLimitCondition(context, sendingContentsInfo.get(0), new Global.BoolBlock() {
					@Override
					public void onResult(boolean result) {
						if(result){
							// Limits passed, so local files are uploaded before anything is
							// posted.
							upload(context, item);
						}
						else {
							finish(context);
						}
					}
				});
			}
		});
		
		if(Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
		else
			task.execute(item);
	}
	
	/**
	 * Called on the UI thread from PrepareTalkTask.onPostExecute with the prepared item, or null.
	 */
	interface OnPrepareTalk {
		void onPrepareTalk(PostSendItem2 item);
	}
	
	/**
	 * AMAZON_COPY and NONE items pass at once. File and video talks are checked by
	 * ChatRoomsManager using the content path when set and the local path otherwise. Every other
	 * type passes.
	 */
	public void checkContentLimitCondition(Context context, PostSendWorkItem item, Global.BoolBlock callback) {
		TalkInfo talk = item.getTalk();
		if (item.getType() == FILE_COPY_WORK_TYPE.AMAZON_COPY || item.getType() == FILE_COPY_WORK_TYPE.NONE) {
			// 처리과정이 없음.
			callback.onResult(true);
			return;
		}
		
		 String type = talk.getType();
		 if("file".equals(type) || "video".equals(type)){
			 String contentPath = null;
			 if(talk.getContentPath() != null)
				 contentPath = talk.getContentPath();
			 else if(talk.getLocalPath() != null)
				 contentPath = talk.getLocalPath();
			 ChatRoomsManager.inst(context).checkContentLimitCondition(context, type, contentPath, callback);
		 }
		 else{
			 if(callback != null)
				 callback.onResult(true);
		 }
	}

	/**
	 * Filled by createPostSendWorkItems and passed to postSendItem on confirm. PrepareTalkTask and
	 * UploadContentsTask remove failed entries from its item list in place, and postSendItem sets
	 * its rooms.
	 */
	PostSendItem2 postItem = new PostSendItem2();

	/**
	 * True from the start of UploadContentsTask until its onFinish callback; while set,
	 * onBackPressed does nothing.
	 */
	boolean isUploadPorcess = false;
	
	/**
	 * Closes any open chat room first, then routes by what was selected. With users, 2 to 10
	 * selections (say 3) bring up a dialog: send-each gets one room per user and uses the
	 * multi-room path, send-group gets one shared room. A single user, or more than 10 (say 12),
	 * goes straight to the group room. With rooms, one room uses the single-room path and several
	 * use the multi-room path.
	 */
	public void postSendItem(final ArrayList<String> divided_users, final ArrayList<String> divided_rooms, final PostSendItem2 item) { 
		if(ChatRoomsManager.inst(this).curChatRoom!=null){
			ChatRoomsManager.inst(this).curChatRoom.finish();
			ChatRoomsManager.inst(this).curChatRoom.onRoomClosed(false);
		}
		if (divided_users != null) {
			
			int size = divided_users.size();
			if (size > 1 && size < SELECT_FRIENDS_EACH_SEND_MAXCOUNT + 1) {
				final Context context = this;
				final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
				CustomAlertLayoutBodyItem[] items = new CustomAlertLayoutBodyItem[2];
				items[0] = new CustomAlertLayoutBodyItem(getString(R.string.send_each), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
					
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						getRoomIndexes(context, divided_users, false, new OnRoomIndexesLoadCallback() {
							@Override
							public void onLoaded(ArrayList<String> roomIndexes) {
								if (roomIndexes != null && roomIndexes.size() != 0) {
									item.setRooms(roomIndexes);
									postSendItemToEachRoom(item);
								} else {
									Toast.makeText(context, getString(R.string.cannot_share), Toast.LENGTH_LONG).show();
									finish(context);
								}
							}
						});
					}
				});
				items[1] = new CustomAlertLayoutBodyItem(getString(R.string.send_group), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
					
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						getRoomIndexes(context, divided_users, true, new OnRoomIndexesLoadCallback() {
							@Override
							public void onLoaded(ArrayList<String> roomIndexes) {
								if (roomIndexes != null && roomIndexes.size() != 0) {
									postSendItemToRoom(roomIndexes.get(0), item);
								} else {
									Toast.makeText(context, getString(R.string.cannot_share), Toast.LENGTH_LONG).show();
									finish(context);
								}
							}
						});
					}
				});
				dialog.makeType3(items);
				
			    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
			    
				dialog.show();
				
			} else {
				final Context context = this;
				getRoomIndexes(this, divided_users, true, new OnRoomIndexesLoadCallback() {
					@Override
					public void onLoaded(ArrayList<String> roomIndexes) {
						if (roomIndexes != null && roomIndexes.size() != 0) {
							postSendItemToRoom(roomIndexes.get(0), item);
						} else {
							Toast.makeText(context, getString(R.string.cannot_share), Toast.LENGTH_LONG).show();
							finish(context);
						}
					}
				});
			}
		} else if (divided_rooms != null) {
			// Rooms are stored on the item because send reads the targets from item.getRooms().
			item.setRooms(divided_rooms);
			if (divided_rooms.size() == 1) {
				postSendItemToRoom(divided_rooms.get(0), item);
			} else {
				postSendItemToEachRoom(item);
			}
		} else {
			// Neither list was given, so the flow ends.
			finish(this);
			return;
		}
		
	}
	
	public boolean isChatAvailable(Context context, RoomInfo room){
		return ChatRoomsManager.inst(context).isChatAvailable(context, room, true);
	}
	
	/**
	 * Decides how a forwarded talk's content can be reused. Images, videos and audio are tried in
	 * order: an object already in the S3 profile bucket, then the chat download cache, then, for
	 * images only, the image disk cache; if none applies the result is EXPIRE. Text and other
	 * types return NONE.
	 */
	private FILE_COPY_WORK_TYPE getWorkType(Context context, TalkInfo item){
		String type = item.getType();
		String url = null;
		if("image".equals(item.getType())){
			url = item.getImageUrl();
		}
		else if("video".equals(item.getType())){
			url = item.getVideoUrl();
		}
		else if("audio".equals(item.getType())){
			url = item.getSoundUrl();
		}
		else {
			if("file".equals(item.getType())){
				// file box check part
				FileInfo fileInfo = item.getFileInfo();
				// An expired file can still be forwarded from its local copy (FILE_BOX_COPY); with
				// no path, or a path to a missing file, it is EXPIRE. A file that is not expired
				// returns NONE.
				if(FileInfoManager.inst().isExpired(fileInfo)){
					String path = FileInfoManager.inst().getLocalPathData(context, fileInfo);
					if(path != null){
						File file = new File(path);
						if(file == null || ! file.exists())
							return FILE_COPY_WORK_TYPE.EXPIRE;
						return FILE_COPY_WORK_TYPE.FILE_BOX_COPY;
					}
					return FILE_COPY_WORK_TYPE.EXPIRE;
				}
			}
			return FILE_COPY_WORK_TYPE.NONE;
		}
		
		// Checked first: an object already in the bucket is copied server-side rather than
		// uploaded again.
		if (Global.existFileInAmazonS3(context,
				ManageSetting.inst().getAWS_PROFILE_BUCKET(context), url)) {
			return FILE_COPY_WORK_TYPE.AMAZON_COPY;
		}
		
		if("file".equals(type)){
			return FILE_COPY_WORK_TYPE.EXPIRE;
		}
		// A file in the chat download cache can be copied locally and uploaded under new keys.
		File file = FileDownloader.getFileFromCache(context, url);
		if (file.exists())
			return FILE_COPY_WORK_TYPE.CHAT_FILE_COPY;
		if("image".equals(type) && ImageFetcher.existFileFromImageCache(context, url)){
			return FILE_COPY_WORK_TYPE.DISK_CACHE_COPY;
		}
		return FILE_COPY_WORK_TYPE.EXPIRE;
	}
	
	/**
	 * Resets identity and delivery fields so the talk goes out as a new message from the current
	 * user; the room index is assigned later for each target room.
	 */
	private void initTalk(TalkInfo talk){
		// data init part
		talk.setId(-1L);
		talk.setListener(null);
		talk.setPung(-1);
		talk.setTimeCapsule(null, false);
		talk.setReceiver(null);
		talk.setSender(UserInfoManager.inst().getMyUserIdx());
		talk.setRoomIdx(null);
	}
	
	/**
	 * The first talk decides the path. If it has a content path or content text, every talk
	 * becomes EXTERNAL_SHARE at once on the calling thread. Otherwise each talk is classified by
	 * getWorkType on a background thread. Either way, postItem receives the surviving items and
	 * the callback reports whether any remain.
	 */
	private void createPostSendWorkItems(ArrayList<TalkInfo> postedItems, final Global.BoolBlock callback){
		if(postedItems == null || postedItems.size() == 0){
			if(callback != null){
				callback.onResult(false);
			}
			return;
		}
		
		TalkInfo checkTalk = postedItems.get(0);
		if(checkTalk == null){
			if(callback != null){
				callback.onResult(false);
			}
			return;
		}
		String checkLocalPath = postedItems.get(0).getContentPath();
		String checkContentText = postedItems.get(0).getContentText();
		if(checkLocalPath != null || checkContentText != null){
			ArrayList<PostSendWorkItem> items = new ArrayList<PostSendWorkItem>();
			for(TalkInfo talkInfo : postedItems){
				String localPath = talkInfo.getContentPath();
				if(localPath != null){
					// Shared files that no longer exist are skipped silently; if all are skipped,
					// a cannot_load_file toast is shown and false is reported.
					if(! (new File(localPath).exists())){
						continue;
					}
					talkInfo.setLocalPath(localPath);
				}
				if(talkInfo.getContentText() != null){
					talkInfo.setMessage(talkInfo.getContentText());
				}
				// A new TalkInfo is built from the shared one and reset, and that new one is what
				// goes into the work item.
				TalkInfo talk = new TalkInfo(talkInfo);
				
				initTalk(talk);
				
				PostSendWorkItem item = new PostSendWorkItem(talk, FILE_COPY_WORK_TYPE.EXTERNAL_SHARE);
				items.add(item);
			}
			
			if(items == null || items.size() == 0){
				Toast.makeText(this, getString(R.string.cannot_load_file), Toast.LENGTH_SHORT).show();
				if(callback != null){
					callback.onResult(false);
				}
				return;
			}
			postItem.setItems(items);
			
			if(callback != null){
				callback.onResult(true);
			}
			return;
		}
		
		// The spinner covers the background classification, which calls Global.existFileInAmazonS3
		// and reads cache files.
		if(progressBar != null){
			progressBar.setVisibility(View.VISIBLE);
		}
		
		final Context context = this;
		
		AsyncTask<ArrayList<TalkInfo>, Integer, ArrayList<PostSendWorkItem>> task = new AsyncTask<ArrayList<TalkInfo>, Integer, ArrayList<PostSendWorkItem>>(){

			@Override
			protected ArrayList<PostSendWorkItem> doInBackground(ArrayList<TalkInfo>... params) {
				ArrayList<TalkInfo> originList = params[0];
				if(originList == null)
					return null;
				ArrayList<PostSendWorkItem> itemList = new ArrayList<PostSendWorkItem>();
				for(int i=0; i<originList.size(); i++){
					TalkInfo originalTalkInfo = originList.get(i);
					TalkInfo talkInfo = new TalkInfo(originalTalkInfo);
					
					// data init part
					initTalk(talkInfo);
					FILE_COPY_WORK_TYPE type = getWorkType(context, talkInfo);
					// Content that cannot be recovered is left out rather than sent empty.
					if(type == FILE_COPY_WORK_TYPE.EXPIRE){
						continue;
					}
					
					PostSendWorkItem item = new PostSendWorkItem(talkInfo, type);
					itemList.add(item);
				}
				return itemList;
			}
			
			@Override
			protected void onPostExecute(ArrayList<PostSendWorkItem> result) {
				super.onPostExecute(result);
				if(progressBar != null){
					progressBar.setVisibility(View.GONE);
				}
				// Null or empty means nothing was forwardable: a content-expired toast is shown
				// and false is reported.
				if(result == null || result.size() == 0){
					Toast.makeText(context, getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
					if(callback != null) {
						callback.onResult(false);
					}
					return;
				}
				postItem.setItems(result);
				if(callback != null) {
					callback.onResult(true);
				}
			}
		};
		
		if(Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postedItems);
		else
			task.execute(postedItems);
	}
	
	/**
	 * Copies a talk's media object, and its thumbnail, to fresh keys in the same bucket and
	 * repoints the talk at them. If the synchronous copy fails it returns false before touching
	 * the talk. It runs only from PrepareTalkTask.doInBackground, so the blocking calls stay off
	 * the UI thread.
	 */
	private boolean copyObjectInAmazonS3(Context context, TalkInfo talkInfo) {
		String[] keyArray = getTalkFileNewKey(context, talkInfo);

		String sourceKey = null;
		String sourceThumbKey = null;
		String destinationKey = keyArray[0];
		String destinationThumbKey = keyArray[1];
		
		String type = talkInfo.getType();
		if("image".equals(type)){
			sourceKey = talkInfo.getImageUrl();
			sourceThumbKey = talkInfo.getThumbUrl();
			destinationKey = keyArray[0];
			destinationThumbKey = keyArray[1];
		}
		else if("video".equals(type)){
			sourceKey = talkInfo.getVideoUrl();
			sourceThumbKey = talkInfo.getThumbUrl();
			destinationKey = keyArray[0];
			destinationThumbKey = keyArray[1];
		}
		else if("audio".equals(type)){
			sourceKey = talkInfo.getSoundUrl();
			destinationKey = keyArray[0];
		}
		
		String bucket = ManageSetting.inst().getAWS_PROFILE_BUCKET(context);
		ArrayList<S3CopyItem> itemList = new ArrayList<S3CopyItem>();

		itemList.add(new S3CopyItem(sourceKey, bucket, destinationKey, bucket));
		// The thumbnail is copied only when there is one; "no_thumbnail" is a placeholder value,
		// not a key.
		if(sourceThumbKey != null && ! "no_thumbnail".equals(sourceThumbKey))
			itemList.add(new S3CopyItem(sourceThumbKey, bucket, destinationThumbKey, bucket));
		
		if (Global.copyFileInAmazonS3WithSync(context,itemList) == false) {
			return false;
		}		

		// PrepareTalkTask replaces this ckey with a new one right after a successful copy.
		talkInfo.setCkey(keyArray[2]);
		talkInfo.setSender(UserInfoManager.inst().getMyUserIdx());
		talkInfo.setLocalPath(null);
		
		if("image".equals(type)){
			talkInfo.setImageUrl(destinationKey);
			talkInfo.setThumbUrl(destinationThumbKey);
		}
		else if("video".equals(type)){
			talkInfo.setVideoUrl(destinationKey);
			talkInfo.setThumbUrl(destinationThumbKey);
		}
		else if("audio".equals(type)){
			talkInfo.setSoundUrl(destinationKey);
		}
		
		// A video without media info gets one built from S3 metadata, with a file size of 0 when
		// "fileSize" is absent.
		if(("video".equals(type)) && talkInfo.getMediaInfo() == null){
			Map<String, Object> metaInfo = Global.getFileInfoInAmazonS3WithSync(context, bucket, destinationKey);
			if(metaInfo != null){
				long fileSize = 0;
				if(metaInfo.get("fileSize") != null){
					fileSize = Long.valueOf(metaInfo.get("fileSize").toString());
				}
				MediaInfo mediaInfo = new MediaInfo();
				mediaInfo.setMediaType("video");
				mediaInfo.setFileSize(fileSize);
				talkInfo.setMediaInfo(mediaInfo);
			}
		}

		return true;
	}

	/**
	 * Copies a cached downloaded media file to the cache path of a new key so it can be uploaded
	 * as new content, making or copying a thumbnail. Returns false for non-media types, a missing
	 * source key, or a source not in the cache; the ckey is set before those checks.
	 */
	private boolean copyFileFromChatFile(Context context, TalkInfo talkInfo){
		String[] keyArray = getTalkFileNewKey(context, talkInfo);

		String destinationKey = keyArray[0];
		String destinationThumbKey = keyArray[1];
		
		talkInfo.setCkey(keyArray[2]);
		
		String sourceKey = null;
		String sourceThumbKey = null;

		String type = talkInfo.getType();
		
		if("image".equals(type)){
			sourceKey = talkInfo.getImageUrl();
			sourceThumbKey = talkInfo.getThumbUrl();
		}
		else if("video".equals(type)){
			sourceKey = talkInfo.getVideoUrl();
			sourceThumbKey = talkInfo.getThumbUrl();
		}
		else if("audio".equals(type)){
			sourceKey = talkInfo.getSoundUrl();
		}
		else
			return false;
		
		if(sourceKey == null)
			return false;
		
		File sourceFile = FileDownloader.getFileFromCache(context, sourceKey);
		File sourceThumbFile = null;
		if(sourceThumbKey != null){
			sourceThumbFile = FileDownloader.getFileFromCache(context, sourceThumbKey);
		}
		
		if(sourceFile == null || ! sourceFile.exists())
			return false;
		
		File destinationFile = FileDownloader.getFileFromCache(context, destinationKey);
		File destinationThumbFile = null;
		if(destinationThumbKey != null){
			destinationThumbFile = FileDownloader.getFileFromCache(context, destinationThumbKey);
		}

		ImageUtils.CopyFile(context, sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
		
		if(destinationThumbFile != null && destinationThumbFile.exists()){
			ImageUtils.CopyFile(context, sourceThumbFile.getAbsolutePath(), destinationThumbFile.getAbsolutePath());
		}
		else if("image".equals(type)){
			Bitmap bm = null;
			try {
				bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(destinationFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(bm != null){
				ImageUtils.ProfileImageWriter(bm, destinationThumbFile.getAbsolutePath(), true, true);
				bm.recycle();
			}
		}
		else if("video".equals(type)){
			Bitmap bm = ThumbnailUtils.createVideoThumbnail(destinationFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
			if(bm != null) {
				Bitmap resized = ImageUtils.setBitmapResizeImg(bm, 300, 500);
				ImageUtils.ProfileImageWriter(resized, destinationThumbFile.getAbsolutePath(), true, false);
				resized.recycle();
			}
		}
		
		// Registers the new files in the image disk cache under the S3 URL of their new keys, so
		// later loads by URL find them locally.
		if("image".equals(type))
			ImageFetcher.addImageToDiskCache(context, destinationFile.getAbsolutePath(), ManageSetting.s3urlForKey(context, destinationKey), false);
		if(destinationThumbKey != null)
			ImageFetcher.addImageToDiskCache(context, destinationThumbFile.getAbsolutePath(), ManageSetting.s3urlForKey(context, destinationThumbKey), false);

		// The talk is repointed only when the copied main file actually exists.
		if(destinationFile != null && destinationFile.exists()){
			if("image".equals(type)){
				talkInfo.setImageUrl(destinationKey);
				talkInfo.setLocalPath(destinationFile.getAbsolutePath());
			}
			else if("video".equals(type)){
				talkInfo.setVideoUrl(destinationKey);
				talkInfo.setLocalPath(destinationFile.getAbsolutePath());
			}
			else if("audio".equals(type)){
				talkInfo.setSoundUrl(destinationKey);
				talkInfo.setLocalPath(destinationFile.getAbsolutePath());
			}
		}

		// Without a usable thumbnail file the talk carries the "no_thumbnail" placeholder and no
		// thumbnail path.
		if(destinationThumbKey != null && destinationThumbFile != null && destinationThumbFile.exists()){
			talkInfo.setThumbUrl(destinationThumbKey);
			talkInfo.setThumbLocalPath(destinationThumbFile.getAbsolutePath());
		}
		else{
			talkInfo.setThumbUrl("no_thumbnail");
			talkInfo.setThumbLocalPath(null);
		}
		
		return true;
	}
	
	/**
	 * Takes an image held only in ImageFetcher's disk cache, writes it out as a file and moves it
	 * to the cache path of a new key. The thumbnail is moved too, or generated when there is no
	 * thumbnail key. Returns false for null arguments, a null image URL, or when the image cannot
	 * be pulled from the cache.
	 */
	private boolean copyImageFromDiskLruCacheToCache(Context context, TalkInfo talkInfo){
		if(context == null || talkInfo == null)
			return false;

		String sourceKey = talkInfo.getImageUrl();
		String sourceThumbKey = talkInfo.getThumbUrl();
		
		if(sourceKey == null)
			return false;
		
		String[] keyArray = getTalkFileNewKey(context, talkInfo);

		String destinationKey = keyArray[0];
		String destinationThumbKey = keyArray[1];
		String cKey = keyArray[2];
		
		File destinationFile = FileDownloader.getFileFromCache(context, destinationKey);
		if(destinationFile == null)
			return false;
		
		File sourceFile = ImageFetcher.createFileFromImageCache(context, sourceKey);
		File sourceThumbFile = null;
		File destinationThumbFile = FileDownloader.getFileFromCache(context, destinationThumbKey);
		if(sourceThumbKey != null){
			sourceThumbFile = ImageFetcher.createFileFromImageCache(context, sourceThumbKey);
		}
		
		if(sourceFile != null && sourceFile.exists()){
			// Any existing target file is deleted first, because File.renameTo onto an existing
			// file behaves differently across platforms.
			if(sourceFile.exists()){
				if(destinationFile.exists())
					destinationFile.delete();
				sourceFile.renameTo(destinationFile);
				sourceFile.delete();
			}
			if(sourceThumbFile != null){
				if(sourceThumbFile.exists()){
					if(destinationThumbFile.exists())
						destinationThumbFile.delete();
					sourceThumbFile.renameTo(destinationThumbFile);
					sourceThumbFile.delete();
				}
			}
			else if(destinationFile != null && destinationFile.exists()){
				Bitmap bm = null;
				try {
					bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(destinationFile));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(bm != null){
					ImageUtils.ProfileImageWriter(bm, destinationThumbFile.getAbsolutePath(), true, true);
				}
			}
			
			// The moved files are indexed under their new S3 URLs so later lookups by URL hit the
			// local copy.
			if(destinationFile != null)
				ImageFetcher.addImageToDiskCache(context, destinationFile.getAbsolutePath(), ManageSetting.s3urlForKey(context, destinationKey), false);
			if(destinationThumbFile != null && destinationThumbFile.exists())
				ImageFetcher.addImageToDiskCache(context, destinationThumbFile.getAbsolutePath(), ManageSetting.s3urlForKey(context, destinationThumbKey), false);
		}
		else
			return false;
		
		talkInfo.setLocalPath(destinationFile.getAbsolutePath());

		return true;
	}
	/**
	 * Returns {main key, thumbnail key, ckey} for a fresh copy of the talk's media. From keyBase
	 * K, an image gets "i_o_K" and "i_t_K", a video gets "v_t_K" (or the "no_thumbnail"
	 * placeholder) and "v_o_K.mp4" or "v_o_K.3gp", and audio gets "a_o_K.wav" with a null
	 * thumbnail key. Other types get null keys.
	 */
	private String[] getTalkFileNewKey(Context context, TalkInfo talkInfo){
		String[] output = new String[3];
		
		String cKey = ChatRoomsManager.ckeyForChat();
		
		String keyBase = Utils.getKeyPostfix(context, cKey);
	
		String destinationKey = null;
		String destinationThumbKey = null;
		
		String type = talkInfo.getType();
		if("image".equals(type)){
			destinationKey = "i_o_" + keyBase;  //큰원본
			destinationThumbKey = "i_t_" + keyBase;  //작은른본
			
			// A GIF, found either by inspecting the cached file or by a ".gif" URL, keeps the
			// extension on the main key, while the thumbnail key has any ".gif" removed.
			if(ImageResizer.isGifFormat(context, Uri.parse(FileDownloader.getFileFromCache(context, talkInfo.getImageUrl()).getAbsolutePath() )) || talkInfo.getImageUrl().endsWith(".gif") ){
				if(!destinationKey.endsWith(".gif")){
					destinationKey = destinationKey + ".gif";
				} 
				if(destinationThumbKey.endsWith(".gif")){
					destinationThumbKey = destinationThumbKey.replace(".gif", "");
				}
			}
		}
		else if("video".equals(type)){
			if("no_thumbnail".equals(talkInfo.getThumbUrl())){
				destinationThumbKey = "no_thumbnail";
			}
			else {
				destinationThumbKey = "v_t_" + keyBase;
			}
			
			// The source's container extension is kept, ".3gp" or else ".mp4".
			if(talkInfo.getVideoUrl().endsWith(".3gp")){
				destinationKey = "v_o_" + keyBase + ".3gp";
			}
			else{
				destinationKey = "v_o_" + keyBase + ".mp4";
			}
		}
		else if("audio".equals(type)){
			destinationKey = "a_o_" + keyBase + ".wav";
		}
		
		output[0] = destinationKey;
		output[1] = destinationThumbKey;
		output[2] = cKey;
		
		return output;
	}

	
	/**
	 * Shows the upload overlay and runs UploadContentsTask on postItem's items. When the task
	 * finishes, send posts the remaining items to every room. The screen closes 500 ms after send
	 * reports, whatever the result.
	 */
	private void upload(final Context context, PostSendItem2 item){
		if(context == null || item == null)
			return;
		final ArrayList<PostSendWorkItem> list = item.getItems();
		if(list == null)
			return;
		
		final ProgressBar progress = (ProgressBar) progressBar2.findViewById(R.id.pb_chatting_message_content_progressBar_circle_progressbar);
		View cancelButton = (View) progressBar2.findViewById(R.id.view_chatting_message_content_progressBar_cancel_btn);
		final TextView percentText = (TextView) progressBar2.findViewById(R.id.tv_chatting_message_content_progressBar_percent);
		progress.setProgress(0);
		// Initial text for 3 items is "  0%  1/3": percent padded to width 3, then the current
		// position and the total.
		String txt = String.format("%3d%%  %d/%d", 0, 1, list.size());
		percentText.setText(txt);
		uploader = new UploadContentsTask(context, new MultiContentsUploadCallback() {
			
			@Override
			public void onResult(PostSendWorkItem item, int result, final int current, final int total) {
				// A finished item is shown as 100% whatever its result code; the update is posted
				// to the UI thread.
				Runnable run = new Runnable() {
					
					@Override
					public void run() {
						progress.setProgress(100);
						String txt = String.format("%3d%%  %d/%d", 100, current, total);
						percentText.setText(txt);
					}
				};
				runOnUiThread(run);
			}
			
			@Override
			public void onFinish(PostSendItem2 item) {
				// Reached from onPostExecute and also from cancelUpload with null. A null or empty
				// result means nothing is left to post, so the screen closes.
				progressBar2.setVisibility(View.GONE);
				isUploadPorcess = false;
				if(item == null || item.getItems() == null || item.getItems().size() == 0){
					finish(context);
					return;
				}
				
				progressBar.setVisibility(View.VISIBLE);
				send(context, item, new Global.BoolBlock() {
					
					@Override
					public void onResult(boolean result) {
						Global.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
								finish(context);
							}
						}, 500);
					}
				});
			}
			
			@Override
			public void onProgress(PostSendWorkItem item, int percent, final int current, final int total) {
				// Each progress tick swaps the spinner for the percent overlay.
				progressBar.setVisibility(View.GONE);
				String txt = String.format("%3d%%  %d/%d", percent, current, total);
				percentText.setText(txt);
				progress.setProgress(percent);
				progressBar2.setVisibility(View.VISIBLE);
				progressBar2.invalidate();
			}
		});
		
		if(Build.VERSION.SDK_INT >= 11)
			uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
		else
			uploader.execute(item);
		// Set after the task starts; onFinish clears it again.
		isUploadPorcess = true;
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Global.canClick())
					return;
				// cancelUpload aborts uploads in progress and calls onFinish(null), which closes
				// the screen.
				uploader.cancelUpload();
			}
		});
	}
	
	/**
	 * True when the URI's authority is the Google Photos content provider string.
	 */
	public static boolean isNewGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
	}

	/**
	 * Runs on a worker thread and prepares each work item in place for its FILE_COPY_WORK_TYPE,
	 * copying or rebuilding the talk's content. Items that fail are collected and removed after
	 * the loop, since removing during a for-each would throw ConcurrentModificationException.
	 * Toasts are raised through publishProgress so they show on the UI thread.
	 */
	class PrepareTalkTask extends AsyncTask<PostSendItem2, String, PostSendItem2> {
		Context context = null;
		OnPrepareTalk callback = null;
		
		public PrepareTalkTask(Context context, OnPrepareTalk callback){
			this.context = context;
			this.callback = callback;
		}
		@Override
		protected PostSendItem2 doInBackground(PostSendItem2... params) {
			PostSendItem2 output = params[0];
			if(output == null)
				return null;
			ArrayList<PostSendWorkItem> workList = output.getItems();
			ArrayList<PostSendWorkItem> removeItems = new ArrayList<PostSendWorkItem>();
			for(PostSendWorkItem item : workList){
				if(item == null)
					continue;
				FILE_COPY_WORK_TYPE workType = item.getType();
				TalkInfo talk = item.getTalk();
				if(workType == FILE_COPY_WORK_TYPE.NONE){ // exist file in chat server
					// 서버에 보내기 전 local 정보,, 필요 없음
					// ckey 변경
					talk.setCkey(ChatRoomsManager.ckeyForChat());
					talk.setLocalPath(null);
					talk.setThumbLocalPath(null);
					// File talks get their local path recomputed by FileInfoManager, send type 2
					// and a cleared file ID.
					if("file".equals(talk.getType())){
						FileInfo info = talk.getFileInfo();
						info.setLocalPath(FileInfoManager.inst().getLocalPathData(context, info));
						info.setSendType(2);
						info.setFileID(null);
					}
					
					continue;
				}
				else if(workType == FILE_COPY_WORK_TYPE.AMAZON_COPY){
					
					if(copyObjectInAmazonS3(context, talk) == false){
						// A toast is published only when the list has exactly one item; in a
						// batch, failed items are dropped silently.
						if(workList.size() == 1)
							publishProgress(context.getString(R.string.dontalk_exception_notice));
						removeItems.add(item);
						continue;
					}
					// After a successful S3 copy the talk needs no local paths and gets a new
					// ckey, replacing the one set by the copy.
					talk.setCkey(ChatRoomsManager.ckeyForChat());
					talk.setLocalPath(null);
					talk.setThumbLocalPath(null);
				}
				else if(workType == FILE_COPY_WORK_TYPE.CHAT_FILE_COPY){
					if(copyFileFromChatFile(context, talk) == false){
						removeItems.add(item);
					}
				}
				else if(workType == FILE_COPY_WORK_TYPE.DISK_CACHE_COPY){
					if(copyImageFromDiskLruCacheToCache(context, talk) == false){
						removeItems.add(item);
					}
				}
				else if(workType == FILE_COPY_WORK_TYPE.FILE_BOX_COPY){
					// The file talk is rebuilt from its local copy by createFileTypeTalk and
					// merged into the existing talk; an item without file info is dropped.
					FileInfo fileInfo = talk.getFileInfo();
					if(fileInfo != null){
						String path = FileInfoManager.inst().getLocalPathData(context, fileInfo);
						TalkInfo new_talk = ChatRoomsManager.inst(context).createFileTypeTalk(context, null, path, null);
						talk.putAll(new_talk);
					}
					else {
						removeItems.add(item);
					}
				}
				else if(workType == FILE_COPY_WORK_TYPE.EXTERNAL_SHARE){
					// 여기서 talkInfo를 새로 만들어야함
					TalkInfo sharedtalk = null;
					String type = talk.getType();
					String contentText = talk.getMessage();
					String localPath = talk.getLocalPath();
					// Text needs no file. Other types require the shared path to exist; images are
					// prepared with the "photo_definition_mode" value from the "dontalk"
					// preferences, defaulting to 0.
					if("text".equals(type)){
						sharedtalk = ChatRoomsManager.inst(context).createBaseTalk(context, null, contentText, "text", null);
					}
					else if(new File(localPath).exists()){
						if("image".equals(type)){
							SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
							int prefDefinitionMode = pref.getInt("photo_definition_mode", 0);
							sharedtalk = ChatRoomsManager.inst(context).prepareImage(context, null, localPath, prefDefinitionMode);
						}
						else if("video".equals(type)){
							sharedtalk = ChatRoomsManager.inst(context).prepareVideo(context, null, localPath);
						}
						else if("file".equals(type)){
							sharedtalk = ChatRoomsManager.inst(context).createFileTypeTalk(context, null, localPath, null);
						}
						else if("audio".equals(type)){
							sharedtalk = ChatRoomsManager.inst(context).prepareAudio(context, null, localPath, talk.getMediaTime());
						}
					}
					else {
						if(workList.size() == 1)
							publishProgress(context.getString(R.string.cannot_load_file));
						removeItems.add(item);
						continue;
					}

					// The builder returned nothing (including types with no branch above), so the
					// item is dropped.
					if(sharedtalk == null){
						if(workList.size() == 1)
							publishProgress(context.getString(R.string.cannot_load_file));
						removeItems.add(item);
						continue;
					}
					talk.putAll(sharedtalk);
				}
			}
			
			for(PostSendWorkItem removeItem : removeItems){
				workList.remove(removeItem);
			}
			
			return output;
		}
		
		@Override
		protected void onProgressUpdate(String... notification) {
			String msg = notification[0];
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onPostExecute(PostSendItem2 result) {
			if(callback != null ){
				callback.onPrepareTalk(result);
			}
		}
	}
	
	/**
	 * Carries the prepared work items and, for the multi-room path, the target room indexes; send
	 * reports false when rooms is null.
	 */
	class PostSendItem2 implements Serializable {
		private static final long serialVersionUID = -7085767637702577483L;
		ArrayList<PostSendWorkItem> items = null;
		ArrayList<String> rooms = null;
		
		public ArrayList<PostSendWorkItem> getItems() {
			return items;
		}
		public void setItems(ArrayList<PostSendWorkItem> items) {
			this.items = items;
		}
		public ArrayList<String> getRooms() {
			return rooms;
		}
		public void setRooms(ArrayList<String> rooms) {
			this.rooms = rooms;
		}
	}
	
	/**
	 * Pairs a talk that has already been reset for sending with the way its content will be
	 * supplied.
	 */
	class PostSendWorkItem {
		FILE_COPY_WORK_TYPE type;
		TalkInfo talk;
		public PostSendWorkItem(TalkInfo talk, FILE_COPY_WORK_TYPE type){
			this.type = type;
			this.talk = talk;
		}
		public FILE_COPY_WORK_TYPE getType() {
			return type;
		}
		public void setType(FILE_COPY_WORK_TYPE type) {
			this.type = type;
		}
		public TalkInfo getTalk() {
			return talk;
		}
		public void setTalk(TalkInfo talk) {
			this.talk = talk;
		}
	}
	
	/**
	 * onProgress and onResult arrive on the UI thread through onProgressUpdate; onFinish comes
	 * from onPostExecute, or directly from cancelUpload with null.
	 */
	public static interface MultiContentsUploadCallback {
		void onProgress(PostSendWorkItem item, int percent, int current, int total);
		void onResult(PostSendWorkItem item, int result, int current, int total);
		void onFinish(PostSendItem2 output);
	}

	/**
	 * Uploads, one after another on a worker thread, the local file of every item that needs it,
	 * reporting per-item progress. Text, AMAZON_COPY and NONE items are kept without uploading.
	 * Items with no local path or a failed upload are removed from the list after the loop, and
	 * the shortened item is returned.
	 */
	class UploadContentsTask extends AsyncTask<PostSendItem2, Object, PostSendItem2> {
		/**
		 * Tags placed last in each publishProgress payload so onProgressUpdate can tell percent
		 * ticks from per-item results.
		 */
		String PROCESS_STATE_PROGRESS = "progress";
		String PROCESS_STATE_RESULT = "result";
		String PROCESS_STATE_FINISH = "finish";
		
		
		Context context = null;
		MultiContentsUploadCallback callback = null;
		/**
		 * Fields rather than locals because the anonymous progress listener reads count, which
		 * changes for each item.
		 */
		int count = 0;
		int total = 0;
		PostSendItem2 item = null;
		public UploadContentsTask(Context context, MultiContentsUploadCallback callback){
			this.context = context;
			this.callback = callback;
		}
		
		@Override
		protected PostSendItem2 doInBackground(PostSendItem2... params) {
			// Stored so cancelUpload can reach the talks being uploaded.
			item = params[0];
			if(context == null || item == null)
				return null;
			ArrayList<PostSendWorkItem> list = item.getItems();
			if(list == null)
				return null;
			ArrayList<PostSendWorkItem> removeItems = new ArrayList<PostSendWorkItem>();
			total = list.size();
			for(final PostSendWorkItem workItem : list){
				// A cancelled task stops before the next item and returns null.
				if(isCancelled())
					return null;
				TalkInfo talk = workItem.getTalk();
				// Counted before the skip check, so the position covers every item: with 3 items
				// and a text first item, the second item reports 2/3.
				count++;
				// text and already uploaded contents need no upload
				if("text".equals(talk.getType()) || workItem.getType() == FILE_COPY_WORK_TYPE.AMAZON_COPY || workItem.getType() == FILE_COPY_WORK_TYPE.NONE)
					continue;
				
				// A talk needing upload but with no local file is dropped.
				if(talk.getLocalPath() == null){
					removeItems.add(workItem);
					continue;
				}
				
				// Blocks until this item's upload ends; percent callbacks from inside are
				// republished to the UI thread.
				int result = ChatRoomsManager.inst(context).uploadContentInSync(context, talk, new Global.BoolBlockWithProgressPercentage() {
					@Override
					public void onResult(String key, int result) {
						
					}
					
					@Override
					public void onProgressPercentage(String key, long percent) {
						publishProgress(workItem, (int)percent, count, total, PROCESS_STATE_PROGRESS);
					}
				});
				publishProgress(workItem, result, count, total, PROCESS_STATE_RESULT);
				// Any result code other than 10000 drops the item from what gets posted.
				if(result != 10000){
					removeItems.add(workItem);
					continue;
				}
			}
			// Removal happens after iteration so the for-each loop is not disturbed.
			for(PostSendWorkItem removeItem : removeItems)
				item.getItems().remove(removeItem);
			return item;
		}
		
		@Override
		protected void onProgressUpdate(Object... progress) {
			PostSendWorkItem workItem = (PostSendWorkItem)progress[0];
			int percent = (Integer) progress[1];
			int count = (Integer)progress[2];
			int total = (Integer)progress[3];
			String state = (String)progress[4];
			if(PROCESS_STATE_PROGRESS.equals(state)){
				if(callback != null)
					callback.onProgress(workItem, percent, count, total);
			}
			else if(PROCESS_STATE_RESULT.equals(state)){
				if(callback != null)
					callback.onResult(workItem, percent, count, total);
			}
		}
		
		@Override
		protected void onPostExecute(PostSendItem2 result) {
			if(callback != null)
				callback.onFinish(result);
		}
		
		/**
		 * Aborts and marks cancelled every talk still uploading, cancels the task, and calls
		 * onFinish(null) at once, since a cancelled AsyncTask runs onCancelled instead of
		 * onPostExecute. Does nothing before doInBackground has stored the item.
		 */
		public void cancelUpload(){
			if(item == null)
				return;
			for(PostSendWorkItem workItem : item.getItems()){
				TalkInfo talk = workItem.getTalk();
				if(talk != null){
					Log.e(TAG, "cancelUpload(), talk is " + talk);
					Log.e(TAG, "cancelUpload(), isUploadProgressing is " + talk.isUploadProgressing());
					if(talk.isUploadProgressing()){
						Log.e(TAG, "cancelUpload(), talk set canceled");
						Global.abortFileUpload(getApplicationContext(), talk);
						talk.setCanceled(true);
						talk.setUploadProgressing(false);
						talk.setProgressPercentage(0);
					}
				}
			}
			cancel(true);
			if(callback != null)
				callback.onFinish(null);
		}
	}
	
	
	/**
	 * Posts one talk to the room in its room index through the "reqPostMessage" API command, with
	 * the talk's map form under "chat"; the outcome goes to response.
	 */
	public void reqPostMessage(Context context, TalkInfo talk, RequestManager.Response2 response) {
		Map<String, Object> chatInfo = talk.chatToMap(context);
		String room_idx = talk.getRoomIdx();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", "reqPostMessage");
		params.put("roomidx", room_idx);
		params.put("chat", chatInfo);
		RequestManager.inst().requestApi(context, params, response);
	}
	
	/**
	 * Resolves room indexes for the selected users and hands them to cb. With groupOption true,
	 * one request covers all users and cb fires on its single reply. With false, each user is
	 * paired with the current user in a separate request; cb fires once the count of replies
	 * equals the list size, and rooms only holds non-null replies. An empty or null list returns
	 * without calling cb.
	 */
	public void getRoomIndexes(Context context, final ArrayList<String> usersIdx, boolean groupOption, final OnRoomIndexesLoadCallback cb){
		if(usersIdx == null || usersIdx.size() == 0)
			return;
		
		final ArrayList<String> rooms = new ArrayList<String>();
		
		ChatRoomsManager manager = ChatRoomsManager.inst(context);
		
		if (groupOption == false) {
			String myUserIdx = UserInfoManager.inst().getMyUserIdx();
			ChatRoomsManager.OnRoomInfoLoadListener listener = new ChatRoomsManager.OnRoomInfoLoadListener() {
				int cnt = 0;
				
				@Override
				public void onRoomInfoLoaded(RoomInfo roomInfo, boolean isNewRoom) {
					cnt++;
					if (roomInfo != null) {
						String room_idx = roomInfo.getRoomIdx();
						rooms.add(room_idx);
					}
					
					if (cnt == usersIdx.size()) {
						if (cb != null)
							cb.onLoaded(rooms);
					}
				}
			};
			
			for (int i = 0; i < usersIdx.size(); i++) {
				String user = usersIdx.get(i);
				// Null entries and the current user's own index are not requested; when such an
				// entry is last, cb is called at once with the rooms collected so far.
				if (user == null || user.equals(myUserIdx)){
					if(i+1 == usersIdx.size()){
						if (cb != null)
							cb.onLoaded(rooms);
						
						return;
					}
					continue;
				}
				ArrayList<String> pair = new ArrayList<String>();
				pair.add(user);

				if (!pair.contains(myUserIdx)) {
					pair.add(myUserIdx);
				}
				manager.reqGetRoomInfoWithUsers(context, pair, listener);
			}
		} else {
			ChatRoomsManager.OnRoomInfoLoadListener listener = new ChatRoomsManager.OnRoomInfoLoadListener() {
				
				@Override
				public void onRoomInfoLoaded(RoomInfo roomInfo, boolean isNewRoom) {
					if (roomInfo != null) {
						String room_idx = roomInfo.getRoomIdx();
						rooms.add(room_idx);
					}
					if (cb != null)
						cb.onLoaded(rooms);
				}
			};
			manager.reqGetRoomInfoWithUsers(context, usersIdx, listener);
		}
	}

	
	/**
	 * Opens the target room with the prepared talks. It closes any open chat room, passes the
	 * room's user indexes to reqRemoveNewFriend ignoring the outcome, and starts ChatRoomActivity
	 * with the room index and the talks as the "sendingContentsInfo" extra, before finishing this
	 * activity.
	 */
	public void openRoomWithRoomInfo(Context context, RoomInfo roomInfo, ArrayList<TalkInfo> sendingContentsInfo){
		// close current room if exist.
		if(ChatRoomsManager.inst(context).curChatRoom!=null){
			ChatRoomsManager.inst(context).curChatRoom.finish();
			ChatRoomsManager.inst(context).curChatRoom.onRoomClosed(false);
		}
		
		ArrayList<String> steranger = roomInfo.getUsersidxFromName();
		UserInfoManager.inst().reqRemoveNewFriend(context, steranger, new Global.Response() {
			
			@Override
			public void onSuccess() {
				
			}
			
			@Override
			public void onFail() {
				
			}
		});
		Log.e("PostSendFriendSelectActivity", "openRoomWithRoomInfo(), start ChatRoomActivity !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Intent intent = new Intent(context, ChatRoomActivity.class);
		
		intent.putExtra("roomidx", roomInfo.getRoomIdx());
		intent.putExtra("mayLockScreen", false);
		if (sendingContentsInfo != null) {
			intent.putExtra("sendingContentsInfo", sendingContentsInfo);
		}
		// FLAG_ACTIVITY_SINGLE_TOP reuses a ChatRoomActivity already at the top of the task
		// instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		finish();
	}
	
	/**
	 * Posts every work item to every room in item2's rooms and calls cb(true) once all rooms are
	 * done. Each room's roomResponse counts replies until it equals the number of items, then
	 * counts one room on response. For example, with 2 rooms and 3 items, each room needs 3
	 * replies and cb fires after the second room completes.
	 */
	public void send(Context context, PostSendItem2 item2, final Global.BoolBlock cb){
		if(item2 == null)
			return;
		
		ChatRoomsManager chatmgr = ChatRoomsManager.inst(context);
		final ArrayList<String> rooms = item2.getRooms();
		final ArrayList<PostSendWorkItem> works = item2.getItems();
		if(rooms == null){
			if(cb != null)
				cb.onResult(false);
			return;
		}

		final RequestManager.Response2 response = new RequestManager.Response2() {
			int cnt = 0;
			
			@Override
			public void onComplete(boolean result, Map<String, Object> output) {
				cnt ++;
				if(cnt == rooms.size()){
					if(cb != null) {
						cb.onResult(true);
					}
				}
			}
		};
		
		for (int j = 0; j < rooms.size(); j++) {
			String room_idx = rooms.get(j);
			RoomInfo room = chatmgr.getRoomInfo(room_idx);
			final RequestManager.Response2 roomResponse = new RequestManager.Response2() {
				int cnt = 0;
				
				@Override
				public void onComplete(boolean result, Map<String, Object> output) {
					cnt ++;
					if(cnt == works.size()){
						if(response != null) {
							response.onComplete(true, null);
						}
					}
				}
			};
			
			// A missing or unavailable room is counted as finished at once, so it does not hold
			// back cb.
			if (room == null || isChatAvailable(context, room) == false){
				response.onComplete(false, null);
				continue;
			}
			
			
			for(int i=0; i<works.size(); i++){
				PostSendWorkItem item = works.get(i);
				final TalkInfo talk = item.getTalk();
				
				if(talk == null)
					continue;
				// The same TalkInfo is reused for each room, so its room index is set just before
				// each request.
				talk.setRoomIdx(room_idx);
				
				// File talks go through FileInfoManager.reqSendFileMessage; all other types use
				// reqPostMessage.
				if("file".equals(talk.getType())){
					FileInfoManager.inst().reqSendFileMessage(context, talk, roomResponse);
				}
				else {
					reqPostMessage(context, talk, roomResponse);
				}
				
			}
		}
	}
}

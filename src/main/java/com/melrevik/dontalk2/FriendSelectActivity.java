/*
 * Shows a picker where the user chooses friends, or in a second pager page chatrooms, and returns
 * the chosen ids to the caller through setResult. The launching intent's extras (mode, min/max
 * counts, messages, store check, title) are read in onCreate and then handed to the fragments
 * built by SelectPagerAdapter, so the extras must be read before init runs. Both fragments report
 * back through mFriendConfirmListener, which enables the confirm button and shows selection
 * counts. A bar under the tabs follows the pager through moveIndicator. Saved state keeps the
 * fragment tags, mode and page so that onRestoreInstanceState can swap the reattached fragments
 * into the adapter's list.
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.fragments.ChatroomSelectFragment;
import com.melrevik.dontalk2.fragments.FriendSelectFragment;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class FriendSelectActivity extends BaseFragmentActivity {

	private static final String TAG = "FriendSelectActivity";

	/**
	 * Default for the "selectMode" extra; init hides the tab strip in this mode so only the friend
	 * page is reachable.
	 */
	public static final int SELECT_MODE_FRIEND_ONLY = 0;

	/**
	 * Adds the chatroom page as pager item 1.
	 */
	public static final int SELECT_MODE_FRIEND_AND_CHATROOM = 1;

	/**
	 * Result extra key for the id list returned from the friend page.
	 */
	public static final String SELECT_USERS = "users";

	/**
	 * Result extra key for the id list returned from the chatroom page.
	 */
	public static final String SELECT_ROOMS = "rooms";

	TextView mTitle;

	TextView mSubTitle;

	TextView mConfirm;

	View mCancel;

	TextView mFriendTab;
	TextView mChatroomTab;

	TextView mFriendCount;
	TextView mChatroomCount;

	ViewPager mPager;

	View indicatorView;

	SelectPagerAdapter mPagerAdapter;

	FriendSelectFragment mFriendSelectFragment;

	ChatroomSelectFragment mChatroomSelectFragment;

	/**
	 * Taken from the "shouldRemove" extra and passed as-is into the friend fragment's arguments;
	 * null when the extra is absent.
	 */
	ArrayList<String> shouldRemove = null;

	/**
	 * Replaced by the current fragment's list on confirm; the activity finishes only when that
	 * list is non-empty.
	 */
	ArrayList<String> selected = new ArrayList<String>();

	int mMode = SELECT_MODE_FRIEND_ONLY;

	/**
	 * -1 means no bound; the title shows a "now/max" count only when both mMinCount and mMaxCount
	 * are positive.
	 */
	int mMinCount = -1;

	int mMaxCount = -1;

	/**
	 * Passed to the friend fragment with mMaxEachSendOverMessage through setEachSendSelectBound.
	 */
	int mMaxEachSendCount = -1;

	/**
	 * When true, the friend fragment is told to check before selecting, using mStoreRequestParam.
	 */
	boolean mNeedCheckStore = false;

	@Override
	public void onResume() {
		Log.e(TAG, "onResume()");

		super.onResume();

		// Snaps the indicator under the current page with no scroll offset.
		moveIndicator(mPager.getCurrentItem(), 0);
	}

	@Override
	public void onStart() {
		Log.e(TAG, "onStart()");
		super.onStart();
	}

	public void onDestroy() {
		Global.hideSoftKeyboard(FriendSelectActivity.this);
		super.onDestroy();
	}

    /**
     * Value of the "requestParam" extra; it reaches the fragment only when mNeedCheckStore is
     * true.
     */
    String mStoreRequestParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "onCreate()");

		setContentView(R.layout.dontalk_friend_select_view);

		mTitle = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		// Default title; a non-empty "title" extra replaces it, and init may append a selection
		// count.
		mTitleString = getString(R.string.select_friend);
		mTitle.setText(mTitleString);
		
		mSubTitle = (TextView) findViewById(R.id.tv_dontalk_title_bar_subtext);

		mConfirm = (TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		mConfirm.setVisibility(View.VISIBLE);
		mConfirm.setText(getString(R.string.ok));
		// Stays disabled until a fragment calls onConfirmAvailable or onNoFriends.
		mConfirm.setEnabled(false);

		indicatorView = findViewById(R.id.indicator);
		mFriendTab = (TextView) findViewById(R.id.tv_dontalk_friend_select_friend);
		mChatroomTab = (TextView) findViewById(R.id.tv_dontalk_friend_select_chatroom);

		mFriendCount = (TextView) findViewById(R.id.tv_dontalk_friend_select_friend_count);
		mChatroomCount = (TextView) findViewById(R.id.tv_dontalk_friend_select_chatroom_count);

		findViewById(R.id.rl_dontalk_friend_select_friend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps are ignored whenever Global.canClick returns false.
						if (!Global.canClick())
							return;

						mPager.setCurrentItem(0);

						Global.hideSoftKeyboard(FriendSelectActivity.this);
					}
				});

		findViewById(R.id.rl_dontalk_friend_select_chatroom).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!Global.canClick())
							return;

						mPager.setCurrentItem(1);

						Global.hideSoftKeyboard(FriendSelectActivity.this);
					}
				});

		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;

				Fragment fragment = mPagerAdapter
						.getItem(mPager.getCurrentItem());
				if (fragment == null)
					return;

				// With an empty friend selection the button acts as "add" and opens
				// FriendAddActivity instead of returning a result; this matches the label set by
				// onNoFriends.
				if (fragment instanceof FriendSelectFragment) {
					selected = ((FriendSelectFragment) fragment).getSelected();
					if (selected.size() > 0) {
						Intent intent = new Intent();
						intent.putExtra(SELECT_USERS, selected);
						setResult(RESULT_OK, intent);
						finish();
					}
					else
					{
						Intent intent = new Intent(FriendSelectActivity.this, FriendAddActivity.class);
						startActivity(intent);
					}
				} else if (fragment instanceof ChatroomSelectFragment) {
					// An empty chatroom selection does nothing, so the activity stays open.
					selected = ((ChatroomSelectFragment) fragment)
							.getSelected();
					if (selected.size() > 0) {
						Intent intent = new Intent();
						intent.putExtra(SELECT_ROOMS, selected);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		});

		mCancel = findViewById(R.id.view_dontalk_title_bar_back);
		mCancel.setVisibility(View.VISIBLE);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.hideSoftKeyboard(FriendSelectActivity.this);

				finish();
			}
		});

		// Extras are read before init because the adapter constructor copies these fields into the
		// fragments.
		Intent intent = getIntent();
		shouldRemove = intent.getStringArrayListExtra("shouldRemove");

		mMode = intent.getIntExtra("selectMode", SELECT_MODE_FRIEND_ONLY);
		mMinCount = intent.getIntExtra("minCount", -1);
		mMaxCount = intent.getIntExtra("maxCount", -1);
		mMaxEachSendCount = intent.getIntExtra("maxEachSendCount", -1);
		mNeedCheckStore = intent.getBooleanExtra("needCheckStore", false);
		mMaxOverMessage = intent.getStringExtra("maxOverMessage");
		mMaxEachSendOverMessage = intent.getStringExtra("maxEachSendOverMessage");
		mStoreRequestParam = intent.getStringExtra("requestParam");
		isMaxCountOverTouch = intent.getBooleanExtra("maxOverTouchEnable", false);

		String intentTitle = intent.getStringExtra("title");
		if (intentTitle != null && intentTitle.length() > 0) {
			mTitleString = intentTitle;
			mTitle.setText(mTitleString);
		}

		// init must run before initIndicator, which divides by the adapter's page count.
		init();

		initIndicator();
	}

	private void init() {
		mPager = (ViewPager) findViewById(R.id.vp_dontalk_friend_select_pager);

		mPagerAdapter = new SelectPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		mPager.setPageMargin(Global.getPixels(this, 6));
		mPager.setPageMarginDrawable(R.drawable.dontalk_main_pager_margin);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Highlights the selected tab and clears the other page's selection, so confirm
				// only ever returns one kind of id.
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
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Moves the bar continuously while the user drags between pages.
				moveIndicator(position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Once scrolling stops, snaps the bar exactly under the settled page.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					moveIndicator(mPager.getCurrentItem(), 0);
				}
			}
		});

		if (mMode == SELECT_MODE_FRIEND_ONLY) {
			findViewById(R.id.rl_dontalk_friend_select_tab).setVisibility(
					View.GONE);
		}

		// Example: with mMaxCount 5 the title becomes mTitleString followed by text_now_byte
		// formatted with 0 and text_max_byte formatted with 5.
		if (mMinCount > 0 && mMaxCount > 0) {
            String text_now_byte = String.format(getString(R.string.text_now_byte), 0);
            String text_max_byte = String.format(getString(R.string.text_max_byte), mMaxCount);

            text_now_byte += text_max_byte;

            mTitle.setText(mTitleString + text_now_byte);
		} else {
			mTitle.setText(mTitleString);
		}
	}
	
	/**
	 * old_indicator_x is the last translation applied to the bar; init_indicator_x is the
	 * leftMargin set by initIndicator, which translations are measured from.
	 */
	Integer old_indicator_x = 0, init_indicator_x = 0;

	/**
	 * Recomputes the bar width and margin for the new screen size, then repositions it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		initIndicator();

		if (mPager != null)
			moveIndicator(mPager.getCurrentItem(), 0);
	}

	public void initIndicator() {

		try {
			int w = Global.getScreenWidth(this);
			// Configuration.ORIENTATION_LANDSCAPE equals 2; in that case the width comes from
			// Global.getScreenHeight instead.
			if (getResources().getConfiguration().orientation == 2)
				w = Global.getScreenHeight(this);

			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) indicatorView
					.getLayoutParams();
			// Example: w 1080 with two pages gives a bar width of 540, and a leftMargin of 540
			// when the pager is on page 1.
			lp.width = w / mPager.getAdapter().getCount();
			
			int x = 0;
			if (w != 0)
				x = w * mPager.getCurrentItem() / mPager.getAdapter().getCount();
			
			lp.leftMargin = x;
			
			init_indicator_x = x;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void moveIndicator(int position, float positionOffset) {

		int w = Global.getScreenWidth(this);
		if (getResources().getConfiguration().orientation == 2)
			w = Global.getScreenHeight(this);

		int scrollX = w / mPager.getAdapter().getCount();

		int x = 0;
		if (w != 0)
			x = (int) ((scrollX * (position + positionOffset)));

		// Subtracts the margin already applied so the translation is relative to it. Example: w
		// 1080, two pages, init 0, position 0 with offset 0.5 gives x = 270; if init was 540,
		// returning to page 0 gives x = -540.
		x = x - init_indicator_x;
		
		TranslateAnimation anim = new TranslateAnimation(
				Animation.ABSOLUTE, old_indicator_x, Animation.ABSOLUTE, x,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		// Zero duration with fillAfter keeps the bar at x at once; x is then stored as the start
		// point of the next call.
		anim.setDuration(0);
		anim.setFillAfter(true);
		indicatorView.startAnimation(anim);

		old_indicator_x = x;
	}

	/**
	 * One listener shared by both fragments, so its callbacks check the mode and the pager page to
	 * decide which views to update.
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
                String text_now_byte = String.format(getString(R.string.text_now_byte), count);
                String text_max_byte = String.format(getString(R.string.text_max_byte), mMaxCount);

                text_now_byte += text_max_byte;

                mTitle.setText(mTitleString + text_now_byte);
			} else if (mMode == SELECT_MODE_FRIEND_ONLY) {
				if (count > 0) {
					mSubTitle.setVisibility(View.VISIBLE);
					mSubTitle.setText(String.valueOf(count));
				} else {
					mSubTitle.setVisibility(View.GONE);
				}
			} else {
				// In two-page mode only the badge of the page being shown is visible, because
				// leaving a page clears its selection.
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

		@Override
		public void onNoFriends() {
			// With no friends the button reads "add" and is enabled; a click then opens
			// FriendAddActivity, since the selection is empty.
			mConfirm.setText(getResources().getString(R.string.add));
			mConfirm.setEnabled(true);
			
		}

		@Override
		public void onHaveFriends() {
			// Only undoes the "add" label from onNoFriends, relabelling to edit_done and
			// disabling; any other label is left unchanged.
			if (mConfirm.getText().equals(getResources().getString(R.string.add))) {
				mConfirm.setText(getResources().getString(R.string.edit_done));	
				mConfirm.setEnabled(false);
			}
		}

		@Override
		public void onNoChatRooms() {
			// Chatroom callbacks both reset the button to a disabled OK.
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
	 * Holds a fixed list of fragment instances built in the constructor; getItem returns those
	 * instances rather than creating new ones.
	 */
	public class SelectPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public SelectPagerAdapter(FragmentManager fm) {
			super(fm);

            // Reuses the fragment the FragmentManager already holds under the saved tag; this only
            // applies when the tag is set before the adapter is built.
            if (mFriendSelectFragmentTag != null && !mFriendSelectFragmentTag.isEmpty() && fm.findFragmentByTag(mFriendSelectFragmentTag) != null && fm.findFragmentByTag(mFriendSelectFragmentTag) instanceof FriendSelectFragment) {
                mFriendSelectFragment = (FriendSelectFragment)fm.findFragmentByTag(mFriendSelectFragmentTag);
            }

            // A new friend fragment is configured from the intent extras read in onCreate.
            if(mFriendSelectFragment == null)
            {
                mFriendSelectFragment = new FriendSelectFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("shouldRemove", shouldRemove);

                mFriendSelectFragment.setArguments(args);
                mFriendSelectFragment
                        .setOnConfirmAvailableListener(mFriendConfirmListener);
                mFriendSelectFragment.setSelectBound(mMinCount, mMaxCount, mMaxOverMessage, isMaxCountOverTouch);
                mFriendSelectFragment.setEachSendSelectBound(mMaxEachSendCount, mMaxEachSendOverMessage);
                if(mNeedCheckStore){
                    mFriendSelectFragment.setShouldCheckBeforeSelect(true, mStoreRequestParam);
                }
            }
			mFragments.add(mFriendSelectFragment);

            if (mChatroomSelectFragmentTag != null && !mChatroomSelectFragmentTag.isEmpty() && fm.findFragmentByTag(mChatroomSelectFragmentTag) != null && fm.findFragmentByTag(mChatroomSelectFragmentTag) instanceof FriendSelectFragment) {
                mChatroomSelectFragment = (ChatroomSelectFragment)fm.findFragmentByTag(mChatroomSelectFragmentTag);
            }

			if (mMode == SELECT_MODE_FRIEND_AND_CHATROOM) {
                mChatroomSelectFragment = new ChatroomSelectFragment();
                mChatroomSelectFragment
						.setOnConfirmAvailableListener(mFriendConfirmListener);
				mChatroomSelectFragment
						.setSelectBound(mMinCount, mMaxCount);
				mFragments.add(mChatroomSelectFragment);
			}

		}

		@Override
		public Fragment getItem(int position) {
			// A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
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

	String mFriendSelectFragmentTag = null;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Tags are saved so onRestoreInstanceState can find the fragments the FragmentManager
		// reattaches.
		if (mFriendSelectFragment != null)
			outState.putString("friendTag", mFriendSelectFragment.getTag());

		if (mChatroomSelectFragment != null)
			outState.putString("chatroomTag", mChatroomSelectFragment.getTag());

		outState.putInt("mode", mMode);

		// The current page is saved so it can be restored, and so the matching fragment can
		// refresh its confirm state.
		outState.putInt("currentPage", mPager.getCurrentItem());
	}

	String mChatroomSelectFragmentTag = null;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Falls back to 0, the friend-only mode, when the key is missing.
		mMode = savedInstanceState.getInt("mode", 0);

		mFriendSelectFragmentTag = savedInstanceState.getString("friendTag");
		mChatroomSelectFragmentTag = savedInstanceState.getString("chatroomTag");

		int currentPage = savedInstanceState.getInt("currentPage");
		// The page is restored before the fragments are swapped; the later checks compare against
		// currentPage.
		mPager.setCurrentItem(currentPage);

		if (mFriendSelectFragmentTag != null
				&& !mFriendSelectFragmentTag.isEmpty()
				&& getSupportFragmentManager().findFragmentByTag(mFriendSelectFragmentTag) != null
				&& getSupportFragmentManager().findFragmentByTag(mFriendSelectFragmentTag) instanceof FriendSelectFragment) {
			mFriendSelectFragment = (FriendSelectFragment) getSupportFragmentManager()
					.findFragmentByTag(mFriendSelectFragmentTag);

			// Replaces the freshly built friend fragment at index 0 with the instance the
			// FragmentManager restored.
			mPagerAdapter.mFragments.remove(0);
			mPagerAdapter.mFragments.add(0, mFriendSelectFragment);

			if (currentPage == 0) {
				mFriendSelectFragment.updateConfirmLayout();
			}
		}

		if (mChatroomSelectFragmentTag != null
				&& !mChatroomSelectFragmentTag.isEmpty()
				&& mMode == SELECT_MODE_FRIEND_AND_CHATROOM
				&& getSupportFragmentManager().findFragmentByTag(mChatroomSelectFragmentTag) != null
				&& getSupportFragmentManager().findFragmentByTag(mChatroomSelectFragmentTag) instanceof ChatroomSelectFragment) {
			mChatroomSelectFragment = (ChatroomSelectFragment) getSupportFragmentManager()
					.findFragmentByTag(mChatroomSelectFragmentTag);

			// The chatroom fragment is always the last entry, so that entry is replaced.
			mPagerAdapter.mFragments.remove(mPagerAdapter.mFragments.size() - 1);
			mPagerAdapter.mFragments.add(mChatroomSelectFragment);

			if (currentPage == mPagerAdapter.mFragments.size() - 1) {
				mChatroomSelectFragment.updateConfirmLayout();
			}
		}

		// Tells the pager the list entries changed after the swaps.
		mPagerAdapter.notifyDataSetChanged();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    String mTitleString; // 타이틀 텍스트.

    String mMaxOverMessage; // 최대 인원 초과 메시지

    String mMaxEachSendOverMessage; // 일괄 쪽지 최대 인원 초과 메시지

    /**
     * Value of the "maxOverTouchEnable" extra, passed to the friend fragment through
     * setSelectBound.
     */
    boolean isMaxCountOverTouch = false;
}

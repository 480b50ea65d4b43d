/*
 * Shows one profile page per user index in a swipeable pager, starting from the requested user.
 * onCreate builds the list from the friendsList extra, adds the requested useridx if it is
 * missing, and closes when the list ends up empty. The adapter records each live fragment by
 * position in mPages. The page-change listener and refreshView read that map to switch the current
 * page's flags and video and to redraw pages. mCurrentPosition is read by getItem, the listener
 * and onSaveInstanceState, so it is set before the adapter is attached.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 친구 프로필을 좌우로 넘겨 보는 화면 (친구 목록에서 친구를 누르면 열림)
 * extras: friendsList (useridx 목록), useridx (처음 보여줄 사용자), call_location (MyProfilePopupFragment.CALL_LOCATION)
 */
public class ProfileSlidingActivity extends BaseFragmentActivity {
	// 카메라로 찍은 사진 경로. MyProfilePopupFragment 가 사진을 쓰는 파일과 같은 파일.
	public static final String CAMERAPATH = MyProfilePopupFragment.CAMERAPATH;

	ViewPager mViewPager;
	ProfilePagerAdapter mAdapter;

	ArrayList<String> mUserIdxList;
	/**
	 * Passed to every page; stays OTHER unless the call_location extra holds a CALL_LOCATION
	 * value.
	 */
	MyProfilePopupFragment.CALL_LOCATION mCallLocation = MyProfilePopupFragment.CALL_LOCATION.OTHER;
	int mCurrentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String useridx = intent.getStringExtra("useridx");

		mUserIdxList = intent.getStringArrayListExtra("friendsList");
		if (mUserIdxList == null) {
			mUserIdxList = new ArrayList<String>();
		}
		// A requested user who is not in the list is put first, so list [a, b] with useridx c
		// becomes [c, a, b].
		if (useridx != null && !mUserIdxList.contains(useridx)) {
			mUserIdxList.add(0, useridx);
		}

		Serializable callLocation = intent.getSerializableExtra("call_location");
		if (callLocation instanceof MyProfilePopupFragment.CALL_LOCATION) {
			mCallLocation = (MyProfilePopupFragment.CALL_LOCATION) callLocation;
		}

		// With neither a friend list nor a useridx there is nothing to page through, so the screen
		// closes before any layout is set.
		if (mUserIdxList.isEmpty()) {
			finish();
			return;
		}

		// A saved position wins after recreation; otherwise indexOf finds the requested user, who
		// is always in the list by now, and max guards against -1.
		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt("position", 0);
		} else if (useridx != null) {
			mCurrentPosition = Math.max(0, mUserIdxList.indexOf(useridx));
		}

		setContentView(R.layout.dontalk_profile_sliding_view);

		mViewPager = (ViewPager) findViewById(R.id.vp_dontalk_profile_sliding_view_pager);
		mAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// The listener is attached after this first jump, so onPageSelected does not run for it;
		// getItem sets the starting page's flags instead.
		mViewPager.setCurrentItem(mCurrentPosition, false);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("position", mCurrentPosition);
	}

	/**
	 * 사용자 정보가 바뀌었을 때 MyProfilePopupFragment 가 부른다: 떠 있는 페이지를 모두 다시 그린다
	 */
	public void refreshView() {
		if (mAdapter == null) {
			return;
		}

		// Only fragments the adapter currently holds are redrawn; pages created later get fresh
		// views from getItem.
		for (int i = 0; i < mAdapter.mPages.size(); i++) {
			MyProfilePopupFragment page = mAdapter.mPages.valueAt(i);
			if (page != null && page.isAdded()) {
				page.initView();
			}
		}
	}

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// mCurrentPosition still holds the previous page here, and that page may already be
			// destroyed and missing from the map.
			MyProfilePopupFragment oldPage = mAdapter.mPages.get(mCurrentPosition);
			if (oldPage != null) {
				oldPage.setIsCurrentPage(false);
				oldPage.stopVideoView();
			}

			mCurrentPosition = position;

			MyProfilePopupFragment page = mAdapter.mPages.get(position);
			if (page != null) {
				page.setIsCurrentPage(true);
				page.initUpdatedNotiTime();

				if (ManageSetting.isAvailableProfileVideoAutoPlay(ProfileSlidingActivity.this)) {
					page.playVideoView();
				}
			}
		}
	};

	class ProfilePagerAdapter extends FragmentStatePagerAdapter {
		// 떠 있는 페이지
		SparseArray<MyProfilePopupFragment> mPages = new SparseArray<MyProfilePopupFragment>();

		public ProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mUserIdxList.size();
		}

		@Override
		public Fragment getItem(int position) {
			MyProfilePopupFragment fragment = new MyProfilePopupFragment(mUserIdxList.get(position), true);
			fragment.setCallLocation(mCallLocation);
			fragment.setSelected(position == mCurrentPosition);
			fragment.setIsCurrentPage(position == mCurrentPosition);
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super can return a fragment it already holds without calling getItem, so the map is
			// filled here to cover both paths.
			Object item = super.instantiateItem(container, position);
			if (item instanceof MyProfilePopupFragment) {
				mPages.put(position, (MyProfilePopupFragment) item);
			}
			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mPages.remove(position);
			super.destroyItem(container, position, object);
		}
	}
}

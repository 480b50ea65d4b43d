/*
 * Shows a fixed set of text pages in a pager and reports RESULT_OK when the user leaves. The start
 * button and the back key both go through exit, so the caller gets RESULT_OK whichever way the
 * screen is closed. The adapter builds a centered TextView for each page from TUTORIAL_PAGES and
 * removes it when the pager releases it.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 처음 실행할 때 한 번 보여주는 안내 (MainMenuActivity, request 1306)
 */
public class TutorialActivity extends BaseFragmentActivity {

	/**
	 * The page count and order come from this array, so adding a string resource here adds a page.
	 */
	static final int[] TUTORIAL_PAGES = {
			R.string.dontalk_tutorial_page_1,
			R.string.dontalk_tutorial_page_2,
			R.string.dontalk_tutorial_page_3
	};

	ViewPager mViewPager;
	TextView btnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dontalk_tutorial_view);

		mViewPager = (ViewPager) findViewById(R.id.vp_dontalk_tutorial_view_pager);
		btnStart = (TextView) findViewById(R.id.tv_dontalk_tutorial_view_start_btn);

		mViewPager.setAdapter(new TutorialPagerAdapter());
		btnStart.setOnClickListener(btnStartClickListener);
	}

	View.OnClickListener btnStartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;

			exit();
		}
	};

	@Override
	public void onBackPressed() {
		exit();
	}

	void exit() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	class TutorialPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return TUTORIAL_PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are plain views built on demand; nothing is cached, so a page scrolled far
			// away is rebuilt from its string when it returns.
			TextView page = new TextView(TutorialActivity.this);
			page.setGravity(Gravity.CENTER);
			page.setText(TUTORIAL_PAGES[position]);
			container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}
	}
}

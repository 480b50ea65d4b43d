/*
 * Shows the user's file box as six category pages in a ViewPager, with a horizontally scrolling
 * tab bar and an indicator view that slides under the current tab. A mode taken from the "mode"
 * intent extra (normal, send, delete or chat-room send) decides which title bar buttons appear and
 * how item taps coming back from the page fragments are handled. Selected file ids live in
 * mSelectedList, and that same list instance is handed to every page fragment. The list is loaded
 * through reqeustGetFileBoxList, and refreshPage then pushes the mode, the selection and
 * FileInfoManager's current list into each live fragment. Deletions from the OK button, a per-item
 * callback or a broadcast all go through reqDeleteFileBox.
 */
package com.melrevik.dontalk2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.file.FileBoxDownloader;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.fragments.FileBoxPageFragment;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Also acts as the click listener for the six tab buttons; see onClick for how a tab id maps to a
 * page index.
 */
public class DontalkFileBoxActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Tab text colors: initTabBarTextColor gives the current page's tab the first color and every
	 * other tab the second.
	 */
	static final String COLOR_SELECTED = "#EB504C";
	static final String COLOR_NONE_SELECTED = "#C8C8C8";

	/**
	 * Page indexes serve as ViewPager positions and also as child indexes into tabBarLayout, so
	 * the tab buttons in the layout must appear in this same order for the indicator and scrolling
	 * code to find the right button.
	 */
	static final int PAGE_ALL 			= 0;
	static final int PAGE_PHOTO 		= 1;
	static final int PAGE_VIDEO 		= 2;
	static final int PAGE_AUDIO 		= 3;
	static final int PAGE_DOCUMENT 		= 4;
	static final int PAGE_COMPRESS 		= 5;
	/**
	 * PAGE_COUNT is the adapter's page count, the offscreen page limit, and the loop bound in
	 * refreshPage.
	 */
	static final int PAGE_COUNT			= 6;	// 페이지 갯수를 바꿀시 값을 변경해주자.

	/**
	 * Modes read from the "mode" intent extra and changed by the menu and cancel actions;
	 * initTitleBarButton and onItemSelect branch on them.
	 */
	public static final int MODE_NORMAL 	= 0;
	public static final int MODE_SEND		= 1;
	public static final int MODE_DELETE		= 2;
	public static final int MODE_CHATROOM_SEND	= 3;

	static final String TAG = "DontalkFileBoxActivity";

	private TextView btnAlll;
	private TextView btnPhoto;
	private TextView btnVideo;
	private TextView btnAudio;
	private TextView btnDocument;
	private TextView btnCompress;

	private View btnBack;
	private View btnMenu;
	private TextView btnCancel;
	private TextView btnOk;
	private TextView title;

	private View mIndicatorView;

	private ViewPager mViewPager;
	private FileBoxPageAdapter mAdapter;

	private HorizontalScrollView scrollTabBar;
	private LinearLayout tabBarLayout;

	private View progressBar;	// 버튼을 눌러 파일 목록을 새로고침 할때 라던가, 삭제할때 반투명처리를 위한 뷰

	/**
	 * Set in onDestroy and checked by network callbacks and page-change handlers, so that replies
	 * arriving after the screen closes do not touch its views.
	 */
	boolean mDestroyed = false;

	/**
	 * In send and chat-room send modes this holds at most one id, while in delete mode it holds
	 * every toggled id; fragments read this same instance, so clearing it in place is seen by them
	 * on their next redraw.
	 */
	private ArrayList<String> mSelectedList = new ArrayList<String>();	// 선택된 아이템 fileId들이 들어갈 리스트
	/**
	 * The last item tapped in a send mode, read by the OK button; cancelling the mode does not
	 * reset it.
	 */
	private FileInfo mSelectedFileInfo = null;
	private int mMode = MODE_NORMAL;

	private BroadcastReceiver mBroadcastReceiver = null; 
	/**
	 * Broadcast action that asks this screen to delete the single file named by the "fileId"
	 * extra.
	 */
	public static String DONTALK_FILEBOX_REQ_REMOVE_ITEM	= "com.melrevik.dontalk2.intent.filebox.req.remove.item";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver wraps the one id in a new list so it can reuse the same delete path as
		// multi-selection.
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action == null)
					return;

				if (action.equals(DONTALK_FILEBOX_REQ_REMOVE_ITEM)) {
					String fileId = intent.getStringExtra("fileId");
					ArrayList<String> deleteList = new ArrayList<String>();
					deleteList.add(fileId);
					reqDeleteFileBox(deleteList);
				}
			}
		};
		IntentFilter mIntentFilter = new IntentFilter(DONTALK_FILEBOX_REQ_REMOVE_ITEM);
		mIntentFilter.addCategory(getPackageName());
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it only receives
		// broadcasts from this app; older versions use the two-argument form, which has no such
		// flag.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mBroadcastReceiver, mIntentFilter);

		setContentView(R.layout.dontalk_file_box_fragment_layout);

		title = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
		btnBack = findViewById(R.id.view_dontalk_title_bar_back);
		btnCancel = (TextView)findViewById(R.id.tv_dontalk_title_bar_left_text_btn);
		btnOk = (TextView)findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		btnMenu = (View)findViewById(R.id.view_dontalk_title_bar_menu);


		title.setText(getString(R.string.dontalk_filebox_title));
		btnCancel.setText(getString(R.string.cancel));
		btnOk.setText(getString(R.string.ok));

		btnBack.setOnClickListener(btnBackClickListener);
		btnCancel.setOnClickListener(btnCancelClickListener);
		btnMenu.setOnClickListener(btnMenuClickListener);
		btnOk.setOnClickListener(btnOkClickListener);

		scrollTabBar = (HorizontalScrollView)findViewById(R.id.hsv_dontalk_file_box_fragment_layout_scroll_tab_bar);
		tabBarLayout = (LinearLayout)findViewById(R.id.ll_dontalk_file_box_fragment_layout_tab_bar);
		btnAlll = (TextView)findViewById(R.id.tv_dontalk_file_box_fragment_layout_all_btn);
		btnPhoto = (TextView)findViewById(R.id.tv_dontalk_file_box_fragment_layout_photo_btn);
		btnVideo = (TextView)findViewById(R.id.tv_dontalk_file_box_fragment_layout_video_btn);
		btnAudio = (TextView)findViewById(R.id.tv_dontalk_file_box_fragment_layout_audio_btn);
		btnDocument = (TextView)findViewById(R.id.tv_dontalk_file_box_fragment_layout_document_btn);
		btnCompress = (TextView)findViewById(R.id.tv_dontalk_file_box_fragment_layout_compress_btn);

		mViewPager = (ViewPager)findViewById(R.id.vp_dontalk_file_box_fragment_layout_view_pager);

		mIndicatorView = findViewById(R.id.v_dontalk_file_box_fragment_layout_indicator);

		progressBar = findViewById(R.id.pb_dontalk_file_box_fragment_layout_progressBar);

		btnAlll.setOnClickListener(this);
		btnPhoto.setOnClickListener(this);
		btnVideo.setOnClickListener(this);
		btnAudio.setOnClickListener(this);
		btnDocument.setOnClickListener(this);
		btnCompress.setOnClickListener(this);

		// The page-change listener is attached before the adapter. With the offscreen limit equal
		// to PAGE_COUNT, all six fragments stay alive, so refreshPage can reach every page through
		// registeredFragments.
		mAdapter = new FileBoxPageAdapter(getSupportFragmentManager());
		mViewPager.setOnPageChangeListener(mViewPagerPageChangeListener);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOffscreenPageLimit(PAGE_COUNT);
		// The first load is sent before mMode is read from the intent; this works because the
		// completion calls refreshPage, which reads mMode when the reply arrives.
		reqeustGetFileBoxList(null);

		// With no extra the screen starts in MODE_NORMAL; initTitleBarButton then shows the
		// buttons for the chosen mode.
		mMode = getIntent().getIntExtra("mode", MODE_NORMAL);
		initTitleBarButton();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mDestroyed)
			return;

		// After a rotation the tab widths are not final until the next layout pass, so the
		// indicator is placed once in that pass and the listener removes itself. Before Jelly Bean
		// only the older removeGlobalOnLayoutListener method exists.
		tabBarLayout.getChildAt(mViewPager.getCurrentItem()).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				initIndicator();

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					tabBarLayout.getChildAt(mViewPager.getCurrentItem()).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} 
				else {
					tabBarLayout.getChildAt(mViewPager.getCurrentItem()).getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	// 인디케이터 위치를 초기화 (인디케이터 버튼의 사이즈와 위치를 구해 옴.)
	public void initIndicator() {



		// Copies the current tab button's measured width and left edge into the indicator's
		// RelativeLayout params. For example, a tab at left 120 with width 90 gives leftMargin 120
		// and width 90. With no child at that index, both values become 0. Any exception, such as
		// params of another layout type, is printed and the indicator is left as it was.
		try {
			int pageIndex = mViewPager.getCurrentItem();

			int width = 0;
			float pos = 0.0f;
			if (tabBarLayout.getChildAt(pageIndex) != null) {
				View curBtn = tabBarLayout.getChildAt(pageIndex);
				if (curBtn != null) {
					width = curBtn.getMeasuredWidth();
				}
				pos = curBtn.getLeft();
			}

			RelativeLayout.LayoutParams indicatorLayout = (RelativeLayout.LayoutParams) mIndicatorView.getLayoutParams();
			indicatorLayout.width = width;
			indicatorLayout.leftMargin = (int)pos;
			mIndicatorView.setLayoutParams(indicatorLayout);

			mIndicatorView.invalidate();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The flag is set after super.onDestroy and before the receiver is unregistered; pending
		// network completions check it and return.
		mDestroyed = true;
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Works with mMoveToNextPage. While that flag is true, swipes animate the indicator through
	 * onPageScrolled. A tab tap that jumps more than one page clears the flag, and onPageSelected
	 * then places the indicator directly. When scrolling settles to idle, the flag is set back to
	 * true.
	 */
	ViewPager.OnPageChangeListener mViewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			// 첫번째 페이지에서, 두번째 페이지로 눌러서 날아간게 아니라, 스크롤 해서 이동한경우,
			// 모든 탭의 글씨 색갈이 변하기 때문에 현재 보고 있는 글씨 색상때문에, 처음 페이지에서
			// 버튼 색갈을 바로 변경해 준다.
			moveTabBar();	// TAB 메뉴의 스크롤바를 움직임.
			initTabBarTextColor();
			if (!mMoveToNextPage)
				initIndicator();

			if (mDestroyed) 
				return;

			if (mViewPager != null) {
				// The adapter is notified first, then only the newly selected page's fragment, if
				// it is registered, redraws its contents.
				mAdapter.notifyDataSetChanged();
			}

			FileBoxPageFragment fragment = (FileBoxPageFragment) mAdapter.getRegisteredFragment(position);
			if (fragment != null) {
				fragment.refreshView();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

			// Between pages, the indicator's width and position are blended from the scroll
			// offset, frame by frame.
			if (mMoveToNextPage)
				moveIndicator(position, positionOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			switch (state) {
			// At rest the tab bar is re-centred and the indicator snapped to the final tab, which
			// corrects any rounding left over from the interpolation.
			case ViewPager.SCROLL_STATE_IDLE: {
				mMoveToNextPage = true;
				moveTabBar();	// TAB 메뉴의 스크롤바를 움직임. 화면의 가운데로 가기위함.
				initIndicator();

				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
			break;
			}

		}
	};

	View.OnClickListener btnBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returns early when Global.canClick() is false; the other buttons, the tabs and
			// showMenu use the same guard.
			if (!Global.canClick())
				return;

			finish();
		}
	};

	View.OnClickListener btnCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;

			// Leaves selection mode: the shared selection is cleared in place, fragments are told
			// the new mode, and the title bar goes back to the normal layout.
			mMode = MODE_NORMAL;
			if (mSelectedList != null) 
				mSelectedList.clear();
			refreshPage();
			initTitleBarButton();
		}
	};

	View.OnClickListener btnMenuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			showMenu();
			if (!Global.canClick())
				return;

			// The dialog offers send, delete and refresh. Send and delete clear the selection and
			// switch mode. Refresh shows the overlay while reloading and scrolls every list to the
			// top on success.
			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkFileBoxActivity.this);
			dialog.makeType3(new CustomAlertLayoutBodyItem(getString(R.string.send), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

				@Override
				public void onClick(View v) {
					if (dialog != null)
						dialog.dismiss();

					mMode = MODE_SEND;
					if (mSelectedList != null) 
						mSelectedList.clear();
					refreshPage();
					initTitleBarButton();
				}
			})
			, new CustomAlertLayoutBodyItem(getString(R.string.menu_delete), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

				@Override
				public void onClick(View v) {
					if (dialog != null)
						dialog.dismiss();

					// 선택된 목록 리스트를 비우고, 삭제 모드로 셋팅한다.
					if (mSelectedList != null) 
						mSelectedList.clear();

					mMode = MODE_DELETE;
					refreshPage(); // 각 페이지 아이템 선택목록을 초기화 해주고..

					initTitleBarButton();
				}
			})
			, new CustomAlertLayoutBodyItem(getString(R.string.refresh), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

				@Override
				public void onClick(View v) {
					if (dialog != null)
						dialog.dismiss();

					progressBar.setVisibility(View.VISIBLE);
					reqeustGetFileBoxList(new RequestManager.Response2() {
						
						@Override
						public void onComplete(boolean success, Map<String, Object> ret) {
							if (success) {
								listScrolllMoveToTop();
							}
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}));
			dialog.show();
		}
	};

	View.OnClickListener btnOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			// The OK action depends on the mode; in MODE_NORMAL the OK button is hidden and the
			// switch does nothing.
			switch (mMode) {
			case MODE_SEND:	{
				if (mSelectedFileInfo == null)
					return;

				// When sending is allowed, a one-element TalkInfo list is built for the file (room
				// "0", type "file", the file name as message) and passed under "talkInfo" to the
				// friend picker; this screen then finishes. Otherwise an expiry caution is shown
				// and the pages are refreshed.
				if (FileInfoManager.inst().checkSendAvailable(DontalkFileBoxActivity.this, mSelectedFileInfo) == true) {
					TalkInfo talkInfo = new TalkInfo();
					talkInfo.setRoomIdx("0");
					talkInfo.setSender(UserInfoManager.inst().getMyUserInfo().useridx());
					talkInfo.setType("file");
					talkInfo.setMessage(mSelectedFileInfo.getFileName());
					talkInfo.setCkey(ChatRoomsManager.ckeyForChat());
					talkInfo.setmVer("1.2");
					talkInfo.setFileBoxMetaData(mSelectedFileInfo);

					Intent intent = new Intent(DontalkFileBoxActivity.this, PostSendFriendSelectActivity.class);
					ArrayList<TalkInfo> talkInfoList = new ArrayList<TalkInfo>();
					talkInfoList.add(talkInfo);
					intent.putExtra("talkInfo", talkInfoList);
					startActivity(intent);

					finish();
				} else {
					DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkFileBoxActivity.this);
					dialog.makeType5(getString(R.string.dontalk_content_expire_caution), null, null);
					dialog.show();
					refreshPage();
				}
			}
			break;

			case MODE_DELETE:	{
				// With an empty selection, nothing happens.
				if (mSelectedList != null && mSelectedList.size() > 0) {

					// 다운로드 받고 있는 파일이 있으면 다른 경고 문구를 보여준다.
					String caurionMessage = getString(R.string.dontalk_file_box_delete_caution);
					// If any selected file still has a running downloader, the alternate caution
					// text is shown; the loop stops at the first match.
					for (String fileId : mSelectedList) {
						FileBoxDownloader downloader = FileInfoManager.inst().getFileBoxDownloader(fileId);
						if (downloader != null && downloader.isRunning() == true) {
							caurionMessage = getString(R.string.dontalk_file_box_delete_caution_2);
							break;
						}
					}
					
					final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkFileBoxActivity.this);
					dialog.makeType6(caurionMessage
							, null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog != null)
								dialog.dismiss();

							// 다운로드 받고 있는중이면 취소하고, 파일 삭제 요청을 보낸다.
							for (String fileId : mSelectedList) {
								FileInfoManager.inst().cancelDownload(fileId);
							}
							
							reqDeleteFileBox(mSelectedList);
							mSelectedList.clear();
						}
					});
					dialog.show();
				}
			}
			break;

			case MODE_CHATROOM_SEND: {

				// In chat-room send mode the chosen FileInfo goes back to the caller as the
				// "fileInfo" result with RESULT_OK instead of starting another screen.
				if (FileInfoManager.inst().checkSendAvailable(DontalkFileBoxActivity.this, mSelectedFileInfo) == true) {
					if (mSelectedFileInfo != null) {
						Intent intent = new Intent();
						intent.putExtra("fileInfo", mSelectedFileInfo);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkFileBoxActivity.this);
					dialog.makeType5(getString(R.string.dontalk_content_expire_caution), null, null);
					dialog.show();
					refreshPage();
				}
			}
			break;
			}
		}
	};

	/**
	 * Callbacks from each page fragment, attached in getItem and again in instantiateItem.
	 */
	FileBoxPageFragment.IOnFileBoxPageFragmentCallback fileBoxPageFragmentCallback = new FileBoxPageFragment.IOnFileBoxPageFragmentCallback() {

		@Override
		public void onFileListReload(int index) {

			// The pages are refreshed whether or not the reload succeeded.
			reqeustGetFileBoxList(new RequestManager.Response2() {

				@Override
				public void onComplete(boolean success, Map<String, Object> ret) {

					refreshPage();
				}
			});
		}

		@Override
		public void onItemSelect(FileInfo fileInfo) {
			if (fileInfo == null)
				return;

			String fileId = fileInfo.getFileId();
			if (mSelectedList == null)
				mSelectedList = new ArrayList<String>();

			// In both send modes a tap replaces the selection with the one file. In delete mode a
			// tap toggles the id; for example, tapping A, B, then A leaves [B]. In MODE_NORMAL the
			// selection is left as it is.
			switch (mMode) {
			case MODE_CHATROOM_SEND: 
			case MODE_SEND: 
				mSelectedFileInfo = fileInfo;
				mSelectedList.clear();	//공유하기나, 체팅방에 보내기는 한개만 선택이 가능하다.
				mSelectedList.add(fileId);
				break;

			case MODE_DELETE: 
				if (mSelectedList.contains(fileId) == false)
					mSelectedList.add(fileId);
				else 
					mSelectedList.remove(fileId);
				break;
			}


			// OK is enabled only while at least one id is selected.
			if (mSelectedList == null || mSelectedList.size() <= 0) {
				if (btnOk != null)
					btnOk.setEnabled(false);
			}
			else {
				if (btnOk != null)
					btnOk.setEnabled(true);
			}

			refreshPage();
		}

		@Override
		public void onPostItemSend(FileInfo fileInfo) {
			// Same message as the OK button in send mode, but started from a single item's action,
			// and this screen stays open afterwards.
			if (FileInfoManager.inst().checkSendAvailable(DontalkFileBoxActivity.this, fileInfo) == true) {
				TalkInfo talkInfo = new TalkInfo();
				talkInfo.setRoomIdx("0");
				talkInfo.setSender(UserInfoManager.inst().getMyUserInfo().useridx());
				talkInfo.setType("file");
				talkInfo.setMessage(fileInfo.getFileName());
				talkInfo.setCkey(ChatRoomsManager.ckeyForChat());
				talkInfo.setmVer("1.2");
				talkInfo.setFileBoxMetaData(fileInfo);

				Intent intent = new Intent(DontalkFileBoxActivity.this, PostSendFriendSelectActivity.class);
				ArrayList<TalkInfo> talkInfoList = new ArrayList<TalkInfo>();
				talkInfoList.add(talkInfo);
				intent.putExtra("talkInfo", talkInfoList);
				startActivity(intent);
			} else {
				DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkFileBoxActivity.this);
				dialog.makeType5(getString(R.string.dontalk_content_expire_caution), null, null);
				dialog.show();
			}
		}

		@Override
		public void onItemDelete(final FileInfo fileInfo) {
			if (fileInfo == null)
				return;

			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkFileBoxActivity.this);
			dialog.makeType6(getString(R.string.dontalk_file_box_delete_caution)
					, null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null)
						dialog.dismiss();

					// 다운로드 중이면 취소하고, 파일 삭제 요청을 보낸다.
					String fileId = fileInfo.getFileId();
					FileInfoManager.inst().cancelDownload(fileId);
					
					ArrayList<String> fileIds = new ArrayList<String>();
					fileIds.add(fileId);
					reqDeleteFileBox(fileIds);
				}
			});
			dialog.show();
		}
	};

	/**
	 * Records live fragments in registeredFragments by position, so refreshPage and onPageSelected
	 * can reach them without going through the FragmentManager.
	 */
	public class FileBoxPageAdapter extends FragmentPagerAdapter {

		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public FileBoxPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Called only when the FragmentManager has no fragment for the position; the new page
			// gets FileInfoManager's list as it is at that moment.
			FileBoxPageFragment frag = new FileBoxPageFragment(position, FileInfoManager.inst().getFileInfoList());
			frag.setMode(mMode);
			frag.setSelectedItemList(mSelectedList);
			frag.setIOnFileBoxPageFragmentCallback(fileBoxPageFragmentCallback);
			return frag;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public long getItemId(int position) {
			// Returning the position keeps each page's fragment tag stable, so a restored fragment
			// is matched to the same slot.
			return position;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fragment the FragmentManager restores does not go through getItem, so mode,
			// selection list and callback are applied here on every call to avoid stale values.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);

			if (fragment instanceof FileBoxPageFragment) {
				FileBoxPageFragment fileBoxFragment = (FileBoxPageFragment)fragment;
				fileBoxFragment.setMode(mMode);
				fileBoxFragment.setSelectedItemList(mSelectedList);	// 넘어갈때 한번넘김, 선택하여서 돌아왔을때 넘김.
				fileBoxFragment.setIOnFileBoxPageFragmentCallback(fileBoxPageFragmentCallback);
			}

			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the entry keeps refreshPage from updating a fragment whose page is gone.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}
	}

	/**
	 * True while the indicator should follow swipe offsets; onClick clears it for jumps longer
	 * than one page.
	 */
	boolean mMoveToNextPage = true;
	/**
	 * Blends the indicator from the current tab toward a neighbour as the pager scrolls. If
	 * position equals the current item, the user is moving forward and the target is the next tab;
	 * otherwise the target is the tab at position. For example, with the current tab at left 0,
	 * width 100 and the next at left 100, width 80, an offset of 0.5 gives width
	 * 100+(int)(-20*0.5)=90 and leftMargin round(0+100*0.5)=50.
	 */
	public void moveIndicator(int position, float positionOffset) {
		int index = mViewPager.getCurrentItem();

		int width = 0;
		int targetWidth = 0;
		float rx = 0.0f;
		float animation = 0.0f;

		width = tabBarLayout.getChildAt(index).getMeasuredWidth();
		Rect location = new Rect();
		tabBarLayout.getChildAt(index).getGlobalVisibleRect(location);

		animation = tabBarLayout.getChildAt(index).getLeft();

		boolean next = false;
		if (index == position) {
			int i = position+1;
			// On the last tab there is no next tab, so the indicator is left unchanged.
			if (i >= tabBarLayout.getChildCount())	// 탭의 총 갯수를 넘어가지 않도록 함.
				return;

			targetWidth = tabBarLayout.getChildAt(i).getMeasuredWidth();
			rx = tabBarLayout.getChildAt(i).getLeft();
			next = true;
		}
		else {
			targetWidth = tabBarLayout.getChildAt(position).getMeasuredWidth();
			rx = tabBarLayout.getChildAt(position).getLeft();
			next = false;
		}
		int next_width = targetWidth - width;
		float next_rx = rx - animation;

		RelativeLayout.LayoutParams indicatorLayout = (RelativeLayout.LayoutParams) mIndicatorView.getLayoutParams();
		if (next) {
			indicatorLayout.width = width + (int)(next_width * positionOffset);
			float nextRx = animation + (next_rx * positionOffset);
			indicatorLayout.leftMargin = Math.round(nextRx);
		}
		else {
			indicatorLayout.width = targetWidth - (int)(next_width * positionOffset);
			float nextRx = rx - (next_rx * positionOffset);
			indicatorLayout.leftMargin = Math.round(nextRx);
		}
		mIndicatorView.setLayoutParams(indicatorLayout);

		mIndicatorView.invalidate();
	}

	/**
	 * Scrolls the tab bar so the current tab's centre lines up with the screen centre. For
	 * example, with a 1080 px screen and a tab at screen x 900 and width 200, the centre is 1000,
	 * so move is 460 and the bar scrolls to scrollX+460; HorizontalScrollView clamps the value to
	 * its range.
	 */
	public void moveTabBar() {
		int screenWidth = Global.getScreenWidth(DontalkFileBoxActivity.this);

		int index = mViewPager.getCurrentItem();
		View btn = tabBarLayout.getChildAt(index);

		int[] location = new int[2];
		btn.getLocationOnScreen(location);
		int tabButtonCenter = location[0] + btn.getMeasuredWidth() / 2;
		int move = tabButtonCenter - screenWidth / 2;

		scrollTabBar.smoothScrollTo(scrollTabBar.getScrollX() + move, 0);
	}

	@Override
	public void onClick(View view) {

		if (!Global.canClick())
			return;

		// A view id not listed here falls back to PAGE_ALL.
		int index = PAGE_ALL;
		int id = view.getId();
		switch (id) {
		case R.id.tv_dontalk_file_box_fragment_layout_all_btn:
			index = PAGE_ALL;
			break;
		case R.id.tv_dontalk_file_box_fragment_layout_photo_btn:
			index = PAGE_PHOTO;
			break;
		case R.id.tv_dontalk_file_box_fragment_layout_video_btn:
			index = PAGE_VIDEO;
			break;
		case R.id.tv_dontalk_file_box_fragment_layout_audio_btn:
			index = PAGE_AUDIO;
			break;
		case R.id.tv_dontalk_file_box_fragment_layout_document_btn:
			index = PAGE_DOCUMENT;
			break;
		case R.id.tv_dontalk_file_box_fragment_layout_compress_btn:
			index = PAGE_COMPRESS;
			break;
		}

		int beforeIndex = mViewPager.getCurrentItem(); 	// 눌렀던 인덱스
		// For example, going from page 0 to page 3 gives a difference of 3, so the flag is cleared
		// and onPageSelected places the indicator directly instead of animating it.
		if (Math.abs(beforeIndex - index) == 1) 	// 현재와 선택된 index가 1만큼 차이나면, 다음 혹은 이전으로 이동하는것이므로 인디케이터를 스크롤 시켜야함.
			mMoveToNextPage = true;
		else
			mMoveToNextPage = false;	// 이동거리가 1이상이면, 인디케이터를 직접 이동시키지 않고, index만큼 떨어진 곳에 바로 위치해야한다..

		mViewPager.setCurrentItem(index);
	}

	/**
	 * Changes the mode and refreshes the pages only; the title bar and the selection are left as
	 * they are.
	 */
	void changeMode(int mode) {
		mMode = mode;
		refreshPage();
	}

	/**
	 * Every selection mode shows OK disabled until onItemSelect enables it. Send and delete swap
	 * the back button for cancel. Chat-room send keeps back and has no cancel, so leaving it means
	 * finishing the screen.
	 */
	void initTitleBarButton() {
		switch (mMode) {
		case MODE_NORMAL: {
			title.setText(getString(R.string.dontalk_filebox_title));
			title.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.GONE);
			btnMenu.setVisibility(View.VISIBLE);
			btnOk.setVisibility(View.GONE);
		}
		break;

		case MODE_SEND: {
			title.setText(getString(R.string.dontalk_file_select_mode));
			title.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.GONE);
			btnCancel.setVisibility(View.VISIBLE);
			btnMenu.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setEnabled(false);
		}
		break;

		case MODE_CHATROOM_SEND: {
			title.setText(getString(R.string.dontalk_file_select_mode));
			title.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.GONE);
			btnMenu.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setEnabled(false);
		}
		break;

		case MODE_DELETE: {
			title.setText(getString(R.string.dontalk_file_select_mode));
			title.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.GONE);
			btnCancel.setVisibility(View.VISIBLE);
			btnMenu.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setEnabled(false);
		}
		break;
		}
	}

	void initTabBarButtonMargin() {
		int pixels;
		// The horizontal padding on each tab is 40 in landscape and 30 in portrait, converted by
		// Global.getPixels, which widens the tabs when the screen is wider.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	//landscape
			pixels = Global.getPixels(DontalkFileBoxActivity.this, 40);
		} else {	// portrait
			pixels = Global.getPixels(DontalkFileBoxActivity.this, 30);
		}

		btnAlll.setPadding(pixels, 0, pixels, 0);
		btnPhoto.setPadding(pixels, 0, pixels, 0);
		btnVideo.setPadding(pixels, 0, pixels, 0);
		btnAudio.setPadding(pixels, 0, pixels, 0);
		btnDocument.setPadding(pixels, 0, pixels, 0);
		btnCompress.setPadding(pixels, 0, pixels, 0);

		btnAlll.invalidate();
		btnPhoto.invalidate();
		btnVideo.invalidate();
		btnAudio.invalidate();
		btnDocument.invalidate();
		btnCompress.invalidate();
	}

	void initTabBarTextColor() {
		int index = mViewPager.getCurrentItem();
		// Only the tab at the current page index gets COLOR_SELECTED; an index outside 0 to 5
		// leaves the colors unchanged.
		switch (index) {
		case PAGE_ALL: {
			btnAlll.setTextColor(Color.parseColor(COLOR_SELECTED));
			btnPhoto.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnVideo.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnAudio.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnDocument.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnCompress.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
		}
		break;

		case PAGE_PHOTO: {
			btnAlll.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnPhoto.setTextColor(Color.parseColor(COLOR_SELECTED));
			btnVideo.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnAudio.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnDocument.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnCompress.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
		}
		break;

		case PAGE_VIDEO: {
			btnAlll.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnPhoto.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnVideo.setTextColor(Color.parseColor(COLOR_SELECTED));
			btnAudio.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnDocument.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnCompress.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
		}
		break;

		case PAGE_AUDIO: {
			btnAlll.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnPhoto.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnVideo.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnAudio.setTextColor(Color.parseColor(COLOR_SELECTED));
			btnDocument.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnCompress.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
		}
		break;

		case PAGE_DOCUMENT: {
			btnAlll.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnPhoto.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnVideo.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnAudio.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnDocument.setTextColor(Color.parseColor(COLOR_SELECTED));
			btnCompress.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
		}
		break;

		case PAGE_COMPRESS: {
			btnAlll.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnPhoto.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnVideo.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnAudio.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnDocument.setTextColor(Color.parseColor(COLOR_NONE_SELECTED));
			btnCompress.setTextColor(Color.parseColor(COLOR_SELECTED));
		}
		break;
		}
	}

	void reqeustGetFileBoxList(final RequestManager.Response2 response) {
		// Loads the list for the current user. The completion does nothing after destroy. On
		// success, when Global.safeRet accepts the result, the pages are refreshed. The caller's
		// response, when not null, still gets the raw outcome either way.
		String userIdx = UserInfoManager.inst().getMyUserInfo().useridx();
		FileInfoManager.inst().reqGetFileBoxList(DontalkFileBoxActivity.this, userIdx, null, new RequestManager.Response2() {

			@Override
			public void onComplete(boolean success, Map<String, Object> ret) {
				// 화면이 종료된 뒤에 응답이 도착하면 무시한다.
				if (mDestroyed != true)	{
					if (success && Global.safeRet(ret)) {
						refreshPage();
					}

					if (response != null)
						response.onComplete(success, ret);
				}
			}
		});
	}

	void refreshPage() {
		// After destroy this returns early, which is why late network replies can call it.
		if (mDestroyed) 
			return;

		if (mViewPager != null) {
			mAdapter.notifyDataSetChanged();
		}

		// Each registered page gets the current mode, the shared selection list and
		// FileInfoManager's latest list. Pages that are not registered pick these up in
		// instantiateItem.
		for (int i = 0; i < PAGE_COUNT; i++) {
			Fragment fragment = mAdapter.getRegisteredFragment(i);
			if (fragment != null) {
				FileBoxPageFragment frag = (FileBoxPageFragment) fragment;
				frag.setMode(mMode);
				// mSelectedList가 교체되었을 경우, 주소값이 바뀌기 때문에 아답터에서 받는 인자값도 바뀌어야 한다.
				// 일단 1draw도 문제는 아니니 그냥 넘겨준다. 
				frag.setSelectedItemList(mSelectedList);
				frag.setFileInfoList(FileInfoManager.inst().getFileInfoList());
			}
		}
	}

	void reqDeleteFileBox(final ArrayList<String> deleteList) {
		// A null or empty list sends no request and leaves the overlay hidden.
		if (deleteList == null || deleteList.size() == 0)
			return;

		String userIdx = UserInfoManager.inst().getMyUserInfo().useridx();
		String deleteFilesId = FileInfoManager.inst().getConvertFileIdListToString(deleteList);
		// The converter's output has its brackets and double quotes removed; for example,
		// ["a","b"] would become a,b, the form this request sends.
		deleteFilesId = deleteFilesId.replace("[", "").replace("]", "");
		deleteFilesId = deleteFilesId.replace("\"", "");
		progressBar.setVisibility(View.VISIBLE);
		FileInfoManager.inst().reqDeleteFieBox(DontalkFileBoxActivity.this, userIdx, deleteFilesId, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> ret) {
				if (mDestroyed) {
					return;
				}

				// The overlay is hidden on failure as well; only a successful reply updates the OK
				// state from the remaining selection and refreshes the pages.
				progressBar.setVisibility(View.GONE);
				if (success && Global.safeRet(ret)) {
					if (mSelectedList == null || mSelectedList.size() == 0)
						btnOk.setEnabled(false);
					else
						btnOk.setEnabled(true);
					refreshPage();	// 지워진것들이 리스트에서 변경됨.
				}
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware menu key opens the menu only in MODE_NORMAL; every key is still passed to
		// super.
		case KeyEvent.KEYCODE_MENU: {
			if (mMode == MODE_NORMAL)
				showMenu();
			break;
		}
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Same three choices as the title bar menu: send mode, delete mode, and a refresh that shows
	 * the overlay and scrolls the lists to the top on success.
	 */
	private void showMenu() {
		if (!Global.canClick())
			return;

		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkFileBoxActivity.this);
		dialog.makeType3(new CustomAlertLayoutBodyItem(getString(R.string.send), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
			
			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				
				mMode = MODE_SEND;
				if (mSelectedList != null) 
					mSelectedList.clear();
				refreshPage();
				initTitleBarButton();
			}
		})
		, new CustomAlertLayoutBodyItem(getString(R.string.menu_delete), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				
				// 선택된 목록 리스트를 비우고, 삭제 모드로 셋팅한다.
				if (mSelectedList != null) 
					mSelectedList.clear();

				mMode = MODE_DELETE;

				refreshPage(); // 각 페이지 아이템 선택목록을 초기화 해주고..

				initTitleBarButton();
			}
		})
		, new CustomAlertLayoutBodyItem(getString(R.string.refresh), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				
				progressBar.setVisibility(View.VISIBLE);
				reqeustGetFileBoxList(new RequestManager.Response2() {
					
					@Override
					public void onComplete(boolean success, Map<String, Object> ret) {
						if (success) {
							listScrolllMoveToTop();
						}

						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}));
		dialog.show();
	}
	
	private void listScrolllMoveToTop() {
		// Goes through every fragment the support FragmentManager holds, not only the registered
		// pages, and scrolls each FileBoxPageFragment to the top; if the fragment list is null,
		// nothing is scrolled.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getFragments() == null)
			return;
		
		for (Fragment frag : fm.getFragments()) {
			if (frag != null) {
				if (frag instanceof FileBoxPageFragment) {
					((FileBoxPageFragment) frag).moveToTop();
				}
			}
		}
	}
}

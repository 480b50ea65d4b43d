/*
 * Shows and sends the talks of one chat room. Rows are read from the chats provider and split into
 * saved talks (idx above 0) and talks still being sent. The section adapters share those lists, so
 * they are refilled in place rather than replaced. While open the screen is
 * ChatRoomsManager.curChatRoom. It reloads on DontalkService's received-chat broadcast, when its
 * RoomInfo or a talk it sent notifies, and on resume, and clears the unread count when resumed and
 * focused. Attachments go through activities started for result, and onActivityResult sends each
 * as a talk. onRoomClosed tears everything down once, and async callbacks check mClosed first.
 */
package com.melrevik.dontalk2.chatmanage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseActivityForChatting;
import com.melrevik.dontalk2.DontalkFileBoxActivity;
import com.melrevik.dontalk2.FriendSelectActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.ImageDetailActivity;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.MyApplication;
import com.melrevik.dontalk2.PostSendFriendSelectActivity;
import com.melrevik.dontalk2.PungMessageActivity;
import com.melrevik.dontalk2.PungMessageActivityForImage;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkSettings;
import com.melrevik.dontalk2.domains.LinkInfo;
import com.melrevik.dontalk2.domains.PackageInfo;
import com.melrevik.dontalk2.domains.PackageItemInfo;
import com.melrevik.dontalk2.domains.UrlInfo;
import com.melrevik.dontalk2.domains.VoteMessageInfo;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;
import com.melrevik.dontalk2.file.FileBoxDownloader;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.fragments.ChattingFragment;
import com.melrevik.dontalk2.fragments.RightSideMenuFragmentInChatting3;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.multiphoto.ImageFolderActivity;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectFragment;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.DontalkVoiceRecordFragment;
import com.melrevik.dontalk2.popupfragments.LocationInfoTermsPopupFragment;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.ChatroomAnnounceView;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.DontalkLinkify;
import com.melrevik.dontalk2.tools.DontalkMediaMessageController;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.LinkInfoParser;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.vote.VoteDetailActivity;
import com.melrevik.dontalk2.webp.WebpView;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.regex.Matcher;

/**
 * 채팅방 화면.
 *
 * - 열려 있는 동안 ChatRoomsManager.curChatRoom 이다.
 * - 대화는 TalkProvider 의 chats 테이블에서 읽는다. 받은 대화는 DontalkService 가 저장하고
 *   DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT 을 보내므로 그때 다시 읽는다.
 * - 목록은 ChattingRoomAdapter 에 두 구역(저장된 대화, 보내는 중인 대화)을 넣어 보여준다.
 * - 오른쪽 메뉴는 RightSideMenuFragmentInChatting3 (mFrag).
 */
public class ChatRoomActivity extends BaseActivityForChatting {
	static final String TAG = "ChatRoomActivity";

	public static final int INVITE_TYPE_INVITE_ROOM = 0;		// 그룹방에 초대
	public static final int INVITE_TYPE_MAKE_ROOM = 1;		// 1:1 방에서 새 그룹방 만들기

	/**
	 * Request codes for startActivityForResult, each handled by its own case in onActivityResult,
	 * so they must stay distinct.
	 */
	static final int REQUEST_FRIEND_SELECT = 1313;
	static final int REQUEST_ROOM_SETTINGS = 1661;
	static final int REQUEST_MAP = 1670;
	static final int REQUEST_CAPSULE_TIME = 1671;
	static final int REQUEST_PUNG = 1672;
	static final int REQUEST_EMOTICON_SETTING = 1673;
	static final int REQUEST_ALBUM = 1674;
	static final int REQUEST_CAMERA = 1675;
	static final int REQUEST_VIDEO = 1676;
	static final int REQUEST_FILE = 1677;
	static final int REQUEST_CONTACT_PICK = 1678;
	static final int REQUEST_CONTACT = 1679;

	/**
	 * Result codes checked under REQUEST_ROOM_SETTINGS: the first leaves the room through
	 * clickRoomOut, the second re-applies the background.
	 */
	static final int RESULT_ROOM_SETTINGS_ROOM_OUT = 1000;
	static final int RESULT_ROOM_SETTINGS_BACKGROUND = 1001;

	/**
	 * Section keys for ChattingRoomAdapter; initViews adds saved talks under the first and pending
	 * talks under the second, in that order.
	 */
	static final int SECTION_CHATS = 0;
	static final int SECTION_SENDING = 1;

	/**
	 * A text longer than this is cut in its bubble: 800 characters show as the first 500 plus an
	 * ellipsis, with a show-all link to the full message.
	 */
	static final int MESSAGE_SHORT_LENGTH = 500;
	/**
	 * Used only when neither the room's font size key nor the default one is stored in the
	 * "dontalk" preferences.
	 */
	static final int DEFAULT_FONT_SIZE = 15;
	/**
	 * Room size limit for invites: with 5 members the friend picker allows 195 more, and an empty
	 * member list counts as 1, giving 199.
	 */
	static final int MAX_ROOM_USER_COUNT = 200;

	/**
	 * Boolean in the "dontalk" preferences; once true, showLocation skips the terms popup and goes
	 * straight to the map.
	 */
	static final String PREF_LOCATION_TERMS_AGREED = "location_info_terms_agreed";

	/**
	 * Member idx list taken from RoomInfo by setUsersidxFromName, which replaces the whole list
	 * and never leaves it null; getChatRoomUsers hands out copies.
	 */
	public ArrayList<String> usersidx = new ArrayList<String>();
	public RoomInfo roominfo;
	/**
	 * False between onResume and onPause, true otherwise, including before the first resume.
	 */
	public boolean mPaused = true;

	/**
	 * 이 화면이 직접 받는 MQTT topic. DontalkService 는 이 값이 방의 topic 과 같고 화면이 떠 있으면
	 * 그 방의 메시지를 저장하지 않는다. 이 화면은 따로 구독하지 않고 서비스가 저장한 대화를 읽으므로 null 로 둔다.
	 */
	public String pubTopic = null;

	/**
	 * Location terms popup callback. Either agree variant stores the agreement and pops the popup
	 * before opening the map: the first opens it read-only at the given point, the second in pick
	 * mode for sending a place. Cancel only pops the popup.
	 */
	public LocationInfoTermsPopupFragment.IOnLocationInfoTermsPopupFragmentCallback mLocationInfoTermsPopupFragmentCallback = new LocationInfoTermsPopupFragment.IOnLocationInfoTermsPopupFragmentCallback() {
		@Override
		public void onAgree(String lat, String lng, boolean bCapsule) {
			setLocationTermsAgreed();
			getSupportFragmentManager().popBackStack();
			showMap(MapViewActivity.MODE_ONLY_READ, lat, lng, bCapsule);
		}

		@Override
		public void onAgree() {
			setLocationTermsAgreed();
			getSupportFragmentManager().popBackStack();
			showMap(MapViewActivity.MODE_NORMAL, null, null, false);
		}

		@Override
		public void onCancel() {
			getSupportFragmentManager().popBackStack();
		}
	};

	/**
	 * Room idx set by initRoom; it stays null until a room loads, and many methods return early on
	 * null.
	 */
	String mRoomIdx;
	/**
	 * isResumedAndWindowFocused needs both flags, so a talk that arrives while a dialog or another
	 * window has focus does not clear the unread count.
	 */
	boolean mResumed = false;
	boolean mWindowFocused = false;
	/**
	 * True once the room has closed or failed to load. Reloads, background media results, link
	 * results, deferred file opening and image detail all stop on it. initRoom resets it.
	 */
	boolean mClosed = false;
	/**
	 * Text size applied to every message bubble on bind; setFontSize changes it in memory only.
	 */
	int mFontSize = DEFAULT_FONT_SIZE;
	/**
	 * Remembered from showFriendSelectActivityForChatting until the picker's result reaches
	 * inviteUsers.
	 */
	int mInviteType = INVITE_TYPE_INVITE_ROOM;
	/**
	 * Pending capsule time in yyyyMMddHHmmss; sendTalk attaches it to the next talk only and then
	 * clears it.
	 */
	String mCapsuleTime = null;

	/**
	 * Colors from the chosen background item, applied to notices, names and times; 0 means none,
	 * so the layout colors stay.
	 */
	int mTextColor = 0;
	int mTextDateColor = 0;

	ListView mListView;
	View mRoot;
	ImageView mBackgroundImage;
	TextView mTitle;
	TextView mTitleCount;
	TextView mEmptyView;
	FrameLayout mAnnounceFrame;
	ChatroomAnnounceView mAnnounceView;
	EditTextBackEvent mInput;
	View mAttachMenu;
	View mEmoticonPanel;
	LinearLayout mEmoticonTabs;
	GridView mEmoticonGrid;
	TextView mCapsuleTimeView;
	RelativeLayout mRightMenu;
	View mProgressBar;

	ChattingRoomAdapter mAdapter;
	TalkSectionAdapter mChatsSection;
	TalkSectionAdapter mSendingSection;
	EmoticonGridAdapter mEmoticonAdapter;

	/**
	 * One controller shared by every voice cell; it is stopped on pause, on a room switch and when
	 * the room closes.
	 */
	DontalkMediaMessageController mMediaController;

	/**
	 * mChats holds provider rows with idx above 0, in idx order. mSendingChats holds the rest plus
	 * this screen's pending talks. The section adapters hold these same list objects, so they are
	 * only cleared and refilled, never reassigned. Talks in mMySendingTalks carry mTalkObserver
	 * until loadChats sees their saved copy.
	 */
	ArrayList<TalkInfo> mChats = new ArrayList<TalkInfo>();
	ArrayList<TalkInfo> mSendingChats = new ArrayList<TalkInfo>();
	// 이 화면에서 보냈지만 아직 DB 에 보이지 않는 대화
	ArrayList<TalkInfo> mMySendingTalks = new ArrayList<TalkInfo>();

	/**
	 * Parsed link previews keyed by URL, and the URLs already requested, so each URL is parsed at
	 * most once per room. A request whose result was null is not retried until initRoom clears
	 * both.
	 */
	HashMap<String, LinkInfo> mLinkInfos = new HashMap<String, LinkInfo>();
	HashSet<String> mLinkRequests = new HashSet<String>();

	/**
	 * Rebuilt by updateEmoticonList; the index selects the open tab and falls back to 0 when it is
	 * out of range.
	 */
	List<PackageInfo> mEmoticonPackages = new ArrayList<PackageInfo>();
	int mEmoticonPackageIndex = 0;

	/**
	 * Unregistered and set to null in onRoomClosed, so unregistration happens only once.
	 */
	BroadcastReceiver mReceiver;

	public ChatRoomActivity() {
		super(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dontalk_chatroom_activity);

		Intent intent = getIntent();
		// An explicit mayLockScreen=false marks the app active before anything else runs.
		checkLockScreen(intent);

		ChatRoomsManager manager = ChatRoomsManager.inst(this);
		String roomIdx = intent.getStringExtra("roomidx");

		// MainMenuActivity 가 roomidx 없이 현재 방을 다시 띄운 경우
		if (roomIdx == null && manager.curChatRoom != null && manager.curChatRoom != this) {
			// The previous instance's room is taken over and that instance finished, so only one
			// chat room screen stays as curChatRoom.
			roomIdx = manager.curChatRoom.getChatRoomIdx();
			manager.curChatRoom.finish();
		}

		// Created before initRoom fills the list, because voice cells take the controller while
		// binding.
		mMediaController = new DontalkMediaMessageController();

		initViews();

		// mClosed is set before finish, so the onRoomClosed call from onDestroy only clears
		// curChatRoom and returns; no receiver or room observer was registered.
		if (roomIdx == null || !initRoom(roomIdx)) {
			Toast.makeText(this, getString(R.string.chats_room_nocreated), Toast.LENGTH_SHORT).show();
			mClosed = true;
			finish();
			return;
		}

		// The right menu is added only once a room has loaded.
		addRightMenu();

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				if (DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT.equals(i.getAction())) {
					// Only a visible, focused screen clears the unread count, so talks arriving
					// behind another window stay unread.
					if (isResumedAndWindowFocused())
						clearUnreadCount();
					// 초대/나감으로 참여자가 바뀌었을 수 있다
					setUsersidxFromName(roominfo);
					setRoomTitle();
					// Scrolls to the newest talk only if the user was already within the last
					// rows, so reading older talks is not interrupted.
					chatListReload(isListAtBottom(), true);
				}
			}
		};
		IntentFilter filter = new IntentFilter(DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT);
		// The flag overload exists from API 33; RECEIVER_NOT_EXPORTED keeps the receiver from
		// getting broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter);

		// Shared contents are sent last because sendTalk needs roominfo and the member list that
		// initRoom set.
		sendContents(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this intent from now on.
		setIntent(intent);

		checkLockScreen(intent);

		String roomIdx = intent.getStringExtra("roomidx");
		// Only a different room triggers a switch; the same room, or no roomidx, keeps the current
		// state and just sends any shared contents.
		if (roomIdx != null && !roomIdx.equals(mRoomIdx)) {
			// Clears everything tied to the old room (panels, playback, its RoomInfo observer,
			// pending talks and the capsule) before loading the new one.
			closeRightMenu(false);
			hideAllMenu();
			mMediaController.stopMediaMessage();
			if (roominfo != null)
				roominfo.deleteObserver(mRoomInfoObserver);
			mMySendingTalks.clear();
			clearCapsule();

			// If the new room cannot be loaded, the screen closes and onRoomClosed releases
			// curChatRoom and the receiver at once.
			if (!initRoom(roomIdx)) {
				finish();
				onRoomClosed(false);
				return;
			}

			if (mFrag != null) {
				mFrag.menuRefresh();
				mFrag.updateUserInfo();
			}
		}

		sendContents(intent);
	}

	// 앱 안에서 연 방(mayLockScreen=false)은 잠금 화면을 띄우지 않는다.
	void checkLockScreen(Intent intent) {
		// The extra defaults to true, so only an explicit false sets the flag.
		if (intent != null && !intent.getBooleanExtra("mayLockScreen", true))
			MyApplication.activityActivated = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mPaused = false;
		mResumed = true;

		// roominfo is null only when loading failed. Otherwise curChatRoom is set again each time
		// the screen comes forward, and the list reloads without forcing a scroll.
		if (roominfo != null) {
			ChatRoomsManager.inst(this).curChatRoom = this;
			clearUnreadCount();
			chatListReload(false, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mPaused = true;
		mResumed = false;

		// Stops any voice message that is playing when the screen leaves the foreground.
		if (mMediaController != null)
			mMediaController.stopMediaMessage();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Gaining focus while resumed, for example when a dialog closes, clears unread talks that
		// arrived in the meantime.
		mWindowFocused = hasFocus;
		if (hasFocus && mResumed && roominfo != null)
			clearUnreadCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Passes false because destroying the screen is not leaving the room; repeat calls are cut
		// short by mClosed.
		onRoomClosed(false);
	}

	@Override
	public void onBackPressed() {
		// Back closes the right menu first (only when no popup fragment is stacked), then the
		// attach or emoticon panel, and otherwise falls through to the default.
		if (mRightMenu != null && mRightMenu.getVisibility() == View.VISIBLE && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			closeRightMenu(true);
			return;
		}

		if (getSupportFragmentManager().getBackStackEntryCount() == 0
				&& ((mAttachMenu != null && mAttachMenu.getVisibility() == View.VISIBLE)
				|| (mEmoticonPanel != null && mEmoticonPanel.getVisibility() == View.VISIBLE))) {
			hideAllMenu();
			return;
		}

		super.onBackPressed();
	}

	void initViews() {
		mRoot = findViewById(R.id.rl_dontalk_chatroom_root);
		mBackgroundImage = (ImageView) findViewById(R.id.iv_dontalk_chatroom_background);
		mTitle = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		mTitleCount = (TextView) findViewById(R.id.tv_dontalk_chatroom_title_count);
		mListView = (ListView) findViewById(R.id.lv_dontalk_chatroom_list);
		mEmptyView = (TextView) findViewById(R.id.tv_dontalk_chatroom_empty);
		mAnnounceFrame = (FrameLayout) findViewById(R.id.fl_dontalk_chatroom_announce);
		mInput = (EditTextBackEvent) findViewById(R.id.et_dontalk_chatroom_input);
		mAttachMenu = findViewById(R.id.ll_dontalk_chatroom_attach_menu);
		mEmoticonPanel = findViewById(R.id.ll_dontalk_chatroom_emoticon_panel);
		mEmoticonTabs = (LinearLayout) findViewById(R.id.ll_dontalk_chatroom_emoticon_tabs);
		mEmoticonGrid = (GridView) findViewById(R.id.gv_dontalk_chatroom_emoticon_grid);
		mCapsuleTimeView = (TextView) findViewById(R.id.tv_dontalk_chatroom_capsule_time);
		mRightMenu = (RelativeLayout) findViewById(R.id.rl_dontalk_chatroom_right_menu);
		mProgressBar = findViewById(R.id.custom_progressbar);

		// The two section adapters wrap mChats and mSendingChats by reference, so
		// notifyListChanged alone shows a reload.
		mAdapter = new ChattingRoomAdapter(this);
		mChatsSection = new TalkSectionAdapter(mChats, false);
		mSendingSection = new TalkSectionAdapter(mSendingChats, true);
		mAdapter.addSection(SECTION_CHATS, mChatsSection);
		mAdapter.addSection(SECTION_SENDING, mSendingSection);
		mListView.setAdapter(mAdapter);

		findViewById(R.id.view_dontalk_title_bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.view_dontalk_chatroom_title_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				openRightMenu();
			}
		});

		findViewById(R.id.view_dontalk_chatroom_right_menu_dim).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeRightMenu(true);
			}
		});

		// 입력창
		mInput.setKeyboardEnterKeyMode(ManageSetting.inst().getKeyboardEnterKeyMode(this));
		mInput.setOnEditTextImeBackListener(new EditTextImeBackListener() {
			@Override
			public void onImeEvent(EditTextBackEvent editTextBackEvent, KeyEvent event, String chatMsg) {
				// Key-up of Back hides both panels, and key-up of Enter sends only in MODE_SEND;
				// all other key events are ignored.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						mAttachMenu.setVisibility(View.GONE);
						mEmoticonPanel.setVisibility(View.GONE);
					}
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& editTextBackEvent.getKeyboardEnterKeyMode() == EditTextBackEvent.MODE_SEND) {
						sendTextMessage();
					}
				}
			}
		});
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The IME send action also sends; returning true consumes it, and other actions
				// fall through.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendTextMessage();
					return true;
				}
				return false;
			}
		});
		mInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAttachMenu.setVisibility(View.GONE);
				mEmoticonPanel.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTextMessage();
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visibility is read before hideAllMenu hides everything, so the button toggles: a
				// second tap leaves the menu closed.
				boolean show = mAttachMenu.getVisibility() != View.VISIBLE;
				hideAllMenu();
				if (show)
					mAttachMenu.setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_emoticon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle as the attach menu; the emoticon list is rebuilt each time the panel
				// opens.
				boolean show = mEmoticonPanel.getVisibility() != View.VISIBLE;
				hideAllMenu();
				if (show) {
					updateEmoticonList();
					mEmoticonPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_attach_voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				hideAllMenu();
				showVoiceRecord();
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_attach_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				hideAllMenu();
				showLocation(null, null, false);
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_attach_capsule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				hideAllMenu();
				// The chosen time returns under REQUEST_CAPSULE_TIME and becomes the pending
				// capsule in setCapsule.
				startActivityForResult(new Intent(ChatRoomActivity.this, CapsuleTimeSettingActivity.class), REQUEST_CAPSULE_TIME);
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_attach_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				hideAllMenu();
				startActivityForResult(new Intent(ChatRoomActivity.this, ImageFolderActivity.class), REQUEST_ALBUM);
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_attach_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				hideAllMenu();
				showCameraMenu();
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_attach_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				hideAllMenu();
				startActivityForResult(new Intent(ChatRoomActivity.this, DontalkFileBoxActivity.class).putExtra("mode", DontalkFileBoxActivity.MODE_CHATROOM_SEND), REQUEST_FILE);
			}
		});

		findViewById(R.id.tv_dontalk_chatroom_attach_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				hideAllMenu();
				// The system contact picker returns a contact URI that showContactPreview turns
				// into a vCard.
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT_PICK);
			}
		});

		mCapsuleTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The capsule label ends with ✕; tapping it drops the pending capsule.
				clearCapsule();
			}
		});

		// 이모티콘
		mEmoticonAdapter = new EmoticonGridAdapter();
		mEmoticonGrid.setAdapter(mEmoticonAdapter);
		mEmoticonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight into the current package's item list.
				onEmoticonClicked((PackageItemInfo) mEmoticonAdapter.getItem(position));
			}
		});
		findViewById(R.id.tv_dontalk_chatroom_emoticon_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				startActivityForResult(new Intent(ChatRoomActivity.this, EmoticonSettingActivity.class), REQUEST_EMOTICON_SETTING);
			}
		});
	}

	/**
	 * 방 정보를 읽어 화면을 채운다. 방 정보가 없으면 false.
	 */
	boolean initRoom(String roomIdx) {
		// Returns false with no state changed when the manager has no RoomInfo; otherwise it binds
		// the room, observes it and claims curChatRoom.
		ChatRoomsManager manager = ChatRoomsManager.inst(this);
		RoomInfo room = manager.getRoomInfo(roomIdx);
		if (room == null)
			return false;

		mRoomIdx = roomIdx;
		roominfo = room;
		roominfo.addObserver(mRoomInfoObserver);
		manager.curChatRoom = this;
		// Reopens the screen for a room switch after a closed state.
		mClosed = false;

		setUsersidxFromName(roominfo);

		SharedPreferences pref = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		// Font size uses the key "<roomidx>_chatFontSize", then "def_chatFontSize", then 15.
		mFontSize = pref.getInt(String.format("%s_chatFontSize", mRoomIdx), pref.getInt("def_chatFontSize", DEFAULT_FONT_SIZE));

		// Link previews are per room, so both caches start empty.
		mLinkInfos.clear();
		mLinkRequests.clear();

		setBackground();
		setRoomTitle();
		setNewAnnounceBox();

		clearUnreadCount();
		// Loads this room's talks from the provider and scrolls to the newest.
		listReload(true);
		return true;
	}

	void addRightMenu() {
		// Added once into the right menu container; opening and closing only toggle the
		// container's visibility. Picking content in the menu closes it.
		mFrag = new RightSideMenuFragmentInChatting3();
		mFrag.setCallback(new RightSideMenuFragmentInChatting3.IOnRightSideMenuFragmentInChatting3Callback() {
			@Override
			public void onShowContent(boolean _invite) {
				closeRightMenu(true);
			}
		});
		getSupportFragmentManager().beginTransaction().add(R.id.rl_dontalk_chatroom_right_menu, mFrag).commit();
	}

	void openRightMenu() {
		// Panels and keyboard are hidden, and the menu's data refreshed, before it slides in.
		hideAllMenu();
		if (mFrag != null) {
			mFrag.menuRefresh();
			mFrag.updateUserInfo();
		}
		mRightMenu.setVisibility(View.VISIBLE);
		mRightMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
	}

	public void closeRightMenu(boolean animation) {
		// No-op when the menu is absent or already hidden, so callers may call it freely.
		if (mRightMenu == null || mRightMenu.getVisibility() != View.VISIBLE)
			return;

		if (animation)
			mRightMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
		mRightMenu.setVisibility(View.GONE);
	}

	public void hideAllMenu() {
		Global.hideSoftKeyboard(this);
		if (mAttachMenu != null)
			mAttachMenu.setVisibility(View.GONE);
		if (mEmoticonPanel != null)
			mEmoticonPanel.setVisibility(View.GONE);
	}

	public String getChatRoomIdx() {
		return mRoomIdx;
	}

	public boolean isResumedAndWindowFocused() {
		// True only while resumed and holding window focus.
		return mResumed && mWindowFocused;
	}

	public void setProgressBarVisibility(int visibility) {
		if (mProgressBar != null)
			mProgressBar.setVisibility(visibility);
	}

	public int getFontSize() {
		return mFontSize;
	}

	public void setFontSize(int fontSize) {
		// Kept in memory only; notifyListChanged rebinds visible rows with the new size.
		mFontSize = fontSize;
		notifyListChanged();
	}

	public void setUsersidxFromName(RoomInfo info) {
		// A null RoomInfo leaves the list unchanged; a null member list becomes empty, so usersidx
		// is never null.
		if (info == null)
			return;

		ArrayList<String> users = info.getUsersidxFromName();
		usersidx = users != null ? users : new ArrayList<String>();
	}

	public ArrayList<String> getChatRoomUsers() {
		// A copy, so callers cannot change the member list.
		return new ArrayList<String>(usersidx);
	}

	public boolean isContainAdminAccount(Context context) {
		// False before a room has loaded.
		if (mRoomIdx == null)
			return false;
		return ChatRoomsManager.inst(context).isContainAdminAccount(context, mRoomIdx);
	}

	public boolean isContainDropoutAccount(Context context) {
		// Skips the user's own idx and null entries, and returns true at the first other member
		// whose UserInfo says drop-out.
		String myIdx = UserInfoManager.inst().getMyUserIdx();
		for (String idx : usersidx) {
			if (idx == null || idx.equals(myIdx))
				continue;
			UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(context, idx);
			if (user != null && user.isDropOut())
				return true;
		}
		return false;
	}

	/**
	 * 대화 상대가 남아 있는지. 1:1 방의 상대가 탈퇴했으면 안내하고 false.
	 */
	public static boolean isAvailableUserInChatroom(ChatRoomActivity activity, ArrayList<String> users) {
		// An empty or missing member list blocks sending. Two or fewer members (a 1:1 room) are
		// blocked if the other user dropped out. Larger rooms always pass.
		if (activity == null || users == null || users.size() == 0)
			return false;

		if (users.size() <= 2 && activity.isContainDropoutAccount(activity)) {
			Toast.makeText(activity, activity.getString(R.string.cant_send_message_drop_out_user), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void setRoomTitle() {
		if (roominfo == null)
			return;

		// A null title shows as blank; the member count shows only for group rooms with at least
		// one known member.
		String title = ChatRoomsManager.inst(this).roomtitleForRoominfo(this, roominfo);
		mTitle.setText(title != null ? title : "");

		if (roominfo.isGroupRoom() && usersidx.size() > 0) {
			mTitleCount.setVisibility(View.VISIBLE);
			mTitleCount.setText(String.valueOf(usersidx.size()));
		} else {
			mTitleCount.setVisibility(View.GONE);
		}

		if (mFrag != null)
			mFrag.menuRefresh();
	}

	/**
	 * 공지 : 방의 공지가 있으면 목록 위에 ChatroomAnnounceView 를 보여준다.
	 * 누르면 짧게 -> 길게 -> 아이콘 -> 짧게 로 바뀐다.
	 */
	public void setNewAnnounceBox() {
		// Any stored value under "<roomidx>/hideannounce" hides the notice, whatever the value.
		// With no notice or hidden, the frame is emptied.
		if (roominfo == null)
			return;

		TalkInfo announce = roominfo.getAnnounceTalk();
		SharedPreferences pref = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		boolean hidden = pref.contains(String.format("%s/hideannounce", mRoomIdx));

		if (announce == null || hidden) {
			mAnnounceFrame.removeAllViews();
			mAnnounceView = null;
			return;
		}

		// The view is built once and then updated in place, so its current display mode survives
		// announcement changes.
		if (mAnnounceView == null) {
			mAnnounceView = new ChatroomAnnounceView(this, announce, roominfo);
			mAnnounceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int mode = mAnnounceView.getAnnounceMode();
					if (mode == ChatroomAnnounceView.CHATROOM_ANNOUNCE_MODE_SHORT)
						mAnnounceView.setAnnounceMode(ChatroomAnnounceView.CHATROOM_ANNOUNCE_MODE_LONG);
					else if (mode == ChatroomAnnounceView.CHATROOM_ANNOUNCE_MODE_LONG)
						mAnnounceView.setAnnounceMode(ChatroomAnnounceView.CHATROOM_ANNOUNCE_MODE_ICON);
					else
						mAnnounceView.setAnnounceMode(ChatroomAnnounceView.CHATROOM_ANNOUNCE_MODE_SHORT);
				}
			});
			mAnnounceFrame.removeAllViews();
			mAnnounceFrame.addView(mAnnounceView);
		} else {
			mAnnounceView.setAnnounce(announce, roominfo);
		}
	}

	/**
	 * 이 화면에는 귓속말 대상 선택이 없으므로 바꿀 이름이 없다.
	 * (대화 상대의 이름은 chatListReload 에서 다시 그린다.)
	 */
	public void updateWhisperUserNameIfNeeded() {
	}

	/**
	 * 배경 : 방 이미지 파일 > 방 배경 설정 > 전체 이미지 파일 > 전체 배경 설정 > 기본색
	 */
	public void setBackground() {
		// Colors and background are reset before choosing, so a previous room's background never
		// stays. A stored id missing from the background map falls through to the next source.
		if (mRoomIdx == null)
			return;

		ChatRoomsManager manager = ChatRoomsManager.inst(this);
		SharedPreferences pref = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		HashMap<Integer, ChatRoomBackgroundItem> map = ChatRoomBackground.inst(this).getBackgroundHash();

		mTextColor = 0;
		mTextDateColor = 0;
		mBackgroundImage.setVisibility(View.GONE);
		mRoot.setBackgroundColor(getResources().getColor(R.color.dontalk_chatroom_default_background_color));

		String roomKey = String.format("%s_room_backgroundImage", mRoomIdx);
		String defKey = String.format("%s_room_backgroundImage", "def");

		if (manager.existChatroomBackgroundFile(this, mRoomIdx)) {
			setBackgroundImage(manager.getChatroomBackgroundFilePath(this, mRoomIdx));
		} else if (pref.contains(roomKey) && map.containsKey(pref.getInt(roomKey, 0))) {
			setBackgroundItem(map.get(pref.getInt(roomKey, 0)));
		} else {
			String defPath = manager.getChatroomDefaultBackgroundFilePath(this);
			if (defPath != null && new File(defPath).exists()) {
				setBackgroundImage(defPath);
			} else if (pref.contains(defKey) && map.containsKey(pref.getInt(defKey, 0))) {
				setBackgroundItem(map.get(pref.getInt(defKey, 0)));
			}
		}

		// Rebinds rows so bubbles pick up the new text colors.
		notifyListChanged();
	}

	void setBackgroundImage(String path) {
		// A missing file changes nothing, leaving the default background color that was just set.
		if (path == null || !new File(path).exists())
			return;

		mBackgroundImage.setImageBitmap(ImageUtils.getBitmapFromFilePath(this, path));
		mBackgroundImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Item type 0 sets a color, 1 a theme pattern, and 2 an image file by key. Text colors are
	 * parsed after the background, so a bad background color string throws and skips them too; the
	 * exception is swallowed.
	 */
	void setBackgroundItem(ChatRoomBackgroundItem item) {
		if (item == null)
			return;

		try {
			if (item.getType() == 0 && item.getColor() != null) {
				mRoot.setBackgroundColor(Color.parseColor(item.getColor()));
			} else if (item.getType() == 1 && item.getResource() != null) {
				BitmapDrawable bg = DontalkTheme.getThemeChatroomBackgroundPattern(this, item.getResource());
				if (bg != null)
					ImageUtils.setBackground(mRoot, bg);
			} else if (item.getType() == 2 && item.getImageKey() != null) {
				setBackgroundImage(ChatRoomsManager.inst(this).getChatroomBackgroundFilePath(this, item.getImageKey()));
			}

			if (item.getTextColor() != null)
				mTextColor = Color.parseColor(item.getTextColor());
			if (item.getTextDateColor() != null)
				mTextDateColor = Color.parseColor(item.getTextDateColor());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------------------------
	// 대화 목록

	/**
	 * @param bScrollToEnd 마지막 대화로 이동
	 * @param bReload DB 에서 다시 읽기
	 */
	public void chatListReload(boolean bScrollToEnd, boolean bReload) {
		// Does nothing before a room loads or after it closes. Without bReload the current lists
		// are only redrawn.
		if (mRoomIdx == null || mClosed)
			return;

		if (bReload)
			loadChats();

		notifyListChanged();

		if (bScrollToEnd)
			scrollToEnd();
	}

	public void listReload(boolean bScrollToEnd) {
		// Always rereads from the provider.
		chatListReload(bScrollToEnd, true);
	}

	/**
	 * 이 방의 대화를 모두 지운 뒤 (ChatRoomSettingsActivity)
	 */
	public void chatRemovedAll() {
		// Clears only the in-memory lists; the provider rows are not touched here.
		mChats.clear();
		mSendingChats.clear();
		mMySendingTalks.clear();
		notifyListChanged();
	}

	/**
	 * 대화 가져오기(복구) 뒤 DB 에서 다시 읽는다.
	 */
	public void loadRecoveryChats(Context context) {
		// Marks the manager's cached ChatInfo as not loaded, then rereads from the provider and
		// scrolls to the end.
		if (mRoomIdx == null)
			return;

		ChatRoomsManager.ChatInfo chatInfo = ChatRoomsManager.inst(context).getChatInfo(mRoomIdx);
		if (chatInfo != null)
			chatInfo.setChatLoaded(false);

		chatListReload(true, true);
	}

	void loadChats() {
		// Talks are read in idx then _id order. Rows with idx above 0 are saved talks; the rest
		// are still sending. On a query error the lists keep whatever rows were read before it.
		mChats.clear();
		mSendingChats.clear();

		Cursor c = null;
		try {
			c = getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS, null, "roomidx=?", new String[] { mRoomIdx }, "idx ASC, _id ASC");
			if (c != null) {
				int idIndex = c.getColumnIndex("_id");
				int failedIndex = c.getColumnIndex("failed");
				while (c.moveToNext()) {
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, values);
					TalkInfo talk = new TalkInfo(values);
					if (idIndex >= 0)
						talk.setId(c.getLong(idIndex));
					// TalkInfo(ContentValues) 는 failed 를 읽지 않는다.
					if (failedIndex >= 0 && !c.isNull(failedIndex))
						talk.setFailed(c.getInt(failedIndex) == 1);

					// Rows with idx 0 or below have not been confirmed and are shown in the
					// sending section.
					if (talk.getIdx() > 0)
						mChats.add(talk);
					else
						mSendingChats.add(talk);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "loadChats(), " + e);
		} finally {
			if (c != null)
				c.close();
		}

		// 서버에서 받은 대화와 같은 보내는 중 대화는 감춘다.
		Iterator<TalkInfo> it = mSendingChats.iterator();
		// Uses TalkInfo.equals, so a pending row matching a saved talk is not shown twice.
		while (it.hasNext()) {
			if (indexOf(mChats, it.next()) >= 0)
				it.remove();
		}

		// 이 화면에서 보낸 대화 중 아직 DB 에 없는 것
		it = mMySendingTalks.iterator();
		// Once a saved copy of a pending talk exists, it is no longer observed or tracked.
		// Otherwise the in-memory object replaces the provider row (or is appended), so the list
		// shows its live failed state.
		while (it.hasNext()) {
			TalkInfo talk = it.next();
			if (indexOf(mChats, talk) >= 0) {
				talk.deleteObserver(mTalkObserver);
				it.remove();
			} else {
				int index = indexOf(mSendingChats, talk);
				if (index >= 0)
					mSendingChats.set(index, talk);
				else
					mSendingChats.add(talk);
			}
		}
	}

	/**
	 * Linear search by equals; returns -1 when absent.
	 */
	static int indexOf(ArrayList<TalkInfo> list, TalkInfo talk) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(talk))
				return i;
		}
		return -1;
	}

	void notifyListChanged() {
		if (mAdapter == null)
			return;

		mAdapter.notifyDataSetChanged();
		// The empty view shows only when both sections together have no rows.
		mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	void scrollToEnd() {
		// Posted so the selection is made after the list has taken the new count.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				if (mAdapter.getCount() > 0)
					mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	boolean isListAtBottom() {
		// An empty list counts as at the bottom. Otherwise the last two rows count: with 10 rows,
		// last visible position 8 is true and 7 is false.
		if (mListView == null || mAdapter == null || mAdapter.getCount() == 0)
			return true;
		return mListView.getLastVisiblePosition() >= mAdapter.getCount() - 2;
	}

	void clearUnreadCount() {
		if (roominfo == null)
			return;

		// Resets the room's unread count to 0, refreshes the badge and removes the room's
		// notification.
		ChatRoomsManager manager = ChatRoomsManager.inst(this);
		manager.setUnreadCount(this, roominfo, 0);
		manager.updateUnreadCountBadge(this);
		MyNotificationManager.cancelMessageNotification(this, mRoomIdx);

		// 읽은 곳까지 서버에 알린다 (다른 참여자의 안 읽은 표시, 내 다른 기기의 배지)
		TalkInfo last = manager.getLastChatForRoomIdx(mRoomIdx);
		// Reports only when the newest talk is past the index last reported, so repeated calls do
		// not resend it.
		if (last != null && last.getIdx() > roominfo.getMyLastVerityChatIndex())
			manager.updateVerifyInfo(this, mRoomIdx, UserInfoManager.inst().getMyUserIdx(), last.getIdx(), true);
	}

	/**
	 * 화면이 떠 있지만 포커스가 없을 때 받은 대화를 알린다 (DontalkService).
	 */
	public void showLastMessageToast(TalkInfo talk) {
		if (talk == null)
			return;

		// Nothing is shown when the talk has no summary; the sender's name is prefixed when that
		// user is known.
		String summary = ChatRoomsManager.inst(this).getTalkSummeryMessage(this, talk, 0);
		if (summary == null)
			return;

		String name = null;
		if (talk.getSender() != null) {
			UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(this, talk.getSender());
			if (user != null)
				name = user.getUserName(this);
		}

		Toast.makeText(this, name != null ? name + " : " + summary : summary, Toast.LENGTH_SHORT).show();
	}

	// ------------------------------------------------------------------------------------------
	// 보내기

	void sendTextMessage() {
		String text = mInput.getText().toString();
		// Whitespace-only input is ignored, but the text is sent untrimmed; the input clears only
		// when sendTalk accepts it.
		if (text.trim().length() == 0)
			return;

		TalkInfo talk = new TalkInfo();
		talk.setType("text");
		talk.setMessage(text);

		if (sendTalk(talk))
			mInput.setText("");
	}

	/**
	 * Whisper receivers are joined with commas into the talk's receiver field; an empty list sends
	 * to the whole room.
	 */
	void sendAudioMessage(String fileKey, String filePath, long mediaTime, ArrayList<String> whisperListener) {
		TalkInfo talk = new TalkInfo();
		talk.setType("audio");
		talk.setSoundUrl(fileKey);
		talk.setLocalPath(filePath);
		talk.setMediaTime(mediaTime);
		if (whisperListener != null && whisperListener.size() > 0)
			talk.setReceiver(Utils.arrayToString(whisperListener, ","));

		sendTalk(talk);
	}

	/**
	 * Coordinates are stored as their String.valueOf text.
	 */
	void sendPlaceMessage(double lat, double lng, String address) {
		TalkInfo talk = new TalkInfo();
		talk.setType("place");
		talk.setAddress(address);
		talk.setAddressLat(String.valueOf(lat));
		talk.setAddressLng(String.valueOf(lng));

		sendTalk(talk);
	}

	/**
	 * 사진 (사진 화질 설정 photo_definition_mode) 이나 동영상 대화를 만들어 보낸다. 파일 처리는 백그라운드에서.
	 */
	void sendMedia(final boolean video, final String... paths) {
		// The photo quality setting is read once on the UI thread. Each path is prepared in the
		// background and published one at a time, so talks are sent on the UI thread in path
		// order. A null result shows a toast, and after close results are dropped.
		final int definitionMode = getSharedPreferences("dontalk", Context.MODE_PRIVATE).getInt(MultiPhotoSelectFragment.PHOTO_DEFINITION_KEY, MultiPhotoSelectFragment.PHOTO_DEFINITION_NORMAL_MODE);
		new AsyncTask<Void, TalkInfo, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ChatRoomsManager manager = ChatRoomsManager.inst(ChatRoomActivity.this);
				for (String path : paths)
					publishProgress(video ? manager.prepareVideo(ChatRoomActivity.this, mRoomIdx, path) : manager.prepareImage(ChatRoomActivity.this, mRoomIdx, path, definitionMode));
				return null;
			}

			@Override
			protected void onProgressUpdate(TalkInfo... talks) {
				if (mClosed)
					return;
				if (talks[0] != null)
					sendTalk(talks[0]);
				else
					Toast.makeText(ChatRoomActivity.this, getString(R.string.cannot_load_file), Toast.LENGTH_SHORT).show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 파일함에서 고른 파일 : 기한이 지났으면 이 폰의 파일을 새로 올리고, 아니면 파일함의 파일을 다시 보낸다 (전달).
	 */
	void sendFileBoxFile(FileInfo fileInfo) {
		// An expired file is re-uploaded from its local copy as a new file talk. Otherwise the
		// file box entry is forwarded, with its file ID cleared and the send type set to forward.
		String localPath = FileInfoManager.inst().getLocalPathData(this, fileInfo);
		if (FileInfoManager.inst().isExpired(fileInfo)) {
			sendTalk(ChatRoomsManager.inst(this).createFileTypeTalk(this, mRoomIdx, localPath, null));
			return;
		}

		TalkInfo talk = new TalkInfo();
		talk.setType("file");
		talk.setMessage(fileInfo.getFileName());
		talk.setmVer("1.2");
		fileInfo.setLocalPath(localPath);
		fileInfo.setSendType(FileInfo.SEND_TYPE_FORWARD);
		fileInfo.setFileID(null);
		talk.setFileBoxMetaData(fileInfo);
		sendTalk(talk);
	}

	/**
	 * 고른 연락처를 vCard 로 읽어 보낼 항목을 고르게 한다 (ContactDetailActivity PREVIEW_MODE).
	 */
	void showContactPreview(Uri contact) {
		// Looks up the contact's LOOKUP_KEY, reads its vCard, and opens the preview; the result
		// comes back under REQUEST_CONTACT. Any failure or an empty vCard shows a toast.
		String vcard = null;
		Cursor c = null;
		try {
			c = getContentResolver().query(contact, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
			if (c != null && c.moveToFirst())
				vcard = Utils.convertStreamToString(getContentResolver().openInputStream(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, c.getString(0))));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		if (vcard == null || vcard.length() == 0) {
			Toast.makeText(this, getString(R.string.cannot_load_file), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra(ContactDetailActivity.TAG_VCARD, vcard);
		intent.putExtra(ContactDetailActivity.TAG_VIEW_MODE, ContactDetailActivity.PREVIEW_MODE);
		startActivityForResult(intent, REQUEST_CONTACT);
	}

	/**
	 * Name, number and the full vCard all go into the talk.
	 */
	void sendContactMessage(String name, String number, String vcard) {
		TalkInfo talk = new TalkInfo();
		talk.setType("contact");
		talk.setContactName(name);
		talk.setContactPhone(number);
		talk.setVCard(vcard);

		sendTalk(talk);
	}

	/**
	 * 대화를 이 방에 보낸다. 캡슐 시간이 정해져 있으면 붙인다.
	 */
	boolean sendTalk(TalkInfo talk) {
		// Steps run in this order: checks, then room and sender fill-in, capsule, observer, local
		// tracking, ChatInfo sending list, network send and reload. Returns false only when no
		// room is loaded or no other member is available.
		if (talk == null || roominfo == null)
			return false;

		if (!isAvailableUserInChatroom(this, usersidx))
			return false;

		ChatRoomsManager manager = ChatRoomsManager.inst(this);

		talk.setRoomIdx(mRoomIdx);
		talk.setSender(UserInfoManager.inst().getMyUserIdx());
		// A ckey already on the talk is kept.
		if (talk.getCkey() == null)
			talk.setCkey(ChatRoomsManager.ckeyForChat());

		if (mCapsuleTime != null) {
			talk.setTimeCapsule(mCapsuleTime, true);
			// The capsule applies to one talk only: with three album photos, only the first sent
			// becomes a capsule.
			clearCapsule();
		}

		// The observer reloads the list whenever this talk changes, for example when sending
		// fails.
		talk.addObserver(mTalkObserver);
		mMySendingTalks.add(talk);

		ChatRoomsManager.ChatInfo chatInfo = manager.getChatInfo(mRoomIdx);
		if (chatInfo != null)
			chatInfo.addSendingChat(this, talk);
		manager.sendPostMessage(this, mRoomIdx, talk);

		chatListReload(true, true);
		return true;
	}

	void resendTalk(TalkInfo talk) {
		// Bypasses sendTalk, so no member check, capsule or new ckey is applied. Observable
		// ignores a duplicate addObserver, and indexOf prevents a duplicate entry.
		talk.setFailed(false);
		talk.addObserver(mTalkObserver);
		if (indexOf(mMySendingTalks, talk) < 0)
			mMySendingTalks.add(talk);

		ChatRoomsManager.inst(this).sendPostMessage(this, mRoomIdx, talk);
		chatListReload(false, true);
	}

	// 공유하기(ChattingFragment, PostSendFriendSelectActivity)로 넘어온 대화를 보낸다.
	@SuppressWarnings("unchecked")
	void sendContents(Intent intent) {
		// Shared talks travel as a serializable list; the extra is removed before sending, so a
		// later call with the same Intent does not send them again.
		if (intent == null || roominfo == null)
			return;

		ArrayList<TalkInfo> contents = null;
		try {
			contents = (ArrayList<TalkInfo>) intent.getSerializableExtra("sendingContentsInfo");
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.removeExtra("sendingContentsInfo");

		if (contents == null)
			return;

		for (TalkInfo talk : contents) {
			sendTalk(talk);
		}
	}

	Observer mTalkObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Notifications may come from any thread, so the reload is moved onto the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chatListReload(false, true);
				}
			});
		}
	};

	Observer mRoomInfoObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Notifications after close are ignored; otherwise members, title,
					// announcement and list all refresh.
					if (roominfo == null || mClosed)
						return;
					setUsersidxFromName(roominfo);
					setRoomTitle();
					setNewAnnounceBox();
					chatListReload(false, true);
				}
			});
		}
	};

	// ------------------------------------------------------------------------------------------
	// 음성, 위치, 캡슐

	void showVoiceRecord() {
		// The recorder opens over the content only after microphone permission; sending pops it
		// off the back stack under the name "voice".
		ArrayList<PermissionData.PERMISSION> permissions = new ArrayList<PermissionData.PERMISSION>();
		permissions.add(PermissionData.PERMISSION.MIC);
		checkSelectPermission(permissions, new PermissionListener() {
			@Override
			public void onComplete() {
				DontalkVoiceRecordFragment fragment = new DontalkVoiceRecordFragment(mRoomIdx, null);
				fragment.setIOnDontalkVoiceRecordFragmentCallback(new DontalkVoiceRecordFragment.IOnDontalkVoiceRecordFragmentCallback() {
					@Override
					public void onDismiss() {
					}

					@Override
					public void onSend(String filekey, String filepath, long mediaTime, ArrayList<String> whisperListener) {
						sendAudioMessage(filekey, filepath, mediaTime, whisperListener);
						getSupportFragmentManager().popBackStack();
					}
				});
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack("voice").commit();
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
	 * 카메라 : 사진 찍기 (ACTION_IMAGE_CAPTURE, MyProfilePopupFragment.CAMERAPATH) 또는 동영상 찍기 (VideoRecorderActivity)
	 */
	void showCameraMenu() {
		// Offers photo or video; each choice dismisses the dialog before asking for permissions.
		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
		dialog.makeType3(new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takephoto), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startCamera(false);
			}
		}), new CustomAlertLayoutBodyItem(getString(R.string.dontalk_profile_takevideo), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startCamera(true);
			}
		}));
		dialog.show();
	}

	void startCamera(final boolean video) {
		ArrayList<PermissionData.PERMISSION> permissions = new ArrayList<PermissionData.PERMISSION>();
		permissions.add(PermissionData.PERMISSION.CAMERA);
		// Video recording also needs the camcorder microphone permission.
		if (video)
			permissions.add(PermissionData.PERMISSION.MIC_FOR_CAMCODER);
		checkSelectPermission(permissions, new PermissionListener() {
			@Override
			public void onComplete() {
				if (video) {
					startActivityForResult(new Intent(ChatRoomActivity.this, VideoRecorderActivity.class), REQUEST_VIDEO);
					return;
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo is written to the fixed CAMERAPATH, which REQUEST_CAMERA then sends
				// without reading the result data.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Global.getFileUriForExternal(ChatRoomActivity.this, intent, new File(MyProfilePopupFragment.CAMERAPATH)));
				startActivityForResult(intent, REQUEST_CAMERA);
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
	 * 위치 : lat 이 null 이면 보낼 위치 고르기, 아니면 보기. 위치정보 이용약관에 동의해야 한다.
	 */
	void showLocation(final String lat, final String lng, final boolean bCapsule) {
		// A null lat means picking a place to send; otherwise the given place is shown read-only.
		// Without prior agreement, the terms popup opens first with the same location and capsule
		// flag.
		if (isLocationTermsAgreed()) {
			showMap(lat == null ? MapViewActivity.MODE_NORMAL : MapViewActivity.MODE_ONLY_READ, lat, lng, bCapsule);
			return;
		}

		LocationInfoTermsPopupFragment fragment = new LocationInfoTermsPopupFragment();
		if (lat != null && lng != null)
			fragment.setLocation(lat, lng);
		fragment.setIsCapsule(bCapsule);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack("location").commit();
	}

	/**
	 * Pick mode is started for a result so the chosen place can be sent; read-only mode is only
	 * displayed. Coordinates that fail to parse are left out of the intent.
	 */
	void showMap(final int mode, final String lat, final String lng, final boolean bCapsule) {
		ArrayList<PermissionData.PERMISSION> permissions = new ArrayList<PermissionData.PERMISSION>();
		permissions.add(PermissionData.PERMISSION.LOCATION);
		checkSelectPermission(permissions, new PermissionListener() {
			@Override
			public void onComplete() {
				Intent intent = new Intent(ChatRoomActivity.this, MapViewActivity.class);
				intent.putExtra("mode", mode);
				intent.putExtra("bCapsule", bCapsule);
				if (lat != null && lng != null) {
					try {
						intent.putExtra("lat", Double.parseDouble(lat));
						intent.putExtra("lng", Double.parseDouble(lng));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				if (mode == MapViewActivity.MODE_NORMAL)
					startActivityForResult(intent, REQUEST_MAP);
				else
					startActivity(intent);
			}

			@Override
			public void onDeny() {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	boolean isLocationTermsAgreed() {
		return getSharedPreferences("dontalk", Context.MODE_PRIVATE).getBoolean(PREF_LOCATION_TERMS_AGREED, false);
	}

	void setLocationTermsAgreed() {
		// commit writes synchronously, so the stored agreement is in place before the map opens.
		getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit().putBoolean(PREF_LOCATION_TERMS_AGREED, true).commit();
	}

	// 다음에 보내는 대화를 캡슐로 보낸다. date : yyyyMMddHHmmss (GMT+0900)
	void setCapsule(String date) {
		// The label shows the time in the user's date style; if parsing fails it shows the raw
		// string.
		mCapsuleTime = date;

		String display = date;
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
			in.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
			Date d = in.parse(date);
			display = Utils.getDisplayDate(this, d, Utils.DATE_STYLE_USER_SETTING_DATE_AND_TIME);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mCapsuleTimeView.setText(getString(R.string.dontalk_capsule_detail_title) + " : " + display + "  ✕");
		mCapsuleTimeView.setVisibility(View.VISIBLE);
	}

	void clearCapsule() {
		// The view check allows calls before initViews has run.
		mCapsuleTime = null;
		if (mCapsuleTimeView != null)
			mCapsuleTimeView.setVisibility(View.GONE);
	}

	// ------------------------------------------------------------------------------------------
	// 이모티콘

	/**
	 * 이모티콘 목록(기본 이모티콘 + 받은 패키지)을 다시 읽는다.
	 */
	public void updateEmoticonList() {
		// Default groups come before downloaded packages. The selected index falls back to 0 if it
		// no longer exists, for example after a package is removed. Tabs are rebuilt with the
		// selected one bold, and tapping a tab rebuilds everything.
		mEmoticonPackages = new ArrayList<PackageInfo>();

		List<PackageInfo> defaults = DontalkStoreService.getEmoticonGroupList(this);
		if (defaults != null)
			mEmoticonPackages.addAll(defaults);

		List<PackageInfo> available = DontalkStoreService.inst().getAvailablePackgeInfoList(this);
		if (available != null)
			mEmoticonPackages.addAll(available);

		if (mEmoticonPackageIndex >= mEmoticonPackages.size())
			mEmoticonPackageIndex = 0;

		mEmoticonTabs.removeAllViews();
		for (int i = 0; i < mEmoticonPackages.size(); i++) {
			final int index = i;
			TextView tab = new TextView(this);
			int padding = Global.getPixels(this, 8);
			tab.setPadding(padding, padding, padding, padding);
			tab.setText(mEmoticonPackages.get(i).getPackageName());
			tab.setTypeface(null, i == mEmoticonPackageIndex ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEmoticonPackageIndex = index;
					updateEmoticonList();
				}
			});
			mEmoticonTabs.addView(tab);
		}

		mEmoticonAdapter.setPackage(mEmoticonPackages.size() > 0 ? mEmoticonPackages.get(mEmoticonPackageIndex) : null);
	}

	/**
	 * Type "100" items are inserted into the input at the cursor, or at 0 when getSelectionStart
	 * is -1. Other items are sent at once, as an anicon for type "2" and a sticon otherwise, and
	 * the panel closes only when the send is accepted.
	 */
	void onEmoticonClicked(PackageItemInfo item) {
		if (item == null)
			return;

		if ("100".equals(item.getItemType())) {
			// 기본 이모티콘은 글 속에 /이름/ 으로 넣는다.
			String code = String.format("/%s/", item.getItemName().trim());
			int start = Math.max(mInput.getSelectionStart(), 0);
			mInput.getText().insert(start, code);
			return;
		}

		TalkInfo talk = new TalkInfo();
		talk.setType("text");
		talk.setEmoticonId(item.getItemId());
		if ("2".equals(item.getItemType()))
			talk.setAnicon(item.getItemName());
		else
			talk.setSticon(item.getItemName());

		if (sendTalk(talk))
			mEmoticonPanel.setVisibility(View.GONE);
	}

	/**
	 * 이모티콘을 보여준다. 움직이는 이모티콘(itemType 2)은 webp 로 재생한다.
	 *
	 * @param talkTag 같은 대화에 대해 다시 재생하지 않도록 붙이는 tag. null 이면 항상 재생.
	 */
	public static void playAnicon(final Context context, final WebpView view, final String emoticonId, final String talkTag, final DontalkStoreService.IEmoticonSetCallback callback) {
		// Null arguments report failure at once. After setIconImage succeeds, only type "2" items
		// with a file name play as webp, and the caller's onSuccess fires either way.
		if (context == null || view == null || emoticonId == null) {
			if (callback != null)
				callback.onFailure();
			return;
		}

		DontalkStoreService.inst().setIconImage(context, view, emoticonId, new DontalkStoreService.IEmoticonSetCallback() {
			@Override
			public void onSuccess() {
				PackageItemInfo itemInfo = DontalkStoreService.inst().getPackageItemInfoByID(context, emoticonId);
				if (itemInfo != null && "2".equals(itemInfo.getItemType()) && itemInfo.getItemFileName() != null) {
					String path = DontalkStoreService.inst().getEmoticonFilePath(context, itemInfo.getItemFileName());
					view.playWebp(path, itemInfo.getSymmetricKey(), talkTag);
				}

				if (callback != null)
					callback.onSuccess();
			}

			@Override
			public void onDownloadStart() {
				if (callback != null)
					callback.onDownloadStart();
			}

			@Override
			public void onFailure() {
				if (callback != null)
					callback.onFailure();
			}
		});
	}

	/**
	 * Grid for one emoticon package. mDefaultResources maps "/name/" codes to drawable ids for
	 * default items and is fetched again on each setPackage.
	 */
	class EmoticonGridAdapter extends BaseAdapter {
		PackageInfo mPackage;
		HashMap<String, Integer> mDefaultResources;

		void setPackage(PackageInfo info) {
			mPackage = info;
			mDefaultResources = DontalkStoreService.getEmoticonPathHashMap(ChatRoomActivity.this);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (mPackage == null || mPackage.getItemList() == null)
				return 0;
			return mPackage.getItemList().size();
		}

		@Override
		public Object getItem(int position) {
			// Only called for positions below getCount, which is 0 when there is no package.
			return mPackage.getItemList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(ChatRoomActivity.this).inflate(R.layout.dontalk_chatroom_emoticon_grid_item, parent, false);

			ImageView image = (ImageView) convertView.findViewById(R.id.iv_dontalk_chatroom_emoticon_grid_item);
			TextView name = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_emoticon_grid_item);

			PackageItemInfo item = (PackageItemInfo) getItem(position);
			image.setImageDrawable(null);
			name.setText(item.getItemName());

			// Default items use a bundled drawable; a missing or 0 id leaves the image blank.
			if ("100".equals(item.getItemType())) {
				Integer resId = mDefaultResources != null ? mDefaultResources.get(String.format("/%s/", item.getItemName().trim())) : null;
				if (resId != null && resId.intValue() != 0)
					image.setImageResource(resId.intValue());
			} else {
				DontalkStoreService.inst().setIconImage(ChatRoomActivity.this, image, item, null);
			}
			return convertView;
		}
	}

	// ------------------------------------------------------------------------------------------
	// 말풍선

	static class TalkViewHolder {
		TextView notice;
		View bubble;
		RoundedImageView profile;
		TextView name;
		TextView infoLeft;
		TextView infoRight;
		LinearLayout content;
		WebpView emoticon;
		TextView message;
		TextView showAll;
		TextView link;
		VoiceMessageCell voice;
		/**
		 * The user whose picture this row is meant to show, so an image arriving after the row was
		 * recycled for someone else is dropped.
		 */
		String profileIdx;
	}

	/**
	 * ChattingRoomAdapter 의 한 구역. ChattingRoomAdapter 는 getItemViewType 을 나누지 않으므로
	 * 다른 구역의 convertView 가 올 수 있어 tag 로 확인한다.
	 */
	class TalkSectionAdapter extends BaseAdapter {
		/**
		 * The same list object the activity refills; mSending makes rows show the sending or
		 * failed label and blocks tap-to-open and long press.
		 */
		final ArrayList<TalkInfo> mList;
		final boolean mSending;

		TalkSectionAdapter(ArrayList<TalkInfo> list, boolean sending) {
			mList = list;
			mSending = sending;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getTalkView(mList.get(position), convertView, parent, mSending);
		}
	}

	/**
	 * Rebuilds a row from scratch each time, because convertView may have shown any other talk.
	 * Sender-less and system talks become centered notices; others become bubbles aligned by
	 * whether the current user sent them.
	 */
	View getTalkView(final TalkInfo talk, View convertView, ViewGroup parent, final boolean sending) {
		TalkViewHolder h;
		if (convertView == null || !(convertView.getTag() instanceof TalkViewHolder)) {
			convertView = LayoutInflater.from(this).inflate(R.layout.dontalk_chatroom_talk_item, parent, false);
			h = new TalkViewHolder();
			h.notice = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_talk_item_notice);
			h.bubble = convertView.findViewById(R.id.ll_dontalk_chatroom_talk_item_bubble);
			h.profile = (RoundedImageView) convertView.findViewById(R.id.iv_dontalk_chatroom_talk_item_profile);
			h.name = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_talk_item_name);
			h.infoLeft = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_talk_item_info_left);
			h.infoRight = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_talk_item_info_right);
			h.content = (LinearLayout) convertView.findViewById(R.id.ll_dontalk_chatroom_talk_item_content);
			h.emoticon = (WebpView) convertView.findViewById(R.id.wpv_dontalk_chatroom_talk_item_emoticon);
			h.message = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_talk_item_message);
			h.showAll = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_talk_item_show_all);
			h.link = (TextView) convertView.findViewById(R.id.tv_dontalk_chatroom_talk_item_link);
			h.voice = (VoiceMessageCell) convertView.findViewById(R.id.vmc_dontalk_chatroom_talk_item_voice);
			h.profile.setCornerRadius(Global.getPixels(this, 18));
			convertView.setTag(h);
		} else {
			h = (TalkViewHolder) convertView.getTag();
		}

		ChatRoomsManager manager = ChatRoomsManager.inst(this);
		String type = talk.getType();
		String myIdx = UserInfoManager.inst().getMyUserIdx();
		boolean mine = talk.getSender() != null && talk.getSender().equals(myIdx);

		// 초대, 나감, 삭제 등 알림 대화
		if (talk.getSender() == null || "invite".equals(type) || "out".equals(type) || "deleted".equals(type)
				|| "deletechat".equals(type) || "chatDataExpired".equals(type)) {
			// Notice rows return before the bubble listeners are set, since the bubble is hidden.
			h.bubble.setVisibility(View.GONE);
			h.notice.setVisibility(View.VISIBLE);
			String summary = manager.getTalkSummeryMessage(this, talk, 0);
			h.notice.setText(summary != null ? summary : "");
			if (mTextColor != 0)
				h.notice.setTextColor(mTextColor);
			return convertView;
		}

		h.notice.setVisibility(View.GONE);
		h.bubble.setVisibility(View.VISIBLE);
		((LinearLayout) h.bubble).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);

		// 보낸 사람
		if (mine) {
			h.profile.setVisibility(View.GONE);
			h.name.setVisibility(View.GONE);
		} else {
			h.profile.setVisibility(View.VISIBLE);
			h.name.setVisibility(View.VISIBLE);
			// Other people's bubbles show a name and picture, and tapping the picture opens their
			// profile popup.
			UserInfo sender = UserInfoManager.inst().getUserInfoWithIdx(this, talk.getSender());
			h.name.setText(sender != null ? sender.getUserName(this) : "");
			if (mTextColor != 0)
				h.name.setTextColor(mTextColor);
			setProfileImage(h, talk.getSender(), sender);
			h.profile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Global.canClick())
						return;
					showProfilePopup(talk.getSender());
				}
			});
		}

		// 시간 / 보내는 중 / 실패
		String info;
		// Sending rows show "sending" or "failed" instead of a time. The current user's rows use
		// the left info view, others the right.
		if (sending)
			info = getString(talk.getFailed() ? R.string.dontalk_chatroom_send_failed : R.string.dontalk_chatroom_sending);
		else
			info = Utils.dateForChat(this, talk.getTime());
		h.infoLeft.setVisibility(mine ? View.VISIBLE : View.GONE);
		h.infoRight.setVisibility(mine ? View.GONE : View.VISIBLE);
		TextView infoView = mine ? h.infoLeft : h.infoRight;
		infoView.setText(info);
		if (mTextDateColor != 0)
			infoView.setTextColor(mTextDateColor);

		h.content.setBackgroundResource(mine ? R.drawable.chat_bg_bubble_me : R.drawable.chat_bg_bubble_you);

		// 내용
		h.emoticon.setVisibility(View.GONE);
		// Every optional part is reset here, so recycled rows never keep another talk's emoticon,
		// link, voice cell or show-all link.
		h.message.setVisibility(View.VISIBLE);
		h.showAll.setVisibility(View.GONE);
		h.link.setVisibility(View.GONE);
		h.voice.setVisibility(View.GONE);
		h.message.setTextSize(mFontSize);
		h.message.setMovementMethod(null);

		// Pung and capsule talks hide their real content; text and audio render normally only when
		// neither applies.
		boolean pung = talk.getPung() > 0;
		boolean capsule = talk.getTimeCapsule() != null;

		if ("audio".equals(type) && !pung && !capsule) {
			h.message.setVisibility(View.GONE);
			h.voice.setVisibility(View.VISIBLE);
			h.voice.setMediaController(mMediaController);
			h.voice.setTalkInfo(talk);
			h.voice.setOwner(mine ? VoiceMessageCell.OWNER_ME : VoiceMessageCell.OWNER_OTHER);
			h.voice.setClickEnable(!sending);
			h.voice.updateLastState();
		} else if ("text".equals(type) && !pung && !capsule) {
			if (talk.getEmoticonId() != null) {
				h.emoticon.setVisibility(View.VISIBLE);
				// The ckey is the replay tag, so rebinding the same talk does not restart its
				// animation.
				playAnicon(this, h.emoticon, talk.getEmoticonId(), talk.getCkey(), null);
			}

			String message = talk.getMessage();
			// An emoticon-only talk hides the text view; a talk with neither text nor emoticon
			// shows its summary.
			if (message == null || message.length() == 0) {
				if (talk.getEmoticonId() != null) {
					h.message.setVisibility(View.GONE);
				} else {
					String summary = manager.getTalkSummeryMessage(this, talk, 0);
					h.message.setText(summary != null ? summary : "");
				}
			} else {
				if (message.length() > MESSAGE_SHORT_LENGTH) {
					message = message.substring(0, MESSAGE_SHORT_LENGTH) + "…";
					h.showAll.setVisibility(View.VISIBLE);
					h.showAll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showMessageDetail(talk);
						}
					});
				}
				// The truncated text goes through getSmiledText and linkify; if getSmiledText
				// returns null the plain text is used.
				CharSequence smiled = manager.getSmiledText(this, message, -1);
				h.message.setText(smiled != null ? smiled : message);
				DontalkLinkify.addLinkify(h.message);
				setLinkPreview(h, talk, message);
			}
		} else if (pung) {
			// 펑 : 내용은 PungMessageActivity 에서 한 번만 본다.
			int left = manager.getPungExpireCount(talk);
			// The expired label shows only after the pung was opened and no count remains;
			// otherwise the remaining count is shown.
			h.message.setText(talk.getPungclick() > 0 && left <= 0 ? getString(R.string.chats_room_pung_expired) : getString(R.string.chats_room_pung, left));
		} else {
			// Other types and capsules show their summary; an empty capsule summary falls back to
			// the capsule title.
			String summary = manager.getTalkSummeryMessage(this, talk, 0);
			if (summary == null || summary.length() == 0)
				summary = capsule ? getString(R.string.dontalk_capsule_detail_title) : "";
			h.message.setText(summary);
		}

		h.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.canClick())
					return;
				onTalkClicked(talk, sending);
			}
		});
		h.content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press is handled only for saved talks with a menu; returning false lets the
				// event pass on.
				return !sending && showTalkMenu(talk);
			}
		});

		return convertView;
	}

	void setProfileImage(final TalkViewHolder h, final String userIdx, UserInfo userInfo) {
		// Cancels any fetch still pending for this recycled view before choosing a picture.
		ImageFetcher.cancelWork(h.profile);
		h.profileIdx = userIdx;

		if (userInfo == null || userInfo.isDropOut()) {
			DontalkTheme.setImage(this, h.profile, "img_profile_default_t_non");
			return;
		}

		// A themed placeholder is set first and stays if no custom or thumbnail image applies.
		DontalkTheme.setImage(this, h.profile, Global.chooseDefaultSmallThumbBackground(Global.Int(userIdx)));

		if (UserInfoManager.inst().isAvailableCustomProfile(this, userIdx)) {
			UserInfoManager.setCustomProfileImage(this, h.profile, userInfo.getCustomProfileKey());
			return;
		}

		String photoKey = userInfo.getDefaultSmallThumbnailPhotoKey(this);
		// A missing key or "no_thumbnail" keeps the placeholder.
		if (photoKey == null || "no_thumbnail".equals(photoKey))
			return;

		ImageFetcher.loadImageWithS3Key(h.profile, photoKey, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT, new ImageWorker.IDownloadDrawableCallback() {
			@Override
			public void onSuccess(BitmapDrawable d, boolean isFadein) {
				// Applies the image only if the row still shows this user.
				if (userIdx.equals(h.profileIdx))
					h.profile.setImageDrawable(d);
			}

			@Override
			public void onFailure(int failType) {
			}

			@Override
			public void onCacheHitFailed() {
			}
		});
	}

	/**
	 * 링크 미리보기 : 대화에 urlInfo 가 있으면 그것을, 없으면 글 속 첫 웹 주소를 LinkInfoParser 로 읽어 보여준다.
	 */
	void setLinkPreview(TalkViewHolder h, TalkInfo talk, String message) {
		String title = null;
		String domain = null;

		UrlInfo urlInfo = talk.getUrlInfo();
		if (urlInfo != null) {
			title = urlInfo.getTitle();
			domain = urlInfo.getDomain();
		} else {
			Matcher matcher = Patterns.WEB_URL.matcher(message);
			if (!matcher.find())
				return;

			String url = matcher.group();
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;

			LinkInfo linkInfo = mLinkInfos.get(url);
			if (linkInfo == null) {
				requestLinkInfo(url);
				return;
			}
			title = linkInfo.getTitle();
			domain = linkInfo.getDomain();
		}

		if (TextUtils.isEmpty(title))
			return;

		h.link.setVisibility(View.VISIBLE);
		h.link.setText(domain != null ? title + "\n" + domain : title);
	}

	/**
	 * Each URL is requested once; the system http.agent, or an empty string, is sent as the user
	 * agent. A null result, or one after close, is dropped.
	 */
	void requestLinkInfo(final String url) {
		if (mLinkRequests.contains(url))
			return;
		mLinkRequests.add(url);

		String userAgent = System.getProperty("http.agent");
		new LinkInfoParser(url, userAgent != null ? userAgent : "", new LinkInfoParser.IOnLinkInfoParserCallback() {
			@Override
			public void onResult(LinkInfo info) {
				if (info == null || mClosed)
					return;
				mLinkInfos.put(url, info);
				notifyListChanged();
			}
		}).start();
	}

	/**
	 * A failed sending talk is resent and a pending one ignored. Saved talks dispatch in order:
	 * pung, capsule, image or video, place, file, contact, vote; other types do nothing.
	 */
	void onTalkClicked(final TalkInfo talk, boolean sending) {
		if (sending) {
			if (talk.getFailed())
				resendTalk(talk);
			return;
		}

		String type = talk.getType();
		boolean image = "image".equals(type) || "video".equals(type);

		if (talk.getPung() > 0) {
			// A pung already opened with no count left cannot be opened again.
			if (talk.getPungclick() > 0 && ChatRoomsManager.inst(this).getPungExpireCount(talk) <= 0)
				return;
			Intent intent = new Intent(this, image ? PungMessageActivityForImage.class : PungMessageActivity.class);
			putTalkExtras(intent, talk);
			startActivityForResult(intent, REQUEST_PUNG);
		} else if (talk.getTimeCapsule() != null) {
			// 남이 보낸 캡슐은 도착 시각 (real 로 다시 온다) 전에는 열지 않는다.
			if (!"real".equals(talk.getTimeCapsule()) && !talk.getSender().equals(UserInfoManager.inst().getMyUserIdx())) {
				// The not-yet toast shows the capsule time formatted like setCapsule, or the raw
				// string if parsing fails.
				String when = talk.getTimeCapsule();
				try {
					SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
					in.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
					when = Utils.getDisplayDate(this, in.parse(when), Utils.DATE_STYLE_USER_SETTING_DATE_AND_TIME);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(this, getString(R.string.dontalk_capsule_not_yet, when), Toast.LENGTH_SHORT).show();
				return;
			}
			// Capsules sent by the current user, or already delivered, open straight away.
			Intent intent = new Intent(this, image ? CapsuleMessageActivityForImage.class : CapsuleMessageActivity.class);
			putTalkExtras(intent, talk);
			startActivity(intent);
		} else if (image) {
			showImageDetail(talk);
		} else if ("place".equals(type)) {
			showLocation(talk.getAddressLat(), talk.getAddressLng(), false);
		} else if ("file".equals(type)) {
			openFileTalk(talk.getFileInfo());
		} else if ("contact".equals(type)) {
			if (talk.getVCard() == null)
				return;
			Intent intent = new Intent(this, ContactDetailActivity.class);
			intent.putExtra(ContactDetailActivity.TAG_VCARD, talk.getVCard());
			intent.putExtra(ContactDetailActivity.TAG_VIEW_MODE, ContactDetailActivity.MESSAGE_MODE);
			startActivity(intent);
		} else if ("vote".equals(type)) {
			VoteMessageInfo voteInfo = talk.getVoteInfo();
			if (voteInfo == null)
				return;
			Intent intent = new Intent(this, VoteDetailActivity.class);
			intent.putExtra(VoteDetailActivity.VOTE_DETAIL_KEY_VOTE_IDX, voteInfo.getVoteIdx());
			intent.putExtra(VoteDetailActivity.VOTE_DETAIL_KEY_ROOM_IDX, mRoomIdx);
			startActivity(intent);
		}
	}

	/**
	 * 파일 : 이 폰에 있으면 열고, 기한이 지났으면 알리고, 아니면 파일함처럼 받아서 연다.
	 */
	void openFileTalk(final FileInfo fileInfo) {
		// A local copy opens immediately; an expired file shows a caution dialog; otherwise a
		// download starts, and it opens once finished. If a download for that file ID is already
		// running, nothing happens.
		if (fileInfo == null)
			return;

		String localPath = FileInfoManager.inst().getLocalPathData(this, fileInfo);
		if (localPath != null && new File(localPath).exists()) {
			FileInfoManager.inst().openFile(this, fileInfo);
		} else if (FileInfoManager.inst().isExpired(fileInfo)) {
			DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
			dialog.makeType5(getString(R.string.dontalk_content_expire_caution), null, null);
			dialog.show();
		} else if (FileInfoManager.inst().getFileBoxDownloader(fileInfo.getFileId()) == null) {
			// 받는 중에 다시 누르면 먼저 누른 것이 받은 뒤 연다
			FileInfoManager.inst().downloadFile(this, fileInfo);
			FileBoxDownloader downloader = FileInfoManager.inst().getFileBoxDownloader(fileInfo.getFileId());
			if (downloader != null) {
				downloader.addCallback(new FileDownloader.IOnFileDownLoaderCallback() {
					@Override
					public void onComplete(String path) {
						// 받은 경로는 이 콜백 뒤에 저장된다
						mListView.post(new Runnable() {
							@Override
							public void run() {
								// Skipped if the room has closed by the time the posted runnable
								// runs.
								if (!mClosed)
									FileInfoManager.inst().openFile(ChatRoomActivity.this, fileInfo);
							}
						});
					}

					@Override
					public void onProgress(float progress) {
					}

					@Override
					public void onError(int err) {
					}

					@Override
					public void onCancelled() {
					}
				});
			}
		}
	}

	/**
	 * 말풍선을 길게 누르면 : 글, 음성, 파일은 전달 (PostSendFriendSelectActivity), 글은 복사 (ChatRoomMessageDetailActivity 의 메뉴처럼)
	 */
	boolean showTalkMenu(final TalkInfo talk) {
		// Pung, capsule and types other than text, audio and file get no menu, and false lets the
		// long press pass. Forward sends a copy of the talk to the friend picker.
		String type = talk.getType();
		if (talk.getPung() > 0 || talk.getTimeCapsule() != null || !("text".equals(type) || "audio".equals(type) || "file".equals(type)))
			return false;

		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
		ArrayList<CustomAlertLayoutBodyItem> items = new ArrayList<CustomAlertLayoutBodyItem>();
		items.add(new CustomAlertLayoutBodyItem(getString(R.string.forward), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ArrayList<TalkInfo> talks = new ArrayList<TalkInfo>();
				talks.add(new TalkInfo(talk));
				Intent intent = new Intent(ChatRoomActivity.this, PostSendFriendSelectActivity.class);
				intent.putExtra(PostSendFriendSelectActivity.POST_SEND_ITEM_TALK_KEY, talks);
				startActivity(intent);
			}
		}));
		// 이모티콘만 있는 대화 (글이 이모티콘 이름) 는 복사하지 않는다
		if ("text".equals(type) && !TextUtils.isEmpty(talk.getMessage()) && !talk.getMessage().equals(talk.getSticon())
				&& !talk.getMessage().equals(talk.getAnicon())) {
			items.add(new CustomAlertLayoutBodyItem(getString(R.string.copy), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Copies the full message, not the truncated bubble text.
					Utils.setClipBoardString(ChatRoomActivity.this, talk.getMessage());
				}
			}));
		}
		dialog.makeType3(items);
		dialog.show();
		return true;
	}

	void putTalkExtras(Intent intent, TalkInfo talk) {
		// Room idx, ckey and sender together identify the talk for the detail screens.
		intent.putExtra("roomidx", mRoomIdx);
		intent.putExtra("ckey", talk.getCkey());
		intent.putExtra("sender", talk.getSender());
	}

	void showMessageDetail(TalkInfo talk) {
		Intent intent = new Intent(this, ChatRoomMessageDetailActivity.class);
		putTalkExtras(intent, talk);
		startActivity(intent);
	}

	void showImageDetail(final TalkInfo talk) {
		// Waits for the room's floating chats to load before opening the viewer; the progress bar
		// hides on the UI thread even when the room has closed.
		setProgressBarVisibility(View.VISIBLE);
		ChatRoomsManager.inst(this).loadFloatingChatsForRoomIdx(this, mRoomIdx, new ChatRoomsManager.OnFloatingChatsLoadListener() {
			@Override
			public void onfloatingDataLoaded(boolean success) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProgressBarVisibility(View.GONE);
						if (mClosed)
							return;

						Intent intent = new Intent(ChatRoomActivity.this, ImageDetailActivity.class);
						intent.putExtra("loadMode", ImageDetailActivity.IMAGE_LOAD_FROM_CHATROOM);
						intent.putExtra("roomidx", mRoomIdx);
						intent.putExtra("selectedRoomIdx", mRoomIdx);
						intent.putExtra("ckey", talk.getCkey());
						intent.putExtra("sender", talk.getSender());
						intent.putExtra("selectMode", ImageDetailActivity.IMAGE_VIDEO_MODE);
						TalkInfo last = ChatRoomsManager.inst(ChatRoomActivity.this).getLastChatForRoomIdx(mRoomIdx);
						if (last != null)
							intent.putExtra("lastIdxForCheck", last.getIdx());
						startActivity(intent);
					}
				});
			}
		});
	}

	void showProfilePopup(String userIdx) {
		// Group rooms open the group profile popup; 1:1 rooms also call setChatAvailable(false).
		if (userIdx == null || roominfo == null)
			return;

		MyProfilePopupFragment fragment = new MyProfilePopupFragment(userIdx);
		if (roominfo.isGroupRoom()) {
			fragment.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.GROUP_CHATROOM);
		} else {
			fragment.setChatAvailable(false);
			fragment.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.ONE_AND_ONE_CHATROOM);
		}

		hideAllMenu();
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack("popup").commit();
	}

	// ------------------------------------------------------------------------------------------
	// 초대, 나가기

	/**
	 * @param inviteType INVITE_TYPE_INVITE_ROOM : 이 그룹방에 초대, INVITE_TYPE_MAKE_ROOM : 지금 사용자들과 새 방
	 */
	public void showFriendSelectActivityForChatting(int inviteType) {
		// Current members are passed as shouldRemove so they cannot be picked again; maxCount
		// follows MAX_ROOM_USER_COUNT.
		mInviteType = inviteType;

		int maxCount = MAX_ROOM_USER_COUNT - Math.max(usersidx.size(), 1);

		Intent intent = new Intent(this, FriendSelectActivity.class);
		intent.putExtra("maxCount", maxCount);
		intent.putExtra("maxOverMessage", String.format(getString(R.string.dontalk_chatroom_max_count_caution), MAX_ROOM_USER_COUNT));
		intent.putExtra("shouldRemove", getChatRoomUsers());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_FRIEND_SELECT);
	}

	/**
	 * In invite mode, one "invite" talk with comma-joined idxs goes to this room. Otherwise the
	 * current members, the picks (without duplicates) and the current user form the members of a
	 * room that is fetched and then opened.
	 */
	void inviteUsers(ArrayList<String> selected) {
		if (selected == null || selected.size() == 0)
			return;

		if (mInviteType == INVITE_TYPE_INVITE_ROOM) {
			// 그룹방 초대 : 방에 invite 대화를 보낸다.
			TalkInfo talk = new TalkInfo();
			talk.setType("invite");
			talk.setUsers(Utils.arrayToString(selected, ","));
			sendTalk(talk);
			return;
		}

		// 1:1 방 : 지금 사용자와 고른 친구로 방을 연다.
		ArrayList<String> users = new ArrayList<String>(usersidx);
		for (String idx : selected) {
			if (!users.contains(idx))
				users.add(idx);
		}
		String myIdx = UserInfoManager.inst().getMyUserIdx();
		if (myIdx != null && !users.contains(myIdx))
			users.add(myIdx);

		setProgressBarVisibility(View.VISIBLE);
		ChatRoomsManager.inst(this).reqGetRoomInfoWithUsers(this, users, new ChatRoomsManager.OnRoomInfoLoadListener() {
			@Override
			public void onRoomInfoLoaded(RoomInfo roomInfo, boolean success) {
				setProgressBarVisibility(View.GONE);
				if (roomInfo == null) {
					Toast.makeText(ChatRoomActivity.this, getString(R.string.chats_room_nocreated), Toast.LENGTH_SHORT).show();
					return;
				}
				ChattingFragment.openRoomWithRoomInfo(ChatRoomActivity.this, roomInfo, null);
			}
		});
	}

	/**
	 * 방 나가기 (오른쪽 메뉴, 방 설정)
	 */
	public void clickRoomOut() {
		// Uses the application context because the result can arrive after this screen has
		// finished. On success it drops the room's text history, badge and notification, then
		// closes with a list reload.
		if (mRoomIdx == null)
			return;

		final Context context = getApplicationContext();
		final ArrayList<String> rooms = new ArrayList<String>();
		rooms.add(mRoomIdx);

		closeRightMenu(false);
		setProgressBarVisibility(View.VISIBLE);
		ChatRoomsManager.inst(context).reqGetOutOfRoomList(context, rooms, new Global.BoolBlock() {
			@Override
			public void onResult(boolean success) {
				setProgressBarVisibility(View.GONE);

				if (!success) {
					Toast.makeText(context, context.getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
					return;
				}

				ChatRoomsManager.inst(context).removeTextHistory(context, rooms);
				ChatRoomsManager.inst(context).updateUnreadCountBadge(context);
				MyNotificationManager.cancelMessageNotification(context, rooms.get(0));

				finish();
				onRoomClosed(true);
			}
		});
	}

	/**
	 * 서버가 방에서 나가게 했을 때 (DontalkService, outRoom). 방 목록을 다시 받아 이 방이 없어졌으면 닫는다.
	 */
	public void outChatRooms() {
		// After refetching the room list, the screen closes if its room is gone; otherwise a list
		// reload is broadcast.
		final Context context = getApplicationContext();
		ChatRoomsManager.inst(context).reqChatRooms(context, new Global.BoolBlock() {
			@Override
			public void onResult(boolean success) {
				if (mRoomIdx != null && ChatRoomsManager.inst(context).getRoomInfo(mRoomIdx) == null) {
					finish();
					onRoomClosed(true);
				} else {
					Global.postNoti(context, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_CHATTING_LIST_RELOAD);
				}
			}
		});
	}

	/**
	 * 방이 닫힐 때 (finish() 와 함께 부른다). 여러 번 불려도 된다.
	 *
	 * @param bRoomOut 방에서 나갔으면 true : 채팅 목록을 다시 읽게 한다.
	 */
	public void onRoomClosed(boolean bRoomOut) {
		// curChatRoom is cleared only if it still points here, since a newer instance may have
		// taken it. The reload broadcast is sent on every call that asks for it; the rest runs
		// once.
		ChatRoomsManager manager = ChatRoomsManager.inst(getApplicationContext());
		if (manager.curChatRoom == this)
			manager.curChatRoom = null;

		if (bRoomOut)
			Global.postNoti(getApplicationContext(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_CHATTING_LIST_RELOAD);

		if (mClosed)
			return;
		mClosed = true;

		if (mMediaController != null)
			mMediaController.stopMediaMessage();

		if (roominfo != null)
			roominfo.deleteObserver(mRoomInfoObserver);

		// Stops observing every pending talk so they no longer call back into this screen.
		for (TalkInfo talk : mMySendingTalks) {
			talk.deleteObserver(mTalkObserver);
		}

		if (mReceiver != null) {
			try {
				// Exceptions from unregistering are caught and printed.
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mReceiver = null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Requests for media, map, contacts and files send talks only on RESULT_OK with the needed
		// data. Pung reloads regardless of the result, because its view count may have changed.
		// Emoticon changes reset to the first tab.
		switch (requestCode) {
		case REQUEST_ROOM_SETTINGS:
			if (resultCode == RESULT_ROOM_SETTINGS_ROOM_OUT) {
				clickRoomOut();
			} else if (resultCode == RESULT_ROOM_SETTINGS_BACKGROUND) {
				setBackground();
			}
			break;

		case REQUEST_FRIEND_SELECT:
			if (resultCode == Activity.RESULT_OK && data != null)
				inviteUsers(data.getStringArrayListExtra(FriendSelectActivity.SELECT_USERS));
			break;

		case REQUEST_MAP:
			if (resultCode == Activity.RESULT_OK && data != null)
				sendPlaceMessage(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0), data.getStringExtra("address"));
			break;

		case REQUEST_CAPSULE_TIME:
			if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("date") != null)
				setCapsule(data.getStringExtra("date"));
			break;

		case REQUEST_PUNG:
			chatListReload(false, true);
			break;

		case REQUEST_ALBUM:
			if (resultCode == Activity.RESULT_OK && data != null && data.getSerializableExtra("multiPhotoInfoList") != null) {
				ArrayList<String> paths = new ArrayList<String>();
				// The picked photos are turned into file paths and sent in the order the list
				// gives.
				for (MultiPhotoSelectModel photo : (ArrayList<MultiPhotoSelectModel>) data.getSerializableExtra("multiPhotoInfoList"))
					paths.add(photo.getPath());
				sendMedia(false, paths.toArray(new String[paths.size()]));
			}
			break;

		case REQUEST_CAMERA:
			if (resultCode == Activity.RESULT_OK)
				sendMedia(false, MyProfilePopupFragment.CAMERAPATH);
			break;

		case REQUEST_VIDEO:
			if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("path") != null)
				sendMedia(true, data.getStringExtra("path"));
			break;

		case REQUEST_FILE:
			if (resultCode == Activity.RESULT_OK && data != null && data.getSerializableExtra("fileInfo") != null)
				sendFileBoxFile((FileInfo) data.getSerializableExtra("fileInfo"));
			break;

		case REQUEST_CONTACT_PICK:
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
				showContactPreview(data.getData());
			break;

		case REQUEST_CONTACT:
			if (resultCode == Activity.RESULT_OK && data != null)
				sendContactMessage(data.getStringExtra("name"), data.getStringExtra("number"), data.getStringExtra("vcard"));
			break;

		case REQUEST_EMOTICON_SETTING:
			if (resultCode == EmoticonSettingActivity.EMOTICON_SETTING_RESULT_RESORTED
					|| resultCode == EmoticonSettingActivity.EMOTICON_SETTING_RESULT_DELETED) {
				mEmoticonPackageIndex = 0;
				updateEmoticonList();
			}
			break;
		}
	}
}

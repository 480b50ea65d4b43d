/*
 * Runs the app's main screen after login: a three-page pager holding friends, chats and "more"
 * fragments, a title bar whose buttons change with the page, and a tab indicator that follows the
 * pager as it scrolls. onResume drives a startup sequence. It covers login or sign-up, nickname
 * entry, the recommend web view, the tutorial, connecting and contact sync, the battery-save
 * notice and the offer to restore backed-up chats. Each step is picked from boolean fields that
 * onActivityResult sets from the result of the screen shown before. A receiver registered in
 * onCreate refreshes the fragments and badges on broadcasts from the service and the request
 * layer. External shares and URL-scheme links arrive as intent extras and become a list of
 * TalkInfo items passed to PostSendFriendSelectActivity. The selected page is kept under
 * "main_position" in the default shared preferences, so it is restored on create and on each new
 * intent.
 */
package com.melrevik.dontalk2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.authentication.DontalkChatNameEditActivity;
import com.melrevik.dontalk2.authentication.DontalkSignUpActivity;
import com.melrevik.dontalk2.backup.MessageBackupRestoreActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.BackupAPIResponseData;
import com.melrevik.dontalk2.domains.MoreInfo;
import com.melrevik.dontalk2.fragments.ChatroomBackgroundConfirmFragment;
import com.melrevik.dontalk2.fragments.ChattingFragment;
import com.melrevik.dontalk2.fragments.FriendsFragment;
import com.melrevik.dontalk2.fragments.FriendsListUtils;
import com.melrevik.dontalk2.fragments.MoreFragment;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.infomanage.ManageContact;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.ChattingPopupMenuFragment;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.CustomViewPager;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main tabbed activity; most of its flow comes from flags written in onActivityResult and read on
 * the next onResume, so the order of those two callbacks matters.
 */
public class MainMenuActivity extends BaseActivity {
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Set true in onDestroy; the asynchronous callbacks below check it and return early so they do
	 * not touch views of a destroyed activity.
	 */
	private boolean mDestroyed = false;
	
	/**
	 * Page indexes used by MainViewsAdapter.getItem, the tab click handlers and the getXFragment
	 * helpers; they must stay 0, 1 and 2 because getCount returns 3.
	 */
	public final static int MAIN_PAGE_FRIENDS = 0;
	public final static int MAIN_PAGE_CHATS = 1;
	public final static int MAIN_PAGE_MORE = 2;
	/**
	 * Accepted values of the "moveToTab" intent extra; checkPageIntent maps them to the page
	 * indexes above.
	 */
	public final static String FRIEND_TAP ="friendsTab";
	public final static String CHAT_TAP ="chatsTab";
	public final static String MORE_TAP ="moreTab";
	
	/**
	 * Upper bound for displayed counts: the friend and chat tab badges are clamped to 999, and the
	 * friend total in the title subtext shows "999+" above it.
	 */
	public final static int MAX_BADGE_COUNT = 999;
	
	/**
	 * When false and mRecommendURL is set, onResume opens the recommend web view instead of
	 * connecting; onActivityResult cases 1300, 1303 and 1305 write it.
	 */
	private boolean bRecommendViewComplete = true;
	private String mRecommendURL = null;
	/**
	 * Read only when not logged in: true sends onResume to the nickname edit screen instead of the
	 * sign-up screen.
	 */
	private boolean bProfileEdit = false;
	/**
	 * When true, showLoginViewController adds the "dontalk_login" extra to the sign-up intent.
	 */
	private boolean bMoveDontalkLogin = false;
	/**
	 * Taken from the "synchNow" result extra; synchContact runs the first contact sync only when
	 * this is true and the recommend step is complete.
	 */
	private boolean bSynchNow = false;

	/**
	 * Makes connect perform the certificate sign-in and the more-menu check only once; it is reset
	 * to false when sign-in fails so a later call tries again.
	 */
	private boolean mIsSignInWithCerti = false;
	
	private MainViewsAdapter mAdapter;


	/**
	 * Title bar controls; invalidatePageChanged sets which of them are visible for the current
	 * page, and their click handlers act only on certain pages.
	 */
	private View mTitleMenu;
	private View mTitleAdd;
	private View mTitleInvite;
	private TextView mTitleAddBadge;
	private View mTitleSettings;
	private TextView mTitleText;
	private TextView mTitleSubText;

	/**
	 * Tab containers, icons and badge labels; the icons swap between "_on" and "_off" theme images
	 * as the page changes.
	 */
	private View mTabFriends;
	private View mTabFriendsIcon;
	private TextView mTabFriendsBadge;
	private View mTabChats;
	private View mTabChatsIcon;
	private TextView mTabChatsBadge;
	private View mTabMore;
	private View mTabMoreIcon;
	private TextView mTabMoreBadge;

	/**
	 * Underline for the selected tab; initIndicator sets its width and left margin and
	 * moveIndicator slides it with a translate animation.
	 */
	private View mIndicatorView;
	private View mProgressBar;
	
	private CustomViewPager mViewPager;
	/**
	 * Non-null while the chat room popup fragment is shown; showChattingRoomsMenu returns it
	 * instead of opening a second popup, and its onFinish callback clears it.
	 */
	ChattingPopupMenuFragment chattingPopup;
    
    /**
     * Static so code outside this instance can set it; the next onResume while logged in switches
     * to the chats page, refreshes the room list and clears the flag.
     */
    public static Boolean shouldMoveToChattingFragment = false;
    
    /**
     * Stops repeated onResume calls from stacking a second battery-save dialog while the first is
     * still open.
     */
    boolean mIsSamsungBatterySavePopupShow = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    Handler mHander = new Handler();
    
    /**
     * Intent extra keys for incoming shares; checkExternalSharing and the checkShouldSendX methods
     * look these keys up, several of them through the same literal strings.
     */
    public static final String MAIN_INTENT_KEY_URL_SCHEME = "urlScheme";
    public static final String MAIN_INTENT_KEY_EXTERNAL_IMAGE_SHARE = "imageForExternalShare";
    public static final String MAIN_INTENT_KEY_EXTERNAL_TEXT_SHARE = "textForExternalShare";
    public static final String MAIN_INTENT_KEY_EXTERNAL_VIDEO_SHARE = "videoForExternalShare";
    public static final String MAIN_INTENT_KEY_EXTERNAL_FILE_SHARE = "fileForExternalShare";
    public static final String MAIN_INTENT_KEY_POST_SEND_ITEM = "postSendItem";
    
    /**
     * Values of the "action" query parameter in a URL scheme; both scheme parsers compare against
     * them to pick the TalkInfo type.
     */
    static final String SCHEME_TYPE_MESSAGE = "SendMessage";
    static final String SCHEME_TYPE_IMAGE = "SendImage";
    static final String SCHEME_TYPE_COMBINATION = "SendCombination";
    static final String SCHEME_TYPE_EXPANDCOMBINATION = "SendExpandCombination";
	static final String SCHEME_TYPE_PRODUCT= "SendProduct";

	/**
	 * Passes 0 to the BaseActivity constructor.
	 */
	public MainMenuActivity() {
		super(0);
	}
    
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		((MyApplication)getApplication()).startCrashReport(this);

        // Dispatches on the broadcast action; each branch refreshes only the fragments that are
        // currently instantiated, since the getters return null otherwise.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();
                // An intent without an action cannot match any branch, so it is ignored.
                if (act == null) return;
                
                if(act.equals(DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT)) {
                	if ( getChattingFragment() != null )
                		getChattingFragment().updateRooms();
                	updateChattingNoReadCount();
                } else if(act.equals(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD)) {
                	if ( getFriendsFragment()!= null )
                		getFriendsFragment().friendsReload();
					
					if ( getChattingFragment() != null ) {
						getChattingFragment().updateRooms();
					}
					
					if ( getMoreFragment() != null ) {
						getMoreFragment().updateMyProfile();
					}
					
					updateFriendsCount();
                } else if (act.equals(DontalkService.DONTALK_INTENT_FROM_REQUESTMANAGER_PLEASE_RELOGIN)) {
                	// SINGLE_TOP reuses the re-login alert if it is already on top, so repeated
                	// broadcasts do not stack copies of it.
                	Intent i = new Intent(context, DontalkReLoginAlertActivity.class);
                	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                	startActivity(i);
                } else if (act.equals(DontalkService.DONTALK_INTENT_FROM_REQUESTMANAGER_FORCE_UPDATE)) {
                	Intent i = new Intent(context, CustomConfirmActivity.class);
                	
                	i.putExtra("title", context.getString(R.string.chatting_popup_view_alarm));
                	i.putExtra("message", context.getString(R.string.dontalk_compulsion_update));
                	
                	// Uses the market URL stored by UserInfoManager and falls back to this
                	// package's store page when none is stored; "cancelable" false asks the
                	// confirm screen not to allow dismissal.
                	String marketUrl = UserInfoManager.inst().getMarketUrl();
                	if(marketUrl==null)
                		marketUrl = "market://details?id=com.melrevik.dontalk2";
                	
                	i.putExtra("actionUrl", marketUrl);
                	i.putExtra("cancelable", false);
                	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                	// Any failure to start the confirm screen is swallowed so the broadcast
                	// handler does not crash.
                	try{ startActivity(i); } catch(Exception e) { }
                } else if (act.equals(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_CHATTING_LIST_RELOAD)) {
					if ( getChattingFragment() != null ) {
						getChattingFragment().updateRooms();
					}
					
                	updateChattingNoReadCount();
                } else if (act.equals(DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_UPDATE_ROOMLIST)) {
					if ( getChattingFragment() != null ) {
						getChattingFragment().updateRooms();
					}
                } else if(act.equals(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_RECOMMEND_FRIEND_RELOAD)) {
                	updateFriendAddBadgeCount();
                }
            }
        };
        // Filter over all seven actions handled above; the package name is added as a category,
        // and an intent matches only if every category it carries is in the filter.
        IntentFilter intentFilter =
                new IntentFilter(DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT);
        intentFilter.addAction(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
        intentFilter.addAction(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_CHATTING_LIST_RELOAD);
        intentFilter.addAction(DontalkService.DONTALK_INTENT_FROM_REQUESTMANAGER_PLEASE_RELOGIN);
        intentFilter.addAction(DontalkService.DONTALK_INTENT_FROM_REQUESTMANAGER_FORCE_UPDATE);
        intentFilter.addAction(DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_UPDATE_ROOMLIST);
        intentFilter.addAction(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_RECOMMEND_FRIEND_RELOAD);
        intentFilter.addCategory(getPackageName());
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mBroadcastReceiver, intentFilter);
        }
        
        // An "exit" extra ends the activity before any view is built; the early return means
        // initActivityView never runs for this instance.
        Intent startIntent = getIntent();
		if(startIntent.getBooleanExtra("exit", false)) {
			exitApp();
			MyApplication.mainActivityFinished(this);
			return;	
		}
		
		// When not in the logged-in state, settings and the stored user data are reloaded from
		// storage before the views that read them are created.
		if ( UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin ) {
			ManageSetting.inst().loadSetting(this);
			UserInfoManager.inst().loadMyUserInfo(this);
			UserInfoManager.inst().loadUsersInfo(this);
		}

		// The image fetcher is created once with the application context so it does not hold this
		// activity.
		if ( ImageFetcher.getInstance() == null ) {
			ImageFetcher.createInstance( getApplicationContext() );
		}
	
		initActivityView();
		
		// The return value only matters in onNewIntent; here the call is made for its file-box
		// side effect.
		checkIntent( startIntent );
	
		ManageSetting.inst().updateServerTime(this, null);
		mDestroyed = false;
		
		// Clears the global notice-shown flag each time the main screen is created.
		Global.sNoticeShown = false;
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		initIndicator();
		if(mViewPager!=null)
			moveIndicator(mViewPager.getCurrentItem(), 0f);
		
		if ( chattingPopup != null ) {
			chattingPopup.popbackStack(null);
		} else if ( mViewPager != null ) {
			Handler handler = new Handler();
			handler.post( new Runnable() {
				@Override
				public void run() {
					int targetIndex = mViewPager.getCurrentItem();
			        mViewPager.setCurrentItem(targetIndex);
			        mViewPager.invalidate();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mViewPager!=null)
			moveIndicator(mViewPager.getCurrentItem(), 0f);
		
		checkPageIntent();
		Global.hideSoftKeyboard(this);
		
		updateFriendsCount();
		updateChattingNoReadCount();
        updateFriendAddBadgeCount();
		
		// While the lock screen is shown, only the indicator, page intent and badges are
		// refreshed.
		if ( MyApplication.lockShown ) {
			return;
		}
		
		if (UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin) {
			if (shouldMoveToChattingFragment) {
				shouldMoveToChattingFragment = false;
				if ( getChattingFragment() != null )
					getChattingFragment().updateRooms();
				// Moves straight to page 1, the chats page.
				mViewPager.setCurrentItem(1);
			}
			
			
			// An incoming share or pending notice takes priority; the rest of the startup steps
			// wait for a later resume.
			if (checkExternalSharing().booleanValue()) return;
			
            // An empty or missing username means the profile is unfinished, so the nickname screen
            // is shown instead of connecting.
            if (UserInfoManager.inst().getMyUserInfo().getUsername() != null && UserInfoManager.inst().getMyUserInfo().getUsername().length() != 0) {
            	
                // The tutorial flag is written before the tutorial starts, so it is shown at most
                // once even if the user leaves it early; its result code 1306 makes
                // onActivityResult recompute the indicator.
                if (!getSharedPreferences("dontalk", MODE_PRIVATE).getBoolean("tutorial_pref_key", false)) {
                	getSharedPreferences("dontalk", MODE_PRIVATE).edit().putBoolean("tutorial_pref_key", true).commit();
                	Intent intent = new Intent(this, TutorialActivity.class);
                	startActivityForResult(intent, 1306);
                }
            	
                // A recommend URL returned from the nickname screen is shown first; its result
                // (1305) marks the step complete so the next resume connects and syncs.
                if (!bRecommendViewComplete && mRecommendURL != null) {
                	showDontalkRecommandUrlView(mRecommendURL);
                } else { 
                    connectForChatList();
                    synchContact();
                    bRecommendViewComplete = true;
                }
            } else {
                this.showDontalkChatNameEditView();
            }
            
            // Auto sync reruns when more than AUTHO_SYNC_TERM ms passed since "lastAutoSyncTime":
            // stored 1,000,000 and now 4,700,000 gives 3,700,000 > 3,600,000, so it syncs. A
            // missing key defaults to now, so the difference is about zero and no sync runs.
            if(ManageSetting.inst().getFirendAutoSyncFlag(getApplicationContext())) {
            	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	long defSyncTime = preferences.getLong("lastAutoSyncTime", System.currentTimeMillis());
            	
            	if(System.currentTimeMillis()-defSyncTime > AUTHO_SYNC_TERM) { 
                	ManageContact.inst().syncContact(getApplicationContext(), null, new Global.BoolBlock() {
        				@Override
        				public void onResult(boolean success) {
        					if(success) {
        						updateFriendAddBadgeCount();
        					}
        				}
        			});
            	}
            }
            
                // A negative flag means the battery-save notice was never handled. Samsung devices
                // on API 23 or later get the dialog, with the maker name compared
                // case-insensitively. Every other device sets the flag to 1 at once, and it is
                // also set to 1 when the dialog's button is tapped.
                if (ManageSetting.inst().getFirstSamsungBatterySaveFlag(this) < 0 && !mIsSamsungBatterySavePopupShow) {
                    boolean bSamsung = "Samsung".toLowerCase().equals(Build.MANUFACTURER.toLowerCase());
                    if (bSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mIsSamsungBatterySavePopupShow = true;
                        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
                        dialog.makeType5(getString(R.string.battery_save_noti_popup), null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                            @Override
                            public void onClick(View v) {
                                if( dialog != null)
                                    dialog.dismiss();
                                mIsSamsungBatterySavePopupShow = false;
                                ManageSetting.inst().setFirstSamsungBatterySaveFlag(MainMenuActivity.this, 1);
                                Intent intent = new Intent(MainMenuActivity.this, DontalkWebViewActivity.class);
                                intent.putExtra("dontalk_webview_mode", 14);
                                intent.putExtra("dontalk_webview_notice_open_type", "batterySave");
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                    } else {
                        ManageSetting.inst().setFirstSamsungBatterySaveFlag(MainMenuActivity.this, 1);
                    }
                }
                
                // Offer to restore backed-up chats once, for main accounts of id type 1 or 3
                if(!isSubAccount()) {
                    // The restore offer waits until the battery-save flag is positive, so on a
                    // Samsung device it does not start until the battery dialog has been confirmed
                    // on an earlier resume.
                    if (ManageSetting.inst().getFirstSamsungBatterySaveFlag(this) > 0) {
                        UserInfo myUserInfo = UserInfoManager.inst().getMyUserInfo();
                        if (myUserInfo.getIdType() == 1 ||
                                myUserInfo.getIdType() == 3) {
                            // A negative flag means no restore was tried. It is set to 1 before
                            // any request, and set to 0 when the room fetch fails. 0 is not
                            // negative, so a failed fetch also ends later attempts.
                            if (ManageSetting.inst().getFirstAutoRestoreTryFlag(this) < 0) {
                                ChatRoomsManager manager = ChatRoomsManager.inst(this);
                                ArrayList<RoomInfo> roomsInfo = manager.getRoomsInfo();
                                // If rooms are already loaded the backup check runs at once;
                                // otherwise the rooms are fetched first behind the progress bar,
                                // and the backup check runs only if that fetch succeeds.
                                if(roomsInfo != null && roomsInfo.size() > 0) {
                                    ManageSetting.inst().setFirstAutoRestoreTryFlag(this, 1);
                                    processAutoRestore();
                                } else {
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    ManageSetting.inst().setFirstAutoRestoreTryFlag(this, 1);
                                    manager.reqChatRooms(this, new Global.BoolBlock() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The fetch can finish after the activity is
                                            // destroyed, so views are not touched then.
                                            if (mDestroyed) return;
                                            mProgressBar.setVisibility(View.GONE);
                                            if (success) {
                                                ManageSetting.inst().setFirstAutoRestoreTryFlag(MainMenuActivity.this, 1);
                                                processAutoRestore();
                                            } else {
                                                ManageSetting.inst().setFirstAutoRestoreTryFlag(MainMenuActivity.this, 0);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
		} else {
			// Not logged in: bProfileEdit, set by a sign-up result, chooses between the nickname
			// screen and the sign-up screen.
			if ( bProfileEdit ) {
				showDontalkChatNameEditView();
			} else {
				showLoginViewController();
			}
		}
	}
	
    /**
     * Moves to the tab named by the "moveToTab" extra and saves it as the page to restore; the
     * extra is removed afterwards so later resumes do not move the pager again. An unrecognized
     * name leaves moveToPageValue at -1, and that value is what gets saved and passed to the
     * pager.
     */
    private void checkPageIntent() {
    	if(getIntent()!=null) {
	    	String shouldMoveToPage = getIntent().getStringExtra("moveToTab");
	    	if(shouldMoveToPage ==null || shouldMoveToPage.isEmpty())
				return;
	    	
			int moveToPageValue = -1;
	    	if(FRIEND_TAP.equals(shouldMoveToPage)) {
	    		moveToPageValue = 0;
			} else if(CHAT_TAP.equals(shouldMoveToPage)) {
				moveToPageValue = 1;
			} else if(MORE_TAP.equals(shouldMoveToPage)) {
				moveToPageValue = 2;
			}
	    	
	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    	SharedPreferences.Editor e = preferences.edit();
			e.putInt("main_position", moveToPageValue);
			e.commit();
	    	
			if(mViewPager!=null){
				mViewPager.setCurrentItem(moveToPageValue);
			}
	    	
	    	getIntent().removeExtra("moveToTab");
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		releasePagerScroll();

		if ( resultCode != RESULT_OK ) {
			return;
		}
 			
		switch ( requestCode ) {
		// Result of the sign-up screen (showLoginViewController). "profile_edit" routes the next
		// resume to the nickname screen and holds back the connect step.
		case 1300:
			if ( data != null ) {
				bSynchNow = data.getBooleanExtra("synchNow", false);
				if (data != null && data.getBooleanExtra("profile_edit", false) ) {
		       		bProfileEdit = true;
		       		bRecommendViewComplete = false;
		       	} else {
		       		bProfileEdit = false;
		       		bRecommendViewComplete = true;
		       	}
			}
			break;	
		// Result of the nickname screen. Checked in this order: "exit" finishes the activity,
		// "dontalk_login" marks the next sign-up as a login, and a "recommendURL" is kept for the
		// recommend view. Otherwise the recommend step counts as complete.
		case 1303:
			if ( data != null ) {
				MainMenuActivity.this.bSynchNow = data.getBooleanExtra("synchNow", false);
				if ( data.getBooleanExtra("exit", false ) ) {
					finish();
				} else if ( data.getBooleanExtra("dontalk_login", false ) ) {
					bProfileEdit = false;
					bMoveDontalkLogin = true;
		       	} else if(data.getStringExtra("recommendURL") != null) {
		       		mRecommendURL = data.getStringExtra("recommendURL");
		       		bRecommendViewComplete = false;
		       	} else {
		       		bRecommendViewComplete = true;
		       	}
			} 
			break;
		// Opens the nickname screen when the returned data asks for a profile edit.
		case 1304:
			if ( data != null && data.getBooleanExtra("profile_edit", false) ) {
				showDontalkChatNameEditView();
			}
			break;
		// Result of the recommend web view: the URL is dropped and the step marked complete, so
		// the next resume connects and syncs.
		case 1305:
			mRecommendURL = null;
			bRecommendViewComplete = true;
			break;
		// Result of the friend picker from showFriendSelectActivityForChatting. The list is copied
		// before the user's own idx is appended, and the room request is posted to the handler so
		// it runs after this callback returns.
		case 1313:
			ArrayList<String> users = data.getStringArrayListExtra( "users" );
			if ( users != null ) {
				users = new ArrayList<String>(users);
				users.add( UserInfoManager.inst().getMyUserInfo().useridx() );
				final ArrayList<String> fusers = users;
				mHander.post(new Runnable() {
					public void run() {
					reqGetRoomInfoWithUsers( MainMenuActivity.this, fusers );
					}
				});
			}
			break;
		// The returned content URI goes to the crop screen in CUSTOM mode, used here for the chat
		// room background.
		case 1335:
			moveToCropFragment( data.getData(), CropImageView.EDIT_MODE.CUSTOM );
			break;
		// The camera writes to the fixed path ProfileSlidingActivity.CAMERAPATH; if no file
		// appears there, an alert is shown instead of the crop screen.
		case 1338:
			File cameraFile = new File( ProfileSlidingActivity.CAMERAPATH );
			if ( cameraFile.exists() ) {
				moveToCropFragment( Uri.fromFile(cameraFile), CropImageView.EDIT_MODE.CUSTOM );
			} else {
				DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog( MainMenuActivity.this );
				dialog.makeType5(getString(R.string.cannot_load_file), null, null);
				dialog.show();
			}
			break; 
		// Result of the room title editor opened by setRoomPopup's "edit" action; the room list is
		// redrawn to show the new title.
		case 1720:
			updateChatRoomsList();
			break;
		// Result of the tutorial: the indicator is recomputed since its layout may have changed
		// while the tutorial covered the screen.
		case 1306:
			initIndicator();
			break;
		}
	}
		
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		if(intent.getBooleanExtra("exit", false)) {
			exitApp();
		} else {
		
			if ( checkIntent( intent ) ) return;
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int position = preferences.getInt("main_position", 0);
		   mViewPager.setCurrentItem(position, false);
		   invalidatePageChanged();
		   
		   ChatRoomsManager manager = ChatRoomsManager.inst( getApplicationContext() );
		   if ( manager.curChatRoom != null ) {
				Intent intentChatRoom = new Intent(this, ChatRoomActivity.class);
				intentChatRoom.putExtra("mayLockScreen", false);
				intentChatRoom.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentChatRoom);
		   }
		}
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		
		if ( recommendFriendCountTask != null ) {
			recommendFriendCountTask.cancel(true);
		}
		recommendFriendCountTask = null;
		
		if ( mBroadcastReceiver != null ) {
            unregisterReceiver(mBroadcastReceiver);
		}
		
		DontalkTheme.clearProfileDefaultImageHash();
		
		ImageFetcher.clearMemoryCache();
		
		View decorView = getWindow().getDecorView();
		Utils.recursiveRecycle(decorView);

		mDestroyed = true;
		mAdapter = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if ( isFinishing() ) {
			if ( mViewPager != null ) mViewPager.setAdapter(null);
			mAdapter = null;
		}
	}
		
	/**
	 * Sends the whole task to the background before finishing this activity.
	 */
	public void exitApp() {
	    moveTaskToBack(true);
		finish();	
	}
	
	/**
	 * The file-box action opens the file box and returns false. For any other intent the result is
	 * true only when a "roomidx" extra is present, which tells onNewIntent to skip restoring the
	 * page.
	 */
	private boolean checkIntent( Intent intent ) {
		if ( DontalkService.DONTALK_INTENT_ACTION_OPEN_FILE_BOX.equals(intent.getAction()) ) {
			Intent filebox = new Intent( this, DontalkFileBoxActivity.class );
			filebox.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
			startActivity(filebox);
			return false;
		}
		return intent.getStringExtra("roomidx") != null;
	}
	
	/**
	 * Shown only from synchContact once the first auto-sync has been done. The latest version is
	 * saved under "last_version_update_popup" as soon as the dialog appears, whichever button the
	 * user picks.
	 */
	private void checkVersionUpdatePopup() {
	   	if ( UserInfoManager.inst().isUpdatePopupNeeded( getApplicationContext() ) ) {
			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog( this );
			dialog.makeType6(getString(R.string.update_recent_version_iphone), null, 
					getString(R.string.not_now_iphone), getString(R.string.update_now)
					,new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
					
					@Override
					public void onClick(View v) {
						if ( dialog != null ) {
							dialog.dismiss();
						}
						String marketUrl = UserInfoManager.inst().getMarketUrl();
						if(marketUrl==null)
							marketUrl = "market://details?id=com.melrevik.dontalk2";
						
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( marketUrl));
						try {
							startActivity(i);
						} catch (Exception e) {}
					}
				});
			dialog.show();
			int lastestVersion = UserInfoManager.inst().getLatestVersion();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("last_version_update_popup", lastestVersion).commit();
		}
	}

	/**
	 * Binds all views, builds the pager with its listeners, and restores the saved page.
	 * invalidatePageChanged and initIndicator run after setCurrentItem so the title and indicator
	 * match the restored page.
	 */
	public void initActivityView() {
		setContentView( R.layout.dontalk_main_activity );
		mIndicatorView = findViewById( R.id.v_dontalk_main_activity_indicator );
		
		mProgressBar = findViewById(R.id.custom_progressbar);
		mTitleText = (TextView) findViewById( R.id.tv_dontalk_main_activity_title_text );
		mTitleSubText = (TextView) findViewById( R.id.tv_dontalk_main_activity_title_subtext );
		mTitleMenu = findViewById( R.id.v_dontalk_main_activity_title_menu );
		mTitleAdd = findViewById(R.id.v_dontalk_main_activity_title_add);
		mTitleInvite = findViewById(R.id.v_dontalk_main_activity_title_friend_invite);
	    mTitleAddBadge = (TextView)findViewById(R.id.tv_dontalk_main_activity_title_add_badge);
		mTitleSettings = findViewById(R.id.v_dontalk_main_activity_title_settings);

		mTabFriends = findViewById( R.id.ll_dontalk_main_activity_tab_friends );
		mTabFriendsIcon = findViewById( R.id.v_dontalk_main_activity_tab_friends_icon );
		mTabFriendsBadge = (TextView) findViewById( R.id.tv_dontalk_main_activity_tab_friends_badge );
		mTabChats = findViewById( R.id.ll_dontalk_main_activity_tab_chats );
		mTabChatsIcon = findViewById( R.id.v_dontalk_main_activity_tab_chats_icon );
		mTabChatsBadge = (TextView) findViewById( R.id.tv_dontalk_main_activity_tab_chats_badge );
		mTabMore = findViewById( R.id.ll_dontalk_main_activity_tab_more );
		mTabMoreIcon = findViewById( R.id.v_dontalk_main_activity_tab_more_icon );
		mTabMoreBadge = (TextView) findViewById( R.id.tv_dontalk_main_activity_tab_more_badge );

		DontalkTheme.setBackground(this, mTabFriendsIcon, "com_ic_tab1_on");
		DontalkTheme.setBackground(this, mTabChatsIcon, "com_ic_tab2_off");
		DontalkTheme.setBackground(this, mTabMoreIcon, "com_ic_tab3_off");
		
		mCircleProgressBarLayout = findViewById(R.id.custom_progressbar2);
		
		mViewPager = (CustomViewPager) findViewById(R.id.vp_dontalk_main_activity_viewpager);
		// With three pages and a limit of 3, every page stays instantiated once created, so the
		// getXFragment helpers can reach pages that are off screen.
		mViewPager.setOffscreenPageLimit(3);

		
		mAdapter = new MainViewsAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setPageMargin(Global.getPixels(this, 6));
		mViewPager.setPageMarginDrawable(R.drawable.dontalk_main_pager_margin);
		
		// Three callbacks: scrolling moves the indicator by the fractional offset, the idle state
		// snaps it to the current page and hides the keyboard, and a selection saves the page and
		// refreshes the title bar.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is the pager's idle state, reached when a drag or settle finishes.
				if(state==0) {
					moveIndicator(mViewPager.getCurrentItem(), 0f);
					Global.hideSoftKeyboard(MainMenuActivity.this);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				moveIndicator(position, positionOffset);
			}

			@Override
			public void onPageSelected(final int position) {
				// The synchronous commit of the selected page runs on a background thread so page
				// changes do not block the UI thread.
				new AsyncTask<Void,Void,Void>()
				{
					@Override
					protected Void doInBackground(Void... params) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor e = preferences.edit();
						e.putInt("main_position", position);
						e.commit();
						return null;
					}				
				}.execute();
				
				invalidatePageChanged();
			}
		});
		
		// The page is restored without animation, defaulting to 0 (friends) when nothing is saved.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int position = preferences.getInt("main_position", 0);
		mViewPager.setCurrentItem(position,false);
		invalidatePageChanged();
		
		initIndicator();

		// Tapping an inactive tab moves to its page with animation; tapping the active tab scrolls
		// that page's list to the top instead.
		mTabFriends.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( mViewPager != null ) {
					if ( mViewPager.getCurrentItem() != MAIN_PAGE_FRIENDS ) {
						mViewPager.setCurrentItem( MAIN_PAGE_FRIENDS, true );
					} else {
						FriendsFragment friends = getFriendsFragment();
						if ( friends != null ) {
							friends.scrollTop();
						}
					}
				}
			}
		} );

		mTabChats.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( mViewPager != null ) {
					if ( mViewPager.getCurrentItem() != MAIN_PAGE_CHATS ) {
						mViewPager.setCurrentItem( MAIN_PAGE_CHATS, true );
					} else {
						ChattingFragment chatting = getChattingFragment();
						if ( chatting != null ) {
							chatting.scrollTop();
						}
					}
				}
			}
		} );

		mTabMore.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( mViewPager != null ) {
					if ( mViewPager.getCurrentItem() != MAIN_PAGE_MORE ) {
						mViewPager.setCurrentItem( MAIN_PAGE_MORE, true );
					} else {
						MoreFragment more = getMoreFragment();
						if ( more != null ) {
							more.scrollTop();
						}
					}
				}
			}
		} );
		
		// Global.canClick gates repeated taps. On the friends page this opens friend editing, on
		// the chats page chat editing, and on the more page it does nothing; each action also
		// sends a named click event.
		mTitleMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( !Global.canClick() ) return;
				
				int pos = mViewPager.getCurrentItem();
				if ( pos == 0 ) {
					((MyApplication)getApplication()).sendClickEvent("친구목록_친구편집");
					Intent i = new Intent(MainMenuActivity.this, FriendEditActivity.class);
					startActivity(i);
				} else if ( pos == 1 ) {
					((MyApplication)getApplication()).sendClickEvent("대화목록_편집");
					Intent i = new Intent(MainMenuActivity.this, ChattingEditActivity.class);
					startActivity( i );
				}
			}
		});
		
		// Opens friend adding, only from the friends page.
		mTitleAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( !Global.canClick() ) return;
				
				int pos = mViewPager.getCurrentItem();
				if ( pos == 0 ) {
					((MyApplication)getApplication()).sendClickEvent("친구목록_친구추가");
					Intent i = new Intent(MainMenuActivity.this, FriendAddActivity.class);
					startActivity(i);
				}
			}
		});
		
		// Opens the friend registration screen in mode 0, only from the friends page.
		mTitleSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( !Global.canClick() ) return;
				
				int pos = mViewPager.getCurrentItem();
				if ( pos == 0 ) {
					((MyApplication)getApplication()).sendClickEvent("친구목록_친구설정");
					Intent i = new Intent(getApplicationContext(), FriendRegistActivity.class);
					i.putExtra("friend_regist_mode", 0);
					startActivity(i);
				}
			}
		});
		
		
		// Opens the friend picker for a new chat, only from the chats page; its result is handled
		// as request 1313.
		mTitleInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( !Global.canClick() ) return;
				
				int pos = mViewPager.getCurrentItem();
				if ( pos == 1 ) {
					((MyApplication)getApplication()).sendClickEvent("대화목록_선택");
					showFriendSelectActivityForChatting();
				}
			}
		});
	}
	
	/**
	 * Returns null when the adapter is gone or page 0 has not been instantiated, so callers must
	 * check before use; the other two getters follow the same rule for pages 1 and 2.
	 */
	FriendsFragment getFriendsFragment() {
		if ( mAdapter != null ) {
			Fragment fragment = mAdapter.getRegisteredFragment(0);
			if ( fragment != null && fragment instanceof FriendsFragment ) {
				return (FriendsFragment)fragment;
			}
		}
		return null;
	}
	
	ChattingFragment getChattingFragment() {
		if ( mAdapter != null ) {
			Fragment fragment = mAdapter.getRegisteredFragment(1);
			if ( fragment != null && fragment instanceof ChattingFragment ) {
				return (ChattingFragment)fragment;
			}
		}
		
		return null;
	}

	MoreFragment getMoreFragment() {
		if ( mAdapter != null ) {
			Fragment fragment = mAdapter.getRegisteredFragment(2);
			if ( fragment != null && fragment instanceof MoreFragment ) {
				return (MoreFragment)fragment;
			}
		}
		
		return null;
	}
	
	/**
	 * old_indicator_x is the translation applied by the last moveIndicator call; init_indicator_x
	 * is the left margin set by initIndicator, which moveIndicator subtracts because the
	 * translation is relative to that margin.
	 */
	Integer old_indicator_x = 0;
	Integer init_indicator_x = 0;
	/**
	 * Divides the screen into equal slots, one per page, using the height in landscape. With 1080
	 * px and 3 pages each slot is 360 px, and on page 2 the left margin is 720. A zero screen
	 * width leaves the margin at 0; any exception is printed and the layout is left as it was.
	 */
	public void initIndicator()
	{
		try{
			int screenWidth = Global.getScreenWidth( this );
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				screenWidth = Global.getScreenHeight(this);
			}
			int indicatorWidth = screenWidth / mViewPager.getAdapter().getCount();
			LinearLayout.LayoutParams indicatorLP = (LinearLayout.LayoutParams) mIndicatorView.getLayoutParams();
			indicatorLP.width = indicatorWidth;
	        int x = 0;
	        if ( screenWidth != 0 ) {
		        x = (mViewPager.getCurrentItem() * screenWidth) / mViewPager.getAdapter().getCount();
	        }
	        indicatorLP.leftMargin = x;
	        init_indicator_x = x;
			mIndicatorView.invalidate();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Slides the tab indicator relative to its initial left margin
	public void moveIndicator(int index, float weight)
	{
		// In landscape the screen height is used as the width, matching initIndicator, so both
		// compute the same slot size.
		int screenWidth = Global.getScreenWidth(this);
		if ( getResources() != null && getResources().getConfiguration() != null ) {
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				screenWidth = Global.getScreenHeight(this);
			}
		}
		
		if ( mViewPager == null || mViewPager.getAdapter() == null ) {
			return;
		}
		
		int indicatorWidth = screenWidth / mViewPager.getAdapter().getCount();
		int x = 0;
		if ( screenWidth != 0 ) {
			// Target offset in pixels: with 360 px slots, page 0 scrolled halfway (weight 0.5)
			// gives 180.
			x = (int)(indicatorWidth * (index + weight));
		}
		
		// Makes x relative to the margin set in initIndicator: if that ran on page 2 (margin 720),
		// moving to page 1 gives 360 - 720 = -360.
		x = x - init_indicator_x;
		
		TranslateAnimation tAnimation = new TranslateAnimation(
			Animation.ABSOLUTE, old_indicator_x,
			Animation.ABSOLUTE, x,
			Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, 0f );
		// A zero-length animation with fill-after moves the view at once and keeps it there;
		// old_indicator_x makes the next animation start from this position.
		tAnimation.setDuration(0);
		tAnimation.setFillAfter( true );
		
		if ( mIndicatorView == null ) return;
		mIndicatorView.startAnimation(tAnimation);
		old_indicator_x = x;
	}
	
	/**
	 * Sets the tab icons, title text and title button visibility for the current page. Only the
	 * friends page calls updateFriendsCount, which may show the friend count subtext; the other
	 * pages hide it.
	 */
	public void invalidatePageChanged()
	{
		switch ( mViewPager.getCurrentItem() ) {
		case 0:
			DontalkTheme.setBackground(this, mTabFriendsIcon, "com_ic_tab1_on");
			DontalkTheme.setBackground(this, mTabChatsIcon, "com_ic_tab2_off");
			DontalkTheme.setBackground(this, mTabMoreIcon, "com_ic_tab3_off");
			mTitleText.setText( getString(R.string.friend2) );
			updateFriendsCount();
			mTitleMenu.setVisibility(View.VISIBLE);
			mTitleAdd.setVisibility(View.VISIBLE);
			mTitleSettings.setVisibility(View.VISIBLE);
			mTitleInvite.setVisibility(View.GONE);
			((MyApplication)getApplication()).sendScreen("친구목록");
			break;
		case 1:
			DontalkTheme.setBackground(this, mTabFriendsIcon, "com_ic_tab1_off");
			DontalkTheme.setBackground(this, mTabChatsIcon, "com_ic_tab2_on");
			DontalkTheme.setBackground(this, mTabMoreIcon, "com_ic_tab3_off");
			mTitleText.setText( getString(R.string.dontalk_chats) );
			mTitleSubText.setVisibility(View.INVISIBLE);
			mTitleMenu.setVisibility(View.VISIBLE);
			mTitleAdd.setVisibility(View.GONE);
			mTitleSettings.setVisibility(View.GONE);
			mTitleInvite.setVisibility(View.VISIBLE);
			((MyApplication)getApplication()).sendScreen("대화목록");
			break;
		case 2:
			DontalkTheme.setBackground(this, mTabFriendsIcon, "com_ic_tab1_off");
			DontalkTheme.setBackground(this, mTabChatsIcon, "com_ic_tab2_off");
			DontalkTheme.setBackground(this, mTabMoreIcon, "com_ic_tab3_on");
			mTitleText.setText( getString(R.string.dontalk_friend_add_more) );
			mTitleSubText.setVisibility(View.INVISIBLE);
			mTitleMenu.setVisibility(View.INVISIBLE);
			mTitleAdd.setVisibility(View.INVISIBLE);
			mTitleSettings.setVisibility(View.INVISIBLE);
			mTitleInvite.setVisibility(View.INVISIBLE);
			((MyApplication)getApplication()).sendScreen("더 보기");
			break;
		}
	}
	
	View mCircleProgressBarLayout;

	/**
	 * Looks the progress bar up again if it is not bound yet. Any value other than VISIBLE hides
	 * it with GONE, so INVISIBLE also removes it from layout.
	 */
	public void setProgressBarVisibility( int visibility ) {
		if(mProgressBar == null) {
			mProgressBar = (View)findViewById(R.id.custom_progressbar);
		}
		
		if(mProgressBar == null) return;
		
		if ( visibility == View.VISIBLE ) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	} 
	
	/**
	 * Returns the popup already shown instead of opening another one. The popup is added over the
	 * content with the back-stack name "popup", and pager scrolling stays locked until its
	 * onFinish callback runs.
	 */
	public ChattingPopupMenuFragment showChattingRoomsMenu( View view, int x, int y, int pos, boolean fav, boolean alarm ) {
		if(chattingPopup != null)
		{
			return chattingPopup;
		}
		
		final int maxSize = 300;
		// Keeps the popup 300 px from the right edge: with a 1080 px screen, a touch at x 900 is
		// moved to 780.
		x = Math.min(x,  Global.getScreenWidth( this ) - maxSize);
		int screenWidth = Global.getScreenWidth(this);
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			screenWidth = Global.getScreenHeight(this);
		}
		
		Bundle data = new Bundle();
		data.putInt( "x", x );
		data.putInt( "y", y );
		data.putInt( "pos", pos );
		data.putBoolean("fav", fav );
		data.putBoolean("alarm", alarm );
		data.putInt( "parentWidth", screenWidth );
		data.putInt( "parentHeight", view.getMeasuredHeight() );
		
		chattingPopup = new ChattingPopupMenuFragment();
		chattingPopup.setArguments( data );
		chattingPopup.setIOnChattingPopupmenuFragmentCallback( new ChattingPopupMenuFragment.IOnChattingPopupMenuFragmentCallback() {
			@Override
			public void onResult( Bundle data ) {
				if ( data != null ) {
					setRoomPopup( data );
				}
			}

			@Override
			public void onFinish() {
				chattingPopup = null;
				if ( getChattingFragment() != null ) {
					getChattingFragment().setPopupShownState(false);
				}
				releasePagerScroll();
			}
		});
		
		// Finds the profile mask among the touched row's siblings and sets its selector
		// background.
		View mask = ((View)view.getParent()).findViewById(R.id.view_profile_mask);
		mask.setBackgroundResource(R.drawable.dontalk_profile_mask_selector_w);

		getSupportFragmentManager().beginTransaction().add(android.R.id.content, chattingPopup).addToBackStack("popup").commitAllowingStateLoss();
		lockPagerScroll();
		return chattingPopup;
	}	
	
	/**
	 * Applies a popup action to the room at "pos" in the chat fragment's room list; it does
	 * nothing when the action or the list is missing. For "fav" and "alarm" the local flag is
	 * flipped right after the request is sent, and the list is redrawn only when the server
	 * reports success.
	 */
	public void setRoomPopup( Bundle data ) {
		String action = data.getString("action");
		if ( action == null || getChattingFragment() == null || getChattingFragment().mRooms == null ) return;
		
		int pos = data.getInt("pos", 0);
		final RoomInfo info = getChattingFragment().mRooms.get(pos);
		final String ridx = info.getRoomIdx();
		
		if ( "fav".equals(action) ) {
			Boolean fav = info.getRoomFavorite();
			ChatRoomsManager.inst( getApplicationContext() ).reqRoomFavorite( getApplicationContext(), !fav, ridx, new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					if ( success ) {
						if ( getChattingFragment() != null ) {
							getChattingFragment().updateRooms();
						}
					}
				}
			});
			info.setRoomFavorite( !fav );
		} 
		else if ( "alarm".equals(action) ) {
			Boolean alarm = info.getRoomAlarm();
			ChatRoomsManager.inst( getApplicationContext() ).reqRoomAlarm( getApplicationContext(), !alarm, ridx, new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					if ( success ) {
						if ( getChattingFragment() != null ) {
							getChattingFragment().updateRooms();
						}
					}
				}
			});
			info.setRoomAlarm( !alarm );
		} 
		else if ( "exit".equals(action) ) {
			// Leaving a room asks for confirmation first. The room list, unread badge and saved
			// text for that room are refreshed once the request finishes, whether or not it
			// succeeded.
			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog( MainMenuActivity.this );
			dialog.makeType6(getString(R.string.chatting_exit_confirm), null, null, 
					getString(R.string.chatting_exit_ok)
					,new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
					
					@Override
					public void onClick(View v) {
						if ( dialog != null ) {
							dialog.dismiss();
						}
						mProgressBar.setVisibility(View.VISIBLE);
						final ArrayList<String> idxlist = new ArrayList<String>();
						idxlist.add( ridx );
						ChatRoomsManager.inst( getApplicationContext() ).reqGetOutOfRoomList( getApplicationContext(), idxlist, new Global.BoolBlock() {
							@Override
							public void onResult(boolean success) {
								mProgressBar.setVisibility(View.GONE);
								updateChatRooms();
								ChatRoomsManager.inst( getApplicationContext() ).updateUnreadCountBadge( getApplicationContext() );
								updateChattingNoReadCount();
								ChatRoomsManager.inst( getApplicationContext() ).removeTextHistory( getApplicationContext(), idxlist );
							}
						});
					}
				});
			dialog.show();
		} 
		else if ( "edit".equals(action) ) {
			// Opens the text editor with the current title and the generated list name as a hint,
			// at most 30 characters and allowing a blank title; the result comes back as request
			// 1720.
			String originalStr = ChatRoomsManager.inst(getApplicationContext()).roomtitleForRoominfo( getApplicationContext(), info );
			String hint = ChatRoomsManager.inst(getApplicationContext()).roomnameForList2( getApplicationContext(), info );
			Intent i = new Intent( this, DontalkSimpleTextEditActivity.class );
			i.putExtra("title", R.string.room_title_change );
			i.putExtra("edit_data", originalStr );
			i.putExtra("hint", hint );
			i.putExtra("room_idx", ridx );
			i.putExtra("max", 30);
			i.putExtra("blank_prmit", true);
			i.putExtra("mode", 1 );
			startActivityForResult(i, 1720);
		} else if ("cancel".equals(action)) {
			Log.e("AppErest","asdf");
		}
	}
	
	@Override
	public void onBackPressed() {
	    if( getSupportFragmentManager().getBackStackEntryCount() > 0) {
	    	if (chattingPopup != null){
	    		chattingPopup.popbackStack(null);
	    	} else {
	    		getSupportFragmentManager().popBackStack(); 
	    	} 
	    } else if (chattingPopup != null) {
	    	chattingPopup.popbackStack(null);
        }else 
        {
            boolean result = getSupportFragmentManager().popBackStackImmediate("popup", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if(!result) {
                exitApp();
            }
	    }
	}
	
	/**
	 * Set and read only through the two accessors below.
	 */
	private boolean mIsAppExit = false;
	
	public void setAppExit(boolean isAppExit) {
		mIsAppExit = isAppExit;
	}
	
	public boolean getAppExit() {
		return mIsAppExit;
	}
	
	/**
	 * One hour in milliseconds, the minimum gap between automatic contact syncs in onResume.
	 */
	static final long AUTHO_SYNC_TERM = 3600000;
	/**
	 * Runs once, while the first-auto-sync mark is unset. Unless the user asked to sync now and
	 * the recommend step is complete, auto sync is turned off and the current time stored as the
	 * last sync. Otherwise auto sync is turned on and a sync starts. Every later call shows the
	 * version update popup instead.
	 */
	private void synchContact() {
		if ( !ManageSetting.isAutoSyncFirstExecuted( getApplicationContext() ) ) {
			try {
				if(!bSynchNow || !bRecommendViewComplete) {
					ManageSetting.inst().setFirendAutoSyncFlag(MainMenuActivity.this, false);
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
					SharedPreferences.Editor e = preferences.edit();
					long syncTime = System.currentTimeMillis();					
					e.putLong("lastAutoSyncTime", syncTime);
					e.commit();
				} else {
					bSynchNow = false;
					
					ManageSetting.inst().setFirendAutoSyncFlag(MainMenuActivity.this, true);
					
					ManageContact.inst().syncContact(getApplicationContext(), null, new Global.BoolBlock() {
						@Override
						public void onResult(boolean success) {
							if ( mDestroyed ) {
								return;
							}
						}
					});
				}
				ManageSetting.setAutoSyncFirstExecuted(getApplicationContext(), true);
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		} else {
			checkVersionUpdatePopup();
		}
	}
	
	/**
	 * Returns true when something was handled. Any of the first four share extras closes the
	 * current chat room first. One handler then runs, in the order scheme, image, text, video,
	 * file, then a pending global notice, which is processed 50 ms later and cleared.
	 */
	public Boolean checkExternalSharing() {
		Intent intent = getIntent();
		if(intent==null)
			return false;
		
		boolean hasExtraParam = intent.hasExtra("urlScheme") ||
				intent.hasExtra("imageForExternalShare") ||
				intent.hasExtra("textForExternalShare") ||
				intent.hasExtra("videoForExternalShare");
		
		if(hasExtraParam) {
			if(ChatRoomsManager.inst(getApplicationContext()).curChatRoom != null) {
				ChatRoomsManager.inst(getApplicationContext()).curChatRoom.finish();
				ChatRoomsManager.inst(getApplicationContext()).curChatRoom.onRoomClosed(false);
			}
		}
		
		if(intent.hasExtra(MAIN_INTENT_KEY_URL_SCHEME)) {
			checkShouldSendByScheme();
        } else if(intent.hasExtra(MAIN_INTENT_KEY_EXTERNAL_IMAGE_SHARE)) {
        	checkShouldSendImage();
        } else if(intent.hasExtra(MAIN_INTENT_KEY_EXTERNAL_TEXT_SHARE)) {
        	checkShouldSendText();
        } else if(intent.hasExtra(MAIN_INTENT_KEY_EXTERNAL_VIDEO_SHARE)) {
        	checkShouldSendVideo();
        } else if(intent.hasExtra(MAIN_INTENT_KEY_EXTERNAL_FILE_SHARE)) {
        	checkShouldSendFile();
        }else if(Global.sNoticeInfo != null ) {
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					UserInfoManager.inst().processNotice(MainMenuActivity.this.getApplicationContext(), Global.sNoticeInfo);
					Global.sNoticeInfo = null;
				}
			}, 50);
        } else {
        	return false;
        }
		
		return true;
	}
	
	/**
	 * The result comes back as request 1303.
	 */
	void showDontalkChatNameEditView()
	{
		Intent intent = new Intent( this, DontalkChatNameEditActivity.class );
		intent.putExtra("title_string", R.string.dontalk_my_profile_settings );
		intent.putExtra("subtitle_string", R.string.nickname );
		intent.putExtra("add_firend_btn_visible", true );
		startActivityForResult(intent, 1303 );
	}
	
	/**
	 * Opens the recommend URL in the web view in mode 8; the result comes back as request 1305.
	 */
	void showDontalkRecommandUrlView(String url)
	{
		Intent intent = new Intent( this, DontalkWebViewActivity.class );
		intent.putExtra("dontalk_webview_mode", 8);
		intent.putExtra("url", url);
		startActivityForResult(intent, 1305 );
	}
	
	/**
	 * The result comes back as request 1300.
	 */
	public void showLoginViewController()
	{
		Intent intent = new Intent( this, DontalkSignUpActivity.class );
		if ( bMoveDontalkLogin ) {
			intent.putExtra("dontalk_login", true );
		}
		startActivityForResult( intent, 1300 );
	}
    
	public void connectForChatList() {
		connect();
	}
    
    /**
     * The first call signs in with the stored certificate key and asks for the more-menu state. On
     * success it compares the app version with the required one and starts the push connection. On
     * failure it shows a non-cancellable dialog whose button exits. Later calls only restart the
     * push connection, and every call refreshes the chat rooms.
     */
    public void connect() {
    	Context context = getApplicationContext();
    	if(!mIsSignInWithCerti) {
			mIsSignInWithCerti = true;
    		UserInfoManager.inst().requestSignInWithCertiKey(context, UserInfoManager.inst().getMyUserInfo().getCerti(), new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					if(success) {
						PackageInfo pInfo = null;
						try {
							pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						int compulsionVersion = UserInfoManager.inst().getCompulsionVersion();
						
						// An installed versionCode of 50 with a required version of 52 sends the
						// force-update broadcast, which this activity's receiver turns into the
						// update screen.
						if(pInfo.versionCode < compulsionVersion){
							RequestManager.inst().sendBroadcastForceUpdate(context);
						}
						
						privatePushConnect(context);
	    			} else {
						mIsSignInWithCerti = false;
	    				DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MainMenuActivity.this);
	    	            dialog.makeType5(getString(R.string.service_end),
	    	            		null,
	    	            		getString(R.string.ok),
	    	            		new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
	    	                @Override
	    	                public void onClick(View v) {
	    	                    exitApp();
	    	                }
	    	            });
	    	            dialog.setCancelable(false);
	    	            dialog.show();
	    			}
	    		}
			});
    		ManageSetting.inst().requestCheckMoreMenu(this, new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					if(mDestroyed)
						return;
					
					if(success) {
						if(getMoreFragment()!=null)
							getMoreFragment().updateMenu();
					}
				}
			});
    	} else {
    		privatePushConnect(context);		
    	}
    	
    	updateChatRooms();
    }
    
    /**
     * Builds one TalkInfo from already-decoded query pairs. SendMessage needs "msg" and SendImage
     * needs "imageUrl"; for the combination types every field is optional. A missing required
     * field or an unknown action opens nothing.
     */
    private void parsingEncodedScheme(HashMap<String, String> map) {
    	String action = map.get("action");
    	if(action==null)
    		return;
    	
    	TalkInfo item = new TalkInfo();
    	if(action.equals(MainMenuActivity.SCHEME_TYPE_MESSAGE)){
    		String msg = map.get("msg");
    		if(msg==null)
    			return;
    		
    		item.setType("text");
    		item.setContentText(msg);
    	} else if(action.equals(MainMenuActivity.SCHEME_TYPE_IMAGE)){
    		String imageUrl = map.get("imageUrl");
    		if(imageUrl ==null)
    			return;
    		
    		item.setType("image");
    		item.setImageUrl(imageUrl);
    		item.setThumbUrl(imageUrl);
    	} else if(action.equals(MainMenuActivity.SCHEME_TYPE_COMBINATION)||action.equals(MainMenuActivity.SCHEME_TYPE_EXPANDCOMBINATION)){
    		if(action.equals(MainMenuActivity.SCHEME_TYPE_COMBINATION)){
    			item.setType("combination");
    		} else if(action.equals(MainMenuActivity.SCHEME_TYPE_EXPANDCOMBINATION)){
    			item.setType("expandCombination");
    		}

    		String msg = map.get("msg");
    		if(msg!=null)
    			item.setMessage(msg);
    		
    		String title = map.get("title");
    		if(title !=null) {
    			item.setTitleText(title);
    			item.setSenderTitleText(title);
    		}
    		
    		String imageUrl = map.get("imageUrl");
    		if(imageUrl !=null) {
    			item.setImageUrl(imageUrl);
    			item.setThumbUrl(imageUrl);
    			item.setSenderThumbUrl(imageUrl);
    		}
    		
    		String contractText = map.get("contractText");
    		if(contractText !=null)
    			item.setContractText(contractText);
    		
    		String metaFlag = map.get("metaFlag");
    		// A non-numeric metaFlag throws NumberFormatException here, which the catch in
    		// checkShouldSendByScheme handles, so no send screen opens.
    		if(metaFlag !=null)
    			item.setMetaFlag(Integer.valueOf(metaFlag));
    		
    		String mVer = map.get("mVer");
    		if(mVer != null)
    			item.setmVer(mVer);
    	} else {
    		return;
    	}
    	
		String metaData = map.get("metaData");
		item.setMetaData(metaData);
    	
		// The list carries a single item; the friend picker started here does the sending.
		Intent i = new Intent(this, PostSendFriendSelectActivity.class);
		ArrayList<TalkInfo> talks = new ArrayList<TalkInfo>();
		talks.add(item);
		i.putExtra("talkInfo", talks);
		startActivity(i);
    }
    
    /**
     * Same mapping as parsingEncodedScheme but reading straight from the Uri's query. It is used
     * when URLEncodedUtils produced no pairs.
     */
    private void parsingNoneEncodedScheme(Uri uri) {
    	String action = uri.getQueryParameter("action");
    	if(action==null)
    		return;
    	
    	TalkInfo item = new TalkInfo();
    	if(action.equals(MainMenuActivity.SCHEME_TYPE_MESSAGE)){
    		String msg = uri.getQueryParameter("msg");
    		if(msg==null)
    			return;
    		
    		item.setType("text");
    		item.setContentText(msg);
    	} else if(action.equals(MainMenuActivity.SCHEME_TYPE_IMAGE)){
    		String imageUrl = uri.getQueryParameter("imageUrl");
    		if(imageUrl ==null)
    			return;
    		
    		item.setType("image");
    		item.setImageUrl(imageUrl);
    		item.setThumbUrl(imageUrl);
    	} else if(action.equals(MainMenuActivity.SCHEME_TYPE_COMBINATION)||action.equals(MainMenuActivity.SCHEME_TYPE_EXPANDCOMBINATION)){
    		if(action.equals(MainMenuActivity.SCHEME_TYPE_COMBINATION)){
    			item.setType("combination");
    		} else if(action.equals(MainMenuActivity.SCHEME_TYPE_EXPANDCOMBINATION)){
    			item.setType("expandCombination");
    		}

    		String msg = uri.getQueryParameter("msg");
    		if(msg!=null)
    			item.setMessage(msg);
    		
    		String title = uri.getQueryParameter("title");
    		if(title !=null) {
    			item.setTitleText(title);
    			item.setSenderTitleText(title);
    		}
    		
    		String imageUrl = uri.getQueryParameter("imageUrl");
    		if(imageUrl !=null) {
    			item.setImageUrl(imageUrl);
    			item.setThumbUrl(imageUrl);
    			item.setSenderThumbUrl(imageUrl);
    		}
    		
    		String contractText = uri.getQueryParameter("contractText");
    		if(contractText !=null)
    			item.setContractText(contractText);
    		
    		String metaFlag = uri.getQueryParameter("metaFlag");
    		if(metaFlag !=null)
    			item.setMetaFlag(Integer.valueOf(metaFlag));
    		
    		String mVer = uri.getQueryParameter("mVer");
    		if(mVer != null)
    			item.setmVer(mVer);
    	} else {
    		return;
    	}
    	
		String metaData = uri.getQueryParameter("metaData");
		item.setMetaData(metaData);
    	
		Intent i = new Intent(this, PostSendFriendSelectActivity.class);
		ArrayList<TalkInfo> talks = new ArrayList<TalkInfo>();
		talks.add(item);
		i.putExtra("talkInfo", talks);
		startActivity(i);
    }
    
    public void checkShouldSendByScheme() {
    	Intent intent = getIntent();
    	if(!intent.hasExtra("urlScheme")) {
    		return;
    	}
    	
    	String urlScheme = intent.getStringExtra("urlScheme");
    	intent.removeExtra("urlScheme");
    	
    	HashMap<String, String> parameters = new HashMap<String, String>();
    	try {
    		Uri uri = Uri.parse(urlScheme);    		
    		
    		try
			{
				URI u = new URI(uri.toString());
				List<NameValuePair> query = URLEncodedUtils.parse(u, "UTF-8");
				
				for(NameValuePair pair : query) {
					parameters.put(pair.getName(), pair.getValue());
				}
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			
			if(parameters!=null && parameters.size()>0) {
				parsingEncodedScheme(parameters);
    		} else {
    			parsingNoneEncodedScheme(uri);
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Each path in the serializable list becomes one image item, all sent in one picker screen.
     * The extra is removed afterwards even when the list was empty.
     */
    public void checkShouldSendImage() {
    	Intent intent = getIntent();
    	
    	if(!intent.hasExtra("imageForExternalShare")) {
    		return;
    	}
    	
    	@SuppressWarnings("unchecked")
		ArrayList<String> images = (ArrayList<String>) intent.getSerializableExtra("imageForExternalShare");

		if(images!=null&&images.size()>0) {
			
			ArrayList<TalkInfo> talkInfos = new ArrayList<TalkInfo>();
			for(String path : images) {
				TalkInfo ti = new TalkInfo();
				ti.setContentPath(path);
				ti.setType("image");
				talkInfos.add(ti);
			}
			Intent i = new Intent(this, PostSendFriendSelectActivity.class);
			i.putExtra("talkInfo", talkInfos);
			startActivity(i);
		}
		
		intent.removeExtra("imageForExternalShare");
    }
    
    /**
     * The shared text becomes one text item; the extra is removed after the picker starts.
     */
    public void checkShouldSendText() {
    	Intent intent = getIntent();
    	
    	if(!intent.hasExtra("textForExternalShare")) {
    		return;
    	}
    	
    	String text = intent.getStringExtra("textForExternalShare");

		TalkInfo ti = new TalkInfo();
		ti.setContentText(text);
		ti.setType("text");
		
		Intent i = new Intent(this, PostSendFriendSelectActivity.class);
		
		ArrayList<TalkInfo> tis = new ArrayList<TalkInfo>();
		tis.add(ti);
		
		i.putExtra("talkInfo", tis);
		startActivity(i);
		
		intent.removeExtra("textForExternalShare");
    }
    
    /**
     * The extra is removed before the null check, so a null path is still consumed and not retried
     * on the next resume.
     */
    public void checkShouldSendVideo() {
    	Intent intent = getIntent();
    	if(!intent.hasExtra("videoForExternalShare")) {
    		return;
    	}
    	
    	String videoPath = intent.getStringExtra("videoForExternalShare");
    	
    	intent.removeExtra("videoForExternalShare");
    	if(videoPath==null) {
    		return;
    	}
    	
		TalkInfo ti = new TalkInfo();
		ti.setContentPath(videoPath);
		ti.setType("video");
		
		Intent i = new Intent(this, PostSendFriendSelectActivity.class);
		
		ArrayList<TalkInfo> tis = new ArrayList<TalkInfo>();
		tis.add(ti);
		
		i.putExtra("talkInfo", tis);
		startActivity(i);
    }
    
    /**
     * A null path shows the limited-extension toast, and a path that does not exist shows the
     * cannot-load alert. Otherwise a file item with mVer "1.2" goes to the picker.
     */
    public void checkShouldSendFile() {
    	Intent intent = getIntent();
    	if(!intent.hasExtra("fileForExternalShare")) {
    		return;
    	}
    	
    	String filePath = intent.getStringExtra("fileForExternalShare");
    	
    	intent.removeExtra("fileForExternalShare");
    	if(filePath==null) {
    		Toast.makeText(this, getString(R.string.dontalk_filebox_limited_fileext_message), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	File temp = new File(filePath);
    	if(!temp.exists()){
    		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog( this );
    		dialog.makeType5(getString(R.string.cannot_load_file), null, null);
			dialog.show();
			return;
    	}
    	
		TalkInfo ti = new TalkInfo();
		ti.setType("file");
		ti.setContentPath(filePath);
		ti.setmVer("1.2");
		
		Intent i = new Intent(this, PostSendFriendSelectActivity.class);
		
		ArrayList<TalkInfo> tis = new ArrayList<TalkInfo>();
		tis.add(ti);
		
		i.putExtra("talkInfo", tis);
		startActivity(i);
    }
    
    /**
     * Asks DontalkService to open the push connection, passing the connect URL and topic held by
     * UserInfoManager.
     */
    public void privatePushConnect(Context context) {
    	Intent i = new Intent(context, DontalkService.class);
		i.setAction(DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_MQTT_CONNECT);
		
		String url = UserInfoManager.inst().getConnectUrl();
		String topic = UserInfoManager.inst().getTopic();
		
		i.putExtra("url", url);
		i.putExtra("topic", topic);

		context.startService(i);
    }
	
	/**
	 * Redraws the room list after the fetch whether it succeeded or not.
	 */
	public void updateChatRooms() {
		ChatRoomsManager.inst( getApplicationContext() ).reqChatRooms( getApplicationContext(), new Global.BoolBlock() {
			@Override
			public void onResult(boolean success) {
				updateChatRoomsList();
			}
		});
	}
	
	public void updateChatRoomsList() {
		if ( getChattingFragment() != null ) {
			getChattingFragment().updateRooms();
		}
	}
	
	/**
	 * Finds or makes the room for the given users behind the progress bar. Failure shows a long
	 * toast, and success opens the room.
	 */
	public void reqGetRoomInfoWithUsers( final Context context, ArrayList<String> users ) {
		final ChatRoomsManager man = ChatRoomsManager.inst(context);
		mProgressBar.setVisibility(View.VISIBLE);
		man.reqGetRoomInfoWithUsers( context, users, new ChatRoomsManager.OnRoomInfoLoadListener() {
			@Override
			public void onRoomInfoLoaded(RoomInfo roomInfo, boolean success) {
				mProgressBar.setVisibility(View.GONE);
				if ( !success ) {
					Toast.makeText(context, context.getString(R.string.chats_room_nocreated), Toast.LENGTH_LONG).show();
				} else{
					ChattingFragment.openRoomWithRoomInfo( context, roomInfo, null );
				}
			}
		});
	}
	
	/**
	 * Only CUSTOM mode is handled. After cropping, the crop fragment is closed; a null bitmap
	 * shows an error, otherwise a confirm fragment previews it. Confirming writes the bitmap to
	 * the default background file and removes the "def_room_backgroundImage" setting. onFinish
	 * deletes any camera temp file.
	 */
	public void moveToCropFragment( Uri uri, final CropImageView.EDIT_MODE mode ) {
		if ( CropImageView.EDIT_MODE.CUSTOM == mode ) {
			final CropImageFragment Cropfragment = new CropImageFragment();
			Cropfragment.setMode(mode);
			Cropfragment.setLastFlow(true);
			Cropfragment.setCustomRate(Global.getChattingRoomListViewRete(getApplicationContext()));
			Cropfragment.setCallBack(new CropImageFragment.CropCallBack() {

				@Override
				public void callbackMethod(final Bitmap bitmap) {
					Cropfragment.finish();
					getSupportFragmentManager().popBackStack();
					if (bitmap == null) {
						DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MainMenuActivity.this);
						dialog.makeType5(getString(R.string.cannot_load_file), null, null);
						dialog.show();
					} else {
						ChatroomBackgroundConfirmFragment view = new ChatroomBackgroundConfirmFragment();
						view.setImageBitmap(bitmap);
						view.setOnChatroomBackgroundConfirm(new ChatroomBackgroundConfirmFragment.IOnChatroomBackgroundConfirm() {
							@Override
							public void onConfirm () {
								try {
				        			String path = ChatRoomsManager.inst(MainMenuActivity.this).getChatroomDefaultBackgroundFilePath(MainMenuActivity.this);
			            			// If building the Uri fails the same call is tried once more;
			            			// a second failure goes to the outer catch, which shows
			            			// "error" and skips the preference update.
			            			Uri imageUri = null;
			            			try {
			            				imageUri = Uri.fromFile(new File(path));
			            			} catch (Exception e) {
			            			}
			            			if ( imageUri == null ) {
			            				imageUri = Uri.fromFile(new File(path));
			            			}
			            			
		    						ImageUtils.ProfileImageWriterBitmapNotRecycle(bitmap, imageUri.getPath());
	            				} catch(Exception e) {
	            					Toast.makeText(MainMenuActivity.this, "error", Toast.LENGTH_SHORT).show();
	                				return;
	            				}
							    
                        		SharedPreferences pref = getSharedPreferences("dontalk", MODE_PRIVATE);
                            	SharedPreferences.Editor e = pref.edit();
                            	e.remove("def_room_backgroundImage");
                            	e.commit();
                            	
                            	Toast.makeText(MainMenuActivity.this, getString(R.string.dontalk_chatroom_background_changed), Toast.LENGTH_SHORT).show();
							}
							
							@Override
							public void onCancel() {
							}
						});
						
						getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).addToBackStack("popup").commitAllowingStateLoss();
					}
				}

				@Override
				public void onFinish() {
					File cameraFile = new File( ProfileSlidingActivity.CAMERAPATH );
					if ( cameraFile.exists() ) {
						cameraFile.delete();
					}
				}
			});
			Cropfragment.setPath(uri);
			Cropfragment.setFilter(true);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, Cropfragment).addToBackStack("CropImageFragment").commitAllowingStateLoss();
		}
	}
	
	/**
	 * 199 friends can be chosen and the warning names 200, because the request 1313 handler adds
	 * the user's own idx to the selection.
	 */
	public void showFriendSelectActivityForChatting() {
		Intent intent = new Intent( this, FriendSelectActivity.class );
		intent.putExtra( "maxCount", 199 );
		intent.putExtra( "maxOverMessage", String.format(getString(R.string.dontalk_chatroom_max_count_caution), 200) );
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult( intent, 1313 );
	}
	
	/**
	 * The tab badge counts new friends who have not dropped out and are not hidden, blocked or
	 * deleted; 1,500 would show 999. The title subtext shows the total friend count, 1,200 showing
	 * "999+". That subtext is made visible only on the friends page; a zero count hides it.
	 */
	public void updateFriendsCount() {
		List<String> myFriends = new ArrayList<String>();
		List<String> hideFriends = UserInfoManager.inst().getHideFriends();
		List<String> blockFriends = UserInfoManager.inst().getBlockFriends();
		List<String> deleteFriends = UserInfoManager.inst().getDeleteFriends();
		
		List<String> newFriends = UserInfoManager.inst().getNewFriends();
		for ( String friend : newFriends ) {
			UserInfo uinfo = UserInfoManager.inst().getUserInfoWithIdx(this, friend);
			if ( !uinfo.isDropOut() ) {
				if ( !hideFriends.contains(friend) && !blockFriends.contains(friend) && !deleteFriends.contains(friend) ) {
					myFriends.add(friend);
				}
			}
		}
		int count = myFriends.size();
		
		// The counting above runs first; the views are checked only before they are written.
		if ( mTabFriendsBadge == null || mTitleSubText == null || mViewPager == null) {
			return;
		}
		
		if ( count > 0 ) {
			mTabFriendsBadge.setVisibility(View.VISIBLE);
			if ( count > MAX_BADGE_COUNT ) count = MAX_BADGE_COUNT;
			mTabFriendsBadge.setText(String.valueOf(count));
		} else {
			mTabFriendsBadge.setVisibility(View.INVISIBLE);
		}
		
		count = FriendsListUtils.getFriendsCount(this, hideFriends, blockFriends, deleteFriends);
		String text = String.valueOf(count);
		if ( count > 0 ) {
			if ( mViewPager.getCurrentItem() == MAIN_PAGE_FRIENDS && mTitleSubText.getVisibility() != View.VISIBLE ) {
				mTitleSubText.setVisibility(View.VISIBLE);
			}
			
			if ( count > MAX_BADGE_COUNT ) {
				text = String.valueOf(MAX_BADGE_COUNT) + "+";
			}
		} else {
			mTitleSubText.setVisibility(View.INVISIBLE);
		}
		mTitleSubText.setText(text);
	}
	
	/**
	 * updateUnreadCountBadge refreshes the badge that ChatRoomsManager keeps and returns the
	 * unread total shown on the chats tab.
	 */
	public void updateChattingNoReadCount() {
		if ( mTabChatsBadge == null ) {
			mTabChatsBadge = (TextView)findViewById(R.id.tv_dontalk_main_activity_tab_chats_badge);
		}

		int count = ChatRoomsManager.inst( this ).updateUnreadCountBadge( this );
		if ( count > 0 ) {
			mTabChatsBadge.setVisibility(View.VISIBLE);
			if ( count > MAX_BADGE_COUNT ) count = MAX_BADGE_COUNT;
			mTabChatsBadge.setText(String.valueOf(count));
		} else {
			mTabChatsBadge.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Adds up the badge values of all more-menu items; any positive sum shows "N" instead of a
	 * number.
	 */
	public void updateMoreBadgeCount() {
		List<MoreInfo> infoList = ManageSetting.inst().getMoreInfoList(this);
		if(infoList == null || infoList.size() <= 0) {
			mTabMoreBadge.setVisibility(View.INVISIBLE);
			return;
		}
		int totalBadge = 0;
		for(MoreInfo info : infoList) {
			totalBadge += info.getBadge();
		}
		
		if(totalBadge > 0) {
			mTabMoreBadge.setVisibility(View.VISIBLE);
			mTabMoreBadge.setText("N");
		} else {
			mTabMoreBadge.setVisibility(View.INVISIBLE);
		}
	}
	
    /**
     * Cancels any running count before starting a new one, so only the latest result updates the
     * badge. The count skips recommended users whose id type is 4. Counts below 100 show as the
     * number and larger ones as "N". A zero count hides the badge and passes null to the more
     * page.
     */
    private void updateFriendAddBadgeCount() {
    	if(mDestroyed)
			return;
    	if(UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin)
    		return;
    	
        if(recommendFriendCountTask != null) {
        	recommendFriendCountTask.cancel(true);
        }
        
        recommendFriendCountTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
            	ArrayList<String> recommendFriends = null;
            	recommendFriends = ManageContact.inst().getRecommendFriends();
            	if(recommendFriends == null)
            		return 0;
            	
            	// The count runs over a copy, so changes to the shared recommend list during the
            	// loop do not affect this pass.
            	ArrayList<String> tempRecommendFriends = new ArrayList<String>(ManageContact.inst().getRecommendFriends());

            	int count = 0;
                for(String cRecommendFriend : tempRecommendFriends) {
                    if(UserInfoManager.inst().getUserInfoWithIdx(MainMenuActivity.this, cRecommendFriend).getIdType() == 4)
                    	continue;
                    
                    count++;
                }
                
                return count;
            }
            
            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                
                if(mDestroyed)
                	return;
                
                String badgeText = null;
                
                if(count > 0) {
                    mTitleAddBadge.setVisibility(View.VISIBLE);
                    badgeText = count < 100 ?  String.valueOf(count) : "N";
                    mTitleAddBadge.setText(badgeText);
                }else {
                    mTitleAddBadge.setVisibility(View.GONE);
                }
                
                if(getMoreFragment() != null) {
                	getMoreFragment().updateRecommendFriendBadge(badgeText);
                }
            }
        };
        // On Honeycomb and later the thread pool executor is used so this count runs alongside
        // other tasks instead of queuing behind them on the serial default.
        if ( Utils.hasHoneycomb() ) {
        	recommendFriendCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
        	recommendFriendCountTask.execute(new Void[0]);
        }
    }
	AsyncTask<Void, Integer, Integer> recommendFriendCountTask = null;


	/**
	 * getItem creates each page's fragment, while instantiateItem records whichever fragment the
	 * base adapter returns. The base adapter can return a fragment restored by the FragmentManager
	 * instead of calling getItem, so recording there captures restored fragments as well.
	 */
	public class MainViewsAdapter extends FragmentPagerAdapter
	{
		
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		private FriendsFragment mFriendsFragment;
		private ChattingFragment mChattingFragment;
		private MoreFragment mMoreFragment;

	    public MainViewsAdapter( FragmentManager fm ) {
	        super( fm );
	    }
	    
	    @Override
	    public Fragment getItem(int position) {
	        switch (position) {
	            case MAIN_PAGE_FRIENDS:
	            	return new FriendsFragment();
	            case MAIN_PAGE_CHATS:
	            	return new ChattingFragment();
	            case MAIN_PAGE_MORE:
	            	// The more page reports badge changes through this listener, which redraws the
	            	// more tab badge unless the activity is destroyed.
	            	MoreFragment moreFagme = new MoreFragment();
	            	moreFagme.setBadgeUpdateListener(new MoreFragment.IOnBadgeUpdatedListener() {
						@Override
						public void onBadgeUpdated() {
							if(mDestroyed)
								return;
							
							updateMoreBadgeCount();
						}
					});
	            	return moreFagme;
	        }

	        return null;
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	    
	    /**
	     * Returns null unless the array holds more entries than the position: with only pages 0
	     * and 1 registered, asking for 2 gives null.
	     */
	    public Fragment getRegisteredFragment(int position) {
	    	if ( registeredFragments.size() > position ) {
	    		return registeredFragments.get(position);
	    	}
	    	
	    	return null;
	    }
	    
	    
	    /**
	     * The base adapter builds each fragment's tag from this id, so returning the position
	     * keeps the same tag for a page across recreation.
	     */
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public int getCount() {
	        return 3; 
	    }
	}
	
	/**
	 * Stops page swipes while a popup is over the pager; releasePagerScroll undoes it from
	 * onFinish and from onActivityResult.
	 */
	public void lockPagerScroll() {
		if ( mViewPager != null ) {
			mViewPager.lockScroll();
		}
	}
	
	public void releasePagerScroll() {
		if ( mViewPager != null ) {
			mViewPager.releaseScroll();
		}
	}
	
	/**
	 * An id type of 2 marks a sub-account, which onResume leaves out of the restore offer.
	 */
	private boolean isSubAccount() {
        return UserInfoManager.inst().getMyUserInfo().getIdType() == 2;
    }
	
	/**
	 * Asks the server for backed-up chat data behind the progress bar. A non-empty list offers a
	 * dialog whose button opens the restore screen, while an empty list or a failure shows
	 * nothing.
	 */
	void processAutoRestore() {
		mProgressBar.setVisibility(View.VISIBLE);

		ChatRoomsManager.inst(this).reqGetBackupChatData(this, new ChatRoomsManager.ResponseWithBackupAPIResponseData() {
			@Override
			public void onResult(boolean success, BackupAPIResponseData data) {
				if (mDestroyed)
					return;
				
				mProgressBar.setVisibility(View.GONE);
				if (data != null && data.backupChatDataList != null && data.backupChatDataList.size() > 0) {
					final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MainMenuActivity.this);
		            dialog.makeType6(getString(R.string.wibeetalk_restore_auto_message), null, getString(R.string.cancel)
		                    , getString(R.string.wibeetalk_restore_btn)
		                    , new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
		                @Override
		                public void onClick(View v) {
		                	if(mDestroyed)
		                		return;
		                	
		                    dialog.dismiss();
		                    Intent i = new Intent(MainMenuActivity.this, MessageBackupRestoreActivity.class);
		                    startActivity(i);
		                }
		            });
		            dialog.show();
				}
			}
		});
	}
}

/*
 * Runs a WebView screen for the store, account and settings pages, and for pages given by the
 * caller. onCreate reads a mode from the intent, picks a server URL, builds a form-style POST
 * body, registers three JavaScript bridges and loads the page. While the page is shown,
 * shouldOverrideUrlLoading decides which URLs stay inside the WebView and which go to other apps,
 * and a page that opens a new window gets a full-screen dialog holding a child WebView. Pages call
 * the bridge methods, which mostly post work to the main-thread handler and answer by loading
 * javascript: URLs that call named functions on the page. Purchases go from the page to the server
 * for order info, then through the IabHelper purchase and consume steps, then back to the server.
 * The flags mDestroyed, mWebHistoryControl and mClearHistoryAfterNavigationComplete are shared by
 * these paths and decide whether callbacks run, where back presses go and when history is cleared.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.domains.AvailablePackageInfo;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.store.EmoticonPackageDownloader;
import com.melrevik.dontalk2.store.PackageItemViewDialog;
import com.melrevik.dontalk2.store.PurchaseInfo;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.util.IabHelper;
import com.melrevik.dontalk2.util.IabResult;
import com.melrevik.dontalk2.util.Inventory;
import com.melrevik.dontalk2.util.Purchase;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Callers pass DONTALK_WEBVIEW_MODE plus the extras that mode reads ("url", "param", "packageID",
 * "itemName", "userIdx", "userName", the notice open type and the initial title); setResult is
 * always RESULT_OK.
 */
public class DontalkWebViewActivity extends BaseFragmentActivity{

	/**
	 * Intent extra key for the int mode; when it is absent, getIntExtra returns 0, which is
	 * DONTALK_WEBVIEW_MODE_STORE_POINT.
	 */
	public final static String DONTALK_WEBVIEW_MODE = "dontalk_webview_mode";
	public final static String DONTALK_WEBVIEW_INIT_TITLE = "dontalk_webview_init_title";

	/**
	 * Read only in notice mode; any non-null value switches the URL to the detail page and is sent
	 * as openType in the POST body.
	 */
	public final static String DONTALK_WEBVIEW_NOTICE_OPEN_TYPE = "dontalk_webview_notice_open_type";
	
	/**
	 * Static and mutable, so it applies to every instance. While it is true, the title bar is
	 * hidden at creation, on every URL override and on every resource load, and the back key is
	 * sent to the page whenever the bar is hidden.
	 */
	public static boolean WEBVIEW_TITLE_REMOVE = false;
	
	/**
	 * Mode values compared in onCreate's if-chain; a value that matches no branch keeps the
	 * default store request URL with the default POST body.
	 */
	public final static int DONTALK_WEBVIEW_MODE_STORE_POINT = 0;
	public final static int DONTALK_WEBVIEW_MODE_STORE_HOME = 1;
	public final static int DONTALK_WEBVIEW_MODE_STORE_SHOP = 2;
	public final static int DONTALK_WEBVIEW_MODE_STORE_BRINICLE_LOGIN = 3;
	public final static int DONTALK_WEBVIEW_MODE_STORE_BRINICLE_LOGIN_WITHOUT_MOVETO = 4;
	public final static int DONTALK_WEBVIEW_MODE_ACCOUNT = 5;
	public final static int DONTALK_WEBVIEW_MODE_SEARCH_ID = 6;
	public final static int DONTALK_WEBVIEW_MODE_COMPANY = 7;
	public final static int DONTALK_WEBVIEW_MODE_CUSTOM = 8;
	public final static int DONTALK_WEBVIEW_MODE_VERSION_INFO = 9;
	public final static int DONTALK_WEBVIEW_MODE_STORE_EMOTICON_BY_PACKAGEID = 10;
	public final static int DONTALK_WEBVIEW_MODE_STORE_EMOTICON_BY_ITEM_NAME = 11;
	public final static int DONTALK_WEBVIEW_MODE_TERMS_OF_SERVICE = 12;
	public final static int DONTALK_WEBVIEW_MODE_PRIVACY_TERMS = 13;
	public final static int DONTALK_WEBVIEW_MODE_NOTICE = 14;
	public final static int DONTALK_WEBVIEW_MODE_HELP = 15;
	public final static int DONTALK_WEBVIEW_MODE_DELETE_ACCOUNT = 16;
	public final static int DONTALK_WEBVIEW_MODE_ACCOUNT_FOR_GAME = 17;
	public final static int DONTALK_WEBVIEW_MODE_INQUIRY = 18;
	public final static int DONTALK_WEBVIEW_MODE_GIFT = 19;
	public final static int DONTALK_WEBVIEW_MODE_GIFT_SHOP = 20;
	
	int mWebviewOpenMode;
	
	/**
	 * Set to null in onStop once the activity is finishing, so callbacks that can run later check
	 * mDestroyed or null before touching it.
	 */
	BrinicleWebView mWebView;	
	View mProgressBar;
	View mHistoryBack;
	View closeBtn;
	TextView mTitle;
	/**
	 * Created on the main thread in onCreate; bridge methods post to it so that view and WebView
	 * calls run on that thread.
	 */
	Handler mHandler;
	
	/**
	 * Pending file-chooser callback. It is answered once, in onActivityResult for request 1800 or
	 * with null in onStop when finishing, and cleared after the answer.
	 */
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Set by the page through setHistoryControl and reset to false at the start of every page
	 * load. While it is true, the title back button and the device back key are sent to the page
	 * instead of going back in the app.
	 */
	boolean mWebHistoryControl = false;

	/**
	 * Set in onDestroy; bridge methods and async callbacks check it first so nothing runs against
	 * a torn-down screen.
	 */
	private boolean mDestroyed = false;
	/**
	 * Set by loadUrlWithHistoryClear and consumed by the next onPageFinished, which clears history
	 * so the page just loaded becomes the only entry.
	 */
	private boolean mClearHistoryAfterNavigationComplete = false;
	
	DontalkStoreJavascriptFunction mJavascriptFunction;
	DontalkCommonJavascriptFunction mCommonJavascriptFunction;
	
	BrinicleWebGameJavascriptFunction mGameJavascriptFunction;
	
	/**
	 * Request code given to launchPurchaseFlow; the result comes back through
	 * mHelper.handleActivityResult in onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * Stays null when CONFIG_SUPPORT_CHINA_AKA is true, and then processPurchaseProduct fails at
	 * once.
	 */
	IabHelper mHelper = null;
	/**
	 * Holds the billing setup failure message. While it is non-null, purchaseProduct and
	 * purchaseGiftProduct report code "90030" with this message without calling the server.
	 */
	String mHelperInitErrorMessage = null;

	/**
	 * Result callback for processPurchaseProduct; onFailure gets a null message when the helper is
	 * missing or the SKU or payload checks fail.
	 */
	public interface IOnPurchaseProductListener{
		public void onSuccess(Purchase purchase);
		public void onFailure(String message);
	}
	
	/**
	 * Steps run in order: views, WebView clients, bridges, URL and body by mode, load, billing
	 * setup. Bridges are added before the load so the first page can call them; custom mode
	 * without a URL returns before the load and the billing setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slide-in animation paired with the slide-out in finish().
		overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.stand);
		
		setContentView(R.layout.gs_webview);
		
		mProgressBar = findViewById(R.id.custom_progressbar);
		
		Intent intent = getIntent();
		
		mHistoryBack = findViewById(R.id.view_dontalk_title_bar_back);
		// Hidden until the page takes history control and asks for the button through
		// setHistoryBackVisible.
		mHistoryBack.setVisibility(View.GONE);
		mHistoryBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing unless the page has taken history control.
				if(mWebHistoryControl){
					mCommonJavascriptFunction.callOnHistoryBackPressed();
				}
			}
		});
		
		closeBtn = findViewById(R.id.view_dontalk_title_bar_close);
		closeBtn.setVisibility(View.VISIBLE);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.hideSoftKeyboard(DontalkWebViewActivity.this);	
				finish();
				closeAnimation();
			}
		});
		
		// 게임 스토어시 타이틀바 제거 (스토어시 javascript 로 제어함)
		if( WEBVIEW_TITLE_REMOVE ) {
			// Hidden again on URL overrides and resource loads, and shown again by onReceivedError
			// when the network is up.
			findViewById(R.id.rl_dontalk_title_bar).setVisibility(View.GONE);
		} 
		
		mHandler = new Handler();
		
		mTitle = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
		mWebView = (BrinicleWebView)findViewById(R.id.wvContent);
		
		// Software rendering is forced for this WebView only on API level 19.
		if (android.os.Build.VERSION.SDK_INT == 19) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			
			
			// A window.open from the main page gets a new child WebView inside a dialog;
			// isParentMain is true, so cancelling that dialog finishes the whole activity.
			@Override
	    	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
	    		WebView newWebView = createChildWebViewDialog(true);
	    		
	    		// The transport hands the new WebView back to the engine, and sendToTarget
	    		// finishes the handoff so the popup's content loads into it.
	    		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
	    		transport.setWebView(newWebView);
	    		resultMsg.sendToTarget();
	    		
	    		return true;
	    	}
			
			@Override
	    	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	    		openFileChooser(uploadMsg,"");
	    	}

	    	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	    		openFileChooser(uploadMsg,"");
	    	}
	    	
		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		        mUploadMessage = uploadMsg;
		        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		        i.addCategory(Intent.CATEGORY_OPENABLE);
		        i.setType("image/*");
		        // Request code 1800 is matched in onActivityResult, which passes the chosen Uri to
		        // mUploadMessage.
		        startActivityForResult(Intent.createChooser(i, "File Chooser"), 1800);
		    }
			
		});
		
		mWebView.setWebViewClient(new WebViewClient(){
			
			// Returning true means the app handled the URL and the WebView loads nothing; false
			// lets the WebView load it. After destroy it always returns false.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(mDestroyed) return false;
				
				// The EUC-KR-decoded form is used only for the tel: check and the dial intent; if
				// decoding fails, the raw URL is used.
				String decodeURL = url;
				try{
					decodeURL = URLDecoder.decode(url, "EUC-KR");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
				
				if( WEBVIEW_TITLE_REMOVE ) {
					findViewById(R.id.rl_dontalk_title_bar).setVisibility(View.GONE);
			    }
				
				// ACTION_DIAL only opens the dialer with the number filled in; the page stays
				// where it is.
				if (decodeURL.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(decodeURL));
					startActivity(intent);
					return true;
				} else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
					if( url.contains("http://market.android.com") ||
							url.contains("vguard") ||
							url.contains("droidxantivirus") ||
							url.contains("v3mobile") ||
							url.endsWith(".apk") ||
							url.contains("ansimclick") ||
							url.contains("http://m.ahnlab.com/kr/site/download") ||
							url.contains("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp") ||
							url.contains("mvaccine") ) {

						Intent intent = null;
						try {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

							// A URL beginning "intent" with the listed package name is started
							// straight from the intent URI, skipping the market lookup.
							if (url.startsWith("intent") && url.contains("com.ahnlab.v3mobileplus")) {
								view.getContext().startActivity(Intent.parseUri(url, 0));
								return true;
							}
							if (url.startsWith("intent")) {
								// 설치 되어 있지 않다면..
								if (getPackageManager().resolveActivity(intent, 0) == null) {
									// 마켓에 작성된 패키지 id값.
									String packageName = intent.getPackage();
									// When no activity resolves the intent but it names a package,
									// a market search for that package opens instead.
									if (packageName != null) {
										Uri uri = Uri.parse("market://search?q=pname:" + packageName);
										// uri를 이용해서 인탠트를 생성하고,
										Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
										// 인텐트로 액티비티를 시작한다
										startActivity(marketIntent);
										return true;
									}
								}
								// 설치 되어 있다면..
								Uri uri = Uri.parse(intent.getDataString());
								Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(newIntent);
								return true;
							} else {
								Uri uri = Uri.parse(url);
								Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(newIntent);
								return true;
							}
							
						} catch (ActivityNotFoundException e) {
							// Missing handler apps and unparsable URIs are ignored, but the load
							// is still cancelled by returning true.
							return true;
						} catch (URISyntaxException e) {
							return true;
						}

					} else {
						
						//인터넷 연결여부 판단
						if (!Global.isNetworkAvailable(DontalkWebViewActivity.this)) {
							// Offline, the bundled no-network page replaces the load and true
							// stops the original URL; online, false lets the WebView load it.
							mWebView.loadUrl("file:///android_asset/noNetwork.html");
							return true;
						} else {
							view.requestLayout();
							return false;
						}
						
					}
				} else {
					
					// Any other scheme, such as intent:, market: or an app-specific scheme, is
					// sent to an external app and never loaded in the WebView.
					Uri uri = Uri.parse(url);
					
					// intent: URIs are parsed. Adding CATEGORY_BROWSABLE and clearing the
					// component and selector limits the match to browsable activities and ignores
					// any explicit target the page named.
					if (url.startsWith("intent")) { // chrome 버젼 방식
						Intent intent = null;
						try {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}

						// An unparsable intent URI is dropped and the load is cancelled.
						if (intent == null) return true;
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						// 실행 가능한 앱이 있으면 앱 실행
						if (getPackageManager().resolveActivity(intent, 0) != null) {
							// If starting the resolved app throws, control falls through to the
							// generic ACTION_VIEW attempt below.
							try{
								startActivity(intent);
			    		        return true;
							}catch(Exception e){
							}
			    		}else{  // 없을 경우 마켓 이동
				        	// 마켓에 작성된 패키지 id 값
				        	String packageName = intent.getPackage();
				        	// With no package name, control falls through to the generic
				        	// ACTION_VIEW of the raw URI.
				        	if (packageName != null)
			        		{
			        			uri = Uri.parse("market://search?q=pname:" + packageName);
				    		    Intent intentFirst = new Intent(Intent.ACTION_VIEW, uri);
				    		    try
			        			{
				    		        startActivity(intentFirst);
			        			}catch(Exception e){
			        				e.printStackTrace();
			        			}
			        			return true;
			        		}
				        }
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		        try{
    		        	startActivity(intent);
    		        }catch(Exception e){
    		        	// ISP 모바일 실행에 실패하면 상점 에러페이지로 이동한다.
    		        	if( url.startsWith("ispmobile://") ) {
    		        		String TREENO_ISP_ERROR = ServerUrls.getServerStoreShop() + "/etc/ispErrorPage";
    		        		mWebView.loadUrl(TREENO_ISP_ERROR);
    		        		return false;
    		        	}
    		        }
    		        return true;
				} 
			}
			
			// Re-hides the title bar on each sub-resource load while WEBVIEW_TITLE_REMOVE is set,
			// in case an earlier error showed it.
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				if(mDestroyed) return;
				
				if( WEBVIEW_TITLE_REMOVE ) {
					findViewById(R.id.rl_dontalk_title_bar).setVisibility(View.GONE);
				} 
			}

			// Offline failures show the no-network page. Online failures bring the title bar back
			// so its close button can be reached even in title-removed mode.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if(mDestroyed) return;
				
				if (Global.isNetworkAvailable(DontalkWebViewActivity.this) == false) {
					mWebView.loadUrl("file:///android_asset/noNetwork.html");
				}else{
					findViewById(R.id.rl_dontalk_title_bar).setVisibility(View.VISIBLE);
				}
			}

			// History is cleared after the load finishes, once per request, because clearing
			// earlier would leave the page being replaced in the list.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(mDestroyed) return;
				
				if(mClearHistoryAfterNavigationComplete){
					view.clearHistory();
					mClearHistoryAfterNavigationComplete = false;
				}
				
				// 페이지 로딩 끝
				setTopButton();
			}
			
			// Each new page starts without history control and must enable it again; this runs
			// even after destroy.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mWebHistoryControl = false;
				mHistoryBack.setVisibility(View.GONE);
			}
			
			// Form resubmission is always resent without asking the user.
			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				if(mDestroyed) return;
				resend.sendToTarget();
			}
		});

		// Pages reach these objects as window.dontalkStoreJS, window.dontalkCommonJS and
		// window.brinicleJS.
		mJavascriptFunction = new DontalkStoreJavascriptFunction();
		mWebView.addJavascriptInterface(mJavascriptFunction, "dontalkStoreJS");
		
		mCommonJavascriptFunction = new DontalkCommonJavascriptFunction();
		mWebView.addJavascriptInterface(mCommonJavascriptFunction, "dontalkCommonJS");
		
		// The game bridge gets the application context and this WebView; onPause and onResume
		// forward activity pauses and resumes to it.
		mGameJavascriptFunction = new BrinicleWebGameJavascriptFunction(getApplicationContext(), mWebView, null);
		mWebView.addJavascriptInterface(mGameJavascriptFunction, "brinicleJS");
			
		int mode = intent.getIntExtra(DONTALK_WEBVIEW_MODE, 0);
		mWebviewOpenMode = mode;
		
		String initTitle = intent.getStringExtra(DONTALK_WEBVIEW_INIT_TITLE);
		if( initTitle != null ) {
			mTitle.setText(initTitle);
		}
		
		//Post Param
		String postParam = makeDefaultPostParam();
		
		// The market type is added only to the body built here; loadUrlWithHistoryClear does not
		// add it.
		if(Global.CONFIG_MARKET_TYPE!=null){
			postParam += "&market=" + Global.CONFIG_MARKET_TYPE;
		}
		
		// Default base URL. Modes that append a path build on it, and the others replace it; for
		// example, account mode gives the store request URL plus "/account/info".
		String url = ServerUrls.getServerStoreRequest();
		
		if (mode == DONTALK_WEBVIEW_MODE_STORE_POINT) { // 포인트 충전
			url = ServerUrls.getServerStoreShop() + "/point/main";
		} else if (mode == DONTALK_WEBVIEW_MODE_STORE_HOME) { // Store Home
			url = ServerUrls.getServerStoreShop() + "/main";
		} else if (mode == DONTALK_WEBVIEW_MODE_STORE_SHOP) { // Store Shop
			url = ServerUrls.getServerStoreShop() + "/shop";
		} else if (mode == DONTALK_WEBVIEW_MODE_STORE_BRINICLE_LOGIN) { // 브리니클 로그인 후 브리니클로 이동
			postParam += "&movepage=BriLogin";
			url += "/storeMovePage";
		} else if (mode == DONTALK_WEBVIEW_MODE_STORE_BRINICLE_LOGIN_WITHOUT_MOVETO) { // 브리니클 로그인 후 브리니클로 이동하지않음.
			postParam += "&movepage=BriLoginNoMove";
			url += "/storeMovePage";
		} else if (mode == DONTALK_WEBVIEW_MODE_ACCOUNT) { // 트리노 계정
			url += "/account/info";
		} else if (mode == DONTALK_WEBVIEW_MODE_ACCOUNT_FOR_GAME) { // 게임용 계정 정보
			url += "/account/info";
			postParam += "&returnType=game";
			String param = intent.getStringExtra("param");
			if (param != null) {
				postParam += "&param=" + param;
			}
		} else if (mode == DONTALK_WEBVIEW_MODE_SEARCH_ID) { // 아이디 검색
			url += "/searchID/searchID";
		} else if (mode == DONTALK_WEBVIEW_MODE_COMPANY) { // 회사 정보
			url += "/account/companyInfo";
		} else if (mode == DONTALK_WEBVIEW_MODE_CUSTOM) {
			url = intent.getStringExtra("url");
			if(url==null){
				finish();
				closeAnimation();
				return;
			}
			
			String param = intent.getStringExtra("param");
			if (param != null) {
				postParam += "&param=" + param;
			}
		} else if (mode == DONTALK_WEBVIEW_MODE_VERSION_INFO) {
			url += "/account/versionUpdate";
		} else if( mode == DONTALK_WEBVIEW_MODE_STORE_EMOTICON_BY_PACKAGEID ) {
			String packageID = intent.getStringExtra("packageID");
			url =  ServerUrls.getServerStoreShop() + "/emoticon/detail";
			if(packageID!=null){
				url += "/" + packageID;
			}
			
		} else if( mode == DONTALK_WEBVIEW_MODE_STORE_EMOTICON_BY_ITEM_NAME ) {
			String itemName = intent.getStringExtra("itemName");
			url =  ServerUrls.getServerStoreShop() + "/emoticon/detailItemName";
			if( itemName != null ) {
				postParam += "&itemName=" + itemName;
			}
		} else if( mode == DONTALK_WEBVIEW_MODE_TERMS_OF_SERVICE){
			postParam += "&msgType=service";
			url = ServerUrls.getServerStoreRequest() + "/setting/messagePolicy";
		} else if( mode == DONTALK_WEBVIEW_MODE_PRIVACY_TERMS){
			postParam += "&msgType=privacyCollect";
			url = ServerUrls.getServerStoreRequest() + "/setting/messagePolicy";
		} else if( mode == DONTALK_WEBVIEW_MODE_NOTICE){
			url =  ServerUrls.getServerStoreRequest() + "/setting/notice";
			String openType = intent.getStringExtra(DONTALK_WEBVIEW_NOTICE_OPEN_TYPE);
			if( openType != null ) {
				url += "/detail";
				postParam += "&openType=" + openType;
			}
		} else if( mode == DONTALK_WEBVIEW_MODE_HELP){
			url =  ServerUrls.getServerStoreRequest() + "/setting/faq";
		} else if( mode == DONTALK_WEBVIEW_MODE_DELETE_ACCOUNT){
			url += "/account/deleteAccount";
		} else if (mode == DONTALK_WEBVIEW_MODE_INQUIRY) { // 문의하기
			url =  ServerUrls.getServerStoreShop() + "/help/inquiry";
		} else if (mode == DONTALK_WEBVIEW_MODE_GIFT) { // 선물하기 웹 화면으로 넘어간다
			String userIdx = intent.getStringExtra("userIdx");
			String userName = intent.getStringExtra("userName");
			url = ServerUrls.getServerStoreShop() + "/main/selectedFriend/" + userIdx;
			postParam += "&friendExternalID=" + userIdx;
			postParam += "&friendName=" + userName;
		} else if (mode == DONTALK_WEBVIEW_MODE_GIFT_SHOP) { // 선물 상점 홈
			url = ServerUrls.getServerStoreShop() + "/main/giftMain";
		}
				
				
		// The whole body goes in one postUrl call; offline, only the bundled page is shown and
		// nothing is sent.
		if (Global.isNetworkAvailable(DontalkWebViewActivity.this) == false) {
			mWebView.loadUrl("file:///android_asset/noNetwork.html");
		} else {
			mWebView.postUrl(url,  EncodingUtils.getBytes(postParam, "BASE64"));	
		}
		
		// Billing is set up once per activity and never in the China configuration; the setup
		// result arrives later in the listener.
		if( (mHelper == null) && (Global.CONFIG_SUPPORT_CHINA_AKA == false) ) {
			mHelper = new IabHelper(getApplicationContext(), "GOOGLE_PLAY_LICENSE_KEY_PLACEHOLDER");
			
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					// 결제 모듈 초기화
					if( result.isSuccess() == false ) {
						// Kept so later purchase requests can report why billing is unavailable.
						mHelperInitErrorMessage = result.getMessage();
						return;
					}
					
					if(mHelper==null) return;
					
					// 구글 스토어에 남아있는 미처리 상품들에 대해 처리한다.
					try{
						// Checks owned but unconsumed purchases. Only those whose order IDs the
						// server confirms are consumed, so unconfirmed ones stay owned for a later
						// attempt.
						mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
						{
							@Override
							public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
							{
								if (result.isSuccess())
								{
									final List<Purchase> purchases = inventory.getAllPurchases();
											
									if( (purchases != null) && (purchases.size() > 0) ) {
										DontalkStoreService.inst().requestPostCheckPlayStoreOrder(getApplicationContext(), inventory, new DontalkStoreService.IOnPostCheckPlayStoreOrder() {
											
											@Override
											public void onSuccess(final ArrayList<String> orderIDs) {
												
												if( (orderIDs != null) && (orderIDs.size() > 0) ) {
													final List<Purchase> successPurchases = new ArrayList<Purchase>();
													
													// For each confirmed order ID, the first purchase
													// with the same order ID is taken. For example, IDs
													// ["A","C"] against purchases A, B and C consume A
													// and C and leave B.
													for( String order : orderIDs ) {
														for( Purchase purchase : purchases ) {
															if( order != null && order.equals(purchase.getOrderId()) ) {
																successPurchases.add(purchase);
																break;
															}															
														}
													}
													
													if( (successPurchases != null) && (successPurchases.size() > 0) ) {
														
														// A null listener means the consume results are not
														// checked.
														mHelper.consumeAsync(successPurchases, null);														
													}
												}
											}
											
											@Override
											public void onFailure() {
											}
										});
									}
								}
							}
						});
					}catch(Exception e){
						// Any exception from the inventory query is printed and setup otherwise
						// goes on.
						e.printStackTrace();
					}
				}
			});
		}
		
		// 타이틀 버튼 정리
		setTopButton();
	}
	
	/**
	 * Builds the query-string body shared by every store load. useridx, deviceKey, os=0, locale
	 * (country code only), appVersion, model, osVersion and manufacturer are always present;
	 * userToken and userId are added only when non-empty. Requires getMyUserInfo() to return a
	 * user.
	 */
	String makeDefaultPostParam(){
		UserInfo userinfo = UserInfoManager.inst().getMyUserInfo();
		String postParam = "useridx=" + userinfo.useridx();
		String userToken = userinfo.getUserToken();
		if (userToken != null && userToken.length() > 0) {
			postParam += "&userToken=" + userToken;
		}
		postParam += "&deviceKey=" + Global.getDeviceKey(getApplicationContext());
		postParam += "&os=0";//안드로이드
		postParam += "&locale=" + Locale.getDefault().getCountry();//Locale 추출
		postParam += "&appVersion=" + Global.getVersion(getApplicationContext());//브리니클앱버젼
		
		String userId = userinfo.getUserAccount();
		if (userId != null && userId.length() > 0) {
			postParam += "&userId=" + userId;
		}
		postParam += "&model=" + Build.MODEL;
		postParam += "&osVersion=" + String.valueOf(Build.VERSION.SDK_INT);
		postParam += "&manufacturer=" + Build.MANUFACTURER;
		
		return postParam;
	}

	/**
	 * Always reports RESULT_OK to the caller, and the slide-out animation is set after
	 * super.finish() so it applies to this exit.
	 */
	@Override
	public void finish() {
		setResult(Activity.RESULT_OK);			
		super.finish();
		overridePendingTransition(R.anim.stand, R.anim.slide_out_bottom);
	}
	
	/**
	 * Runs the teardown only when finishing. A pending chooser gets null so the page is not left
	 * waiting, then the WebView is destroyed and dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(isFinishing()){
			// 업로드 메시지 사용 후 초기화
			if (mUploadMessage != null) {
				try{
					mUploadMessage.onReceiveValue(null);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			mUploadMessage = null;
			
			if(mWebView != null){
				mWebView.destroy();
			}
			mWebView = null;
		}
	}
	
	/**
	 * Set after the base teardown; from here every guarded callback becomes a no-op.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mDestroyed = true;
	}
	
	/**
	 * Lets the game bridge react to the activity losing the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(mDestroyed) return;
		
		if( mGameJavascriptFunction != null ) {
			mGameJavascriptFunction.onActivityPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mDestroyed) return;
		
		if( mGameJavascriptFunction != null ) {
			mGameJavascriptFunction.onActivityResume();
		}
	}

	/**
	 * The back key first closes any fragment tagged "popup", such as the package item dialog.
	 * Then, in title-removed mode, a visible title bar means a normal back and a hidden one hands
	 * back to the page; otherwise history control decides. Back is always consumed, and after
	 * destroy every key is swallowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mDestroyed) return true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// 팝업창 처리
			String tag = "popup";
			
			if (getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
				return true;
			}
			
			//스토어 (Webview) 에서 백버튼 처리
			if( WEBVIEW_TITLE_REMOVE ) {
				View stroeTitle = findViewById(R.id.rl_dontalk_title_bar);
				if( stroeTitle.getVisibility() == View.VISIBLE ) {
					super.onBackPressed();
				} else if( mCommonJavascriptFunction != null ) {
					mCommonJavascriptFunction.callOnDeviceBackPressed();
				} else {
					super.onBackPressed();
				}
			} else if (mWebHistoryControl){
				mCommonJavascriptFunction.callOnDeviceBackPressed();
			} else {
				super.onBackPressed();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	/**
	 * The billing helper sees the result first. When it does not claim it, the request code picks
	 * the friend-picker or photo-chooser handling, and super runs last.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Pass on the activity result to the helper for handling
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// handled by the billing helper
		} else {
			
			switch( requestCode ) {
			
				case 1313:
				{
					// Selected user IDs are joined with commas, so ["a","b"] reaches the page as
					// "a,b"; no data or no list sends an empty string.
					if(data != null)
					{
						ArrayList<String> users = data.getStringArrayListExtra("users");
						if(users!=null){
							String usersToString = Utils.arrayToString((List<String>)users, ",");
							mCommonJavascriptFunction.callOnSelectFriends(usersToString);
						}else{
							mCommonJavascriptFunction.callOnSelectFriends("");
						}
					}
					else
					{
						mCommonJavascriptFunction.callOnSelectFriends("");
					}
				}
				break;
				case 1316:
				{
					if(data != null)
					{
						ArrayList<String> users = data.getStringArrayListExtra("users");
						if(users!=null){
							String usersToString = Utils.arrayToString((List<String>)users, ",");
							mCommonJavascriptFunction.callOnSelectFriendsForStore(usersToString);
						}else{
							mCommonJavascriptFunction.callOnSelectFriendsForStore("");
						}
					}
					else
					{
						mCommonJavascriptFunction.callOnSelectFriendsForStore("");
					}
				}
				break;
				// Photo result: the Uri is passed only with RESULT_OK and data, otherwise null,
				// which tells the WebView the pick was cancelled. Returning early when nothing is
				// pending skips super.onActivityResult.
				case 1800:
				{ //사진 선택 결과 전달
					if (mUploadMessage == null) {
						return;
					}

					Uri result = null;

					if (data != null && resultCode == RESULT_OK) {
						result = data.getData();						
					}
					
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				}
				break;
			}
		
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * True when at least one activity with the default category handles ACTION_VIEW for the URI.
	 */
	public boolean isAvailableIntent(String uri) {
		Uri path = Uri.parse(uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, path);
		
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (list == null)
			return false;

		return (list.size() > 0);
	}
	
	/**
	 * The store order ID goes to Google Play as the developer payload. It is checked against the
	 * returned purchase both after the purchase and after the consume, and only a consumed,
	 * matching purchase counts as success.
	 */
	public void processPurchaseProduct(final String inAppProductID,final String storeOrderID, final IOnPurchaseProductListener callback) {
		
		if( mHelper == null ) {
			if( callback != null ) {
				callback.onFailure(null);
			}
			return;
		}
		
		mHelper.launchPurchaseFlow(DontalkWebViewActivity.this, inAppProductID, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			
			@Override
			public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
				if( result.isFailure() ) {
					if( callback != null ) {
						callback.onFailure(result.getMessage());
					}
					return;
				}
				
				// A purchase missing its SKU or payload is rejected before any comparison, which
				// avoids calling equals on null.
				if( (info.getSku() == null) || (info.getDeveloperPayload() == null) ) {
					if( callback != null ) {
						callback.onFailure(null);
					}
					return;
				}
				
				// The product must be the one requested and the payload must be this order's ID;
				// otherwise the purchase is not consumed or reported.
				if( info.getSku().equals(inAppProductID) == false || 
						info.getDeveloperPayload().equals(storeOrderID) == false ) {
					if( callback != null ) {
						callback.onFailure(null);
					}
					return;
				}
				
				// Consuming lets the same product be bought again; success is reported only after
				// the consume.
				mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
					
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						
						if( result.isFailure() ) {
							if( callback != null ) {
								callback.onFailure(result.getMessage());
							}
							return;
						}
						
						if( (purchase.getSku() == null) || (purchase.getDeveloperPayload() == null) ) {
							if( callback != null ) {
								callback.onFailure(null);
							}
							return;
						}
						
						if( purchase.getSku().equals(inAppProductID) == false || 
								purchase.getDeveloperPayload().equals(storeOrderID) == false ) {
							if( callback != null ) {
								callback.onFailure(null);
							}
							return;
						}
						
						if( callback != null ) {
							callback.onSuccess(purchase);
						}
					}
				});
			}			
		}, storeOrderID);
	}
	
	
	/**
	 * Only hides the back button; only setHistoryBackVisible shows it.
	 */
	void setTopButton(){
		// 뒤로가기 버튼 처리
		if(mWebHistoryControl == false){
			mHistoryBack.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Store-side bridge (dontalkStoreJS). Entry points check mDestroyed, do the work or post it,
	 * and answer through the call* methods, which evaluate javascript: URLs on the page.
	 */
	public class DontalkStoreJavascriptFunction{ 
		
		/**
		 * At most one item dialog is tracked; showPackageItem replaces it.
		 */
		PackageItemViewDialog mPackageItemViewDialog;
		
		/**
		 * Answers with the available package IDs joined by commas through
		 * onResponseAvailablePackages.
		 */
		@JavascriptInterface
		public void getAvailablePackages(){
			if(mDestroyed) return;
			
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(mDestroyed) return;
					
					String listToStringPackageId = Utils.arrayToString(DontalkStoreService.inst().getAvailablePackageIdList(getApplicationContext()), ",");
					callOnResponseAvailablePackages(listToStringPackageId);
				}
			});
		}
		
		/**
		 * Offline, the no-network page loads. Online, a downloader dialog tagged "downloader"
		 * reports success or failure to the page; when the package is already installed, it closes
		 * and an alert is shown.
		 */
		@JavascriptInterface
		public void downloadPackage(final String packageId){
			
			if(mDestroyed) return;
			
			//인터넷 연결여부 판단
			if (Global.isNetworkAvailable(DontalkWebViewActivity.this) == false) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(mDestroyed) return;
						mWebView.loadUrl("file:///android_asset/noNetwork.html");
					}
				});
			} else {
			
				EmoticonPackageDownloader downloader = new EmoticonPackageDownloader(getApplicationContext(), packageId, new EmoticonPackageDownloader.IOnDownloadListener() {				
					@Override
					public void onDownloadStart() {
						
					}
					
					@Override
					public void onDownloadFailed(String failedId) {
						if(mDestroyed) return;
						callOnDownloadFailed(failedId);
					}
					
					@Override
					public void onDownloadComplete(String successId) {
						if(mDestroyed) return;
						callOnDownloadComplete(successId);
					}

					@Override
					public void onDownloadAreadyInstalled(EmoticonPackageDownloader downloader) {
						if( downloader != null ) {
							downloader.dismiss();
						}
						
						DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkWebViewActivity.this);
						dialog.makeType5(getString(R.string.dontalk_emoticon_download_already_installed), null, null);
						dialog.show();
					}
				});
			
				downloader.show(getSupportFragmentManager(), "downloader");
			}
		}
		
		/**
		 * Takes comma-separated package IDs, so "a,b" downloads a and b in one downloader dialog;
		 * a null argument does nothing.
		 */
		@JavascriptInterface
		public void downloadMultiPackage(final String packageIds){
			if(mDestroyed) return;
			
			//인터넷 연결여부 판단
			if (Global.isNetworkAvailable(DontalkWebViewActivity.this) == false) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(mDestroyed) return;
						mWebView.loadUrl("file:///android_asset/noNetwork.html");
					}
				});
			} else {
		
				if(packageIds==null) return;
				
				String[] packageIdSet = packageIds.split(",");
				
				if( packageIdSet != null && packageIdSet.length > 0 ) {
				
					EmoticonPackageDownloader downloader = new EmoticonPackageDownloader(DontalkWebViewActivity.this, packageIdSet, new EmoticonPackageDownloader.IOnDownloadListener() {				
						
						@Override
						public void onDownloadStart() {
							
						}
						
						@Override
						public void onDownloadFailed(String failedId) {
							if(mDestroyed) return;
							callOnDownloadFailed(failedId);
						}
						
						@Override
						public void onDownloadComplete(String successId) {
							if(mDestroyed) return;
							callOnDownloadComplete(successId);
						}

						@Override
						public void onDownloadAreadyInstalled(EmoticonPackageDownloader downloader) {
							if( downloader != null ) {
								downloader.dismiss();
							}
							
							DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkWebViewActivity.this);
							dialog.makeType5(getString(R.string.dontalk_emoticon_download_already_installed), null, null);
							dialog.show();
						}
					});
				
					downloader.show(getSupportFragmentManager(), "downloader");
				}
			}
		}
		
		/**
		 * Removes the package, resets its available entry to download status 0 if one exists, and
		 * then tells the page.
		 */
		@JavascriptInterface
		public void removePackage(final String packageId){
			if(mDestroyed) return;
			
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(mDestroyed) return;
					
					DontalkStoreService.inst().removePackageInfoByID(DontalkWebViewActivity.this, packageId, true);
					
					AvailablePackageInfo availableInfo = DontalkStoreService.inst().getAvailablePackageInfoById(DontalkWebViewActivity.this, packageId);
					if( availableInfo != null ) {
						availableInfo.setDownloadStatus(0);
					}
					
					callOnRemoveComplete(packageId);
				}
			});
		}
		
		/**
		 * Step one of a purchase: the server supplies the Play product ID and store order ID for
		 * productID. A null productID does nothing and the page gets no answer.
		 */
		@JavascriptInterface
		public void purchaseProduct(final String productID) {
			
			if( DontalkWebViewActivity.this.mDestroyed == true ) {
				return;
			}

			// Billing setup failed, so the purchase is refused with code "90030" and the setup
			// message, without calling the server.
			if( mHelperInitErrorMessage != null ) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(mDestroyed) return;
						
						callOnPurchaseFailed("90030", mHelperInitErrorMessage);
					}
				});
				return;
			}

			if( productID != null ) {
				DontalkStoreService.inst().requestGetPurchaseInfo(DontalkWebViewActivity.this, productID, new DontalkStoreService.IOnGetPurchaseInfo() {
					
					@Override
					public void onSuccess(PurchaseInfo info) {
						if( DontalkWebViewActivity.this.mDestroyed == true ) {
							return;
						}
						purchaseNextStep(info, productID);
					}
					
					@Override
					public void onFailure(String code, String message) {
						if( DontalkWebViewActivity.this.mDestroyed == true ) {
							return;
						}
						callOnPurchaseFailed(code, message);
					}
				});
			}
		}

		/**
		 * Same flow as purchaseProduct, except the order info comes from the gift purchase
		 * request.
		 */
		@JavascriptInterface
		public void purchaseGiftProduct(final String productID) {
			
			if( DontalkWebViewActivity.this.mDestroyed == true ) {
				return;
			}

			if( mHelperInitErrorMessage != null ) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(mDestroyed) return;
						
						callOnPurchaseFailed("90030", mHelperInitErrorMessage);
					}
				});
				return;
			}

			if( productID != null ) {
				DontalkStoreService.inst().requestGetGiftPurchaseInfo(DontalkWebViewActivity.this, productID, new DontalkStoreService.IOnGetPurchaseInfo() {
					
					@Override
					public void onSuccess(PurchaseInfo info) {
						if( DontalkWebViewActivity.this.mDestroyed == true ) {
							return;
						}
						purchaseNextStep(info, productID);
					}
					
					@Override
					public void onFailure(String code, String message) {
						if( DontalkWebViewActivity.this.mDestroyed == true ) {
							return;
						}
						callOnPurchaseFailed(code, message);
					}
				});
			}
		}
		
		/**
		 * Step two of a purchase: run the Play purchase and consume, then post the purchase to the
		 * server. The page gets onPurchaseComplete only after the server accepts.
		 */
		void purchaseNextStep(PurchaseInfo info, final String productID) {
			processPurchaseProduct(info.getOSID(), info.getdStoreOrderID(), new IOnPurchaseProductListener() {
				
				@Override
				public void onSuccess(final Purchase purchase) {
					if( DontalkWebViewActivity.this.mDestroyed == true ) {
						return;
					}
					
					DontalkStoreService.inst().requestPostPurchaseInfo(DontalkWebViewActivity.this, productID, purchase, new DontalkStoreService.IOnPostPurchaseInfo() {
						
						@Override
						public void onSuccess() {
							if( DontalkWebViewActivity.this.mDestroyed == true ) {
								return;
							}
							// The developer payload sent back is the store order ID, since
							// processPurchaseProduct checked that they match.
							callOnPurchaseComplete(productID, purchase.getDeveloperPayload());
						}
						
						@Override
						public void onFailure(String code, String message) {
							if( DontalkWebViewActivity.this.mDestroyed == true ) {
								return;
							}
							callOnPurchaseFailed(code, message);
						}
					});
				}
				
				@Override
				public void onFailure(String message) {
					if( DontalkWebViewActivity.this.mDestroyed == true ) {
						return;
					}
					// Play-side failures reach the page with a null code and message, which
					// String.format turns into the text "null".
					callOnPurchaseFailed(null, null);
				}
			});
		}
		
		/**
		 * Runs on the UI thread because it shows a dialog fragment. The tag "popup" lets the
		 * device back key close it through popBackStackImmediate.
		 */
		@JavascriptInterface
		public void showPackageItem(final String packageItemID) {
			if(mDestroyed) return;
			
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(mDestroyed) return;
					
					// 이전 Dialog 가 열려있을지 모르니
					if( mPackageItemViewDialog != null ) {
						// The old dialog's callback is removed before dismissing it so its
						// onDismiss cannot null the new dialog.
						try {
							mPackageItemViewDialog.setOnDialogDismissCallback(null);
							mPackageItemViewDialog.dismiss();
							mPackageItemViewDialog = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					mPackageItemViewDialog = new PackageItemViewDialog();
					mPackageItemViewDialog.setPackageItemID(packageItemID);
					
					mPackageItemViewDialog.show(getSupportFragmentManager(), "popup");
					// Clears the tracked dialog when the user closes it.
					mPackageItemViewDialog.setOnDialogDismissCallback(new PackageItemViewDialog.IOnDialogDismissCallback() {
						
						@Override
						public void onDismiss() {
							mPackageItemViewDialog = null;
						}
					});
				}});
		}
		
		/************************** JS call method Start **************************/
		
		public void callOnResponseAvailablePackages(String listToStringPackageId){
			// Each value goes between single quotes in the script as it is, so it must not contain
			// a quote or backslash.
			mWebView.loadUrl(String.format("javascript:onResponseAvailablePackages('%s');", listToStringPackageId));
		}
		
		/**
		 * A null ID calls onDownloadComplete() with no argument.
		 */
		public void callOnDownloadComplete(String packageId){
			if(packageId==null){
				mWebView.loadUrl("javascript:onDownloadComplete();");
			}else{
				mWebView.loadUrl(String.format("javascript:onDownloadComplete('%s');", packageId));
			}
		}
		
		public void callOnDownloadFailed(String packageId){
			mWebView.loadUrl(String.format("javascript:onDownloadFailed('%s');", packageId));
		}
		
		public void callOnRemoveComplete(String packageId){
			mWebView.loadUrl(String.format("javascript:onRemoveComplete('%s');", packageId));
		}
		
		public void callOnPurchaseComplete(String productId, String orderId){
			mWebView.loadUrl(String.format("javascript:onPurchaseComplete('%s' , '%s');", productId, orderId));
		}
		
		/**
		 * Null code or message arrive on the page as the text "null".
		 */
		public void callOnPurchaseFailed(String code, String message) {
			Log.e(TAG, "callOnPurchaseFailed(), code is " + code + ", message is " + message);
			mWebView.loadUrl(String.format("javascript:onPurchaseFailed('%s' , '%s');", code, message));
		}
		
		/************************** JS call method End **************************/
		
		private String TAG = "DontalkStoreJavascriptFunction";
	}
	
	/**
	 * General bridge (dontalkCommonJS) for navigation, history and back control, friend picking,
	 * app checks, file saving and UI text. Values sent back to the page are URL-encoded in most
	 * replies.
	 */
	public class DontalkCommonJavascriptFunction{
		
		/**
		 * Fetches the user's info again from the server. The page hears success, or failure with
		 * an error code; a failure without a code is not reported.
		 */
		@JavascriptInterface
		public void notifyMyUserInfoChanged(){
			if(mDestroyed) return;
			
			UserInfoManager.inst().requestGetMyUserInfo(DontalkWebViewActivity.this, new Global.ResponseWithMessage() {
				@Override
				public void onSuccess(String errorCode) {
					if(mDestroyed) return;
					if(mWebView==null) return;
					
					callOnMyUserInfoUpdateSuccess();
				}
				
				@Override
				public void onFail(String errorCode) {
					if(mDestroyed) return;
					if(mWebView==null) return;
					
					if (errorCode == null) return;
					
					callOnMyUserInfoUpdateFailure(errorCode);
				}
			});
		}
		
		/**
		 * Loads url and clears history once the load finishes; the param argument is not read.
		 */
		@JavascriptInterface
		public void loadUrlWithHistoryClear(final String url, String param){
			
			if(mDestroyed) return;
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mDestroyed) return;
					
					String postParam = makeDefaultPostParam();
					// The flag is set before loading so this load's onPageFinished clears history.
					mClearHistoryAfterNavigationComplete = true;
					
					// The default POST body goes only to URLs under the store request or store
					// shop base followed by "/". With base S, "S/x" matches, but "Sx/y" does not
					// and loads by plain GET.
					if (Global.isNetworkAvailable(DontalkWebViewActivity.this) == false) {
						mWebView.loadUrl("file:///android_asset/noNetwork.html");
					} else if (url.startsWith(ServerUrls.getServerStoreRequest() + "/") || url.startsWith(ServerUrls.getServerStoreShop() + "/")) {
						mWebView.postUrl(url,  EncodingUtils.getBytes(postParam, "BASE64"));
					} else {
						// the user's token, device key and account go to the store's own servers only
						mWebView.loadUrl(url);
					}
				}
			});
		}
		
		/**
		 * Only strings beginning with "http" open in an external app; anything else is ignored.
		 */
		@JavascriptInterface
		public void loadUrlWithBrowser(String url){
			
			if(mDestroyed) return;
			
			if(url==null) return;
			
			if(url.startsWith("http")){
				Intent intent = new android.content.Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
		
		/**
		 * Checks the session with the server. Success does nothing; only a failure signs the user
		 * out locally and returns to MainMenuActivity with CLEAR_TOP.
		 */
		@JavascriptInterface
		public void signOut(){
			if(mDestroyed) return;
			
			UserInfoManager.inst().reqCheckCerti(DontalkWebViewActivity.this, new Global.ResponseWithMessage() {
				
				@Override
				public void onSuccess(String message) {
					if(mDestroyed) return;
				}
				
				@Override
				public void onFail(String message) {
					if(mDestroyed) return;
					
					UserInfoManager.inst().onSignOut(DontalkWebViewActivity.this, null);
					
					Intent nextAct = new Intent(DontalkWebViewActivity.this, MainMenuActivity.class);
					nextAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(nextAct);
				}
			});
		}
		
		@JavascriptInterface
		public void finishBrowser(){
			
			if(mDestroyed) return;
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mDestroyed) return;
					
					Global.hideSoftKeyboard(DontalkWebViewActivity.this);	
					finish();
					closeAnimation();
				}
			});
		}
		
		/**
		 * Opens the friend picker. shouldRemove is split on commas into IDs to leave out, and the
		 * result returns under request code 1313.
		 */
		@JavascriptInterface
		public void selectFriends(int minCount, int maxCount, String shouldRemove){
			if(mDestroyed) return;
			
			Intent nextAct = new Intent(DontalkWebViewActivity.this, FriendSelectActivity.class);
			
			if (shouldRemove != null) {
				nextAct.putExtra("shouldRemove", new ArrayList<String>(Arrays.asList(shouldRemove.split(","))));
			}
			nextAct.putExtra("minCount", minCount);
			nextAct.putExtra("maxCount", maxCount);			
			startActivityForResult(nextAct, 1313);
		}
		
		
		/**
		 * Same picker with store extras such as the title, the over-limit message and a request
		 * parameter; the result returns under 1316 and goes to onSelectFriendsForStore.
		 */
		@JavascriptInterface
		public void selectFriendsForStore(int minCount, int maxCount, String shouldRemove, String title, String maxOverMsg, String reqParam){
			
			if( mDestroyed == true ) {
				return;
			}
			
			Intent nextAct = new Intent(DontalkWebViewActivity.this, FriendSelectActivity.class);
			
			if (shouldRemove != null) {
				nextAct.putExtra("shouldRemove", new ArrayList<String>(Arrays.asList(shouldRemove.split(","))));
			}
			nextAct.putExtra("minCount", minCount);
			nextAct.putExtra("maxCount", maxCount);
			
			nextAct.putExtra("needCheckStore", true);
			nextAct.putExtra("title", title);
			nextAct.putExtra("maxOverMessage", maxOverMsg);
			nextAct.putExtra("requestParam", reqParam);
			
			startActivityForResult(nextAct, 1316);
		}
		
		/**
		 * Checks in the background which of the comma-separated packages are installed and returns
		 * a JSON map. For example, "a,b" with only a installed gives {"a":true,"b":false}; a
		 * repeated name keeps one key.
		 */
		@JavascriptInterface
		public void checkApplicationAvailability(String packageName){
			if(mDestroyed) return;
			
			if(packageName==null) return;
			if(packageName.length()<=0) return;
			new AsyncTask<String, Void, String>(){
				
				@Override
				protected String doInBackground(String... params) {
					String packageNameParam = params[0];
					String packageNameSet[] = packageNameParam.split(",");
					
					if(mDestroyed) return null;
					if(packageNameSet==null||packageNameSet.length<=0){
						return null;
					}
					
					Map<String, Boolean> resultTable = new HashMap<String, Boolean>();
					
					PackageManager pm = getPackageManager();
					boolean exist = false;
					
					for(int i=0; i<packageNameSet.length; i++){
						String packName = packageNameSet[i];
						try {
							// getPackageInfo throws NameNotFoundException for a package that is
							// not installed, which gives false.
							pm.getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
							exist = true;
						} catch (PackageManager.NameNotFoundException e) {
							exist = false;
						}
						
						if(exist){
							resultTable.put(packName, true);
						}else{
							resultTable.put(packName, false);
						}
					}
					
					if(resultTable==null || resultTable.size()<=0){
						return null;
					}
					
					return new Gson().toJson(resultTable);
				}
				
				@Override
				protected void onPostExecute(String result) {
					if(mDestroyed) return;
					callOnCheckApplicationAvailability(result);
				}
			}.execute(packageName);
		}
		
		/**
		 * Saves url to fileName, shows the progress bar meanwhile, and reports 1 for success or 0
		 * for failure. A missing fileName reports 0 at once; a missing url sends no reply, because
		 * callOnDownloadComplete needs the url.
		 */
		@JavascriptInterface
		public void downloadFile(final String url, final String fileName){
			
			if(mDestroyed) return;
			
			if( url == null || fileName == null ) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mDestroyed) return;
						callOnDownloadComplete(url, 0);
					}
				});
				
				return;
			}
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mDestroyed) return;
					
					mProgressBar.setVisibility(View.VISIBLE);
					Global.saveFile(DontalkWebViewActivity.this, url, fileName, new Global.Response() {
						@Override
						public void onSuccess() {
							if(mDestroyed) return;
							mProgressBar.setVisibility(View.GONE);
							callOnDownloadComplete(url, 1);
						}
						
						@Override
						public void onFail() {
							if(mDestroyed) return;
							mProgressBar.setVisibility(View.GONE);
							callOnDownloadComplete(url, 0);
						}
					});
				}
			});
		}
		
		/**
		 * Lengths of 0 or less become 0, the short toast; positive values are passed through, and
		 * 1 is the long toast.
		 */
		@JavascriptInterface
		public void toastMessage(String message, int length){
			
			if(mDestroyed) return;
			
			int temp = length;
			if(length<=0){
				temp = 0;
			}
			Toast.makeText(DontalkWebViewActivity.this, message, temp).show();
		}
		
		/**
		 * Reset on every page start, so a page must call this after each load to keep control of
		 * back.
		 */
		@JavascriptInterface
		public void setHistoryControl(boolean useHistoryControl){
			mWebHistoryControl = useHistoryControl;
		}
		
		/**
		 * Ignored unless the page has taken history control.
		 */
		@JavascriptInterface
		public void setHistoryBackVisible(final boolean isVisible){
			if(mDestroyed) return;
			if(mWebHistoryControl==false) return;
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mDestroyed) return;
					
					if(isVisible){
						mHistoryBack.setVisibility(View.VISIBLE);
					}else{
						mHistoryBack.setVisibility(View.GONE);
					}
				}
			});
		}
		
		/**
		 * Replaces the title bar text, including any initial title from the intent.
		 */
		@JavascriptInterface
		public void setTitleText(final String title){
			if(mDestroyed) return; 
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mDestroyed) return;
					mTitle.setText(title);
				}
			});
		}
		
		/**
		 * Defers to handleBatterySaveForSamsung on the main thread.
		 */
		@JavascriptInterface
		public void openBatterySaveForSamsung(){
			if(mDestroyed) return;
			
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(mDestroyed) return;
					
					handleBatterySaveForSamsung();
				}
			});
		}
		
		/**
		 * The page's update-success handler, called after a successful user-info refresh.
		 */
		public void callOnMyUserInfoUpdateSuccess(){
			mWebView.loadUrl("javascript:onMyUserInfoUpdateSuccess();");
		}
		
		public void callOnMyUserInfoUpdateFailure(String errorCode){
			
			if(errorCode==null) return;
			
			// Replies from this bridge URL-encode their values; for example, "a,b" arrives as
			// "a%2Cb", and the page must decode it.
			mWebView.loadUrl(String.format("javascript:onMyUserInfoUpdateFailure('%s');", URLEncoder.encode(errorCode)));
		}
		
		public void callOnSelectFriends(String friendIdList){
			if (friendIdList == null) return;
			
			mWebView.loadUrl(String.format("javascript:onSelectFriends('%s');", URLEncoder.encode(friendIdList)));
		}
		
		public void callOnSelectFriendsForStore(String friendIdList) {
			if( mWebView == null ) {
				return;
			}
			
			if( friendIdList == null ) {
				return;
			}
			
			mWebView.loadUrl(String.format("javascript:onSelectFriendsForStore('%s');",	URLEncoder.encode(friendIdList)));
		}
		
		/**
		 * Sent when the page is handling the back key: in title-removed mode with the bar hidden,
		 * or under history control.
		 */
		public void callOnDeviceBackPressed(){
			mWebView.loadUrl("javascript:onDeviceBackPressed();");
		}
		
		/**
		 * Sent when the title-bar back button is pressed under history control.
		 */
		public void callOnHistoryBackPressed(){
			mWebView.loadUrl("javascript:onHistoryBackPressed();");
		}
		
		public void callOnCheckApplicationAvailability(String resultJson){
			if( mWebView == null ) {
				return;
			}
			
			if( resultJson == null ) {
				return;
			}
			
			mWebView.loadUrl(String.format("javascript:onCheckApplicationAvailability('%s');", URLEncoder.encode(resultJson)));
		}
		
		/**
		 * isComplete is 1 for a saved file and 0 for a failure; the URL and the flag are both
		 * URL-encoded.
		 */
		public void callOnDownloadComplete(String url, int isComplete){
			if( (mWebView == null) || (url == null) ) {
				return;
			}
			
			mWebView.loadUrl(String.format("javascript:onDownloadComplete('%s', '%s');", URLEncoder.encode(url), URLEncoder.encode(String.valueOf(isComplete))));
		}

		/**
		 * Called by the no-network page to get its localized text; the reply inserts three string
		 * resources unencoded.
		 */
		@JavascriptInterface
		public void requestNoNetworkContentsText(){
			if(mDestroyed) return;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mDestroyed) return;
					
					callOnRequestNoNetworkContentsText();
				}
			});
		}
		
		public void callOnRequestNoNetworkContentsText(){
			if( mWebView == null ) {
				return;
			}
			
			String contents = String.format("javascript:onNoNetworkContentsText('%s', '%s', '%s');", getString(R.string.check_network_iphone), getString(R.string.check_network_content_1), getString(R.string.check_network_content_2));
			mWebView.loadUrl(contents);
		}
	}
	
	/**
	 * Handles popups opened from inside a child window: window.close dismisses the dialog stored
	 * as the WebView's tag, and nested window.open opens another child dialog.
	 */
	private class ChildWebChromeClient extends WebChromeClient{
		
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			Object tag = window.getTag();
			if(tag instanceof Dialog){
				Dialog dlg = (Dialog) tag;
				if(dlg.isShowing()) dlg.dismiss();
			}
		}
		
		/**
		 * Nested popups pass isParentMain false, so cancelling them closes only that dialog.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			WebView newWebView = createChildWebViewDialog(false);
    		
    		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
    		transport.setWebView(newWebView);
    		resultMsg.sendToTarget();
    		
    		return true;
		}
	}
	
	/**
	 * Builds a full-screen dialog around a new WebView, shows it at once and returns the WebView
	 * for the engine's transport. The dialog is stored as the view's tag so onCloseWindow can find
	 * it.
	 */
	public WebView createChildWebViewDialog(final boolean isParentMain){
		
		final WebView childWebview = new BrinicleWebView(DontalkWebViewActivity.this);
		
		final Dialog dialog = new Dialog(DontalkWebViewActivity.this, R.style.DontalkTheme){
			
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back closes only this dialog, not the activity; after destroy the default key
				// handling runs.
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if(mDestroyed) return super.onKeyDown(keyCode, event);
					
					dismiss();
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
		};
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Lets the page run its own close logic before the dialog goes away.
				childWebview.loadUrl("javascript:this.close()");
				
				// Cancelling a top-level popup finishes the activity; cancelling a nested one
				// closes only its dialog.
				if(isParentMain){
					finish();
				}else{
					dialog.dismiss();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
		
		LayoutInflater flater = getLayoutInflater();
		View rootView = flater.inflate(R.layout.dontalk_webview_child_window, null);
		View closeButton = rootView.findViewById(R.id.view_dontalk_title_bar_close);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDestroyed) return;
				
				dialog.dismiss();
			}
		});
		
		final TextView childWindowTitle = (TextView)rootView.findViewById(R.id.tv_dontalk_title_bar_text);
		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.ll_dontalk_webview_child_window_main);
		
		layout.setOrientation(LinearLayout.VERTICAL);
		childWebview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT));
		
		childWebview.setId(6);
		childWebview.getSettings().setLoadWithOverviewMode(true);
		childWebview.getSettings().setUseWideViewPort(true);
		childWebview.requestFocus();
		childWebview.requestFocusFromTouch();
		childWebview.setWebChromeClient(new ChildWebChromeClient());
		// Uses the same routing as the main WebView with these changes: it skips the destroy
		// check, sends its offline page to the main WebView, and returns true after a successful
		// generic ACTION_VIEW.
		childWebview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				String decodedUrl = url;
				try{
					decodedUrl = URLDecoder.decode(url, "EUC-KR");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
				
				// After starting the dialer, control reaches the final return false.
				if (decodedUrl.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(decodedUrl));
					startActivity(intent);
				} else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
					if( url.contains("http://market.android.com") ||
							url.contains("vguard") ||
							url.contains("droidxantivirus") ||
							url.contains("v3mobile") ||
							url.endsWith(".apk") ||
							url.contains("ansimclick") ||
							url.contains("http://m.ahnlab.com/kr/site/download") ||
							url.contains("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp") ||
							url.contains("mvaccine") ) {

						Intent intent = null;
						try {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

							if (url.startsWith("intent") && url.contains("com.ahnlab.v3mobileplus")) {
								view.getContext().startActivity(Intent.parseUri(url, 0));
								return true;
							}
							if (url.startsWith("intent")) {
								// 설치 되어 있지 않다면..
								if (getPackageManager().resolveActivity(intent, 0) == null) {
									// 마켓에 작성된 패키지 id값.
									String packageName = intent.getPackage();
									if (packageName != null) {
										Uri uri = Uri.parse("market://search?q=pname:" + packageName);
										// uri를 이용해서 인탠트를 생성하고,
										Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
										// 인텐트로 액티비티를 시작한다
										startActivity(marketIntent);
										return true;
									}
								}
								// 설치 되어 있다면..
								Uri uri = Uri.parse(intent.getDataString());
								Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(newIntent);
								return true;
							} else {
								Uri uri = Uri.parse(url);
								Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(newIntent);
								return true;
							}
							
						} catch (ActivityNotFoundException e) {
							return true;
						} catch (URISyntaxException e) {
							return true;
						}

					} else {
						
						//인터넷 연결여부 판단
						if (!Global.isNetworkAvailable(DontalkWebViewActivity.this)) {
							mWebView.loadUrl("file:///android_asset/noNetwork.html");
							return true;
						} else {
							return false;
						}
						
					}
				} else {
					Uri uri = Uri.parse(url);					
					if (url.startsWith("intent")) { // chrome 버젼 방식
						Intent intent = null;
						try {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}

						if (intent == null) return true;
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						// 실행 가능한 앱이 있으면 앱 실행
						if (getPackageManager().resolveActivity(intent, 0) != null) {
							try{
								startActivity(intent);
			    		        return true;
							}catch(Exception e){
							}
			    		}else{  // 없을 경우 마켓 이동
				        	// 마켓에 작성된 패키지id값.
				        	String packageName = intent.getPackage();
				        	if (packageName != null)
			        		{
			        			uri = Uri.parse("market://search?q=pname:" + packageName);
				    		    Intent intentFirst = new Intent(Intent.ACTION_VIEW, uri);
			        			try
			        			{
				    		        startActivity(intentFirst);
			        			}catch(Exception e){
			        				e.printStackTrace();
			        			}
			        			return true;
			        		}
				        }
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		        try{
    		        	startActivity(intent);
    		        	return true;
    		        	
    		        }catch(Exception e){
    		        	// ISP 모바일 실행에 실패하면 상점 에러페이지로 이동한다.
    		        	if( url.startsWith("ispmobile://") ) {
    		        		String TREENO_ISP_ERROR = ServerUrls.getServerStoreShop() + "/etc/ispErrorPage";
    		        		mWebView.loadUrl(TREENO_ISP_ERROR);
    		        		return false;
    		        	}
    		        }
    		        return true;
				} 
				return false;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Shows the page title only when it differs from the URL; otherwise the title is
				// left blank.
				String title = view.getTitle();
				if(title != null&&title.equals(url)==false){
					childWindowTitle.setText(title);
				}else{
					childWindowTitle.setText("");
				}
			}
		});
		
		layout.addView(childWebview);
		
		// 다이얼로그를 전체 화면 크기로
		WindowManager.LayoutParams dialogParam = new WindowManager.LayoutParams();
		// Copies the dialog window's current attributes and widens them to fill the screen; they
		// are applied after show().
		dialogParam.copyFrom(dialog.getWindow().getAttributes());
		dialogParam.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogParam.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		dialog.setContentView(rootView);
		dialog.show();
		
		dialog.getWindow().setAttributes(dialogParam);
		
		childWebview.setTag(dialog);
		
		return childWebview;
	}
	
	/**
	 * Opens Samsung's battery settings screen. Other makers and API levels below 23 return
	 * silently; when the screen does not resolve or fails to start, an alert is shown.
	 */
	private void handleBatterySaveForSamsung(){
		
		if(mDestroyed) return;
		
		String manufacturer = "Samsung";
		// The maker check ignores case, so "samsung" and "SAMSUNG" both pass.
		if(!manufacturer.toLowerCase().equals(Build.MANUFACTURER.toLowerCase())){
			return;
		}
		if(Build.VERSION.SDK_INT<23){
			return;
		}
		
		Intent nextAct = new Intent();
		// Explicit component, so this opens only when that exact activity is installed.
		nextAct.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");				
		nextAct.addCategory("android.intent.category.LAUNCHER");
		nextAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName name = nextAct.resolveActivity(getPackageManager());
		
		boolean doFailProcess = true;
		
		if(name != null){
        	try{
        		startActivity(nextAct);
        		doFailProcess = false;
        	}catch(Exception e){
        	}					
        }
		
		if(doFailProcess){
		
			DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(this);
    		popup.makeType5(getString(R.string.battery_save_activity_not_found_popup), null, null);
    		popup.show();
		}
	}
	
	/**
	 * Does nothing; the exit animation comes from finish().
	 */
	void closeAnimation() {
		
	}
}

/*
 * Holds process-wide static state and helpers for the app: display metrics, device identifiers,
 * request codes, value conversions, network checks, sharing intents and Amazon S3 transfers. Every
 * S3 method shares one lazily built client in s3, created by createS3 from stored credentials, and
 * returns early when that client cannot be built. Uploads flow from uploadFile onto a background
 * task, into uploadFileInSync for up to three keys, and then into uploadFileToS3InMultiPartWay for
 * each key in turn. Each in-flight Upload is recorded on the TalkInfo, which lets abortFileUpload
 * reach it. runOnMainThread needs setRunOnUiHandler to have run first.
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.melrevik.dontalk2.domains.DontalkAPIPCMangeResponse;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.domains.NoticeInfo;
import com.melrevik.dontalk2.domains.S3CopyItem;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class Global
{
    /**
     * Build-server identifier exposed for other classes; nothing in this file reads it.
     */
    public static final int DONTALK_BUILD_SERVER_CURRENT = 1001;
	private static final String TAG = "Global";

	/**
	 * Separator for values that are joined into one string; it is not used inside this file.
	 */
	public static final String ARRAY_SEPARATOR = ",";
	
	/**
	 * Maps an integer id to a pending Intent. It stays null until getIntentActionQueue first runs,
	 * so read it through that getter.
	 */
	private static HashMap<Integer, Intent> mActionQueue;
	/**
	 * Public, but may be null until getShareActionQueue runs, so direct readers must check for
	 * null.
	 */
	public static ArrayList<TalkInfo> mShareActionQueue;

	public static NoticeInfo sNoticeInfo;
	public static boolean sNoticeShown = false;
	public static boolean shouldFinish = false;
	/**
	 * Drawable ids for the five stickers, in display order; an index into this array must stay in
	 * the range 0 to 4.
	 */
	public static int[] sticker = {R.drawable.sticker_01, R.drawable.sticker_02, R.drawable.sticker_03, R.drawable.sticker_04, R.drawable.sticker_05};

	/**
	 * Feature switches, mutable at runtime; the first four start enabled and the China one starts
	 * disabled.
	 */
	public static boolean CONFIG_SUPPORT_DIVIDED_DOWNLOAD = true;
	public static boolean CONFIG_SUPPORT_GIFT_SHOP = true;
	public static boolean CONFIG_SUPPORT_PC_MANAGEMENT = true;
	public static boolean CONFIG_SUPPORT_UPLOAD_LOG = true;
	public static boolean CONFIG_SUPPORT_CHINA_AKA = false;
	public static String CONFIG_MARKET_TYPE;
	
	/**
	 * Cached ANDROID_ID, filled on the first successful getDeviceKey call and never reloaded.
	 */
	public static String deviceKey;
	/**
	 * Either the key read from preferences or the marker "none", which means it was looked up and
	 * found absent; null means it has not been looked up yet.
	 */
	public static String oldDeviceKey;
	private static String deviceToken;
	public static int appVersion;
	/**
	 * Credentials and client built together by createS3; both stay null while the stored access
	 * key or secret is empty.
	 */
	public static BasicAWSCredentials mCredentials;
	public static AmazonS3Client s3;

	/**
	 * Overwritten on every inst() call, so it holds the context passed most recently.
	 */
	public static Context sApplicationcontext;

	/**
	 * Activity request codes; each must stay distinct from the others so onActivityResult can tell
	 * which request returned.
	 */
	public final static int CAMERA_FOR_PICK = 1324;
	public final static int CAMERA_FOR_ALBUM = 1325;
	public final static int CAMERA_FOR_ALBUM_VIDEO = 1326;
	public final static int CAMERA_FOR_ALBUM_FOR_DEFBACK = 1335;
	public final static int CAMERA_FOR_PICK_FOR_DEFBACK = 1338;
	public final static int CAMERA_FOR_PICK_FOR_FRIENDS_FRAGMENT = 1336;
	public final static int CAMERA_FOR_ALBUM_FOR_FRIENDS_FRAGMENT = 1337;
	public final static int CAMERA_FOR_VIDEO_FOR_FRIENDS_FRAGMENT = 1339;

	public final static int CHATTING_ROOMS_POPUP = 1330;
	
	public final static int REQUEST_GO_TO_PROFILE_SLIDING_ACTIVITY =  1000;
	public final static int REQUEST_GO_TO_GALLERY_ACTIVITY =  1001;

	public final static int REQUEST_CHATNAME_EDIT_FROM_GAME = 1302;
	public final static int REQUEST_CHATNAME_EDIT_FROM_NORMAL = 1303;

	public final static int REQUEST_RECOMMEND_WEB_VIEW = 1305;
	public final static int REQUEST_TUTORIAL = 1306;

	public final static int REQUEST_RESULT_FOR_ALARM_SOUND_SELECT = 1500;
	public final static int REQUEST_RESULT_FOR_FONT_SIZE_SELECT = 1501;
	public final static int REQUEST_RESULT_FOR_FONT_BG_SELECT = 1502;
	public final static int REQUEST_RESULT_FOR_DONTALK_STORE_VISITED = 1503;
	public final static int REQUEST_RESULT_FOR_DONTALK_BRI_LOGIN = 1504;
	
	public final static int REQUEST_RESULT_FOR_PROFILE_PHOTO_DETAIL = 1600;
	public final static int REQUEST_RESULT_FOR_GALLERY_DETAIL_INTEREST = 1650;
	public final static int REQUEST_RESULT_FOR_PUBLIC_PROFILE_EDIT = 1660;
	public final static int REQUEST_RESULT_FOR_ROOM_SETTINGS = 1661;

	public final static int REQUEST_RESULT_FOR_VIDEO_RECORDER = 1700;
	public final static int REQUEST_RESULT_FOR_MAKE_SUB_ACCOUNT = 1710;
	public final static int REQUEST_RESULT_FOR_TEXT_EDIT_CHATNAME = 1721;
	public final static int REQUEST_RESULT_FOR_TEXT_EDIT_MESSAGE = 1722;
	public final static int REQUEST_RESULT_FOR_TEXT_EDIT_CHATROOM_TITLE = 1720;

	public final static int REQUEST_RESULT_FOR_WEB_FILE_CHOOSE = 1800;
	
	public final static int FRIENDS_SELECT_FOR_CHATTING = 1313;
	public final static int FRIENDS_SELECT_FOR_SHARE = 1314;
	public final static int FRIENDS_SELECT_FOR_SEND = 1315;
	public final static int FRIENDS_SELECT_FOR_SHOPPING = 1316;

	public final static int REQUEST_SIGN_UP = 1300;
	public final static int REQUEST_SIGN_UP_FROM_GAME = 1301;
	public final static int REQUEST_SIGN_UP_DONTALK_ACCOUNT_LOGIN = 1304;

	public final static int CHANGE_PASSWORD = 1350;
	public final static int REQUEST_FOR_SIGNUP = 1351;

	/**
	 * Socket timeout for the S3 client in milliseconds: 10 * 60 * 1000 = 600000, which is ten
	 * minutes.
	 */
	public final static int S3_SOCKET_TIMEOUT = 10*60*1000;

	/**
	 * Sentinel keys: an upload key equal to EXPIRED_KEY is skipped, and a thumbnail key equal to
	 * NO_THUMBNAIL_KEY means there is no thumbnail to upload.
	 */
	public static final String EXPIRED_KEY = "expired";
	public static final String NO_THUMBNAIL_KEY = "no_thumbnail";
	/**
	 * Debounce flag shared by both canClick overloads; a click blocked by one overload is also
	 * blocked for the other.
	 */
	public static Boolean justClicked = false;

	// Error reason
	public static final int REASON_CODE_SUCCESS = 10000;
	/**
	 * Result codes returned by the upload methods; callers compare against REASON_CODE_SUCCESS,
	 * and any other value stops the upload chain.
	 */
	public static final int REASON_CODE_INVALID_DATA_ERROR = 10002;
	public static final int REASON_CODE_FILE_NOT_FOUND_ERROR = 10003;
	public static final int REASON_CODE_NETWORK_ERROR = 10004;
	public static final int REASON_CODE_UPLOAD_FAIL = 10005;
	public static final int REASON_CODE_UNEXPECTED_ERROR = 10010;
	public static final int REASON_CODE_UPLOAD_CANCEL = 10007;
	
	// Device info
	static DisplayMetrics displayMetrics;
	/**
	 * Filled by setSystemDisplay; density holds densityDpi and the two screen sizes are
	 * orientation-normalised pixels.
	 */
	private static int density;
	private static int screenHeight;
	private static int screenWidth;
    private static int statusbarHeight;
	
    /**
     * Path kept only for other classes to read back; nothing here computes it.
     */
    static String icuDataPath;

	/**
	 * Preferences key, in the "dontalk" file, that holds the old device key.
	 */
	static final String DONTALK_PREFERENCES_DEVICE_KEY = "dontalk_preferences_device_key";
	
	private static Handler mHandler;

	/**
	 * Silently drops the action while mHandler is null, so setRunOnUiHandler must run before the
	 * first call.
	 */
	public static void runOnMainThread(Runnable action) {
		if (null != mHandler)
			mHandler.post(action);
	}

	/**
	 * Same as the overload above, but runs the action after delayMillis; it is also dropped if no
	 * handler has been set.
	 */
	public static void runOnMainThread(Runnable action, long delayMillis) {
		if (null != mHandler)
			mHandler.postDelayed(action, delayMillis);
	}

	/**
	 * new Handler() binds to the Looper of the calling thread, so this must be called on the main
	 * thread for runOnMainThread to mean the UI thread.
	 */
	public static void setRunOnUiHandler() {
		mHandler = new Handler();
	}

	/**
	 * The context argument is ignored; the instance carries no state, and all data lives in static
	 * fields.
	 */
	private Global( Context context ){

	}

	/**
	 * Lazy holder for the single instance; createInstance only builds it while single is still
	 * null.
	 */
	private static class SingletonHolder
	{
		static Global single = null;

		public static void createInstance(Context context) {
			if (single == null) {
				single = new Global(context);
			}
		}
	}

	/**
	 * Double-checked creation that locks on the passed context object. The context is stored in
	 * sApplicationcontext before the check, so later calls still replace it.
	 */
	public static Global inst(Context context)
	{
		sApplicationcontext = context;

		if(SingletonHolder.single == null)
		{
			synchronized (context){
				if(SingletonHolder.single == null)
				{
					SingletonHolder.createInstance(context);
				}
			}
		}
		return SingletonHolder.single;
	}

	/**
	 * Created on first request; later calls return the same map, so all callers share one queue.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, Intent> getIntentActionQueue() {
		if( mActionQueue == null ) {
			mActionQueue = new HashMap<Integer, Intent>();
		}
		return mActionQueue;
	}

	/**
	 * Lazily creates the shared list and assigns it to the public field, so later direct reads of
	 * that field see it.
	 */
	public static ArrayList<TalkInfo> getShareActionQueue() {
		if( mShareActionQueue == null ) {
			mShareActionQueue = new ArrayList<TalkInfo>();
		}
		return mShareActionQueue;
	}
	    
    /**
     * Does nothing for a null context. displayMetrics is taken only once, but density, the screen
     * sizes and the status bar height are recomputed on each call.
     */
    public static void setSystemDisplay (Context context) {
        if (context != null) {// sanity check
            if (displayMetrics == null) {
    			displayMetrics = context.getResources().getDisplayMetrics();
            }
        	density = displayMetrics.densityDpi;
        	// Normalises orientation so screenHeight is always the longer side: a 1920 wide by
        	// 1080 high landscape display gives screenHeight 1920 and screenWidth 1080.
        	if (displayMetrics.heightPixels < displayMetrics.widthPixels) { //width와 height을 헷갈려 하는 경우가 있습니다.
        		screenHeight = displayMetrics.widthPixels;
        		screenWidth = displayMetrics.heightPixels;
        	} else {
        		screenHeight = displayMetrics.heightPixels;
        		screenWidth = displayMetrics.widthPixels;
        	}
        	statusbarHeight = getStatusBarHeight(context);
        }
    }
    
	/**
	 * These getters fill the cache only while displayMetrics is null; if the context given then is
	 * null, they return 0.
	 */
	public static int getScreenWidth (Context context) {
		if (displayMetrics == null) {
			setSystemDisplay(context);
		}
		return screenWidth;
	}
	
	public static int getScreenHeight (Context context) {
		if (displayMetrics == null) {
			setSystemDisplay(context);
		}
		return screenHeight;
	}
	
	public static int getScreenDensity (Context context) {
		if (displayMetrics == null) {
			setSystemDisplay(context);
		}
		return density;
	}
	
    /**
     * @fn		getDeviceKey
     * @brief	get device key
     * @param	context
     * @return
     */
    public static String getDeviceKey(Context context)
    {
        if (context != null)
        {
            if (deviceKey == null)
            {
				ContentResolver cr = context.getContentResolver();
				if (cr != null) {
					deviceKey = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
				} else {
					return null;
				}
            }
            return deviceKey;
        }
        else
        {
            return null;
        }
    }
	
    /**
     * @fn		getOldDeviceKey
     * @brief	get old device key
     * @param	context
     * @return
     */
    public static String getOldDeviceKey(Context context)
    {
        if (context != null)
        {
            if (oldDeviceKey == null)
            {
				final SharedPreferences sp = context.getApplicationContext().getSharedPreferences("dontalk", Context.MODE_PRIVATE);
				String key = sp.getString(DONTALK_PREFERENCES_DEVICE_KEY, null);
				oldDeviceKey = key != null ? key : "none";
            }
            if ("none".equals(oldDeviceKey)) {
            	return null;
            } else {
                return oldDeviceKey;
            }
        }
        else
        {
            return null;
        }
    }
    

    /**
     * @fn		deleteOldDeviceKey
     * @brief	delete old device key
     * @param	context
     */
    public static void deleteOldDeviceKey(Context context)
    {
		final SharedPreferences sp = context.getApplicationContext().getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(DONTALK_PREFERENCES_DEVICE_KEY);
		editor.commit();
		oldDeviceKey = "none";
    }
    
	
	//pixel size converting method
	public static int getPixels (Context context, float dipValue) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
		return px;
	}

	
    //status bar height in pixels
    public static int getStatusBarHeight(Context context) {
    	int result = 0;
    	int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	if (resourceId > 0) {
    		result = context.getResources().getDimensionPixelSize(resourceId);
    	}
    	return result;
    }
	
	//special chat list view rate
	public static float getChattingRoomListViewRete (Context context) {
		if (displayMetrics == null) {
			setSystemDisplay(context);
		}
		int titleHeight = context.getResources().getDimensionPixelSize(R.dimen.chatroom_title);
		int adBarHeight = context.getResources().getDimensionPixelSize(R.dimen.chatroom_bottom);
		if (screenHeight == 0) {//sanity check
			return 0;
		}
		if (screenWidth == 0) {//sanity check
			return 0;
		}
		if (statusbarHeight == 0) {//sanity check
			return 0;
		}
		float rate = (float)(screenHeight-(statusbarHeight+titleHeight+adBarHeight)) / screenWidth;
		return rate;
	}
	    
    /**
     * 앱 버전 이름 메소드
     * @fn		getBundleVersion
     * @brief	get application version name
     * @param	context
     * @return	version name
     */
    public static String getBundleVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            return "0.0.0";
        }
    }
    
    /**
     * @fn		getVersion
     * @brief	get application version code
     * @param	context
     * @return	version code
     */
    public static Integer getVersion(Context context)
    {
    	if(appVersion > 0){
    		return appVersion;
    	}
        try 
        {
        	PackageManager packageManger = context.getPackageManager();
        	PackageInfo info = packageManger.getPackageInfo(context.getPackageName(), 0);
        	appVersion = info.versionCode;
		} catch (Exception e) {}
        
    	return appVersion;
    }
           
    /**
     * Truncates toward zero through a double parse: "3.9" gives 3, "-2.5" gives -2, and null or
     * non-numeric input gives 0. Values outside the int range saturate at Integer.MIN_VALUE or
     * MAX_VALUE, following Java's double-to-int cast.
     */
    public static int Int(Object value)
    {
        int nRet = 0;
        if (value == null)
        {
            return 0;
        }
        
        try 
        {
            if (value instanceof Double) 
            {
                // A Double is unboxed and cast directly, which skips the toString round trip.
                nRet = (int) (double) (Double) value;
            } 
            else
            {
                nRet = (int)Double.parseDouble(value.toString());
            }
        } 
        catch (Exception e) {  
            nRet = 0;
        }
        return nRet;
    }
    
    /**
     * Object ----> long 형 변환 유틸리티 메소드    
     * @fn		Long
     * @brief	object to long
     * @param	value
     * @return
     */
    public static long Long(Object value)
    {
        long result = 0;
        if (value == null)
        {
            return 0;
        }
        
        try 
        {
            if(value instanceof Double)
            {
                result = (long)(double)(Double)value;
            } 
            else 
            {
                result = (long)Double.parseDouble(value.toString());
            }
        } 
        catch (Exception e) {  
            result = 0l;
        }
        return result;
    }
    
    /**
     * Text -> float 변환 유틸리티 메소드
     * @fn		Float
     * @brief	string to float
     * @param	value
     * @return	float
     */
    public static float Float(String value)
    {
        if (value == null)
        {
            return (float) 0.0;
        }
        return Float.parseFloat(value);
    }

    /**
     * Object -> Boolean 변환 유틸리티 메소드    
     * @fn		Boolean
     * @brief	object to boolean
     * @param	value
     * @return	boolean
     */
    public static boolean Boolean(Object value)
    {
        if (value == null)
        {
            return false;
        }
        
        return Boolean.valueOf(value.toString());
    }

    
    /**
     * @fn		hideSoftKeyboard
     * @brief	hide soft keyboard
     * @param	activity
     * @return      
     */
    public static void hideSoftKeyboard(Activity activity)
    {
        try 
        {
            InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            inputMethodManager.showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), 0);
        } 
        catch (Exception e) {}
    }
    
    /**
     * Reads the "ret" entry of a server response map through its string form, so both Boolean true
     * and the string "true" count; a missing key or null map gives false.
     */
    public static boolean safeRet(Map<String, Object> map) {
    	if (map == null || !map.containsKey("ret")) {
    		return false;
    	} else {
    		return Boolean.parseBoolean(map.get("ret").toString());
    	}
    }
    
    /**
     * A server asks for a new login by sending the exact msg text "plz,relogin"; any other text or
     * a missing msg gives false.
     */
    public static boolean shouldRelogin(Map<String, Object> map) {
    	if (map == null || map.get("msg") == null ) {
    		return false;
    	} else {
    		return "plz,relogin".equals(map.get("msg").toString());
    	}
    }
    
    /**
     * String form of the same check, for callers that already pulled msg out of the response.
     */
    public static boolean shouldRelogin(String msg) {
    	if ( msg == null ) {
    		return false;
    	} else {
    		return "plz,relogin".equals(msg);
    	}
    }

    /**
     * True only when msg is exactly "orderForceUpdate".
     */
    public static boolean shouldForceUpdate(Map<String, Object> map) {
    	if (map == null || map.get("msg") == null ) {
    		return false;
    	} else {
    		return "orderForceUpdate".equals(map.get("msg").toString());
    	}
    }

    public static boolean shouldForceUpdate(String msg) {
    	if ( msg == null ) {
    		return false;
    	} else {
    		return "orderForceUpdate".equals(msg);
    	}
    }

	/**
	 * Builds the shared client at most once. If either stored credential is null or empty it
	 * returns with s3 still null, so every caller re-checks s3 after calling it.
	 */
	public static void createS3(Context context) {
		if (s3 == null) {
			String s3Key = ManageSetting.inst().getAWS_S3_ACCESS_KEY_ID(context);
			String secretKey = ManageSetting.inst().getAWS_S3_SECRET_KEY(context);
			if(s3Key == null || s3Key.length() <= 0 || secretKey == null || secretKey.length() <= 0){
				return;
			}
			mCredentials = new BasicAWSCredentials(ManageSetting.inst().getAWS_S3_ACCESS_KEY_ID(context), ManageSetting.inst().getAWS_S3_SECRET_KEY(context));
			ClientConfiguration config = new ClientConfiguration();
			config.setSocketTimeout( S3_SOCKET_TIMEOUT );
			// s3rver 는 V4 서명의 aws-chunked 본문을 풀지 않고 그대로 저장한다: dontalk.s3 에는 V2 서명으로
			if (System.getProperty("dontalk.s3") != null) config.setSignerOverride("S3SignerType");
			// The client uses the ten-minute socket timeout from config; when the dontalk.s3
			// system property is set, the lines below also point it at that endpoint with
			// path-style bucket addressing.
			s3 = new AmazonS3Client(mCredentials, config);
			// 설정 dontalk.s3 (예: http://127.0.0.1:4568) 가 있으면 그 S3 서버로
			if (System.getProperty("dontalk.s3") != null) {
				s3.setEndpoint(System.getProperty("dontalk.s3"));
				s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			}
		}
	}

	/**
	 * Runs uploadFileInSync off the main thread and then sends the final code to callback.onResult
	 * on the main thread, tagged with the main key.
	 */
	public static void uploadFile(final Context context, final String key, final String path, final String tkey, final String tpath, final String stkey, final String stpath, final TalkInfo talk, final Global.BoolBlockWithProgressPercentage callback) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return Global.uploadFileInSync(context, key, path, tkey, tpath, stkey, stpath, talk, callback);
			}

			@Override
			protected void onPostExecute(Integer responseCode) {
				if (callback != null) {
					callback.onResult(key, responseCode);
				}
			}
		};
		// From Honeycomb on, the thread-pool executor lets several uploads run in parallel instead
		// of queuing on the serial default.
		if (Utils.hasHoneycomb()) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Uploads up to three files — main, thumbnail and small thumbnail — one after another, and
	 * returns the first non-success code or REASON_CODE_SUCCESS. File.length() is 0 for a missing
	 * file, so an absent path adds no weight to the overall progress.
	 */
	public static int uploadFileInSync(final Context context, final String key, final String path, final String tkey, final String tpath, final String stkey, final String stpath, final TalkInfo talk, final Global.BoolBlockWithProgressPercentage callback) {
		long length = 0;
		if (path != null) {
			File file = new File(path);
			if (file != null) {
				length = file.length();
			}
		}

		long tLength = 0;
		if (tpath != null) {
			File file = new File(tpath);
			if (file != null) {
				tLength = file.length();
			}
		}

		long stLength = 0;
		if (stpath != null) {
			File file = new File(stpath);
			if (file != null) {
				stLength = file.length();
			}
		}

		// keyList tracks keys still pending; the two maps hold each key's byte length and its
		// latest percentage, and together they give the byte-weighted total.
		final ArrayList<String> keyList = new ArrayList<String>();
		final HashMap<String, Long> fileLengthHashMap = new HashMap<String, Long>();
		final HashMap<String, Long> percentageHashMap = new HashMap<String, Long>();

		// These guards must match the upload guards below exactly; otherwise a key would be
		// weighted in progress without ever being uploaded, or uploaded without being tracked.
		if (key != null && path != null && !Global.EXPIRED_KEY.equals(key)) {
			keyList.add(key);
			fileLengthHashMap.put(key, length);
			percentageHashMap.put(key, 0L);
		}

		if (tkey != null && tpath != null && !tkey.equals(Global.NO_THUMBNAIL_KEY) && !Global.EXPIRED_KEY.equals(tkey)) {
			keyList.add(tkey);
			fileLengthHashMap.put(tkey, tLength);
			percentageHashMap.put(tkey, 0L);
		}

		if (stkey != null && stpath != null && !Global.EXPIRED_KEY.equals(stkey)) {
			keyList.add(stkey);
			fileLengthHashMap.put(stkey, stLength);
			percentageHashMap.put(stkey, 0L);
		}

		Global.BoolBlockWithProgressPercentage progressCallback = new BoolBlockWithProgressPercentage() {
			@Override
			public void onProgressPercentage(String fileKey, long percentage) {
				percentageHashMap.put(fileKey, percentage);
				if (callback != null) {
					long sum = 0L;
					long totalLength = 0;
					for (Iterator<String> fileKeyIterator = fileLengthHashMap.keySet().iterator(); fileKeyIterator.hasNext(); ) {
						String recordedKey = fileKeyIterator.next();
						Long recordedKeyLength = fileLengthHashMap.get(recordedKey);
						if (recordedKeyLength == null) {
							recordedKeyLength = 0L;
						}

						Long progressPercentage = percentageHashMap.get(recordedKey);
						if (progressPercentage == null) {
							progressPercentage = 0L;
						}

						totalLength += recordedKeyLength;
						sum += (recordedKeyLength * progressPercentage);
					}
					callback.onProgressPercentage(fileKey, (int) Math.floor((sum / totalLength)));
				}
			}

			@Override
			public void onResult(String fileKey, int reason) {
				if (reason != REASON_CODE_SUCCESS) {
					keyList.clear();
					if (callback != null) {
						callback.onResult(fileKey, reason);
					}
					return;
				}
				if (keyList.contains(fileKey)) {
					keyList.remove(fileKey);
					if (keyList.size() == 0) {
						if (callback != null) {
							callback.onResult(fileKey, reason);
						}
						percentageHashMap.clear();
					}
				}
			}
		};
		
		int ret = REASON_CODE_SUCCESS;
		// Nothing qualified for upload; 10002 is the same value as REASON_CODE_INVALID_DATA_ERROR.
		if (keyList.size() == 0) {
			return 10002;
		}

		if (key != null && path != null && !Global.EXPIRED_KEY.equals(key)) {
			ret = uploadFileToS3InMultiPartWay(context, key, path, talk, 0, false, false, true, progressCallback);
			if (ret != REASON_CODE_SUCCESS) {
				return ret;
			}
		}

		if (tkey != null && tpath != null && !tkey.equals(Global.NO_THUMBNAIL_KEY) && !Global.EXPIRED_KEY.equals(tkey)) {
			// Thumbnails are uploaded with isThumb and shouldExociseBitmap set, so image
			// thumbnails are decoded into the bitmap cache instead of only being copied to the
			// disk cache.
			ret = uploadFileToS3InMultiPartWay(context, tkey, tpath, talk, 0, true, true, true, progressCallback);
			if (ret != REASON_CODE_SUCCESS) {
				return ret;
			}
		}

		if (stkey != null && stpath != null && !Global.EXPIRED_KEY.equals(stkey)) {
			ret = uploadFileToS3InMultiPartWay(context, stkey, stpath, talk, 0, true, true, true, progressCallback);
			if (ret != REASON_CODE_SUCCESS) {
				return ret;
			}
		}
		return ret;
	}

	/**
	 * Uploads one file with a public-read ACL and waits for it to finish. It maps failures to
	 * reason codes and then, for "image" talks, adds the local file to the image caches under its
	 * S3 URL. That caching step runs whatever ret turned out to be.
	 */
	public static int uploadFileToS3InMultiPartWay(final Context context, final String key, String filePath, final TalkInfo talk, int startIndex, boolean isThumb, boolean shouldExociseBitmap, boolean isOverwrite, final BoolBlockWithProgressPercentage progressCallback) {
		String type = null;
		if (talk != null) {
			type = talk.getType();
		}
		File file = new File(filePath);

		// Talks of type "file" go to the filebox bucket; every other type, including a null talk,
		// goes to the profile bucket.
		String bucket = "file".equals(type) ? ManageSetting.inst().getAWS_FILEBOX_BUCKET(context) : ManageSetting.inst().getAWS_PROFILE_BUCKET(context);
		if(s3 == null){
			Global.createS3(context);
		}
		// A talk cancelled before the transfer starts returns INVALID_DATA_ERROR, not
		// UPLOAD_CANCEL.
		if ((talk != null && talk.isCanceled()) || s3 == null) {
			return REASON_CODE_INVALID_DATA_ERROR;
		}
		
		int ret = REASON_CODE_SUCCESS;
		final long mTotal = file.length();
		TransferManager tm = new TransferManager(s3);
		final PutObjectRequest request = new PutObjectRequest(bucket, key, file);
		request.setCannedAcl(CannedAccessControlList.PublicRead);
		request.setGeneralProgressListener(
			new ProgressListener() {

				// Listener state: mSum accumulates transferred bytes and is clamped to the file
				// size; mLastUpdateProgress is the last percentage reported.
				long mSum = 0L;
				long mLastUpdateProgress = 0L;
				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					int type = progressEvent.getEventCode();
					// byte transfer events (code 0) and completion (code 4)
					if (type == 0 || type == 4) {
						long sum = progressEvent.getBytesTransferred();
						mSum += sum;
						if (mSum > mTotal) {
							mSum = mTotal;
						}
						if (mTotal > 0) {
							long progress = (long) (mSum * 100 / mTotal);
							// Reports only in steps of at least 2 points, plus a final 100. With a
							// 1000-byte file, 15 bytes gives 1% and is not reported, while 20
							// bytes gives 2% and is. The callback is called without a null check
							// here.
							if ((mLastUpdateProgress + 2 <= progress) || progress == 100) {
								mLastUpdateProgress = progress;
								progressCallback.onProgressPercentage(key, mLastUpdateProgress);
							}
						}
					}
				}
			});
		Upload upload = tm.upload(request);
		if (talk != null) {
			// Registering the Upload on the talk lets abortFileUpload pause and abort it from
			// another thread; it is cleared again on both the success and the failure paths.
			talk.setAmazonUpload(key, upload);
		}
		try {
			upload.waitForCompletion();
			if (talk != null) {
				talk.setAmazonUpload(key, null);
			}
			// A talk cancelled while the transfer ran is reported as UPLOAD_CANCEL, even though
			// waitForCompletion returned normally.
			if (talk != null && talk.isCanceled()) {
				ret = REASON_CODE_UPLOAD_CANCEL;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Throwable throwable = e.getCause();
			// The SDK wraps the real failure, so the cause is inspected: a missing file gives
			// FILE_NOT_FOUND, DNS failure gives NETWORK_ERROR, and anything else gives
			// UNEXPECTED_ERROR.
			if (throwable instanceof FileNotFoundException) {
				ret = REASON_CODE_FILE_NOT_FOUND_ERROR;
			} else if (throwable instanceof UnknownHostException) {
				ret = REASON_CODE_NETWORK_ERROR;
			} else {
				ret = REASON_CODE_UNEXPECTED_ERROR;
			}
			if (talk != null) {
				talk.setAmazonUpload(key, null);
			}
			if (e.getMessage() != null) {
				Log.f(TAG, file + " file upload failed. " + e.getMessage());
			}
		}
		
		if ("image".equals(type)) {	
			boolean isProfile = isProfilePrefix(key);
			// GIFs go to the GIF cache by extension, checked only as ".gif" or ".GIF", so mixed
			// case such as ".Gif" takes the bitmap path.
			if (filePath.endsWith(".gif") || filePath.endsWith(".GIF")) {
				ImageFetcher.addGifToCache(context, file.getAbsolutePath(), ManageSetting.s3urlForKey(context, key), isThumb);
			} else {
				if (shouldExociseBitmap) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, opt);
					opt.inSampleSize = 1;// OOM이면 inSampleSize 2배로 한 번 더 시도
					opt.inJustDecodeBounds = false;
					Bitmap tempPhoto = null;

					// If the second attempt at sample size 2 also runs out of memory, tempPhoto
					// stays null and nothing is added to the bitmap cache.
					try {
						tempPhoto = BitmapFactory.decodeFile(filePath, opt);
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
						System.gc();
						opt.inSampleSize *= 2;
						try {
							tempPhoto = BitmapFactory.decodeFile(filePath, opt);
						} catch (OutOfMemoryError err2) {
							err2.printStackTrace();
							System.gc();
						}
					}

					if (tempPhoto != null) {
						ImageFetcher.addBitmapToCache(context, tempPhoto, file.getAbsolutePath(), ManageSetting.s3urlForKey(context, key), isThumb, isProfile);
					}
				} else {
					ImageFetcher.addImageToDiskCache(context, filePath, ManageSetting.s3urlForKey(context, key), isProfile);
				}
			}
		}

		return ret;
	}

	/**
	 * Uploads to a caller-chosen bucket without any TalkInfo, so the transfer cannot be cancelled
	 * through abortFileUpload. It rejects a missing file up front with INVALID_DATA_ERROR, and the
	 * boolean returned by the progress callback is ignored here.
	 */
	public static int uploadFileToS3BucketInMultiPartWay(final Context context, final String key, String filePath, String bucket, final BoolBlockWithProgressPercentageCustom progressCallback) {
		File file = new File(filePath);
		if (s3 == null) {
			Global.createS3(context);
		}
		if (bucket == null || s3 == null || !file.exists()) {
			return REASON_CODE_INVALID_DATA_ERROR;
		}

		int ret = REASON_CODE_SUCCESS;
		final long mTotal = file.length();
		TransferManager tm = new TransferManager(s3);
		final PutObjectRequest request = new PutObjectRequest(bucket, key, file);
		request.setCannedAcl(CannedAccessControlList.PublicRead);
		request.setGeneralProgressListener(new ProgressListener() {

			long mSum = 0L;
			long mLastUpdateProgress = 0L;

			@Override
			public void progressChanged(ProgressEvent progressEvent) {
				int type = progressEvent.getEventCode();
				// byte transfer events (code 0) and completion (code 4)
				if (type == 0 || type == 4) {
					long sum = progressEvent.getBytesTransferred();
					mSum += sum;
					if (mSum > mTotal) {
						mSum = mTotal;
					}
					if (mTotal > 0) {
						long progress = (long) (mSum * 100 / mTotal);
						if ((mLastUpdateProgress + 2 <= progress) || progress == 100) {
							mLastUpdateProgress = progress;
							if (progressCallback != null) {
								progressCallback.onProgressPercentage(key, mLastUpdateProgress);
							}
						}
					}
				}
			}
		});
		Upload upload = tm.upload(request);
		try {
			upload.waitForCompletion();
		} catch (Exception e) {
			e.printStackTrace();
			Throwable throwable = e.getCause();
			if (throwable instanceof FileNotFoundException) {
				ret = REASON_CODE_FILE_NOT_FOUND_ERROR;
			} else if (throwable instanceof UnknownHostException) {
				ret = REASON_CODE_NETWORK_ERROR;
			} else {
				ret = REASON_CODE_UNEXPECTED_ERROR;
			}

			if (e.getMessage() != null) {
				Log.f(TAG, file + " file upload failed. " + e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * True when the key starts with one of the five profile prefixes; for example, "pf_v_t_abc"
	 * matches, while "pf_x_1" and null do not.
	 */
	public static boolean isProfilePrefix(String key) {
		if (key == null) {
			return false;
		}
		
		String[] prefixList = { "pf_i_o_", "pf_i_t_", "pf_i_st_", "pf_v_t_", "pf_v_st_"};
		for (int i = 0; i < prefixList.length; i++) {
			if (key.startsWith(prefixList[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Starts one background task per recorded Upload to pause and then abort it. talk must be
	 * non-null, because its upload map is read directly.
	 */
	public static void abortFileUpload(final Context context, final TalkInfo talk) {
		Log.e(TAG, "abortFileUpload(), talk is " + talk);
		HashMap<String, Upload> recordList = talk.getAmazonUploads();
		if (recordList == null) {//sanity check
			return ;
		}
		
		for (final String key : recordList.keySet()) {
			final Upload upload = recordList.get(key);
			if (upload == null) {//sanity check
				continue ;
			}
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (upload != null) {
							upload.pause();
							upload.abort();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			
			};
			if (Utils.hasHoneycomb()) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Streams an object from the profile bucket into ous. It returns -1 once the whole object is
	 * copied, -2 when S3 answers 404, and -3 when there is no client or any other error occurs.
	 * Closing the buffered stream also closes ous.
	 */
	public static int getFileFromS3(Context context, String key, OutputStream ous) {
		S3ObjectInputStream s3is = null;
		try{
			if(s3 == null){
				Global.createS3(context);
			}
			
			if(s3 == null){
				return -3;
			}
			
			s3is = s3.getObject(new GetObjectRequest(ManageSetting.inst().getAWS_PROFILE_BUCKET(context), key)).getObjectContent();
		  } catch (AmazonS3Exception s3e) {
			  s3e.printStackTrace();
			  if(s3e.getStatusCode() == 404){
				  return -2;
			  }else{
				  return -3;
			  }	  
		}
		
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try { 

			in = new BufferedInputStream(s3is);
			out = new BufferedOutputStream(ous, 8*1024);

			int c;
			// Copies one byte per call; the two buffers keep this from turning into one stream
			// call per byte on the underlying streams.
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (s3is != null) {
				s3is.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}
		return -1;
	}
	

	
	public static String getInviteMessage() {
		return AppData.inviteMessage;
	}
	
	/**
	 * Downloads url into a file with fileName under the external storage directory, then reports
	 * the result on the main thread through callback, or through a toast when callback is null.
	 */
	public static void saveFile(final Activity act, final String url, String fileName, final Response callback) {
		File tempFile = new File(Utils.getExternalStorageDirectory());
		if (!tempFile.exists()) {
			tempFile.mkdirs();
		}
		
		tempFile = new File(tempFile, fileName);
		final String toFile = tempFile.getAbsolutePath();
		Log.e(TAG, "saveScreen(), toFile is " + toFile);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... arg0) {
				try {
					// The download goes to a ".$$$" temporary file first, so an existing target is
					// replaced only after a download that returned a positive byte count.
					String tmpPath = toFile + ".$$$";
					File newFile = new File(tmpPath);
					if (!newFile.exists()) {
						newFile.createNewFile();
					}
					
					FileOutputStream out = new FileOutputStream(newFile);
					long ret = ImageFetcher.getInstance().downloadUrlToStream(act, url, null, out, null);
					if (ret > 0) {
						newFile = new File(toFile);
						if (newFile.exists()) {
							newFile.delete();
						}
						newFile = new File(tmpPath);
						File targetFile = new File(toFile);
						newFile.renameTo(targetFile);
						newFile.delete();
					} else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					// The media scan makes the saved file visible to gallery apps; its completion
					// result is not used.
					MediaScannerConnection.scanFile(act, new String[] {toFile}, null, new MediaScannerConnection.OnScanCompletedListener() {

						public void onScanCompleted(String path, Uri uri) {
						}
					});
					
					if (callback != null) {
						callback.onSuccess();
					} else {
						Toast.makeText(act, act.getString(R.string.file_save_success), Toast.LENGTH_SHORT).show();	
					}
				} else {
					if (callback != null) {
						callback.onFail();
					} else {
						Toast.makeText(act, act.getString(R.string.file_save_faill), Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		};
		// Runs on the default serial executor, so saves queue behind other serial AsyncTasks.
		task.execute();
	}
	
	/**
	 * True only when an active network exists and reports itself connected; a null context gives
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if ( context == null ) {
			return false;
		}
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = connectivity.getActiveNetworkInfo();
	    if (info != null) {
	        return info.isConnected();
	    }
	    return false;
	}
	
	/**
	 * True only when the active, connected network is of the Wi-Fi type; a connected mobile
	 * network gives false.
	 */
	public static boolean isWiFiAvailable(Context context) {
		if ( context == null ) {
			return false;
		}
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = connectivity.getActiveNetworkInfo();
	    if ( info != null && info.isConnected() ) {
	    	return info.getType() == ConnectivityManager.TYPE_WIFI;
	    }
	    return false;
	}

	/**
	 * Sends a broadcast that carries only the action string, with no extras or target component.
	 */
	public static void postNoti(Context mContext, String action) {
		Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Always wraps the send intent in a chooser titled with R.string.chooser_title.
	 */
	public static void shareText(Context context, String text) {
	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
	    context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.chooser_title)));
	}
	
	/**
	 * Finds the image for key in the file cache, moves it in from the image cache if needed, or
	 * downloads it otherwise. It then copies the file to a new timestamped path and shares that
	 * copy. onSuccess fires before the share chooser opens, and any exception reports onFail(-3).
	 */
	public static void shareImage(final Context context, final String key, final ResponseWithErroType callback) {
        try {
        	final File finalFile = makeFilePath(context, "image");
        	File file = FileDownloader.getFileFromCache(context, key);
    		if (file == null || !file.exists()) {
    			File imageFile = ImageFetcher.createFileFromImageCache(context, key);
    			if (imageFile != null && imageFile.exists()) {
    				// Moves the image-cache copy to the path the file cache uses, so the exists()
    				// check just below finds it.
    				imageFile.renameTo(file);
    				imageFile.delete();
    			}
    		}
    		
        	if (file.exists()) {
        		ImageUtils.CopyFile(file.getPath(), finalFile.getPath());
        		if (callback != null) {
        			callback.onSuccess();
        		}
				shareImageSendUri(context, finalFile);
        	} else {
	        	// Download path: onComplete repeats the cache lookup, copy and share steps;
	        	// onError forwards the downloader's code; cancellation reports nothing.
	        	FileDownloader mAsyncTask = new FileDownloader(context, new FileDownloader.IOnFileDownLoaderCallback(){

					@Override
					public void onProgress(float percent) {
					}
	
					@Override
					public void onComplete(String result) {
						if (result != null) {
							File file = FileDownloader.getFileFromCache(context, key);
							if (file.exists()) {
								ImageUtils.CopyFile(file.getPath(), finalFile.getPath());	
								if (callback != null) {
									callback.onSuccess();
								}
								shareImageSendUri(context, finalFile);
							}
						}
					}
	
					@Override
					public void onCancelled() {
	
					}
	
					@Override
					public void onError(int errorCode) {
						if (callback != null) {
							callback.onFail(errorCode);
						}
					}
        		});
        		mAsyncTask.execute(key);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	if (callback != null) {
        		callback.onFail(-3);
        	}
        }
	}
	
	public static interface ResponseWithDontalkAPIResponse {
		void onResult(boolean ret, DontalkAPIResponse msg);

	}
	
	public static interface ResponseWithDontalkAPIPCMangeResponse {
		void onResult(boolean ret, DontalkAPIPCMangeResponse msg);

	}
	
	public static interface ResponseWithMessage {
		void onSuccess(String msg);
		void onFail(String errorDescription);
	}

	public static interface ResponseWithErroType {
		void onSuccess();
		void onFail(int errorType);
	}
	
	public static interface Response {
		void onSuccess();
		void onFail();
	}

	public static interface Response2 {
		void onResult(boolean ret, Map<String, Object> info);
	}
	
	public static interface BoolBlock {
		void onResult(boolean sender);
	}

	public static interface IntegerBlock {
		void onResult(int sender);
	}

	public static interface FloatBlock {
		void onResult(float sender);
	}
	
	/**
	 * Callback for uploads: percent is 0 to 100 for one key, and responseCode is one of the
	 * REASON_CODE values.
	 */
	public static interface BoolBlockWithProgressPercentage {
		void onResult(String fileKey, int responseCode);
		void onProgressPercentage(String fileKey, long percent);
	}
	
	/**
	 * Variant whose onProgressPercentage returns a boolean; uploadFileToS3BucketInMultiPartWay
	 * calls it but ignores the result and never calls onStart.
	 */
	public static interface BoolBlockWithProgressPercentageCustom {
		void onResult(String fileKey, int responseCode);
		void onStart(Upload upload);
		boolean onProgressPercentage(String fileKey, long percent);
	}

	/**
	 * Under theme 1 the index cycles through four backgrounds, so index 6 gives 6 % 4 = 2, which
	 * is "img_profile_default_03". Every other theme, and any negative index, gets the first one.
	 */
	public static String chooseDefaultBackground (int index) {
		if (index < 0) {
			return "img_profile_default_01";
		}
		final String[] defaultBackgrounds = {
				"img_profile_default_01", 
				"img_profile_default_02", 
				"img_profile_default_03",
				"img_profile_default_04",
		};
		
		if (DontalkTheme.mCurrentTheme == 1) {
			return defaultBackgrounds[index % defaultBackgrounds.length];
		} else {
			return defaultBackgrounds[0];
		}
	}

	/**
	 * Same selection rule as chooseDefaultBackground, applied to the "_s_" thumbnail names.
	 */
	public static String chooseDefaultThumbBackground (int index) {
		if (index < 0) {
			return "img_profile_default_s_01";
		}
		final String[] defaultThumbBackgrounds = {
				"img_profile_default_s_01", 
				"img_profile_default_s_02", 
				"img_profile_default_s_03",
				"img_profile_default_s_04",
		};
		
		if (DontalkTheme.mCurrentTheme == 1) {
			return defaultThumbBackgrounds[index % defaultThumbBackgrounds.length];
		} else {
			return defaultThumbBackgrounds[0];
		}
	}

	/**
	 * Same selection rule again, applied to the "_t_" small thumbnail names.
	 */
	public static String chooseDefaultSmallThumbBackground (int index) {
		if (index < 0) {
			return "img_profile_default_t_01";
		}
		final String[] defaultSmallThumbBackgrounds = {
				"img_profile_default_t_01", 
				"img_profile_default_t_02", 
				"img_profile_default_t_03",
				"img_profile_default_t_04",
		};
		
		if (DontalkTheme.mCurrentTheme == 1) {
			return defaultSmallThumbBackgrounds[index % defaultSmallThumbBackgrounds.length];
		} else {
			return defaultSmallThumbBackgrounds[0];
		}
	}
	
	/**
	 * Names a file in the disk cache directory after the current second, for example
	 * "IMG_20240101_093015.jpg". Two calls in the same second give the same path, and any type
	 * other than "image" or "video" gives null.
	 */
	public static File makeFilePath (Context context, String fileType) {
		String curDate = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
		File path = FileDownloader.getDiskCacheDir(context);
		if (fileType != null) {
			if (fileType.equals("image")) {
				return new File(path + File.separator + "IMG" + curDate + ".jpg");
			} else if (fileType.equals("video")) {
				return new File(path + File.separator + "VIDEO" + curDate + ".mp4");
			}
		}
		return null;
	}
	
	/**
	 * Builds an image send intent whose stream URI carries the read and write grants on API 24 and
	 * above, then opens a chooser.
	 */
	static public void  shareImageSendUri (Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		final Uri fileUri = Global.getFileUriForExternal(context, intent, file);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		startActivityWithChooser(context, intent);
	}

	public static Uri getFileUriForExternal(Context context, Intent intent, File file) {
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (intent != null) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			uri = FileProvider.getUriForFile(context, "com.melrevik.dontalk2.fileprovider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}
	
	/**
	 * Lets one click through and then blocks others for 200 ms. new Handler() needs a Looper on
	 * the calling thread, so call it from the main thread.
	 */
	public static Boolean canClick() {
		if (Global.justClicked) {
			return false;
		} else {
			Global.justClicked = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Global.justClicked = false;
				}
			}, 200);
	
			return true;
		}
	}
	
	/**
	 * Same debounce, but with a caller-chosen block time in milliseconds.
	 */
	public static Boolean canClick(int msecond) {
		if (Global.justClicked) {
			return false;
		} else {
			Global.justClicked = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Global.justClicked = false;
				}
			}, msecond);
	
			return true;
		}
	}
	
	/**
	 * Get the amazon s3 client object. If the object not generated yet, create a new one.
	 * @param context Current context
	 * @return S3 client object
	 */
	public static AmazonS3Client getS3Client(Context context) {
		if (s3 == null) {
			Global.createS3(context);
		}
		return s3;
	}
	
	/**
	 * The context is ignored; this returns whatever setIcuDataPath stored last, or null if it was
	 * never set.
	 */
	public static String getIcuDataPath(Context context) {
		return icuDataPath;
	}
	
	public static void setIcuDataPath(String path) {
		icuDataPath = path;
	}

	/**
	 * Copies each item from its source bucket and key to its destination with a public-read ACL,
	 * on a background task, and reports true only if every copy succeeded. Copies made before a
	 * failing item are not undone.
	 */
	public static void copyFileInAmazonS3(final Context context, final ArrayList<S3CopyItem> infoList, final BoolBlock callback) {
		new AsyncTask<ArrayList<S3CopyItem>, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(ArrayList<S3CopyItem>... infoList) {
				if (s3 == null) {
				    Global.createS3(context);
				}
				
				if (s3 == null) {
					return false;
				}
				if (infoList == null || infoList.length == 0) {
					return false;
				}
				
				ArrayList<S3CopyItem> _infoList = infoList[0];
				if(_infoList == null || _infoList.size() == 0){
					return false;
				}
				
				try {
					for(S3CopyItem item : _infoList){
						String source = item.getSource();
						String destination = item.getDestination();
						String srouceBucket = item.getSrouceBucket();
						String destinationBucket = item.getDestinationBucket();
						// An item with any null field ends the batch with false, skipping that
						// item and all later ones.
						if(source == null || destination == null || srouceBucket == null || destinationBucket == null){
							return false;
						}
						
						CopyObjectRequest copyObjReq = new CopyObjectRequest(srouceBucket, source, destinationBucket, destination);
						copyObjReq.setCannedAccessControlList(CannedAccessControlList.PublicRead);
						s3.copyObject(copyObjReq);
					}
				} catch (AmazonServiceException ase) {
					Log.e(TAG, "Caught an AmazonServiceException, which means your request made it "
							+ "to Amazon S3, but was rejected with an error response for some reason.");
					Log.e(TAG, "Error Message : " + ase.getMessage());
					Log.d(TAG, "AWS Error Code : " + ase.getErrorCode());
					return false;
				} catch (AmazonClientException ace) {
					Log.e(TAG, "Caught an AmazonClientException, which means the client encountered "
							+ "an internal error while trying to  communicate with S3, "
							+ "such as not being able to access the network.");
					Log.e(TAG, "Error Message : " + ace.getMessage());
					return false;
				}
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (callback != null) {
					callback.onResult(result);
				}
			}
			
		}.execute(infoList);
		
	}
	
	/**
	 * Blocking form of copyFileInAmazonS3 with the same rules; call it off the main thread,
	 * because each copyObject is a network call.
	 */
	public static boolean copyFileInAmazonS3WithSync(final Context context, final ArrayList<S3CopyItem> infoList) {
		if (s3 == null) {
		    Global.createS3(context);
		}
		
		if (s3 == null) {
			return false;
		}
		if (infoList == null || infoList.size() == 0) {
			return false;
		}
		
		try {
			for (S3CopyItem item : infoList) {
				String source = item.getSource();
				String destination = item.getDestination();
				String srouceBucket = item.getSrouceBucket();
				String destinationBucket = item.getDestinationBucket();
				if (source == null || destination == null || srouceBucket == null || destinationBucket == null) {
					return false;
				}
				
				CopyObjectRequest copyObjReq = new CopyObjectRequest(srouceBucket, source, destinationBucket, destination);
				copyObjReq.setCannedAccessControlList(CannedAccessControlList.PublicRead);
				s3.copyObject(copyObjReq);
			}
		} catch (AmazonServiceException ase) {
			Log.e(TAG, "Error Message : " + ase.getMessage());
			Log.d(TAG, "AWS Error Code : " + ase.getErrorCode());
			return false;
		} catch (AmazonClientException ace) {
			Log.e(TAG, "Error Message : " + ace.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Probes by fetching the object itself and closing its content stream at once. Any client or
	 * service error, including a missing key, gives false.
	 */
	public static boolean existFileInAmazonS3(Context context, String bucket, String fileName){
		if(context == null || fileName == null || bucket == null){
			return false;
		}
		if(s3 == null){
			Global.createS3(context);
		}
		
		if(s3 == null){
			return false;
		}
	
		boolean result = false;
		try{
			S3Object object = s3.getObject(new GetObjectRequest(bucket, fileName));
		    if(object != null){
		    	result = true;
		    	try {
		    		object.getObjectContent().close();
		    	} catch (IOException e) {
		    	}
		    }
			
		}catch(AmazonClientException e){
		}
		return result;
	}
	
	/**
	 * Null bucket or fileName reports false on the calling thread right away. Otherwise a HEAD
	 * request runs in the background, and the callback gets a map with "fileName" and "fileSize"
	 * (the content length as a Long), or false with null.
	 */
	public static void getFileInfoInAmazonS3(final Context context, final String bucket, final String fileName, final Response2 callback){
		if(fileName == null || bucket == null ){
			if(callback != null){
				callback.onResult(false, null);
			}
			return;
		}
		
		AsyncTask<Void, Float, ObjectMetadata> task = new AsyncTask<Void, Float, ObjectMetadata>(){
			@Override
			protected ObjectMetadata doInBackground(Void... params) {
				if(context == null || fileName == null || bucket == null ){
					return null;
				}
				if(s3 == null){
					Global.createS3(context);
				}
				
				if(s3 == null){
					return null;
				}
				
				ObjectMetadata metadata = null;
				try{
					metadata = s3.getObjectMetadata(new GetObjectMetadataRequest(bucket, fileName));
				}catch(AmazonServiceException e){
					return null;
				}catch (AmazonClientException e) {
					return null;
				}
				
				return metadata;
			}
			
			@Override
			protected void onPostExecute(ObjectMetadata metaData){
				super.onPostExecute(metaData);
				if(callback != null){
					Map<String, Object> info = null;
					if(metaData != null){
						info = new HashMap<String, Object>();
						info.put("fileName", fileName);
						info.put("fileSize", metaData.getContentLength());
					}
					callback.onResult(metaData != null, info);
				}
				
			}
		};
		
		if (Utils.hasHoneycomb()) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Blocking form of getFileInfoInAmazonS3 that returns the same two-entry map, or null on bad
	 * input, a missing client or any S3 error.
	 */
	public static Map<String, Object> getFileInfoInAmazonS3WithSync(Context context, String bucket, String fileName){
		if(context == null || fileName == null || bucket == null ){
			return null;
		}
		if(s3 == null){
			Global.createS3(context);
		}
		
		if(s3 == null){
			return null;
		}
		
		ObjectMetadata metadata = null;
		try{
			metadata = s3.getObjectMetadata(new GetObjectMetadataRequest(bucket, fileName));
		}catch(AmazonServiceException e){
			return null;
		}catch (AmazonClientException e) {
			return null;
		}
		
		Map<String, Object> info = null;
		info = new HashMap<String, Object>();
		info.put("fileName", fileName);
		info.put("fileSize", metadata.getContentLength());
		
		return info;
	}
	
	/**
	 * Returns the three-letter country code, falling back to the locale's two-letter or empty
	 * country when no three-letter code exists; a null context gives "".
	 */
	static public String getISO3Country(Context context) {
		if (context == null) {
			return "";
		}
		String country = "";
	    try {
	        country = context.getResources().getConfiguration().locale.getISO3Country();
	    } catch (MissingResourceException e) {
	        country = context.getResources().getConfiguration().locale.getCountry();
	    }
		return country;
	}
	
	/**
	 * Three-letter language code with the same fallback to the locale's language string; a null
	 * context gives "".
	 */
	static public String getISO3Language(Context context) {
		if (context == null) {
			return "";
		}
		String language = "";
	    try {
	    	language = context.getResources().getConfiguration().locale.getISO3Language();
	    } catch (MissingResourceException e) {
	    	language = context.getResources().getConfiguration().locale.getLanguage();
	    }
		return language;
	}
	
	/**
	 * True only if some non-whitespace character remains: "  \t\n" gives false, while " a " gives
	 * true.
	 */
	public static boolean isTextExistWithoutWhiteSpace(String text) {
		if ( text == null || text.length() == 0 ) {
			return false;
		}
		text = text.trim();
		text = text.replaceAll("\\s+", "");
		return text.length() > 0;
	}

	/**
	 * Caches the first non-null token; if FirebaseInstanceId returns null or throws, nothing is
	 * cached and the next call asks again.
	 */
	public static String getDeviceToken() {
		if (deviceToken != null) {
			return deviceToken;
		}
		try {
			deviceToken = FirebaseInstanceId.getInstance().getToken();
		} catch (Exception e) {
		}
		return deviceToken;
	}

	/**
	 * Overrides the cached token, for example when a new one is issued.
	 */
	public static void setDeviceToken(String newDeviceToken) {
		deviceToken = newDeviceToken;
	}

	/**
	 * A null context or intent is a no-op; an ActivityNotFoundException is logged and then
	 * rethrown to the caller.
	 */
	public static void startActivityWithChooser(Context context, Intent intent) {
		if (context == null || intent == null) {//sanity check
			return ;
		}
		
		try {
			context.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Below API 26 this is a plain startService. From 26 on, it picks startService or
	 * startForegroundService by app foreground state and tells the service which one through the
	 * boolean extra "startForegroundService". Any exception from either start is swallowed.
	 */
	public static void startService(Context context, Intent intent) {
		if ( Build.VERSION.SDK_INT < 26 ) {
			context.startService(intent);
		} else {
			try {
				if (MyApplication.isApplicationInForeground()) {
					intent.putExtra("startForegroundService", false);
					context.startService(intent);
				} else {
					intent.putExtra("startForegroundService", true);
					context.startForegroundService(intent);
				}
			} catch (Exception e) {}
			 // Android 8.0 이상이면, 백그라운드에서 startService 실행 하지 못할 수 있음 (foreground 에서만 가능)
		}
	}
}

/*
 * Static helpers used across the app: key strings built from the device's Android ID, storage
 * folder paths, AES string encryption, hash-to-hex conversion, Korean initial-consonant search,
 * chat timestamp formatting, video checks that pick an encoding label, and turning shared content
 * URIs into local file paths. Most methods are independent calls. The shared state is the set of
 * lazily built date and time formats, which initDateAndTimeFormat clears so the next formatting
 * call rebuilds them. Shared URIs flow from parsingSharedFileUri through
 * replaceAstroExceptionString, getPath and getDataColumn, and fall back to copyFileToSharedFolder,
 * which writes into the folder given by getExternalStorageDirectory. The labels returned by
 * getChattingRoomVideoScreenSizeAndFileMp4TypeCheck are the ones isFFmpegEncodingNeed tests.
 */
package com.melrevik.dontalk2.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageCache;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.Compressor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	private static final String TAG = "Utils";
	
	/**
	 * Name passed to Context.getDir by getInternalDataDirPath; the platform creates a private
	 * directory with this name on first use.
	 */
	static final String DATA_DIR = "data";
	
	public static String ASTRO_EXCEPTION_STRING = "content://com.metago.astro.filecontent/file/file";
	public static String ASTRO_EXCPTION_STRING2 = "content://com.metago.astro.filecontent/file";
	
	/**
	 * Length in bytes of both the AES key and the IV, so encrypt and decrypt work with a 128-bit
	 * key.
	 */
	public static final int KEY_BYTE_LENGTH = 16;
	public static final String PREFIX_IMAGE_ORIGINAL = "i_o_";
	public static final String PREFIX_IMAGE_THUMBNAIL = "i_t_";
	public static final String PREFIX_PROFILE_IMAGE_ORIGINAL = "pf_i_o_";
	public static final String PREFIX_PROFILE_IMAGE_THUMBNAIL = "pf_i_t_";
	public static final String PREFIX_PROFILE_IMAGE_SMALLTHUMBNAIL = "pf_i_st_";
	public static final String PREFIX_VIDEO_ORIGINAL = "v_o_";
	public static final String PREFIX_VIDEO_THUMBNAIL = "v_t_";
	public static final String PREFIX_AUDIO = "a_o_";
	public static final String PREFIX_FILEBOX_FILE = "f_o_";
	public static final String PREFIX_PROFILE_VIDEO_THUMBNAIL = "pf_v_t_";
	public static final String PREFIX_PROFILE_VIDEO_ORIGINAL = "pf_v_o_";
	public static final String PREFIX_PROFILE_VIDEO_SMALLTHUMBNAIL = "pf_v_st_";
	
	/**
	 * Load error codes are all negative, with -1 meaning no error.
	 */
	public static final int LOAD_CONTENTS_ERROR_NONE					= -1;
	public static final int LOAD_CONTENTS_ERROR_EXPIRED 				= -2;
	public static final int LOAD_CONTENTS_ERROR_OTHER 					= -3;
	public static final int LOAD_CONTENTS_ERROR_NO_HAVE_ENOUGH_MEMORY 	= -4;
	public static final int LOAD_CONTENTS_ERROR_DISCONNECTED_NETWORK 	= -5;
	public static final int LOAD_CONTENTS_ERROR_CANCELED				= -6;
	public static final int LOAD_CONTENTS_ERROR_INVALID_STORAGE_PATH 	= -7;
	
	/**
	 * Cached parsers and formatters, built on first use and shared by every caller.
	 * initDateAndTimeFormat resets only the four DateFormat fields, so the two SimpleDateFormat
	 * fields keep their first instance for the life of the process.
	 */
	static SimpleDateFormat sDateFormat;
	static SimpleDateFormat sDateFormatForCompare;
	static DateFormat dateFormatBySystemSetting;
	static DateFormat dateFormatByUserSetting;
	static DateFormat timeFormatBySystemSetting;
	static DateFormat timeFormatByUserSetting;
	
	/**
	 * Values for the style argument of getDisplayDate; any other value yields an empty string.
	 */
	public static final int DATE_STYLE_SYSTEM_SETTING_DATE = 0;
	public static final int DATE_STYLE_SYSTEM_SETTING_DATE_AND_TIME = 1;
	public static final int DATE_STYLE_USER_SETTING_DATE = 2;
	public static final int DATE_STYLE_USER_SETTING_DATE_AND_TIME = 3;
	
	/**
	 * Values for the style argument of getDisplayTime; any other value yields an empty string.
	 */
	public static final int TIME_STYLE_SYSTEM_SETTING = 0;
	public static final int TIME_STYLE_USER_SETTING = 1;
	
	/**
	 * 특정 데이터를 이용하여 Android ID를 추출한 후
	 * 입력된 postfix를 이용하여 키를 만들어 리턴한다.
	 * 인자로 postfix 값이 null 값으로 들어가면 현재 시간을 구해서
	 * postfix를 만들어 넣어준다.
	 *  
	 * @param ctx
	 * @param postfix
	 * @return
	 */
	public static String getKeyPostfix(Context ctx, String postfix) {
		// The result is "<android id>_<postfix>", so postfix "abc" ends in "_abc". For null, the
		// current epoch milliseconds are used instead, so two calls in the same millisecond give
		// the same key.
		String localPostfix = null;
		if (postfix == null) {
			// 키값으로 현재 시간을 사용한다. 
			localPostfix = String.valueOf(System.currentTimeMillis());
		}
		else {
			localPostfix = postfix;
		}
		
		return String.format("%s_%s",getAndroidId(ctx), localPostfix);
	}
	
	/**
	 * 특정 데이터를 이용하여 Android ID를 추출한 후
	 * 프로필용 이미지를 위해 현재시간을 넣어서 키를 만들어서 리턴한다.
	 *  
	 * @param ctx
	 * @return
	 */
	public static String getProfileKeyPostfix(Context ctx) {
		// Same shape as getKeyPostfix with a null postfix: the Android ID, an underscore and the
		// current epoch milliseconds.
		return String.format("%s_%s",getAndroidId(ctx),String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * 파일박스용 키를 생성하기 위해
	 * 특정 데이터를 이용하여 Android ID를 추출한 후
	 * postfix를 이용하여 키를 만들어 리턴한다.
	 * 
	 * @param ctx
	 * @param postfix
	 * @return
	 */
	public static String getFileBoxPostfix(Context ctx, long postfix) {
		// The long is written in decimal, so 42 gives "<android id>_42".
		return String.format("%s_%s",getAndroidId(ctx), String.valueOf(postfix));
	}
	
	public static long getCurrentTimeInMillis(){
		 //현재 GMT+0를 기준으로 한 밀리세컨드 구한다.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return cal.getTimeInMillis();
	}

	public static String getExternalStorageDirectory() {
		// Returns a fixed app subfolder of external storage and creates it on any call where it is
		// missing. The empty string comes back only when the platform reports no external root.
		String path = "";
		File sdDir = Environment.getExternalStorageDirectory();
		if (sdDir != null) {
			path = sdDir.getAbsolutePath() + File.separator + "Dontalk";
			File dir = new File(path);
			if (dir != null) {
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		}
		return path;
	}
	
	public static String getExternalStorageCacheDirectory() {
		// Builds on getExternalStorageDirectory, so calling it also creates the parent app folder
		// before adding and creating the cache subfolder.
		String path = "";
		File sdDir = Environment.getExternalStorageDirectory();
		if (sdDir != null) {
			path = getExternalStorageDirectory() + File.separator + "cache";
			File dir = new File(path);
			if (dir != null) {
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		}
		return path;
	}
	
	// s3 url 의 파일을 임시 파일로 받는다
	public static File getS3FileOfKey(Context context, String url) throws IOException {
		// Downloads the whole body of the URL into a new temp file in the app cache directory,
		// with the s3_ prefix. The caller owns the file and must delete it. Both streams are
		// closed in finally, and an IOException then propagates.
		File file = File.createTempFile("s3_", null, context.getCacheDir());
		InputStream in = new java.net.URL(url).openStream();
		OutputStream out = new FileOutputStream(file);
		try {
			ImageCache.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
		return file;
	}

	public static long copyStream(InputStream is, OutputStream os) {
		// Copies with a 1 KiB buffer until end of stream and returns the byte count; neither
		// stream is closed. A read or write exception ends the copy silently and returns the count
		// so far, so a short result can mean a failure. A null stream on either side returns 0.
		long size = 0;
		byte[] buf = null;
		if (is != null && os != null) {
			try {
				buf = new byte[1024];
				int nText = 0;
				while ((nText = is.read(buf)) != -1) {
					os.write(buf, 0, nText);
					size += nText;
				}
			} catch (Exception e) {
			}
			return size;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Check if the current version of Android is 2.2 or later.
	 * 
	 * @return <code>true</code> if the current version of Android is 2.2 or
	 *         later, <code>false</code> otherwise
	 */
	public static boolean hasFroyo() {
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Check if the current version of Android is 2.3 or later.
	 * 
	 * @return <code>true</code> if the current version of Android is 2.3 or
	 *         later, <code>false</code> otherwise
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Check if the current version of Android is 2.3.3 or later.
	 * 
	 * @return <code>true</code> if the current version of Android is 2.3.3 or
	 *         later, <code>false</code> otherwise
	 */
	public static boolean hasGingerbreadMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * Check if the current version of Android is 3.0 or later.
	 * 
	 * @return <code>true</code> if the current version of Android is 3.0 or
	 *         later, <code>false</code> otherwise
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Check if the current version of Android is 4.0 or later.
	 * 
	 * @return <code>true</code> if the current version of Android is 4.0 or
	 *         later, <code>false</code> otherwise
	 */
	public static boolean hasIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Check if the current version of Android is 4.1 or later.
	 * 
	 * @return <code>true</code> if the current version of Android is 4.1 or
	 *         later, <code>false</code> otherwise
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Check if the current version of Android is Lollipop.
	 *
	 *
	 * @return <code>true</code> if the current version of Android is
	 * Lollipop, <code>false</code> otherwise
	 */
	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= 21;
	}

	/**
	 * 상태바 색상 업데이트용 메서드. 현재는 아무 동작도 하지 않는다.
	 *
	 * @param c
	 * @param window
	 *
	 */
	public static void updateStatusBarColor(Context c, Window window) {

		if (c == null)
			return;

		if (window == null)
			return;

		if (!Utils.hasLollipop())
			return;
	}
	
	public static String encryptString(String seedValue, String string) {
		// Encrypts the UTF-8 bytes and returns Base64 with the DEFAULT flag, which inserts line
		// breaks. Any failure, including a null input string, is logged and yields "". A real
		// ciphertext is never empty, because padding adds at least one block.
		String result = "";
		try {
			result = Base64.encodeToString(encrypt(seedValue, string.getBytes("UTF8")), Base64.DEFAULT);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String decryptString(String seedValue, String string) {
		// Inverse of encryptString: Base64-decodes, decrypts and reads the bytes as UTF-8. A wrong
		// seed or damaged input that fails decryption returns "" instead of throwing.
		String result = "";
	    try {
			result = new String(decrypt(seedValue, Base64.decode(string, Base64.DEFAULT)), "UTF8");
		}
	    catch (Exception e) {
			e.printStackTrace();
		}
	    return result;
	}
	
	public static byte[] encrypt(String seedValue, byte[] clear) throws Exception {
		Log.e(TAG,"encrypt()");
		// The key is the first 16 UTF-8 bytes of seedValue. A shorter seed leaves the rest of the
		// array at its default content and a longer one is cut, so seeds that share their first 16
		// bytes give the same key. A null seedValue throws NullPointerException.
		byte[] seed = new byte[KEY_BYTE_LENGTH]; 
		byte[] keyBytes = seedValue.getBytes("UTF-8");
		System.arraycopy(keyBytes, 0, seed, 0, Math.min(keyBytes.length, KEY_BYTE_LENGTH));
		SecretKeySpec skeySpec = new SecretKeySpec(seed, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is a freshly allocated 16-byte array, built the same way in decrypt, so output
		// from encrypt decrypts without storing an IV. The same seed and plaintext always give the
		// same ciphertext.
		byte[] seed2 = new byte[KEY_BYTE_LENGTH];
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(seed2));
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}
	
	public static byte[] decrypt(String seedValue, byte[] encrypted)
			throws Exception {
		Log.e(TAG,"decrypt()");
		// Mirrors the key and IV derivation in encrypt exactly; a change to one must be made to
		// the other or existing ciphertext stops decrypting. doFinal checks the PKCS5 padding and
		// throws when it does not match.
		byte[] seed = new byte[KEY_BYTE_LENGTH]; 
		byte[] keyBytes = seedValue.getBytes("UTF-8");
		System.arraycopy(keyBytes, 0, seed, 0, Math.min(keyBytes.length, KEY_BYTE_LENGTH));
		SecretKeySpec skeySpec = new SecretKeySpec(seed, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] seed2 = new byte[KEY_BYTE_LENGTH];
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(seed2));
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}
	
	public static String arrayToString(List<String> array, String delimiter) {
		// Puts the delimiter only between items, so ["a","b"] with "," gives "a,b". A null or
		// empty list gives "", and null items are appended as the text "null".
		String result = new String();
		if (array != null) {
			for (int i=0;i<array.size();i++) {
				result += array.get(i);
				if (i+1 < array.size()) {
					result += delimiter;
				}
			}
		}
		return result;
	}
	
	public static String humanReadableByteCount(long bytes, boolean si) {
	    // Example with si false: 1536 bytes gives exp = floor(log 1536 / log 1024) = 1, prefix "K"
	    // plus "i", and 1536/1024 = 1.5, so the result is "1.5 KiB". With si true, 1500 gives "1.5
	    // kB". Values under the unit print as plain bytes, and String.format uses the default
	    // locale's decimal mark.
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	/**
	 * 초성 검색 method
	 */
	public static boolean initialCompare(String initials, String name) {
		
		// Slides the search string over the name. For each start i from 0 to name.length() -
		// initials.length(), characters are compared position by position with the private
		// initialCompare, and the method returns true at the first window where every position
		// matches. Example: "ㄱㄴ" against "가나다" matches at i = 0, because ㄱ and ㄴ equal the initial
		// consonants of 가 and 나.
		if((null == initials) || (null == name) || (initials.length() > name.length())) { 
			return false;
		}
		
		boolean result = false;
		int checkLength = name.length() - initials.length();
		
		for (int i = 0; i < checkLength + 1; i++) {
			// name을 한글자씩 잘라낸다
			String tempIcalculated = name.substring(i);
			
			for (int j = 0; j < initials.length(); j++) {
				
				char inits = initials.charAt(j);
				// 검색하려는 글자를 유니코드값으로 바꾼다
				int inUnicode = Integer.valueOf(inits);
				
				char nameCh = tempIcalculated.charAt(j);
				int nameUnicode = Integer.valueOf(nameCh);
				
				// 두개의 문자열이 같아질때 까지 검색한다
				result = initialCompare(inUnicode, nameUnicode);
				
				// The first mismatch abandons this window; result stays false and the outer loop
				// tries the next start.
				if (!result) break;
				
				else {
					if (j == initials.length() - 1) {
						result = true;
					}
				}
			}
			if (result) {
				return true;
			}
		}
		// Reached only when no window matched, so the value returned is false.
		return result;
		
	}
	
	private static boolean initialCompare(int a, int b) {
		int aChoIndex  = -1;
		int aJungIndex = -1;
		int aJongIndex = -1;
		int bChoIndex  = -1;
		int bJungIndex = -1;
		int bJongIndex = -1;
		
		// Precomposed Hangul syllables decompose by the Unicode formula offset = (initial × 21 +
		// medial) × 28 + final. Example: 각 is offset 1, which gives final 1, medial 0 and initial
		// 0. a is then replaced by its initial index, so the equality test below compares initial
		// consonants only.
		if (a >= 0xAC00 && a <= 0xD7A3) {
			a -= 0xAC00;
			
			aJongIndex = a%28;
			aJungIndex = ((a-aJongIndex)/28)%21;
			aChoIndex  = (a-aJongIndex)/28/21;
			a = aChoIndex;
		}
		else if(a >= 0x3131 && a <= 0x3163) {
			//초성만 들어 왔을경우
			a = getInitalIndex(a);
		}
		
		// Same decomposition for the name character. A lone consonant on either side goes through
		// getInitalIndex, so it compares against a syllable's initial index.
		if (b >= 0xAC00 && b <= 0xD7A3) {
			b -= 0xAC00;
			
			bJongIndex = b%28;
			bJungIndex = ((b-bJongIndex)/28)%21;
			bChoIndex  = (b-bJongIndex)/28/21;
			b = bChoIndex;
		}
		else if(b >= 0x3131 && b <= 0x3163) {
			//초성만 들어 왔을경우
			b = getInitalIndex(b);
		}
		
		// After the steps above, a and b hold initial indexes for Hangul input and raw code points
		// otherwise, so a mismatched initial or a different non-Hangul character fails here.
		if (a != b) return false;
		
		//검색 글자가 한글 음절이 아닐경우 위의 비교 결과만으로 판단한다.
		if (aChoIndex == -1) return true;
		
		//초성값을 비교한다.
		if (aChoIndex == bChoIndex) {
			//초성값이 같을경우 중성값을 비교한다.
			if (aJungIndex == bJungIndex) {
				//중성값이 같을경우 종성값을 비교한다.
				//검색하려는 마지막 글자가 초성일경우 중/종성 검색은 하지 않는다.
				if (aJongIndex == 0) {
					//종성 비교를 하지 않음
					return true;
				}else {
					// A search syllable with a final consonant must match the name's final
					// exactly. One without a final (index 0) matches any final, so 가 finds 각 but 각
					// does not find 가.
					return (aJongIndex == bJongIndex);
				}
			}else{
				return false;
			}
		}
		// Reached when the name character was not a decomposed syllable, which leaves bChoIndex at
		// -1. A full syllable in the search therefore never matches a bare consonant in the name.
		return false;
	}
	
	
	private static int getInitalIndex(int c) {
		// Maps the 19 listed compatibility consonants to indexes 0 to 18, the range the syllable
		// decomposition gives for initials. Codes not listed are returned unchanged and can only
		// match the same code point.
		switch (c) {
			case 0x3131: return 0x00;
			case 0x3132: return 0x01;
			case 0x3134: return 0x02;
			case 0x3137: return 0x03;
			case 0x3138: return 0x04;
			case 0x3139: return 0x05;
			case 0x3141: return 0x06;
			case 0x3142: return 0x07;
			case 0x3143: return 0x08;
			case 0x3145: return 0x09;
			case 0x3146: return 0x0A;
			case 0x3147: return 0x0B;
			case 0x3148: return 0x0C;
			case 0x3149: return 0x0D;
			case 0x314A: return 0x0E;
			case 0x314B: return 0x0F;
			case 0x314C: return 0x10;
			case 0x314D: return 0x11;
			case 0x314E: return 0x12;
			default: return c;
		}
	}
	
	public static String extractNumFromString(String pattern, String string) {
		// Returns the first substring that matches the regex, or "" when none does. Despite the
		// name, any pattern works: "\\d+" on "room12a34" gives "12". The pattern is compiled on
		// every call, and an invalid one throws PatternSyntaxException.
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		String temp;
		
		if (m.find()) {
			temp = m.group();
		} else {
			temp = "";
		}
		
		return temp;
	}
	
	public static String dateForAlarmPause(Context ctx) {
		// The stored pause value is read as minutes since the epoch: ×60 gives seconds and ×1000
		// gives milliseconds, which are then compared with the current time. -10, and every other
		// value ≤ 0, return fixed strings without formatting.
		long pauseTime = ManageSetting.inst().getAlarmPauseTimeMinute(ctx);
		String strDate = null;
		long currentTime = 0;
		
		if (pauseTime > 0) {
			currentTime = pauseTime * 60;
		} else {
			if (pauseTime == -10) {
				return ctx.getString(R.string.dontalk_message_popup_setting_pause_until_execute);
			} else {
				return ctx.getString(R.string.dontalk_message_popup_setting_pause_recover);
			}
		}
		
		// An end time already in the past resets the setting to -1 and reports the recovered
		// state, so an expired pause is cleared the first time it is displayed.
		if (currentTime*1000 > System.currentTimeMillis()) {
			currentTime *= 1000;
		} else {
			ManageSetting.inst().setAlarmPauseTimeMinute(ctx, -1);
			return ctx.getString(R.string.dontalk_message_popup_setting_pause_recover);
		}
		
		try {
			Date date = new Date(currentTime);
			strDate = getDisplayTime(ctx, date, Utils.TIME_STYLE_USER_SETTING);
		} catch (Exception e) {
			Log.d("debug", "Unable to parse date stamp");
			strDate = null;
		}
		
		
		// English and Chinese put the "until" text before the time; every other language appends
		// it after. If formatting failed, strDate is null and concatenation shows the text "null".
		if(Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
			strDate = ctx.getString(R.string.dontalk_message_popup_setting_pause_until) + 
					" " + strDate;
		} else if (Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
			strDate = ctx.getString(R.string.dontalk_message_popup_setting_pause_until) + 
					" " + strDate;
		} else {
			strDate += 
					" " + ctx.getString(R.string.dontalk_message_popup_setting_pause_until);
		}
		
		return strDate;
	}
	
	public static String dateForChat(Context ctx, String sDate) {
		String strDate;

		// Null or empty input gives "". Only the text before the first '.' is parsed, in a fixed
		// GMT+09:00 zone. Today's timestamps show only the user-format time, older ones only the
		// user-format date, and any parse failure gives "".
		if (sDate == null || sDate.length() == 0) {
			return "";
		}
		
		try {
			String[] dateToken = sDate.split("\\.");

			Date date = null;
			// Created on first use and kept in a static field shared with dateInfoForChat, so both
			// methods parse with the same instance.
			if (sDateFormat == null) {
				sDateFormat = new SimpleDateFormat("yyMMddHHmmSS", Locale.KOREA);
				sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
			}
			date = sDateFormat.parse(dateToken[0]);
			if (isToday(date)) {
				strDate = getDisplayTime(ctx, date, Utils.TIME_STYLE_USER_SETTING);
			}
			else {
				strDate = getDisplayDate(ctx, date, Utils.DATE_STYLE_USER_SETTING_DATE);
			}
		} catch (Exception e) {
			Log.d("debug", "Unable to parse date stamp");
			strDate = "";
		}
		return strDate;
	}
	
	public static Date dateInfoForChat(Context ctx, String sDate) {
		// Parses the same way as dateForChat but returns the Date itself; null or empty input and
		// parse failures all return null.
		if (sDate == null || sDate.length() == 0) {
			return null;
		}
		
		Date date = null;
		
		try {
			String[] dateToken = sDate.split("\\.");

			
			if (sDateFormat == null) {
				sDateFormat = new SimpleDateFormat("yyMMddHHmmSS", Locale.KOREA);
				sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
			}
			date = sDateFormat.parse(dateToken[0]);
		} catch (Exception e) {
			Log.d("debug", "Unable to parse date stamp");
		}
		return date;
	}

	public static boolean isToday(Date date) {
		// Compares calendar days as yyyyMMdd strings in the device's default time zone, since this
		// formatter has no zone set. A moment just after midnight and one just before it count as
		// different days.
		if (sDateFormatForCompare == null) {
			sDateFormatForCompare = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		}	
		String todayStr = sDateFormatForCompare.format(new Date());
		String paramStr = sDateFormatForCompare.format(date);
		
		if (todayStr.equals(paramStr)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static String yearWithMonthWithDateWithDay(Context ctx, String sDate) {
		String strDate;
		Date date = null;
		
		// Null gives "0" and an unparsable value gives the fixed text "01. 01"; otherwise the
		// result is the user-format date plus time. A new formatter is built on each call.
		if(sDate == null){
			return "0";
		}
		
		String[] dateToken = sDate.split("\\.");
	
		SimpleDateFormat sdfInput = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
		sdfInput.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
		
		try {
			date = sdfInput.parse(dateToken[0]);
		} catch (ParseException e) {
			return "01. 01";
		}
		
		strDate = getDisplayDate(ctx, date, Utils.DATE_STYLE_USER_SETTING_DATE_AND_TIME);
		return strDate;
	}
	
	public static byte[] readFile(String path) {
        byte[] data = null;
        
        // Null, empty or missing paths return null. The buffer size comes from available(), and an
        // empty file also returns null because the array is made only when size > 0.
        if (path == null || path.length() <= 0 || (new File(path).exists()) == false) {
        	return data;
        }
        
        try {
            FileInputStream fis = new FileInputStream(path);
            int size = fis.available();

            if (size > 0) {
                data = new byte[size];
                fis.read(data);
            }

            if (fis != null) {
            	fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return data;
    }
	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> loadMap(String path) {
        Map<String, Object> map = null;
        byte[] buffer = null;

        // Reads the raw bytes, decompresses them to a JSON string through Compressor and parses it
        // with Gson into a string-keyed map. A missing or empty file gives null. With an Object
        // target, Gson returns JSON numbers as Double and nested objects as maps.
        buffer = readFile(path);
        if (buffer != null) {
            Compressor compressor = new Compressor();
            String jsonString = compressor.decompressToString(buffer);

            Type type = new TypeToken<Map<String,Object>>(){}.getType();
            map = new Gson().fromJson(jsonString, type);
        }

        return map;
    }
	
	private static String convertToHex(byte[] data) { 
	    // Formats each byte as two lowercase hex digits. %02x on a byte prints its unsigned value,
	    // so -1 becomes "ff", and the result is twice the input length.
	    StringBuilder buf = new StringBuilder(data.length * 2);
	    Formatter formatter = new Formatter(buf);
	    
	    for (byte b : data) {
	    	formatter.format("%02x", b);
        } 
	    
	    String result = formatter.toString();
	    formatter.close();
        return result;
    } 
	
	public static String SHA1SHA1Digest(String text) {
		// Hashes twice: digest() returns the first SHA-1 and resets the digest, and that hash is
		// fed back in. The result is the SHA-1 of the 20-byte first hash, as 40 hex characters.
		// Either caught exception returns "".
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes("UTF-8"));
			md.update(md.digest());
			byte[] sha1hash = md.digest();

			return convertToHex(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String encrytionSHA512(String value) {
        if (value == null) return null;
        String pw = "";
        MessageDigest msgDgs;
        
        try {
        	// Takes the bytes in the platform default charset, not the UTF-8 used by
        	// SHA1SHA1Digest. Each byte is sign-extended to int, so -1 gives "ffffffff" and 10
        	// gives "a"; padding to two characters and keeping the last two gives "ff" and "0a".
        	// The output is 128 hex characters, and null input returns null.
        	msgDgs = MessageDigest.getInstance("SHA-512");
            msgDgs.update(value.getBytes());
            
            byte byteData[] = msgDgs.digest();
            
            for (int i = 0; i < byteData.length; i++) { 
            	String bHex = Integer.toHexString(new Byte(byteData[i]));
            	while (bHex.length() < 2) bHex = "0" + bHex;
            	pw += bHex.substring(bHex.length() - 2);
            }
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        	return null;
        }
        
        return pw;
    }
	
	public static String encrytionSHA256(String value) {
        if (value == null) return null;
        String pw = "";
        MessageDigest msgDgs;
        
        try {
        	// Same per-byte hex conversion as encrytionSHA512, giving 64 hex characters for a
        	// SHA-256 digest. Null input or a missing algorithm returns null.
        	msgDgs = MessageDigest.getInstance("SHA-256");
            msgDgs.update(value.getBytes());
            
            byte byteData[] = msgDgs.digest();
            
            for (int i = 0; i < byteData.length; i++) { 
            	String bHex = Integer.toHexString(new Byte(byteData[i]));
            	while (bHex.length() < 2) bHex = "0" + bHex;
            	pw += bHex.substring(bHex.length() - 2);
            }
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        	return null;
        }
        
        return pw;
    }
	
	public static Bitmap createProFileMinResizeBitmap(Bitmap bitmap){
		Bitmap resized;
		// Keeps the bitmap when either its width or its height already equals the profile size.
		// Otherwise it scales to exactly that width and height with filtering, without keeping the
		// aspect ratio. The input bitmap is not recycled.
		if(bitmap.getWidth() == UserInfoManager.PROFILE_IMAGE_WIDTH || bitmap.getHeight() == UserInfoManager.PROFILE_IMAGE_HEIGHT){			
			resized = bitmap;
		}else{
			resized = Bitmap.createScaledBitmap(bitmap, UserInfoManager.PROFILE_IMAGE_WIDTH, UserInfoManager.PROFILE_IMAGE_HEIGHT, true);
		}
		return resized;
	}
	
	public static boolean deleteDirectory(File dir) {
		
		// Deletes depth first, so each directory is empty before its own delete, and a missing
		// directory returns false. Each file is renamed to its path with the current milliseconds
		// appended, and the renamed file is deleted. Only the final delete of the directory
		// decides the return value; failures inside it are ignored.
		if (dir.exists() == false)
			return false;
		
        File[] files = dir.listFiles();
        
        for(File f : files) {
            if (f.isDirectory()) {
            	deleteDirectory(f);
            }
            else {
            	Log.d("d", f.getPath());
            	
          		File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
            	
	        	f.renameTo(to);
	          	to.delete();
            }
        }
        
        File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
        dir.renameTo(to);
        return to.delete();
    }
     
	public static String convertStreamToString(InputStream is) {
		// Reads with the platform default charset and appends "\n" after every line, so line
		// endings become "\n" and non-empty text always ends with one. The stream is closed even
		// after a read error, and the text read so far is kept.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    
		StringBuilder sb = new StringBuilder();
		String line = null;
		    
		try {
			while ((line = reader.readLine()) != null) {
				 sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		    
		return sb.toString();
	}

	 /**
	  * 채팅방 관련 영상 정보를 판독하여 FFmpeg 인코딩 필요 여부를 리턴한다.
	 * @param filePathString
	 * @return
	 */
	 @SuppressWarnings("deprecation")
	 public static String getChattingRoomVideoScreenSizeAndFileMp4TypeCheck(String filePathString) {
	      // Gathers width, height, MIME type and file size, then picks one label. Examples: a
	      // 3840×2160 MP4 of 50 MB exceeds 1920 in width and gets ..._with_scaling_width;
	      // 1080×2400 gets ..._with_scaling_height; a 150 MB 1280×720 MP4 gets
	      // ..._over_size_need_not_encoding. An over-size file that is too large in resolution or
	      // not MP4 gets ..._over_size_need_encoding.
	      int screenWidth = 0;
	      int screenHeight = 0;
	      
	      boolean overVideoScreenSize = false;
	      boolean overVideoFileSize = false;
	      boolean overVideoEncoding = false;
	      boolean isMP4Type = true;
	      long fileSizeValue = 0L;
	      
    	 // From API 14, MediaMetadataRetriever reads the dimensions; if it throws a
    	 // RuntimeException, MediaPlayer is tried after setDataSource. Dimensions that were never
    	 // read stay 0, which counts as within the 1920 limit.
    	 if (android.os.Build.VERSION.SDK_INT >= 14) {
    		 MediaMetadataRetriever retriever = null;
	         try {
	             retriever = new MediaMetadataRetriever();
	             retriever.setDataSource(filePathString);
	             
	             String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
	             if(strHeight != null){
	            	 screenHeight = Integer.parseInt(strHeight);
	             }
	             
	             String strWidth =  retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); 
	             if(strWidth != null){
	            	 screenWidth = Integer.parseInt(strWidth);
	             }
	             
	             try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
	         } catch (RuntimeException  e) {
	             e.printStackTrace();
	             // 메타데이터를 읽지 못하면 MediaPlayer로 다시 시도한다.
	             MediaPlayer mplayer = new MediaPlayer();
	             try {
					mplayer.setDataSource(filePathString);
					screenWidth = mplayer.getVideoWidth();
					screenHeight = mplayer.getVideoHeight();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	         }
		} else{
			MediaPlayer mplayer = new MediaPlayer();
			try {
				mplayer.setDataSource(filePathString);
				screenWidth = mplayer.getVideoWidth();
				screenHeight = mplayer.getVideoHeight();
			} catch (IllegalArgumentException e) {
				screenHeight = 0;
				e.printStackTrace();
			} catch (SecurityException e) {
				screenHeight = 0;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				screenHeight = 0;
				e.printStackTrace();
			} catch (IOException e) {
				screenHeight = 0;
				e.printStackTrace();
			}
		}
		
		// MIME check: a type ending in video/mp4 counts as MP4. With no type, or when the
		// retriever throws, the path suffix decides, and it matches only "mp4" or "MP4", so
		// "clip.Mp4" counts as not MP4.
		if (android.os.Build.VERSION.SDK_INT >= 10) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePathString);
				String strMime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
				try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
				
				if(strMime != null){
					if(strMime.endsWith("video/mp4")){
						isMP4Type = true;
					}else{
						isMP4Type = false;
					}
				}else{
					if(filePathString.endsWith("mp4") || filePathString.endsWith("MP4")){
						isMP4Type = true;
					}else{
						isMP4Type = false;
					}
				}
			} catch (RuntimeException  e) {
	            e.printStackTrace();
	            if(filePathString.endsWith("mp4") || filePathString.endsWith("MP4")){
	            	isMP4Type = true;
				}else{
					isMP4Type = false;
				}
	        }
		} else{
			if(filePathString.endsWith("mp4") || filePathString.endsWith("MP4")){
				isMP4Type = true;
			}else{
				isMP4Type = false;
			}
		}
		
		// 104857600 bytes is 100 × 1024 × 1024. A missing file has length 0, so it is never over
		// size.
		fileSizeValue = Utils.getFileSize(filePathString);
		if(fileSizeValue >= 104857600L)
			overVideoFileSize = true;
		else
			overVideoFileSize = false;
		
		// Either side above 1920 requires encoding. The scaling direction is width only when the
		// width is strictly larger, so a square video over the limit scales by height.
		if(screenWidth > 1920 || screenHeight > 1920){
			overVideoEncoding = true;
			if(screenWidth > screenHeight){
				overVideoScreenSize= true;
			}else{
				overVideoScreenSize= false;
			}
		}else{
			overVideoEncoding = false;
			overVideoScreenSize = false;
		}
		
		if(overVideoFileSize){
			// 용량만 큰경우.
			// overVideoScreenSize 값이 안 해상도 최대범위안이면 false
			if(!overVideoScreenSize && !overVideoEncoding && isMP4Type){
				return "ffmpeg_video_over_size_need_not_encoding";
			}else{
				return "ffmpeg_video_over_size_need_encoding";
			}
		}else{
			if(overVideoEncoding){
				if(overVideoScreenSize){
					return "ffmpeg_video_need_encoding_with_scaling_width";
				}else{
					return "ffmpeg_video_need_encoding_with_scaling_height";
				}
			}else{
				if(isMP4Type){
					return "ffmpeg_video_need_not_encoding";
				}else{
					return "ffmpeg_video_need_encoding_without_scaling";
				}
			}
		}
	 }
	 
	 public static boolean checkCodecCompatibility(String filePathString){
		    // Same MIME-then-suffix test as the analysis method, returned directly: true for MP4
		    // and false otherwise.
		    boolean isMP4Type = true;
			
						
		if (android.os.Build.VERSION.SDK_INT >= 10) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePathString);
				String strMime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
				try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
				
				if(strMime != null){
					if(strMime.endsWith("video/mp4")){
						isMP4Type = true;
						return isMP4Type;
					}else{
						isMP4Type = false;
						return isMP4Type;
					}
				}else{
					if(filePathString.endsWith("mp4") || filePathString.endsWith("MP4")){
						isMP4Type = true;
						return isMP4Type;
					}else{
						isMP4Type = false;
						return isMP4Type;
					}
				}
			} catch (RuntimeException  e) {
				e.printStackTrace();
				if(filePathString.endsWith("mp4") || filePathString.endsWith("MP4")){
					isMP4Type = true;
					return isMP4Type;
				}else{
					isMP4Type = false;
					return isMP4Type;
				}
	        }
		} else{
			if(filePathString.endsWith("mp4") || filePathString.endsWith("MP4")){
				isMP4Type = true;
				return isMP4Type;
			}else{
				isMP4Type = false;
				return isMP4Type;
			}
		}
	 }
	 
	/**
	 * 저장되어 있는 결과값이 FFmpeg으로 변환이 필요한지 판단
	 * @param analysisValue
	 * @return
	 */
	 public static boolean isFFmpegEncodingNeed(String analysisValue){
	      // True only for the three labels that stay under the size limit but need encoding. Both
	      // over-size labels, ffmpeg_video_need_not_encoding, unknown text and null all give
	      // false.
	      boolean need = false;
	      if(analysisValue !=null){
	           if("ffmpeg_video_need_encoding_with_scaling_width".equals(analysisValue)){
	                need = true;
	           }else if("ffmpeg_video_need_encoding_with_scaling_height".equals(analysisValue)){
	                need = true;
	           }else if("ffmpeg_video_need_encoding_without_scaling".equals(analysisValue)){
	                need = true;
	           }else
	                need = false;
	      }
	      return need; 
	 }
	 
	 public static long getFileSize(String filePathString){
	     // File.length gives 0 for a missing or unreadable file instead of throwing.
	     File file = new File(filePathString);
	     long size = file.length();
	     return size;
	 }

	 public static int getPort(String urlString, int defaultPort) {
		 if(urlString == null)
			 return defaultPort;
		 
		 // Takes the port after the last ':'. A ':' followed by "//" is a scheme separator, so a
		 // scheme-only string returns defaultPort, while "host:8080" returns 8080. Non-numeric
		 // text after the colon throws NumberFormatException.
		 int endIndex = urlString.lastIndexOf(':');
		 if (endIndex == -1 || urlString.startsWith("//", endIndex + 1)) {
			 return defaultPort;
		 }
		 int port = Integer.valueOf(urlString.substring(endIndex+1));
		 return port;
	 }
	 
	 public static String getHostName(String urlString) {
		 if(urlString == null)
			 return null;
		 
		 // The host is the text after the last '/' up to the last ':', or up to the end when that
		 // ':' belongs to the scheme. Example "//host:8080": the last '/' is at 1, so start is 2;
		 // the last ':' is at 6, giving "host".
		 int startIndex = 1 + urlString.lastIndexOf('/'); 
		 int endIndex = urlString.lastIndexOf(':');
		 if (endIndex == -1 || urlString.startsWith("//", endIndex + 1)) {
			 endIndex = urlString.length();
		 }

		 String hostName = urlString.substring(startIndex, endIndex);
		 return hostName;
	 }
	 
	public static void recursiveRecycle(View root) {
		if (root == null)
			 return;
		// Works depth first: backgrounds are cleared through ImageUtils.setBackground, children
		// are processed before their parent is emptied, and ImageView drawables are dropped.
		// AdapterView is left out of removeAllViews because it throws
		// UnsupportedOperationException there, but its children are still visited.
		ImageUtils.setBackground(root, null);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)root;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
		
		if (root instanceof ImageView) {
			((ImageView)root).setImageDrawable(null);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void setClipBoardString(Context c, String str) {
		// Up to API 10 the old text ClipboardManager is used; newer releases set a plain-text
		// ClipData labelled "Copied Text" as the primary clip.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			ClipboardManager clipboard = (ClipboardManager)
					c.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(str);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
					c.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text",str);
			clipboard.setPrimaryClip(clip);
		}
	}
	
	/**
	 * The Mime type of the file
	 * 
	 * @param uri
	 * @return null | String
	 */
	public static String getMimeType(Context ctx, Uri uri) {

		if (uri == null)
			return null;

		String mime = null;

		 // Tries the retriever on the resolved file path first, then the content resolver's type,
		 // then the extension in the URI string. A null path from getPath makes setDataSource
		 // throw, which lands in the catch and falls back to the resolver. Returns null when all
		 // three fail.
		 if (hasGingerbreadMR1()) {
		     try {
		         // setDataSource can throw an exception disguised as a RuntimeException
		         MediaMetadataRetriever retr = new MediaMetadataRetriever();
		         retr.setDataSource(getPath(ctx, uri));
		         mime = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
		         retr.release();
		         
		         if(mime == null) {
		        	 mime = ctx.getContentResolver().getType(uri);
		         }
		     } catch(Exception e) {
		    	 mime = ctx.getContentResolver().getType(uri);
		     }
		 } else {
			 mime = ctx.getContentResolver().getType(uri);
		 }

        // Instead, try getting file type from URI extension.
		if(mime == null || mime.isEmpty()) {
	        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
	        if(extension != null) {
		        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	        }
		}

		return mime;
	}

	/**
	 * 실제 시스템에 있는 저장되 있는 파일의 fullpath를 가지고 온다.
	 * 
	 * @param uri
	 * @return null | String
	 */
	public static String getMediaStorePath(Context ctx, Uri uri) {

		if (uri == null)
			return null;

		// Tries the _data column with no filter. When that yields no usable path, the URI's own
		// path is returned, which need not be a real file path.
		String path = getDataColumn(ctx, uri, null, null);

		if (path == null)
			return uri.getPath();

		return path;

	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	public static boolean isGoogleDocsStorage(Uri uri) {
		// True when the authority matches either of the two listed providers; a URI with no
		// authority gives false.
		return "com.google.android.apps.docs.storage"
				.equals(uri.getAuthority()) ||
				"com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
	}

	/**
	 * URLに直接ファイルパスが乗っかっているという前提 <br/>
	 *
	 * @param ctx
	 * @param uri
	 * @return null | Real path of file
	 */
	public static String getPath(Context ctx, Uri uri) {
		// Resolves a URI to a file path or null. Document URIs (API 19+) are split by provider,
		// plain content URIs query _data, and file URIs and scheme-less ones return their path.
		// Any exception, and any branch that finds nothing, returns null.
		try {
			// DocumentProvider
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& DocumentsContract.isDocumentUri(ctx, uri)) {

				// ExternalStorageProvider
				if (isExternalStorageDocument(uri)) {
					final String docId = DocumentsContract.getDocumentId(uri);
					// Document ids have the form "type:rest", and only the primary volume is
					// mapped: "primary:DCIM/a.jpg" gives the external root plus "/DCIM/a.jpg".
					// Other volumes fall through to null.
					final String[] split = docId.split(":");
					final String type = split[0];

					if ("primary".equalsIgnoreCase(type)) {
						return Environment.getExternalStorageDirectory() + "/" + split[1];
					}

				}
				// DownloadsProvider
				else if (isDownloadsDocument(uri)) {

					final String id = DocumentsContract.getDocumentId(uri);
					
					if (!TextUtils.isEmpty(id)) {
						// A "raw:" id already holds the path. Any other id must be numeric and is
						// looked up as a row of the public downloads URI; a non-numeric id returns
						// null.
						if (id.startsWith("raw:")) {
							return id.replaceFirst("raw:", "");
						}	
						try {
							final Uri contentUri = ContentUris.withAppendedId(
									Uri.parse("content://downloads/public_downloads"),
									Long.valueOf(id));
							return getDataColumn(ctx, contentUri, null, null);
						} catch (NumberFormatException e) {
							return null;
						}
					}

				}
				// MediaProvider
				else if (isMediaDocument(uri)) {
					final String docId = DocumentsContract.getDocumentId(uri);
					final String[] split = docId.split(":");
					// For "image:42", the Images table is queried with _id = 42. Unlisted types
					// leave contentUri null; the query then throws inside getDataColumn, which
					// returns null.
					final String type = split[0];

					Uri contentUri = null;
					if (type.equals("image")) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if (type.equals("video")) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if (type.equals("audio")) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}

					final String selection = "_id=?";
					final String[] selectionArgs = new String[] { split[1] };

					return getDataColumn(ctx, contentUri, selection, selectionArgs);
				}
			}
			// MediaStore (and general)
			else if ("content".equalsIgnoreCase(uri.getScheme())) {
				// MediaStore Fallback
				return getDataColumn(ctx, uri, null, null);
			}
			// File
			else if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}
			else if (uri.getScheme() == null) {
				return uri.getPath();
			}

		}
		catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Get the value of the data column for this Uri. This is useful for
	 * MediaStore Uris, and other file-based ContentProviders.
	 *
	 * @param context
	 * The context.
	 * @param uri
	 * The Uri to query.
	 * @param selection
	 * (Optional) Filter used in the query.
	 * @param selectionArgs
	 * (Optional) Selection arguments used in the query.
	 * @return The value of the _data column, which is typically a file path.
	 */
	public static String getDataColumn(Context context, Uri uri,
									   String selection, String[] selectionArgs) {

		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);

				String resultString = cursor.getString(column_index);

				if (resultString.startsWith("content://")
						|| (!resultString.startsWith("/") && !resultString
						.startsWith("file://"))) {
					// 실제 파일 경로가 아니면 null을 리턴한다.
					return null;
				}

				return resultString;
			}

			return null;
		} catch (Exception ex) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * @param uri
	 * The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri
	 * The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	public static String getDisplayDate(Context ctx, Date date, int style) {
		if (date == null) {
			return "";
		}
		
		String result = "";
		switch (style) {
		case DATE_STYLE_SYSTEM_SETTING_DATE:
			// Styles based on system settings use the java.text formats. Styles based on user
			// settings use the Android format, which follows the device's date order setting.
			if (dateFormatBySystemSetting == null) {
				dateFormatBySystemSetting = DateFormat.getDateInstance(DateFormat.FULL);
			}
			result = dateFormatBySystemSetting.format(date);
			break;
		case DATE_STYLE_SYSTEM_SETTING_DATE_AND_TIME:
			if (dateFormatBySystemSetting == null) {
				dateFormatBySystemSetting = DateFormat.getDateInstance(DateFormat.FULL);
			}
			result = dateFormatBySystemSetting.format(date) + " ";
			// Joins the FULL date and the default-style time with a space.
			result += getDisplayTime(ctx, date, Utils.TIME_STYLE_SYSTEM_SETTING);
			break;
		case DATE_STYLE_USER_SETTING_DATE:
			if (dateFormatByUserSetting == null) {
				dateFormatByUserSetting = android.text.format.DateFormat.getDateFormat(ctx);
			}
			result = dateFormatByUserSetting.format(date);
			// Spaces are removed, '.' and '-' become '/', and one trailing '/' is dropped, so a
			// value shaped "YY. M. D." comes out as "YY/M/D".
			result = result.replace(" ", "").replace(".", "/").replace("-", "/");
			if (result.length() > 0) {
				char lastChar = result.charAt(result.length()-1);
				if (lastChar == '/') {
					result = result.substring(0, result.length()-1);
				}
			}
			break;
		case DATE_STYLE_USER_SETTING_DATE_AND_TIME:
			if (dateFormatByUserSetting == null) {
				dateFormatByUserSetting = android.text.format.DateFormat.getDateFormat(ctx);
			}
			result = dateFormatByUserSetting.format(date);
			result = result.replace(" ", "").replace(".", "/").replace("-", "/");
			if (result.length() > 0) {
				char lastChar = result.charAt(result.length()-1);
				if (lastChar == '/') {
					result = result.substring(0, result.length()-1);
				}
			}
			result += " ";
			// Same cleanup as the date-only style, followed by a space and the user-format time.
			result += getDisplayTime(ctx, date, Utils.TIME_STYLE_USER_SETTING);
			break;
		default:
			break;
		}
		return result;
	}
	
	public static String getDisplayTime(Context ctx, Date date, int style) {
		// Precondition: date must not be null, since unlike getDisplayDate there is no null check.
		// Unknown styles return "".
		String result = "";
		switch (style) {
		case TIME_STYLE_SYSTEM_SETTING:
			if (timeFormatBySystemSetting == null) {
				timeFormatBySystemSetting = DateFormat.getTimeInstance(DateFormat.DEFAULT);	// ex. 오전 12:00:00
			}
			result = timeFormatBySystemSetting.format(date);
			break;
		case TIME_STYLE_USER_SETTING:
			if (timeFormatByUserSetting == null) {
				timeFormatByUserSetting = android.text.format.DateFormat.getTimeFormat(ctx);	// ex. 오후 6:36
			}
			result = timeFormatByUserSetting.format(date);
			break;
		default:
			break;
		}
		return result;
	}
	
	public static void initDateAndTimeFormat() {
		// Clears the cached date and time formats so the next getDisplayDate or getDisplayTime
		// call rebuilds them from the current locale and device settings. The chat parsing formats
		// are not reset.
		dateFormatBySystemSetting = null;
		dateFormatByUserSetting = null;
		timeFormatBySystemSetting = null;
		timeFormatByUserSetting = null;
	}

	public static InputFilter[] modifyFilters(InputFilter[] inputFilters, InputFilter newFilter) {
		// Returns a new array one element longer with newFilter appended last; the input array is
		// not modified.
		InputFilter[] newFilters = new InputFilter[inputFilters.length + 1];
	    System.arraycopy(inputFilters, 0, newFilters, 0, inputFilters.length);
	    newFilters[inputFilters.length] = newFilter;
	    return newFilters;
	}
	
	public static String getInternalDataDirPath(Context context) {
		// getDir creates the private directory if needed, so the returned path exists.
		File dataDir = context.getDir(DATA_DIR,Context.MODE_PRIVATE);
		return dataDir.getPath();
	}
	
	 /**
     * Create file from stream
     */
    public static File createFileFromInputStream(InputStream inputStream, String fileName) {
        try{
            // Writes to fileName as given, overwriting any existing file, with a 1 KiB buffer, and
            // closes both streams after the loop. An IOException returns null.
            File f = new File(fileName);
            OutputStream outputStream = new FileOutputStream(f);
            byte buffer[] = new byte[1024];
            int length = 0;

            while((length=inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,length);
            }

            outputStream.close();
            inputStream.close();

            return f;
        }catch (IOException e) {
        	return null;
        }
    }
    
    public static String replaceAstroExceptionString(String urlString) {
    	
    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
	    	if(urlString.contains(ASTRO_EXCEPTION_STRING)) {
	    		urlString = urlString.replace(ASTRO_EXCEPTION_STRING, "file://");
	    	} else if (urlString.contains(ASTRO_EXCPTION_STRING2)) {
	    		urlString = urlString.replace(ASTRO_EXCPTION_STRING2, "file://");
	    	}
    	}
    	
    	return urlString;
    }
    
    public static void parsingSharedFileUri(final Context context, String filename, ArrayList<String> uris, OnParsingSharedFileUriCallback callback) {
    	
    	// Resolution runs on an AsyncTask background thread, and the callback runs on the main
    	// thread in onPostExecute. Each entry is rewritten by replaceAstroExceptionString and
    	// resolved with getPath; if that gives null, the content is copied with
    	// copyFileToSharedFolder.
    	new AsyncTask<ArrayList<String>, Void, ArrayList<String>>() {
			
    		@Override
            protected void onPreExecute() {
            }

			@Override
			protected ArrayList<String> doInBackground(ArrayList<String>... params) {
				ArrayList<String> uriStrings = params[0];
				ArrayList<String> localFilePaths = new ArrayList<String>();
				
				for(int index = 0; index < uriStrings.size(); index ++) {
					String localFilePath = null;
					String uriString = uriStrings.get(index);
					
					// Null entries are skipped without adding anything, so the result can be
					// shorter than the input and later positions shift. Unresolvable entries add
					// null instead and keep their place.
					if(uriString == null) {
						continue;
					}
					
					uriString = Utils.replaceAstroExceptionString(uriString);

					Uri fileUri = Uri.parse(uriString);
					
					if(fileUri != null) {
						localFilePath = Utils.getPath(context, fileUri);
						if(localFilePath == null) {
							
							localFilePath = Utils.copyFileToSharedFolder(context, fileUri);
						}
					}
					
					if(localFilePath != null) {
						localFilePaths.add(localFilePath);
					} else {
						localFilePaths.add(null);
					}
				}
					
				return localFilePaths;
			}

			@Override
			protected void onPostExecute(ArrayList<String> localFilePaths) {
				
				if(callback != null) {
					callback.onComplete(localFilePaths);
				}
			}
		}.execute(uris);
    }
    
    /**
     * Receives one entry per non-null input string, in input order, with null for any entry that
     * could not be resolved.
     */
    public interface OnParsingSharedFileUriCallback {
    	public void onComplete(ArrayList<String> localFilePaths);
    }
    
    /**
	 * Uri의 컨텐츠를 외부 저장소의 앱 폴더로 복사한다.
	 *
	 * @param context    The context.
	 * @param uri        파일 Uri
	 * @return 복사된 파일의 fullpath, 실패하면 null
	 */
	public static String copyFileToSharedFolder(Context context, Uri uri) {
		InputStream is = null;
		OutputStream os = null;
		String resultPath = null;
		
		if (context == null || uri == null) {
			return null;
		}
		
		try {
			// The name comes from the provider's display name or the URI path. If both fail, a key
			// from ChatRoomsManager.ckeyForChat is used, plus an extension from the MIME type or
			// "txt".
			String fileName = Utils.getFileName(context, uri);
			if (fileName == null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String mimeType = Utils.getMimeType(context, uri);
				String ext = null;
				if (mimeType != null) {
					ext = mime.getExtensionFromMimeType(mimeType);
				}
				if (ext == null) {
					ext = "txt";
				}
				String tempKey = ChatRoomsManager.ckeyForChat();
				fileName = String.format(Locale.US, "%s.%s",tempKey,ext);
			}
			
			// getName keeps only the last path component, so the file always lands directly in the
			// app folder.
			fileName = new File(fileName).getName();
			is = context.getContentResolver().openInputStream(uri);
			// The file goes into the external app folder, replacing any file with the same name,
			// and is copied in 20 KiB chunks. Any exception is logged and the method returns null.
			File file = new File(Utils.getExternalStorageDirectory()+ File.separator + fileName);
			os = new FileOutputStream(file);
	
			byte[] baRead = new byte[20480];
			int nRead;
			while ((nRead = is.read(baRead)) != -1) {
				os.write(baRead, 0, nRead);
			}

            resultPath = file.getAbsolutePath();
        } catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
        
        return resultPath;
	}
	
	public static String getFileName(Context ctx, Uri uri) {
		    String result = null;
		    // For content URIs, the display name column of the first row is used. Otherwise, or
		    // when it is missing, the last segment of the URI path is used. A query failure is
		    // logged and falls back the same way.
		    if (uri.getScheme().equals("content")) {
		    Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		    try {
		        if (cursor.moveToFirst()) {
		            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		        }
		    } catch(Exception e) {
				Log.e(TAG, e.getMessage());
		    } finally {
		        if (cursor != null) {
		            cursor.close();
		        }
		    }
		}
		if (result == null) {
		    result = uri.getPath();
		    int cut = result.lastIndexOf('/');
		    if (cut != -1) {
		        result = result.substring(cut + 1);
		    }
		}
		return result;
	}
	
	public static String getAndroidId(Context context) {
		// Concatenating "" turns a null setting into the text "null", so every key built from it
		// still gets a non-null prefix.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "";
	}
	
	/**
	 * 저장소의 여유 공간을 메가바이트 단위로 계산한다.
	 * @return 여유공간
	 */
	public static long getAvailableStorageSpace() {
		File internalStorage = Environment.getExternalStorageDirectory();
		// Divides the usable bytes of the external storage root by 1024 × 1024 with integer
		// division, so 1,572,864 bytes gives 1.
		long bytesAvailable = internalStorage.getUsableSpace();
		
		return (long) (bytesAvailable / (1024 * 1024));
	}
	
}

/*
 * Keeps app settings in the private SharedPreferences file "dontalk" behind a lazily created
 * singleton. Server settings are stored there as Gson JSON under one key and cached in mSettings,
 * which is loaded on first use and replaced by updateSettings. Every other getter and setter reads
 * or writes its own key directly, each write committed at once. Server calls go through
 * requestSettings, which adds a command to the parameters; the response handlers update the server
 * clock offset or the stored more-menu JSON, then pass the success flag to the caller's callback.
 */
package com.melrevik.dontalk2.infomanage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.domains.MoreInfo;
import com.melrevik.dontalk2.domains.SettingsInfo;
import com.melrevik.network.RequestManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 앱 설정 (SharedPreferences "dontalk") 과 서버가 내려준 설정 (AWS, CDN)
 */
public class ManageSetting {
	/**
	 * The name of the preferences file that every accessor in this class reads and writes.
	 */
	private static final String PREF = "dontalk";
	/**
	 * The key holding the Gson JSON of the last saved SettingsInfo.
	 */
	private static final String KEY_SERVER_SETTINGS = "serverSettings";

	// VideoProfileSettingActivity 의 값
	private static final int FLAG_ENABLE = 1;
	/**
	 * In this mode, profile videos download on any network; every other mode requires a connected
	 * Wi-Fi network.
	 */
	private static final int MODE_DATA_AND_WIFI = 0;

	/**
	 * Created on first inst() call; the synchronized method means concurrent first calls share one
	 * instance.
	 */
	private static ManageSetting sInstance;
	/**
	 * Stays null until loadSetting or the first getter fills it; after that, only loadSetting and
	 * updateSettings replace it.
	 */
	private SettingsInfo mSettings;

	public static synchronized ManageSetting inst() {
		if (sInstance == null) {
			sInstance = new ManageSetting();
		}
		return sInstance;
	}

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	/**
	 * 저장된 서버 설정을 읽어 둔다
	 */
	public void loadSetting(Context context) {
		String json = pref(context).getString(KEY_SERVER_SETTINGS, null);
		// With nothing saved, an empty SettingsInfo is used, so the getters still have an object
		// to read.
		mSettings = json == null ? new SettingsInfo() : new Gson().fromJson(json, SettingsInfo.class);
	}

	/**
	 * 로그인 응답의 settings 를 저장한다
	 */
	public void updateSettings(Context context, SettingsInfo settings) {
		// A null argument leaves both the stored JSON and the cached object unchanged.
		if (settings == null) {
			return;
		}
		// The JSON is committed before the cache is replaced, so the next loadSetting reads back
		// the same settings.
		pref(context).edit().putString(KEY_SERVER_SETTINGS, new Gson().toJson(settings)).commit();
		mSettings = settings;
	}

	/**
	 * The getters below call this, so they work even before loadSetting has been called.
	 */
	private SettingsInfo settings(Context context) {
		if (mSettings == null) {
			loadSetting(context);
		}
		return mSettings;
	}

	// AWS, CDN
	public String getAWS_S3_ACCESS_KEY_ID(Context context) { return settings(context).AWS_S3_ACCESS_KEY_ID; }
	/**
	 * Like the getter above, each of these returns the field from the cached settings, which
	 * reflects the last login response saved.
	 */
	public String getAWS_S3_SECRET_KEY(Context context) { return settings(context).AWS_S3_SECRET_KEY; }
	public String getAWS_PROFILE_BUCKET(Context context) { return settings(context).AWS_PROFILE_BUCKET; }
	public String getAWS_FILEBOX_BUCKET(Context context) { return settings(context).AWS_FILEBOX_BUCKET; }
	public String getAWS_PROFILE_HOST(Context context) { return settings(context).AWS_PROFILE_HOST; }
	public String getCDNHost(Context context) { return settings(context).DONTALK_CDN; }
	public String getFileBoxCDNHost(Context context) { return settings(context).DONTALK_FILEBOX_CDN; }
	public String getAWSBackupChatDataCDNHost(Context context) { return settings(context).AWS_BACKUPCHATDATA_CDN; }
	public String getAWSBackupChatDataBucket(Context context) { return settings(context).AWS_BACKUPCHATDATA_BUCKET; }

	public static String s3urlForKey(Context context, String key) {
		// The key is appended to the profile host with a slash, so host h and key a.jpg give
		// h/a.jpg.
		return inst().getAWS_PROFILE_HOST(context) + "/" + key;
	}

	public static String s3urlForFileBoxKey(Context context, String key) {
		// The same join as s3urlForKey, using the file box CDN host instead.
		return inst().getFileBoxCDNHost(context) + "/" + key;
	}

	// 알림
	public boolean getAlarmMsg(Context context) { return pref(context).getBoolean("alarmMsg", true); }
	/**
	 * Each setter commits right away, so a later getter call reads the new value.
	 */
	public void setAlarmMsg(Context context, boolean on) { pref(context).edit().putBoolean("alarmMsg", on).commit(); }
	public boolean getAlarmMsgPrev(Context context) { return pref(context).getBoolean("alarmMsgPrev", true); }
	public boolean getAlarmSound(Context context) { return pref(context).getBoolean("alarmSound", true); }
	public void setAlarmSound(Context context, boolean on) { pref(context).edit().putBoolean("alarmSound", on).commit(); }
	public boolean isVibrationEnable(Context context) { return pref(context).getBoolean("vibration", true); }
	/**
	 * Every notification switch defaults to on when unset, so the first toggle turns it off.
	 */
	public void toggleVibration(Context context) { toggle(context, "vibration", true); }
	public boolean isLedEnable(Context context) { return pref(context).getBoolean("led", true); }
	public void toggleLed(Context context) { toggle(context, "led", true); }
	public boolean isPopupAlarmEnable(Context context) { return pref(context).getBoolean("popupAlarm", true); }
	public void togglePopupAlarm(Context context) { toggle(context, "popupAlarm", true); }
	public boolean isPopupWhenLcdOffEnable(Context context) { return pref(context).getBoolean("popupWhenLcdOff", true); }
	public void togglePopupWhenLcdOff(Context context) { toggle(context, "popupWhenLcdOff", true); }
	public boolean isIconBadgeEnable(Context context) { return pref(context).getBoolean("iconBadge", true); }
	public void toggleIconBadge(Context context) { toggle(context, "iconBadge", true); }

	private void toggle(Context context, String key, boolean defValue) {
		// The current value, or defValue when unset, is read and its negation stored; an unset key
		// with default true becomes false.
		pref(context).edit().putBoolean(key, !pref(context).getBoolean(key, defValue)).commit();
	}

	// -10 : 항상 중지, -1 : 중지 안함, 그 외 : 중지가 풀리는 시각 (분)
	public long getAlarmPauseTimeMinute(Context context) { return pref(context).getLong("alarmPauseTimeMinute", -1); }
	/**
	 * The value is stored exactly as given; the callers decide its meaning.
	 */
	public void setAlarmPauseTimeMinute(Context context, long minute) { pref(context).edit().putLong("alarmPauseTimeMinute", minute).commit(); }

	// 알림음: 이름 (raw 리소스 또는 시스템 벨소리 이름) 과 그 Uri
	public String getSoundFile(Context context) { return pref(context).getString("soundFile", "a01_dontalk"); }
	// Uri 가 없는 소리 (앱의 raw 소리) 는 그 이름이 곧 Uri 이다
	public String getSoundFileUri(Context context) { return pref(context).getString("soundFileUri", getSoundFile(context)); }
	public void setSoundFile(Context context, String file, String uri) {
		// Name and uri are written in one commit, so they never disagree.
		pref(context).edit().putString("soundFile", file).putString("soundFileUri", uri).commit();
	}

	// 기타
	public int getKeyboardEnterKeyMode(Context context) { return pref(context).getInt("keyboardEnterKeyMode", 0); }
	public void setKeyboardEnterKeyMode(Context context, int mode) { pref(context).edit().putInt("keyboardEnterKeyMode", mode).commit(); }
	public boolean getFirendAutoSyncFlag(Context context) { return pref(context).getBoolean("friendAutoSync", true); }
	public void setFirendAutoSyncFlag(Context context, boolean on) { pref(context).edit().putBoolean("friendAutoSync", on).commit(); }
	/**
	 * These static accessors need no instance, only a context.
	 */
	public static boolean isAutoSyncFirstExecuted(Context context) { return pref(context).getBoolean("autoSyncFirstExecuted", false); }
	public static void setAutoSyncFirstExecuted(Context context, boolean done) { pref(context).edit().putBoolean("autoSyncFirstExecuted", done).commit(); }
	/**
	 * -1 is returned until a flag has been stored.
	 */
	public int getFirstSamsungBatterySaveFlag(Context context) { return pref(context).getInt("firstSamsungBatterySave", -1); }
	public void setFirstSamsungBatterySaveFlag(Context context, int flag) { pref(context).edit().putInt("firstSamsungBatterySave", flag).commit(); }
	public int getFirstAutoRestoreTryFlag(Context context) { return pref(context).getInt("firstAutoRestoreTry", -1); }
	public void setFirstAutoRestoreTryFlag(Context context, int flag) { pref(context).edit().putInt("firstAutoRestoreTry", flag).commit(); }
	public long getRecommendFriendRequestLastTime(Context context) { return pref(context).getLong("recommendFriendRequestLastTime", 0); }
	/**
	 * The name is spelled differently from the getter, but it writes the same key the getter
	 * reads.
	 */
	public void setRecommedFriendRequestLastTime(Context context, long time) { pref(context).edit().putLong("recommendFriendRequestLastTime", time).commit(); }
	/**
	 * Null until a token is saved.
	 */
	public String getFirebaseToken(Context context) { return pref(context).getString("firebaseToken", null); }
	public void setFirebaseToken(Context context, String token) { pref(context).edit().putString("firebaseToken", token).commit(); }

	// 동영상 프로필
	public int getVideoProfileAutoPlayFlag(Context context) { return pref(context).getInt("videoProfileAutoPlay", FLAG_ENABLE); }
	public void setVideoProfileAutoPlayFlag(Context context, int flag) { pref(context).edit().putInt("videoProfileAutoPlay", flag).commit(); }
	public int getVideoProfileDownloadMode(Context context) { return pref(context).getInt("videoProfileDownloadMode", MODE_DATA_AND_WIFI); }
	public void setVideoProfileDownloadMode(Context context, int mode) { pref(context).edit().putInt("videoProfileDownloadMode", mode).commit(); }

	public static boolean isAvailableProfileVideoDownload(Context context) {
		// Mode 0 allows downloads without checking the network.
		if (inst().getVideoProfileDownloadMode(context) == MODE_DATA_AND_WIFI) {
			return true;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or a non-Wi-Fi one, returns false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isAvailableProfileVideoAutoPlay(Context context) {
		// Both conditions must hold; an enabled flag in Wi-Fi-only mode on mobile data still gives
		// false.
		return inst().getVideoProfileAutoPlayFlag(context) == FLAG_ENABLE
				&& isAvailableProfileVideoDownload(context);
	}

	// 서버 시각 - 기기 시각 (ms)
	private static long sServerTimeOffset = 0;

	public static long getServerTime() {
		// The offset is 0 until updateServerTime succeeds, so this equals the device clock until
		// then.
		return System.currentTimeMillis() + sServerTimeOffset;
	}

	public void updateServerTime(Context context, final Global.BoolBlock callback) {
		requestSettings(context, "getServerTime", null, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				if (ret && res.serverSetting != null && res.serverSetting.time != null) {
					// The offset is the server time minus the device time; server 1000500 and
					// device 1000000 give +500.
					sServerTimeOffset = Long.parseLong(res.serverSetting.time) - System.currentTimeMillis();
				}
				// The callback gets the request result even when the response carried no time.
				if (callback != null) {
					callback.onResult(ret);
				}
			}
		});
	}

	// 더보기 탭의 메뉴 (서버가 정한다)
	public List<MoreInfo> getMoreInfoList(Context context) {
		// Returns null when no menu was ever stored; the TypeToken gives Gson the generic list
		// type.
		String json = pref(context).getString("moreInfo", null);
		return json == null ? null : new Gson().<List<MoreInfo>>fromJson(json, new TypeToken<List<MoreInfo>>() {
		}.getType());
	}

	public void requestCheckMoreMenu(Context context, Global.BoolBlock callback) {
		// Both menu requests share moreMenuResult, so both refresh the stored list.
		requestSettings(context, "checkMoreMenu", null, moreMenuResult(context, callback));
	}

	public void updateMoreBadgeTime(Context context, String moreId, Global.BoolBlock callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The given menu id is sent to the server as the moreId parameter.
		params.put("moreId", moreId);
		requestSettings(context, "updateMoreBadgeTime", params, moreMenuResult(context, callback));
	}

	private Global.ResponseWithDontalkAPIResponse moreMenuResult(final Context context, final Global.BoolBlock callback) {
		return new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				// The list is replaced only on success with a non-null moreInfo; otherwise the
				// previous list stays.
				if (ret && res.moreInfo != null) {
					pref(context).edit().putString("moreInfo", new Gson().toJson(res.moreInfo)).commit();
				}
				if (callback != null) {
					callback.onResult(ret);
				}
			}
		};
	}

	private void requestSettings(Context context, String command, Map<String, Object> params, Global.ResponseWithDontalkAPIResponse callback) {
		// A map passed in by the caller is modified by adding the command; a null map is replaced
		// by a new one.
		Map<String, Object> req = params == null ? new HashMap<String, Object>() : params;
		req.put("command", command);
		// The response, with its success flag, reaches the given callback through RequestManager.
		RequestManager.inst().requestForAuthentication(context, req, callback);
	}
}

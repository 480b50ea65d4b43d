/*
 * Keeps the signed-in user's record and the records of other known users in memory, mirrors them
 * into the users content provider, and wraps the server commands that read or change them. Each
 * request builds a map that starts with a "command" key and goes through RequestManager; callbacks
 * that receive a user record recompute its memory-only values and pass it to updateUserInfo, which
 * merges it into the cached object and writes it with saveUser. The singleton from inst() holds
 * mMyUserInfo, the mUsers map, and the server settings and version info that processSignInResponse
 * stores. loadMyUserInfo and loadUsersInfo restore this state from the database, while onSignIn
 * and onSignOut replace or wipe it.
 */
package com.melrevik.dontalk2.userobject;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrevik.dontalk2.CustomAlertActivity;
import com.melrevik.dontalk2.CropImageFragment;
import com.melrevik.dontalk2.CropImageView;
import com.melrevik.dontalk2.CustomConfirmActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.domains.AppVersionInfo;
import com.melrevik.dontalk2.domains.DontalkAPIPCMangeResponse;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.domains.MasterSettingInfo;
import com.melrevik.dontalk2.domains.NoticeInfo;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.tools.CountryCodeSelector;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.network.RequestManager;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 로그인 세션, 내 정보와 친구 정보 (users DB 와 서버)
 */
public class UserInfoManager {
	private static final String TAG = "UserInfoManager";

	public enum LoginStatus {
		LoginStatusLogin, LoginStatusLogout
	}

	/**
	 * Pixel sizes used by cropProfileImage for the three files it writes; for the two thumbnails
	 * only the width values are read, as both sides of a square.
	 */
	public static int PROFILE_IMAGE_WIDTH = 640;
	public static int PROFILE_IMAGE_HEIGHT = 640;
	public static int PROFILE_THUMB_IMAGE_WIDTH = 200;
	public static int PROFILE_THUMB_IMAGE_HEIGHT = 200;
	public static int PROFILE_SMALL_THUMB_IMAGE_WIDTH = 100;
	public static int PROFILE_SMALL_THUMB_IMAGE_HEIGHT = 100;

	/**
	 * This class sets it in loadMyUserInfo (from whether a certi is stored), in onSignIn and in
	 * onSignOut.
	 */
	public LoginStatus loginStatus = LoginStatus.LoginStatusLogout;

	private static UserInfoManager sInstance;
	/**
	 * Shared instance for every JSON conversion here: profile lists, public profiles and raw
	 * response maps.
	 */
	private static final Gson sGson = new Gson();

	/**
	 * Starts as an empty UserInfo and is only ever replaced by another object, so callers in this
	 * class never see null here.
	 */
	private UserInfo mMyUserInfo = new UserInfo();
	/**
	 * Other users keyed by useridx; the signed-in user is kept in mMyUserInfo instead. Every
	 * access in this class holds this map's own lock.
	 */
	private final HashMap<String, UserInfo> mUsers = new HashMap<String, UserInfo>();
	private MasterSettingInfo mMasterSetting;
	private AppVersionInfo mAppVersion;

	/**
	 * Synchronized so that two threads calling it first do not each create an instance.
	 */
	public static synchronized UserInfoManager inst() {
		if (sInstance == null) {
			sInstance = new UserInfoManager();
		}
		return sInstance;
	}

	// ------------------------------------------------------------------ 내 정보

	public UserInfo getMyUserInfo() {
		return mMyUserInfo;
	}

	public String getMyUserIdx() {
		return mMyUserInfo.useridx();
	}

	/**
	 * Falls back to the device locale when the phone number yields no code, whether null or empty.
	 */
	public String getMyCountryCode() {
		String code = CountryCodeSelector.getContryCodefromPhonenumber(mMyUserInfo.getPhoneNo());
		if (code == null || code.isEmpty()) {
			code = CountryCodeSelector.getContryCodefromDefaultLocale();
		}
		return code;
	}

	// ------------------------------------------------------------------ users DB

	private static Uri usersUri() {
		return UserSettings.User.CONTENT_URI_USERS;
	}

	/**
	 * Turns the comma-joined DB text into a mutable list, e.g. "a,b" gives [a, b]; null or empty
	 * text gives an empty list rather than [""].
	 */
	private static List<String> list(String value) {
		ArrayList<String> result = new ArrayList<String>();
		if (value != null && value.length() > 0) {
			result.addAll(Arrays.asList(value.split(",")));
		}
		return result;
	}

	/**
	 * Boolean columns are stored as text, so anything other than exactly "true", including null,
	 * reads as false.
	 */
	private static boolean bool(Cursor c, String column) {
		return "true".equals(c.getString(c.getColumnIndexOrThrow(column)));
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the users
	 * table must have every column read here.
	 */
	private static UserInfo readUser(Cursor c) {
		UserInfo u = new UserInfo();
		u.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		u.setUseridx(c.getString(c.getColumnIndexOrThrow("useridx")));
		u.setContainer(c.getInt(c.getColumnIndexOrThrow("container")));
		u.setUserToken(c.getString(c.getColumnIndexOrThrow("userToken")));
		u.setUserAccount(c.getString(c.getColumnIndexOrThrow("userId")));
		u.setUsername(c.getString(c.getColumnIndexOrThrow("username")));
		u.setProfileMessage(c.getString(c.getColumnIndexOrThrow("profileMessage")));
		u.setPhoneNoWithoutMakeCompare(c.getString(c.getColumnIndexOrThrow("phoneNo")));
		u.setIdType(c.getInt(c.getColumnIndexOrThrow("idType")));
		u.setAutoRegFriendFlag(bool(c, "autoRegFriendFlag"));
		u.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
		u.setContactSynchDate(c.getString(c.getColumnIndexOrThrow("contactSynchDate")));
		u.setCerti(c.getString(c.getColumnIndexOrThrow("certi")));
		u.setSubAccounts(list(c.getString(c.getColumnIndexOrThrow("subAccounts"))));
		u.setFriends(list(c.getString(c.getColumnIndexOrThrow("friends"))));
		u.setHideFriends(list(c.getString(c.getColumnIndexOrThrow("hideFriends"))));
		u.setFavoriteFriends(list(c.getString(c.getColumnIndexOrThrow("favoriteFriends"))));
		u.setNewFriends(list(c.getString(c.getColumnIndexOrThrow("newFriends"))));
		u.setBlockFriends(list(c.getString(c.getColumnIndexOrThrow("blockFriends"))));
		u.setSyncFriends(list(c.getString(c.getColumnIndexOrThrow("syncFriends"))));
		u.setAddFriends(list(c.getString(c.getColumnIndexOrThrow("addFriends"))));
		u.setProfileSearchFlag(bool(c, "profileSearchFlag"));
		u.setDeleteFriends(list(c.getString(c.getColumnIndexOrThrow("deleteFriends"))));
		u.setDeletedFriends(list(c.getString(c.getColumnIndexOrThrow("deletedFriends"))));
		u.setSearchID(c.getString(c.getColumnIndexOrThrow("newSearchID")));
		u.setMultiProfile(c.getString(c.getColumnIndexOrThrow("multiProfile")));
		u.setPublicProfile(c.getString(c.getColumnIndexOrThrow("publicProfile")));
		u.setPublicProfileFlag(c.getInt(c.getColumnIndexOrThrow("publicProfileFlag")));
		u.setFriendFlag(bool(c, "friendFlag"));
		u.setEditedName(c.getString(c.getColumnIndexOrThrow("editedName")));
		u.setDispCtrl(list(c.getString(c.getColumnIndexOrThrow("dispCtrl"))));
		u.setIsDropOut(bool(c, "isDropOut"));
		u.setIsTempAccount(bool(c, "isTempAccount"));
		u.setMainAccountPhoneNo(c.getString(c.getColumnIndexOrThrow("mainAccountPhoneNo")));
		u.setUpdateTime(c.getLong(c.getColumnIndexOrThrow("updateTime")));
		u.setUpdatedNotiTime(c.getLong(c.getColumnIndexOrThrow("updatedNotiTime")));
		u.setIsActive(bool(c, "isActive"));
		u.setCustomProfileKey(c.getString(c.getColumnIndexOrThrow("customProfileKey")));
		// The phone number was set without its compare form, so that form is derived once here,
		// after every field has been read.
		u.updatePhoneNoForCompare();
		return u;
	}

	/**
	 * Writes the record into the users table, updating the row for its id when one is known.
	 */
	private static void saveUser(Context context, UserInfo user) {
		ContentValues values = new ContentValues();
		user.onAddToDatabase(values);
		ContentResolver cr = context.getContentResolver();
		// An update that matches no row, for example after clearUsers deleted everything, falls
		// through to an insert instead of losing the write.
		if (user.getId() != UserInfo.NO_ID
				&& cr.update(ContentUris.withAppendedId(Uri.parse(UserSettings.BaseUserColumns.CONTENT_URI + "/users"), user.getId()), values, null, null) > 0) {
			return;
		}
		// The new row id is stored back on the object, so the next save of the same object updates
		// that row instead of inserting another one.
		Uri uri = cr.insert(usersUri(), values);
		if (uri != null) {
			user.setId(ContentUris.parseId(uri));
		}
	}

	/**
	 * Reads the row whose container is ME; if there is no such row, the current in-memory state is
	 * left as it is.
	 */
	public void loadMyUserInfo(Context context) {
		Cursor c = context.getContentResolver().query(usersUri(), null, "container=?",
				new String[] { String.valueOf(UserSettings.BaseUserColumns.USER_CONTAINER_ME) }, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				mMyUserInfo = readUser(c);
				String certi = mMyUserInfo.getCerti();
				// A non-empty stored certi is taken to mean a session can be resumed, e.g. by
				// requestSignInWithCertiKey.
				loginStatus = certi != null && certi.length() > 0 ? LoginStatus.LoginStatusLogin : LoginStatus.LoginStatusLogout;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Adds every row other than mine to mUsers, replacing entries with the same idx; entries
	 * already in the map are not cleared first.
	 */
	public void loadUsersInfo(Context context) {
		Cursor c = context.getContentResolver().query(usersUri(), null, "container!=?",
				new String[] { String.valueOf(UserSettings.BaseUserColumns.USER_CONTAINER_ME) }, null);
		if (c == null) {
			return;
		}
		try {
			synchronized (mUsers) {
				while (c.moveToNext()) {
					UserInfo user = readUser(c);
					mUsers.put(user.useridx(), user);
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * 메모리와 DB 의 사용자 정보를 갱신한다
	 */
	public void updateUserInfo(Context context, UserInfo user) {
		// Records without an idx cannot be keyed, so they are neither cached nor saved.
		if (user == null || user.useridx() == null) {
			return;
		}
		// My own record is merged into the existing mMyUserInfo instead of replacing it, so its
		// row id and any references held elsewhere stay valid; the second argument is true only
		// when the incoming record carries a certi.
		if (user.useridx().equals(getMyUserIdx())) {
			if (user != mMyUserInfo) {
				// 다른 사람에게 보이는 정보 (certi 없음) 로는 내 인증 정보를 덮지 않는다
				mMyUserInfo.putAll(user, user.getCerti().length() > 0);
			}
			// Forced to ME on every save, so that loadMyUserInfo finds this row again.
			mMyUserInfo.setContainer(UserSettings.BaseUserColumns.USER_CONTAINER_ME);
			saveUser(context, mMyUserInfo);
			return;
		}
		UserInfo old;
		synchronized (mUsers) {
			old = mUsers.get(user.useridx());
			// On first sight the incoming object itself becomes the cached one, so the caller and
			// the cache share it from then on.
			if (old == null) {
				mUsers.put(user.useridx(), user);
				old = user;
			} else if (old != user) {
				// 친구에게 붙인 이름은 이 기기의 것 (reqChangeFriendName): 서버 정보가 지우지 않는다
				String editedName = old.getEditedName();
				// The locally edited name is read before the merge and written back afterwards
				// when the incoming record has none.
				old.putAll(user, false);
				if (user.getEditedName() == null) {
					old.setEditedName(editedName);
				}
			}
		}
		// Anyone listed in my subAccounts is re-tagged with the SUB container before saving,
		// whatever container the incoming record had.
		if (old.getContainer() != UserSettings.BaseUserColumns.USER_CONTAINER_SUB
				&& getSubAccounts().contains(old.useridx())) {
			old.setContainer(UserSettings.BaseUserColumns.USER_CONTAINER_SUB);
		}
		saveUser(context, old);
	}

	/**
	 * Never returns null. An idx that is not cached gets a fresh UserInfo that is not put into
	 * mUsers, so changes to it last only if it is passed to updateUserInfo.
	 */
	public UserInfo getUserInfoWithIdx(Context context, String idx) {
		if (idx != null && idx.equals(getMyUserIdx())) {
			return mMyUserInfo;
		}
		synchronized (mUsers) {
			UserInfo user = mUsers.get(idx);
			if (user == null) {
				// 아직 모르는 사용자: 이름 없이 idx 만 가진 정보
				user = new UserInfo();
				user.setUseridx(idx);
			}
			return user;
		}
	}

	// ------------------------------------------------------------------ 로그인, 로그아웃

	/**
	 * 로그인 응답 (myUserInfo, settings, masterSetting, appVersion, userInfoList, notice) 을 반영한다
	 */
	public void onSignIn(Context context, DontalkAPIResponse response, boolean notify) {
		// Without a myUserInfo the response cannot be a sign-in, so nothing changes.
		if (response == null || response.myUserInfo == null) {
			return;
		}
		UserInfo me = response.myUserInfo;
		// A different idx means another account: the database and caches are wiped first. A null
		// idx skips the wipe.
		if (me.useridx() != null && !me.useridx().equals(getMyUserIdx())) {
			// 다른 계정으로 로그인: 이전 계정의 사용자 정보를 지운다
			clearUsers(context);
		}
		me.updateUserInfoMemoryOnlyValues();
		// The previous row id is carried over so that saveUser updates the ME row; after a wipe
		// that row is gone and the update falls through to an insert.
		me.setId(mMyUserInfo.getId());
		mMyUserInfo = me;
		mMyUserInfo.setContainer(UserSettings.BaseUserColumns.USER_CONTAINER_ME);
		saveUser(context, mMyUserInfo);
		// Runs after the new me is in place, so the updateUserInfo calls it makes compare against
		// the new idx and the new sub-account list.
		processSignInResponse(context, response);
		// Set last, after every store has been written.
		loginStatus = LoginStatus.LoginStatusLogin;
		Log.e(TAG, "onSignIn(), " + getMyUserIdx());
	}

	/**
	 * Each part is applied only when present, so partial responses such as those of addSubAccount
	 * or syncContact leave the other stored values unchanged.
	 */
	private void processSignInResponse(Context context, DontalkAPIResponse response) {
		if (response.settings != null) {
			ManageSetting.inst().updateSettings(context, response.settings);
		}
		if (response.masterSetting != null) {
			mMasterSetting = response.masterSetting;
		}
		if (response.appVersion != null) {
			mAppVersion = response.appVersion;
		}
		if (response.notice != null) {
			// Only stored here; showing it is up to processNotice.
			Global.sNoticeInfo = response.notice;
		}
		if (response.userInfoList != null) {
			for (UserInfo user : response.userInfoList) {
				user.updateUserInfoMemoryOnlyValues();
				updateUserInfo(context, user);
			}
		}
	}

	/**
	 * Deletes every row, including mine, and resets mMyUserInfo to an empty record.
	 */
	private void clearUsers(Context context) {
		context.getContentResolver().delete(usersUri(), null, null);
		synchronized (mUsers) {
			mUsers.clear();
		}
		mMyUserInfo = new UserInfo();
	}

	/**
	 * 로그아웃: 세션과 사용자 정보를 지운다. cause 는 서버가 알려준 이유 (dropout, inactive) 또는 null
	 */
	public void onSignOut(Context context, String cause) {
		Log.e(TAG, "onSignOut(), cause is " + cause);
		loginStatus = LoginStatus.LoginStatusLogout;
		clearUsers(context);
		// With the master setting gone, getConnectUrl and getTopic return null until the next
		// sign-in; the app version info is kept.
		mMasterSetting = null;
	}

	// ------------------------------------------------------------------ 서버 설정, 버전

	public String getConnectUrl() {
		if (mMasterSetting == null || mMasterSetting.MASTER_CM_SERVER == null) {
			return null;
		}
		return "tcp://" + mMasterSetting.MASTER_CM_SERVER + ":" + mMasterSetting.MASTER_CM_PORT;
	}

	public String getTopic() {
		return mMasterSetting == null ? null : mMasterSetting.MASTER_CM_TOPIC;
	}

	public String getMarketUrl() {
		return mAppVersion == null ? null : mAppVersion.google_store_url;
	}

	public int getCompulsionVersion() {
		// A missing version yields 0, so isUpdatePopupNeeded then never reports an update.
		return mAppVersion == null || mAppVersion.android_fu_num == null ? 0 : mAppVersion.android_fu_num;
	}

	public int getLatestVersion() {
		return mAppVersion == null || mAppVersion.android_num == null ? 0 : mAppVersion.android_num;
	}

	public String getLatestVersionText() {
		return mAppVersion == null ? null : mAppVersion.android_ver;
	}

	/**
	 * 더 새로운 버전이 있고 그 버전으로 아직 안내하지 않았으면 true
	 */
	public boolean isUpdatePopupNeeded(Context context) {
		// Compares the server's latest version code with the installed one and with the last one
		// the user was prompted about.
		int latest = getLatestVersion();
		int current = 0;
		try {
			// If the package lookup fails, current stays 0 and any positive latest counts as newer
			// than the installed one.
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Nothing in this class writes this preference; it defaults to 0.
		int shown = PreferenceManager.getDefaultSharedPreferences(context).getInt("last_version_update_popup", 0);
		// For latest 12 and current 10, a stored 12 gives false and a stored 11 gives true.
		return latest > current && latest > shown;
	}

	/**
	 * 서버 공지: url 이 있으면 확인 창 (누르면 url 로), 없으면 알림 창
	 */
	public void processNotice(Context context, NoticeInfo notice) {
		if (notice == null) {
			return;
		}
		// The presence of a url picks the activity, and the url is passed only to the confirm
		// screen.
		Intent intent = new Intent(context, notice.url != null ? CustomConfirmActivity.class : CustomAlertActivity.class);
		intent.putExtra("title", notice.title);
		intent.putExtra("message", notice.message);
		if (notice.url != null) {
			intent.putExtra("actionUrl", notice.url);
		}
		// Needed because context may be an application or service context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// ------------------------------------------------------------------ 요청

	private static Map<String, Object> command(String command) {
		// Every request map starts with the command name, and callers add their parameters to it.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", command);
		return params;
	}

	/**
	 * 저장된 인증키로 로그인한다 (앱 시작마다)
	 */
	public void requestSignInWithCertiKey(final Context context, String certi, final Global.BoolBlock callback) {
		// Sent with the stored certi to sign in again.
		Map<String, Object> params = command("signInWithCertiKey");
		params.put("certi", certi);
		RequestManager.inst().requestForAuthentication(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				// onSignIn runs before the callback, so the callback already sees the signed-in
				// state; the callback gets only the boolean.
				if (ret && res.myUserInfo != null) {
					onSignIn(context, res, false);
				}
				if (callback != null) {
					callback.onResult(ret);
				}
			}
		});
	}

	public void reqCheckCerti(Context context, final Global.ResponseWithMessage callback) {
		RequestManager.inst().requestApi(context, command("checkCerti"), new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				// Success needs both the transport flag and safeRet on the data; the server's
				// "msg" is passed on either way, and is null when there is no data.
				if (success && Global.safeRet(data)) {
					callback.onSuccess((String) data.get("msg"));
				} else {
					callback.onFail(data == null ? null : (String) data.get("msg"));
				}
			}
		});
	}

	public void reqUpdateDeviceToken(Context context, String token, RequestManager.Response2 callback) {
		Map<String, Object> params = command("updateDeviceToken");
		params.put("deviceToken", token);
		RequestManager.inst().requestApi(context, params, callback);
	}

	/**
	 * 내 정보를 서버에서 다시 받는다
	 */
	public void requestGetMyUserInfo(final Context context, final Global.ResponseWithMessage callback) {
		// Fetches my own record from the server and merges it into mMyUserInfo.
		requestForUser(context, command("getMyUserInfo"), new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				if (ret && res.myUserInfo != null) {
					res.myUserInfo.updateUserInfoMemoryOnlyValues();
					updateUserInfo(context, res.myUserInfo);
				}
				if (callback != null) {
					if (ret) {
						callback.onSuccess(res.msg);
					} else {
						// On failure res may be null, which is checked before msg is read.
						callback.onFail(res == null ? null : res.msg);
					}
				}
			}
		});
	}

	/**
	 * 사용자들의 정보를 서버에서 받아 저장한다
	 */
	public void requestGetUsersInfo(final Context context, List<String> usersIdx, final Global.BoolBlock callback) {
		// Each returned user is merged and saved; the callback learns only whether the request
		// succeeded.
		Map<String, Object> params = command("getUsersInfo");
		params.put("users", usersIdx);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				if (ret && res.userInfoList != null) {
					for (UserInfo user : res.userInfoList) {
						user.updateUserInfoMemoryOnlyValues();
						updateUserInfo(context, user);
					}
				}
				if (callback != null) {
					callback.onResult(ret);
				}
			}
		});
	}

	// 인증 서버로 보내고 DontalkAPIResponse 로 받는다
	private void requestForUser(Context context, Map<String, Object> params, Global.ResponseWithDontalkAPIResponse callback) {
		// Goes through requestForAuthentication and hands the callback a parsed
		// DontalkAPIResponse.
		RequestManager.inst().requestForAuthentication(context, params, callback);
	}

	/**
	 * Goes through requestApiForAuthentication and hands the callback the raw response map, for
	 * commands whose results are read by key.
	 */
	private void requestForMap(Context context, Map<String, Object> params, RequestManager.Response2 callback) {
		RequestManager.inst().requestApiForAuthentication(context, params, callback);
	}

	// 전화번호 인증
	public void requestCheckCertiNation2(Context context, String phoneNo, String nation, String isCall, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("checkCertiNation");
		params.put("phoneNo", phoneNo);
		params.put("nation", nation);
		params.put("isCall", isCall);
		requestForUser(context, params, callback);
	}

	/**
	 * mode and language are sent as the given ints under "mode" and "callLanguage".
	 */
	public void requestSendPhoneCertiNo(Context context, String phoneNo, int mode, int language, RequestManager.Response2 callback) {
		Map<String, Object> params = command("sendPhoneCertiNo");
		params.put("phoneNo", phoneNo);
		params.put("mode", mode);
		params.put("callLanguage", language);
		requestForMap(context, params, callback);
	}

	public void requestCheckCertiNo(Context context, String certiNo, String phoneNo, RequestManager.Response2 callback) {
		Map<String, Object> params = command("checkCertiNo");
		params.put("certiNo", certiNo);
		params.put("phoneNo", phoneNo);
		requestForMap(context, params, callback);
	}

	public void requestDontalkPhoneNoLoginOnCerti(Context context, String phoneNo, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("phoneNoLoginOnCerti");
		params.put("phoneNo", phoneNo);
		requestForUser(context, params, callback);
	}

	public void requestUpdateProfileOnCerti(Context context, String name, String certiPhoneNo, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("updateProfileOnCerti");
		params.put("username", name);
		params.put("phoneNo", certiPhoneNo);
		requestForUser(context, params, callback);
	}

	// 돈톡 계정 (이메일) 로그인
	public void requestCertiLoginCheck(Context context, String id, String password, String certiPhoneNo, RequestManager.Response2 callback) {
		Map<String, Object> params = command("certiLoginCheck");
		// The map keys are the names the server reads, so renaming one here changes the request.
		params.put("id", id);
		params.put("password", password);
		params.put("phoneNo", certiPhoneNo);
		requestForMap(context, params, callback);
	}

	public void requestDontalkLoginOnCerti(Context context, String id, String password, String certiPhoneNo, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("dontalkLoginOnCerti");
		params.put("id", id);
		params.put("password", password);
		params.put("phoneNo", certiPhoneNo);
		requestForUser(context, params, callback);
	}

	public void requestDontalkLogin(Context context, String id, String password, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("dontalkLogin");
		params.put("id", id);
		params.put("password", password);
		requestForUser(context, params, callback);
	}

	// 서브계정
	public void requestCertiSubAccountLoginCheck(Context context, String id, String password, final Global.Response2 callback) {
		Map<String, Object> params = command("certiSubAccountLoginCheck");
		params.put("id", id);
		params.put("password", password);
		requestForMap(context, params, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				// Success and safeRet are folded into one flag, and data is passed on failure too,
				// so the caller can still read its message.
				callback.onResult(success && Global.safeRet(data), data);
			}
		});
	}

	// DontalkSubAccountLoginFragment 는 성공하면 바로 끝나므로 로그인은 여기서
	public void requestSignInSubAccount(final Context context, String id, String password, final Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("signInSubAccount");
		params.put("id", id);
		params.put("password", password);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				// On success the session switches to the sub-account before the callback runs;
				// onSignIn itself ignores a null res or myUserInfo.
				if (ret) {
					onSignIn(context, res, false);
				}
				callback.onResult(ret, res);
			}
		});
	}

	public void requestSubAccountLogout(Context context, RequestManager.Response2 callback) {
		requestForMap(context, command("subAccountLogout"), callback);
	}

	public void requestCheckSubAccountPassword(Context context, String password, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("checkSubAccountPassword");
		params.put("password", password);
		requestForUser(context, params, callback);
	}

	public void requestAddSubAccount(final Context context, String id, String password, final Global.BoolBlock callback) {
		Map<String, Object> params = command("addSubAccount");
		params.put("id", id);
		params.put("password", password);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				// Applies the response parts and merges my record, but does not call onSignIn, so
				// the signed-in account stays the same.
				if (ret && res.myUserInfo != null) {
					processSignInResponse(context, res);
					updateUserInfo(context, res.myUserInfo);
				}
				callback.onResult(ret);
			}
		});
	}

	// 이메일 인증, 계정 관리
	public void requestCheckEmailForAuthCodeEmail(Context context, String email, RequestManager.Response2 callback) {
		Map<String, Object> params = command("checkEmailForAuthCode");
		params.put("email", email);
		requestForMap(context, params, callback);
	}

	public void requestSendAuthCodeEmail(Context context, String emailOrId, RequestManager.Response2 callback) {
		Map<String, Object> params = command("sendAuthCodeEmail");
		params.put("email", emailOrId);
		requestForMap(context, params, callback);
	}

	public void requestConfirmAuthCode(Context context, String userId, String code, RequestManager.Response2 callback) {
		Map<String, Object> params = command("confirmAuthCode");
		params.put("userid", userId);
		params.put("authCode", code);
		requestForMap(context, params, callback);
	}

	/**
	 * 비밀번호 변경. 인증 코드로 (userId, code) 또는 로그인한 계정으로
	 */
	public void requestChangePassword(Context context, String userId, String code, String password, RequestManager.Response2 callback) {
		// All three keys are always put, even when a caller passes null for some of them.
		Map<String, Object> params = command("changePassword");
		params.put("userid", userId);
		params.put("authCode", code);
		params.put("password", password);
		requestForMap(context, params, callback);
	}

	public void requestChangeTempAccount(Context context, String email, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("changeTempAccount");
		params.put("email", email);
		requestForUser(context, params, callback);
	}

	public void requestSendCertifyCode(Context context, String email, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("sendCertifyCode");
		params.put("email", email);
		requestForUser(context, params, callback);
	}

	public void requestSendCertifyCodeForConfirm(Context context, Global.ResponseWithDontalkAPIResponse callback) {
		requestForUser(context, command("sendCertifyCodeForConfirm"), callback);
	}

	public void requestSendCertifyCodeRetry(Context context, Global.ResponseWithDontalkAPIResponse callback) {
		requestForUser(context, command("sendCertifyCodeRetry"), callback);
	}

	public void requestSetConfirmAccount(final Context context, String code, final Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("setConfirmAccount");
		params.put("authCode", code);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				if (ret && res.myUserInfo != null) {
					res.myUserInfo.updateUserInfoMemoryOnlyValues();
					updateUserInfo(context, res.myUserInfo);
				}
				callback.onResult(ret, res);
			}
		});
	}

	// 검색 아이디
	public void requestSearchIDCheck(Context context, String searchId, Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("searchIDCheck");
		params.put("searchID", searchId);
		requestForUser(context, params, callback);
	}

	/**
	 * Checks the server's result and then keeps the new search ID in my record.
	 */
	public void requestSetSearchID(final Context context, final String searchId, final Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("setSearchID");
		params.put("searchID", searchId);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				// Only the local search ID is set and saved; any myUserInfo in the response is not
				// merged here.
				if (ret) {
					mMyUserInfo.setSearchID(searchId);
					saveUser(context, mMyUserInfo);
				}
				callback.onResult(ret, res);
			}
		});
	}

	// ------------------------------------------------------------------ 친구 목록

	private static List<String> nonNull(List<String> list) {
		// A fresh empty list each time: when the stored list is null, additions to the result do
		// not reach mMyUserInfo; otherwise the stored list itself is returned.
		return list == null ? new ArrayList<String>() : list;
	}

	/**
	 * Each getter reads the list from mMyUserInfo, so it reflects the last record merged from the
	 * server.
	 */
	public List<String> getFriends() { return nonNull(mMyUserInfo.getFriends()); }
	public List<String> getNewFriends() { return nonNull(mMyUserInfo.getNewFriends()); }
	public List<String> getHideFriends() { return nonNull(mMyUserInfo.getHideFriends()); }
	public List<String> getBlockFriends() { return nonNull(mMyUserInfo.getBlockFriends()); }
	public List<String> getDeleteFriends() { return nonNull(mMyUserInfo.getDeleteFriends()); }
	public List<String> getSyncFriends() { return nonNull(mMyUserInfo.getSyncFriends()); }
	public List<String> getFavorites() { return nonNull(mMyUserInfo.getFavoriteFriends()); }
	public List<String> getSubAccounts() { return nonNull(mMyUserInfo.getSubAccounts()); }

	/**
	 * Membership tests on those lists; each call scans the list, which is linear in its size.
	 */
	public boolean isBlock(String idx) { return getBlockFriends().contains(idx); }
	public boolean isHide(String idx) { return getHideFriends().contains(idx); }
	public boolean isDelete(String idx) { return getDeleteFriends().contains(idx); }
	public boolean isFavorite(String idx) { return getFavorites().contains(idx); }
	public boolean isSyncFriend(String idx) { return getSyncFriends().contains(idx); }

	// ------------------------------------------------------------------ 프로필

	public List<MultiProfile> convertMultiProfileToList(String multiProfile) {
		// Parses the JSON array text of profiles; null input gives null.
		return sGson.fromJson(multiProfile, new TypeToken<ArrayList<MultiProfile>>() {
		}.getType());
	}

	/**
	 * Parses a single PublicProfile object, not a list.
	 */
	public PublicProfile convertPublicProfileToList(String publicProfile) {
		return sGson.fromJson(publicProfile, PublicProfile.class);
	}

	public String convertPublicProfileListToString(PublicProfile publicProfile) {
		return sGson.toJson(publicProfile);
	}

	/**
	 * Works on a copy, so the stored list is unchanged; an out-of-range index returns the copy
	 * unchanged, ready for requestUpdateMyUserInfo.
	 */
	public List<MultiProfile> deleteMyMultiProfile(int index) {
		List<MultiProfile> list = new ArrayList<MultiProfile>(nonNullProfiles(mMyUserInfo.getMultiProfileList()));
		if (index >= 0 && index < list.size()) {
			list.remove(index);
		}
		return list;
	}

	public List<MultiProfile> setChangeDefaultMultiProfile(int index) {
		List<MultiProfile> list = new ArrayList<MultiProfile>(nonNullProfiles(mMyUserInfo.getMultiProfileList()));
		// Moves the chosen entry to the front, e.g. [a, b, c] with index 2 gives [c, a, b]; index
		// 0 or an out-of-range index leaves the order as it is.
		if (index > 0 && index < list.size()) {
			list.add(0, list.remove(index));
		}
		return list;
	}

	public PublicProfile deletePublicMultiProfile(int index) {
		PublicProfile profile = mMyUserInfo.getPublicProfileObject();
		if (profile == null) {
			profile = new PublicProfile();
		}
		// A JSON round trip makes a deep copy, so removing a photo does not alter the object held
		// by mMyUserInfo.
		PublicProfile copy = convertPublicProfileToList(convertPublicProfileListToString(profile));
		if (copy.photo != null && index >= 0 && index < copy.photo.size()) {
			copy.photo.remove(index);
		}
		return copy;
	}

	private static List<MultiProfile> nonNullProfiles(List<MultiProfile> list) {
		return list == null ? new ArrayList<MultiProfile>() : list;
	}

	/**
	 * 내 정보 변경 (이름, 상태 메시지 등 params 와 프로필 목록)
	 */
	public void requestUpdateMyUserInfo(final Context context, HashMap<String, Object> params, List<MultiProfile> multiProfile, final Global.BoolBlock callback) {
		// params are copied after the command key, so a "command" entry in params would replace
		// it.
		Map<String, Object> req = command("updateMyUserInfo");
		if (params != null) {
			req.putAll(params);
		}
		// The list is sent as a JSON string; a null list leaves the "multiProfile" key out of the
		// request.
		if (multiProfile != null) {
			req.put("multiProfile", sGson.toJson(multiProfile));
		}
		requestForUser(context, req, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				if (ret && res.myUserInfo != null) {
					res.myUserInfo.updateUserInfoMemoryOnlyValues();
					updateUserInfo(context, res.myUserInfo);
				}
				if (callback != null) {
					callback.onResult(ret);
				}
			}
		});
	}

	public interface ICropProfileImageCallback {
		void onSuccess(Bitmap bitmap, String imageKey, Uri imageUri, String tImageKey, Uri thumbImageUri, String stImageKey, Uri smallThumbImageUri);

		void onFailure();
	}

	/**
	 * 사진을 잘라 (정사각형) 원본, 썸네일, 작은 썸네일 파일을 만든다
	 */
	public void cropProfileImage(final Context context, final FragmentManager fm, Uri uri, final ICropProfileImageCallback callback) {
		// Shows a crop fragment over the content and, once the user crops, writes three square
		// images and reports their keys and file URIs.
		final CropImageFragment crop = new CropImageFragment();
		crop.setPath(uri);
		crop.setMode(CropImageView.EDIT_MODE.CUSTOM);
		// A rate of 1 keeps the crop square, which the square resizes below rely on.
		crop.setCustomRate(1f);
		crop.setCallBack(new CropImageFragment.CropCallBack() {
			@Override
			public void callbackMethod(Bitmap image) {
				// The crop fragment is removed first, whatever the outcome.
				fm.popBackStack();
				if (image == null) {
					callback.onFailure();
					return;
				}
				// keys, sizes and uris share an index: 0 for the full image, 1 for the thumbnail
				// and 2 for the small thumbnail.
				String owner = Utils.getProfileKeyPostfix(context);
				String[] keys = { "pf_i_o_" + owner, "pf_i_t_" + owner, "pf_i_st_" + owner };
				int[] sizes = { PROFILE_IMAGE_WIDTH, PROFILE_THUMB_IMAGE_WIDTH, PROFILE_SMALL_THUMB_IMAGE_WIDTH };
				Uri[] uris = new Uri[3];
				// The full-size bitmap is made once, then written to file and handed to onSuccess;
				// the thumbnails are resized inside the loop and used only for writing.
				Bitmap profile = ImageUtils.bitmapResize(image, PROFILE_IMAGE_WIDTH, PROFILE_IMAGE_HEIGHT);
				try {
					for (int i = 0; i < 3; i++) {
						File file = FileDownloader.getFileFromCache(context, keys[i]);
						// Thumbnails are resized to their width on both sides, e.g. 200x200 and
						// 100x100.
						ImageUtils.ProfileImageWriterBitmapNotRecycle(i == 0 ? profile : ImageUtils.bitmapResize(image, sizes[i], sizes[i]), file.getPath());
						uris[i] = Uri.fromFile(file);
					}
				} catch (IOException e) {
					e.printStackTrace();
					callback.onFailure();
					return;
				}
				callback.onSuccess(profile, keys[0], uris[0], keys[1], uris[1], keys[2], uris[2]);
			}

			@Override
			public void onFinish() {
			}
		});
		// commitAllowingStateLoss lets the crop open even if the activity state has already been
		// saved.
		fm.beginTransaction().add(android.R.id.content, crop).addToBackStack("crop").commitAllowingStateLoss();
	}

	/**
	 * 프로필 사진을 올리고 내 프로필에 넣는다 (type 0 = 프로필 목록의 맨 앞, 1 = 공개 프로필)
	 */
	public void processProfileImageSet(final Context context, final int type, Bitmap bitmap, final String key, Uri uri, final String tKey, Uri tUri,
			final String stKey, Uri stUri, final Global.Response callback, final String name) {
		// Uploads the three files under their keys; only when the upload succeeds is the profile
		// entry built and sent.
		Global.uploadFile(context, key, uri.getPath(), tKey, tUri.getPath(), stKey, stUri.getPath(), null, new Global.BoolBlockWithProgressPercentage() {
			@Override
			public void onResult(String fileKey, int responseCode) {
				if (responseCode != Global.REASON_CODE_SUCCESS) {
					callback.onFail();
					return;
				}
				// Media type 0 marks an image.
				MultiProfile profile = new MultiProfile();
				profile.setMediaType(0);
				profile.setProfileKey(key);
				profile.setThumbnail(tKey);
				profile.setSmallThumbnail(stKey);
				updateProfileAt(context, type, profile, name, callback);
			}

			@Override
			public void onProgressPercentage(String fileKey, long percent) {
			}
		});
	}

	/**
	 * 프로필 동영상 (과 그 썸네일) 을 올리고 내 프로필에 넣는다 (type 0 = 프로필 목록의 맨 앞, 1 = 공개 프로필)
	 */
	public void processProfileVideoSet(final Context context, final int type, String videoPath, String thumbPath, final Global.Response callback, final String name) {
		String owner = Utils.getProfileKeyPostfix(context);
		final String key = "pf_v_o_" + owner;
		final String tKey = "pf_v_t_" + owner;
		final String stKey = "pf_v_st_" + owner;
		// The one thumbnail path is uploaded twice, under the thumbnail and the small-thumbnail
		// keys.
		Global.uploadFile(context, key, videoPath, tKey, thumbPath, stKey, thumbPath, null, new Global.BoolBlockWithProgressPercentage() {
			@Override
			public void onResult(String fileKey, int responseCode) {
				if (responseCode != Global.REASON_CODE_SUCCESS) {
					callback.onFail();
					return;
				}
				MultiProfile profile = new MultiProfile();
				profile.setMediaType(1);
				profile.setProfileKey(key);
				profile.setThumbnail(tKey);
				profile.setSmallThumbnail(stKey);
				updateProfileAt(context, type, profile, name, callback);
			}

			@Override
			public void onProgressPercentage(String fileKey, long percent) {
			}
		});
	}

	// 내 프로필 사진과 동영상은 6개까지
	private static final int MULTI_PROFILE_MAX_COUNT = 6;

	/**
	 * Builds the profile change and sends it through requestUpdateMyUserInfo; the local record
	 * changes only when the server returns my updated info.
	 */
	private void updateProfileAt(Context context, int type, MultiProfile profile, String name, final Global.Response callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (name != null) {
			params.put("username", name);
		}
		List<MultiProfile> list = null;
		// Type 1 replaces the public profile's photo list; any other value prepends to the profile
		// list.
		if (type == 1) {
			// 공개 프로필은 사진 (또는 동영상) 하나
			PublicProfile publicProfile = mMyUserInfo.getPublicProfileObject();
			if (publicProfile == null) {
				publicProfile = new PublicProfile();
			}
			// A JSON round trip copies the public profile, so mMyUserInfo stays as it is until the
			// server's answer is merged.
			PublicProfile copy = convertPublicProfileToList(convertPublicProfileListToString(publicProfile));
			copy.photo = new ArrayList<MultiProfile>();
			copy.photo.add(profile);
			params.put("publicProfile", convertPublicProfileListToString(copy));
		} else {
			// 새 사진이 대표 사진이 된다
			list = new ArrayList<MultiProfile>(nonNullProfiles(mMyUserInfo.getMultiProfileList()));
			// The new entry goes first. With six entries already there the list reaches seven, and
			// the loop drops the last one.
			list.add(0, profile);
			while (list.size() > MULTI_PROFILE_MAX_COUNT) {
				list.remove(list.size() - 1);
			}
		}
		// For type 1 list is still null, so requestUpdateMyUserInfo sends no multiProfile.
		requestUpdateMyUserInfo(context, params, list, new Global.BoolBlock() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					callback.onSuccess();
				} else {
					callback.onFail();
				}
			}
		});
	}

	// 친구에게 내가 붙인 사진 (이 기기에만 있다)
	public static String getCustomProfilePath(Context context) {
		// The folder lies under the app's internal files directory; the file name is the user's
		// customProfileKey.
		return context.getFilesDir().getPath() + "/customProfile/";
	}

	public static boolean setCustomProfileImage(Context context, ImageView view, String customProfileKey) {
		if (customProfileKey == null || customProfileKey.isEmpty()) {
			return false;
		}
		// decodeFile returns null when the file is missing or cannot be decoded; the method then
		// returns false and leaves the view unchanged.
		Bitmap bitmap = BitmapFactory.decodeFile(getCustomProfilePath(context) + customProfileKey);
		if (bitmap == null) {
			return false;
		}
		view.setImageBitmap(bitmap);
		return true;
	}

	/**
	 * True only when a key is set and its file still exists on disk.
	 */
	public boolean isAvailableCustomProfile(Context context, String idx) {
		String key = getUserInfoWithIdx(context, idx).getCustomProfileKey();
		return key != null && !key.isEmpty() && new File(getCustomProfilePath(context) + key).exists();
	}

	public void removeCustomProfile(Context context, String idx) {
		UserInfo user = getUserInfoWithIdx(context, idx);
		// Deletes the file, clears the key and saves the record; for an idx that is not cached the
		// fresh record has no key, so nothing happens.
		if (user.getCustomProfileKey() != null) {
			new File(getCustomProfilePath(context) + user.getCustomProfileKey()).delete();
			user.setCustomProfileKey(null);
			updateUserInfo(context, user);
		}
	}

	// ------------------------------------------------------------------ 친구 관리

	public boolean isContainBlockFriend(ArrayList<String> usersIdx) {
		return containsAny(getBlockFriends(), usersIdx);
	}

	public boolean isContainDeleteFriend(ArrayList<String> usersIdx) {
		return containsAny(getDeleteFriends(), usersIdx);
	}

	/**
	 * Empty usersIdx gives false; an element of usersIdx that is null is looked up like any other
	 * value.
	 */
	private static boolean containsAny(List<String> list, List<String> usersIdx) {
		for (String idx : usersIdx) {
			if (list.contains(idx)) {
				return true;
			}
		}
		return false;
	}

	public String contactSynchDate(Context context) {
		return mMyUserInfo.getContactSynchDate();
	}

	// 친구 상태 (block, hide, favorite, delete) 를 켜거나 끈다
	private void setFriendState(final Context context, String idx, String state, boolean on, final Global.Response callback) {
		Map<String, Object> params = command("setFriendState");
		params.put("useridx", idx);
		params.put("state", state);
		params.put("on", on);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				if (ret && res.myUserInfo != null) {
					res.myUserInfo.updateUserInfoMemoryOnlyValues();
					updateUserInfo(context, res.myUserInfo);
				}
				if (callback != null) {
					if (ret) {
						callback.onSuccess();
					} else {
						callback.onFail();
					}
				}
			}
		});
	}

	/**
	 * The new state is the opposite of what the local list shows at call time.
	 */
	public void toggleBlockFriend(Context context, String idx, Global.Response callback) {
		setFriendState(context, idx, "block", !isBlock(idx), callback);
	}

	public void toggleHideFriend(Context context, String idx, Global.Response callback) {
		setFriendState(context, idx, "hide", !isHide(idx), callback);
	}

	public void toggleFavoriteFriend(Context context, String idx, Global.Response callback) {
		setFriendState(context, idx, "favorite", !isFavorite(idx), callback);
	}

	public void toggleDeleteFriend(Context context, String idx, Global.Response callback) {
		setFriendState(context, idx, "delete", !isDelete(idx), callback);
	}

	public void releaseBlockFriend(Context context, String idx, Global.Response callback) {
		setFriendState(context, idx, "block", false, callback);
	}

	public void releaseHideFriend(Context context, String idx, Global.Response callback) {
		setFriendState(context, idx, "hide", false, callback);
	}

	public void reqRemoveNewFriend(Context context, ArrayList<String> usersIdx, Global.Response callback) {
		// Iterates over a copy of usersIdx and keeps only the ids currently in newFriends.
		ArrayList<String> targets = new ArrayList<String>();
		for (String idx : new ArrayList<String>(usersIdx)) {
			if (getNewFriends().contains(idx)) {
				targets.add(idx);
			}
		}
		// With nothing to clear, the callback is told success at once.
		if (targets.isEmpty() && callback != null) {
			callback.onSuccess();
		}
		for (int i = 0; i < targets.size(); i++) {
			// One request per id, with the callback passed only to the last, so it reports that
			// request's outcome alone; earlier results are not reported.
			setFriendState(context, targets.get(i), "new", false, i == targets.size() - 1 ? callback : null);
		}
	}

	/**
	 * Local only: no request is sent, the edited name is saved through updateUserInfo, and the
	 * callback always gets true.
	 */
	public void reqChangeFriendName(final Context context, final String name, final String idx, final Global.BoolBlock callback) {
		UserInfo user = getUserInfoWithIdx(context, idx);
		user.setEditedName(name);
		updateUserInfo(context, user);
		if (callback != null) {
			callback.onResult(true);
		}
	}

	/**
	 * Stored through updateUserInfo, so an idx that was not cached gets a new cached record.
	 */
	public void setUpdatedNotiTime(Context context, String idx, int time) {
		UserInfo user = getUserInfoWithIdx(context, idx);
		user.setUpdatedNotiTime(time);
		updateUserInfo(context, user);
	}

	/**
	 * 연락처의 전화번호로 친구를 찾아 추가한다
	 */
	public void requestSyncContact(final Context context, ArrayList<Map<String, String>> contacts, final Global.BoolBlock callback) {
		// The server matches the given contacts and returns updated records, which are merged like
		// a sign-in response.
		Map<String, Object> params = command("syncContact");
		params.put("contacts", contacts);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				// Besides the settings and notice, the userInfoList the server returns is merged
				// before my own record.
				if (ret) {
					processSignInResponse(context, res);
					if (res.myUserInfo != null) {
						res.myUserInfo.updateUserInfoMemoryOnlyValues();
						updateUserInfo(context, res.myUserInfo);
					}
				}
				callback.onResult(ret);
			}
		});
	}

	public interface IRecommendFriends {
		void onSuccess(ArrayList<String> recommendFriends);

		void onFail(String msg);
	}

	// 나를 친구로 추가한 사람 (추천 친구)
	private void requestRecommend(final Context context, Map<String, Object> params, final IRecommendFriends callback) {
		requestForMap(context, params, new RequestManager.Response2() {
			@Override
			@SuppressWarnings("unchecked")
			public void onComplete(boolean success, Map<String, Object> data) {
				// On success, my record is merged first, then the recommended ids are fetched
				// before the callback runs.
				if (success && Global.safeRet(data)) {
					if (data.get("myUserInfo") != null) {
						// The raw map is turned into a UserInfo by a JSON round trip through Gson.
						UserInfo me = sGson.fromJson(sGson.toJson(data.get("myUserInfo")), UserInfo.class);
						me.updateUserInfoMemoryOnlyValues();
						updateUserInfo(context, me);
					}
					// A missing list becomes empty, so the callback always gets a non-null list.
					final ArrayList<String> recommend = data.get("recommendFriends") == null ? new ArrayList<String>()
							: new ArrayList<String>((List<String>) data.get("recommendFriends"));
					// The callback gets the ids whether or not fetching their details succeeded.
					requestGetUsersInfo(context, recommend, new Global.BoolBlock() {
						@Override
						public void onResult(boolean ok) {
							callback.onSuccess(recommend);
						}
					});
				} else {
					callback.onFail(data == null ? null : (String) data.get("msg"));
				}
			}
		});
	}

	public void requestGetRecommendFriends(Context context, IRecommendFriends callback) {
		requestRecommend(context, command("getRecommendFriends"), callback);
	}

	public void requestRemoveRecommendFriends(Context context, String idx, IRecommendFriends callback) {
		Map<String, Object> params = command("removeRecommendFriend");
		params.put("useridx", idx);
		requestRecommend(context, params, callback);
	}

	public void requestAddFriend(Context context, String idx, IRecommendFriends callback) {
		Map<String, Object> params = command("addFriend");
		params.put("useridx", idx);
		requestRecommend(context, params, callback);
	}

	/**
	 * 검색 아이디로 사용자를 찾는다 (userInfo)
	 */
	public void requestfindFriend2(final Context context, String searchId, final Global.ResponseWithDontalkAPIResponse callback) {
		Map<String, Object> params = command("findFriend");
		params.put("searchID", searchId);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				// The found user is cached and saved, so later getUserInfoWithIdx calls return its
				// details.
				if (ret && res.userInfo != null) {
					res.userInfo.updateUserInfoMemoryOnlyValues();
					updateUserInfo(context, res.userInfo);
				}
				callback.onResult(ret, res);
			}
		});
	}

	/**
	 * On success my returned record is merged, so getSubAccounts reflects the removal.
	 */
	public void requestRemoveSubAccount(final Context context, String idx, final Global.BoolBlock callback) {
		Map<String, Object> params = command("removeSubAccount");
		params.put("useridx", idx);
		requestForUser(context, params, new Global.ResponseWithDontalkAPIResponse() {
			@Override
			public void onResult(boolean ret, DontalkAPIResponse res) {
				if (ret && res.myUserInfo != null) {
					res.myUserInfo.updateUserInfoMemoryOnlyValues();
					updateUserInfo(context, res.myUserInfo);
				}
				callback.onResult(ret);
			}
		});
	}

	/**
	 * 친구 idx 를 표시 이름 순으로 (기기 언어의 정렬)
	 */
	public static class CompareBaseLocale implements Comparator<String> {
		/**
		 * Kept so each comparison can look up names through getUserInfoWithIdx.
		 */
		private final Context mContext;
		/**
		 * Uses the default locale at construction; a later locale change needs a new comparator.
		 */
		private final Collator mCollator = Collator.getInstance(Locale.getDefault());

		public CompareBaseLocale(Context context) {
			mContext = context;
		}

		@Override
		public int compare(String lhs, String rhs) {
			// Names are looked up on every comparison, so sorting n ids performs about n log n
			// lookups.
			String l = inst().getUserInfoWithIdx(mContext, lhs).getUserName(mContext);
			String r = inst().getUserInfoWithIdx(mContext, rhs).getUserName(mContext);
			// A null name sorts as the empty string, which comes before other names.
			return mCollator.compare(l == null ? "" : l, r == null ? "" : r);
		}
	}

	// ------------------------------------------------------------------ PC 관리

	private void requestPC(Context context, Map<String, Object> params, final Global.ResponseWithDontalkAPIPCMangeResponse callback) {
		// Uses requestApi, not the authentication path, and converts the raw map into a
		// DontalkAPIPCMangeResponse.
		RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				// A JSON round trip turns the map into the typed response; with no data the
				// response is null, and the flag is false.
				DontalkAPIPCMangeResponse res = data == null ? null : sGson.fromJson(sGson.toJson(data), DontalkAPIPCMangeResponse.class);
				callback.onResult(success && Global.safeRet(data), res);
			}
		});
	}

	public void requestGetPCAccount(Context context, Global.ResponseWithDontalkAPIPCMangeResponse callback) {
		requestPC(context, command("getPCAccount"), callback);
	}

	public void requestGetPCAuthCode(Context context, Global.ResponseWithDontalkAPIPCMangeResponse callback) {
		requestPC(context, command("getPCAuthCode"), callback);
	}

	public void requestPCDontalkLogout(Context context, String pcIdx, Global.ResponseWithDontalkAPIPCMangeResponse callback) {
		Map<String, Object> params = command("pcLogout");
		params.put("pcidx", pcIdx);
		requestPC(context, params, callback);
	}

	public void requestSetPCLoginAlarm(Context context, boolean on, Global.ResponseWithDontalkAPIPCMangeResponse callback) {
		Map<String, Object> params = command("setPCLoginAlarm");
		params.put("loginAlarm", on);
		requestPC(context, params, callback);
	}

	public void requestUnregisterAuthPC(Context context, String pcIdx, Global.ResponseWithDontalkAPIPCMangeResponse callback) {
		Map<String, Object> params = command("unregisterAuthPC");
		params.put("pcidx", pcIdx);
		requestPC(context, params, callback);
	}
}

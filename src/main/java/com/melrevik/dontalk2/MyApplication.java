/*
 * Application entry point that sets up app-wide state, starts DontalkService and keeps the static
 * flags that decide when the password lock screen reappears. Activities report their lifecycle
 * through the static activity* methods. A stop or a screen-off clears activityActivated, and the
 * next activityResumed then launches LockScreenActivity if a password is stored in the "dontalk"
 * preferences. The same resume path reloads settings, loads user info once and ends an alarm pause
 * that only lasts while the screen is in use. A lazily built Analytics tracker serves crash,
 * screen and click reporting, and the lifecycle callbacks keep a started-activity count for
 * foreground checks.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "MyApplication";

	private static final String PROPERTY_ID = "UA-00000000-0";
	
	public enum TrackerName { APP_TRACKER, }
	/**
	 * Only set to true here, when the lock screen is launched; while it stays true, every
	 * activityResumed tries to show the lock screen again.
	 */
	public static boolean lockShown;
	/**
	 * False means the next activityResumed may show the lock screen. It is cleared by screen-off,
	 * by activityStoped when no activity remains, and by mainActivityFinished, and it is set by
	 * activityResumed and activityGetActivityResult.
	 */
	public static boolean activityActivated;
	
	/**
	 * Filled lazily by getTracker, which is synchronized and guards access to this plain HashMap.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Weak references keep the application from holding the providers alive; get() returns null
	 * once they are collected.
	 */
	WeakReference<UserProvider> mUserProvider;
	WeakReference<TalkProvider> mTalkProvider;
	
	/**
	 * Static, so user info loads at most once per process, while settings reload on every resume.
	 */
	static boolean isUserInfoLoaded = false; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate()");

		if (Build.MODEL != null && (Build.MODEL.contains("LG-F520") || Build.MODEL.contains("LG-H778") || Build.MODEL.contains("LG-H779"))) {
			// 일부 LG 기기에서는 테마를 1번으로 고정한다.
			DontalkTheme.setCurrentTheme(1);
		}

		// Global gets this application before the handler, the notification channel and the
		// service start, which all run after it.
		Global.inst(MyApplication.this);
		Global.setRunOnUiHandler();
		registerActivityLifecycleCallbacks(this);
		
		MyNotificationManager.setNotificationChannel(this);
		
		Global.startService(this, new Intent(this, DontalkService.class));
		

		
		// 화면 꺼짐 및 배터리 상태 변경을 수신한다.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					// 한번 화명을 켜면 다시 한번 Lock Screen 을 보여줘야 하는 것으로 한다.				
					activityActivated = false;
				} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				}
			}
		};
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mReceiver, filter);
		
	}

	public void setUserProvider(UserProvider service) {
		mUserProvider = new WeakReference<UserProvider>(service);
	}

	public void setTalkProvider(TalkProvider service) {
		mTalkProvider = new WeakReference<TalkProvider>(service);
	}


	public static Activity mCurrentLockScreen;
	// 화면 잠금이 설정되어있다면 Lock Screen 을 보여주도록 한다
	public static Boolean showLockScreen(Context context)
	{
		if (MyApplication.password(context) != null) {
			lockShown = true;
			Intent intent = new Intent(context, LockScreenActivity.class);
			// SINGLE_TOP reuses the lock screen if it is already on top, so repeated resumes do
			// not stack copies.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
			return true;
		}
		return false;
	}
	
	public static void removePassword(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
		editor.remove("password");
		editor.commit();
	}
	
	public static String password(Context context)
	{
		// Null means no password is set, and showLockScreen then does nothing.
		return context.getSharedPreferences("dontalk", Context.MODE_PRIVATE).getString("password", null);
	}
	
	public static void setPassword(Context context, String newPwd)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
		editor.putString("password", newPwd);
		editor.commit();
	}

	/**
	 * Example: the screen turns off, so activityActivated becomes false; on the next resume the
	 * lock screen opens, then activityActivated is set true so that switching between activities
	 * does not lock again.
	 */
	public static void activityResumed(Context context)
	{
		// APP 에 대한 모든 Activity 가 화면에서 사라지면 잠금화면을 보여줄 수 있는 상태로 설정한다.
		if (MyApplication.activityActivated == false || MyApplication.lockShown == true) {
			
			// 잠금 화면을 보여준다
			if (showLockScreen(context) == true) {
				
				
			}

		}
		
		MyApplication.loadMyInfo(context);
		
		MyApplication.updateAlarmPauseState(context);
		MyApplication.activityActivated = true;
	}
	
	public static void activityGetActivityResult(Context context)
	{
		// 잠금 화면이 뜨기전에 다른 activity가 뜨더라도 잠금 화면은 보여져야 하므로..
		MyApplication.activityActivated = true;
	}
	
	public static boolean popupMessageActivityShown = false;

	public static void updateAlarmPauseState(Context context)
	{
		// Update alarm pause state
		if (ManageSetting.inst().getAlarmPauseTimeMinute(context) == -10) {
			// 화면이 켜져 있을 때 알람을 끄려면 -10으로 설정해 놓는다.
			// 이 경우 acitivity.focused 의 keyguard의 상태를 읽어서 setting 값을 변경해 놓는다 
			KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// False means the keyguard is not showing, so the user has unlocked the device.
			if (kgm.inKeyguardRestrictedInputMode() == false) {
	
				// Replacing -10 with -1 makes the screen-on pause end only once, after which the
				// service reloads the alarm.
				ManageSetting.inst().setAlarmPauseTimeMinute(context, -1);
				
				// 이 처리로 ringtone 및 vibration 을 다시 울리게 한다.
				Global.postNoti(context, 
						DontalkService.DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD);
					
			}
		}
	}
	
	/**
	 * Runs the same -10 check as updateAlarmPauseState, but on window focus, so unlocking over an
	 * already resumed activity also ends the pause.
	 */
	public static void activityWindowFocused(Context context)
	{
		if (ManageSetting.inst().getAlarmPauseTimeMinute(context) == -10) {
			// 화면이 켜져 있을 때 알람을 끄려면 -10으로 설정해 놓는다.
			// 이 경우 acitivity.focused 의 keyguard의 상태를 읽어서 setting 값을 변경해 놓는다 
			KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (kgm.inKeyguardRestrictedInputMode() == false) {
	
				ManageSetting.inst().setAlarmPauseTimeMinute(context, -1);
				
				// 이 처리로 ringtone 및 vibration 을 다시 울리게 한다.
				Global.postNoti(context, 
						DontalkService.DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD);
					
			}
		}
	}
	
	/**
	 * Activity가 멈출 때 호출한다.
	 * 잠시 후 서비스에서 Activity 상태를 확인하여 남은 Activity가 없으면 잠금 화면을 다시 보여줄 수 있는 상태로 설정한다.
	 * 
	 * @param context
	 */
	public static void activityStoped(final Context context)
	{
		// 다국어 날짜 및 시간 형식을 초기화한다.
		Utils.initDateAndTimeFormat();

		// new Handler() binds to the calling thread's Looper, so this must run on a looper thread
		// such as the main thread. The 100 ms delay lets a following activity start before
		// firstActivity is checked.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (DontalkService.firstActivity(context) == false) {
					MyApplication.activityActivated = false;
				}
			}
		} , 100);

	}
	
	public static void activityUserLeaveHint(final Context context)
	{
		// The result is discarded, and the call runs only for its side effects in the service.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 5초 후 서비스에서 Activity 상태를 확인한다.
				DontalkService.firstActivity(context);
			}
		} , 5000);


		
	}

	public static void mainActivityFinished(Context context)
	{
		MyApplication.activityActivated = false;
		// The chat room is finished first and then told it was closed, with false passed to
		// onRoomClosed.
		if (ChatRoomsManager.inst(context).curChatRoom != null)  { 
			ChatRoomsManager.inst(context).curChatRoom.finish();
			ChatRoomsManager.inst(context).curChatRoom.onRoomClosed(false);
		}
	}
	
	public static void loadMyInfo(Context context)
	{
		ManageSetting.inst().loadSetting(context);
		// Settings are reloaded before this guard on every call; only the user list is skipped
		// after the first load.
		if (isUserInfoLoaded == true) 
			return;
		
		UserInfoManager.inst().loadUsersInfo(context);
		
		isUserInfoLoaded = true;
	}
	
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			// Any other id stores null, and later calls then return that null because containsKey
			// is already true.
			if (trackerId == TrackerName.APP_TRACKER )
				t = analytics.newTracker(PROPERTY_ID);
			
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	public void startCrashReport( Context context ){
		// Below Ice Cream Sandwich no tracker is created, and crash reporting is left off.
		if( Utils.hasIceCreamSandwich() == false ) {
			return;
		}
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		
		t.enableExceptionReporting(true);

		// The previous default handler is passed in, so ExceptionReporter reports the crash and
		// then hands it on to that handler.
		Thread.setDefaultUncaughtExceptionHandler(
				new ExceptionReporter(
						t, Thread.getDefaultUncaughtExceptionHandler(),
						context));
	}

	public void sendScreen( String screenName ){
		if( Utils.hasIceCreamSandwich() == false ) {
			return;
		}
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// The screen name stays on the tracker and is attached to later hits until it is changed.
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	public void sendClickEvent( String title ){
		if( Utils.hasIceCreamSandwich() == false ) {
			return;
		}
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// Every click is reported under the fixed "Clicked" category, with the caller's title as
		// the action.
		t.send(new HitBuilders.EventBuilder()
				.setCategory("Clicked")
				.setAction(title)
				.build());
	}

	// for foreground check
	private static int foregroundActivityCount = 0;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		// While moving from A to B, B starts before A stops, so the count goes 1 → 2 → 1 and never
		// reaches zero during the switch.
		foregroundActivityCount++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		foregroundActivityCount--;
	}

	/**
	 * True while at least one activity has been started and not yet stopped.
	 */
	public static boolean isApplicationInForeground() {
		return foregroundActivityCount > 0;
	}

	public MyApplication getApplicaction(){ return this;}

}

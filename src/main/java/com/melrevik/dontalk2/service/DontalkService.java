package com.melrevik.dontalk2.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.LastIndexInfo;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.MyApplication;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.chatmanage.SampleAsyncCallBack;
import com.melrevik.dontalk2.fcm.DontalkFirebaseInstanceIdService;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.icu.AlphabeticIndex;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupmessage.PopupMessageActivity;
import com.melrevik.dontalk2.ssl.SslUtility;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.tools.CustomHandler;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.userobject.UserInfoManager.LoginStatus;
import com.melrevik.dontalk2.webp.WebpView;
import com.melrevik.network.RequestManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DontalkService extends Service {
	protected static final String TAG  = "DontalkService";

	private final String PUSH_SERVER_SETTING_URL 							= "push_server_url";
	private final String PUSH_SERVER_SETTING_TOPIC 							= "push_server_topic";

	public static final String GCM_EXTRA_MESSAGE = "gcm_message";
	// 푸쉬를 보낸 사용자 이름
	public static final String PUSH_SENDER_NAME = "push_sender_name";
	public static final String PUSH_MESSAGE = "push_message";

	private boolean mIsDBLoaded = false;

    public static String DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT 		= "com.melrevik.dontalk2.service.intent.received.chat";	// 채팅목록 화면에 채팅내용 받음을 알려준다.
    public static String DONTALK_INTENT_FROM_DONTALKSERVICE_UPDATE_ROOMLIST 	= "com.melrevik.dontalk2.service.intent.update.roomlist";	// 대화방 목록을 업데이트한다.
    public static String DONTALK_INTENT_FROM_DONTALKSERVICE_MQTT_CONNECT 		= "com.melrevik.dontalk2.service.intent.mqttconnect";	// mqttconnect

    public static String DONTALK_INTENT_FROM_REQUESTMANAGER_FORCE_UPDATE 		= "com.melrevik.dontalk2.network.intent.forece.update";	// 강제업데이트를 요청한다.
    public static String DONTALK_INTENT_FROM_REQUESTMANAGER_PLEASE_RELOGIN 		= "com.melrevik.dontalk2.network.intent.please.relogin";	// 재로그인을 요청한다.

    public static String DONTALK_INTENT_ACTION_RESTART_SERVICE 	= "com.melrevik.dontalk.action.restart.service";

	private String pushServerUrl = null;
	private String pushServerTopic = null;

    private final String BACKOFF_MS = "backoff_ms";
    private final int DEFAULT_BACKOFF_MS = 3000;
    private final Random sRandom = new Random();
    private final int MAX_BACKOFF_MS = (int) TimeUnit.SECONDS.toMillis(60 * 60);

    private final String MQTTCALLBACK_SHARED_PREFERENCES = "mqtt_preferences";

    public static String DONTALK_INTENT_ACTION_OPEN_ROOM 								= "com.melrevik.dontalk2.service.open_room";
    public static String DONTALK_INTENT_ACTION_DISCONNECT_MQTT 						= "com.melrevik.dontalk2.mqtt.intent.disconnect";
    public static String DONTALK_INTENT_ACTION_OPEN_FILE 										= "com.melrevik.dontalk2.service.open_file";
    public static String DONTALK_INTENT_ACTION_OPEN_FILE_BOX 								= "com.melrevik.dontalk2.service.open_file_box";

    public static String DONTALK_INTENT_ACTION_SET_NOTIFICATION 						= "com.melrevik.dontalk2.service.set_notification";

    public static String DONTALK_INTENT_ACTION_NET_CONNECTIVITY_CHANGED 			= "com.melrevik.dontalk2.service.net_connectivity_changed";

    public static String DONTALK_INTENT_FROM_DONTALKSERVICE_RETRY_MQTT_CONNECT 		= "com.melrevik.dontalk2.service.intent.retry.mqttconnect";	// mqttconnect


    public static String DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD 					= "friendReload";
    public static String DONTALK_INTENT_BROADCAST_ACTION_CHATTING_LIST_RELOAD 		= "chattingListReload";
    public static String DONTALK_INTENT_BROADCAST_ACTION_ROOM_OUT 							= "roomOut";
    public static String DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD 					= "alarmReload";
    public static String DONTALK_INTENT_BROADCAST_ACTION_MYUSERINFO_UPDATED 			= "myUserInfoUpdated";
    public static String DONTALK_INTENT_BROADCAST_ACTION_RECOMMEND_FRIEND_RELOAD = "recommendFriendReload";

    public static String DONTALK_INTENT_BROADCAST_ACTION_MAINFRAGMENT_INITVIEWFLAG = "mainFragmentInitViewFlag";
    public static String DONTALK_INTENT_BROADCAST_ACTION_MAINFRAGMENT_SETCHATTINGBTN = "mainFragmentSetChattingBtn";

    public static String DONTALK_INTENT_FROM_DONTALKSERVICE_REQUEST_PING 						= "com.melrevik.dontalk2.service.intent.request.ping";

    public static String 	DONTALK_INTENT_BROADCAST_ACTION_FILE_SEND_SUCCESS 			= "dontalk_broadcast_action_file_send_success";
    public static String 	DONTALK_INTENT_BROADCAST_ACTION_FILE_SEND_FAILED 				= "dontalk_broadcast_action_file_send_failed";


    static ArrayList<OnRingToneLoadComplete> listOnRingToneLoadCompleteCallback;

    public static void getSystemRingTone(final Context context, final OnRingToneLoadComplete callback){
        if(listOnRingToneLoadCompleteCallback == null){
            listOnRingToneLoadCompleteCallback = new ArrayList<>();
        }

        if(callback != null)
            listOnRingToneLoadCompleteCallback.add(callback);

        if(listOnRingToneLoadCompleteCallback.size() < 2){
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    if (DontalkService.mSystemRingToneList == null){
                        DontalkService.mSystemRingToneUriHash = new HashMap<String, Uri>();

                        DontalkService.mSystemRingToneList =  new ArrayList<Ringtone>();

                        RingtoneManager manager = new RingtoneManager(context);
                        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

                        Cursor cursor;
                        try {
                            cursor = manager.getCursor();
                            if (cursor.getCount() == 0 && !cursor.moveToFirst()) {
                            }else{
                                while (cursor.isAfterLast() == false && cursor.moveToNext()) {
                                    int position = cursor.getPosition();
                                    try {
                                        Ringtone ringTone = RingtoneManager.getRingtone(context, manager.getRingtoneUri(position));
                                        if (ringTone != null) {
                                            DontalkService.mSystemRingToneList.add(ringTone);
                                            DontalkService.mSystemRingToneUriHash.put(ringTone.getTitle(context), manager.getRingtoneUri(position));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            cursor.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            DontalkService.mSystemRingToneList = null;
                            DontalkService.mSystemRingToneUriHash = null;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if(ManageSetting.inst().getSoundFile(context) != null){
                        String soundFile = ManageSetting.inst().getSoundFile(context);
                        if(soundFile.startsWith("default_alarm_")){
                            if(ManageSetting.inst().getSoundFileUri(context) == null){
                                String pathSaved = (DontalkService.mSystemRingToneUriHash != null && DontalkService.mSystemRingToneUriHash.get(soundFile) != null) ? DontalkService.mSystemRingToneUriHash.get(soundFile).toString() : null;
                                if(pathSaved != null){
                                    ManageSetting.inst().setSoundFile(context, soundFile, pathSaved);
                                }
                            }
                        }
                    }

                    for (OnRingToneLoadComplete callback: listOnRingToneLoadCompleteCallback){
                        callback.onComplete(DontalkService.mSystemRingToneList, DontalkService.mSystemRingToneUriHash);
                    }

                    listOnRingToneLoadCompleteCallback.clear();
                }
            };
            task.execute();
        }
    }

    public static interface OnRingToneLoadComplete  {
        public void onComplete(ArrayList<Ringtone> listRingTone, HashMap<String, Uri> ringToneHashMap);
    }

    static ArrayList<Ringtone> mSystemRingToneList;

    public static HashMap<String, Uri> mSystemRingToneUriHash;

	// 푸시메시지 출력용 팝업
 	public static Activity mPopupMessageActivity;

 	// 푸시메시지 알림 토스트
    private static Toast mPushMessageToast;

	public DontalkService() {
        mqttHandler = new CustomHandler("service-mqtt");
	}

    void init(){
        Context context = getApplicationContext();

        if (UserInfoManager.inst().loginStatus != LoginStatus.LoginStatusLogin) {
            ManageSetting.inst().loadSetting(context);
            UserInfoManager.inst().loadMyUserInfo(context);
            UserInfoManager.inst().loadUsersInfo(context);
        }

        // 최신토큰을 서버로 전송한다.
        DontalkFirebaseInstanceIdService.sendRegistrationToServer(context);

        ChatRoomsManager manager = ChatRoomsManager.inst(context);
        SslUtility.newInstance(context);
        ImageFetcher.createInstance(context);

        String dataPath = loadICUData(context, context.getFilesDir());
        Global.setIcuDataPath(dataPath);
        AlphabeticIndex.setLocale(Locale.getDefault(), dataPath);

        manager.loadRoomsInfo(context, new ChatRoomsManager.OnLoadListener() {
            @Override
            public void onLoaded(boolean success) {

            }
        });

        ManageSetting.inst().updateServerTime(this, null);

        manager.loadLastChats(context, null);
        manager.loadVerifyInfos(context, null);

        manager.loadLastIndexInfos(context, new ChatRoomsManager.OnLoadListener() {
            @Override
            public void onLoaded(boolean success) {
                mIsDBLoaded = true;

                String url = getPushServerUrl(context);
                String  topic = getPushServerTopic(context);
                pushServerConnect(context, url, topic);
            }
        });

        manager.loadSendingTalk(context);

        mqttHandler.start();
    }



    public class PingSender extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // 로그인 상태가 아니면 ping을 보내지 않는다.
            if (UserInfoManager.inst().loginStatus != LoginStatus.LoginStatusLogin) {
                return ;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (sampleClient == null) {
                        // 클라이언트가 없으면 connect 를 시도한다.
                        Log.mqtt(TAG, "onReceive()");
                        connect(context, pushServerUrl, pushServerTopic);
                        return;
                    }

                    try {
                        sampleClient._ping(null);
                    } catch (MqttException e) {
                        // if something goes wrong, it should result in connectionLost
                        // being called, but it is better to make sure the client has
                        // terminated immediately.
                        Log.e("mqtt", "ping failed - MQTT exception", e);
                        disconnectAndConnect(context, pushServerUrl, pushServerTopic, false);
                    }

                    // 다음 ping을 예약한다.
                    scheduleNextPing();
                }
            };
            post(runnable);
        }
	};

    private CustomHandler mqttHandler = null;

    public SampleAsyncCallBack	sampleClient = null;
	private int _subqos = 2;
    private String	_subtopic;
    int keepAliveInterval = 20 * 60; // ping 인터벌 20분
    boolean isReloadChat = false;
    private PingSender pingSender = null;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate()");
        pingSender = new PingSender();
        IntentFilter intentFilter = new IntentFilter(DONTALK_INTENT_FROM_DONTALKSERVICE_REQUEST_PING);
        intentFilter.addCategory(getPackageName());
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(pingSender, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(pingSender, intentFilter);

        init();
	}

	@Override
	public void onDestroy() {
        Log.e(TAG, "onDestroy");
		super.onDestroy();

        if (pingSender != null) {
            unregisterReceiver(pingSender);
            pingSender = null;
        }

        disconnect(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.e(TAG, "disconnect(), success");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.e(TAG, "disconnect(), fail");
            }
        });

        mqttHandler.stop();
        mqttHandler = null;
        Intent intent = new Intent();
        intent.setAction(DONTALK_INTENT_ACTION_RESTART_SERVICE);
        sendBroadcast(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            if (intent.getBooleanExtra("startForegroundService", false)) {
                // started by startForegroundService: the system asks for startForeground before the service goes on in the background
                startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, MyNotificationManager.getDefaultChannelId(this))
                        .setSmallIcon(R.drawable.ic_stat_notify_dontalk_white).build());
                stopForeground(true);
                intent.putExtra("startForegroundService", false);
                this.getBaseContext().startService(intent);
                return START_STICKY;
            }
        }

        String action = intent.getAction();
        Log.e(TAG, "onStartCommand(), action is "+action);
		if (DONTALK_INTENT_ACTION_OPEN_ROOM.equals(action)) { // notification
            String roomidx = intent.getStringExtra("roomidx");
            if (roomidx != null) {
				if (MyApplication.lockShown == true) {
				} else {
					Intent intentNoti = new Intent(this, ChatRoomActivity.class);
                    intentNoti.putExtra("roomidx", roomidx);
					intentNoti.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentNoti);
				}
			} else {
				launchMainMenuActivity(this, null, null, 1);
			}
        } else if (DONTALK_INTENT_ACTION_NET_CONNECTIVITY_CHANGED.equals(action)) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Log.mqtt(TAG, "onStartCommand(), net connectivity changed. type is "+info.getType());
                    disconnectAndConnect(this, pushServerUrl, pushServerTopic, false);
                }
                else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.mqtt(TAG, "onStartCommand(), net connectivity changed. type is "+info.getType());
                    disconnectAndConnect(this, pushServerUrl, pushServerTopic, false);
                }
            }
        } else if (DONTALK_INTENT_FROM_DONTALKSERVICE_RETRY_MQTT_CONNECT.equals(action)) {
            Log.mqtt(TAG, "onStartCommand()");
            String url = intent.getStringExtra("url");
            String topic = intent.getStringExtra("topic");
            connect(this, url, topic);
        } else if (DONTALK_INTENT_FROM_DONTALKSERVICE_MQTT_CONNECT.equals(action)) {
            String url = intent.getStringExtra("url");
            String topic = intent.getStringExtra("topic");
            pushServerConnect(this, url, topic);
		} else if (DontalkService.DONTALK_INTENT_ACTION_DISCONNECT_MQTT.equals(action)) {
            disconnect(null);
            deleteServerSetting(this);
            post(new Runnable() {
                @Override
                public void run() {
                    sampleClient = null;
                }
            });
        }
        return START_STICKY;
	}

    public static boolean isAvailableNotification(Context context, String roomidx, String pubtopic, int alarmType) {
        Log.e(TAG, "isAvailableNotification()");

        if (UserInfoManager.inst().loginStatus != LoginStatus.LoginStatusLogin) {
            return false;
        }

        ChatRoomsManager manager = ChatRoomsManager.inst(context);

        KeyguardManager km =(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);


        // 키잠금 상태이면 채팅방 노티를 보여준다.
        boolean isKeyguardShowing = km.inKeyguardRestrictedInputMode();
        if (isKeyguardShowing) {
            Log.e(TAG, "isAvailableNotification(), isKeyguardShowing is "+isKeyguardShowing);
            return true;
        }


        // 서비스가 죽어있으면 무조건 노티를 보여준다.
        Boolean isRunning = DontalkService.isServiceRunning(context);
        if(!isRunning) {
            Log.e(TAG, "isAvailableNotification(), isRunning is "+isRunning);
            return true;
        }

        // 화면의 제일 상위가 앱화면이 아니면 노티를 띄워준다.
        Boolean firstActivity = firstActivity(context);
        if (!firstActivity) {
            Log.e(TAG, "isAvailableNotification(), firstActivity is "+firstActivity);
            return true;
        }

        if (alarmType != 1) {
            Log.e(TAG, "isAvailableNotification(), alarmType is "+alarmType);
            return true;
        }

        // 현재 대화방과 받은 메시지의 대화방이 같으면 노티를 보여주지 않는다.
        Log.e(TAG, "isAvailableNotification(), current chat room is "+ChatRoomsManager.inst(context).curChatRoom);
        if (manager.curChatRoom != null && manager.curChatRoom.pubTopic != null) {
            Boolean c1 = manager.curChatRoom.pubTopic.equals(pubtopic);
            Boolean c2 = manager.curChatRoom.getChatRoomIdx().equals(roomidx);
            Log.e(TAG, "isAvailableNotification(), c1 is "+c1+", c2 is "+c2);
            Log.e(TAG, "isAvailableNotification(), current chat room pause status is "+manager.curChatRoom.mPaused);
            if (c1 && c2 && !manager.curChatRoom.mPaused && pm.isScreenOn()) {
                return false;
            }
        }
        Log.e(TAG, "isAvailableNotification(), available is true");
        return true;
    }

    public static boolean firstActivity(Context context) {
        try {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = getActivePackages(context);
            String curPackage = context.getPackageName();
            for(final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if(appProcess.pkgList != null) {
                    for (String pkg : appProcess.pkgList) {
                        if (pkg.contains(curPackage)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e){
        }
        return false;
    }

    public static List<ActivityManager.RunningAppProcessInfo> getActivePackages(Context context) {
        ArrayList<ActivityManager.RunningAppProcessInfo> listProcess = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService( ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                listProcess.add(process);
            }
        }
        return listProcess;
    }

    public static boolean isRunningMainMenuActivity(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo ti : taskInfo) {
                String topActivityName = ti.topActivity.getClassName();
                String baseActivityName = ti.baseActivity.getClassName();
                if (topActivityName != null && topActivityName.equals("com.melrevik.dontalk2.MainMenuActivity")) {
                    return true;
                }
                if (baseActivityName != null && baseActivityName.equals("com.melrevik.dontalk2.MainMenuActivity")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isServiceRunning(Context mContext) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> service1 = am
                .getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < service1.size(); i++) {
            if (service1.get(i).baseActivity.getPackageName().equals(
                    mContext.getApplicationInfo().packageName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }


    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(MQTTCALLBACK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public int getBackoff(Context context) {
        return getPreferences(context).getInt(BACKOFF_MS, DEFAULT_BACKOFF_MS);
    }

    public void setBackoff(Context context, int backoff) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(BACKOFF_MS, backoff);
        editor.commit();
    }

    private void exponentialBackOff(Context context, Intent actualAction) {
        int backoffMs = getBackoff(context);
        int nextBackoffMs = backoffMs / 2 + sRandom.nextInt(backoffMs);

        Log.mqtt(TAG, "scheduling master mqtt connect retry, backoff = " + nextBackoffMs + "(" + backoffMs + ")");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, 0, actualAction, PendingIntent.FLAG_IMMUTABLE);
        am.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + nextBackoffMs,
                pi);

        if (backoffMs < MAX_BACKOFF_MS) {
            setBackoff(context, backoffMs * 2);
        } else {
            resetBackoff(context);
        }
    }


    public void resetBackoff(Context context) {
        Log.e(TAG, "resetting backoff for " + context.getPackageName());
        setBackoff(context, DEFAULT_BACKOFF_MS);
    }

    private String getPushServerUrl(Context context) {
        if (pushServerUrl == null) {
            SharedPreferences sharedPreferences = getPreferences(context);

            pushServerUrl = sharedPreferences.getString(PUSH_SERVER_SETTING_URL, null);
        }
        return pushServerUrl;
    }

    private String getPushServerTopic(Context context) {
        if (pushServerTopic == null) {
            SharedPreferences sharedPreferences = getPreferences(context);
            pushServerTopic = sharedPreferences.getString(PUSH_SERVER_SETTING_TOPIC, null);
        }
        return pushServerTopic;
    }

    private void updatePushServerSetting(Context context, String url, String topic) {
        if (context == null || url == null || topic == null) {
            return;
        }

        pushServerUrl = url;
        pushServerTopic = topic;

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(PUSH_SERVER_SETTING_URL, url);
        editor.putString(PUSH_SERVER_SETTING_TOPIC, topic);
        editor.commit();
    }

    private void deleteServerSetting(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(PUSH_SERVER_SETTING_URL);
        editor.remove(PUSH_SERVER_SETTING_TOPIC);
        editor.commit();

        pushServerUrl = null;
        pushServerTopic = null;
    }

    public void pushServerConnect(Context context, String url, String topic) {
        Log.mqtt(TAG, "pushServerConnect()");
        Log.mqtt(TAG, " - url : "+url);
        Log.mqtt(TAG, " - topic : "+topic);

        if (UserInfoManager.inst().loginStatus != LoginStatus.LoginStatusLogin) {
            ManageSetting.inst().loadSetting(context);
            UserInfoManager.inst().loadMyUserInfo(context);
            UserInfoManager.inst().loadUsersInfo(context);
        }

        if (!mIsDBLoaded) {
            return ;
        }

        if (url == null || topic == null) {
            return;
        }

        resetBackoff(context);

        if (comparePushServerSetting(context, url, topic) == false) {
            updatePushServerSetting(context, url, topic);
            disconnectAndConnect(context, url, topic, true);
        } else {
            connect(context, url, topic);
        }
    }


    public boolean comparePushServerSetting(Context context, String url, String topic) {
        if (pushServerUrl == null ||  !pushServerUrl.equals(url)) {
            return false;
        }

        if (pushServerTopic == null || !pushServerTopic.equals(topic)) {
            return false;
        }

        return true;
    }


    public void connect(final Context context, final String session_url, final String session_topic) {
        if (UserInfoManager.inst().loginStatus != LoginStatus.LoginStatusLogin) {
            return ;
        }

        writeLastReqIdxForConnect();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                String user_idx = UserInfoManager.inst().getMyUserIdx();
                long time = (System.currentTimeMillis()%1000000000L);
                String client_id = user_idx + time;
                String	server_uri = session_url;
                String	_pubtopic = session_topic;

                Log.mqtt(TAG, "connect(), url is "+server_uri);
                Log.mqtt(TAG, "connect(), topic is "+_pubtopic);

                if ( client_id == null || server_uri == null || _pubtopic == null ){
                    Log.mqtt(TAG, "connect(), connect params is null.");
                    return ;
                }


                try {
                    if (sampleClient == null) {

                        MqttCallback callback = new MqttCallback() {

                            @Override
                            public void connectionLost(Throwable cause) {
                                Log.mqtt(TAG, "connectionLost()");
                                writeLastReqIdxForConnect();
                                reconnect(context);
                            }

                            @Override
                            public void deliveryComplete(IMqttDeliveryToken token) {
                            }

                            @Override
                            public void messageArrived(final String topic, final MqttMessage message) throws Exception {
                                Log.mqtt(TAG, "messageArrived(), topic is "+topic+", "+message.getPayload());
                                // 받은 메시지는 메인 스레드에서 처리한다.
                                Global.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Context context = getApplicationContext();
                                        Map<String, Object> json = (Map<String, Object>)RequestManager.jsonParser(new String(message.getPayload()));
                                        final Map<String, Object> dic = (Map<String, Object>)json.get("chat");
                                        if (dic.get("roomidx").toString().equals("0")) {
                                            onMessage(context, topic, dic);
                                        } else {
                                            ChatRoomsManager manager = ChatRoomsManager.inst(context);
                                            RoomInfo roomInfo = manager.getRoomInfo(dic.get("roomidx").toString());
                                            if (roomInfo != null) {
                                                onMessage(context, topic, dic);
                                            } else {
                                                if ("roomInfo".equals(dic.get("type")) && dic.get("badgeInfo") != null) {
                                                    return;
                                                }
                                                ChatRoomsManager.inst(context).reqGetRoomInfoWithId(context, dic.get("roomidx").toString(), new ChatRoomsManager.OnRoomInfoLoadListener() {
                                                    @Override
                                                    public void onRoomInfoLoaded(RoomInfo roomInfo, boolean success) {
                                                        onMessage(context, topic, dic);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        };


                        sampleClient = new SampleAsyncCallBack(context, server_uri, client_id, true, false, keepAliveInterval, null, null, callback);

                        _subtopic = "uidx/"+UserInfoManager.inst().getMyUserInfo().useridx();
                        Log.mqtt(TAG, "connect(), _subtopic is "+_subtopic);
                        sampleClient._subscribe(_subtopic, _subqos);
                    }
                    IMqttActionListener  callback2 = new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.mqtt(TAG, "push server connect success");

                                    if (sampleClient == null)
                                        return;
                                    if (asyncActionToken == null) {
                                        Log.mqtt(TAG, "connect(), asyncActionToken is null");
                                        return;
                                    }

                                    reqChatRooms(context);

                                    Map<String, String> dic = new HashMap<String, String>();
                                    dic.put("sender", UserInfoManager.inst().getMyUserInfo().useridx());
                                    dic.put("reqRoomListFlag", "True");
                                    Gson gson = new Gson();
                                    String jsonMessage = gson.toJson(dic);
                                    sampleClient._publish(pushServerTopic, 0, jsonMessage);

                                    scheduleNextPing();
                                }
                            };
                            post(runnable);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Log.mqtt(TAG, "push server connect fail");
                            reconnect(context);
                        }
                    };
                    sampleClient._connect2(callback2);
                } catch (MqttException e) {
                    reconnect(context);

                    e.printStackTrace();
                } catch (Throwable e) {
                    reconnect(context);

                    e.printStackTrace();
                }
            }
        };
        post(runnable);
    }


    public void reconnect(final Context context) {
        Log.mqtt(TAG, "reconnect()");
        if (!Global.isNetworkAvailable(context)) {
            // 네트워크 사용불가능이면 재접속을 시도하지 않는다.
            Log.e(TAG, "reconnect(), not available network. not reconnect");
            return ;
        }

        Intent intent = new Intent(getApplicationContext(), DontalkService.class);
        intent.setAction(DONTALK_INTENT_FROM_DONTALKSERVICE_RETRY_MQTT_CONNECT);
        intent.putExtra("url", pushServerUrl);
        intent.putExtra("topic", pushServerTopic);
        exponentialBackOff(context.getApplicationContext(), intent);
    }


    public void disconnectAndConnect(final Context context, final String url, final String topic, final boolean isDisconnect) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isDisconnect) {
                    sampleClient = null;
                }
                Log.mqtt(TAG, "disconnectAndConnect()");
                connect(context, url, topic);
            }
        };
        disconnect(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.mqtt(TAG, "disconnectAndConnect(), disconnect success");
                postDelayed(runnable, 100);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.mqtt(TAG, "disconnectAndConnect(), disconnect fail");
                postDelayed(runnable, 100);
            }
        });
    }





    public void disconnect(final IMqttActionListener callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.mqtt(TAG, "disconnect()");

                if (sampleClient != null) {
                    sampleClient._disconnect(new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.e(TAG, "disconnect(), push server disconnect success");
                            if (callback != null)
                                callback.onSuccess(asyncActionToken);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Log.e(TAG, "disconnect(), push server disconnect fail");
                            if (callback != null)
                                callback.onFailure(asyncActionToken, exception);
                        }
                    });
                } else {
                    if (callback != null)
                        callback.onFailure(null, null);
                }
            }
        };
        post(runnable);
    }

    void writeLastReqIdxForConnect() {
        ChatRoomsManager manager = ChatRoomsManager.inst(this);
        ArrayList<RoomInfo> roomInfoLists = ChatRoomsManager.inst(this).getRoomsInfo();
        for (int i = 0; i < roomInfoLists.size(); i++) {
            RoomInfo room = roomInfoLists.get(i);
            LastIndexInfo lastIndexInfo = manager.getLastIndexInfo(room.getRoomIdx());
            if(lastIndexInfo != null){
                long reqLastIdx = lastIndexInfo.getLastReqIdx();
                if(reqLastIdx == 0) reqLastIdx = lastIndexInfo.getLastIdx() + 1;

                long reqLastDIdx = lastIndexInfo.getLastReqDIdx();
                if(reqLastDIdx == 0) reqLastDIdx = lastIndexInfo.getLastDIdx() + 1;

                manager.updateLastIndexInfo(this, room.getRoomIdx(), lastIndexInfo.getLastIdx(), reqLastIdx, lastIndexInfo.getLastDIdx(), reqLastDIdx);
            }
        }
    }



    public void reqChatRooms(final Context context) {
        isReloadChat = true;
        ChatRoomsManager.inst(context).reqChatRooms(context, new Global.BoolBlock() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    reloadChatForRoomList(context);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            isReloadChat = false;
                        }
                    };
                    post(runnable);
                }
            }
        });
    }

    public void reloadChatForRoomList(final Context context) {
        ChatRoomsManager manager = ChatRoomsManager.inst(context);

        ArrayList<RoomInfo> roomInfoLists = ChatRoomsManager.inst(context).getRoomsInfo();
        for (int i = 0; i < roomInfoLists.size(); i++) {
            final RoomInfo room = roomInfoLists.get(i);
            LastIndexInfo lastIndexInfo = manager.getLastIndexInfo(room.getRoomIdx());
            if(lastIndexInfo != null){
                if ((lastIndexInfo.getLastReqIdx() != 0 && lastIndexInfo.getLastReqIdx() < lastIndexInfo.getLastIdx())
                        || (Global.Long(room.getLastChatIdx()) > lastIndexInfo.getLastIdx())
                        || (Global.Long(room.getLastDelChatIdx()) > lastIndexInfo.getLastDIdx())) {

                    manager.reqGetRoomChat(context, room.getRoomIdx(), lastIndexInfo, true, false, new ChatRoomsManager.OnChatsLoadListener2() {
                        @Override
                        public void onChatsLoaded(ArrayList<TalkInfo> talkInfos, ArrayList<TalkInfo> deletedChats, boolean success) {
                            LastIndexInfo lastIndexInfo = ChatRoomsManager.inst(context).getLastIndexInfo(room.getRoomIdx());
                            if(lastIndexInfo != null){
                                ChatRoomsManager.inst(context).updateLastIndexInfo(context, room.getRoomIdx(), lastIndexInfo.getLastIdx(), 0, lastIndexInfo.getLastDIdx(), 0);
                            }

                            TalkInfo lastMessage = null;
                            if (talkInfos != null && talkInfos.size() > 0) {
                                for (TalkInfo talk : talkInfos) {
                                    if(lastMessage == null)
                                        lastMessage = talk;
                                    else if(lastMessage.getIdx() < talk.getIdx())
                                        lastMessage = talk;
                                }
                                sendBroadcastChatReceive(context);
                            }
                        }
                    });
                } else {
                    manager.updateLastIndexInfo(context, room.getRoomIdx(), lastIndexInfo.getLastIdx(), 0, lastIndexInfo.getLastDIdx(), 0);
                }
            }
        }
        sendBroadcastChatReceive(context);
    }




    public boolean onMessage(final Context context, String topic, Map<String, Object> dic) {
        if (context == null || dic == null) {
            return false;
        }
        ChatRoomsManager manager = ChatRoomsManager.inst(getApplicationContext());

        TalkInfo talk = new TalkInfo(dic);


        RoomInfo roomInfo = manager.getRoomInfo(talk.getRoomIdx());
        Log.e(TAG, "onMessage()");
        if (roomInfo == null || talk == null) {
            Log.e(TAG, "onMessage(), roominfo is null");
            return false;
        }
        String type = talk.getType();


        if ("pungOpen".equals(type)) {
            manager.setPungClick(context, talk.getRoomIdx(), talk.getSender(), talk.getIdx(), -1);
            if (manager.curChatRoom != null) {
                manager.curChatRoom.chatListReload(false, true);
            }
            return true;
        }


        if ("outRoom".equals(type)) {
            if (manager.curChatRoom != null) {
                manager.curChatRoom.outChatRooms();
            } else {

                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add(roomInfo.getRoomIdx());
                ChatRoomsManager.inst(context).removeRooms(context, arrayList);

                Intent i = new Intent();
                i.setAction(DONTALK_INTENT_BROADCAST_ACTION_CHATTING_LIST_RELOAD);
                context.sendBroadcast(i);
            }

            return true;
        }

        if (!isAvailableNotification(context, talk.getRoomIdx(), roomInfo.getTopic(), 1)) {
            return false;
        }

        if (manager.isBlockFriends(roomInfo)) {
            manager.updateLastIndexInfo(context, talk.getRoomIdx(), talk.getIdx(), -1, -1, -1);
            return false;
        }

        if (manager.isItPossibleReception(talk) == false) {
            manager.updateLastIndexInfo(context, talk.getRoomIdx(), talk.getIdx(), -1, -1, -1);
            return false;
        }


        if ("verifyrecv".equals(type)) {
            String roomidx = talk.getRoomIdx();
            String sender = talk.getSender();
            long chatIdx = Global.Long(dic.get("lastidx").toString());
            manager.updateVerifyInfo(context, roomidx, sender, chatIdx, false);

            // 확인인덱스는 따로 업데이트 하지 않는다.
            return true;
        }



        if ("deletechat".equals(type)  || "deleted".equals(type)) {
            manager.deletedChat(context, talk.getRoomIdx(), talk.getDelIdx());

            manager.updateLastDIndexInfo(context, talk.getRoomIdx(), talk.getDIdx(), -1);

            // 삭제된 채팅에 대한 노티를 보여준다.
            MyNotificationManager.reqNoitification(context, roomInfo, talk, null, true);

            // 마지막 채팅이 삭제된 채팅이면 방목록 업데이트.
            TalkInfo lastChat = manager.getLastChatForRoomIdx(talk.getRoomIdx());
            if(lastChat != null){
                if(lastChat.getIdx() == talk.getDelIdx() && lastChat.getType().equals("deleted")){
                    sendBroadcastChatReceive(context);
                }
            }
            return true;
        }



        if ("invite".equals(type)) {		// invite
            String roomName = talk.getRoomname();
            if (roomName != null) {
                if (roomInfo == null) {
                } else {
                    roomInfo.setRoomName(roomName);
                }
            }
        } else if ("out".equals(type)) {		// out
            String roomName = talk.getRoomname();
            String useridx = UserInfoManager.inst().getMyUserInfo().useridx().toString();
            if (talk.getSender().equals(useridx)) {
                Intent i = new Intent();
                i.setAction(DONTALK_INTENT_FROM_DONTALKSERVICE_UPDATE_ROOMLIST);
                context.sendBroadcast(i);
            } else if (!talk.getSender().equals(useridx)) {
                // 나가지않은 사람 방이름 설정
                if(roomName != null) {
                    if (roomInfo == null) {
                    } else {
                        roomInfo.setRoomName(roomName);
                    }
                }
            }
        } else if ("announce".equals(type)) {
            if (roomInfo != null) {
                manager.setAnnounce(context, roomInfo, talk);
                SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(String.format("%s/hideannounce", roomInfo.getRoomIdx()));
                editor.commit();

                SharedPreferences prefForCloseAnnounce = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorForCloseAnnounce = prefForCloseAnnounce.edit();
                editorForCloseAnnounce.remove(String.format("%s_last_announce_mode", roomInfo.getRoomIdx())).commit();
            }
        }else if("roomInfo".equals(type)){
            if(talk.getEditedRoomName() != null){
                roomInfo.setEditedName(talk.getEditedRoomName());
            }
            if(talk.getRoomFavorite() != -1){
                roomInfo.setRoomFavorite(talk.getRoomFavorite() == 1 ? true : false);
            }

            if(talk.getBadgeInfo() != -1){
                ChatRoomsManager.inst(this).setUnreadCount(this, roomInfo, 0);
                ChatRoomsManager.inst(this).updateUnreadCountBadge(this);
                MyNotificationManager.cancelMessageNotification(this, talk.getRoomIdx());
            }


            sendBroadcastChatReceive(context);

            return true;
        }




        manager.updateLastChat(context, talk);
        Log.e(TAG, "onMessage(), idx="+talk.getIdx()+", roomidx="+talk.getRoomIdx()+", message="+talk.getMessage());
        if (manager.updateChat(context, talk)) {
            // 메시지 업데이트 성공일 경우에만 푸시처리를 하도록 한다.
            if (manager.curChatRoom == null) {
                // 현재 챗룸액티비티가 열려있지 않은 상태
                manager.increaseUnreadCount(context, roomInfo, talk);
                manager.updateUnreadCountBadge(context);
            } else {
                if (manager.curChatRoom.getChatRoomIdx() != null) {
                    if (manager.curChatRoom.getChatRoomIdx().equals(talk.getRoomIdx()) == false) {
                        // 현재 열려있지 않은 대화방일 경우
                        manager.increaseUnreadCount(context, roomInfo, talk);
                        manager.updateUnreadCountBadge(context);
                    } else if (manager.curChatRoom.getChatRoomIdx().equals(talk.getRoomIdx()) && manager.curChatRoom.isResumedAndWindowFocused() == false) {
                        // 현재 대화방이지만 화면이 활성화되지 않은 경우
                        manager.increaseUnreadCount(context, roomInfo, talk);
                        manager.updateUnreadCountBadge(context);
                        manager.curChatRoom.showLastMessageToast(talk);

                    }

                }
            }

            MyNotificationManager.reqNoitification(context, roomInfo, talk, null, true);
        }

        manager.updateVerifyInfo(context, talk.getRoomIdx(), talk.getSender(), talk.getIdx(), false);



        if (!isReloadChat) {
            // 방목록 재요청 중에는 lastidx를 갱신하지 않는다.
            manager.updateLastIndexInfo(context, talk.getRoomIdx(), talk.getIdx(), -1, -1, -1);

        }
        sendBroadcastChatReceive(context);

        return true;
    }

	public static void sendBroadcastChatReceive(Context context) {
		Intent i = new Intent();
		i.setAction(DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT);
		context.sendBroadcast(i);
	}



    private void scheduleNextPing() {
        int keepalive = sampleClient != null ? sampleClient.getKeepAliveInterval() : 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(DONTALK_INTENT_FROM_DONTALKSERVICE_REQUEST_PING),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar wakeUpTime = Calendar.getInstance();
        wakeUpTime.add(Calendar.SECOND, keepalive);
        AlarmManager aMgr = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(),pendingIntent);
    }



    public static void showPopupAlarmToast(final Context context, final TalkInfo talk, final String nickName) {

        //Popup
        if(Build.VERSION.SDK_INT >= 26) {
            return;
        }

        Log.e(TAG, "showPopupAlarmToast()");
        SharedPreferences sharedPref = context.getSharedPreferences("dontalk", MODE_PRIVATE);
        int mode = sharedPref.getInt("PopupMessageDisplayMode", 0);



        View convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dontalk_message_toast_layout, null);

        String resultNickname = null;

        if( nickName == null ) {
            UserInfo sender = UserInfoManager.inst().getUserInfoWithIdx(context, talk.getSender());
            if ( sender != null ) {
                resultNickname = sender.getUserName(context);
            }
        }else
            resultNickname = nickName;

        TextView tv_dontalk_message_toast_name = (TextView)convertView.findViewById(R.id.tv_dontalk_message_toast_name);
        if(mode == 2){			// popup preview delete
            tv_dontalk_message_toast_name.setText(context.getString(R.string.app_name));
        }else{
            tv_dontalk_message_toast_name.setText(resultNickname);
        }


        ChatRoomsManager tvm = ChatRoomsManager.inst(context);

        String message = tvm.getTalkSummeryMessage(context, talk, 0);

        String stickon = talk.getSticon();
        //get anicon and emoticonId
        String aniticon = talk.getAnicon();
        String emocticon = talk.getEmoticonId();
        if(stickon != null && stickon.length() > 0){
            if(message.startsWith(stickon)){
                message = message.substring(stickon.length());
            }
        }else if(aniticon != null && aniticon.length() >0){
            if(message.startsWith(aniticon)){
                message = message.substring(aniticon.length());
            }
        }

//		get time capsule string
        String timeCapsule = talk.getTimeCapsule();
        String type = talk.getType();
        if (type != null && (type.equals("deletechat") || type.equals("deleted"))) {
            message = resultNickname + message;
        }

        TextView tv_dontalk_message_toast_message = (TextView)convertView.findViewById(R.id.tv_dontalk_message_toast_message);

        if ( ManageSetting.inst().getAlarmMsgPrev(context) ) {
            tv_dontalk_message_toast_message.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            tv_dontalk_message_toast_message.setGravity(Gravity.CENTER);
        }
        if(mode == 0) {
            if(message.length() > 0) {
                if (message.indexOf("/") == -1) {
                    tv_dontalk_message_toast_message.setText(message);
                }
                else {
                    tv_dontalk_message_toast_message.setText(tvm.getSmiledText(context, message, -1));
                }
            }
            else {
                tv_dontalk_message_toast_message.setVisibility(View.GONE);
            }
        }else{
            tv_dontalk_message_toast_message.setText(context.getString(R.string.dontalk_gcm_push_preview_off_message));
        }

        Boolean isPunged = talk.getPung() > 0;
        if( isPunged==false && mode == 0 && ManageSetting.inst().getAlarmMsgPrev(context)) {
            final WebpView wpv_dontalk_message_toast_sticon = (WebpView) convertView.findViewById(R.id.wpv_dontalk_message_toast_sticon);
            final ProgressBar pb_dontalk_message_toast_sticon_progress = (ProgressBar) convertView.findViewById(R.id.pb_dontalk_message_toast_sticon_progress);
            final TextView tv_dontalk_message_toast_error_msg = (TextView) convertView.findViewById(R.id.tv_dontalk_message_toast_error_msg);

            if (stickon != null && stickon.length() > 0 && timeCapsule == null) {
                HashMap<String, Integer> sticonPathHashArray = DontalkStoreService.getSticonPathHashMap(context);
                final String iconId = stickon;

                if (sticonPathHashArray.containsKey(iconId)) {
                    wpv_dontalk_message_toast_sticon.setVisibility(View.VISIBLE);
                    wpv_dontalk_message_toast_sticon.setImageDrawable(context.getResources().getDrawable(sticonPathHashArray.get(iconId)));
                } else if ((emocticon != null && emocticon.length() > 0) || DontalkStoreService.getDeletedSticonPathHashMap(context).containsKey(iconId)) {

                    wpv_dontalk_message_toast_sticon.setVisibility(View.VISIBLE);
                    String realEmoticon = (emocticon == null) ? (String) DontalkStoreService.getDeletedSticonPathHashMap(context).get(iconId) : emocticon;
                    DontalkStoreService clsKeypad = DontalkStoreService.inst();
                    clsKeypad.setIconImage(context, wpv_dontalk_message_toast_sticon, realEmoticon, new DontalkStoreService.IEmoticonSetCallback() {
                        @Override
                        public void onSuccess() {
                            pb_dontalk_message_toast_sticon_progress.setVisibility(View.GONE);
                            tv_dontalk_message_toast_error_msg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onDownloadStart() {
                            setEmotionError(context, tv_dontalk_message_toast_error_msg, aniticon);
                            pb_dontalk_message_toast_sticon_progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure() {
                            pb_dontalk_message_toast_sticon_progress.setVisibility(View.GONE);
                            setEmotionError(context, tv_dontalk_message_toast_error_msg, stickon);
                        }
                    });
                } else {
                    setEmotionError(context, tv_dontalk_message_toast_error_msg, stickon );
                }
            } else if(aniticon != null && aniticon.length() > 0 && timeCapsule == null){
                if(emocticon != null && emocticon.length() > 0) {
                    wpv_dontalk_message_toast_sticon.setVisibility(View.VISIBLE);
                    ChatRoomActivity.playAnicon(context, wpv_dontalk_message_toast_sticon, emocticon, null, new DontalkStoreService.IEmoticonSetCallback() {
                        @Override
                        public void onSuccess() {
                            pb_dontalk_message_toast_sticon_progress.setVisibility(View.GONE);
                            tv_dontalk_message_toast_error_msg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onDownloadStart() {
                            setEmotionError(context, tv_dontalk_message_toast_error_msg, aniticon);
                            pb_dontalk_message_toast_sticon_progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure() {
                            pb_dontalk_message_toast_sticon_progress.setVisibility(View.GONE);
                            setEmotionError(context, tv_dontalk_message_toast_error_msg, aniticon);
                        }
                    });
                } else {
                    setEmotionError(context, tv_dontalk_message_toast_error_msg, aniticon );
                }
            }
        }

        if (mPushMessageToast == null) {
            mPushMessageToast = new Toast(context);
            int top = Global.getPixels(context, 50);
            mPushMessageToast.setGravity(Gravity.TOP, 0, top);
            mPushMessageToast.setDuration(Toast.LENGTH_LONG);
        }
        mPushMessageToast.setView(convertView);
        mPushMessageToast.show();
    }

    static void setEmotionError(Context context, TextView errorMsg, String aniOrStickon ) {
        errorMsg.setVisibility(View.VISIBLE);
        String errorSticon = "(" + context.getString(R.string.dontalk_emoticon) + ")";
        errorMsg.setText(errorSticon);
    }

    public static void showPopupAlarm(final Context context, final TalkInfo talk, final String nickName) {
        if (ManageSetting.inst().isPopupAlarmEnable(context)) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            if (pm.isScreenOn() == true && MyApplication.popupMessageActivityShown == false) {
                if (Build.VERSION.SDK_INT >= 26) {
                    return;
                }
                Global.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showPopupAlarmToast(context, talk, nickName);
                    }
                });

            } else if (ManageSetting.inst().isPopupWhenLcdOffEnable(context)) {
                Intent intent = new Intent(context, PopupMessageActivity.class);
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
                intent.setFlags(flags);
                Bundle b = new Bundle();
                b.putSerializable("push_message", talk);
                intent.putExtras(b);
                if (nickName != null)
                    intent.putExtra(PUSH_SENDER_NAME, nickName);
                context.startActivity(intent);
            }
        }
    }

	public static String getLauncherClassName(Context context) {

		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for(ResolveInfo info : resolveInfos) {
			if(info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
				return info.activityInfo.name;
			}
		}
		return null;
	}

    void post(Runnable runnable) {
        if (mqttHandler != null) {
            mqttHandler.post(runnable);
        }
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        if (mqttHandler != null) {
            mqttHandler.postDelayed(runnable, delayMillis);
        }
    }

    // assets의 icu 데이터 zip을 풀어 파일로 저장하고 경로를 돌려준다.
    private static String loadICUData(Context context, File destinationDir){
        FileOutputStream fileOutputStream = null;
        ZipInputStream zipInputStream = null;
        File file = new File(destinationDir, "icu");
        File file2 = new File(file, "icudt54l.dat");
        try {
            if (!file.exists()) {
                file.mkdirs();
            }
            if (!file2.exists()) {
                zipInputStream = new ZipInputStream(context.getAssets().open("icudt54l.zip"));
                zipInputStream.getNextEntry();
                fileOutputStream = new FileOutputStream(file2);
                byte[] bArr = new byte[1024];
                while (true) {
                    int read = zipInputStream.read(bArr);
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(bArr, 0, read);
                }
            }
        } catch (Exception e3) {
            Log.e(TAG, "Error copying icu dat file", e3);
            if (file2.exists()) {
                file2.delete();
            }
            throw new RuntimeException(e3);
        } finally {
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e2) {
                Log.e(TAG, "Error in closing streams IO streams after expanding ICU dat file", e2);
                throw new RuntimeException(e2);
            }
        }
        return file2.getAbsolutePath();
    }


    // MainMenuActivity 를 강제로 띄운다.
    public static void launchMainMenuActivity(Context context, String action, HashMap<String, String> keyValueMap, int tabNumber) {
        final Intent mainIntent = new Intent(context, MainMenuActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        mainIntent.setAction(action);
        if(keyValueMap != null){
            for (String key : keyValueMap.keySet()) {
                mainIntent.putExtra(key, keyValueMap.get(key));
            }
        }

        if(tabNumber >= 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("main_position", tabNumber);
            editor.commit();
        }

        context.startActivity(mainIntent);
    }

    public static void launchMainMenuActivity(Context context, Intent mainIntent, int tabNumber) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("main_position", tabNumber);
        editor.commit();

        context.startActivity(mainIntent);
    }

    public static int generateNotificationId(int trackId) {
        final int BASE_ID = 9870000;
        return BASE_ID + trackId;
    }
}

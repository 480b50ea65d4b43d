/*
 * Builds and posts the app's chat message notifications and manages the versioned Android 8+
 * channel that carries them. reqNoitification drops talks that should not alert, such as ones
 * already read, own messages, room joins and leaves, announcements and stale deletions. It can
 * fetch the sender's profile first, then calls setNotification. setNotification checks the
 * foreground room, alarm settings and pause state, fills a MyNotificationItem and posts it. Below
 * Android 7 it posts one shared notification; from Android 7 it posts a per-room child under a
 * group summary. The "dontalk" preferences hold the last notified talk idx per room and, below
 * Android 7, the last notified room. A second preference file holds the channel version that is
 * appended to the default channel id.
 */
package com.melrevik.dontalk2.fcm;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.melrevik.dontalk2.AlarmSoundSelectActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so all state lives in preferences, the system notification manager and
 * the other managers this class calls.
 */
public class MyNotificationManager {
    /**
     * Name of the preference file that holds only the channel version, kept apart from the
     * "dontalk" preferences.
     */
    public static final String PREFERENCE_NOTIFICATION_CHANNEL_NAME = "pref_notification_channel_name";
    /**
     * Counter read by getChannelId and incremented by setDefaultAlarmSound; it defaults to 0 when
     * absent.
     */
    public static final String PREFERENCE_NOTIFICATION_CHANNEL_VERSION_KEY = "pref_notification_channel_version";
    public static final String TAG = MyNotificationManager.class.getName();
    /**
     * Prefix only; the id actually registered is this plus "_" plus the version, e.g.
     * "default_channel_0" before any sound change.
     */
    public final static String NOTIFICATION_CHANNEL_ID_DEFAULT = "default_channel";
    /**
     * Serves both as the channel group id and as the notification tag for grouped notifications;
     * cancelGroupNotification and showGroupNotification find their notifications among the active
     * ones by this tag.
     */
    public static final String NOTIFICATION_GROUP_ID = "notification_group";

    /**
     * The group is created on every call, but the default channel only when no channel exists
     * under the current versioned id, so an existing channel and the user's edits to it stay
     * untouched. Below Android 8 there are no channels and nothing happens.
     */
    public static void setNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String txt = context.getString(R.string.notification_channel_alarm_type);

        // 通知グループ チャンネルグループ作成
        NotificationChannelGroup grp = new NotificationChannelGroup(
                NOTIFICATION_GROUP_ID,                               // グループID
                txt);

        notificationManager.createNotificationChannelGroup(grp);

        if (notificationManager.getNotificationChannel(getDefaultChannelId(context)) == null) {
            String name = context.getString(R.string.notification_channel_alarm);
            String description = context.getString(R.string.notification_channel_default_description);
            // Only the path of the stored sound URI is matched by getNotificationSound; a path it
            // does not recognise yields the bundled a01_dontalk sound.
            Uri alarmSoundUri = getNotificationSound(context, Uri.parse(ManageSetting.inst().getSoundFileUri(context)).getPath());

            // HIGH importance matters later: isEnablePopupAlarm refuses the popup when the
            // channel's importance is below HIGH.
            setNotificationChannel(context, getDefaultChannelId(context), name, description, true, alarmSoundUri, NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Builds one channel with lights, vibration, the given sound and the shared group, then
     * registers it. Registering an id that already exists does not change that channel's sound,
     * which is why setDefaultAlarmSound moves to a new id instead of calling this again with the
     * old one.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void setNotificationChannel(Context context, String channelId, String name, String description, boolean isDefaultAlarm, Uri uri, int importance) {
        // チャンネルのIDと名前、重要度を設定します
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);

        // A null description leaves the channel without one rather than setting an empty text.
        if (description != null) {
            channel.setDescription(description);
        }

        // ライトを設定
        channel.enableLights(true);
        channel.setLightColor(R.color.dontalk_title_bg);

        // Vibrattionを設定
        channel.enableVibration(true);

        // サウンドを設定
        channel.setSound(uri, null);

        // グループを設定
        channel.setGroup(MyNotificationManager.NOTIFICATION_GROUP_ID);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

    }

    /**
     * Entry point for an incoming talk. Each filter returns silently; a talk that passes them all
     * reaches setNotification, either directly or, for private pushes of unknown senders, from the
     * profile request callback.
     */
    public static void reqNoitification(final Context context, final RoomInfo roomInfo, final TalkInfo talk, final String sender, final boolean isPrivatePush) {
        Log.e(TAG, "reqNoitification(), from ChatRoomsManager");

        if(context == null || talk == null) {
            return;
        }

        // Without the own user idx the own-message check below cannot work, so nothing is shown.
        final String myNo = UserInfoManager.inst().getMyUserInfo().useridx();
        if(myNo == null) {
            return;
        }

        // get Notification
        if (!talk.getNotiOn()) {
            return;
        }

        String talkType = talk.getType();

        //   チャットごとの通知状態を取得
        if(roomInfo != null) {
            // Deletion events skip the read check and are judged against the room's latest chat
            // further down. For any other talk, an idx at or below the room's last verified index
            // counts as already read: talk 40 with last verified 42 is dropped, talk 43 goes on.
            if ((!"deletechat".equals(talkType)) && (!"deleted".equals(talkType))) {
                if (roomInfo.getMyLastVerityChatIndex() >= talk.getIdx()) {
                    return;
                }
            }
        }

        // 自分が送ったメッセージの通知は表示しない
        if (myNo.equals(talk.getSender())) {

            // 自分が送ったメッセージの通知は表示しない ※ ただし、タイムカプセルはのぞく??
            if (talk.getTimeCapsule() == null) { // real
                return;
            }

            // Together with the null check just above, only an own message whose time capsule
            // value is exactly "real" gets through this block.
            if (talk.getTimeCapsule() != null && !"real".equals(talk.getTimeCapsule())) {
                return;
            }
        }

        if ("out".equals(talkType)) {  // 退室/강퇴 の場合、通知を行わない
            return;

        } else if ("invite".equals(talkType)) {  // 招待の場合、通知を行わない
            return;

        } else if (("deletechat".equals(talkType)) || ("deleted".equals(talkType))) {  // チャット削除の場合、最新チャットの場合のみアラーム

            TalkInfo lastChat = null;

            // Without a room no latest chat can be looked up, lastChat stays null and the deletion
            // is never notified.
            if (roomInfo != null) {
	            // 最新のチャットを取得
                lastChat = ChatRoomsManager.inst(context).getLastChatForRoomIdx(roomInfo.getRoomIdx());
            }

            // 最新チャットが無い場合、または削除IDXが最新チャットより前の場合は、通報しない。
            if (lastChat == null || talk.getDelIdx() < lastChat.getIdx()) {
                // A deletion only alerts when its deleted idx is not before the latest chat:
                // deleting idx 50 when the latest is 50 goes on, deleting 48 returns here.
                return;
            }
        } else if ("announce".equals(talkType)) {  // 공지의 경우 아무 동작을 하지 않음

            return;
        } else if ("outRoom".equals(talkType)) { //자신이 나간 방의 메세지

            return;
        }


        // For private pushes, a sender whose cached profile has update time 0 has its profile
        // requested first, so the title and message can carry a name. The notification is then
        // posted from the callback whatever isSuccess is, and this call returns so it is not
        // posted twice.
        if (isPrivatePush) {

            String senderUserIdx = talk.getSender();
            if (UserInfoManager.inst().getUserInfoWithIdx(context, senderUserIdx).getUpdateTime() == 0) {
                ArrayList<String> userIdxArray = new ArrayList<>();
                userIdxArray.add(senderUserIdx);

                UserInfoManager.inst().requestGetUsersInfo(context, userIdxArray, new Global.BoolBlock() {
                    @Override
                    public void onResult(boolean isSuccess) {

                        setNotification(context, roomInfo, talk, sender, isPrivatePush);
                    }
                });

                return;
            }
        }

        // All other paths post at once, using whatever sender data is cached.
        setNotification(context, roomInfo, talk, sender, isPrivatePush);
    }

    /**
     * roomInfo must be non-null, since its room idx is read first. The remaining gates run in
     * order: foreground room, message alarm setting, pause. Then a MyNotificationItem is filled,
     * the per-room idx is stored, and the item is posted with the variant that suits the OS
     * version, followed by the popup and the icon badge.
     */
    public static void setNotification(Context context, RoomInfo roomInfo, TalkInfo talk, String sender, boolean isPrivatePush) {
        String chatRoomIdx = roomInfo.getRoomIdx();

        // Type 1 is the only type for which isAvailableNotification checks whether this very room
        // is open on screen.
        if (!isAvailableNotification(context, chatRoomIdx, 1)) {
            return;
        }

        // Settings are loaded before the alarm, pause, sound and vibration values below are read.
        ManageSetting.inst().loadSetting(context);

        // check alarm on
        if (!ManageSetting.inst().getAlarmMsg(context)) {
            return;
        }

        if (checkIsAlarmPaused(context)) {
            return;
        }


        // The stored sound name becomes the item's sound URI. Its path is later compared with
        // "mute" and passed to getNotificationSound.
        String soundName = ManageSetting.inst().getSoundFile(context);

        String appTitle = context.getString(R.string.app_name);

        MyNotificationItem item = new MyNotificationItem();
        item.setTitle(appTitle);
        item.setSound(Uri.parse(soundName));

        SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);

        // Display mode, default 0. Mode 0 shows the message text, 1 and 2 show the preview-off
        // string, and on Android 7+ mode 2 also keeps the app name as the title instead of the
        // sender.
        int displayMode = pref.getInt("PopupMessageDisplayMode", 0);

        // Highest talk idx already notified for this room, default 0, used to drop repeated or
        // late deliveries.
        long availableIdx = pref.getLong(chatRoomIdx + "_notiIdx", 0);

        // change notification title and body(Android 7.0 or higher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The sender argument wins over the cached profile; if both are missing the app name
            // stays as the title.
            if (displayMode != 2) {
                // If the notification does not contain a value of the sender name,
                // get data from the database.
                // If the notification message contains the value of the sender's name, use sender directly.
                String displayTitle = appTitle;

                if (sender != null) {
                    displayTitle = sender;
                } else {
                    UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, talk.getSender());

                    if (userInfo != null) {
                        displayTitle = userInfo.getUserName(context);
                    }
                }

                item.setTitle(displayTitle);

            }
        }

        // The message is null when the talk summary is empty, and the notification is still posted
        // with no text.
        item.setMessage(getDefaultNotificationMessage(context, talk, displayMode, sender));

        long curIdx = talk.getIdx();
        String talkType = talk.getType();

        boolean deleteNotification = false;

        if(talkType != null &&
                ((talkType.equals("deletechat")) || (talkType.equals("deleted")))) {
            deleteNotification = true;
        }

        item.setDeleteNotification(deleteNotification);

        // Deletions bypass the duplicate check. Any other talk needs an idx above the stored one:
        // stored 120 lets 121 through but not a second 120.
        if(deleteNotification == false) {
            if (availableIdx >= curIdx) {
                return;
            }
        }

        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());

        // Without a launch intent nothing could open the app, so no notification is posted.
        if (intent == null) {
            return;
        }

        String action = DontalkService.DONTALK_INTENT_ACTION_OPEN_ROOM;

        // The tapped notification carries the open-room action and the roomidx extra; NEW_TASK
        // with CLEAR_TASK makes the launch replace any existing task of the app.
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String roomId = roomInfo.getRoomIdx();

        if (roomId != null) {
            intent.putExtra("roomidx", roomInfo.getRoomIdx());
        }

        // The idx is committed synchronously before posting, so a repeated delivery of the same
        // talk is dropped by the check above. Deletions store their own idx here as well.
        pref.edit().putLong(roomInfo.getRoomIdx() + "_notiIdx", curIdx).commit();

        int notificationID;

        // Below Android 7 every room shares one notification, id generateNotificationId(0) =
        // 9870000. The room recorded here lets cancelMessageNotification tell whether that shared
        // notification belongs to the room it is asked to clear.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (roomInfo.getRoomIdx() != null) {
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString("notifiedroomidx", roomInfo.getRoomIdx());
                prefEditor.commit();
            }

            // 以前と同じgroup id
            notificationID = generateNotificationId(0);
        } else {
            // From Android 7 each room has its own id, e.g. room "15" gives 9870015. A room idx
            // that is not a decimal integer makes Integer.parseInt throw NumberFormatException.
            notificationID = generateNotificationId(Integer.parseInt(roomInfo.getRoomIdx()));
            // Change Notification Type
            item.setBigTextStyle(true);
        }

        item.setNotiId(notificationID);
        // Using the notification id as request code keeps one PendingIntent per room, so
        // FLAG_UPDATE_CURRENT only refreshes that room's extras.
        item.setPendingIntent(PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        item.setAction(action);
        item.setChannel(getDefaultChannelId(context));

        // Starts from the stored unread total of all rooms. For non-private pushes one is added
        // when this talk is newer than the room's latest stored chat or the room has none: total
        // 7, latest 99, talk 100 gives 8; with latest 100 it stays 7.
        int totalUnreadMessageCount = ChatRoomsManager.inst(context).sumOfNoReadCountForAllRooms(context);

        if(isPrivatePush == false) {
            TalkInfo lastChat = ChatRoomsManager.inst(context).getLastChatForRoomIdx(roomInfo.getRoomIdx());

            if (lastChat != null) {
                if (lastChat.getIdx() < talk.getIdx()) {
                    totalUnreadMessageCount++;
                }
            } else {
                totalUnreadMessageCount++;
            }
        }

        item.setCount(totalUnreadMessageCount);

        boolean useNotification = true;

        // A room with its alarm off still gets a notification, but without ticker text and without
        // the popup below.
        if ((roomInfo != null) && (!roomInfo.getRoomAlarm())) {
            useNotification = false;
        }

        item.setUseNotification(useNotification);

        // Android 7+ posts a grouped child plus summary; older versions post a single
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showGroupNotification(context, item);
        } else {
            showNotification(context, item);
        }

        if (useNotification) {
            boolean isPopupAlarmEnable = isEnablePopupAlarm(context);

            // The popup needs a sound other than "mute" and isEnablePopupAlarm to pass.
            if (!"mute".equals(item.getSound().getPath()) && isPopupAlarmEnable) {
                DontalkService.showPopupAlarm(context, talk,null);
            }
        }

        // badge (if Samsung terminal)
        updateIconBadge(context,totalUnreadMessageCount);

    }

    /**
     * Clears one room's notification. From Android 7 its id is derived from the numeric room idx;
     * below Android 7 the shared notification is cancelled only when this room was the last one
     * notified, using the channel id as tag, the same tag showNotification posts with.
     */
    public static void cancelMessageNotification(Context context, String roomIdx) {
        if (context == null) {
            return;
        }

        if (roomIdx == null || roomIdx.length() == 0) {
            return;
        }

        NotificationManager mm = null;
        mm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mm == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int notificationId = generateNotificationId(Integer.parseInt(roomIdx));

            // The room's own child is cancelled directly only when cancelGroupNotification did not
            // cancel the summary.
            if (!cancelGroupNotification(context, notificationId)) {
                mm.cancel(NOTIFICATION_GROUP_ID, notificationId);
            }

        } else {
            SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);

            // "0" stands for no recorded room, so any other room idx leaves the shared
            // notification in place.
            String notifiedChatRoomIdx = pref.getString("notifiedroomidx", "0");

            if (roomIdx.equals(notifiedChatRoomIdx)) {
                int notificationId = generateNotificationId(0);
                mm.cancel(getDefaultChannelId(context), notificationId);
            }
        }
    }

    /**
     * Cancels the group summary (tag NOTIFICATION_GROUP_ID, id 0) and returns true only when
     * active notifications exist and none carrying the group tag has an id other than 0 and
     * notiId. Example: active children 9870003 and 9870005 with notiId 9870003 return false and
     * cancel nothing. No active notifications also returns false.
     */
    public static boolean cancelGroupNotification(Context context, int notiId) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        NotificationManager mm = null;
        mm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mm == null) {
            return false;
        }

        // ### Group通知の場合、他の部屋の通知が無かったら、Groupの通知をキャンセルする
        boolean cancelMyGroup = true;

        StatusBarNotification[] notifications = mm.getActiveNotifications();

        if (notifications == null || notifications.length == 0) {
            cancelMyGroup = false;
        } else {

            for (StatusBarNotification notification : notifications) {
                if (notification.getTag() == null) {
                    continue;
                }

                if (! (notification.getTag().equals(NOTIFICATION_GROUP_ID))) {
                    continue;
                }

                // Id 0 is the summary's own id from getGroupNotiId, so it never keeps the group
                // alive.
                if (notification.getId() == 0) {
                    continue;
                }

                if (notification.getId() == notiId) {
                    continue;
                }

                cancelMyGroup = false;
                break;
            }
        }

        if (cancelMyGroup) {
            mm.cancel(NOTIFICATION_GROUP_ID, 0);
        }


        return cancelMyGroup;

    }

    /**
     * The popup needs the app setting. On Android 8+ it also needs the default channel, when
     * present, to be at least HIGH importance with no lock screen visibility override. A missing
     * channel counts as allowed.
     */
    private static boolean isEnablePopupAlarm(Context context) {
        if (!ManageSetting.inst().isPopupAlarmEnable(context)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        String channelId = getDefaultChannelId(context);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if (channel == null) {
            return true;
        }

        if (NotificationManager.IMPORTANCE_HIGH > channel.getImportance()) {
            return false;
        }

        if (channel.getLockscreenVisibility() != NotificationManager.VISIBILITY_NO_OVERRIDE) {
            return false;
        }

        return true;
    }

    /**
     * Older-version path: posts one notification tagged with the channel id and the item's id,
     * replacing the previous one with the same pair.
     */
    private static void showNotification(Context context, MyNotificationItem item) {
        NotificationCompat.Builder builder = getNotificationBuilder(context, item.getChannel(), item.getTitle(), item.getMessage(), item.getPendingIntent());

        if (item.getCount() != null) {
            builder.setNumber(item.getCount());
        }

        Notification notification;

        // BigTextStyle wraps the builder, so building the style builds the notification with its
        // expanded text.
        if (item.isBigTextStyle()) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(item.getMessage());
            notification = style.build();
        } else {
            notification = builder.build();
        }

        // Deletion notifications skip sound, vibration, priority and the LED set by
        // setNotificationParam.
        if(item.isDeleteNotification() == false) {
            setNotificationParam(context, item.getSound().getPath(), notification);
        }

        // Leaving the ticker null keeps the message from scrolling across the status bar when the
        // room alarm is off.
        if (!item.isUseNotification()) {
            notification.tickerText = null; // hide message on top
        }

        if (item.isUsedLed()) {
            setNotificationLed(notification);
        }

        NotificationManager notificationManager = null;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A clear id lets one call remove an older notification before posting the new one under
        // the same tag.
        if (item.getClearId() != null) {
            notificationManager.cancel(item.getChannel(), item.getClearId());
        }
        notificationManager.notify(item.getChannel(), item.getNotiId(), notification);

    }

    /**
     * Posts the room's child notification and, when no summary is active yet, a summary with id 0
     * under the same group and tag. The summary opens the launcher intent without room extras,
     * while the child uses the item's room PendingIntent.
     */
    public static void showGroupNotification(Context context, MyNotificationItem item) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // open launcher
        PackageManager pm = context.getPackageManager();


        Intent intent;

        intent = pm.getLaunchIntentForPackage(context.getPackageName());

        if (intent == null) {
            return;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, item.getNotiId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, item.getChannel());
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        notificationBuilder.setTicker(item.getMessage())
                .setContentTitle(item.getTitle())
                .setContentText(item.getMessage())
                .setSmallIcon(R.drawable.ic_stat_notify_dontalk_white)
                .setGroupSummary(true)
                .setGroup(MyNotificationManager.NOTIFICATION_GROUP_ID)
                .setContentIntent(pendingIntent);

        final NotificationCompat.InboxStyle summaryInboxStyle = new NotificationCompat.InboxStyle();
        summaryInboxStyle.setBigContentTitle(context.getString(R.string.app_name));

        // InboxStyle gives the summary an expanded form under the app name once several children
        // are grouped.
        notificationBuilder.setStyle(summaryInboxStyle); // for showing other group message on groupedmessages

        int groupNotiId = getGroupNotiId(item.getChannel());
        Boolean isFirstInGroup = true;

        NotificationManager mm = null;
        mm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // ### Group通知が, 他の部屋の通知が無かったら、新規通知を行う。
        if (mm != null) {
            // Searches this app's active notifications for the summary (group tag, id 0); finding
            // it means the group already exists and no new summary is posted.
            StatusBarNotification[] notifications = mm.getActiveNotifications();

            for (StatusBarNotification notification : notifications) {
                if (notification.getTag() == null) {
                    continue;
                }

                if (! (notification.getTag().equals(NOTIFICATION_GROUP_ID))) {
                    continue;
                }

                if (!(notification.getId() == groupNotiId)) {
                    continue;
                }

                isFirstInGroup = false;
                break;
            }
        }


        NotificationCompat.Builder subNotificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            subNotificationBuilder = new NotificationCompat.Builder(context, item.getChannel());
        } else {
            subNotificationBuilder = new NotificationCompat.Builder(context);
        }

        // Notificationの生成
        subNotificationBuilder.setTicker(item.getMessage())
                .setContentTitle(item.getTitle())
                .setContentText(item.getMessage())
                .setSmallIcon(R.drawable.ic_stat_notify_dontalk_white)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(item.getMessage()))
                .setGroup(MyNotificationManager.NOTIFICATION_GROUP_ID)
                .setContentIntent(item.getPendingIntent());

        // The same unread total goes on both the summary and the child.
        if (item.getCount() !=null ) {
            notificationBuilder.setNumber(item.getCount());
            subNotificationBuilder.setNumber(item.getCount());
        }

        // groupedmessage notification
        if (isFirstInGroup) {
            // With GROUP_ALERT_SUMMARY the child stays silent and only the summary posted just
            // below alerts, so the first message of a new group alerts once; later children alert
            // on their own.
            subNotificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }


        Notification notification = subNotificationBuilder.build();
        // Sound, vibration and LED parameters are applied to the child only; deletions skip them.
        if(item.isDeleteNotification() == false) {
            setNotificationParam(context, item.getSound().getPath(), notification);
        }


        // disable vibration
        if (! (ManageSetting.inst().isVibrationEnable(context))) {
            notificationBuilder.setVibrate(null);
            subNotificationBuilder.setVibrate(null);
        }

        if (!item.isUseNotification()) {
            notification.tickerText = null; // hide message on top
        }

        if (item.isUsedLed()) {
            setNotificationLed(notification);
        }

        // The tag must be the group id to match how children are posted.
        if (item.getClearId() != null) {
            notificationManager.cancel(MyNotificationManager.NOTIFICATION_GROUP_ID, item.getClearId());
        }

        notificationManager.notify(MyNotificationManager.NOTIFICATION_GROUP_ID, item.getNotiId(), notification);

        // The summary goes after the child, so the group already has a member when the summary
        // appears.
        if (isFirstInGroup) {
            Notification groupNotification = notificationBuilder.build();
            notificationManager.notify(MyNotificationManager.NOTIFICATION_GROUP_ID, groupNotiId, groupNotification);
        }

    }

    /**
     * Base builder for the older path. It sets the channel only on Android 8+, the white small
     * icon from API 19, and a square large icon the size of the smaller large-icon dimension.
     * Below Lollipop that size shrinks to 70%, e.g. 64 px becomes (int)44.8 = 44.
     */
    private static NotificationCompat.Builder getNotificationBuilder(Context context, String channel, String title, String message, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channel);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setContentTitle(title)
                .setContentTitle(title)
                .setTicker(message)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= 19) {
            builder.setSmallIcon(R.drawable.ic_stat_notify_dontalk_white);
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_notify_dontalk);
        }

        int wh = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int ht = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        wh = (wh > ht) ? ht : wh;

        // notification icon scale 1.0(background drawable) / 0.7(mask icon)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            wh = (int)(wh * 0.7);
        }

        builder.setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.com_ic_thumbnail), wh, wh, true));

        return builder;
    }

    /**
     * Returns null for an empty summary. Otherwise a leading sticon code, or failing that a
     * leading anicon code, is replaced by "/" plus the emoticon label plus "/", and the rest of
     * the text is kept. Then the display mode picks the text; below Android 7 modes 0 and 1 prefix
     * "[sender] " because the title there is the app name.
     */
    private static String getDefaultNotificationMessage(Context context, TalkInfo talk, int displayMode, String sender) {
        String message = ChatRoomsManager.inst(context).getTalkSummeryMessage(context, talk, 0);
        if ((message == null) || (message.length() == 0)) {
            return null;
        }

        // convert to simple sticon name
        String sticon = talk.getSticon();

        String aniCon = talk.getAnicon();

        // Sticon takes precedence: the anicon code is only checked when the talk has no sticon.
        // E.g. sticon "ab" and message "abHi" gives "/label/Hi".
        if(sticon != null && sticon.length() > 0) {
            if (message.startsWith(sticon)) {
                message = "/" + context.getString(R.string.dontalk_emoticon) + "/" + message.substring(sticon.length());
            }
        }
        else if(aniCon != null && aniCon.length() > 0) {
            if (message.startsWith(aniCon)) {
                message = "/" + context.getString(R.string.dontalk_emoticon) + "/" + message.substring(aniCon.length());
            }
        }

        SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);

        int notifyPopupsMode = pref.getInt("PopupMessageDisplayMode", 0);

        String senderName = sender;

        if (sender == null) {
            UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, talk.getSender());

            if (userInfo != null) {
                senderName = userInfo.getUserName(context);
            }
        }

        String notifyMessage;

        // Unknown modes fall back to the full message, as in mode 0 on Android 7+.
        switch (displayMode) {
            case 0: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notifyMessage = "[" + senderName + "] " + message;
                }
                else {
                    notifyMessage = message;
                }
                break;
            }
            case 1: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notifyMessage = "[" + senderName + "] " + context.getString(R.string.dontalk_gcm_push_preview_off_message);
                }
                else {

                    notifyMessage = context.getString(R.string.dontalk_gcm_push_preview_off_message);
                }

                break;
            }
            case 2: {
                notifyMessage = context.getString(R.string.dontalk_gcm_push_preview_off_message);
                break;
            }

            default: {
                notifyMessage = message;
                break;
            }
        }

        Log.e(TAG, "setNotification(), message" + notifyMessage);

        return notifyMessage;
    }

    /**
     * Returns false when the user is not logged in, or when all of these hold: the keyguard is not
     * showing, the service is running, firstActivity passes, type is 1, and the open chat room
     * equals roomIdx, is not paused and the screen is on. Every other case allows the
     * notification.
     */
    public static boolean isAvailableNotification(Context context, String roomIdx, int type) {
        Log.e(TAG, "isAvailableNotification()");

        if (UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin) {
            return false;
        }

        ChatRoomsManager chatRoomsManager = ChatRoomsManager.inst(context);

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean isKeyguardShowing = myKM.inKeyguardRestrictedInputMode();

        // While the keyguard is showing the user cannot see an open room, so the notification is
        // always allowed.
        if (isKeyguardShowing) {
            Log.e(TAG, "isAvailableNotification(), isKeyguardShowing is " + isKeyguardShowing);

            return true;
        }


        Boolean isRunning = DontalkService.isServiceRunning(context);

        if (! isRunning) {

            Log.e(TAG, "isAvailableNotification(), isRunning is " + isRunning);

            return true;
        }

        // get top activity info
        if (!DontalkService.firstActivity(context)) {

            Log.e(TAG, "isAvailableNotification(), firstActivity is false");

            return true;
        }

        if (type != 1) {

            Log.e(TAG, "isAvailableNotification(), alarmType is " + type);

            return true;
        }

        // check open room notification
        Log.e(TAG, "isAvailableNotification(), current chat room is " + chatRoomsManager.curChatRoom);

        if (chatRoomsManager.curChatRoom != null) {
            Boolean available = false;

            available = chatRoomsManager.curChatRoom.getChatRoomIdx().equals(roomIdx);

            Log.e(TAG, "isAvailableNotification(), current chat room pause status is " + chatRoomsManager.curChatRoom.mPaused);

            // A room that is open, in the foreground and on a lit screen already shows the
            // message, so it gets no notification.
            if (available && !chatRoomsManager.curChatRoom.mPaused && pm.isScreenOn()) {
                return false;
            }
        }

        Log.e(TAG, "isAvailableNotification(), available is true");
        return true;
    }

    /**
     * The pause value means -10 for paused indefinitely, or a positive end time in minutes since
     * the epoch. E.g. 29000000 is 1,740,000,000,000 ms; while that exceeds the current time the
     * alarm is paused. Once it has passed, the value is reset to -1 and false is returned. Zero
     * and other negative values mean not paused.
     */
    public static boolean checkIsAlarmPaused(Context context) {
        if (context == null) {
            return false;
        }

        long alarmPausedTimeChecker = ManageSetting.inst().getAlarmPauseTimeMinute(context);

        if(alarmPausedTimeChecker == -10L ) { // always paused
            return true;
        }
        else if(alarmPausedTimeChecker > 0) { // pause timed
            final long minute_millis =  60 * 1000;

            long availableTime = (alarmPausedTimeChecker * minute_millis);

            long currentTime = System.currentTimeMillis();

            if (availableTime > currentTime) {
                return true;
            }

            // off alarm pause
            ManageSetting.inst().setAlarmPauseTimeMinute(context, -1L);
        }

        return false;
    }

    public static void setNotificationParam(Context context, String defaultSoundPath, Notification notification) {

        // sound
        Boolean useAlarmSound = ManageSetting.inst().getAlarmSound(context);
        Boolean useVibration = ManageSetting.inst().isVibrationEnable(context);

        // A "mute" path turns off both sound and vibration, whatever the individual settings are.
        if (useAlarmSound && !("mute".equals(defaultSoundPath))) {
            notification.sound = getNotificationSound(context, defaultSoundPath);
        }

        if (useVibration && !("mute".equals(defaultSoundPath))) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // LED setup runs here unconditionally, so every non-deletion notification gets it.
        notification.priority = Notification.PRIORITY_DEFAULT;

        setNotificationLed(notification);
    }

    /**
     * Red LED, on 300 ms and off 1000 ms. FLAG_SHOW_LIGHTS makes the platform use these values.
     */
    public static void setNotificationLed(Notification notification) {
        // Prepare Led Format.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.ledARGB = 0xffff0000;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    /**
     * Resolves a stored sound name to a URI. Names starting with "default_alarm_" are looked up in
     * the service's ringtone map; other names are matched against the salarmFiles names to pick
     * the raw resource at the same index in alarmFiles. When no match is found,
     * setDefaultSoundFile is called and the bundled a01_dontalk sound is used. A null path also
     * yields that bundled sound.
     */
    public static Uri getNotificationSound(Context context, String filePath) {

        Uri soundUri = null;

        int soundResId = 0;

        if (filePath != null) {
            Boolean isResourceSound = false;

            if (filePath.startsWith("default_alarm_")) {
                String name = filePath.substring(("default_alarm_").length());

                // The map can be null, in which case the name is treated as not found.
                if (DontalkService.mSystemRingToneUriHash != null) {
                    for (String tmpName : DontalkService.mSystemRingToneUriHash.keySet()) {
                        if ((name != null) && (name.equals(tmpName))) {
                            soundUri = DontalkService.mSystemRingToneUriHash.get(tmpName);
                            isResourceSound = true;
                            break;
                        }
                    }

                }

                if (!isResourceSound) {
                    AlarmSoundSelectActivity.setDefaultSoundFile(context);
                }
            } else {
                boolean isAlarmSound = false;

                // salarmFiles and alarmFiles are parallel arrays read by the same index i.
                for (int i = 0; i < AlarmSoundSelectActivity.salarmFiles.length; i++) {

                    if (filePath.equals(AlarmSoundSelectActivity.salarmFiles[i])) {
                        soundResId = AlarmSoundSelectActivity.alarmFiles[i];
                        isAlarmSound = true;
                        break;
                    }
                }

                if (!isAlarmSound) {
                    AlarmSoundSelectActivity.setDefaultSoundFile(context);
                }

            }
        }

        if (soundUri == null) {
            if (soundResId == 0) {
                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + "com.melrevik.dontalk2" + "/" + R.raw.a01_dontalk);
            } else {

                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + "com.melrevik.dontalk2" + "/" + soundResId);
            }
        }

        return soundUri;
    }

    /**
     * Broadcasts the badge update intent with the count. When the badge setting is off it sends 0,
     * which clears any badge already shown by a launcher that handles this action.
     */
    public static void updateIconBadge(Context context, int count) {

        int badgeCount = 0;

        if(ManageSetting.inst().isIconBadgeEnable(context)) {
            badgeCount = count;
        }

        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", badgeCount);
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", DontalkService.getLauncherClassName(context));
        context.sendBroadcast(badgeIntent);
    }

    /**
     * A null idx gives a random id from 4860000 to 4860999. Otherwise the id is 9870000 plus the
     * room idx, e.g. 3 gives 9870003 and 0 gives the shared 9870000. An idx above 2137613647 makes
     * the int sum wrap to a negative value.
     */
    public static int generateNotificationId(Integer chatRoomIdx) {
        if(chatRoomIdx == null) {
            return (int)(4860000 + (Math.random() * 1000));
        }

        int existingIdx = (9870000+chatRoomIdx);

        return existingIdx;
    }

    /**
     * Below Android 8, or with no default channel yet, alarms count as enabled; otherwise only a
     * channel the user has set to importance NONE disables them.
     */
    public static boolean isEnableDefaultAlarm(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = getDefaultChannelId(context);

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        // チャンネルが無い場合は true
        if (channel == null) {
            return true;
        }

        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns the default channel's sound URI as a string, or null below Android 8, when the
     * channel is missing, or when it has no sound.
     */
    public static String getDefaultAlarmSound(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getDefaultChannelId(context);

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            return null;
        }

        if (channel.getSound() != null) {
            return channel.getSound().toString();
        }

        return null;
    }

    /**
     * Every channel maps to summary id 0, the id cancelGroupNotification skips and cancels.
     */
    private static int getGroupNotiId(String channelId) {
        return 0;
    }

    /**
     * Appends the stored version, e.g. "default_channel_0" at first and "default_channel_1" after
     * one sound change.
     */
    private static String getChannelId(Context context, String prefix) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NOTIFICATION_CHANNEL_NAME, Context.MODE_PRIVATE);
        long version = pref.getLong(PREFERENCE_NOTIFICATION_CHANNEL_VERSION_KEY, 0);

        return  prefix + "_" + String.valueOf(version);
    }

    public static String getDefaultChannelId(Context context) {
        return getChannelId(context, NOTIFICATION_CHANNEL_ID_DEFAULT);
    }

    /**
     * A channel's sound cannot be changed once it is created, so this method moves to a new
     * channel instead. The old channel is read under the current id first, because bumping the
     * version changes what getDefaultChannelId returns. Then every channel of the app is deleted,
     * not only the default one. Finally the default is recreated under the new id, either as a
     * copy of the old channel with the new sound or as a fresh HIGH channel.
     */
    public static void setDefaultAlarmSound(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (uri == null) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel oldChannel = notificationManager.getNotificationChannel(getDefaultChannelId(context));

        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NOTIFICATION_CHANNEL_NAME, Context.MODE_PRIVATE);
        long version = pref.getLong(PREFERENCE_NOTIFICATION_CHANNEL_VERSION_KEY, 0);
        version++;
        pref.edit().putLong(PREFERENCE_NOTIFICATION_CHANNEL_VERSION_KEY, version).commit();


        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for (NotificationChannel channel : channels) {
            notificationManager.deleteNotificationChannel(channel.getId());
        }

        if (oldChannel != null) {
            NotificationChannel newChannel = copyNotificationChannel(oldChannel, getDefaultChannelId(context));
            newChannel.setSound(uri, null);
            notificationManager.createNotificationChannel(newChannel);
            return;
        }

        String name = context.getString(R.string.notification_channel_alarm);
        String description = context.getString(R.string.notification_channel_default_description);
        setNotificationChannel(context, getDefaultChannelId(context), name, description, true, uri, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Copies name, importance, lights, light color, vibration and group. The importance read from
     * an existing channel includes any change the user made, so that choice carries over. A null
     * input returns null.
     */
    static NotificationChannel copyNotificationChannel(NotificationChannel old, String newChannelId) {
        if (old == null) {
            return null;
        }

        NotificationChannel newChannel = new NotificationChannel(newChannelId, old.getName(), old.getImportance());

        newChannel.enableLights(old.shouldShowLights());
        newChannel.setLightColor(old.getLightColor());
        newChannel.enableVibration(old.shouldVibrate());
        newChannel.setSound(old.getSound(), null);
        newChannel.setGroup(old.getGroup());

        return newChannel;
    }
}

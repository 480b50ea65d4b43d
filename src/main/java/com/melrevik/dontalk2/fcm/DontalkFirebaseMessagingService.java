/*
 * Receives chat data pushes, turns their string payload into a normalized map, shows a chat
 * notification from it right away and passes the same map to a background job. onMessageReceived
 * copies the payload into Intent extras. sendNotification runs gcmPushMessageParser on those
 * extras, then calls showNotification and scheduleJob with the result. gcmPushMessageParser splits
 * a bracketed sender prefix off the message text, reads the room, talk and sender indexes by
 * position from the JSON list under "loc", and copies the other fields. gcmPushMessageToTalkInfo
 * maps the parsed keys onto a TalkInfo. The key constants are shared with MyFirebaseJobService,
 * which reads the same map back from the job extras.
 */
package com.melrevik.dontalk2.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.service.DontalkService;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DontalkFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "DontalkFirebaseMessagingService";

    /**
     * Names of the keys read from the push payload and written into the parsed map;
     * GCM_PUSH_SOUND_MUTE and DELETE_CHAT_NOTIFICATION are compared against values instead.
     * GCM_PUSH_SENDER_NAME is only read from the payload, while GCM_PUSH_SENDER and
     * GCM_PUSH_ALARM_TYPE are only produced by the parser.
     */
    public static final String GCM_PUSH_MESSAGE = "message";
    public static final String GCM_PUSH_ROOM_INDEX = "roomidx";
    public static final String GCM_PUSH_TALK_INDEX = "talkIdx";
    public static final String GCM_PUSH_USERS = "users";
    public static final String GCM_PUSH_SENDER = "sender";
    public static final String GCM_PUSH_SENDER_NAME = "sendername";
    public static final String GCM_PUSH_SOUND = "sound";
    public static final String GCM_PUSH_SOUND_MUTE = "mute";
    public static final String GCM_PUSH_SENDER_INDEX = "senderIdx";
    public static final String GCM_PUSH_LISTENER = "listener";
    public static final String GCM_PUSH_TYPE = "type";
    public static final String GCM_PUSH_DELETE_INDEX = "delidx";
    public static final String GCM_PUSH_CONTRACT_TEXT  = "contractText";
    public static final String GCM_PUSH_SENDER_TEXT = "senderText";
    public static final String GCM_PUSH_PUNG = "pung";
    public static final String GCM_PUSH_MOIM = "moim";
    public static final String GCM_PUSH_COMMON = "common";
    public static final String GCM_PUSH_DELETED = "del";
    public static final String GCM_PUSH_STICON = "sticon";
    public static final String GCM_PUSH_ANICON = "anicon";
    public static final String GCM_PUSH_EMOTICONID = "emoticonId";
    public static final String GCM_PUSH_CONTRACT_ICON_URL = "contractIconUrl";
    public static final String GCM_PUSH_TIME_CAPSULE = "timeCapsule";
    public static final String GCM_PUSH_LIST_OF_CONTENT = "loc";
    public static final String GCM_PUSH_NOTI = "noti";
    public static final String GCM_PUSH_CALENDER = "calendar";
    public static final String GCM_PUSH_ALARM_TYPE = "alarmType";
    public static final String DELETE_CHAT_NOTIFICATION = "1";

    /**
     * Shared by every parse call; mType tells Gson to build the "loc" payload as a List<String>.
     */
    static Gson mGson = new Gson();
    static Type mType = new TypeToken<List<String>>() {}.getType();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        //Displaying data in log
        Log.d(TAG, "=========== onMessageReceived!");

        // A null data map leaves nothing to parse, so no notification is shown and no job is
        // scheduled.
        Map<String, String> data = message.getData();
        if(data == null) {
            return;
        }

        // gcmPushMessageParser reads its input from an Intent's extras, so the payload is copied
        // there key by key; this intent is only a carrier and is not started.
        Intent intent = new Intent();
        for (String key : data.keySet()) {
            intent.putExtra(key, data.get(key));
        }
        sendNotification(this, intent);
    }

    /**
     * Passes the parsed map to MyFirebaseJobService through the job extras, as a Serializable
     * HashMap under FCM_PUSH_MESSAGE, which is the key the job reads back. The tag is the current
     * time in milliseconds, so pushes that arrive in different milliseconds become separate jobs.
     */
    private void scheduleJob(HashMap<String, String> map) {
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putSerializable(MyFirebaseJobService.FCM_PUSH_MESSAGE, map);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyFirebaseJobService.class)
                .setTag(String.valueOf(System.currentTimeMillis()))
                .setExtras(myExtrasBundle)
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Parses the extras once and feeds the same map first to the immediate notification check and
     * then to the background sync job. The parser never returns null, so an empty payload still
     * yields an empty map and still schedules a job.
     */
    void sendNotification(Context context, Intent aIntent) {
        final Intent intent = aIntent;
        Bundle aData = intent.getExtras();
        Log.e(TAG, "onmessage(), "+ aData);

        Intent send = new Intent(context, DontalkService.class);
        if (aData != null) {
            send.putExtras(aData);
        }

        final HashMap<String, String> map = DontalkFirebaseMessagingService.gcmPushMessageParser(context, aIntent);
        showNotification(map);
        scheduleJob(map);
    }

    /**
     * Decides from the parsed map whether to show a notification now; when the push turns
     * notifications off for a room, it may instead clear that room's unread count.
     */
    private void showNotification(final HashMap<String, String> map) {
        final Context context = this;
        if(map == null) {
            return;
        }

        // A room index of "0" stops all handling here, while a missing index (null) passes this
        // check.
        final String roomIdx = map.get(DontalkFirebaseMessagingService.GCM_PUSH_ROOM_INDEX);
        if("0".equals(roomIdx)) {
            return;
        }

        final String talkIdx = map.get(DontalkFirebaseMessagingService.GCM_PUSH_TALK_INDEX);
        final String senderName = map.get(DontalkFirebaseMessagingService.GCM_PUSH_SENDER);
        final String senderIdx = map.get(DontalkFirebaseMessagingService.GCM_PUSH_SENDER_INDEX);
        final String deleted = map.get(DontalkFirebaseMessagingService.GCM_PUSH_DELETED);
        // The parser sets alarm type "1" for messages starting with '[' and "0" for other
        // non-empty messages, and leaves the key out when there is no message, which becomes 0
        // here.
        int alarmType = (map.get(DontalkFirebaseMessagingService.GCM_PUSH_ALARM_TYPE) != null)
                ? Integer.valueOf(map.get(DontalkFirebaseMessagingService.GCM_PUSH_ALARM_TYPE))
                : 0;

        if(!MyNotificationManager.isAvailableNotification(context, roomIdx, alarmType)) {
            return;
        }

        TalkInfo tempTalk = ChatRoomsManager.inst(context).loadLastChatSync(context, roomIdx);
        // A missing "noti" value counts as notifications on.
        final boolean notiOn = (map.get(DontalkFirebaseMessagingService.GCM_PUSH_NOTI) != null) ? Global.Boolean(map.get(DontalkFirebaseMessagingService.GCM_PUSH_NOTI)) : true;
        // A notification is shown when nothing is stored for the room, when the pushed talk index
        // is newer than the last stored chat, or when del is "1". Example: stored 41 and pushed 42
        // shows; stored 42 and pushed 42 with del "0" does not.
        boolean showNoti = (tempTalk == null || tempTalk.getIdx() < Global.Long(talkIdx) || (deleted != null && deleted.equals(DELETE_CHAT_NOTIFICATION)));

        if(showNoti) {
            // The TalkInfo comes from the push, not from storage; the notification is requested
            // only inside the callback, after the room info loads successfully and is non-null.
            final TalkInfo talk = DontalkFirebaseMessagingService.gcmPushMessageToTalkInfo(map);
            talk.setNotiOn(notiOn);
            ChatRoomsManager.inst(context).getRoomInfo(context, roomIdx, new ChatRoomsManager.OnRoomInfoLoadListener() {
                @Override
                public void onRoomInfoLoaded(RoomInfo roomInfo, boolean result) {
                if (result && roomInfo != null) {
                   MyNotificationManager.reqNoitification(context, roomInfo, talk, senderName, false);
                }
                }
             });
        }

        // Independent of the branch above. A push with noti off, type "roomInfo" and a talkIdx at
        // or past the stored last chat (stored 42, talkIdx 42 qualifies) clears the room's unread
        // count, refreshes the badge and broadcasts a chat-receive event, but only when the count
        // is above zero. The literals "type" and "talkIdx" are the same keys as GCM_PUSH_TYPE and
        // GCM_PUSH_TALK_INDEX.
        if(!notiOn && tempTalk != null && map.get("type") != null && map.get("type").toString().length() > 0) {
            if("roomInfo".equals(map.get("type").toString())) {
                if(map.get("talkIdx") != null && map.get("talkIdx").toString().length() > 0 && tempTalk.getIdx() <= Global.Long(map.get("talkIdx").toString())) {
                    RoomInfo roomInfo = ChatRoomsManager.inst(context).getRoomInfo(roomIdx);
                    if (roomInfo != null && roomInfo.getUnReadCount() > 0) {
                        ChatRoomsManager.inst(context).setUnreadCount(context, roomInfo, 0);
                        ChatRoomsManager.inst(context).updateUnreadCountBadge(context);
                        DontalkService.sendBroadcastChatReceive(context);
                    }
                }
            }
        }
    }

    /**
     * Builds a TalkInfo from a map produced by gcmPushMessageParser; a null map gives an empty
     * TalkInfo. Each field is set only when its value is present and non-empty, so absent keys
     * keep TalkInfo's defaults. talkIdx and delidx go through Global.Long and pung through
     * Global.Int. The sender index, not the name, goes to setSender. Sender name, sound, del,
     * noti, alarm type, moim, common and calendar are not copied.
     */
    public static TalkInfo gcmPushMessageToTalkInfo(HashMap<String, String> map) {
        TalkInfo talk = new TalkInfo();
        if (map == null) {
            return talk;
        }

        if (map.get("message") != null && map.get("message").toString().length() > 0) {
            talk.setMessage(map.get("message").toString());
        }

        if (map.get("roomidx") != null && map.get("roomidx").toString().length() > 0) {
            talk.setRoomIdx(map.get("roomidx").toString());
        }

        if (map.get("talkIdx") != null && map.get("talkIdx").toString().length() > 0) {
            talk.setIdx(Global.Long(map.get("talkIdx").toString()));
        }

        if (map.get("senderIdx") != null && map.get("senderIdx").toString().length() > 0) {
            talk.setSender(map.get("senderIdx").toString());
        }

        if (map.get("sticon") != null && map.get("sticon").toString().length() > 0) {
            talk.setSticon(map.get("sticon").toString());
        }

        if (map.get("anicon") != null && map.get("anicon").toString().length() > 0) {
            talk.setAnicon(map.get("anicon").toString());
        }

        if (map.get("emoticonId") != null && map.get("emoticonId").toString().length() > 0) {
            talk.setEmoticonId(map.get("emoticonId").toString());
        }

        if (map.get("contractIconUrl") != null && map.get("contractIconUrl").toString().length() > 0) {
            talk.setContractIconUrl(map.get("contractIconUrl").toString());
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_TIME_CAPSULE) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_TIME_CAPSULE).toString().length() > 0) {
            talk.setTimeCapsule(map.get(DontalkFirebaseMessagingService.GCM_PUSH_TIME_CAPSULE).toString(), false);
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_TYPE) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_TYPE).toString().length() > 0) {
            talk.setType(map.get(DontalkFirebaseMessagingService.GCM_PUSH_TYPE).toString());
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_DELETE_INDEX) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_DELETE_INDEX).toString().length() > 0) {
            talk.setDelIdx(Global.Long(map.get(DontalkFirebaseMessagingService.GCM_PUSH_DELETE_INDEX).toString()));
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_PUNG) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_PUNG).toString().length() > 0) {
            talk.setPung(Global.Int(map.get(DontalkFirebaseMessagingService.GCM_PUSH_PUNG).toString()));
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_CONTRACT_TEXT) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_CONTRACT_TEXT).toString().length() > 0) {
            talk.setContractText(map.get(DontalkFirebaseMessagingService.GCM_PUSH_CONTRACT_TEXT).toString());
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_SENDER_TEXT) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_SENDER_TEXT).toString().length() > 0) {
            talk.setSenderText(map.get(DontalkFirebaseMessagingService.GCM_PUSH_SENDER_TEXT).toString());
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_LISTENER) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_LISTENER).toString().length() > 0) {
            talk.setListener(map.get(DontalkFirebaseMessagingService.GCM_PUSH_LISTENER).toString());
        }

        if (map.get(DontalkFirebaseMessagingService.GCM_PUSH_USERS) != null && map.get(DontalkFirebaseMessagingService.GCM_PUSH_USERS).toString().length() > 0) {
            talk.setUsers(map.get(DontalkFirebaseMessagingService.GCM_PUSH_USERS).toString());
        }

        return talk;
    }

    /**
     * Turns the raw extras into a map of strings and never returns null: with no intent or no
     * extras it returns an empty map. Values are read with Bundle.get and toString, so extras that
     * are not strings are stringified.
     */
    @SuppressWarnings({ "deprecation", "null" })
    public static HashMap<String, String> gcmPushMessageParser(Context context, Intent data)
    {
        HashMap<String, String> retData = new HashMap<>();
        if(data == null || data.getExtras() == null) {
            return retData;
        }

        Bundle aData = data.getExtras();
        if(aData.get(GCM_PUSH_MESSAGE) != null && aData.get(GCM_PUSH_MESSAGE).toString().length() != 0) {
            String message = aData.get(GCM_PUSH_MESSAGE).toString();
            // A message starting with '[' carries a bracketed sender prefix and is marked alarm
            // type "1". Any other non-empty message is marked "0", and its text is not put into
            // the map.
            if (message.charAt(0) == '[') {
            retData.put(GCM_PUSH_ALARM_TYPE, "1");
                String userName = aData.getString(GCM_PUSH_SENDER_NAME);
                // When the sendername extra matches the text right after '[', the prefix is cut by
                // length. For sendername "Kim" and message "[Kim]hello", substring(3 + 2) yields
                // "hello". The cut expects the character right after the name to be the closing
                // bracket.
                if (userName != null && message.substring(1).startsWith(userName)) {
                    retData.put(GCM_PUSH_SENDER, userName);
                    retData.put(GCM_PUSH_MESSAGE, message.substring((userName.length() + 2)));
                } else {
                    // Without a matching name, the sender is whatever sits before the first ']'
                    // found from index 1 on: "[Lee]hi" gives nickEnd 4, sender "Lee" and message
                    // "hi". With no ']' at all, neither message nor sender is stored.
                    int nickEnd = 0;
                    for (int i = 1; i < message.length(); ++i) {
                        if (message.charAt(i) == ']') {
                            nickEnd = i;
                            break;
                        }
                    }

                    if(nickEnd > 0) {
                        String sender = message.substring(1, nickEnd);
                        String content = message.substring(nickEnd + 1);

                        Log.e(TAG, "gcmPushMessageParser(), message is " + message);
                        Log.e(TAG, "gcmPushMessageParser(), sender is " + sender);
                        retData.put(GCM_PUSH_MESSAGE, content);
                        retData.put(GCM_PUSH_SENDER, sender);
                    }
                }
            }else{
            retData.put(GCM_PUSH_ALARM_TYPE, "0");
            }
        }

        if( aData.get(GCM_PUSH_SOUND) != null )	{
            retData.put(GCM_PUSH_SOUND, aData.get(GCM_PUSH_SOUND).toString());
        }

        // Unless the payload asked for "mute", a non-empty sound file from the user's settings
        // replaces the payload's sound; if the setting is empty, the payload value, if any, stays.
        if (!GCM_PUSH_SOUND_MUTE.equals(retData.get(GCM_PUSH_SOUND))) {
            String pushSound = ManageSetting.inst().getSoundFile(context);
            if (pushSound != null && pushSound.length() > 0) {
                retData.put(GCM_PUSH_SOUND, pushSound);
            }
        }

        // del is always present in the result, defaulting to "0", and the notification and job
        // code compare it against "1".
        if( aData.get(GCM_PUSH_DELETED) != null ) {
            retData.put(GCM_PUSH_DELETED, aData.get(GCM_PUSH_DELETED).toString());
        } else {
            retData.put(GCM_PUSH_DELETED, "0");
        }

        if( aData.get(GCM_PUSH_STICON) != null && aData.get(GCM_PUSH_STICON).toString().length() > 0 )	{
            retData.put(GCM_PUSH_STICON, aData.get(GCM_PUSH_STICON).toString());
        }

        if( aData.get(GCM_PUSH_ANICON) != null && aData.get(GCM_PUSH_ANICON).toString().length() > 0 )	{
            retData.put(GCM_PUSH_ANICON, aData.get(GCM_PUSH_ANICON).toString());
        }

        if( aData.get(GCM_PUSH_EMOTICONID) != null && aData.get(GCM_PUSH_EMOTICONID).toString().length() > 0 )	{
            retData.put(GCM_PUSH_EMOTICONID, aData.get(GCM_PUSH_EMOTICONID).toString());
        }

        if( aData.get(GCM_PUSH_CONTRACT_ICON_URL) != null && aData.get(GCM_PUSH_CONTRACT_ICON_URL).toString().length() > 0 )	{
            retData.put(GCM_PUSH_CONTRACT_ICON_URL, aData.get(GCM_PUSH_CONTRACT_ICON_URL).toString());
        }

        if( aData.get(GCM_PUSH_TIME_CAPSULE) != null && aData.get(GCM_PUSH_TIME_CAPSULE).toString().length() > 0 )	{
            retData.put(GCM_PUSH_TIME_CAPSULE, aData.get(GCM_PUSH_TIME_CAPSULE).toString());
        }

        // loc is a JSON array of strings read by position: index 1 is the room index, 2 the talk
        // index and 3 the sender index; other positions are ignored. Example: ["a","12","345","7"]
        // gives roomidx "12", talkIdx "345" and senderIdx "7".
        if( aData.get(GCM_PUSH_LIST_OF_CONTENT) != null)	{
            String aLoc = aData.get(GCM_PUSH_LIST_OF_CONTENT).toString();
            if(aLoc.length() > 0) {
                List<String> myList = mGson.fromJson(aLoc, mType);
                // A null list returns at once, so noti, type, delidx and all later fields are not
                // copied for that push. Malformed JSON makes Gson throw, and nothing here catches
                // it.
                if(myList == null) {
                    return retData;
                }

            for( int i = 0; i < myList.size(); ++i ) {
                switch(i) {
                case 1:
                            retData.put(GCM_PUSH_ROOM_INDEX, myList.get(i));
                    break;
                case 2:
                            retData.put(GCM_PUSH_TALK_INDEX, myList.get(i));
                    break;
                case 3:
                            retData.put(GCM_PUSH_SENDER_INDEX, myList.get(i));
                    break;
                    default:
                        break;
                }
            }
        }
        }

        if( aData.get(GCM_PUSH_NOTI) != null && aData.get(GCM_PUSH_NOTI).toString().length() > 0 )	{
            retData.put(GCM_PUSH_NOTI, aData.get(GCM_PUSH_NOTI).toString());
        }

        if( aData.get(GCM_PUSH_TYPE) != null && aData.get(GCM_PUSH_TYPE).toString().length() > 0 )	{
            retData.put(GCM_PUSH_TYPE, aData.get(GCM_PUSH_TYPE).toString());
        }

        if( aData.get(GCM_PUSH_DELETE_INDEX) != null && aData.get(GCM_PUSH_DELETE_INDEX).toString().length() > 0 )	{
            retData.put(GCM_PUSH_DELETE_INDEX, aData.get(GCM_PUSH_DELETE_INDEX).toString());
        }

        if( aData.get(GCM_PUSH_PUNG) != null && aData.get(GCM_PUSH_PUNG).toString().length() > 0 )	{
            retData.put(GCM_PUSH_PUNG, aData.get(GCM_PUSH_PUNG).toString());
        }

        if( aData.get(GCM_PUSH_CONTRACT_TEXT) != null && aData.get(GCM_PUSH_CONTRACT_TEXT).toString().length() > 0 )	{
            retData.put(GCM_PUSH_CONTRACT_TEXT, aData.get(GCM_PUSH_CONTRACT_TEXT).toString());
        }

        if( aData.get(GCM_PUSH_SENDER_TEXT) != null && aData.get(GCM_PUSH_SENDER_TEXT).toString().length() > 0 )	{
            retData.put(GCM_PUSH_SENDER_TEXT, aData.get(GCM_PUSH_SENDER_TEXT).toString());
        }

        if( aData.get(GCM_PUSH_LISTENER) != null && aData.get(GCM_PUSH_LISTENER).toString().length() > 0 )	{
            retData.put(GCM_PUSH_LISTENER, aData.get(GCM_PUSH_LISTENER).toString());
        }

        if( aData.get(GCM_PUSH_USERS) != null && aData.get(GCM_PUSH_USERS).toString().length() > 0 )	{
            retData.put(GCM_PUSH_USERS, aData.get(GCM_PUSH_USERS).toString());
        }

        // Unlike the fields above, moim, common and calendar are copied even when empty, as long
        // as the key is present.
        if( aData.get(GCM_PUSH_MOIM) != null ) {
            retData.put(GCM_PUSH_MOIM, aData.get(GCM_PUSH_MOIM).toString());
        }

        if( aData.get(GCM_PUSH_COMMON) != null ) {
            retData.put(GCM_PUSH_COMMON, aData.get(GCM_PUSH_COMMON).toString());
        }

        if( aData.get(GCM_PUSH_CALENDER) != null ) {
            retData.put(GCM_PUSH_CALENDER, aData.get(GCM_PUSH_CALENDER).toString());
        }

        return retData;
    }
}

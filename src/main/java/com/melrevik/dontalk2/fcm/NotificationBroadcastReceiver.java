/*
 * Sends a text reply typed straight into a chat message notification. getReplyMessageIntent builds
 * the explicit intent, with the notification id and room index as extras. onReceive acts only on
 * REPLY_ACTION and reads the RemoteInput text. It then cancels the room's notification, builds a
 * text TalkInfo sent by the current user, and hands it to ChatRoomsManager.
 */
package com.melrevik.dontalk2.fcm;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.userobject.UserInfoManager;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * onReceive ignores any broadcast whose action differs from this string, so the reply intent
     * must carry it.
     */
    public static String REPLY_ACTION = "com.melrevik.dontalk2.REPLY_ACTION";
    /**
     * The notification's RemoteInput must use this same result key, because getReplyMessage reads
     * the typed text under it.
     */
    public static String KEY_REPLY_MESSAGE = "key_reply_message";

    private static String KEY_NOTIFICATION_ID = "key_noticiation_id";
    private static String KEY_ROOM_IDX = "room_idx";

    /**
     * The intent is explicit to this receiver class, and the room index extra is the only value
     * onReceive uses to pick the chat room.
     */
    public static Intent getReplyMessageIntent(Context context, int notificationID, String roomIdx) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(REPLY_ACTION);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationID);
        intent.putExtra(KEY_ROOM_IDX, roomIdx);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(REPLY_ACTION.equals(intent.getAction())) {
            CharSequence message = NotificationBroadcastReceiver.getReplyMessage(intent);
            // Without RemoteInput results, or with no text under the key, nothing is cancelled or
            // sent.
            if(message == null) {
                return;
            }

            String roomIdx = intent.getStringExtra(KEY_ROOM_IDX);
            intent.getIntExtra(KEY_NOTIFICATION_ID, 1);
            // The notification is cancelled by room index, not by notification id.
            MyNotificationManager.cancelMessageNotification(context, roomIdx);

            TalkInfo talkinfo = new TalkInfo();

            talkinfo.setMessage(message.toString());
            talkinfo.setRoomIdx(roomIdx);
            talkinfo.setSender(UserInfoManager.inst().getMyUserIdx());
            talkinfo.setType("text");
            talkinfo.setCkey(ChatRoomsManager.ckeyForChat());

            // The room's unread count is cleared first. The talk is then added to the room's
            // sending chats before sendPostMessage sends it.
            ChatRoomsManager.inst(context).setUnreadCount(context, ChatRoomsManager.inst(context).getRoomInfo(roomIdx), 0);
            ChatRoomsManager.inst(context).getChatInfo(roomIdx).addSendingChat(context, talkinfo);
            ChatRoomsManager.inst(context).sendPostMessage(context, roomIdx, talkinfo);
        }
    }

    /**
     * Returns null when the intent holds no RemoteInput results bundle; otherwise returns whatever
     * is stored under KEY_REPLY_MESSAGE, possibly null.
     */
    public static CharSequence getReplyMessage(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(KEY_REPLY_MESSAGE);
        }
        return null;
    }
}

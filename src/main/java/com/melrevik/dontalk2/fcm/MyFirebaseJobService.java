/*
 * Runs in the background for each push that DontalkFirebaseMessagingService schedules, and brings
 * the stored chats of the pushed room up to date. onStartJob reads the parsed push map from the
 * job extras and repeats the room and notification checks. It then loads the newest stored chat;
 * if the push is newer or marks a deletion, getChatMessage compares the room's last indexes and
 * calls reqGetRoomChat when they lag. The work continues in callbacks, so onStartJob returns true
 * and each later path ends by posting jobFinished through mHandler.
 */
package com.melrevik.dontalk2.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.LastIndexInfo;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFirebaseJobService extends JobService {
    private static final String TAG = "MyFirebaseJobService";
    public static final String FCM_PUSH_MESSAGE = "fcm_push_message";
    /**
     * Created in onStartJob, on that call's thread and before any async work, so callJobFinish can
     * post jobFinished back to it; callJobFinish does nothing while it is null.
     */
    Handler mHandler;

    @Override
    public boolean onStartJob(final JobParameters job) {
        // Returning false tells the dispatcher that no work is pending, so the job ends at once
        // without jobFinished.
        if (job == null || job.getExtras() == null) {
            return false;
        }

        if (UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin) {
            return false;
        }

        // Reads back the HashMap that scheduleJob stored under FCM_PUSH_MESSAGE.
        final HashMap<String, String> map = (HashMap<String, String>)job.getExtras().getSerializable(FCM_PUSH_MESSAGE);
        if(map == null) {
            return false;
        }

        final String roomIdx = map.get(DontalkFirebaseMessagingService.GCM_PUSH_ROOM_INDEX);
        if("0".equals(roomIdx)) {
            return false;
        }

        final String talkIdx = map.get(DontalkFirebaseMessagingService.GCM_PUSH_TALK_INDEX);
        final String deleted = map.get(DontalkFirebaseMessagingService.GCM_PUSH_DELETED);
        int alarmType = (map.get(DontalkFirebaseMessagingService.GCM_PUSH_ALARM_TYPE) != null)
                ? Integer.valueOf(map.get(DontalkFirebaseMessagingService.GCM_PUSH_ALARM_TYPE))
                : 0;

        // This is the same isAvailableNotification check as showNotification, so a push that would
        // not be notified is not synced here either.
        if(!MyNotificationManager.isAvailableNotification(this, roomIdx, alarmType)) {
            return false;
        }

        mHandler = new Handler();

        ChatRoomsManager.inst(this).loadLastChat(this, roomIdx, new ChatRoomsManager.OnChatsLoadListener() {
            @Override
            public void onChatsLoaded(ArrayList<TalkInfo> talks, boolean result) {
                TalkInfo tempTalk = null;

                // Keeps the talk with the highest index among those loaded, so the list order does
                // not matter.
                for (TalkInfo talk : talks) {
                    if (tempTalk == null) {
                        tempTalk = talk;
                    } else if (tempTalk.getIdx() < talk.getIdx()) {
                        tempTalk = talk;
                    }
                }

                // 현재 들어온 메시지가 테이블에 들어가 있지 않음. 테이블에 들어가지 않으면 만들수 없으니까 reqGetRoomChat처리함.
                // last sequence가 지금 들어온 number보다 작음.
                if (tempTalk != null) {
                    // Example: newest stored 41 and push 42 fetches; stored 42 and push 42 fetches
                    // only when del is "1", otherwise the job finishes.
                    if (tempTalk.getIdx() < Global.Long(talkIdx)) {
                        getChatMessage(MyFirebaseJobService.this, roomIdx, Global.Long(talkIdx), job);
                    } else {
                        if (deleted != null && deleted.equals("1")) {
                            getChatMessage(MyFirebaseJobService.this, roomIdx, Global.Long(talkIdx), job);
                        } else {
                            Log.e(TAG, "onStartCommand(), message already received. do not push notification");
                            callJobFinish(job, false);
                        }
                    }
                } else {
                    getChatMessage(MyFirebaseJobService.this, roomIdx, Global.Long(talkIdx), job);
                }
            }
        });
        return true;
    }

    /**
     * Runs jobFinished on mHandler's thread; every call site passes false for reschedule, so a
     * failed sync is not retried.
     */
    private void callJobFinish(final JobParameters job, final boolean needsReschedule) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    jobFinished(job, needsReschedule);
                }
            });
        }
    }

    /**
     * Loads the room info, then requests the room's chats when the stored indexes lag in any of
     * four ways: the last requested index is behind the last index, the room's last chat or last
     * deleted chat index is ahead of the stored one, or the stored last index is behind the pushed
     * one. Every path, including failed loads, ends in callJobFinish.
     */
    public void getChatMessage(final Context context, final String roomIdx, final long pushMessageIdx, final JobParameters job) {
        Log.e(TAG, "getChatMessage(), roomIdx " + roomIdx);
        ChatRoomsManager.inst(context).getRoomInfo(context, roomIdx, new ChatRoomsManager.OnRoomInfoLoadListener() {
            @Override
            public void onRoomInfoLoaded(RoomInfo roomInfo, boolean result) {
            if (result) {
               if (roomInfo == null) {
                   callJobFinish(job, false);
                       return;
                   }
                LastIndexInfo lastIndexInfo = ChatRoomsManager.inst(context).getLastIndexInfo(roomIdx);
                if(lastIndexInfo == null) {
                    callJobFinish(job, false);
                    return;
                }

                    // Example: stored last index 40 and a push for 42 meet the last condition,
                    // which triggers the request even when the other three are false.
                    if (lastIndexInfo.getLastReqIdx() < lastIndexInfo.getLastIdx() ||
                        Global.Long(roomInfo.getLastChatIdx()) > lastIndexInfo.getLastIdx() ||
                        Global.Long(roomInfo.getLastDelChatIdx()) > lastIndexInfo.getLastDIdx() ||
                        lastIndexInfo.getLastIdx() < pushMessageIdx) {
                    ChatRoomsManager.inst(context).reqGetRoomChat(context, roomIdx, lastIndexInfo, true, true, new ChatRoomsManager.OnChatsLoadListener2() {
                        @Override
                        public void onChatsLoaded(ArrayList<TalkInfo> receivedChatList, ArrayList<TalkInfo> deletedChatList, boolean result) {
                                if(result) {
                                    // After a successful request the index info is read again and
                                    // saved with its last indexes and zero for the two other
                                    // values; a broadcast of the received-chat action follows.
                                    LastIndexInfo lastIndexInfo = ChatRoomsManager.inst(context).getLastIndexInfo(roomIdx);
                                    if(lastIndexInfo != null) {
                                        ChatRoomsManager.inst(context).updateLastIndexInfo(context, roomIdx, lastIndexInfo.getLastIdx(), 0, lastIndexInfo.getLastDIdx(), 0);
                                    }

                                    Intent intent = new Intent();
                                    intent.setAction(DontalkService.DONTALK_INTENT_FROM_DONTALKSERVICE_RECEIVED_CHAT);
                                    context.sendBroadcast(intent);
                                }

                                callJobFinish(job, false);
                            }
                    });
                } else {
                        ChatRoomsManager.inst(context).updateLastIndexInfo(context, roomInfo.getRoomIdx(), lastIndexInfo.getLastIdx(), 0, lastIndexInfo.getLastDIdx(), 0);
                        callJobFinish(job, false);
                }
                } else {
                    callJobFinish(job, false);
                }
            }
        });
    }

    /**
     * Returning false means a job stopped early is dropped rather than rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        //Called if the job must be stopped before jobFinished() has been called.
        return false;
    }
}

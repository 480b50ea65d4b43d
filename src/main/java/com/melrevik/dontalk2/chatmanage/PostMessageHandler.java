/*
 * Tracks chat messages that are being published, per room, and publishes them through one reused
 * PostMessage client per identifier. send and resend post tasks to the CustomHandler. Each task
 * gets or creates a client, records the talk in sendTalksMap under its room index, and publishes
 * it. The client's onPublished callback removes the talk and reports success or failure to
 * ChatRoomsManager and the talk's observers through postToMain. A Timer, started when the first
 * talk is recorded, queues checkTimeout every RESEND_CHECK_TIME_PERIOD; pending talks older than
 * RESEND_TIME_OUT_LIMITE are failed and removed, and the timer is cancelled once sendTalksMap is
 * empty.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;

import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.tools.CustomHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PostMessageHandler {
    static public String DONTALK_INTENT_FROM_POSTSENDMANAGER_UPDATE_CHAT = "com.melrevik.dontalk2.chatmanage.intent.update.chat";

    final static public String TAG = "PostMessageHandler";
    static public int SEND_TIME_OUT_LIMITE = 60 * 1000;                // 단위 : milisecond.    60 sec.
    /**
     * Used by checkTimeout with a strict greater-than test: a talk stamped at 1,000,000 ms fails
     * on the first check after 1,300,000 ms, not at exactly 1,300,000.
     */
    static public int RESEND_TIME_OUT_LIMITE = 5 * 60 * 1000;           // 단위 : milisecond.   5 min.
    /**
     * Timer period; because the initial delay is 0, the first check runs as soon as the timer is
     * created.
     */
    static public int RESEND_CHECK_TIME_PERIOD = 10 * 1000;          // 단위 : milisecond.    10 sec.
    /**
     * Null whenever no check timer is running; remove cancels and clears it, and the next add
     * creates a new one.
     */
    Timer timeout = null;
    /**
     * pubQos and keepAliveInterval are passed unchanged to every PostMessage created in
     * getPostMessageClient.
     */
    int pubQos = 1;
    int keepAliveInterval = 60;
    CustomHandler handler = null;

    /**
     * add creates a list only together with its first talk, and remove deletes a list once it is
     * empty, so lists left here by these two methods are never empty.
     */
    HashMap<String, ArrayList<TalkInfo>> sendTalksMap = new HashMap<String, ArrayList<TalkInfo>>();            // roomIdx별 talk정보를 관리하기 위한 map
    /**
     * The key is whatever identifier the caller passes: send uses uId, while resend and clear use
     * the room index.
     */
    HashMap<String, PostMessage> clients = new HashMap<String, PostMessage>();                                 // uId 별로 생성된 post message client를 관리하기 위한 hashmap

    public PostMessageHandler() {
        handler = new CustomHandler(TAG);
        handler.start();
    }

    /**
     * identifier별로 post message client를 생성하거나 기존 client를 재사용.
     * @param url
     * @param topic
     * @param identifier
     * @return
     */
    private PostMessage getPostMessageClient(Context context, String url, String topic, String pubTopic, String identifier) {
        Log.post(TAG, "getPostMessageClient(), url is " + url + ", topic is " + topic + ", uId is " + identifier);
        // An existing client is returned as is, so a different url or topic for the same
        // identifier has no effect until onFinished or clear drops that client.
        PostMessage client = clients.get(identifier);
        if(client == null) {
            // The constructor takes pubTopic before topic; the listener below closes over context
            // and identifier.
            client =  new PostMessage(context, url, pubTopic, topic, pubQos, keepAliveInterval, identifier, new PostMessage.IPostMessageListener() {
                @Override
                public void onPublished(int result, final TalkInfo talk) {
                    if(talk == null) {
                        return;
                    }

                    final TalkInfo finalTalk = talk;
                    final int finalResult = result;
                    Log.post(TAG, "onPublished(), result is " + result + ", talk cKey is " + talk.getCkey());
                    // 10000 is the only result handled as success; the map removal runs as a
                    // handler task, and the ChatRoomsManager update and observer notice go through
                    // postToMain.
                    if (result == 10000) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PostMessageHandler.this.remove(finalTalk);
                                Runnable mainTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatRoomsManager.inst(context).updatePublishChat(context, finalTalk);
                                        finalTalk.notifyObservers("notify_update_send_success");
                                    }
                                };
                                handler.postToMain(mainTask);
                            }
                        });
                    } else if ("video".equals(finalTalk.getType()) || "file".equals(finalTalk.getType()) || result == 10003 || result == 10002 || result == 10007 || result == 10010) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PostMessageHandler.this.remove(finalTalk);
                                Runnable mainTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalResult == 10003) {
                                            // 만료시에는 thumbnail image url에 expired 문자열 입력.
                                            // thumbnail 생성시 참조하여 만료를 표현해줌.
                                            finalTalk.setThumbUrl("expired");
                                            finalTalk.setImageUrl("expired");
                                        }
                                        ChatRoomsManager.inst(context).setSendingFailed(context, finalTalk, true);
                                        finalTalk.notifyObservers("notify_update_send_fail");
                                    }
                                };
                                handler.postToMain(mainTask);
                            }
                        });
                    }
                }

                @Override
                public void onFinished(boolean result) {
                    Log.post(TAG, "onDisconnected(), result is " + result);
                    // 연결이 종료된 client는 clients map에서 제거.
                    // uId를 key로 하여 clients map에 client를 보관하고 있음.
                    clients.remove(identifier);
                }

                @Override
                public void onUpdate(Runnable update) {
                    // Update work supplied by the client is only forwarded to postToMain; it does
                    // not touch the maps here.
                    handler.postToMain(update);
                }
            });
            clients.put(identifier, client);
        } else {
            Log.post(TAG, "getPostMessageClient(), getPostMessageClient exist");
        }

        return client;
    }

    // mqtt 설정 정보를 얻어내어 처리하는 로직도 queue에 쌓아서 처리함.
    public void send(final Context context, final MqttConnectInfo conInfo, final String uId, final TalkInfo talk) {
        // Null arguments drop the send silently; uId is not checked and becomes the client key.
        if(context == null || conInfo == null || talk == null) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PostMessage client = null;
                Log.post(TAG, "send(), talk ckey is " + talk.getCkey());
                // For a room index of 42 this gives the topic "ridx/42".
                String pubTopic = String.format("ridx/%s", talk.getRoomIdx());
                client = getPostMessageClient(context, conInfo.getUrl(), conInfo.getTopic(), pubTopic, uId);

                if(client == null) {
                    return;
                }

                // add runs before publishing so the talk is tracked, its send time stamped and the
                // timer started; add ignores a talk already tracked, so sending it again keeps its
                // original send time.
                add(context, talk);
                client.send(talk);
            }
        };

        handler.post(task);
    }

    public void resend(final Context context) {
        if(context == null || sendTalksMap == null) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                PostMessage client = null;
                Log.post(TAG, "resend(), sendTalksMap size is " + sendTalksMap.size());
                // Iterates a copy of the keys because callbacks and timeout tasks remove entries
                // from sendTalksMap.
                Set<String> keys = new HashSet<String>(sendTalksMap.keySet());
                for(String key : keys) {
                    ArrayList<TalkInfo> talks = sendTalksMap.get(key);
                    // The key is a room index; rooms unknown to ChatRoomsManager are skipped and
                    // their talks stay tracked.
                    RoomInfo roomInfo = ChatRoomsManager.inst(context).getRoomInfo(key);
                    if(roomInfo == null) {
                        continue;
                    }

                    MqttConnectInfo conInfo = roomInfo.getConInfo();
                    Log.post(TAG, "resend(), talks size is " + talks.size());
                    // Because this is a break, an empty list ends the pass over all remaining
                    // rooms, not just this one.
                    if(talks == null || talks.size() == 0) {
                        break;
                    }

                    // All talks in one list share this room index, since add files them by it, so
                    // the first talk's topic serves the whole list.
                    TalkInfo talk = talks.get(0);
                    String pubTopic = String.format("ridx/%s", talk.getRoomIdx());
                    // Here the room index, not a uId, is the client identifier, so this may create
                    // a client separate from the one send used.
                    client = getPostMessageClient(context, conInfo.getUrl(), conInfo.getTopic(), pubTopic, key);
                    Log.post(TAG, "send(), talk ckey is " + talk.getCkey());
                    if(client == null) {
                        break;
                    }

                    // Talks are republished without passing through add, so their send times are
                    // not reset and the timeout still counts from the first add.
                    for(int i = 0; i < talks.size(); i++) {
                        client.send(talks.get(i));
                    }
                }
            }
        };

        handler.post(task);
    }

    /**
     * roomidx별 전송중인 메세지를 map으로 하여 관리.
     * 전송 실패 메세지에 대한 핸들링을 위함.
     * @param talk
     */
    private void add(Context context, TalkInfo talk) {
        if(talk == null) {
            return;
        }

        String roomIdx = talk.getRoomIdx();
        ArrayList<TalkInfo> talks = sendTalksMap.get(roomIdx);
        // Duplicates are detected with equals, whereas remove matches talks by ckey.
        if(isContains(talk) == true) {  // 이미 메세지가 list에 있다면 별도의 처리 없이 return.
            return;
        }

        if(talks == null) {
            talks = new ArrayList<TalkInfo>();
            sendTalksMap.put(roomIdx, talks);
        }

        Log.post(TAG, "add(), roomidx " + talk.getRoomIdx() + ", ckey " + talk.getCkey());
        // checkTimeout measures age from this stamp; a stamp of 0 or less never times out.
        talk.setSendTime(System.currentTimeMillis());
        talks.add(talk);
        setTimeoutTimer(context);
    }

    /**
     * Records a talk for timeout tracking without publishing it; the add runs as a handler task.
     */
    public void addQueue(final Context context, final TalkInfo talk) {
        if(talk == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                PostMessageHandler.this.add(context, talk);
            }
        };

        handler.post(task);
    }

    /**
     * The timer captures the context from its first caller; contexts passed later are ignored
     * until remove cancels the timer and a new one is made.
     */
    void setTimeoutTimer(final Context context) {
        if(context == null) {
            return;
        }

        // 초기 전송실패 메세지가 등록되면, timer 생성.
        if(timeout == null) {
            Log.post(TAG, "create time out check timer");
            timeout = new Timer();
            // The Timer runs on its own thread, and checkTimeout only posts a task, so the map
            // scan itself runs on the handler.
            timeout.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkTimeout(context);
                }
            }, 0, RESEND_CHECK_TIME_PERIOD);
        }
    }

    /**
     * Reads sendTalksMap directly on the calling thread rather than through the handler queue.
     */
    public boolean isContains(TalkInfo talk) {
        if(sendTalksMap == null || talk == null) {
            return false;
        }

        ArrayList<TalkInfo> talks = sendTalksMap.get(talk.getRoomIdx());
        if(talks == null) {
            return false;
        }

        for(TalkInfo t : talks) {
            if(t.equals(talk)) {
                return true;
            }
        }

        return false;
    }

    /**
     * roomidx별 전송실패한 메세지를 저장하기 위한 map에서 talk을 제거.
     * @param talk
     */
    public void remove(TalkInfo talk) {
        String roomIdx = talk.getRoomIdx();
        if(sendTalksMap == null) {
            return;
        }

        ArrayList<TalkInfo> talks = sendTalksMap.get(roomIdx);
        // arraylist에 해당 talk이 존재한다면 remove.
        if(talks != null) {
            for(int i = 0; i < talks.size(); i++) {
                if(talks.get(i).getCkey().equals(talk.getCkey())) {
                    Log.post(TAG, "remove talk. cKey is " + talk.getCkey());
                    talks.remove(i);
                    break;
                }
            }

            // 해당 roomIdx 채팅방의 전송 실패 메세지가 없다면, map에서도 제거.
            if(talks.size() == 0) {
                Log.post(TAG, roomIdx + " rooms send talk size is zero");
                sendTalksMap.remove(roomIdx);
            }
        }

        // 전송실패 메세지들이 없는 경우,, 타이머 정지.
        if(sendTalksMap.size() == 0) {
            Log.post(TAG, "send talk map size is zero");
            if(timeout != null) {
                timeout.cancel();
                timeout = null;
                Log.post(TAG, "time out check timer cancel");
            }
        }
    }

    /**
     * Drops the room's tracked talks without marking them failed, and finishes and drops a client
     * only if one is stored under the room index.
     */
    void clear(final String roomIdx) {
        if(sendTalksMap == null || clients == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                sendTalksMap.remove(roomIdx);
                PostMessage client = clients.get(roomIdx);
                if(client != null) {
                    client.finish(false);
                    clients.remove(roomIdx);
                }
            }
        };

        handler.post(task);
    }
    /**
     * 전송실패 메세지 List 에서 타임아웃 체크.
     * 타임아웃 시간 초과한 메세지는 전송실패 처리 후 map에서 제거.
     *
     * */
    void checkTimeout(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if(sendTalksMap == null) {
                    return;
                }
                HashMap<String, TalkInfo> failTalks = new HashMap<String, TalkInfo>();
                long cur = System.currentTimeMillis();
                Set<String> keys = new HashSet<String>(sendTalksMap.keySet());
                for(String key : keys) {    // roomIdx별 반복.
                    ArrayList<TalkInfo> talks = sendTalksMap.get(key);
                    if(talks == null) {
                        continue;
                    }
                    // 역순으로 진행해야 제거시 정상 패턴 유지.
                    for(int i = talks.size()-1; 0 <= i; i--) {      // 전송실패 메세지 반복.
                        final TalkInfo talk = talks.get(i);
                        long sendTime = talk.getSendTime();
                        if(sendTime > 0 && (cur - sendTime) > RESEND_TIME_OUT_LIMITE) {                // RESEND_TIME_OUT_LIMITE 시간 초과한 잔여 전송실패 메세지
                            failTalks.put(talk.getRoomIdx(), talk);
                            Runnable mainTask = new Runnable() {
                                @Override
                                public void run() {
                                    // The talk is already removed from the map by the time this
                                    // main task runs, since remove is called synchronously below.
                                    ChatRoomsManager.inst(context).setSendingFailed(context, talk, true);
                                    talk.notifyObservers("notify_update_send_fail");
                                }
                            };
                            handler.postToMain(mainTask);
                            Log.post(TAG, "checkTimeout(), " + talk.getMessage() + " talk is time out");
                            // When this removes the last tracked talk, the timer is cancelled, so
                            // no later check is queued until add runs again.
                            remove(talk);
                        }
                    }
                }
            }
        };

        handler.post(task);
    }
}

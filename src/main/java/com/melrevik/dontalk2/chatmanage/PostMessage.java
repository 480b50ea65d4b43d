/*
 * Queues chat messages and sends them one at a time, over an MQTT client created per batch or, for
 * file messages, through an HTTP send request. send() hands a TalkInfo to add(), which drops
 * duplicates by cKey and, when the queue was empty, starts the sendProcess() loop. The loop takes
 * the head, uploads its content if needed, publishes it, removes it, reports onPublished and
 * schedules itself again. Queue and client changes run in runnables posted to one Handler, so
 * those steps happen in order on its thread. When the queue drains, the connection is lost or a
 * connect fails, finish() drops the client, cancels queued video uploads, empties the queue and
 * reports onFinished.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.os.Handler;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkModel;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.network.RequestManager;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PostMessage {

    private static final String TAG = "PostMessage";

    /**
     * The listener gets one onPublished per processed message, carrying that message's result
     * code, and one onFinished when the batch ends.
     */
    public interface IPostMessageListener {
        void onPublished(int result, TalkInfo talk);
        void onFinished(boolean success);
        void onUpdate(Runnable run);
    }

    Context context;
    /**
     * Pending messages in order. Index 0 is the one being sent, and it stays in the list until its
     * result arrives, so add() treats it as a duplicate and does not start a second loop.
     */
    ArrayList<TalkInfo> talks = null;

    String brokerUrl = null;
    String pubTopic = null;
    /**
     * Suffix of the MQTT client id; create() puts the current time in milliseconds in front of it.
     */
    String uId = null;
    /**
     * QoS level passed to every _publish call.
     */
    int pubQos = 0;
    int keepAliveInterval = 0;
    /**
     * May be null; every call through it is guarded.
     */
    IPostMessageListener callback = null;

    /**
     * Created in init() with the no-argument constructor, so it is bound to the Looper of the
     * thread that builds this object.
     */
    Handler handler = null;
    /**
     * Set lazily by connect() and cleared by add() at the start of a batch and by finish(). Null
     * means this batch has no connection yet.
     */
    SampleAsyncCallBack client = null;

    /**
     * Package-private. It must run on a thread with a Looper, because init() creates the Handler
     * on the calling thread.
     */
    PostMessage(Context context, String brokerUrl, String pubTopic, String pClientId, int pubQos, int keepAliveInterval, String uid, IPostMessageListener callback) {
        Log.post(TAG, "post message create");
        init(context, brokerUrl, pubTopic, pClientId, pubQos, keepAliveInterval, uid, callback);
    }

    private void init(final Context context, final String brokerUrl, final String pubTopic, final String pClientId, final int pubQos, final int keepAliveInterval, final String uid, final IPostMessageListener callback) {
        this.context = context;

        // Each instance starts with an empty, non-null queue, which isContains() and finish()
        // iterate over.
        talks = new ArrayList<TalkInfo>();

        this.brokerUrl = brokerUrl;
        this.pubTopic = pubTopic;
        this.uId = uid;
        this.pubQos = pubQos;
        this.keepAliveInterval = keepAliveInterval;
        this.callback = callback;

        handler = new Handler();
    }

    /**
     * The insertion is posted to the handler so that it is ordered with the send loop's own steps.
     */
    private void add(final TalkInfo talk) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // A talk whose cKey is already queued is ignored, including the one currently
                // being sent.
                if (isContains(talk)) {
                    return;
                }

                Log.post(TAG, "add(), talk cKey is " + talk.getCkey());

                // An empty queue means no loop is running, so this starts one with a fresh client.
                // sendProcess() acts only after a 200 ms delay, by which time the talk added below
                // is already at index 0.
                if (talks.size() == 0) {
                    client = null;
                    Log.post(TAG, "sendProcess start");
                    sendProcess();
                }

                talks.add(talk);
            }
        };
        handler.post(run);
    }

    /**
     * Each pass runs 200 ms after it is scheduled and handles only the queue head. It calls itself
     * again once that head is resolved, so one message is handled at a time.
     */
    private void sendProcess() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Log.post(TAG, "sendProcess(), talks size is " + talks.size());
                // An empty queue ends the batch. A live client is disconnected first, and
                // finish(true) is posted once the disconnect reports back, whatever its result.
                if (talks.size() == 0 || talks.get(0) == null) {
                    if (client != null) {
                        disconnect(new Global.BoolBlock() {
                            @Override
                            public void onResult(boolean ret) {
                                Runnable run = new Runnable() {
                                    @Override
                                    public void run() {
                                        finish(true);
                                    }
                                };
                                handler.post(run);
                            }
                        });
                    }
                    else {
                        finish(true);
                    }
                    return;
                }

                final TalkInfo talk = talks.get(0);
                // Talks already marked failed are dropped without publishing and without an
                // onPublished call.
                if (talk.getFailed()) {
                    talks.remove(0);
                    sendProcess();
                    return;
                }

                // While the head's upload is still running, the loop polls again every 200 ms and
                // leaves the head in place.
                if (talk.isUploadProgressing()) {
                    sendProcess();
                    return;
                }
                // File talks skip MQTT entirely; publishFileMessage() uploads when needed and then
                // sends an HTTP request.
                if ("file".equals(talk.getType())) {
                    publishFileMessage(context, talk, handler, new Global.IntegerBlock() {
                        @Override
                        public void onResult(final int result) {
                            Log.post(TAG, "pulbishMessage(), result code is " + result + ", talk cKey is " + talk.getCkey());
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    // Every entry with this cKey is removed. The scan runs
                                    // backwards so that removals do not shift indexes still to be
                                    // visited, and it runs inside a posted runnable so the list is
                                    // changed only on the handler thread.
                                    for (int i=talks.size()-1; i >= 0; i--) {
                                        if (talks.get(i).getCkey().equals(talk.getCkey())) {
                                            talks.remove(i);
                                        }
                                    }

                                    if (callback != null) {
                                        callback.onPublished(result, talk);
                                    }

                                    // Schedules the next pass, which picks up the new head or ends
                                    // the batch.
                                    sendProcess();
                                }
                            };
                            handler.post(run);
                        }
                    });
                }
                else {
                    // Non-file types go through publishMessage(), which may upload media first and
                    // then publishes over MQTT.
                    publishMessage(talk, new Global.IntegerBlock() {
                        @Override
                        public void onResult(final int result) {
                            Log.post(TAG, "pulbishMessage(), result code is " + result + ", talk cKey is " + talk.getCkey());
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    for (int i=talks.size()-1; i >= 0; i--) {
                                        if (talks.get(i).getCkey().equals(talk.getCkey())) {
                                            talks.remove(i);
                                        }
                                    }

                                    if (callback != null) {
                                        callback.onPublished(result, talk);
                                    }

                                    sendProcess();
                                }
                            };
                            handler.post(run);
                        }
                    });
                }
            }
        };
        handler.postDelayed(run, 200);
    }

    /**
     * The public entry point. It does nothing when no context was given; otherwise it queues the
     * talk asynchronously, so the caller returns before any sending starts.
     */
    public void send(TalkInfo talk) {
        Log.post(TAG, "send()");
        if (context == null) {
            return;
        }

        add(talk);
    }

    /**
     * Builds a new client whose id is the current millisecond count followed by uId, so successive
     * batches use different ids. For example, 123456789 and "u7" give "123456789u7". It returns
     * null if construction throws MqttException, and connect() then reports false.
     */
    public SampleAsyncCallBack create() {
        SampleAsyncCallBack result = null;
        String uid = System.currentTimeMillis() + uId;
        MqttCallback callback = new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                // A dropped connection ends the whole batch with onFinished(false) and discards
                // all remaining queued talks.
                Log.post(TAG, "create(), connectionLost()");
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        finish(false);
                    }
                };
                handler.post(run);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Log.post(TAG, "createMqttClient(), deliveryComplete() ");
            }

            @Override
            public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {

            }
        };

        try {
            result = new SampleAsyncCallBack(context, brokerUrl, uid, true, false, keepAliveInterval, null, null, callback);
        } catch (MqttException e) {
            e.printStackTrace();
        }

        if (result != null) {
            result._subscribe(null, 0);
        }

        return result;
    }

    /**
     * Reports synchronously in the early exits: false with no network or when no client can be
     * created, and true at once if the client is already connected. Otherwise it reports the
     * outcome of _connect from the client's listener.
     */
    public void connect(final Global.BoolBlock callback) {
        Log.post(TAG, "connect()");

        if (!Global.isNetworkAvailable(context)) {
            Log.post(TAG, "connect(), not avaiable network. do not connect");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // Reuses the batch's client, so consecutive messages share one connection until finish()
        // clears it.
        if (client == null) {
            client = create();
            if (client == null) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
        }
        if (client._isConnected()) {
            Log.post(TAG, "connect(), It is already connected");
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        Log.post(TAG, "connect(), client._connect()");
        client._connect(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.post(TAG, "connect(), connect success");
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                Log.post(TAG, "connect(), connect fail");
                throwable.printStackTrace();
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * With no client it returns without invoking the callback, so callers that wait on it must
     * check client first, as sendProcess() does. The result does not change client; finish() is
     * what clears it.
     */
    public void disconnect(final Global.BoolBlock callback) {
        if (client == null) {
            return;
        }

        Log.post(TAG, "disconnect()");
        client._disconnect(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Static, so it relies only on its arguments. A file talk without FileInfo reports 10002 at
     * once. Otherwise the result is posted to handler: the request outcome after the send request,
     * or the upload's own code when the upload ends with a code other than 10000 or 10003. Talks
     * of other types return without any callback.
     */
    public static void publishFileMessage(final Context context, final TalkInfo talk, final Handler handler, final Global.IntegerBlock callback) {
        if (!"file".equals(talk.getType())) {
            return;
        }

        FileInfo fInfo = talk.getFileInfo();
        if (fInfo == null) {
            if (callback != null) {
                callback.onResult(10002);
            }
            return;
        }

        // The content is uploaded first only when there is a local path and sendType is not 2;
        // otherwise the file message request is sent directly, as in the else branch.
        if (talk.getLocalPath() != null && fInfo.getSendType() != 2) {
            ChatRoomsManager.inst(context).uploadContent(context, talk, new Global.BoolBlockWithProgressPercentage() {
                @Override
                public void onProgressPercentage(final String key, final long progress) {
                }

                @Override
                public void onResult(final String key, final int result) {
                    // Upload codes 10000 and 10003 both go on to the send request. Any other code
                    // cancels the upload notification and is passed through unchanged.
                    if (10000 == result || 10003 == result) {
                        FileInfoManager.inst().reqSendFileMessage(context, talk, new RequestManager.Response2() {
                            @Override
                            public void onComplete(final boolean success, final Map<String, Object> ret) {
                                Runnable run = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success is judged by the response map, not by the
                                        // success flag. The map must pass Global.safeRet and carry
                                        // a fileInfo entry to give 10000; anything else gives
                                        // 10010.
                                        if (Global.safeRet(ret) && ret.get("fileInfo") != null) {
                                            if (callback != null) {
                                                callback.onResult(10000);
                                            }
                                        } else {
                                            if (callback != null) {
                                                callback.onResult(10010);
                                            }
                                        }
                                    }
                                };
                                handler.post(run);
                            }
                        });
                    }
                    else {
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                FileInfoManager.inst().cancelUploadNotification(talk.getFileInfo());
                                if (callback != null) {
                                    callback.onResult(result);
                                }
                            }
                        };
                        handler.post(run);
                    }
                }
            });
        }
        else {
            // Same response check as above, but without an upload step.
            FileInfoManager.inst().reqSendFileMessage(context, talk, new RequestManager.Response2() {
                @Override
                public void onComplete(final boolean success, final Map<String, Object> ret) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            if (Global.safeRet(ret) && ret.get("fileInfo") != null) {
                                if (callback != null) {
                                    callback.onResult(10000);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(10010);
                                }
                            }
                        }
                    };
                    handler.post(run);
                }
            });
        }
    }

    /**
     * Image, video and audio talks have their content uploaded before publishing; all other types
     * are published at once.
     */
    public void publishMessage(final TalkInfo talk, final Global.IntegerBlock callback) {
        String type = talk.getType();
        Log.post(TAG, "publishMessage(), talk cKey is " + talk.getCkey());
        if ("image".equals(type) || "video".equals(type) || "audio".equals(type)) {
            ChatRoomsManager.inst(context).uploadContent(context, talk, new Global.BoolBlockWithProgressPercentage() {
                @Override
                public void onProgressPercentage(String key, long percentage) {
                }

                @Override
                public void onResult(String key, final int error) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            // On 10000 the talk is saved to the database and then published. On
                            // 10003 it is published without the database update. Any other code
                            // goes back to the caller without publishing.
                            if (error == 10000 && talk != null) {
                                Log.post(TAG, "publishMessage(), cKey " + talk.getCkey() + " talk upload file success");
                                TalkModel.updateItemInDatabase(context, talk);
                                publish(talk, callback);
                            }
                            else {
                                Log.post(TAG, "publishMessage(), cKey " + talk.getCkey() + " talk upload file fail");
                                if(error == 10003) {
                                    publish(talk, callback);
                                } else {
                                    if (callback != null) {
                                        callback.onResult(error);
                                    }
                                }
                            }
                        }
                    };
                    handler.post(run);
                }
            });
        }
        else {  // like text, url, and more
            publish(talk, callback);
        }
    }

    /**
     * Connects if needed, then, on the handler thread, rewrites the talk for sending and publishes
     * it as JSON. If the connection fails it calls finish(false) instead of the callback, so the
     * batch ends and its queue is emptied rather than the head being reported.
     */
    void publish(final TalkInfo talk, final Global.IntegerBlock callback) {
        if (talk == null) {
            return;
        }

        connect(new Global.BoolBlock() {
            @Override
            public void onResult(final boolean connected) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!connected) {
                            finish(connected);
                        }
                        else {
                            // Local copies of image files and thumbnails are deleted, with errors
                            // ignored. Both paths are then cleared for every type before the talk
                            // is serialised.
                            if (talk.getLocalPath() != null && "image".equals(talk.getType())) {
                                try {
                                    new File(talk.getLocalPath()).delete();
                                } catch (Exception e) {
                                }
                            }
                            if (talk.getThumbLocalPath() != null && "image".equals(talk.getType())) {
                                try {
                                    new File(talk.getThumbLocalPath()).delete();
                                } catch (Exception e) {
                                }
                            }
                            talk.setLocalPath(null);
                            talk.setThumbLocalPath(null);

                            // A time capsule of the form temp_N becomes an absolute time: server
                            // time plus N minutes, formatted yyyyMMddHHmmss in GMT+09:00. For
                            // temp_30 the offset is 30*60*1000 = 1,800,000 ms. A non-numeric or
                            // non-positive N leaves the value as it is.
                            if(talk.getTimeCapsule() != null && talk.getTimeCapsule().startsWith("temp_")) {
                                String minutesString = talk.getTimeCapsule().substring("temp_".length());
                                int minutes = -1;

                                try {
                                    minutes = Integer.valueOf(minutesString);
                                } catch(Exception e) {
                                    // no action required.
                                }

                                if(minutes > 0) {
                                    long time = ManageSetting.getServerTime() + (minutes * 60 * 1000);
                                    Date date = new Date(time);

                                    SimpleDateFormat tempFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                                    tempFormat.setTimeZone(TimeZone.getTimeZone("GMT+0900"));

                                    String timeCapsule = tempFormat.format(date);

                                    talk.setTimeCapsule(timeCapsule, true);
                                }
                            }

                            Map talkMap = talk.chatToMap(context);
                            // Announce talks carry the announced talk's own map under data,
                            // replacing any data entry chatToMap produced.
                            if ("announce".equals(talk.getType()) && talk.getAnnounceTalk() != null) {
                                talkMap.put("data", talk.getAnnounceTalk().chatToMap(context));
                            }
                            String publishMessage = new Gson().toJson(talkMap);

                            // client can be null here if finish() ran between the connect and this
                            // posted runnable, for example after a lost connection; the talk then
                            // reports 10010.
                            if (client == null) {
                                if (callback != null) {
                                    callback.onResult(10010);
                                }
                                return;
                            }

                            // Publishes to the configured topic and QoS. The listener reports
                            // 10000 or 10010 without posting to the handler; sendProcess() does
                            // that posting.
                            client._publish(pubTopic, pubQos, publishMessage, new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken iMqttToken) {
                                    if (callback != null) {
                                        callback.onResult(10000);
                                    }
                                }

                                @Override
                                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                    throwable.printStackTrace();
                                    if (callback != null) {
                                        callback.onResult(10010);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Matches by cKey only, so each queued talk needs a non-null cKey, since equals is called on
     * it. A null list counts as not found.
     */
    public boolean isContains(TalkInfo talk) {
        if (talks == null) {
            return false;
        }
        for (TalkInfo aTalk : talks) {
            if (aTalk.getCkey().equals(talk.getCkey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a batch. It disconnects without waiting for the result and drops the client, so the
     * next batch creates a new one.
     */
    void finish(boolean success) {
        disconnect(null);

        client = null;

        // Each queued video has its upload aborted and is marked canceled, with progress reset to
        // 0.
        for (TalkInfo talk : talks) {
            if(talk.getType().equals("video")) {
                Global.abortFileUpload(null, talk);
                talk.setCanceled(true);
                talk.setUploadProgressing(false);
                talk.setProgressPercentage(0);
            }
        }

        // The queue is emptied before onFinished, so a send() made from the listener finds it
        // empty and starts a new loop.
        talks.clear();
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}

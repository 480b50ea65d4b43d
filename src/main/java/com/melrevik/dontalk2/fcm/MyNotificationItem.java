/*
 * Plain mutable holder for the settings of one notification: ids, texts, sound, count, pending
 * intent, channel, display flags and a reply action. Each field has a getter and a setter, and no
 * method validates or derives anything.
 */
package com.melrevik.dontalk2.fcm;

import android.app.PendingIntent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class MyNotificationItem {
    public int getNotiId() {
        return notiId;
    }

    public void setNotiId(int notiId) {
        this.notiId = notiId;
    }

    /**
     * count and clearId are boxed Integers that start as null rather than 0. Among the flags,
     * isUseNotification starts true and the others start false.
     */
    private int notiId;
    private String title;
    private String message;
    private Uri sound;
    private Integer count;
    private String action;
    private boolean isDeleteNotification = false;
    private boolean isUseNotification = true;
    private boolean isBigTextStyle = false;
    private PendingIntent pendingIntent;
    private Integer clearId;
    private boolean isUsedLed = false;
    private String channel;
    /**
     * replyAction has package access, unlike the private fields, so classes in this package can
     * read or set it directly as well as through its accessors.
     */
    NotificationCompat.Action replyAction;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Uri getSound() {
        return sound;
    }

    public void setSound(Uri sound) {
        this.sound = sound;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setAction(String action){
        this.action = action;
    }

    public String getAction(){
        return action;
    }

    public boolean isDeleteNotification() {
        return isDeleteNotification;
    }

    public void setDeleteNotification(boolean deleteNotification) {
        isDeleteNotification = deleteNotification;
    }

    public boolean isUseNotification() {
        return isUseNotification;
    }

    public void setUseNotification(boolean useNotification) {
        isUseNotification = useNotification;
    }

    public boolean isBigTextStyle() {
        return isBigTextStyle;
    }

    public void setBigTextStyle(boolean bigTextStyle) {
        isBigTextStyle = bigTextStyle;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public Integer getClearId() {
        return clearId;
    }

    public void setClearId(Integer clearId) {
        this.clearId = clearId;
    }

    public boolean isUsedLed() {
        return isUsedLed;
    }

    public void setUsedLed(boolean usedLed) {
        isUsedLed = usedLed;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public NotificationCompat.Action getReplyAction() {
        return replyAction;
    }

    public void setReplyAction(NotificationCompat.Action replyAction) {
        this.replyAction = replyAction;
    }
}

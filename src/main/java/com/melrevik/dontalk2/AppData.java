/*
 * Holds the invitation title, links and message as mutable static strings; inviteMessage is built
 * from inviteInstallUrl, so its initializer must run after that one.
 */
package com.melrevik.dontalk2;

public class AppData {

    public static String inviteTitle;
    static {
        inviteTitle = "DONTALK";
    }
    public static String inviteUrl;
    static {
        inviteUrl = "http://app.example/invite";
    }
    public static String inviteInstallUrl;
    static {
        inviteInstallUrl = "http://app.example/invite";
    }
    public static String inviteMessage;
    static {
        inviteMessage = "[돈톡]\n톡보다 똑똑한 톡!\n돈톡으로 대화하세요.\n" + inviteInstallUrl;
    }
}

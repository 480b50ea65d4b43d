/*
 * Public-field holder for a notice's title, link and message text.
 */
package com.melrevik.dontalk2.domains;

public class NoticeInfo {
	public String title;
	public String url;
	public String message;
}

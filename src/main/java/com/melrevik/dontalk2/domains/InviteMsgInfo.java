/*
 * Public-field holder for invite texts for SMS, app and Facebook, plus an SMS link.
 */
package com.melrevik.dontalk2.domains;

public class InviteMsgInfo {
	public String sms_msg;
	public String sms_url;
	public String app_msg;
	public String facebook_msg;
}

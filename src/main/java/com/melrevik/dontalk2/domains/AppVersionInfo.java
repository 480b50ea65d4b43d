/*
 * Public-field holder for Android version values and a store URL; the boxed Integers stay null
 * when unset.
 */
package com.melrevik.dontalk2.domains;

public class AppVersionInfo {
	public Integer android_num;
	public String android_ver;
	public Integer android_fu_num;
	public String google_store_url;
}

/*
 * Record describing one chat backup: owner index, file key, size, source OS, device key, and
 * creation and expiry times kept as strings.
 */
package com.melrevik.dontalk2.domains;

public class BackupData {
	public static final String BACKUP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * OS codes for osType; a new record defaults to the Android code, 0.
	 */
	public static final int BACKUP_OS_TYPE_ANDROID = 0;
	public static final int BACKUP_OS_TYPE_IOS = 1;
	public static final int BACKUP_OS_TYPE_WINDOWS = 2;
	public static final int BACKUP_OS_TYPE_MAC = 3;
	
	public String useridx=null;
	public String fileKey=null;
	public String fileSize=null;
	public int osType=BACKUP_OS_TYPE_ANDROID;
	public String deviceKey=null;
	public String created=null;
	public String expire=null;
}

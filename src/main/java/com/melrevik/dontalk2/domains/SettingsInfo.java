/*
 * Public-field holder for storage credentials, bucket names and CDN hosts, covering profiles,
 * pictures, file box, chat backups and logs.
 */
package com.melrevik.dontalk2.domains;

public class SettingsInfo {

	public String AWS_S3_ACCESS_KEY_ID;
	public String AWS_PROFILE_BUCKET;
	public String AWS_PROFILE_HOST;
	public String AWS_PICTURE_BUCKET;
	public String AWS_S3_SECRET_KEY;
	public String DONTALK_CDN;
	public String DONTALK_FILEBOX_CDN;
	public String AWS_BACKUPCHATDATA_CDN;
	public String AWS_BACKUPCHATDATA_BUCKET;
	public String AWS_FILEBOX_BUCKET;
	public String AWS_LOG_BUCKET;
}

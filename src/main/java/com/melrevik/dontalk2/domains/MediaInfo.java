/*
 * Serializable description of a media attachment: its type, file size and play time. It is filled
 * through setters or from a parsed JSON map.
 */
package com.melrevik.dontalk2.domains;

import com.melrevik.dontalk2.Global;

import java.io.Serializable;
import java.util.Map;

public class MediaInfo implements Serializable {
	private static final long serialVersionUID = -7877456115586337056L;

	/**
	 * Expected values for mediaType; the setter accepts any string.
	 */
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";
	
	String mediaType;
	/**
	 * -1 marks size and time as unknown until they are set.
	 */
	long fileSize = -1;
	long mediaTime = -1;
	
	public MediaInfo() {
	}
	
	/**
	 * Reads only the keys present, converting numbers with Global.Long; a null map or a missing
	 * key keeps the null or -1 default.
	 */
	public MediaInfo(Map<String, Object> json) {
		if(json == null)
			return;
		
		if(json.containsKey("mediaType"))
			mediaType = json.get("mediaType").toString();
		if(json.containsKey("fileSize")) 
			fileSize = Global.Long(json.get("fileSize"));
		if(json.containsKey("mediaTime"))
			mediaTime = Global.Long(json.get("mediaTime"));
	}
	
	public String getMediaType() {
		return mediaType;
	}
	
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public long getMediaTime() {
		return mediaTime;
	}
	
	public void setMediaTime(long mediaTime) {
		this.mediaTime = mediaTime;
	}
}

/*
 * Carries the metadata of one file-box entry as a Serializable value: storage key, name, size,
 * ids, times, sender, room and chat indexes, ckey and local path. It can be filled from a
 * key/value map using the DATA_KEY_ names, or copied field by field from another FileInfo. Type,
 * mode, send-type and event-name constants are declared alongside for other code to share.
 */
package com.melrevik.dontalk2.file;

import com.melrevik.dontalk2.Global;

import java.io.Serializable;
import java.util.Map;

public class FileInfo implements Serializable{

	/**
	 * Fixed so a serialized instance can still be read back after recompiling, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 8765827431753697950L;

	/**
	 * File category codes numbered 0 to 5 in order.
	 */
	public static final int FILE_TYPE_IMAGE		= 0;
	public static final int FILE_TYPE_VIDEO		= 1;
	public static final int FILE_TYPE_AUDIO		= 2;
	public static final int FILE_TYPE_DOCUMENT	= 3;
	public static final int FILE_TYPE_COMPRESS	= 4;
	public static final int FILE_TYPE_ETC		= 5;

	public static final String FILE_SEND_TYPE_KEY = "file_send_type";
	/**
	 * Mode codes, 1 for download and 2 for upload.
	 */
	public static final int FILE_MODE_DOWNLOAD = 1; 
	public static final int FILE_MODE_UPLOAD = 2; 

	/**
	 * Map keys read by putAll(Map); a field stays unset unless the map uses exactly this key.
	 */
	public static final String DATA_KEY_FILE_ID	= "fileID";
	public static final String DATA_KEY_ROOM_IDX= "roomIdx";
	public static final String DATA_KEY_CHAT_IDX= "chatIdx";
	public static final String DATA_KEY_FILE_STORAGE_KEY= "fileStorageKey";
	public static final String DATA_KEY_FILE_NAME= "fileName";
	public static final String DATA_KEY_FILE_SIZE= "fileSize";
	public static final String DATA_KEY_SEND_TIME= "sendTime";
	public static final String DATA_KEY_EXPIRE_TIME= "expireTime";
	public static final String DATA_KEY_SEND_TYPE= "sendType";
	public static final String DATA_KEY_SENDER= "sender";
	public static final String DATA_KEY_CHAT_CKEY= "ckey";

	/**
	 * Values for sendType; the field's default of 1 equals SEND_TYPE_NEW.
	 */
	public static final int SEND_TYPE_NEW		= 1;
	public static final int SEND_TYPE_FORWARD	= 2;

	private String fileId;
	private String fileStorageKey;
	private String fileName;
	private long fileSize;
	private String sendTime;
	private String expireTime;
	private int sendType = 1; // 1,2 멀티선택 수행한 다수의 파일을 새로보내는 경우 : SEND_TYPE_NEW, 포워딩 기능을 수행하는 경우(전송함,파일함) : SEND_TYPE_FORWARD
	/**
	 * Event name strings for process start, progress, error, finish and cancel.
	 */
	public static final String NOTIFY_UPDATE_PROCESS_START = "notify_update_process_start";
	public static final String NOTIFY_UPDATE_PROCESS_UPDATE = "notify_update_process_progress";
	public static final String NOTIFY_UPDATE_PROCESS_ERROR = "notify_update_process_error";
	public static final String NOTIFY_UPDATE_PROCESS_FINISH = "notify_update_process_finish";
	public static final String NOTIFY_UPDATE_PROCESS_CANCEL = "notify_update_process_cancel";
	private String sender;
	private String roomIdx;
	private long chatIdx;
	
	private String ckey;
	/**
	 * Local file path; putAll(Map) never sets it, so only setLocalPath, the copy constructor or
	 * putAll(FileInfo) fill it.
	 */
	private String path;
	
	public FileInfo(){
		;
	}

	/**
	 * Copy constructor; with a null source every field keeps its default, including sendType 1.
	 */
	public FileInfo(FileInfo fileinfo){
		this.putAll(fileinfo);
	}

	/**
	 * Builds from a map; keys that are absent or hold null leave their field at the default.
	 */
	public FileInfo(Map<String, Object> map){
		this.putAll(map);
	}
	
	public String getFileStorageKey() {
		return fileStorageKey;
	}

	public void setFileStorageKey(String fileStorageKey) {
		this.fileStorageKey = fileStorageKey;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileID(String fileID) {
		this.fileId = fileID;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
	
	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRoomIdx() {
		return roomIdx;
	}

	public void setRoomIdx(String roomIdx) {
		this.roomIdx = roomIdx;
	}

	public long getChatIdx() {
		return chatIdx;
	}

	public void setChatIdx(long chatIdx) {
		this.chatIdx = chatIdx;
	}

	/**
	 * Merges a map into this object: only keys with non-null values overwrite a field, so a
	 * partial map updates just those fields. Each value goes through toString first, so an Integer
	 * 2048 and the String "2048" both reach Global.Long as the text 2048.
	 */
	public void putAll(Map<String, Object> data){
		if(data == null ) return;

		if( data.get(DATA_KEY_FILE_STORAGE_KEY) != null )
			this.fileStorageKey = data.get(DATA_KEY_FILE_STORAGE_KEY).toString();
		
		if( data.get(DATA_KEY_FILE_NAME) != null )
			this.fileName = data.get(DATA_KEY_FILE_NAME).toString();
		
		if( data.get(DATA_KEY_FILE_SIZE) != null )
			this.fileSize = Global.Long( data.get(DATA_KEY_FILE_SIZE).toString() );
		
		if( data.get(DATA_KEY_FILE_ID) != null )
			this.fileId = data.get(DATA_KEY_FILE_ID).toString();
		
		if( data.get(DATA_KEY_SEND_TIME) != null )
			this.sendTime = data.get(DATA_KEY_SEND_TIME).toString();
		
		if( data.get(DATA_KEY_EXPIRE_TIME) != null )
			this.expireTime = data.get(DATA_KEY_EXPIRE_TIME).toString();
		
		if( data.get(DATA_KEY_SEND_TYPE) != null )
			this.sendType = Global.Int(data.get(DATA_KEY_SEND_TYPE).toString());
		
		if( data.get(DATA_KEY_SENDER) != null )
			this.sender = data.get(DATA_KEY_SENDER).toString();
		
		if( data.get(DATA_KEY_ROOM_IDX) != null )
			this.roomIdx = data.get(DATA_KEY_ROOM_IDX).toString();
		
		if( data.get(DATA_KEY_CHAT_IDX) != null )
			this.chatIdx = Global.Long(data.get(DATA_KEY_CHAT_IDX).toString());
		
		if( data.get(DATA_KEY_CHAT_CKEY) != null )
			this.ckey = data.get(DATA_KEY_CHAT_CKEY).toString();
		

	}

	/**
	 * Copies all twelve fields unconditionally, so unlike the map version a null or zero in the
	 * source overwrites the value held here.
	 */
	public void putAll(FileInfo finfo){
		if( finfo == null )
			return;
		
		this.fileStorageKey	= finfo.getFileStorageKey();
		this.fileName		= finfo.getFileName();
		this.fileSize		= finfo.getFileSize();
		this.fileId 		= finfo.getFileId();
		this.sendTime       = finfo.getSendTime();
		this.expireTime     = finfo.getExpireTime();
		this.sendType	    = finfo.getSendType();
		this.sender			= finfo.getSender();
		this.roomIdx		= finfo.getRoomIdx();;
		this.chatIdx		= finfo.getChatIdx();
		this.ckey 			= finfo.getCkey();
		this.path 			= finfo.getLocalPath();
	}

	public void setCkey( String ckey ){
		this.ckey  = ckey;
	}

	public String getCkey(){
		return ckey;
	}

	public void setLocalPath( String path ){
		this.path  = path;
	}

	public String getLocalPath(){
		return path;
	}
}

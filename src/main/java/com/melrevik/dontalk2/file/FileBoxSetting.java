/*
 * Holds three file-box limit values as strings, plus key names for them. All three start null, and
 * with no setters and package-private fields they can only be assigned from within this package.
 */
package com.melrevik.dontalk2.file;

public class FileBoxSetting {
	
	static final String FILE_BOX_SETTING_TYPE = "file_box_limit_type";
	static final String FILE_BOX_SETTING_SIZE = "file_box_limit_size";
	static final String FILE_BOX_SETTING_TIME = "file_box_limit_time";
	
	String limitFileType = null;
	String limitFileSize = null;
	String limitFileTime = null;
	
	FileBoxSetting(){
		;
	}

	public String getLimittedType(){
		return limitFileType;
	}
	
	public String getLimitedSize(){
		return limitFileSize;
	}
	
	public String getLimitedTime(){
		return limitFileTime;
	}
}

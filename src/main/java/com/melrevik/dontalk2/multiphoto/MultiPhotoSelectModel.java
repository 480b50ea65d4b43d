/*
 * Mutable, Serializable record of one gallery photo in the multi-select flow: where its file is,
 * which bucket it belongs to, and the per-photo send options that the picker or editor set on it.
 * The class holds state only; every setter stores its argument as given with no checks. Callers
 * must keep each flag and its matching value consistent themselves, for example isCapsule with the
 * capsule strings.
 */
package com.melrevik.dontalk2.multiphoto;

import java.io.Serializable;

/**
 * 갤러리에 저장된 사진 정보 
 */
public class MultiPhotoSelectModel implements Serializable {
	
	private String path;						// 실제 파일 저장위치
	/**
	 * Bucket name and id are stored as given; nothing here ties them to path or checks that they
	 * agree with it.
	 */
	private String bucketDisplayName;
	private String bucketDisplayId;
	/**
	 * whisperParam and the three capsule strings start as null, and their setters also accept
	 * null.
	 */
	private String whisperParam;
	private String capsuleTime;
	private String capsuleKeyword;
	private String capsuleHint;
	
	private long thumbnailsid;					// 원본 사진과 매핑되는 ID

	/**
	 * Starts unselected; the accessors isSeleted and setSeleted use this same spelling, so any
	 * rename must cover all three.
	 */
	private boolean isSeleted = false;	
	private boolean isPung= false;				// 퐁신여부
	private boolean isCapsule = false;			// 캡슐 신청여부
	private boolean isKeywordCapsule = false;		// 속삭임 신청여부
	private boolean isEdited = false;			// 포토에디터를 사용했는지 여부
	/**
	 * Unlike the other flags this one defaults to true, so a newly built photo starts enabled.
	 */
	private boolean isEnable = true;			// 사진 on/off
	private boolean isExpired = false;			// 사진 만료 여부
	
	/**
	 * Stored exactly as passed; it is not wrapped or limited to multiples of 90 here.
	 */
	private int orientation;					// 포토에디터에서 회전한 정보, 이걸 토대로 이미지 회전 시킴
	/**
	 * pungTime is independent of isPung: setting one never changes the other, and no range is
	 * enforced.
	 */
	private int pungTime;						
	
	/**
	 * These two flags have package access rather than private, so classes in this package can
	 * change them without going through the setters.
	 */
	boolean isGifChecked = false;				// gif 선택 여부
	boolean isGif = false;						// gif 여부
	
	/**
	 * Defaults to 0 until setFileDate is called; no unit is fixed by this class.
	 */
	private long fileDate;						
	
	public long getFileDate() {
		return fileDate;
	}
	public void setFileDate(long fileDate) {
		this.fileDate = fileDate;
	}
	public String getBucketDisplayName() {
		return bucketDisplayName;
	}
	public void setBucketDisplayName(String bucketDisplayName) {
		this.bucketDisplayName = bucketDisplayName;
	}
	public String getBucketDisplayId() {
		return bucketDisplayId;
	}
	public void setBucketDisplayId(String bucketDisplayId) {
		this.bucketDisplayId = bucketDisplayId;
	}
	public long getThumbnailsid() {
		return thumbnailsid;
	}
	public void setThumbnailsid(long thumbnailsid) {
		this.thumbnailsid = thumbnailsid;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public boolean isSeleted() {
		return isSeleted;
	}
	public void setSeleted(boolean isSeleted) {
		this.isSeleted = isSeleted;
	}
	public boolean isPung() {
		return isPung;
	}
	public void setPung(boolean isPung) {
		this.isPung = isPung;
	}	
	public int getPungTime() {
		return pungTime;
	}
	public void setPungTime(int pungTime) {
		this.pungTime = pungTime;
	}
	public String getWhisperParam() {
		return whisperParam;
	}
	public void setWhisperParam(String whisperParam) {
		this.whisperParam = whisperParam;
	}
	public int getOrientation() {
		return orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	public boolean isCapsule() {
		return isCapsule;
	}
	public void setCapsule(boolean isCapsule) {
		this.isCapsule = isCapsule;
	}
	public String getCapsuleTime() {
		return capsuleTime;
	}
	public void setCapsuleTime(String capsuleTime) {
		this.capsuleTime = capsuleTime;
	}
	public String getCapsuleKeyword() {
		return capsuleKeyword;
	}
	public void setCapsuleKeyword(String capsuleKeyword) {
		this.capsuleKeyword = capsuleKeyword;
	}
	public String getCapsuleHint() {
		return capsuleHint;
	}
	public void setCapsuleHint(String capsuleHint) {
		this.capsuleHint = capsuleHint;
	}
	public boolean isKeywordCapsule() {
		return isKeywordCapsule;
	}
	public void setKeywordCapsule(boolean isKeywordCapsule) {
		this.isKeywordCapsule = isKeywordCapsule;
	}
	public boolean isEdited() {
		return isEdited;
	}
	public void setEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}
	public boolean isEnable() {
		return isEnable;
	}
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}


	public boolean isGifChecked() {
		return isGifChecked;
	}
	public void setGifChecked(boolean isGifChecked) {
		this.isGifChecked = isGifChecked;
	}
	public boolean isGif() {
		return isGif;
	}
	public void setGif(boolean isGif) {
		this.isGif = isGif;
	}
	public boolean isExpired() {
		return isExpired;
	}
	public void setExpired(boolean isExpired) {
		this.isExpired = isExpired;
	}

}

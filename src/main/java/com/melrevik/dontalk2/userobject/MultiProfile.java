package com.melrevik.dontalk2.userobject;

/* 프로필 사진/동영상 한 개 (UserInfo.multiProfile, PublicProfile.photo 의 JSON 항목) */
public class MultiProfile {
	/* 0 == image, 1 == video (profileKey is then the video key/url) */
	private int mediaType;
	private String profileKey;
	private String thumbnail;
	private String smallThumbnail;

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getProfileKey() {
		return profileKey;
	}

	public void setProfileKey(String profileKey) {
		this.profileKey = profileKey;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getSmallThumbnail() {
		return smallThumbnail;
	}

	public void setSmallThumbnail(String smallThumbnail) {
		this.smallThumbnail = smallThumbnail;
	}
}

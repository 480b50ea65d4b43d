package com.melrevik.dontalk2.multiphoto;

/**
 * 사진/동영상 상세보기(뷰페이저) 한 장의 정보
 * itemType : 0 사진, 1 동영상, 2 GIF
 * imageUrl / thumbUrl : 로컬 파일 경로, imageKey / thumbKey : S3 키, videoUrl : 동영상 키 또는 URL
 * filterImageUrl / filterName : 필터를 적용한 이미지 경로와 필터 이름
 */
public class MultiPhotoSelectItem implements Cloneable {

	private String imageUrl;
	private String imageKey;
	private String thumbUrl;
	private String thumbKey;
	private String videoUrl;
	private String filterImageUrl;
	private String filterName;
	private int itemType;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getImageKey() {
		return imageKey;
	}
	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	public String getThumbKey() {
		return thumbKey;
	}
	public void setThumbKey(String thumbKey) {
		this.thumbKey = thumbKey;
	}
	public String getVideoUrl() {
		return videoUrl;
	}
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	public String getFilterImageUrl() {
		return filterImageUrl;
	}
	public void setFilterImageUrl(String filterImageUrl) {
		this.filterImageUrl = filterImageUrl;
	}
	public String getFilterName() {
		return filterName;
	}
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
}

package com.melrevik.dontalk2.domains;

import java.util.List;

/*
 * 이모티콘 패키지 정보.
 * Gson 으로 스토어 API(/getPackage/packageInfo) 와 기본 이모티콘 JSON(R.string.dontalk_default_*) 에서 읽는다.
 * itemType : "-1" 미설치, "0" emoticon, "1" sticon, "2" anicon, "100"/"101"/"102" 기본 패키지
 * downloadUrl : 패키지 zip 파일
 */
public class PackageInfo {
	private String packageId;
	private String packageName;
	private String itemType;
	private PackageItemInfo packageIconOn;
	private List<PackageItemInfo> itemList;
	private String downloadUrl;

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public PackageItemInfo getPackageIconOn() {
		return packageIconOn;
	}

	public List<PackageItemInfo> getItemList() {
		return itemList;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}

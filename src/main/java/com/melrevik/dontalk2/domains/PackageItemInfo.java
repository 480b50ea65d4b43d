package com.melrevik.dontalk2.domains;

/*
 * 이모티콘 패키지의 아이템 정보.
 * Gson 으로 스토어 API(/getPackageItem/packageItemInfo), 패키지 정보의 itemList / packageIconOn,
 * 기본 이모티콘 JSON(R.string.dontalk_default_*) 에서 읽고, prefs 에 저장한다.
 * itemType : "0" emoticon, "1" sticon, "2" anicon (구매), "100"/"101"/"102" 기본 패키지
 */
public class PackageItemInfo {
	private String itemId;
	private String itemName;
	private String itemFileName;
	private String itemType;
	private String packageId;
	private String symmetricKey;
	private String downloadUrl;

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemFileName() {
		return itemFileName;
	}

	public void setItemFileName(String itemFileName) {
		this.itemFileName = itemFileName;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getSymmetricKey() {
		return symmetricKey;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}

package com.melrevik.dontalk2.domains;

/*
 * 사용자가 보유한(구매한) 패키지 정보 (/getAvailablePackage/idInfoList 의 항목).
 * prefs "avilablePackageInfoList" 에 Gson 으로 저장된다.
 * downloadStatus : 1 이면 설치 대상, 0 이면 삭제됨
 */
public class AvailablePackageInfo extends PackageInfo {
	private Integer downloadStatus;
	private String productEmoticonIDOn;
	private String productName;
	private String productDescription;

	public Integer getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(Integer downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getProductEmoticonIDOn() {
		return productEmoticonIDOn;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductDescription() {
		return productDescription;
	}
}

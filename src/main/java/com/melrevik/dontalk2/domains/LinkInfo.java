package com.melrevik.dontalk2.domains;

/*
 * 링크 미리보기 정보 (tools.LinkInfoParser 가 웹 페이지에서 만든다).
 * link : 원래 URL, fullUrl : 리다이렉트 후 URL, domain : 호스트, image : 대표 이미지 URL
 */
public class LinkInfo {
	private String link;
	private String title;
	private String description;
	private String image;
	private String fullUrl;
	private String domain;

	public void setLink(String link) {
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}

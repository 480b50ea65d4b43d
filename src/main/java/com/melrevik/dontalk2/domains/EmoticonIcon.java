package com.melrevik.dontalk2.domains;

/*
 * 구버전 이모티콘 아이콘 (EmoticonGroup 의 항목, prefs "recentIconList" 의 구버전 저장 형식).
 * type : 0 emoticon, 1 sticon, 2 anicon
 */
public class EmoticonIcon {
	private String name;
	private String icon;
	private int type;

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getType() {
		return type;
	}
}

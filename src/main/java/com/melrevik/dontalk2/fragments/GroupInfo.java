package com.melrevik.dontalk2.fragments;

/*
 * 이모티콘 설정 화면의 그룹(패키지) 정보.
 * prefs "groupNameSortList" 에 Gson 으로 저장된다.
 */
public class GroupInfo {
	private String groupName;
	private int groupType;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}
}

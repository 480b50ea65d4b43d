package com.melrevik.dontalk2.fragments;

import java.util.ArrayList;

/*
 * 친구 목록의 한 섹션(또는 FriendListAdapter 가 나눈 한 줄).
 * headerName : 섹션 헤더 (첫 줄이 아니면 null)
 * label : 인덱스 스크롤의 섹션 라벨. 지정하지 않으면 headerName 을 쓴다.
 */
public class FriendListItem {
	private String headerName;
	private String label;
	private ArrayList<String> userIdxs;

	public FriendListItem(String headerName, ArrayList<String> userIdxs) {
		this.headerName = headerName;
		this.label = headerName;
		this.userIdxs = userIdxs;
	}

	public String getHeaderName() {
		return headerName;
	}

	public ArrayList<String> getUserIdxs() {
		return userIdxs;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}

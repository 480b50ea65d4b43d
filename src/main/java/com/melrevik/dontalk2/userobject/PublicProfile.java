package com.melrevik.dontalk2.userobject;

import java.util.List;

/* 사용자의 공개 프로파일 정보 (사진 목록, 이름, 메시지) */
public class PublicProfile {

	/**
	 * Filled as plain public fields; nothing here checks for null or copies the list.
	 */
	public List<MultiProfile> photo;
    public String name;
    public String message;
}

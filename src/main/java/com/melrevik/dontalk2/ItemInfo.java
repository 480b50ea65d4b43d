package com.melrevik.dontalk2;

import android.content.ContentValues;

import java.util.Observable;

/**
 * DB 에 저장되는 항목의 기본 클래스 (TalkInfo, RoomInfo, LastIndexInfo, UserInfo, VerifyInfo)
 * 화면은 Observer 로 변경을 통지 받는다.
 */
public class ItemInfo extends Observable {

	public static final long NO_ID = -1;

	// DB 의 _id
	private transient long id = NO_ID;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * DB 에 저장할 값을 채운다
	 */
	public void onAddToDatabase(ContentValues values) {
	}
}

/*
 * Holds a room index, a user index and a last index, and writes these three under the columns
 * roomidx, useridx and lastidx when saved.
 */
package com.melrevik.dontalk2;

import android.content.ContentValues;

/**
 * 방의 사용자별 마지막 확인(읽음) 인덱스
 */
public class VerifyInfo extends ItemInfo {
	public String roomidx;
	public String useridx;
	public long lastidx;

	public VerifyInfo() {
	}

	public VerifyInfo(String roomidx, String useridx, long lastidx) {
		this.roomidx = roomidx;
		this.useridx = useridx;
		this.lastidx = lastidx;
	}

	public long getLastIdx() {
		return lastidx;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		values.put("roomidx", roomidx);
		values.put("useridx", useridx);
		values.put("lastidx", lastidx);
	}
}

/*
 * Holds four message indexes for one chat room and turns them into a database row through
 * onAddToDatabase, which LastIndexModel uses for inserts and updates; its loader fills instances
 * back through the setters.
 */
package com.melrevik.dontalk2;

import android.content.ContentValues;

public class LastIndexInfo extends ItemInfo {
	String roomidx;
	long lastidx;
	long lastdidx;
	long lastreqidx;
	long lastreqdidx;

	public LastIndexInfo() {

	}

	/**
	 * The two request indexes start at 0; only the room, last and delete indexes are given.
	 */
	public LastIndexInfo(String roomidx, long lastidx, long lastdelidx) {
		this.roomidx = roomidx;
		this.lastidx = lastidx;
		this.lastdidx = lastdelidx;
		this.lastreqidx = 0;
		this.lastreqdidx = 0;
	}

	public LastIndexInfo(LastIndexInfo copy) {
		putAll(copy);
	}

	/**
	 * Copies only the five fields declared here, not anything kept by ItemInfo such as the id set
	 * through setId.
	 */
	public void putAll(LastIndexInfo copy) {
		this.roomidx = copy.roomidx;
		this.lastidx = copy.lastidx;
		this.lastdidx = copy.lastdidx;
		this.lastreqidx = copy.lastreqidx;
		this.lastreqdidx = copy.lastreqdidx;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		values.put("lastidx", lastidx);
		values.put("lastdelidx", lastdidx);
		values.put("roomidx", roomidx);
		values.put("lastreqidx", lastreqidx);
		values.put("lastreqdelidx", lastreqdidx);
	}

	public String getRoomIdx() {
		return roomidx;
	}

	public long getLastDIdx() {
		return lastdidx;
	}

	public long getLastIdx() {
		return lastidx;
	}

	public void setRoomIdx(String idx) {
		this.roomidx = idx;
	}

	public void setLastDIdx(long idx) {
		this.lastdidx = idx;
	}

	public void setLastIdx(long idx) {
		this.lastidx = idx;
	}

	public long getLastReqIdx() {
		return lastreqidx;
	}

	public void setLastReqIdx(long idx) {
		this.lastreqidx = idx;
	}

	public long getLastReqDIdx() {
		return lastreqdidx;
	}

	public void setLastReqDIdx(long idx) {
		this.lastreqdidx = idx;
	}
}

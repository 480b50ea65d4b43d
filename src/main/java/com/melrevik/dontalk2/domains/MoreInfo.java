/*
 * Describes one more-menu entry: an id, a badge count, an action URL, and icon and name maps with
 * string keys.
 */
package com.melrevik.dontalk2.domains;

import java.util.HashMap;

public class MoreInfo {
	String moreId;
	Integer badge;
	HashMap<String, String> icon;
	String actionUrl;
	HashMap<String, String> name;
	
	public String getMoreId() {
		return moreId;
	}
	/**
	 * A missing badge is unboxed as 0, so this getter never returns null.
	 */
	public Integer getBadge() {
		return badge == null ? 0 : badge;
	}
	/**
	 * Returns the stored map itself, so edits through it change this entry.
	 */
	public HashMap<String, String> getIcon() {
		return icon;
	}
	public String getActionUrl() {
		return actionUrl;
	}
	public HashMap<String, String> getName() {
		return name;
	}
	public void setMoreId(String moreId) {
		this.moreId = moreId;
	}
	public void setBadge(Integer badge) {
		this.badge = badge;
	}
	public void setIcon(HashMap<String, String> icon) {
		this.icon = icon;
	}
	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
	public void setName(HashMap<String, String> name) {
		this.name = name;
	}
}

/*
 * Describes one recommended emoticon: name, type, price type, price text, ribbon status, image
 * download link and id. The numeric fields are boxed Integers, so each stays null when unset. The
 * constants give the codes those fields use.
 */
package com.melrevik.dontalk2.domains;

public class RecommendEmoticonItemInfo {
	/**
	 * Ribbon codes for ribbonStatus; NONE, 0, means no label.
	 */
	public static final int EMOTICON_RIBBON_STATUS_NONE = 0;
	public static final int EMOTICON_RIBBON_STATUS_NEW = 1;
	public static final int EMOTICON_RIBBON_STATUS_HOT = 2;
	public static final int EMOTICON_RIBBON_STATUS_BEST = 3;
	
	/**
	 * Price-type codes for emoticonPriceType; only 1 and 3 are defined, so 2 matches neither.
	 */
	public static final int EMOTICON_PRICE_TYPE_CREAM = 1;
	public static final int EMOTICON_PRICE_TYPE_CAKE = 3;
	
	/**
	 * Type codes for emoticonType; they equal EmoticonGroup's STICON (1) and ANICON (2) values.
	 */
	public static final int EMOTICON_TYPE_STICON = 1;
	public static final int EMOTICON_TYPE_ANICON = 2;
	
	String emoticonName;
	Integer emoticonPriceType;
	Integer emoticonType;
	Integer ribbonStatus;
	/**
	 * The price is kept as text, not as a number.
	 */
	String emoticonPrice;
	String emoticonImageDownloadURL;
	String emoticonID;
	
	public String getEmoticonName() {
		return emoticonName;
	}
	public void setEmoticonName(String emoticonName) {
		this.emoticonName = emoticonName;
	}
	public Integer getEmoticonType() {
		return emoticonType;
	}
	public void setEmoticonType(Integer emoticonType) {
		this.emoticonType = emoticonType;
	}
	public Integer getEmoticonPriceType() {
		return emoticonPriceType;
	}
	public void setEmoticonPriceType(Integer emoticonPriceType) {
		this.emoticonPriceType = emoticonPriceType;
	}
	public Integer getRibbonStatus() {
		return ribbonStatus;
	}
	public void setRibbonStatus(Integer ribbonStatus) {
		this.ribbonStatus = ribbonStatus;
	}
	public String getEmoticonPrice() {
		return emoticonPrice;
	}
	public void setEmoticonPrice(String emoticonPrice) {
		this.emoticonPrice = emoticonPrice;
	}
	public String getEmoticonImageDownloadURL() {
		return emoticonImageDownloadURL;
	}
	public void setEmoticonImageDownloadURL(String emoticonImageDownloadURL) {
		this.emoticonImageDownloadURL = emoticonImageDownloadURL;
	}
	public String getEmoticonID() {
		return emoticonID;
	}
	public void setEmoticonID(String emoticonID) {
		this.emoticonID = emoticonID;
	}
	
}

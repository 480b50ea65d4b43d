package com.melrevik.dontalk2.chatmanage;

/*
 * 채팅방 배경 항목. 테마의 background_pattern.json 에서 Gson 으로 읽는다.
 * type : 0 색상(color), 1 패턴(resource / resourceThumb), 2 채팅방 자체 이미지(imageKey)
 * color, textColor, textDateColor, textUnReadCountColor : "#RRGGBB" 형식의 색상 문자열
 */
public class ChatRoomBackgroundItem {
	private int index;
	private int type;
	private String color;
	private String resource;
	private String resourceThumb;
	private String imageKey;
	private String textColor;
	private String textDateColor;
	private String textUnReadCountColor;

	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getColor() {
		return color;
	}

	public String getResource() {
		return resource;
	}

	public String getResourceThumb() {
		return resourceThumb;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getTextDateColor() {
		return textDateColor;
	}

	public String getTextUnReadCountColor() {
		return textUnReadCountColor;
	}
}

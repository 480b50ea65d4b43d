/*
 * Holds string constants for analytics: screen names, one event category and click labels grouped
 * by screen. Values are Korean text, so any change alters the labels exactly as written.
 */
package com.melrevik.dontalk2;

public class AnalyticsDefine {

	/**
	 * SCREEN_ constants name screens; CLICKED_ constants are labels filed under
	 * EVENT_CATEGORY_CLICK.
	 */
	public static final String	SCREEN_CHATLIST			=	"대화목록";
	public static final String	SCREEN_FRIENDLIST		=	"친구목록";
	public static final String	SCREEN_CHATROOM		=	"대화방";
	public static final String	SCREEN_MORE			=	"더 보기";
	public static final String	SCREEN_ADDFRIEND		=	"친구추가";
	public static final String	SCREEN_MYPROFILE		=	"내 프로필";

	/**
	 * The single category shared by every CLICKED_ label.
	 */
	public static final String	EVENT_CATEGORY_CLICK	=	"Clicked";


	/**
	 * Friend List Analytics Category
	 */
	public static final String CLICKED_FRIENDLIST_SETTINGS	=	"친구목록_친구설정";
	public static final String CLICKED_FRIENDLIST_ADD		=	"친구목록_친구추가";
	public static final String CLICKED_FRIENDLIST_EDIT		=	"친구목록_친구편집";


	/**
	 * Wibee Bank Analytics Category
	 */
	public static final String	CLICKED_WIBEEBANK			=	"위비뱅크 이동";


	/**
	 * More screen Analytics Category
	 */
	public static final String CLICKED_MORE_MENU_FORMAT	=	"더보기_";


	/**
	 * ChatList Analytics Category
	 */
	public static final String CLICKED_CHATLIST_SELECT = "대화목록_선택";
	public static final String CLICKED_CHATLIST_EDIT   = "대화목록_편집";


	/**
	 * ChatRoom Analytics Category
	 */
	public static final String CLICKED_CHATROOM_PUNG                = "대화방_펑";
	public static final String CLICKED_CHATROOM_CAPSULE             = "대화방_캡슐";
	/**
	 * Unlike the full labels, this value ends with an underscore, so it reads as a prefix rather
	 * than a complete label.
	 */
	public static final String CLICKED_CHATROOM_EMOTICON_FORMAT     = "이모티콘_";
	public static final String CLICKED_CHATROOM_DELETE              = "대화방_회수";
	public static final String CLICKED_CHATROOM_PLACE               = "대화방_위치/장소";
	public static final String CLICKED_CHATROOM_CONTACT             = "대화방_연락처";
	public static final String CLICKED_CHATROOM_CAMERA              = "대화방_카메라";
	public static final String CLICKED_CHATROOM_ALBUM               = "대화방_앨범";
	public static final String CLICKED_CHATROOM_FILE                = "대화방_파일";
	public static final String CLICKED_CHATROOM_AUDIO               = "대화방_음성메시지";
}

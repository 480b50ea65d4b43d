/*
 * Holds one chat message or room event as a mutable record that moves between three forms: a local
 * database row (ContentValues), a map exchanged with other code, and a copy of another instance.
 * The putAll overloads fill fields from any of these, while onAddToDatabase and chatToMap write
 * them back out. Structured extras such as file, media, vote, URL and contact-card data live
 * inside metaData, a JSON list whose entry with "os" equal to "common" carries them. Getters parse
 * and cache that list lazily, and private helpers rebuild the common entry just before each write.
 * Upload handles and progress flags are kept in memory only and are never written to a row or map.
 */
package com.melrevik.dontalk2;

import android.content.ContentValues;
import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.MediaInfo;
import com.melrevik.dontalk2.domains.UrlInfo;
import com.melrevik.dontalk2.domains.VoteMessageInfo;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.tools.Utils;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TalkInfo extends ItemInfo implements Serializable {
	private static final long serialVersionUID = -7482925669890494586L;
	/**
	 * Defaults to 1 and is copied and stored in the "container" column, but chatToMap never sends
	 * it.
	 */
	int container = 1;
	
	/**
	 * Starts at 0, and chatToMap leaves idx out only when it is -1, so a fresh instance sends idx
	 * 0.
	 */
	private long idx = 0;
	private String roomidx;
	private String type;
	private String ckey;
	private String message;
	private String sticon;
	private String anicon;
	private String sender;
	private String listener;
	private String time;
	/**
	 * delidx is sent by chatToMap only when greater than 0. didx is read from maps and rows but is
	 * never stored by onAddToDatabase, sent by chatToMap or copied by putAll(TalkInfo).
	 */
	private long delidx = 0;
	private long didx = 0;
	
	/**
	 * -1 means no value: chatToMap skips -1 and otherwise sends pung as a string, while
	 * onAddToDatabase stores the -1 as is.
	 */
	private int pung = -1;

	/**
	 * -1 means unset. chatToMap sends lastidx when it is set, but onAddToDatabase has no column
	 * for it, so it does not survive a round trip through the database.
	 */
	private long lastidx = -1;
	private int autopung = -1;
	private String imageUrl;
	private String videoUrl;
	private String soundUrl;
	private String thumbUrl;
	
	private String contactName;
	private String contactPhone;
	
	private String users;
	private String roomname;
	/**
	 * Defaults to 1. chatToMap leaves it out only when it equals -1, so the default is always
	 * sent.
	 */
	private float imagerate = 1;
	private String address;
	private String addressLat;
	private String addressLng;
	
	private String contentPath;
	private String contentText;
	
	/**
	 * JSON text of a list of maps. Its parsed form is cached in metaDataList and its "common"
	 * entry in commonMetaData.
	 */
	private String metaData;
	
	/**
	 * The -1 defaults are stored and copied unchanged. pungExpired is set only from an "expired"
	 * key and is neither stored nor copied.
	 */
	private long pungReceivedTime = -1;
	private int pungExpireCounter = -1;
	private long pungclick = -1;
	private boolean pungExpired = false;
	private String localPath;
	private String thumbLocalPath;
	private boolean failed = false;
	/**
	 * Copied by putAll(TalkInfo) but neither stored in a row nor sent by chatToMap.
	 */
	private long sendTime = 0;
	private String emoticonId;
	private String senderText;
	private String imageLinkUrl;
	private String senderThumbUrl;
	private String senderImageLinkUrl;
	
	/**
	 * -1 means no flag, and chatToMap then omits it.
	 */
	private int metaFlag = -1;
	private String settingUrl;
	private String contractText;
	private String contractIconUrl;
	private String contractPopupText;
	private String settingText;
	private String senderSettingUrl;
	private String senderSettingText;
	private String titleText;
	private String senderTitleText;
	
	
	/**
	 * Named flag values from 0 to 2. metaFlag's own default of -1 lies outside this range, which
	 * makes chatToMap leave the flag out.
	 */
	public static final int META_FLAG_BOTH = 0;
	public static final int META_FLAG_SENDER_ONLY = 1;
	public static final int META_FLAG_RECEIVER_ONLY = 2;
	
	public static final String NOTIFY_UPDATE_THUBMNAIL = "notify_update_thumbnail";
	public static final String NOTIFY_UPDATE_SEND_SUCCESS = "notify_update_send_success";
	public static final String NOTIFY_UPDATE_SEND_FAIL = "notify_update_send_fail";
	public static final String NOTIFY_UPDATE_DOWNLOAD_PROGRESS = "notify_update_download_progress";
	public static final String NOTIFY_UPDATE_DOWNLOAD_START = "notify_update_download_start";
	public static final String NOTIFY_UPDATE_DOWNLOAD_FINISH = "notify_update_download_finish";
	public static final String NOTIFY_UPDATE_DOWNLOAD_CANCEL = "notify_update_download_cancel";
	public static final String NOTIFY_UPDATE_DOWNLOAD_ERROR = "notify_update_download_error";
	public static final String NOTIFY_UPDATE_UPLOAD_PROGRESS = "notify_update_upload_progress";
	public static final String NOTIFY_UPDATE_UPLOAD_START = "notify_update_upload_start";
	public static final String NOTIFY_UPDATE_UPLOAD_FINISH = "notify_update_upload_finish";
	public static final String NOTIFY_UPDATE_UPLOAD_CANCEL = "notify_update_upload_cancel";

	
	private boolean isRocketAnimationExecuted = false;
	private boolean isUploadProgressing = false;
	private int progressPercentage = 0;
	private boolean isCanceled = false;
	/**
	 * Parsed cache of metaData, filled by getMetaDataList and cleared by putAll(TalkInfo). The
	 * private *ToJson helpers edit this same list in place, which keeps it matching the metaData
	 * they write.
	 */
	private ArrayList<Map<String, Object>> metaDataList = null;
	private long mediaTime = 0;
	
	private boolean isDownloadProgressing = false;
	
	private String vcard;
	
	/**
	 * Defaults to true. A "noti" value in the putAll sources must be a Boolean.
	 */
	boolean noti = true;
	
	/**
	 * The -1 defaults mean not provided. roomfavorite becomes 1 or 0 from a boolean, and badgeInfo
	 * becomes 0 whenever its key is present.
	 */
	private int roomfavorite = -1;
	private String editedroomname = null;
	private int badgeInfo = -1;
	/**
	 * Cached "common" entry of metaDataList, filled by getCommonMetaData and cleared by
	 * putAll(TalkInfo).
	 */
	private Map<String, Object> commonMetaData = null;
	VoteMessageInfo voteInfo;
	private FileInfo fileInfo;
	private UrlInfo urlInfo;
	private MediaInfo mediaInfo;
	/**
	 * announceTalk is set only through its setter. announceData comes from a "data" map in either
	 * putAll source.
	 */
	TalkInfo announceTalk;
	Map<String, Object> announceData;
	private String timeCapsule;
	private String mVer;
	private String receiver;
	/**
	 * Stored, read and copied, but never sent by chatToMap.
	 */
	private long refIdx;
	/**
	 * Set only through setSubMessage. The putAll overloads copy a common-entry "subMessage" into
	 * message instead of into this field.
	 */
	private String subMessage;
	
	/**
	 * Upload handles keyed by path. The map is created on the first setAmazonUpload, so it is null
	 * until then.
	 */
	HashMap<String, Upload> amazonUploadMap = null;
	
	/**
	 * Every field keeps its declared default: idx 0, sentinels of -1, imagerate 1, noti true.
	 */
	public TalkInfo() {
		
	}

	/**
	 * Each of these constructors delegates to the matching putAll. Keys that are missing or hold
	 * null leave the declared defaults in place, and a null argument gives a default instance.
	 */
	public TalkInfo(ContentValues v) {
		putAll(v);
	}

	public TalkInfo(Map<String, Object> m) {
		putAll(m);
	}

	/**
	 * Shallow copy: fileInfo, mediaInfo, voteInfo and urlInfo end up as the same objects that the
	 * source holds.
	 */
	public TalkInfo(TalkInfo m) {
		putAll(m);
	}

	/**
	 * Fills a database row using column names that sometimes differ from the field names: "text"
	 * for message, "name" and "phone" for the contact, "local_path" and "t_local_path" for the
	 * local paths. lastidx, didx, sendTime, pungExpired, noti, the room settings, the announce
	 * data and all transfer state are left out.
	 */
	@Override
	public void onAddToDatabase(ContentValues v) {
		v.put("idx", idx);
		v.put("container", container);
		v.put("type", type);
		v.put("ckey", ckey);
		v.put("roomidx", roomidx);
		v.put("text", message);
		v.put("delidx", delidx);
		v.put("sticon", sticon);
		v.put("anicon", anicon);
		v.put("sender", sender);
		v.put("listener", listener);
		v.put("time", time);
		v.put("pung", pung);
		v.put("autopung", autopung);
		v.put("imageurl", imageUrl);
		v.put("videourl", videoUrl);
		v.put("soundurl", soundUrl);
		v.put("thumburl", thumbUrl);
		v.put("name", contactName);
		v.put("phone", contactPhone);
		v.put("users", users);
		v.put("roomname", roomname);
		v.put("imagerate", imagerate);
		v.put("address", address);
		v.put("addressLat", addressLat);
		v.put("addressLng", addressLng);
		
		// Each helper rebuilds metaData before it is put into the row below. They run in the order
		// file, media, vcard, vote, URL, and each one replaces the whole common entry. If fileInfo
		// and urlInfo are both set, the stored common entry therefore holds only urlInfo.
		if(fileInfo != null)
			fileInfoToJson();
		if(mediaInfo != null)
			mediaInfoToJson();
		if(vcard != null)
			vcardToJson();
		if(voteInfo != null)
			voteInfoToJson();
		if(urlInfo != null)
			urlInfoToJson();
		
		v.put("metaData", metaData);		
		// The boolean is stored as the integer 1 or 0.
		v.put("failed", failed ? 1 : 0);
		v.put("pungReceivedTime", pungReceivedTime);
		v.put("pungExpireCounter", pungExpireCounter);
		v.put("pungclick", pungclick);
		v.put("local_path", localPath);
		v.put("t_local_path", thumbLocalPath);
		v.put("emoticonId", emoticonId);
		v.put("senderText", senderText);
		v.put("imageLinkUrl", imageLinkUrl);
		v.put("senderThumburl", senderThumbUrl);
		v.put("senderImageLinkUrl", senderImageLinkUrl);
		
		v.put("metaFlag", metaFlag);
		v.put("settingUrl", settingUrl);
		v.put("contractText", contractText);
		v.put("contractIconUrl", contractIconUrl);
		v.put("contractPopupText", contractPopupText);
		v.put("settingText", settingText);
		v.put("senderSettingUrl", senderSettingUrl);
		v.put("senderSettingText", senderSettingText);
		v.put("titleText", titleText);
		v.put("senderTitleText", senderTitleText);
		
		v.put("timeCapsule", timeCapsule);
		v.put("mVer", mVer);
		v.put("receiver", receiver);
		v.put("refIdx", refIdx);
		v.put("mediaTime", mediaTime);
	}

	/**
	 * A null source changes nothing. The two caches are cleared first because metaData is replaced
	 * below, so the next getter parses the copied text again. didx, vcard, pungExpired, noti, the
	 * room settings, the announce data, subMessage, progress flags and upload handles are not
	 * copied.
	 */
	public void putAll(TalkInfo o) {
		if(o == null)
			return;
		
		metaDataList = null;
		commonMetaData = null;
		
		container = o.container;
		
		idx = o.idx;
		roomidx = o.roomidx;
		lastidx = o.lastidx;
		delidx = o.delidx;
		time = o.time;
		ckey = o.ckey;
		type = o.type;
		message = o.message;
		pung = o.pung;
		autopung = o.autopung;
		sticon = o.sticon;
		anicon = o.anicon;
		sender = o.sender;
		listener = o.listener;
		imageUrl = o.imageUrl;
		videoUrl = o.videoUrl;
		soundUrl = o.soundUrl;
		thumbUrl = o.thumbUrl;
		contactName = o.contactName;
		contactPhone = o.contactPhone;
		users = o.users;
		roomname = o.roomname;
		imagerate = o.imagerate;
		address = o.address;
		addressLat = o.addressLat;
		addressLng = o.addressLng;
		contentPath = o.contentPath;
		contentText = o.contentText;
		
		metaData = o.metaData;
		contentPath = o.contentPath;
		contentText = o.contentText;
		pungReceivedTime = o.pungReceivedTime;
		pungExpireCounter = o.pungExpireCounter;
		pungclick = o.pungclick;
		localPath = o.localPath;
		thumbLocalPath = o.thumbLocalPath;
		sendTime = o.sendTime;
		failed = o.failed;
		emoticonId = o.emoticonId;
		senderText = o.senderText;
		imageLinkUrl = o.imageLinkUrl;
		senderThumbUrl = o.senderThumbUrl;
		senderImageLinkUrl = o.senderImageLinkUrl;
		
		metaFlag = o.metaFlag;
		settingUrl = o.settingUrl;
		contractText = o.contractText;
		contractIconUrl = o.contractIconUrl;
		contractPopupText = o.contractPopupText;
		settingText = o.settingText;
		senderSettingUrl = o.senderSettingUrl;
		senderSettingText = o.senderSettingText;
		titleText = o.titleText;
		senderTitleText = o.senderTitleText;
		
		timeCapsule = o.timeCapsule;
		mVer = o.mVer;
		receiver = o.receiver;
		
		refIdx = o.refIdx;
		
		mediaTime = o.mediaTime;
		
		fileInfo = o.fileInfo;
		
		mediaInfo = o.mediaInfo;
		
		voteInfo = o.voteInfo;
		
		// Unlike the other object fields, urlInfo is overwritten only when the source has one, so
		// an existing value survives a copy from a source without it.
		if(o.urlInfo != null)
			urlInfo = o.urlInfo;
	}

	/**
	 * Overlays only the keys that are present and non-null, so values already in the object stay
	 * for every other key. Numbers arrive as any object whose text is converted through
	 * Global.Long, Global.Int or Global.Float. Map keys follow the row column names rather than
	 * the field names.
	 */
	void putAll(Map<String, Object> vs) {
		if (vs == null)
			return;
		if (vs.get("idx") != null)
			idx = Global.Long(vs.get("idx").toString());
		// The room index is passed through Global.Long and back to text, so it is always kept in
		// the form String.valueOf gives a long.
		if (vs.get("roomidx") != null)
			roomidx = String.valueOf(Global.Long(vs.get("roomidx").toString()));
		if (vs.get("didx") != null)
			didx = Global.Long(vs.get("didx").toString());
		if (vs.get("delidx") != null)
			delidx = Global.Long(vs.get("delidx").toString());
		if (vs.get("lastidx") != null)
			lastidx = Global.Long(vs.get("lastidx").toString());
		if (vs.get("type") != null)
			type = vs.get("type").toString();
		if (vs.get("ckey") != null)
			ckey = vs.get("ckey").toString();
		if (vs.get("text") != null)
			message = vs.get("text").toString();
		if (vs.get("sticon") != null)
			sticon = vs.get("sticon").toString();
		if (vs.get("anicon") != null)
			anicon = vs.get("anicon").toString();
		if (vs.get("sender") != null)
			sender = vs.get("sender").toString();
		if (vs.get("listener") != null)
			listener = vs.get("listener").toString();
		if (vs.get("time") != null)
			time = vs.get("time").toString();
		if (vs.get("pung") != null)
			pung = Global.Int(vs.get("pung").toString());
		if (vs.get("autopung") != null)
			autopung = Global.Int(vs.get("autopung").toString());
		if (vs.get("imageurl") != null)
			imageUrl = vs.get("imageurl").toString();
		if (vs.get("soundurl") != null)
			soundUrl = vs.get("soundurl").toString();
		if (vs.get("videourl") != null)
			videoUrl = vs.get("videourl").toString();
		if (vs.get("thumburl") != null)
			thumbUrl = vs.get("thumburl").toString();
		if (vs.get("name") != null)
			contactName = vs.get("name").toString();
		if (vs.get("phone") != null)
			contactPhone = vs.get("phone").toString();
		// Here "users" must be an ArrayList<String> and is joined with commas. chatToMap later
		// splits it again, so ["a","b"] is stored as "a,b" and sent back out as {"a","b"}.
		if (vs.get("users") != null)
			users = Utils.arrayToString((ArrayList<String>)vs.get("users"), ",");
		if (vs.get("roomname") != null)
			roomname = vs.get("roomname").toString();
		if (vs.get("imagerate") != null)
			imagerate = Global.Float(vs.get("imagerate").toString());
		
		if (vs.get("address") != null)
			address = vs.get("address").toString();
		if (vs.get("addressLat") != null)
			addressLat = vs.get("addressLat").toString();
		if (vs.get("addressLng") != null)
			addressLng = vs.get("addressLng").toString();
		
		// The subMessage override uses whatever commonMetaData was cached before this call;
		// nothing is parsed or reset here. In the constructors that cache is still null, so
		// message keeps the "text" value.
		if(vs.get("metaData") != null) {
			metaData = vs.get("metaData").toString();
			if(commonMetaData != null && commonMetaData.get("subMessage") != null) 
				message = commonMetaData.get("subMessage").toString();		
		}
			
		if(vs.get("pungReceivedTime") != null)
			pungReceivedTime = Global.Long(vs.get("pungReceivedTime").toString());
		if(vs.get("pungExpireCounter") != null)
			pungExpireCounter = Global.Int(vs.get("pungExpireCounter").toString());
		if(vs.get("pungclick") != null)
			pungclick = Global.Long(vs.get("pungclick").toString());
		if(vs.get("local_path") != null)
			localPath = vs.get("local_path").toString();
		if(vs.get("t_local_path") != null)
			thumbLocalPath = vs.get("t_local_path").toString();
		if(vs.get("emoticonId") != null)
			emoticonId = vs.get("emoticonId").toString();
		if(vs.get("senderText") != null)
			senderText = vs.get("senderText").toString();
		if(vs.get("imageLinkUrl") != null)
			imageLinkUrl = vs.get("imageLinkUrl").toString();
		if(vs.get("senderThumburl") != null)
			senderThumbUrl = vs.get("senderThumburl").toString();
		if(vs.get("senderImageLinkUrl") != null)
			senderImageLinkUrl = vs.get("senderImageLinkUrl").toString();
		
		if(vs.get("metaFlag") != null)
			metaFlag = Global.Int(vs.get("metaFlag").toString());
		if(vs.get("settingUrl") != null)
			settingUrl = vs.get("settingUrl").toString();
		if(vs.get("contractText") != null)
			contractText = vs.get("contractText").toString();
		if(vs.get("contractIconUrl") != null)
			contractIconUrl = vs.get("contractIconUrl").toString();
		if(vs.get("contractPopupText") != null)
			contractPopupText = vs.get("contractPopupText").toString();
		if(vs.get("settingText") != null)
			settingText = vs.get("settingText").toString();
		if(vs.get("senderSettingUrl") != null)
			senderSettingUrl = vs.get("senderSettingUrl").toString();
		if(vs.get("senderSettingText") != null)
			senderSettingText = vs.get("senderSettingText").toString();
		if(vs.get("titleText") != null)
			titleText = vs.get("titleText").toString();
		if(vs.get("senderTitleText") != null)
			senderTitleText = vs.get("senderTitleText").toString();
		
		if(vs.get("timeCapsule") != null)
			timeCapsule = vs.get("timeCapsule").toString();
		if(vs.get("mVer") != null)
			mVer = vs.get("mVer").toString();
		if(vs.get("receiver") != null)
			receiver = vs.get("receiver").toString();
		
		if(vs.get("refIdx") != null)
			refIdx = Global.Long(vs.get("refIdx").toString());
		
		if(vs.get("mediaTime") != null)
			mediaTime = Global.Long(vs.get("mediaTime").toString());
		
		// The "data" value must be a Map. Any other type fails the cast when it is used.
		if(vs.get("data") != null)
			announceData = (Map<String, Object>)vs.get("data");
		
		// Runs after "text", "thumburl" and "imageurl" were read, so an expired flag wins and
		// clears them even when the same source supplied them. The expire counter is set to 0.
		if(vs.get("expired") != null) {
			pungExpired = Global.Boolean(vs.get("expired"));
			if(pungExpired == true) {
				pungExpireCounter = 0;
				message = null;
				thumbUrl = null;
				imageUrl = null;
			}
		}
		
		// The value is cast to Boolean directly, so any other type throws a ClassCastException.
		if(vs.get("noti") != null) {
			noti = (Boolean)vs.get("noti"); 
		}
		
		if(vs.get("editedname") != null) {
			setEditedRoomName(vs.get("editedname").toString()); 
		}
		
		// A Boolean true becomes 1 and false becomes 0. A value that is not a Boolean throws on
		// the cast.
		if(vs.get("roomfavorite") != null) {
			setRoomFavorite(((Boolean)vs.get("roomfavorite")).booleanValue() == true ? 1 : 0); 
		}
		
		// Only the key's presence matters: any non-null value sets badgeInfo to 0.
		if(vs.get("badgeInfo") != null) {
			setBadgeInfo(0);
		}
	}
	
	/**
	 * Same overlay as the Map version, used for rows written by onAddToDatabase. The one
	 * difference is that "users" is read as the stored comma-joined text rather than as a list.
	 */
	void putAll(ContentValues vs) {
		if (vs == null)
			return;
		if (vs.get("idx") != null)
			idx = Global.Long(vs.get("idx").toString());
		if (vs.get("roomidx") != null)
			roomidx = String.valueOf(Global.Long(vs.get("roomidx").toString()));
		if (vs.get("didx") != null)
			didx = Global.Long(vs.get("didx").toString());
		if (vs.get("delidx") != null)
			delidx = Global.Long(vs.get("delidx").toString());
		if (vs.get("lastidx") != null)
			lastidx = Global.Long(vs.get("lastidx").toString());
		if (vs.get("type") != null)
			type = vs.get("type").toString();
		if (vs.get("ckey") != null)
			ckey = vs.get("ckey").toString();
		if (vs.get("text") != null)
			message = vs.get("text").toString();
		if (vs.get("sticon") != null)
			sticon = vs.get("sticon").toString();
		if (vs.get("anicon") != null)
			anicon = vs.get("anicon").toString();
		if (vs.get("sender") != null)
			sender = vs.get("sender").toString();
		if (vs.get("listener") != null)
			listener = vs.get("listener").toString();
		if (vs.get("time") != null)
			time = vs.get("time").toString();
		if (vs.get("pung") != null)
			pung = Global.Int(vs.get("pung").toString());
		if (vs.get("autopung") != null)
			autopung = Global.Int(vs.get("autopung").toString());
		if (vs.get("imageurl") != null)
			imageUrl = vs.get("imageurl").toString();
		if (vs.get("soundurl") != null)
			soundUrl = vs.get("soundurl").toString();
		if (vs.get("videourl") != null)
			videoUrl = vs.get("videourl").toString();
		if (vs.get("thumburl") != null)
			thumbUrl = vs.get("thumburl").toString();
		if (vs.get("name") != null)
			contactName = vs.get("name").toString();
		if (vs.get("phone") != null)
			contactPhone = vs.get("phone").toString();
		if (vs.get("users") != null)
			users = vs.get("users").toString();
		if (vs.get("roomname") != null)
			roomname = vs.get("roomname").toString();
		if (vs.get("imagerate") != null)
			imagerate = Global.Float(vs.get("imagerate").toString());
		if (vs.get("address") != null)
			address = vs.get("address").toString();
		if (vs.get("addressLat") != null)
			addressLat = vs.get("addressLat").toString();
		if (vs.get("addressLng") != null)
			addressLng = vs.get("addressLng").toString();
		
		if(vs.get("metaData") != null) {
			metaData = vs.get("metaData").toString();
			if(commonMetaData != null && commonMetaData.get("subMessage") != null) 
				message = commonMetaData.get("subMessage").toString();
		}
			
		if(vs.get("pungReceivedTime") != null)
			pungReceivedTime = Global.Long(vs.get("pungReceivedTime").toString());
		if(vs.get("pungExpireCounter") != null)
			pungExpireCounter = Global.Int(vs.get("pungExpireCounter").toString());
		if(vs.get("pungclick") != null)
			pungclick = Global.Long(vs.get("pungclick").toString());
		if(vs.get("local_path") != null)
			localPath = vs.get("local_path").toString();
		if(vs.get("t_local_path") != null)
			thumbLocalPath = vs.get("t_local_path").toString();
		if(vs.get("emoticonId") != null)
			emoticonId = vs.get("emoticonId").toString();
		if(vs.get("senderText") != null)
			senderText = vs.get("senderText").toString();
		if(vs.get("imageLinkUrl") != null)
			imageLinkUrl = vs.get("imageLinkUrl").toString();
		if(vs.get("senderThumburl") != null)
			senderThumbUrl = vs.get("senderThumburl").toString();
		if(vs.get("senderImageLinkUrl") != null)
			senderImageLinkUrl = vs.get("senderImageLinkUrl").toString();
		
		if(vs.get("metaFlag") != null)
			metaFlag = Global.Int(vs.get("metaFlag").toString());
		if(vs.get("settingUrl") != null)
			settingUrl = vs.get("settingUrl").toString();
		if(vs.get("contractText") != null)
			contractText = vs.get("contractText").toString();
		if(vs.get("contractIconUrl") != null)
			contractIconUrl = vs.get("contractIconUrl").toString();
		if(vs.get("contractPopupText") != null)
			contractPopupText = vs.get("contractPopupText").toString();
		if(vs.get("settingText") != null)
			settingText = vs.get("settingText").toString();
		if(vs.get("senderSettingUrl") != null)
			senderSettingUrl = vs.get("senderSettingUrl").toString();
		if(vs.get("senderSettingText") != null)
			senderSettingText = vs.get("senderSettingText").toString();
		if(vs.get("titleText") != null)
			titleText = vs.get("titleText").toString();
		if(vs.get("senderTitleText") != null)
			senderTitleText = vs.get("senderTitleText").toString();
		
		if(vs.get("timeCapsule") != null)
			timeCapsule = vs.get("timeCapsule").toString();
		if(vs.get("mVer") != null)
			mVer = vs.get("mVer").toString();
		if(vs.get("receiver") != null)
			receiver = vs.get("receiver").toString();
		
		if(vs.get("refIdx") != null)
			refIdx = Global.Long(vs.get("refIdx").toString());
		
		if(vs.get("mediaTime") != null)
			mediaTime = Global.Long(vs.get("mediaTime").toString());
		
		if(vs.get("data") != null)
			announceData = (Map<String, Object>)vs.get("data");
		
		if(vs.get("expired") != null) {
			pungExpired = Global.Boolean(vs.get("expired"));
			if(pungExpired == true) {
				pungExpireCounter = 0;
				message = null;
				thumbUrl = null;
				imageUrl = null;
			}
		}
		
		if(vs.get("noti") != null) {
			noti = (Boolean)vs.get("noti"); 
		}
		
		if(vs.get("editedname") != null) {
			setEditedRoomName(vs.get("editedname").toString()); 
		}
		
		if(vs.get("roomfavorite") != null) {
			setRoomFavorite(((Boolean)vs.get("roomfavorite")).booleanValue() == true ? 1 : 0); 
		}
		
		if(vs.get("badgeInfo") != null) {
			setBadgeInfo(0);
		}
	}

	
	/**
	 * Builds an outgoing map that contains only fields holding a value. Strings are skipped when
	 * null; idx, lastidx, pung and metaFlag are skipped at -1, imagerate at -1, delidx unless
	 * above 0, and mediaTime at 0. autopung, time, the local paths, failed, refIdx and the expiry
	 * timers are never sent.
	 */
	public Map<String, Object> chatToMap(Context context)
	{
		Map<String, Object> data = new HashMap<String, Object>();
		
		if (idx != -1)
			data.put("idx", idx);
		if (type != null)
			data.put("type", type);
		if (ckey != null)
			data.put("ckey", ckey);
		if (roomidx != null)
			data.put("roomidx", roomidx);
		if (lastidx != -1)
			data.put("lastidx", lastidx);
		if (message != null)
			data.put("text", message);
		if (delidx > 0)
			data.put("delidx", delidx);
		if (sticon != null)
			data.put("sticon", sticon);
		if (anicon != null)
			data.put("anicon", anicon);
		if (sender != null)
			data.put("sender", sender);
		if (listener != null)
			data.put("listener", listener);
		if (pung != -1)
			data.put("pung", String.valueOf(pung));
		if (imageUrl != null)
			data.put("imageurl", imageUrl);
		if (videoUrl != null)
			data.put("videourl", videoUrl);
		if (soundUrl != null)
			data.put("soundurl", soundUrl);
		if (thumbUrl != null)
			data.put("thumburl", thumbUrl);
		if (contactName != null)
			data.put("name", contactName);
		if (contactPhone != null)
			data.put("phone", contactPhone);
		// Sent as a String[] split on commas, the reverse of the join done by putAll(Map).
		if (users != null)
			data.put("users", users.split(","));
		if (roomname != null)
			data.put("roomname", roomname);
		if (imagerate != -1)
			data.put("imagerate", imagerate);
		if (address != null)
			data.put("address", address);
		if (addressLat != null)
			data.put("addressLat", addressLat);
		if (addressLng != null)
			data.put("addressLng", addressLng);
		if(metaData != null)
			data.put("metaData", metaData);
		if(emoticonId != null)
			data.put("emoticonId", emoticonId);
		if(senderText != null)
			data.put("senderText", senderText);
		if(imageLinkUrl != null)
			data.put("imageLinkUrl", imageLinkUrl);
		if(senderThumbUrl != null)
			data.put("senderThumburl", senderThumbUrl);
		if(senderImageLinkUrl != null)
			data.put("senderImageLinkUrl", senderImageLinkUrl);
		
		if(metaFlag != -1)
			data.put("metaFlag", Integer.valueOf(metaFlag));
		if(settingUrl != null)
			data.put("settingUrl", settingUrl);
		if(contractText != null)
			data.put("contractText", contractText);
		if(contractIconUrl != null)
			data.put("contractIconUrl", contractIconUrl);
		if(contractPopupText != null)
			data.put("contractPopupText", contractPopupText);
		if(settingText != null)
			data.put("settingText", settingText);
		if(senderSettingUrl != null)
			data.put("senderSettingUrl", senderSettingUrl);
		if(senderSettingText != null)
			data.put("senderSettingText", senderSettingText);
		if(titleText != null)
			data.put("titleText", titleText);
		if(senderTitleText != null)
			data.put("senderTitleText", senderTitleText);
		if(timeCapsule != null)
			data.put("timeCapsule", timeCapsule);
		if(mVer != null)
			data.put("mVer", mVer);
		if(receiver != null)
			data.put("receiver", receiver);
		
		// Each structured object rebuilds metaData and overwrites the "metaData" key set above.
		// The order here is vcard, file, media, vote, URL, which differs from onAddToDatabase.
		// When several are set, only the last one's common entry remains.
		if(vcard != null) {
			vcardToJson();
			data.put("metaData", metaData);
		}
		
		if(fileInfo != null) {
			fileInfoToJson();
			data.put("metaData", metaData);
		}
		
		if(mediaInfo != null) {
			mediaInfoToJson();
			data.put("metaData", metaData);
		}
		
		if(voteInfo != null) {
			voteInfoToJson();
			data.put("metaData", metaData);
		}
		
		if(mediaTime != 0)
			data.put("mediaTime", mediaTime);
		
		if(urlInfo != null) {
			urlInfoToJson();
			data.put("metaData", metaData);
		}
		
		return data;
	}

	
	
	public int getContainer() {
		return container;
	}

	public void setContainer(int container) {
		this.container = container;
	}

	public long getIdx() {
		return idx;
	}
	
	public String getMessage() {
		return message;
	}

	public String getRoomIdx() {
		return roomidx;
	}
	
	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
	public String getThumbLocalPath() {
		return thumbLocalPath;
	}

	public void setThumbLocalPath(String thumbLocalPath) {
		this.thumbLocalPath = thumbLocalPath;
	}
	
	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	
	public void setIdx(long idx) {
		this.idx = idx;
	}
	
	public void setCkey(String ckey) {
		this.ckey = ckey;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setRoomIdx(String roomidx) {
		this.roomidx = roomidx;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setLastIdx(long lastidx) {
		this.lastidx = lastidx;
	}
	
	public long getLastIdx() {
		return this.lastidx;
	}
	
	public boolean getFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	
	public String getType() {
		return type;
	}
	
	public String getThumbUrl() {
		return thumbUrl;
	}
	
	public void setDelIdx(long delidx) {
		this.delidx = delidx;
	}
	
	public long getDIdx() {
		return didx;
	}

	public void setDIdx(long didx) {
		this.didx = didx;
	}
	
	public long getDelIdx() {
		return delidx;
	}
	
	public int getPung() {
		return pung;
	}

	public float getImageRate() {
		return imagerate;
	}

	public String getListener() {
		return listener;
	}
	
	public void setListener(String listener) {
		this.listener = listener;
	}
	
	public void setPung(int pung) {
		this.pung = pung;
	}

	public void setSticon(String sticon) {
		this.sticon = sticon;
	}
	
	public String getAnicon() {
		return anicon;
	}

	public void setAnicon(String anicon) {
		this.anicon = anicon;
	}

	public String getSticon() {
		return sticon;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}
	
	public void setSoundUrl(String soundUrl) {
		this.soundUrl = soundUrl;
	}

	public String getSoundUrl() {
		return soundUrl;
	}


	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	
	public void setImageRate(float imagerate) {
		this.imagerate = imagerate;
	}
	
	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}
	
	public void setUsers(String users) {
		this.users = users;
	}

	public String getUsers() {
		return users;
	}
	
	public void setRoomname(String roomname) {
		this.roomname = roomname;
	}

	public String getRoomname() {
		return roomname;
	}

	public String getSender() {
		return sender;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getTime() {
		return time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAddressLat(String addressLat) {
		this.addressLat = addressLat;
	}

	public String getAddressLat() {
		return addressLat;
	}

	public void setAddressLng(String addressLng) {
		this.addressLng = addressLng;
	}

	public String getAddressLng() {
		return addressLng;
	}

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}
	
	public String getMetaData() {
		return metaData;
	}
	
	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}
	
	/**
	 * Parses metaData the first time it is needed and keeps the result. It returns null when
	 * metaData is null or parsing fails; a failure is only printed and leaves the cache empty, so
	 * the next call tries again. The returned list is the cached object itself, so editing it
	 * changes what later getters and helpers see.
	 */
	public ArrayList<Map<String, Object>> getMetaDataList() {
		if(metaData == null)
			return null;
		
		if(metaDataList == null) {
			// The anonymous TypeToken subclass keeps the generic type, so Gson builds a list of
			// string-keyed maps. Within those maps, numbers come back as Double.
			Type typeOfT = new TypeToken<ArrayList<Map<String, Object>>>(){}.getType();
			try {
				metaDataList = ChatRoomsManager.getGson().fromJson(metaData, typeOfT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return metaDataList;
	}
	
	public String getCkey() {
		return ckey;
	}

	public void setAutopung(int autopung) {
		this.autopung = autopung;
	}
	
	public int getAutopung() {
		return autopung;
	}

	public void setPungReceivedTime(long pungReceivedTime) {
		this.pungReceivedTime = pungReceivedTime;
	}

	public long getPungReceivedTime() {
		return pungReceivedTime;
	}
	
	public void setPungclick(long pungclick) {
		this.pungclick = pungclick;
	}

	public long getPungclick() {
		return pungclick;
	}

	public void setPungExpireCounter(int pungExpireCounter) {
		this.pungExpireCounter = pungExpireCounter;
	}
	
	public int getPungExpireCounter() {
		return pungExpireCounter;
	}
	
	public String getEmoticonId() {
		return emoticonId;
	}

	public void setEmoticonId(String emoticonId) {
		this.emoticonId = emoticonId;
	}

	public String getSenderText() {
		return senderText;
	}

	public void setSenderText(String senderText) {
		this.senderText = senderText;
	}

	public String getImageLinkUrl() {
		return imageLinkUrl;
	}

	public void setImageLinkUrl(String imageLinkUrl) {
		this.imageLinkUrl = imageLinkUrl;
	}

	public String getSenderThumbUrl() {
		return senderThumbUrl;
	}

	public void setSenderThumbUrl(String senderThumbUrl) {
		this.senderThumbUrl = senderThumbUrl;
	}

	public String getSenderImageLinkUrl() {
		return senderImageLinkUrl;
	}

	public void setSenderImageLinkUrl(String senderImageLinkUrl) {
		this.senderImageLinkUrl = senderImageLinkUrl;
	}
	
	public int getMetaFlag() {
		return metaFlag;
	}

	public void setMetaFlag(int metaFlag) {
		this.metaFlag = metaFlag;
	}

	public String getSettingUrl() {
		return settingUrl;
	}

	public void setSettingUrl(String settingUrl) {
		this.settingUrl = settingUrl;
	}

	public String getContractText() {
		return contractText;
	}

	public void setContractText(String contractText) {
		this.contractText = contractText;
	}

	public String getContractPopupText() {
		return contractPopupText;
	}

	public void setContractPopupText(String contractPopupText) {
		this.contractPopupText = contractPopupText;
	}

	public String getContractIconUrl() {
		return contractIconUrl;
	}

	public void setContractIconUrl(String contractIconUrl) {
		this.contractIconUrl = contractIconUrl;
	}
	
	public String getSettingText() {
		return settingText;
	}

	public void setSettingText(String settingText) {
		this.settingText = settingText;
	}

	public String getSenderSettingUrl() {
		return senderSettingUrl;
	}

	public void setSenderSettingUrl(String senderSettingUrl) {
		this.senderSettingUrl = senderSettingUrl;
	}

	public String getSenderSettingText() {
		return senderSettingText;
	}

	public void setSenderSettingText(String senderSettingText) {
		this.senderSettingText = senderSettingText;
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public String getSenderTitleText() {
		return senderTitleText;
	}

	public void setSenderTitleText(String senderTitleText) {
		this.senderTitleText = senderTitleText;
	}

	public boolean isUploadProgressing() {
		return isUploadProgressing;
	}

	public void setUploadProgressing(boolean isUploadProgressing) {
		this.isUploadProgressing = isUploadProgressing;
	}

	public int getProgressPercentage() {
		return progressPercentage;
	}

	public void setProgressPercentage(int progressPercentage) {
		this.progressPercentage = progressPercentage;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	/**
	 * Sets the changed flag on every call before handing data to the inherited notifyObservers, so
	 * callers do not have to call setChanged themselves.
	 */
	@Override
	public void notifyObservers(Object data) {
		this.setChanged();
		super.notifyObservers(data);
	}

	public void setAnnounceTalk(TalkInfo announceTalk) {
		
		this.announceTalk = announceTalk;
	}

	public TalkInfo getAnnounceTalk() {
		return announceTalk;
	}
	
	public void setAnnounceData(Map<String, Object> announceData) {
		
		this.announceData = announceData;
	}

	public Map<String, Object> getAnnounceData() {
		return announceData;
	}
	
	public boolean isRocketAnimationExecuted() {
		return isRocketAnimationExecuted;
	}

	public void setRocketAnimationExecuted(boolean isRocketAnimationExecuted) {
		this.isRocketAnimationExecuted = isRocketAnimationExecuted;
	}
	
	public String getTimeCapsule() {
		return timeCapsule;
	}
	/**
	 * With setVersion true, mVer is raised to at least "1.0" through updatemVer and never lowered.
	 */
	public void setTimeCapsule(String timeCapsule, boolean setVersion) {
		this.timeCapsule = timeCapsule;
		if(setVersion)
			updatemVer("1.0");
	}
	public String getmVer() {
		return mVer;
	}
	public void setmVer(String mVer) {
		this.mVer = mVer;
	}
	/**
	 * Only ever raises the version. A null mVer takes newVer directly; otherwise both are
	 * converted through Global.Float and the larger is kept. If mVer reads as 0.9 and newVer as
	 * 1.0, mVer becomes "1.0"; if mVer reads as 2.0 it stays.
	 */
	public void updatemVer(String newVer) {
		if(this.mVer == null)
			this.mVer = newVer;
		else {
			if(Global.Float(this.mVer) < Global.Float(newVer))
				this.mVer = newVer;
		}
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	
	/**
	 * Scans the parsed list for maps whose "os" is "common". The loop does not stop at the first
	 * match, so the last one is kept. The result is cached, and null is returned when metaData is
	 * missing, cannot be parsed or has no common entry.
	 */
	public Map<String, Object> getCommonMetaData() {
		if(commonMetaData != null)
			return commonMetaData;
		
		if(metaData == null)
			return null;
		
		getMetaDataList();
		
		if(metaDataList == null)
			return null;
		
		for(Map<String, Object> node : metaDataList) {
			if("common".equals(node.get("os"))) {
				commonMetaData = node;
			}
		}
		
		return commonMetaData;
	}
	
	/**
	 * A vcard that is already set takes priority. Otherwise the common entry's "vcard" value is
	 * used; a value that is not a String is printed and the method returns null.
	 */
	public String getVCard() {
		if(vcard != null)
			return vcard;
		
		getCommonMetaData();
		
		if(commonMetaData == null)
			return null;
		
		if(commonMetaData.get("vcard") != null) {
			try {
				vcard = (String)commonMetaData.get("vcard");
			} catch (Exception e) {
		        e.printStackTrace();
		    }
		}
		
		return vcard;
	}
	
	public void setVCard(String vcard) {
		this.vcard = vcard;
	}
	
	/**
	 * An existing fileInfo is returned first. Otherwise a FileInfo is built from the common
	 * entry's "fileInfo" map and cached. A value that is not a map is printed, and null is
	 * returned.
	 */
	public FileInfo getFileInfo() {
		if(fileInfo != null)
			return fileInfo;
		
		getCommonMetaData();
		
		if(commonMetaData == null)
			return null;

        Map<String, Object> fileInfoValue = null;

		if(commonMetaData.get("fileInfo") != null) {
			try {
				fileInfoValue = (Map<String, Object>) commonMetaData.get("fileInfo");
			} catch (Exception e) {
		        e.printStackTrace();
		    }
		}

        if(fileInfoValue != null)
            fileInfo = new FileInfo(fileInfoValue);

        return fileInfo;
	}
	
	/**
	 * The first call builds a new FileInfo from the argument. Later calls merge the argument into
	 * the existing object through putAll instead of replacing it.
	 */
	public void setFileBoxMetaData(FileInfo fileInfo) {
		if(this.fileInfo == null)
			this.fileInfo = new FileInfo(fileInfo);
		else
			this.fileInfo.putAll(fileInfo);
	}
	
	public void setFileBoxMetaData(Map<String, Object> data) {
		if(this.fileInfo == null)
			this.fileInfo = new FileInfo(data);
		else
			this.fileInfo.putAll(data);
	}
	
	/**
	 * Passing null makes getMediaInfo fall back to the common metadata entry on its next call.
	 */
	public void setMediaInfo(MediaInfo mediaInfo) {
		this.mediaInfo = mediaInfo;
	}
	
	/**
	 * Same lookup as getFileInfo, reading the common entry's "media" map into a cached MediaInfo.
	 */
	public MediaInfo getMediaInfo() {
		if(mediaInfo != null)
			return mediaInfo;

		getCommonMetaData();
		
		if(commonMetaData == null)
			return null;
		
		Map<String, Object> mediaInfoValue = null;
		if(commonMetaData.get("media") != null) {
			try {
				mediaInfoValue = (Map<String, Object>) commonMetaData.get("media");
			} catch (Exception e) {
		        e.printStackTrace();
		    }
		}
		
		if(mediaInfoValue != null)
			mediaInfo = new MediaInfo(mediaInfoValue);
		
		return mediaInfo;
	}

	/**
	 * Same lookup as getFileInfo, reading the common entry's "voteInfo" map into a cached
	 * VoteMessageInfo.
	 */
	public VoteMessageInfo getVoteInfo() {
		if(voteInfo != null)
			return voteInfo;

		getCommonMetaData();

		if(commonMetaData == null)
			return null;

		Map<String, Object> voteInfoValue = null;
		if(commonMetaData.get("voteInfo") != null) {
			try {
				voteInfoValue = (Map<String, Object>) commonMetaData.get("voteInfo");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(voteInfoValue != null)
			voteInfo = new VoteMessageInfo(voteInfoValue);

		return voteInfo;
	}

	public long getRefIdx() {
		return refIdx;
	}

	public void setRefIdx(long refIdx) {
		this.refIdx = refIdx;
	}
	
	/**
	 * A null upload removes the handle for that path instead of storing null. The map is created
	 * on the first call, including a call that only removes.
	 */
	public void setAmazonUpload(String path, Upload upload) {
		if(amazonUploadMap == null)
			amazonUploadMap = new HashMap<String, Upload>();
		
		if(upload == null)
			amazonUploadMap.remove(path);
		else
			amazonUploadMap.put(path, upload);
	}
	
	/**
	 * Returns null both when no map exists yet and when the path has no handle.
	 */
	public Upload getAmazonUpload(String path) {
		if(amazonUploadMap == null)
			return null;

		return (Upload)amazonUploadMap.get(path);
	}
	
	/**
	 * Returns the live map, or null if setAmazonUpload has never been called.
	 */
	public HashMap<String, Upload> getAmazonUploads() {
		return amazonUploadMap;
	}

	public String getSubMessage() {
		return subMessage;
	}

	public void setSubMessage(String subMessage) {
		this.subMessage = subMessage;
	}

	public long getMediaTime() {
		return mediaTime;
	}

	public void setMediaTime(long mediaTime) {
		this.mediaTime = mediaTime;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is TalkInfo. Two "chatDataExpired" records match on idx alone. Otherwise sender,
	 * ckey and roomidx must all be non-null on this side and equal on the other.
	 */
	public boolean equals(TalkInfo other) {
		if(other == null)
			return false;
		
		if("chatDataExpired".equals(other.getType()) && "chatDataExpired".equals(type) && other.getIdx() == idx)
			return true;
		
		if(sender == null || ckey == null || roomidx == null)
			return false;
		
		return sender.equals(other.getSender()) && ckey.equals(other.getCkey()) && roomidx.equals(other.getRoomIdx());
	}

	public boolean isDownloadProgressing() {
		return isDownloadProgressing;
	}

	public void setDownloadProgressing(boolean isDownloadProgressing) {
		this.isDownloadProgressing = isDownloadProgressing;
	}
	
	public void setNotiOn(boolean noti) {
		this.noti = noti;
	}
	
	public boolean getNotiOn() {
		return noti;
	}

	public String getEditedRoomName() {
		return editedroomname;
	}

	public void setEditedRoomName(String editedroomname) {
		this.editedroomname = editedroomname;
	}
	
	public int getRoomFavorite() {
		return roomfavorite;
	}

	public void setRoomFavorite(int roomfavorite) {
		this.roomfavorite = roomfavorite;
	}
	
	public int getBadgeInfo() {
		return badgeInfo;
	}
	
	public void setBadgeInfo(int info) {
		this.badgeInfo = info;
	}
	
	// Replaces the "common" entry of the metadata list with one holding the file info.
	private void fileInfoToJson() {
		Map<String, Object> vl = new HashMap<String, Object>();
		vl.put("os", "common");
		// Unlike the other helpers, the file info is first turned into a map through
		// FileInfoManager rather than stored as an object.
		vl.put("fileInfo", FileInfoManager.inst().toToMap(fileInfo));
		
		ArrayList<Map<String, Object>> metaDataList = null;
		
		if(metaData != null) {
			// getMetaDataList returns the cached field, so removing and adding below also updates
			// metaDataList.
			metaDataList = getMetaDataList();
			
			if(metaDataList != null) {
				Map<String, Object> target = null;
				
				for(Map<String, Object> node : metaDataList) {
					if("common".equals(node.get("os"))) {
						target = node;
						break;
					}
				}
				
				// If no common entry exists, target stays null and remove(null) drops nothing
				// unless the list holds a null element.
				metaDataList.remove(target);
			}
		}
		
		// When metaData is null or cannot be parsed, a new list is started, so the result holds
		// only the common entry.
		if(metaDataList == null)
			metaDataList = new ArrayList<Map<String, Object>>();

		metaDataList.add(vl);		
		// Serialising the list back turns the edited list into the new metaData text.
		metaData = ChatRoomsManager.getGson().toJson(metaDataList);
	}
	
	/**
	 * Same replacement as fileInfoToJson, but the MediaInfo object itself goes under "media". Gson
	 * serialises its fields into the text, while the in-memory list keeps the object.
	 */
	private void mediaInfoToJson() {
		Map<String, Object> vl = new HashMap<String, Object>();
		vl.put("os", "common");
		vl.put("media", mediaInfo);
		
		ArrayList<Map<String, Object>> metaDataList = null;
		
		if(metaData != null) {
			metaDataList = getMetaDataList();
			
			if(metaDataList != null) {
				Map<String, Object> target = null;
				
				for(Map<String, Object> node : metaDataList) {
					if("common".equals(node.get("os"))) {
						target = node;
						break;
					}
				}
				
				metaDataList.remove(target);
			}
		}
		
		if(metaDataList == null)
			metaDataList = new ArrayList<Map<String, Object>>();

		metaDataList.add(vl);		
		metaData = ChatRoomsManager.getGson().toJson(metaDataList);
	}
	
	/**
	 * Same replacement, storing the UrlInfo object under "urlInfo". This is why getUrlInfo has to
	 * accept either an object or a map.
	 */
	private void urlInfoToJson() {
		Map<String, Object> vl = new HashMap<String, Object>();
		vl.put("os", "common");
		vl.put("urlInfo", urlInfo);
		
		ArrayList<Map<String, Object>> metaDataList = null;
		
		if(metaData != null) {
			metaDataList = getMetaDataList();
			
			if(metaDataList != null) {
				Map<String, Object> target = null;
				
				for(Map<String, Object> node : metaDataList) {
					if("common".equals(node.get("os"))) {
						target = node;
						break;
					}
				}
				
				metaDataList.remove(target);
			}
		}
		
		if(metaDataList == null)
			metaDataList = new ArrayList<Map<String, Object>>();

		metaDataList.add(vl);		
		metaData = ChatRoomsManager.getGson().toJson(metaDataList);
	}
	
	/**
	 * Same replacement, storing the vcard text under "vcard".
	 */
	private void vcardToJson() {
		Map<String, Object> vl = new HashMap<String, Object>();
		vl.put("os", "common");
		vl.put("vcard", vcard);
		
		ArrayList<Map<String, Object>> metaDataList = null;
		
		if(metaData != null) {
			metaDataList = getMetaDataList();
			
			if(metaDataList != null) {
				Map<String, Object> target = null;
				
				for(Map<String, Object> node : metaDataList) {
					if("common".equals(node.get("os"))) {
						target = node;
						break;
					}
				}
				
				metaDataList.remove(target);
			}
		}
		
		if(metaDataList == null)
			metaDataList = new ArrayList<Map<String, Object>>();

		metaDataList.add(vl);		
		metaData = ChatRoomsManager.getGson().toJson(metaDataList);
	}

	/**
	 * Same replacement, storing the VoteMessageInfo object under "voteInfo".
	 */
	private void voteInfoToJson() {
		Map<String, Object> vl = new HashMap<String, Object>();
		vl.put("os", "common");
		vl.put("voteInfo", voteInfo);

		ArrayList<Map<String, Object>> metaDataList = null;

		if(metaData != null) {
			metaDataList = getMetaDataList();

			if(metaDataList != null) {
				Map<String, Object> target = null;

				for(Map<String, Object> node : metaDataList) {
					if("common".equals(node.get("os"))) {
						target = node;
						break;
					}
				}

				metaDataList.remove(target);
			}
		}

		if(metaDataList == null)
			metaDataList = new ArrayList<Map<String, Object>>();

		metaDataList.add(vl);
		metaData = ChatRoomsManager.getGson().toJson(metaDataList);
	}
	
	/**
	 * An existing urlInfo is returned first. Otherwise the common entry's "urlInfo" value is
	 * turned into a UrlInfo and cached.
	 */
	public UrlInfo getUrlInfo() {
		if(urlInfo != null)
			return urlInfo;
		
		getCommonMetaData();
		
		if(commonMetaData == null)
			return null;

		Map<String, Object> urlInfoData = null;
        UrlInfo urlInfoValue = null;

		if(commonMetaData.get("urlInfo") != null) {
			try {
                // The value can be a UrlInfo instance, as urlInfoToJson leaves in the in-memory
                // list, or a Map, as Gson yields when parsing metaData text. Each form is handled
                // in its own branch.
                if(commonMetaData.get("urlInfo") instanceof UrlInfo == true)
                    urlInfoValue = (UrlInfo) commonMetaData.get("urlInfo");
                else
                    urlInfoData = (Map<String, Object>) commonMetaData.get("urlInfo");
			} catch (Exception e) {
		        e.printStackTrace();
		    }
		}
		
		if(urlInfoData != null)
			urlInfo = new UrlInfo(urlInfoData);
		else if(urlInfoValue != null)
			urlInfo = urlInfoValue;

		return urlInfo;
	}
	
	/**
	 * Setting null makes getUrlInfo fall back to the common metadata entry on its next call.
	 */
	public void setUrlInfo(UrlInfo urlInfo) {
		this.urlInfo = urlInfo;
	}
}

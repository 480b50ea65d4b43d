/*
 * Holds one chat room's client-side state. putAll(Map) fills it from a server map,
 * putAll(RoomInfo) copies it from another room, equals compares it field by field, and
 * onAddToDatabase writes it into a ContentValues row. Per-user read positions arrive as a nested
 * map, are flattened into the roomsLastIdx string and parsed back into the verifies map, which
 * getMyLastVerityChatIndex queries for the current user. Both constructors call init before
 * applying any map, because putAll(Map) writes server details into the MqttConnectInfo that init
 * creates.
 */
package com.melrevik.dontalk2;

import android.content.ContentValues;
import android.os.Build;

import com.melrevik.dontalk2.chatmanage.MqttConnectInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RoomInfo extends ItemInfo {

	private String TAG = "RoomInfo";

	final static public String ROOMINFO_NOTIFY_UPDATE_SEND_FAIL = "roominfo_update_send_fail";

	/**
	 * The trailing comments name the server map keys these fields are read from in putAll(Map).
	 */
	String lastChatText; //lastChat.text
	String lastChatType; //lastChat.type
	String lastChatIdx; //lastChat.idx
	String lastChatTime; //lastChat.time
	String lastChatSender; //lastChat.sender
	String lastDelChatIdx; //lastDelChat.idx
	String lastDelTime; //lastChat.lastdeltime
	String lastDelChatSender; //lastDelChat.sender
	String editedName;
	/**
	 * Alarm is on until the server sends roomalarm or a setter turns it off.
	 */
	boolean roomAlarm = true;
	boolean roomFavorite;
	MqttConnectInfo mqtt;
	String announceSender;
	long announceTime;
	TalkInfo announceTalk;
	boolean announceHide = false;
	String roomIdx;
	String name;
	/**
	 * Flattened per-user read positions in the form "userIdx=lastIdx,userIdx=lastIdx", built in
	 * putAll(Map) and parsed by roomsLastIdxToVerifies.
	 */
	String roomsLastIdx;
	int unreadCount = 0;
	int failedCount = 0;
	/**
	 * -1 means no type has been received yet; isGroupRoom treats it as not a group.
	 */
	int roomType = -1;
	long openPungCheckTime = 0;
	
	/**
	 * Keyed by user idx; rebuilt from roomsLastIdx and read by getMyLastVerityChatIndex.
	 */
	private HashMap<String, VerifyInfo> verifies = new HashMap<String, VerifyInfo>();
	
	
	public RoomInfo() {
		init();
	}

	public RoomInfo(Map<String, Object> map) {
		init();
		putAll(map);
	}

	void init() {
		mqtt = new MqttConnectInfo();
	}
	
	/**
	 * After this copy the two rooms share the same mqtt and verifies objects, so a later change
	 * through one room shows in the other. announceTalk is copied only when the source has one;
	 * otherwise this room keeps its own. unreadCount, failedCount, roomType, announceHide and
	 * openPungCheckTime are not copied.
	 */
	public void putAll(RoomInfo other) {
		roomIdx = other.roomIdx;
		name = other.name;
		roomsLastIdx = other.roomsLastIdx;
		lastChatText = other.lastChatText;
		lastChatType = other.lastChatType;
		lastChatIdx = other.lastChatIdx;
		lastChatTime = other.lastChatTime;
		lastChatSender = other.lastChatSender;
		lastDelChatIdx = other.lastDelChatIdx;
		lastDelTime = other.lastDelTime;
		lastDelChatSender = other.lastDelChatSender;
		editedName = other.editedName;
		roomAlarm = other.roomAlarm;
		roomFavorite = other.roomFavorite;
		mqtt = other.mqtt;
		announceTime = other.announceTime;
		announceSender = other.announceSender;
		if(other.announceTalk != null)
			announceTalk = new TalkInfo(other.announceTalk);
		verifies = other.verifies;
	}
	
	@SuppressWarnings("unchecked")
	public void putAll(Map<String, Object> map) {
		Object obj;

		if (map == null)
			return;

		if ((obj = map.get("roomidx")) != null) {
			roomIdx = obj.toString();
		}
		if ((obj = map.get("name")) != null) {
			name = obj.toString();
		}
		if ((obj = map.get("rooms.lastidx")) != null) {
			// The nested map from user idx to last read idx is joined into one string. For
			// example, {a=5, b=7} gives "a=5,b=7", in the map's key order.
			Map<String, Object> objMap = (Map<String, Object>) obj;
			Set<String> keys = objMap.keySet();
			// Reset so the first entry starts the string without a leading comma. An empty nested
			// map leaves roomsLastIdx null, and the verifies call below then returns without
			// clearing the old entries.
			roomsLastIdx = null;
			for (String userIdx : keys) {
				String lastIdx = objMap.get(userIdx).toString();
				if (roomsLastIdx == null)
					roomsLastIdx = userIdx + "=" + lastIdx;
				else
					roomsLastIdx += "," + userIdx + "=" + lastIdx;
			}
			roomsLastIdxToVerifies(roomsLastIdx);
		}
		if ((obj = map.get("lastChat.text")) != null) {
			lastChatText = obj.toString();
		}
		if ((obj = map.get("lastChat.type")) != null) {
			lastChatType = obj.toString();
		}
		if ((obj = map.get("lastChat.idx")) != null) {
			lastChatIdx = obj.toString();
		}
		if ((obj = map.get("lastChat.time")) != null) {
			lastChatTime = obj.toString();
		}
		if ((obj = map.get("lastChat.sender")) != null) {
			lastChatSender = obj.toString();
		}
		if ((obj = map.get("lastDelChat.idx")) != null) {
			lastDelChatIdx = obj.toString();
		}
		if ((obj = map.get("lastChat.lastdeltime")) != null) {
			lastDelTime = obj.toString();
		}
		if ((obj = map.get("lastDelChat.sender")) != null) {
			lastDelChatSender = obj.toString();
		}
		if ((obj = map.get("editedname")) != null) {
			editedName = obj.toString();
		}
		if ((obj = map.get("roomalarm")) != null) {
			roomAlarm = Global.Boolean(obj.toString());
		}
		if ((obj = map.get("roomfavorite")) != null) {
			roomFavorite = Global.Boolean(obj.toString());
		}
		if ((obj = map.get("server")) != null) {
			Map<String, Object> serverData = (Map<String, Object>) obj;
			if ((obj = serverData.get("topic")) != null) {
				mqtt.setTopic(obj.toString());
			}
			if ((obj = serverData.get("mqtthost")) != null) {
				mqtt.setHost(obj.toString());
			}
			if ((obj = serverData.get("mqttport")) != null) {
				mqtt.setPort(Global.Int(obj.toString()));
			}
			// On Lollipop and later the port comes from sha2sslport, and on older releases from
			// sslport; only one of the two is ever read.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if ((obj = serverData.get("sha2sslport")) != null)
					mqtt.setSSLPort(Global.Int(obj.toString()));
			} else {
				if ((obj = serverData.get("sslport")) != null)
					mqtt.setSSLPort(Global.Int(obj.toString()));
			}
		}
		if ((obj = map.get("announce")) != null) {
			setAnnounce((Map<String, Object>) obj);
		}
		if ((obj = map.get("roomType")) != null) {
			roomType = Global.Int(obj.toString());
		}
		
	}
	
	//두 문자열이 같은지 확인하는데, 둘다 null이면 같다고 판단한다.
	boolean isEqual(String s1, String s2) {
		if (s1 == null) {
			if (s2 == null) {
				;
			} else {
				return false;
			}
		}
		else {
			if (!s1.equals(s2)) {
				return false;
			}
		}
		
		return true;  // 두 문자열이 같으면 true 로 리턴.
	}

	/**
	 * This takes a RoomInfo parameter, so it overloads rather than overrides equals(Object). The
	 * MQTT connection is compared by URL and topic only, and the announcement by time, sender and
	 * talk idx. Counts, roomType and announceHide are not compared.
	 */
	public boolean equals(RoomInfo RoomInfo) {
		if (!isEqual(roomIdx, RoomInfo.roomIdx))
			return false;
		if (!isEqual(name, RoomInfo.name))
			return false;
		if (!isEqual(lastChatText, RoomInfo.lastChatText))
			return false;
		if (!isEqual(lastChatType, RoomInfo.lastChatType))
			return false;
		if (!isEqual(lastChatIdx, RoomInfo.lastChatIdx))
			return false;
		if (!isEqual(lastChatTime, RoomInfo.lastChatTime))
			return false;
		if (!isEqual(lastChatSender, RoomInfo.lastChatSender))
			return false;
		if (!isEqual(lastDelChatIdx, RoomInfo.lastDelChatIdx))
			return false;
		if (!isEqual(lastDelTime, RoomInfo.lastDelTime))
			return false;
		if (!isEqual(lastDelChatSender, RoomInfo.lastDelChatSender))
			return false;
		if (!isEqual(editedName, RoomInfo.editedName))
			return false;
		if (roomAlarm != RoomInfo.roomAlarm)
			return false;
		if (roomFavorite != RoomInfo.roomFavorite)
			return false;
		if (!isEqual(mqtt.getUrl(), RoomInfo.mqtt.getUrl()))
			return false;
		if (!isEqual(mqtt.getTopic(), RoomInfo.mqtt.getTopic()))
			return false;
		if (announceTime != RoomInfo.announceTime)
			return false;
		if (!isEqual(announceSender, RoomInfo.announceSender))
			return false;
		if (announceTalk != null || RoomInfo.announceTalk != null) {
			if (announceTalk == null || RoomInfo.announceTalk == null)
				return false;
			if (announceTalk.getIdx() != RoomInfo.announceTalk.getIdx())
				return false;
		}
		// roomsLastIdx is compared only when this room has one, so a null here matches any value
		// in the other room.
		if (roomsLastIdx != null) {
			if (!isEqual(roomsLastIdx, RoomInfo.roomsLastIdx))
				return false;
		}
		return true;
	}
	
	/**
	 * Rebuilds verifies from the "user=idx" list. For "a=5,x,b=7", the part "x" has no '=' and is
	 * skipped, leaving entries for a (5) and b (7). If a user idx appears twice, the later entry
	 * replaces the earlier one. A null input leaves verifies untouched.
	 */
	public void roomsLastIdxToVerifies(String roomlastidx) {
		if (roomlastidx == null)
			return;
		verifies.clear();
		String[] user = roomlastidx.split(",");
		for (String u : user) {
			String[] userdata = u.split("=");
			if (userdata.length < 2)
				continue;
			VerifyInfo verify = new VerifyInfo(roomIdx, userdata[0], Global.Long(userdata[1]));
			verifies.put(userdata[0], verify);
		}
	}
	
	/**
	 * Column names differ from the server keys in places; lastDelTime is stored under
	 * lastChatLastDelTime. failedCount, announceHide, the announcement talk and verifies are not
	 * written.
	 */
	public void onAddToDatabase(ContentValues cv) {

        cv.put("roomidx", roomIdx);
        cv.put("name", name);
        cv.put("roomsLastIdx", roomsLastIdx);
        
        cv.put("lastChatText", lastChatText);
        cv.put("lastChatType", lastChatType);
        cv.put("lastChatIdx", lastChatIdx);
        cv.put("lastChatTime", lastChatTime);
        cv.put("lastChatSender", lastChatSender);

        cv.put("lastDelChatIdx", lastDelChatIdx);
        cv.put("lastChatLastDelTime", lastDelTime);
        cv.put("lastDelChatSender", lastDelChatSender);
        
        cv.put("editedName", editedName);
        cv.put("roomAlarm", roomAlarm);
        cv.put("roomFavorite", roomFavorite);
        cv.put("mqttHost", mqtt.getHost());
        cv.put("mqttPort", mqtt.getPort());
        cv.put("topic", mqtt.getTopic());
        cv.put("announceTime", announceTime);
        cv.put("announceSender", announceSender);
        cv.put("unreadCount", unreadCount);
        cv.put("mqttSSLPort", mqtt.getSSLPort());
        cv.put("roomType", getRoomType());
        cv.put("openPungCheckTime", openPungCheckTime);
	}
	
	public String getRoomIdx() {
		return roomIdx;
	}
	
	public void setRoomIdx(String roomidx) {
		roomIdx = roomidx;
	}

	public String getLastChatIdx() {
		return lastChatIdx;
	}
	
	public void setLastChatIdx(String lastIdx) {
		lastChatIdx = lastIdx;
	}
	
	public String getLastDelChatIdx() {
		return lastDelChatIdx;
	}
	
	public void setRoomName(String roomname) {
		name = roomname;
	}

	public String getRoomName() {
		return name;
	}

	public void setRoomsLastIdx(String roomslastidx) {
		roomsLastIdx = roomslastidx;
	}
	
	public void setEditedName(String editedname) {
		editedName = editedname;
	}
	
	public void setRoomAlarm(boolean alarm) {
		roomAlarm = alarm;
	}
	
	public void setRoomFavorite(boolean favorite) {
		roomFavorite = favorite;
	}
	
	public String getEditedName() {
		return editedName;
	}
	
	public boolean getRoomAlarm() {
		return roomAlarm;
	}
	
	public boolean getRoomFavorite() {
		return roomFavorite;
	}
	
	public String getMqttHost() {
		return mqtt.getHost();
	}
	

	public void setLastChatTime(String time) {
		lastChatTime = time;
	}
	
	public String getTopic() {
		return mqtt.getTopic();
	}
	
	public String getUrl() {
		return mqtt.getUrl();
	}
	
	public String getHost() {
		return mqtt.getHost();
	}
	
	public int getPort() {
		return mqtt.getPort();
	}
	
	public MqttConnectInfo getConInfo() {
		return mqtt;
	}
	
	public void setAnnounceTalk(TalkInfo talk) {
		announceTalk = talk;
	}
	
	public TalkInfo getAnnounceTalk() {
		return announceTalk;
	}
	
	public long getAnnounceTime() {
		return announceTime;
	}
	
	public void setAnnounceTime(long time) {
		announceTime = time;
	}
	
	public String getAnnounceSender() {
		return announceSender;
	}
	
	public void setAnnounceSender(String sender) {
		announceSender = sender;
	}
	
	/**
	 * The announcement talk gets container value 6 as soon as it is built. Time and sender are
	 * updated only when their keys are present.
	 */
	public void setAnnounce(Map<String, Object> data) {
		if (data.get("data") != null) {
			announceTalk = new TalkInfo((Map<String, Object>) data.get("data"));
			announceTalk.setContainer(6);
		}
		if (data.get("time") != null)
			announceTime = Global.Long(data.get("time").toString());
		if (data.get("sender") != null)
			announceSender = data.get("sender").toString();
	}

	public boolean getAnnounceHide() {
		return announceHide;
	}
	
	public void setAnnounceHide(boolean hide) {
		announceHide = hide;
	}
	
	public void setUnReadCount(int count) {
		// Logged at error level on every call.
		Log.e(TAG, "setUnReadCount(), count is " + count);
		unreadCount = count;
	}
	
	public int getUnReadCount() {
		return unreadCount;
	}
	
	public void setFailedCount(int count) {
		failedCount = count;
	}
	
	public int getFailedCount() {
		return failedCount;
	}
	
	/**
	 * Looks up the current user's idx in verifies and returns that user's last read chat index. It
	 * returns 0 when the user idx is null or when the room has no entry for that user.
	 */
	public long getMyLastVerityChatIndex() {
		String myidx = UserInfoManager.inst().getMyUserInfo().useridx();
		
		if (myidx == null)
			return 0;
		
		VerifyInfo info = verifies.get(myidx);
		if (info != null)
			return Global.Long(info.getLastIdx());
		
		return 0;
	}
	
	/**
	 * Treats the room name as user idxs separated by dots and drops empty pieces. For example,
	 * "a..b." yields [a, b]. A null or empty name gives an empty list.
	 */
	public ArrayList<String> getUsersidxFromName() {
		ArrayList<String> users = new ArrayList<String>();
		
		if (name == null || name.length() == 0)
			return users;
		
		String[] useridxs = name.split("\\.");
		if(useridxs != null && useridxs.length > 0) {
			for (int i = 0; i < useridxs.length; i++) {
				if (useridxs[i].length() > 0)
					users.add(useridxs[i]);
			}
		}
		return users;
	}
	
	public void setRoomType(int type) {
		roomType = type;
	}
	
	public int getRoomType() {
		return roomType;
	}
	
	/**
	 * Only roomType 1 counts as a group; 0, the default -1 and any other value return false.
	 */
	public boolean isGroupRoom() {
		if (roomType == 0)
			return false;
		else if (roomType == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * The changed flag is set before delegating, so each call goes through to the superclass
	 * notifier without a separate setChanged by the caller.
	 */
	public void notifyObservers(Object object) {
		setChanged();
		super.notifyObservers(object);
	}
	
	public void setOpenPungCheckTime(long timeOfMills) {
		openPungCheckTime = timeOfMills;
	}
	
	public long getOpenPungCheckTime() {
		return openPungCheckTime;
	}
}

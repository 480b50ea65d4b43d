package com.melrevik.dontalk2.chatmanage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.GsonHttpCompressedResponseHandler;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.ItemInfo;
import com.melrevik.dontalk2.LastIndexInfo;
import com.melrevik.dontalk2.LastIndexModel;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkSettings;
import com.melrevik.dontalk2.VerifyInfo;
import com.melrevik.dontalk2.VerifyModel;
import com.melrevik.dontalk2.domains.BackupAPIResponseData;
import com.melrevik.dontalk2.domains.MediaInfo;
import com.melrevik.dontalk2.domains.VoteAPIResponse;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 대화방과 대화의 중심.
 *  - 방 목록 (TalkProvider rooms 테이블 + 메모리), 방별 마지막 대화, 마지막 인덱스 (lastindex), 읽음 정보 (verifies)
 *  - 대화 저장 (chats 테이블), 보내기 (PostMessageHandler 가 MQTT 로 방 topic 에 발행)
 *  - 서버 API (방 목록, 방 정보, 방 나가기/알림/즐겨찾기/이름, 대화 가져오기, 투표, 백업)
 *  - 미디어 준비와 S3 업로드, 내보내기/가져오기
 *
 * 메모리의 방/대화 정보는 메인 스레드에서 바꾼다. DB 쓰기는 작업 스레드에서 차례로 한다.
 */
public class ChatRoomsManager {
	private static final String TAG = "ChatRoomsManager";

	// storeChat 의 결과
	private static final int CHAT_NOT_STORED = 0;
	/**
	 * Only this result raises the unread count in reqGetRoomChat. Duplicates and echoes of my own
	 * pending chats are never counted.
	 */
	private static final int CHAT_INSERTED = 1;
	/**
	 * The server confirmed one of my pending chats. applyStoredChat then moves the on-screen
	 * pending object to its server idx.
	 */
	private static final int CHAT_UPDATED_SENDING = 2;

	/**
	 * Long-side limits in pixels: 960 for normal-quality images, 320 for thumbnails.
	 */
	private static final int IMAGE_NORMAL_MAX_SIZE = 960;
	private static final int IMAGE_THUMBNAIL_MAX_SIZE = 320;
	private static final int DEFAULT_EMOTICON_SIZE_DP = 20;
	/**
	 * This limit applies only to "file" and "video" in checkContentLimitCondition; images and
	 * audio are not size-checked there.
	 */
	private static final long CONTENT_MAX_FILE_SIZE = FileInfoManager.FILE_SIZE_ONE_HUNDRED_MEGA_BYTE;

	/**
	 * A code is a slash, one or more characters that are neither slash nor whitespace, and a
	 * slash. Matches do not overlap: in "/a/b/" only "/a/" is found, because its closing slash is
	 * used up.
	 */
	private static final Pattern EMOTICON_PATTERN = Pattern.compile("/[^/\\s]+/");

	private static final Gson sGson = new Gson();
	/**
	 * Shared by ckeyForChat and newKeyBase, which may run on different threads, hence the lock
	 * around nextInt.
	 */
	private static final Random sRandom = new Random();

	private static ChatRoomsManager sInstance;

	/**
	 * The context of the first call decides mContext for the life of the process.
	 */
	public static synchronized ChatRoomsManager inst(Context context) {
		if (sInstance == null) {
			sInstance = new ChatRoomsManager(context);
		}
		return sInstance;
	}

	// 지금 열려 있는 대화방 (없으면 null)
	public ChatRoomActivity curChatRoom = null;
	// 가장 최근에 대화한 방 (ChattingFragment 가 정한다)
	public RoomInfo recentRoomInfo = null;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final HandlerThread mWorkerThread = new HandlerThread("chatrooms-worker");
	/**
	 * A single worker thread runs DB writes in the order they were posted. saveRoom and
	 * saveLastIndexInfo rely on that to find or insert a row only once.
	 */
	private final Handler mWorker;

	private final ArrayList<RoomInfo> mRooms = new ArrayList<RoomInfo>();
	private final HashMap<String, RoomInfo> mRoomMap = new HashMap<String, RoomInfo>();
	private final HashMap<String, TalkInfo> mLastChats = new HashMap<String, TalkInfo>();
	private final HashMap<String, LastIndexInfo> mLastIndexInfos = new HashMap<String, LastIndexInfo>();
	private final HashMap<String, HashMap<String, VerifyInfo>> mVerifies = new HashMap<String, HashMap<String, VerifyInfo>>();
	private final HashMap<String, ChatInfo> mChatInfos = new HashMap<String, ChatInfo>();
	// 서버에 정보를 묻고 있는 사용자
	private final HashSet<String> mAskingUsers = new HashSet<String>();
	// 방마다 서버가 준 안 읽은 수에 이미 들어 있는 마지막 대화 idx
	private final HashMap<String, Long> mServerCountedIdx = new HashMap<String, Long>();

	private boolean mRoomsLoaded = false;
	private boolean mRoomsLoading = false;
	private final ArrayList<OnLoadListener> mRoomsLoadListeners = new ArrayList<OnLoadListener>();

	private final PostMessageHandler mPostMessageHandler;
	private ExportTalk mExportTalk = null;
	private ImportTalk mImportTalk = null;

	// ------------------------------------------------------------------ 콜백

	public interface OnLoadListener {
		void onLoaded(boolean success);
	}

	public interface OnRoomInfoLoadListener {
		void onRoomInfoLoaded(RoomInfo roomInfo, boolean success);
	}

	public interface OnChatsLoadListener {
		void onChatsLoaded(ArrayList<TalkInfo> talks, boolean success);
	}

	public interface OnChatsLoadListener2 {
		void onChatsLoaded(ArrayList<TalkInfo> receivedChats, ArrayList<TalkInfo> deletedChats, boolean success);
	}

	public interface OnFloatingChatsLoadListener {
		void onfloatingDataLoaded(boolean success);
	}

	public interface ResponseWithVoteAPIResponse {
		void onResult(boolean success, VoteAPIResponse response);
	}

	public interface ResponseWithBackupAPIResponseData {
		void onResult(boolean success, BackupAPIResponseData response);
	}

	/**
	 * 방 하나의 대화 상태: 보내는 중인 내 대화들 (서버 idx 를 아직 못 받은 것), 앨범용 사진/동영상 목록
	 */
	public class ChatInfo {
		private final String mRoomIdx;
		private final ArrayList<TalkInfo> mSendingChats = new ArrayList<TalkInfo>();
		private ArrayList<TalkInfo> mFloatingGalleryList = null;
		private boolean mChatLoaded = false;

		ChatInfo(String roomIdx) {
			mRoomIdx = roomIdx;
		}

		/**
		 * 보낼 대화를 DB 에 넣고 보내는 중 목록에 더한다. (보내기는 sendPostMessage)
		 */
		public void addSendingChat(Context context, TalkInfo talk) {
			if (talk == null) {
				return;
			}
			// Only missing fields are filled. A retried talk keeps its ckey and time, and
			// storeChat needs the same ckey to match the server's echo to this row.
			if (talk.getRoomIdx() == null) {
				talk.setRoomIdx(mRoomIdx);
			}
			if (talk.getSender() == null) {
				talk.setSender(myIdx());
			}
			if (talk.getCkey() == null) {
				talk.setCkey(ckeyForChat());
			}
			if (talk.getTime() == null) {
				talk.setTime(currentChatTime());
			}
			talk.setFailed(false);

			Context c = ctx(context);
			// A new talk gets a row; a resend (already has a row id) updates that row, clearing
			// its failed flag.
			if (talk.getId() == ItemInfo.NO_ID) {
				insertChat(c, talk);
			} else {
				updateChatRow(c, talk);
			}

			synchronized (mSendingChats) {
				// Deduplicated by ckey, so resending the same talk does not list it twice.
				if (findByCkey(mSendingChats, talk.getCkey()) == null) {
					mSendingChats.add(talk);
				}
			}
			// The gallery list is null until the room's media is loaded; while null, additions are
			// skipped and the next load reads them from the DB.
			if (mFloatingGalleryList != null && isGalleryType(talk)) {
				mFloatingGalleryList.add(talk);
			}
			updateLastChat(context, talk);
		}

		public ArrayList<TalkInfo> getfloatingGalleryList() {
			return mFloatingGalleryList;
		}

		public void setChatLoaded(boolean loaded) {
			mChatLoaded = loaded;
			// Dropping the list forces the next loadFloatingChatsForRoomIdx to read the room's
			// media again.
			if (!loaded) {
				mFloatingGalleryList = null;
			}
		}
	}

	// ------------------------------------------------------------------ 생성

	private ChatRoomsManager(Context context) {
		// The singleton keeps the application context, so no Activity stays referenced. It falls
		// back to the given context if that is null.
		Context app = context != null ? context.getApplicationContext() : null;
		mContext = app != null ? app : context;
		// The thread must be started before getLooper, which waits until the looper exists.
		mWorkerThread.start();
		mWorker = new Handler(mWorkerThread.getLooper());
		mPostMessageHandler = new PostMessageHandler();
	}

	public static Gson getGson() {
		return sGson;
	}

	/**
	 * 대화 하나를 구별하는 클라이언트 키: 내 사용자 번호 + 시각 + 난수 (파일 이름으로도 쓴다)
	 */
	public static String ckeyForChat() {
		String me = UserInfoManager.inst().getMyUserIdx();
		if (me == null) {
			// Without a logged-in user the ckey still gets a prefix, "0".
			me = "0";
		}
		int random;
		synchronized (sRandom) {
			random = sRandom.nextInt(100000);
		}
		// The random part is zero-padded to five digits, so 42 becomes "00042". Ckeys made in the
		// same millisecond by the same user differ only in this part.
		return String.format(Locale.US, "%s_%d_%05d", me, System.currentTimeMillis(), random);
	}

	private static String myIdx() {
		return UserInfoManager.inst().getMyUserIdx();
	}

	private static boolean isMe(String userIdx) {
		String me = myIdx();
		return me != null && me.equals(userIdx);
	}

	/**
	 * 대화 시각 형식 (서버와 같은 한국 시간 yyMMddHHmmss)
	 */
	private static String currentChatTime() {
		// SimpleDateFormat is not thread-safe, so a new one is made per call. The fixed GMT+0900
		// offset gives the same 12-digit yyMMddHHmmss as the server whatever the device zone.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
		format.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
		return format.format(new Date());
	}

	private void runOnMain(Runnable r) {
		mMainHandler.post(r);
	}

	private void runOnWorker(Runnable r) {
		mWorker.post(r);
	}

	private static Map<String, Object> command(String command) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", command);
		return params;
	}

	private Context ctx(Context context) {
		return context != null ? context : mContext;
	}

	// ------------------------------------------------------------------ 방 목록

	public ArrayList<RoomInfo> getRoomsInfo() {
		return mRooms;
	}

	public RoomInfo getRoomInfo(String roomIdx) {
		if (roomIdx == null) {
			return null;
		}
		return mRoomMap.get(roomIdx);
	}

	/**
	 * 메모리에 있으면 바로, 없으면 서버에서 받아 알려준다.
	 */
	public void getRoomInfo(Context context, String roomIdx, OnRoomInfoLoadListener listener) {
		RoomInfo room = getRoomInfo(roomIdx);
		if (room != null) {
			if (listener != null) {
				listener.onRoomInfoLoaded(room, true);
			}
			return;
		}
		reqGetRoomInfoWithId(context, roomIdx, listener);
	}

	/**
	 * DB 의 방 목록을 읽는다. 이미 읽었으면 바로 알려준다.
	 */
	public void loadRoomsInfo(final Context context, final OnLoadListener listener) {
		// Even when already loaded, the listener is posted rather than called directly, so it
		// always runs later on the main thread.
		if (mRoomsLoaded) {
			if (listener != null) {
				runOnMain(new Runnable() {
					@Override
					public void run() {
						listener.onLoaded(true);
					}
				});
			}
			return;
		}

		// The listener is queued before the in-progress check. Callers that arrive while loading
		// are called once the same load finishes. The flags and the queue are touched only on the
		// main thread.
		if (listener != null) {
			mRoomsLoadListeners.add(listener);
		}
		if (mRoomsLoading) {
			return;
		}
		mRoomsLoading = true;

		final ContentResolver cr = ctx(context).getContentResolver();
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				final ArrayList<RoomInfo> rooms = new ArrayList<RoomInfo>();
				boolean success = false;
				Cursor c = null;
				try {
					c = cr.query(TalkSettings.Rooms.CONTENT_URI_ROOMS, null, null, null, null);
					if (c != null) {
						while (c.moveToNext()) {
							rooms.add(roomFromCursor(c));
						}
						// An empty rooms table still counts as success; only a null cursor or an
						// exception fails.
						success = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}
				Log.db(TAG, "loadRoomsInfo(), " + rooms.size() + " rooms loaded");

				final boolean result = success;
				runOnMain(new Runnable() {
					@Override
					public void run() {
						// Rooms may already be in memory, merged from the server before this load
						// finished. Those objects are kept and only take the DB row id, so nothing
						// is duplicated.
						for (RoomInfo loaded : rooms) {
							RoomInfo existing = mRoomMap.get(loaded.getRoomIdx());
							if (existing == null) {
								mRooms.add(loaded);
								mRoomMap.put(loaded.getRoomIdx(), loaded);
							} else if (existing.getId() == ItemInfo.NO_ID) {
								existing.setId(loaded.getId());
							}
						}
						mRoomsLoaded = true;
						mRoomsLoading = false;

						// The list is copied and cleared before calling, so a listener that calls
						// loadRoomsInfo again does not change the list being iterated.
						ArrayList<OnLoadListener> listeners = new ArrayList<OnLoadListener>(mRoomsLoadListeners);
						mRoomsLoadListeners.clear();
						for (OnLoadListener l : listeners) {
							l.onLoaded(result);
						}
					}
				});
			}
		});
	}

	/**
	 * A missing column or a NULL value gives null, or defValue in cursorLong, instead of an
	 * exception.
	 */
	private static String cursorString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		if (index < 0 || c.isNull(index)) {
			return null;
		}
		return c.getString(index);
	}

	private static long cursorLong(Cursor c, String column, long defValue) {
		int index = c.getColumnIndex(column);
		if (index < 0 || c.isNull(index)) {
			return defValue;
		}
		return c.getLong(index);
	}

	/**
	 * rooms 테이블의 한 행을 RoomInfo 로. 서버 형식의 맵을 만들어 RoomInfo 의 파싱을 그대로 쓴다.
	 */
	private static RoomInfo roomFromCursor(Cursor c) {
		Map<String, Object> map = new HashMap<String, Object>();
		putIfNotNull(map, "roomidx", cursorString(c, "roomidx"));
		putIfNotNull(map, "name", cursorString(c, "name"));
		putIfNotNull(map, "lastChat.text", cursorString(c, "lastChatText"));
		putIfNotNull(map, "lastChat.type", cursorString(c, "lastChatType"));
		putIfNotNull(map, "lastChat.idx", cursorString(c, "lastChatIdx"));
		putIfNotNull(map, "lastChat.time", cursorString(c, "lastChatTime"));
		putIfNotNull(map, "lastChat.sender", cursorString(c, "lastChatSender"));
		putIfNotNull(map, "lastDelChat.idx", cursorString(c, "lastDelChatIdx"));
		putIfNotNull(map, "lastChat.lastdeltime", cursorString(c, "lastChatLastDelTime"));
		putIfNotNull(map, "lastDelChat.sender", cursorString(c, "lastDelChatSender"));
		putIfNotNull(map, "editedname", cursorString(c, "editedName"));
		// A NULL alarm column means on (default 1) and a NULL favorite column means off. Both
		// become the strings "true" or "false", as in the server format.
		map.put("roomalarm", String.valueOf(cursorLong(c, "roomAlarm", 1) != 0));
		map.put("roomfavorite", String.valueOf(cursorLong(c, "roomFavorite", 0) != 0));
		if (cursorString(c, "roomType") != null) {
			map.put("roomType", cursorString(c, "roomType"));
		}

		Map<String, Object> server = new HashMap<String, Object>();
		putIfNotNull(server, "topic", cursorString(c, "topic"));
		putIfNotNull(server, "mqtthost", cursorString(c, "mqttHost"));
		server.put("mqttport", String.valueOf(cursorLong(c, "mqttPort", 0)));
		// The same stored SSL port fills both sslport and sha2sslport.
		String sslPort = String.valueOf(cursorLong(c, "mqttSSLPort", 0));
		server.put("sslport", sslPort);
		server.put("sha2sslport", sslPort);
		map.put("server", server);

		RoomInfo room = new RoomInfo(map);
		room.setId(cursorLong(c, "_id", ItemInfo.NO_ID));
		String roomsLastIdx = cursorString(c, "roomsLastIdx");
		if (roomsLastIdx != null) {
			room.setRoomsLastIdx(roomsLastIdx);
			// The stored read positions are also expanded into the room's own verify data.
			room.roomsLastIdxToVerifies(roomsLastIdx);
		}
		room.setUnReadCount((int) cursorLong(c, "unreadCount", 0));
		room.setAnnounceTime(cursorLong(c, "announceTime", 0));
		room.setAnnounceSender(cursorString(c, "announceSender"));
		room.setOpenPungCheckTime(cursorLong(c, "openPungCheckTime", 0));
		return room;
	}

	private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	private static long findRowId(ContentResolver cr, Uri uri, String selection, String[] args) {
		Cursor c = null;
		try {
			// When several rows match, the newest (_id DESC) wins. No match or an error gives
			// NO_ID.
			c = cr.query(uri, new String[]{"_id"}, selection, args, "_id DESC");
			if (c != null && c.moveToFirst()) {
				return c.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ItemInfo.NO_ID;
	}

	/**
	 * 방을 DB 에 쓴다 (작업 스레드). 아직 행이 없으면 만든다.
	 */
	private void saveRoom(final RoomInfo room) {
		// A room that is no longer the one in mRoomMap (removed, or replaced) is not written, so a
		// late save cannot bring back a deleted row. The check is by identity, not by roomidx.
		if (room == null || room.getRoomIdx() == null || mRoomMap.get(room.getRoomIdx()) != room) {
			return;
		}
		final ContentResolver cr = mContext.getContentResolver();
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				try {
					ContentValues values = new ContentValues();
					// Values are built when the worker runs, so the row gets the room's state at
					// that moment, not at the call.
					room.onAddToDatabase(values);
					// The id may still be unknown when the room came from the server before the DB
					// was read. Looking the row up by roomidx first avoids inserting a second row
					// for the same room. The worker is serial, so a later save already sees the id
					// set here.
					if (room.getId() == ItemInfo.NO_ID) {
						long id = findRowId(cr, TalkSettings.Rooms.CONTENT_URI_ROOMS, "roomidx=?", new String[]{room.getRoomIdx()});
						if (id != ItemInfo.NO_ID) {
							room.setId(id);
						}
					}
					if (room.getId() != ItemInfo.NO_ID) {
						cr.update(TalkSettings.Rooms.getContentUri(room.getId(), false), values, null, null);
					} else {
						Uri uri = cr.insert(TalkSettings.Rooms.CONTENT_URI_ROOMS, values);
						if (uri != null) {
							room.setId(ContentUris.parseId(uri));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 서버의 방 정보 (roomidx, name, rooms{lastidx{}}, lastChat{}, lastDelChat{}, server{}, announce{}, ...) 를
	 * RoomInfo 가 읽는 형식 (lastChat.text 같은 점 표기) 으로 바꾼다.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> normalizeRoomMap(Map<String, Object> raw) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : raw.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// One level of nesting is flattened for these three keys. {"lastChat":{"text":"hi"}}
			// becomes "lastChat.text":"hi", and "rooms":{"lastidx":{..}} becomes "rooms.lastidx"
			// still holding a map.
			if (value instanceof Map && ("lastChat".equals(key) || "lastDelChat".equals(key) || "rooms".equals(key))) {
				for (Map.Entry<String, Object> sub : ((Map<String, Object>) value).entrySet()) {
					map.put(key + "." + sub.getKey(), sub.getValue());
				}
			} else if (value instanceof List && "name".equals(key)) {
				// A name given as a list of user numbers is joined with dots: [12.0, 34.0] becomes
				// "12.34".
				StringBuilder sb = new StringBuilder();
				for (Object user : (List<Object>) value) {
					if (sb.length() > 0) {
						sb.append('.');
					}
					sb.append(idString(user));
				}
				map.put(key, sb.toString());
			} else {
				map.put(key, value);
			}
		}
		// roomidx may arrive as a Gson Double; 7.0 becomes "7" so it matches mRoomMap keys.
		if (map.get("roomidx") != null) {
			map.put("roomidx", idString(map.get("roomidx")));
		}
		return map;
	}

	/**
	 * 서버가 숫자로 준 번호 (Gson 은 Double 로 읽는다) 를 "12" 같은 문자열로
	 */
	private static String idString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// The fraction is dropped, so 12.0 gives "12".
			return String.valueOf(((Number) value).longValue());
		}
		return value.toString();
	}

	/**
	 * 서버가 준 방 하나를 메모리와 DB 에 반영한다 (메인 스레드)
	 */
	@SuppressWarnings("unchecked")
	private RoomInfo mergeRoomFromServer(Context context, Map<String, Object> raw) {
		if (raw == null) {
			return null;
		}
		Map<String, Object> map = normalizeRoomMap(raw);
		String roomIdx = (String) map.get("roomidx");
		if (roomIdx == null || roomIdx.length() == 0) {
			return null;
		}

		RoomInfo room = mRoomMap.get(roomIdx);
		if (room == null) {
			room = new RoomInfo(map);
			mRooms.add(room);
			mRoomMap.put(roomIdx, room);
		} else {
			// The existing object is updated in place, so screens and observers holding this
			// RoomInfo keep seeing current data. mRooms and mRoomMap must keep pointing at the
			// same objects.
			room.putAll(map);
		}
		requestUnknownUsers(context, room.getUsersidxFromName());

		if (map.get("unreadCount") != null) {
			boolean open = curChatRoom != null && roomIdx.equals(curChatRoom.getChatRoomIdx());
			// The open room is forced to 0 because its chats are being read now.
			room.setUnReadCount(open ? 0 : Global.Int(map.get("unreadCount")));
			// Remember which chat the server's count already covers. Without this, fetching the
			// room's chats right after would count the same chats a second time in
			// increaseUnreadCount.
			mServerCountedIdx.put(roomIdx, Global.Long(room.getLastChatIdx()));
		}

		// 읽음 정보 (rooms.lastidx)
		Object lastIdxs = map.get("rooms.lastidx");
		if (lastIdxs instanceof Map) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) lastIdxs).entrySet()) {
				// Read positions from the server are only ever raised, never lowered (see
				// putVerify).
				putVerify(context, roomIdx, entry.getKey(), Global.Long(entry.getValue()));
			}
		}

		// A room with no index yet starts at 0, so the next reqGetRoomChat fetches its whole
		// history. -1 leaves the request indexes as they are.
		if (mLastIndexInfos.get(roomIdx) == null) {
			// 새 방: 처음부터 대화를 받는다
			updateLastIndexInfo(context, roomIdx, 0, -1, 0, -1);
		}

		saveRoom(room);
		return room;
	}

	/**
	 * 서버에서 방 목록을 받아 반영한다. 목록에 없는 방은 나간 방이므로 지운다.
	 */
	public void reqChatRooms(final Context context, final Global.BoolBlock callback) {
		// DB rooms are read first so that server rooms merge into the same objects. The request is
		// made even if that read failed.
		loadRoomsInfo(context, new OnLoadListener() {
			@Override
			public void onLoaded(boolean loaded) {
				RequestManager.inst().requestApi(context, command("getChatRooms"), new RequestManager.Response2() {
					@SuppressWarnings("unchecked")
					@Override
					public void onComplete(boolean success, Map<String, Object> data) {
						if (!success || !Global.safeRet(data) || !(data.get("rooms") instanceof List)) {
							if (callback != null) {
								callback.onResult(false);
							}
							return;
						}

						HashSet<String> serverRooms = new HashSet<String>();
						for (Object item : (List<Object>) data.get("rooms")) {
							if (item instanceof Map) {
								RoomInfo room = mergeRoomFromServer(context, (Map<String, Object>) item);
								if (room != null) {
									serverRooms.add(room.getRoomIdx());
								}
							}
						}

						ArrayList<String> removed = new ArrayList<String>();
						for (RoomInfo room : mRooms) {
							if (!serverRooms.contains(room.getRoomIdx())) {
								removed.add(room.getRoomIdx());
							}
						}
						if (removed.size() > 0) {
							removeRooms(context, removed);
						}

						updateUnreadCountBadge(context);
						if (callback != null) {
							callback.onResult(true);
						}
					}
				});
			}
		});
	}

	private void reqRoom(final Context context, final Map<String, Object> params, final OnRoomInfoLoadListener listener) {
		loadRoomsInfo(context, new OnLoadListener() {
			@Override
			public void onLoaded(boolean loaded) {
				RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
					@SuppressWarnings("unchecked")
					@Override
					public void onComplete(boolean success, Map<String, Object> data) {
						RoomInfo room = null;
						if (success && Global.safeRet(data) && data.get("room") instanceof Map) {
							room = mergeRoomFromServer(context, (Map<String, Object>) data.get("room"));
						}
						if (listener != null) {
							listener.onRoomInfoLoaded(room, room != null);
						}
					}
				});
			}
		});
	}

	public void reqGetRoomInfoWithId(Context context, String roomIdx, OnRoomInfoLoadListener listener) {
		Map<String, Object> params = command("getRoomInfo");
		params.put("roomidx", roomIdx);
		reqRoom(context, params, listener);
	}

	/**
	 * 이 사용자들 (나 포함) 의 방을 받는다. 서버는 같은 구성의 방이 있으면 그 방을, 없으면 새 방을 준다.
	 */
	public void reqGetRoomInfoWithUsers(Context context, ArrayList<String> users, OnRoomInfoLoadListener listener) {
		ArrayList<String> members = new ArrayList<String>();
		if (users != null) {
			for (String user : users) {
				if (user != null && !members.contains(user)) {
					members.add(user);
				}
			}
		}
		String me = myIdx();
		if (me != null && !members.contains(me)) {
			members.add(me);
		}
		Map<String, Object> params = command("getRoomInfoWithUsers");
		params.put("users", members);
		reqRoom(context, params, listener);
	}

	/**
	 * 방을 나간다. 성공하면 방과 대화를 지운다.
	 */
	public void reqGetOutOfRoomList(final Context context, final ArrayList<String> roomIdxs, final Global.BoolBlock callback) {
		Map<String, Object> params = command("outRooms");
		// The list is copied so later changes by the caller do not alter the request.
		params.put("roomidxs", roomIdxs != null ? new ArrayList<String>(roomIdxs) : new ArrayList<String>());
		RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				boolean ok = success && Global.safeRet(data);
				if (ok && roomIdxs != null) {
					removeRooms(context, roomIdxs);
				}
				if (callback != null) {
					callback.onResult(ok);
				}
			}
		});
	}

	/**
	 * 방들을 메모리와 DB 에서 지운다 (대화, 인덱스, 읽음 정보 포함)
	 */
	public void removeRooms(Context context, ArrayList<String> roomIdxs) {
		if (roomIdxs == null || roomIdxs.size() == 0) {
			return;
		}
		final Context c = ctx(context);
		// The ids are copied because the worker reads them later, and the caller's list may change
		// by then.
		final ArrayList<String> idxs = new ArrayList<String>(roomIdxs);
		for (String roomIdx : idxs) {
			// Memory is cleared at once on this thread; the DB rows are deleted on the worker.
			// Pending sends for the room are dropped and notification errors are ignored.
			RoomInfo room = mRoomMap.remove(roomIdx);
			if (room != null) {
				mRooms.remove(room);
				if (recentRoomInfo == room) {
					recentRoomInfo = null;
				}
			}
			mLastChats.remove(roomIdx);
			mLastIndexInfos.remove(roomIdx);
			mVerifies.remove(roomIdx);
			mChatInfos.remove(roomIdx);
			mPostMessageHandler.clear(roomIdx);
			try {
				MyNotificationManager.cancelMessageNotification(c, roomIdx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final ContentResolver cr = c.getContentResolver();
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				for (String roomIdx : idxs) {
					String[] args = new String[]{roomIdx};
					try {
						cr.delete(TalkSettings.Rooms.CONTENT_URI_ROOMS, "roomidx=?", args);
						cr.delete(TalkSettings.Chats.CONTENT_URI_CHATS, "roomidx=?", args);
						cr.delete(TalkSettings.LastIndex.CONTENT_URI_LAST_INDEX, "roomidx=?", args);
						cr.delete(TalkSettings.Verifies.CONTENT_URI_VERIFIES, "roomidx=?", args);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 방별로 저장해 둔 입력 중이던 글과 방 설정 (dontalk 설정의 "<방>/...", "<방>_..." 키) 을 지운다
	 */
	public void removeTextHistory(Context context, ArrayList<String> roomIdxs) {
		if (roomIdxs == null || roomIdxs.size() == 0) {
			return;
		}
		SharedPreferences pref = ctx(context).getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		for (String key : pref.getAll().keySet()) {
			for (String roomIdx : roomIdxs) {
				// Matching "<room>/" or "<room>_" rather than just "<room>" keeps room "1" from
				// removing keys of room "12". break removes each key once even if several rooms
				// match.
				if (roomIdx != null && (key.startsWith(roomIdx + "/") || key.startsWith(roomIdx + "_"))) {
					editor.remove(key);
					break;
				}
			}
		}
		// commit writes synchronously, so the removal is on disk when this returns.
		editor.commit();
	}

	public void reqRoomAlarm(final Context context, final boolean alarm, final String roomIdx, final Global.BoolBlock callback) {
		Map<String, Object> params = command("setRoomAlarm");
		params.put("roomidx", roomIdx);
		params.put("roomalarm", alarm);
		RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				boolean ok = success && Global.safeRet(data);
				RoomInfo room = getRoomInfo(roomIdx);
				// Local state changes only after the server accepts. The room may have been
				// removed in the meantime, in which case nothing is saved.
				if (ok && room != null) {
					room.setRoomAlarm(alarm);
					saveRoom(room);
				}
				if (callback != null) {
					callback.onResult(ok);
				}
			}
		});
	}

	public void reqRoomFavorite(final Context context, final boolean favorite, final String roomIdx, final Global.BoolBlock callback) {
		Map<String, Object> params = command("setRoomFavorite");
		params.put("roomidx", roomIdx);
		params.put("roomfavorite", favorite);
		RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				boolean ok = success && Global.safeRet(data);
				RoomInfo room = getRoomInfo(roomIdx);
				if (ok && room != null) {
					room.setRoomFavorite(favorite);
					saveRoom(room);
				}
				if (callback != null) {
					callback.onResult(ok);
				}
			}
		});
	}

	/**
	 * 내게만 보이는 방 이름을 바꾼다. 빈 이름이면 기본 이름 (참여자 이름) 으로 돌아간다.
	 */
	public void reqChangeRoomName(final Context context, String title, final String roomIdx, final Global.BoolBlock callback) {
		// The name is trimmed. An empty result is stored as null, so the title falls back to the
		// participants' names.
		final String name = title != null ? title.trim() : "";
		Map<String, Object> params = command("setRoomName");
		params.put("roomidx", roomIdx);
		params.put("editedname", name);
		RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				boolean ok = success && Global.safeRet(data);
				RoomInfo room = getRoomInfo(roomIdx);
				if (ok && room != null) {
					// null rather than "" so editedOrJoinedNames treats it as not renamed.
					room.setEditedName(name.length() > 0 ? name : null);
					saveRoom(room);
				}
				if (callback != null) {
					callback.onResult(ok);
				}
			}
		});
	}

	/**
	 * 방을 내 방 목록에 (다시) 넣는다 (복구한 대화를 가져온 뒤)
	 */
	public void reqAddChatRoom(final Context context, String roomIdx, final RequestManager.Response2 callback) {
		Map<String, Object> params = command("addChatRoom");
		params.put("roomidx", roomIdx);
		RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
			@SuppressWarnings("unchecked")
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				boolean ok = success && Global.safeRet(data);
				if (ok && data.get("room") instanceof Map) {
					mergeRoomFromServer(context, (Map<String, Object>) data.get("room"));
				}
				if (callback != null) {
					callback.onComplete(ok, data);
				}
			}
		});
	}

	// ------------------------------------------------------------------ 방 이름

	private String userName(Context context, String userIdx) {
		UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx);
		String name = user != null ? user.getUserName(context) : null;
		return name != null ? name : "";
	}

	private ArrayList<String> otherUsers(RoomInfo room) {
		ArrayList<String> users = new ArrayList<String>();
		if (room == null) {
			return users;
		}
		String me = myIdx();
		// Myself and repeated ids are left out.
		for (String user : room.getUsersidxFromName()) {
			if (!user.equals(me) && !users.contains(user)) {
				users.add(user);
			}
		}
		return users;
	}

	private String joinedUserNames(Context context, RoomInfo room, int maxNames) {
		ArrayList<String> users = otherUsers(room);
		if (users.size() == 0) {
			return context.getString(R.string.noname);
		}
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String user : users) {
			// maxNames 0 means no limit. Users with an empty name are skipped and not counted, but
			// they are included in the remainder. Example: 7 others, limit 5, all named, gives
			// five names plus 2.
			if (maxNames > 0 && count >= maxNames) {
				break;
			}
			String name = userName(context, user);
			if (name.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(name);
			count++;
		}
		// If nobody has a known name, the placeholder is returned instead of an empty title.
		if (sb.length() == 0) {
			return context.getString(R.string.noname);
		}
		if (maxNames > 0 && users.size() > count) {
			return context.getString(R.string.chats_room_multiusers, sb.toString(), users.size() - count);
		}
		return sb.toString();
	}

	/**
	 * 대화 목록에 보이는 방 이름: 바꾼 이름이 있으면 그것, 없으면 참여자 이름들 (많으면 "외 n명")
	 */
	public String roomtitleForRooms(Context context, RoomInfo roomInfo) {
		return editedOrJoinedNames(context, roomInfo, 5);
	}

	/**
	 * 방 화면/설정에 보이는 방 이름: 바꾼 이름이 있으면 그것, 없으면 참여자 이름 전부
	 */
	public String roomtitleForRoominfo(Context context, RoomInfo roomInfo) {
		return editedOrJoinedNames(context, roomInfo, 0);
	}

	private String editedOrJoinedNames(Context context, RoomInfo roomInfo, int maxNames) {
		if (roomInfo == null) {
			return "";
		}
		String edited = roomInfo.getEditedName();
		if (edited != null && edited.length() > 0) {
			return edited;
		}
		return joinedUserNames(context, roomInfo, maxNames);
	}

	/**
	 * 바꾼 이름과 상관없는 기본 방 이름 (이름 바꾸기 화면의 힌트)
	 */
	public String roomnameForList2(Context context, RoomInfo roomInfo) {
		if (roomInfo == null) {
			return "";
		}
		return joinedUserNames(context, roomInfo, 0);
	}

	/**
	 * 아직 모르는 사용자 (친구가 아닌 방 참여자, 보낸 사람) 의 정보를 서버에 묻고,
	 * 받으면 이름을 보여주는 화면 (대화 목록, 열린 방) 을 다시 그린다
	 */
	private void requestUnknownUsers(final Context context, List<String> users) {
		// 로그인하지 않았으면 물을 수 없다 (서버는 다시 로그인하라고 답한다)
		if (UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin) {
			return;
		}
		final ArrayList<String> unknown = new ArrayList<String>();
		for (String user : users) {
			// Empty ids, myself, users already being asked and users whose info has an update time
			// are skipped.
			if (user != null && user.length() > 0 && !isMe(user) && !mAskingUsers.contains(user)
					&& UserInfoManager.inst().getUserInfoWithIdx(ctx(context), user).getUpdateTime() == 0) {
				mAskingUsers.add(user);
				unknown.add(user);
			}
		}
		if (unknown.size() == 0) {
			return;
		}
		UserInfoManager.inst().requestGetUsersInfo(ctx(context), unknown, new Global.BoolBlock() {
			@Override
			public void onResult(boolean isSuccess) {
				// The set is cleared on failure too; only success broadcasts so that names are
				// redrawn.
				mAskingUsers.removeAll(unknown);
				if (isSuccess) {
					DontalkService.sendBroadcastChatReceive(ctx(context));
				}
			}
		});
	}

	/**
	 * 초대 대화 (invite) 의 초대된 사용자들 (users 는 쉼표로 나눈 idx). 다른 대화는 빈 목록.
	 */
	private static ArrayList<String> invitedUsers(TalkInfo talk) {
		ArrayList<String> users = new ArrayList<String>();
		if ("invite".equals(talk.getType()) && talk.getUsers() != null) {
			// Items are trimmed, so "12, 34" gives "12" and "34".
			for (String user : talk.getUsers().split(",")) {
				users.add(user.trim());
			}
		}
		return users;
	}

	// ------------------------------------------------------------------ 방 상태

	public boolean isContainAdminAccount(Context context, String roomIdx) {
		RoomInfo room = getRoomInfo(roomIdx);
		if (room == null) {
			return false;
		}
		for (String user : room.getUsersidxFromName()) {
			UserInfo info = UserInfoManager.inst().getUserInfoWithIdx(ctx(context), user);
			if (info != null && info.getIdType() == 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 1:1 방의 상대를 차단했으면 true
	 */
	public boolean isBlockFriends(RoomInfo roomInfo) {
		if (roomInfo == null || roomInfo.isGroupRoom()) {
			return false;
		}
		ArrayList<String> others = otherUsers(roomInfo);
		// Only a room with exactly one other user can be blocked this way.
		if (others.size() != 1) {
			return false;
		}
		return UserInfoManager.inst().isBlock(others.get(0));
	}

	/**
	 * 이 방에 대화를 보낼 수 있는지 (1:1 방의 상대가 탈퇴했으면 보낼 수 없다)
	 */
	public boolean isChatAvailable(Context context, RoomInfo roomInfo, boolean showMessage) {
		if (roomInfo == null) {
			return false;
		}
		if (!roomInfo.isGroupRoom()) {
			ArrayList<String> others = otherUsers(roomInfo);
			if (others.size() == 1) {
				UserInfo other = UserInfoManager.inst().getUserInfoWithIdx(ctx(context), others.get(0));
				if (other != null && other.isDropOut()) {
					if (showMessage && context != null) {
						Toast.makeText(context, R.string.cant_send_message_drop_out_user, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 귓속말 (receiver 가 정해진 대화) 은 받는 사람과 보낸 사람만 받는다
	 */
	public boolean isItPossibleReception(TalkInfo talk) {
		if (talk == null) {
			return false;
		}
		String receiver = talk.getReceiver();
		// An empty receiver means everyone; my own sends always pass.
		if (receiver == null || receiver.length() == 0 || isMe(talk.getSender())) {
			return true;
		}
		String me = myIdx();
		// Receivers may be separated by commas or dots, so both "12,34" and "12.34" work.
		for (String user : receiver.split("[,.]")) {
			if (user.trim().equals(me)) {
				return true;
			}
		}
		return false;
	}

	public void setAnnounce(Context context, RoomInfo roomInfo, TalkInfo talk) {
		if (roomInfo == null || talk == null) {
			return;
		}
		Map<String, Object> data = talk.getAnnounceData();
		// Announce data means a new announcement and none means it was taken down. Both record the
		// sender and time in milliseconds.
		if (data != null) {
			Map<String, Object> announce = new HashMap<String, Object>();
			announce.put("data", data);
			announce.put("time", String.valueOf(System.currentTimeMillis()));
			if (talk.getSender() != null) {
				announce.put("sender", talk.getSender());
			}
			roomInfo.setAnnounce(announce);
		} else {
			// 공지 내리기
			roomInfo.setAnnounceTalk(null);
			roomInfo.setAnnounceTime(System.currentTimeMillis());
			roomInfo.setAnnounceSender(talk.getSender());
		}
		// The hidden flag is reset either way, so the change is shown even if the last
		// announcement was hidden.
		roomInfo.setAnnounceHide(false);
		saveRoom(roomInfo);
		roomInfo.notifyObservers(talk);
	}

	// ------------------------------------------------------------------ 안 읽은 수

	public void setUnreadCount(Context context, RoomInfo roomInfo, int count) {
		if (roomInfo == null) {
			return;
		}
		// Negative counts are stored as 0.
		roomInfo.setUnReadCount(Math.max(0, count));
		saveRoom(roomInfo);
	}

	private static boolean isCountableType(String type) {
		if (type == null) {
			// A talk with no type counts as a message.
			return true;
		}
		return !("invite".equals(type) || "out".equals(type) || "outRoom".equals(type) || "announce".equals(type)
				|| "roomInfo".equals(type) || "verifyrecv".equals(type) || "pungOpen".equals(type)
				|| "deletechat".equals(type) || "deleted".equals(type));
	}

	public void increaseUnreadCount(Context context, RoomInfo roomInfo, TalkInfo talk) {
		// My own chats and system types (invite, out, announce, deleted, ...) never count as
		// unread.
		if (roomInfo == null || talk == null || isMe(talk.getSender()) || !isCountableType(talk.getType())) {
			return;
		}
		// 내가 읽은 대화, 또는 서버의 안 읽은 수가 이미 센 대화 (새 방을 받아 온 뒤 그 방의 첫 대화)
		long counted = Math.max(roomInfo.getMyLastVerityChatIndex(), Global.Long(mServerCountedIdx.get(roomInfo.getRoomIdx())));
		if (talk.getIdx() > 0 && talk.getIdx() <= counted) {
			return;
		}
		roomInfo.setUnReadCount(roomInfo.getUnReadCount() + 1);
		saveRoom(roomInfo);
	}

	public int sumOfNoReadCountForAllRooms(Context context) {
		int sum = 0;
		for (RoomInfo room : mRooms) {
			// Negative counts never lower the sum.
			sum += Math.max(0, room.getUnReadCount());
		}
		return sum;
	}

	/**
	 * 모든 방의 안 읽은 수를 더해 앱 아이콘 배지에 쓰고 돌려준다
	 */
	public int updateUnreadCountBadge(Context context) {
		int total = sumOfNoReadCountForAllRooms(context);
		try {
			MyNotificationManager.updateIconBadge(ctx(context), total);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}

	// ------------------------------------------------------------------ 인덱스

	public LastIndexInfo getLastIndexInfo(String roomIdx) {
		if (roomIdx == null) {
			return null;
		}
		return mLastIndexInfos.get(roomIdx);
	}

	/**
	 * DB 의 마지막 인덱스들을 읽는다. 방 정보가 읽힌 뒤에 알려준다.
	 */
	public void loadLastIndexInfos(final Context context, final OnLoadListener listener) {
		new LastIndexModel(ctx(context)).startLoader(ctx(context), null, new LastIndexModel.Callbacks() {
			@Override
			public void onComplete(ArrayList<LastIndexInfo> items) {
				runOnMain(new Runnable() {
					@Override
					public void run() {
						if (items != null) {
							for (LastIndexInfo item : items) {
								if (item.getRoomIdx() == null) {
									continue;
								}
								// Entries already in memory win, since they may be newer than the
								// DB; they only take the row id.
								LastIndexInfo existing = mLastIndexInfos.get(item.getRoomIdx());
								if (existing == null) {
									mLastIndexInfos.put(item.getRoomIdx(), item);
								} else if (existing.getId() == ItemInfo.NO_ID) {
									existing.setId(item.getId());
								}
							}
						}
						// The listener runs only after the rooms are loaded too, and it always
						// gets true.
						loadRoomsInfo(context, new OnLoadListener() {
							@Override
							public void onLoaded(boolean success) {
								if (listener != null) {
									listener.onLoaded(true);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * -1 인 값은 그대로 둔다. 마지막 인덱스는 줄어들지 않는다.
	 */
	public void updateLastIndexInfo(Context context, String roomIdx, long lastIdx, long reqIdx, long lastDIdx, long reqDIdx) {
		if (roomIdx == null) {
			return;
		}
		LastIndexInfo info = mLastIndexInfos.get(roomIdx);
		// A room without an entry gets one starting at 0,0, which is saved even if every argument
		// is -1.
		if (info == null) {
			info = new LastIndexInfo(roomIdx, 0, 0);
			mLastIndexInfos.put(roomIdx, info);
		}
		// lastIdx and lastDIdx only move up; the req values are set as given and may go down.
		// Example: stored lastIdx 50, call with 30 keeps 50, while reqIdx 30 becomes 30.
		if (lastIdx != -1 && lastIdx > info.getLastIdx()) {
			info.setLastIdx(lastIdx);
		}
		if (reqIdx != -1) {
			info.setLastReqIdx(reqIdx);
		}
		if (lastDIdx != -1 && lastDIdx > info.getLastDIdx()) {
			info.setLastDIdx(lastDIdx);
		}
		if (reqDIdx != -1) {
			info.setLastReqDIdx(reqDIdx);
		}
		saveLastIndexInfo(info);
	}

	public void updateLastDIndexInfo(Context context, String roomIdx, long lastDIdx, long reqDIdx) {
		updateLastIndexInfo(context, roomIdx, -1, -1, lastDIdx, reqDIdx);
	}

	private void saveLastIndexInfo(final LastIndexInfo info) {
		final String roomIdx = info.getRoomIdx();
		final ContentResolver cr = mContext.getContentResolver();
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				try {
					ContentValues values = new ContentValues();
					info.onAddToDatabase(values);
					// Same find-or-insert as saveRoom, so a missing id does not create a second
					// row for the room.
					if (info.getId() == ItemInfo.NO_ID) {
						long id = findRowId(cr, TalkSettings.LastIndex.CONTENT_URI_LAST_INDEX, "roomidx=?", new String[]{roomIdx});
						if (id != ItemInfo.NO_ID) {
							info.setId(id);
						}
					}
					if (info.getId() != ItemInfo.NO_ID) {
						cr.update(TalkSettings.LastIndex.getContentUri(info.getId(), false), values, null, null);
					} else {
						Uri uri = cr.insert(TalkSettings.LastIndex.CONTENT_URI_LAST_INDEX, values);
						if (uri != null) {
							info.setId(ContentUris.parseId(uri));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ------------------------------------------------------------------ 읽음 정보

	public void loadVerifyInfos(final Context context, final OnLoadListener listener) {
		new VerifyModel(ctx(context)).startLoader(ctx(context), null, new VerifyModel.Callbacks() {
			@Override
			public void onComplete(final HashMap<String, HashMap<String, VerifyInfo>> verifies) {
				runOnMain(new Runnable() {
					@Override
					public void run() {
						if (verifies != null) {
							for (Map.Entry<String, HashMap<String, VerifyInfo>> room : verifies.entrySet()) {
								HashMap<String, VerifyInfo> users = mVerifies.get(room.getKey());
								if (users == null) {
									mVerifies.put(room.getKey(), room.getValue());
									continue;
								}
								for (Map.Entry<String, VerifyInfo> user : room.getValue().entrySet()) {
									VerifyInfo existing = users.get(user.getKey());
									VerifyInfo loaded = user.getValue();
									if (existing == null) {
										users.put(user.getKey(), loaded);
									} else {
										if (existing.getId() == ItemInfo.NO_ID) {
											existing.setId(loaded.getId());
										}
										// When both exist, the higher read position is kept.
										if (loaded.lastidx > existing.lastidx) {
											existing.lastidx = loaded.lastidx;
										}
									}
								}
							}
						}
						if (listener != null) {
							// false only when the loader gave no map at all.
							listener.onLoaded(verifies != null);
						}
					}
				});
			}
		});
	}

	/**
	 * 메모리의 읽음 정보를 올린다 (줄이지 않는다). 바뀌었으면 true
	 */
	private boolean putVerify(Context context, String roomIdx, String userIdx, long lastIdx) {
		if (roomIdx == null || userIdx == null) {
			return false;
		}
		HashMap<String, VerifyInfo> users = mVerifies.get(roomIdx);
		if (users == null) {
			users = new HashMap<String, VerifyInfo>();
			mVerifies.put(roomIdx, users);
		}
		VerifyInfo info = users.get(userIdx);
		if (info == null) {
			info = new VerifyInfo(roomIdx, userIdx, lastIdx);
			users.put(userIdx, info);
		} else if (info.lastidx < lastIdx) {
			info.lastidx = lastIdx;
		} else {
			return false;
		}
		HashMap<String, VerifyInfo> changed = new HashMap<String, VerifyInfo>();
		// Only the changed entry is written; its key is "<room>/<user>".
		changed.put(roomIdx + "/" + userIdx, info);
		VerifyModel.updateItemsInDatabase(ctx(context), changed);
		return true;
	}

	/**
	 * 방의 RoomInfo 에도 읽음 정보 (roomsLastIdx) 를 맞춘다
	 */
	private void syncRoomsLastIdx(String roomIdx) {
		RoomInfo room = getRoomInfo(roomIdx);
		HashMap<String, VerifyInfo> users = mVerifies.get(roomIdx);
		if (room == null || users == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (VerifyInfo info : users.values()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// The format is "user=idx" joined by commas, for example "12=40,34=38". The order of
			// users follows the HashMap and is not fixed.
			sb.append(info.useridx).append('=').append(info.lastidx);
		}
		room.setRoomsLastIdx(sb.toString());
		room.roomsLastIdxToVerifies(sb.toString());
		saveRoom(room);
	}

	/**
	 * userIdx 가 roomIdx 방의 lastIdx 까지 읽었다. report 가 true 이고 내 읽음이면 서버에도 알린다.
	 */
	public void updateVerifyInfo(Context context, String roomIdx, String userIdx, long lastIdx, boolean report) {
		if (putVerify(context, roomIdx, userIdx, lastIdx)) {
			syncRoomsLastIdx(roomIdx);
		}
		// The server is told even when the local value did not change, but only for my own read
		// position and a real idx. The response is not used.
		if (report && isMe(userIdx) && lastIdx > 0) {
			Map<String, Object> params = command("verifyChat");
			params.put("roomidx", roomIdx);
			params.put("lastidx", lastIdx);
			RequestManager.inst().requestApi(ctx(context), params, null);
		}
	}

	/**
	 * users 모두가 talk 까지 읽은 것으로 한다
	 */
	public void allUpdateVerifyInfo(Context context, String roomIdx, ArrayList<String> users, TalkInfo talk) {
		if (users == null || talk == null) {
			return;
		}
		boolean changed = false;
		for (String user : users) {
			if (user != null && user.length() > 0) {
				changed |= putVerify(context, roomIdx, user, talk.getIdx());
			}
		}
		if (changed) {
			syncRoomsLastIdx(roomIdx);
		}
	}

	// ------------------------------------------------------------------ 대화 (chats 테이블)

	private static TalkInfo talkFromCursor(Cursor c) {
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, values);
		TalkInfo talk = new TalkInfo(values);
		Long id = values.getAsLong("_id");
		if (id != null) {
			talk.setId(id);
		}
		// failed is stored as "1"; anything else, NULL included, means not failed.
		talk.setFailed("1".equals(values.getAsString("failed")));
		Integer container = values.getAsInteger("container");
		if (container != null) {
			talk.setContainer(container);
		}
		Long sendTime = values.getAsLong("sendTime");
		if (sendTime != null) {
			talk.setSendTime(sendTime);
		}
		if (values.getAsString("content_path") != null) {
			talk.setContentPath(values.getAsString("content_path"));
		}
		if (values.getAsString("content_text") != null) {
			talk.setContentText(values.getAsString("content_text"));
		}
		return talk;
	}

	private static ArrayList<TalkInfo> queryChats(Context context, String selection, String[] args, String order) {
		ArrayList<TalkInfo> talks = new ArrayList<TalkInfo>();
		Cursor c = null;
		try {
			// Errors are swallowed, so a failed query returns whatever was read so far, possibly
			// nothing.
			c = context.getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS, null, selection, args, order);
			if (c != null) {
				while (c.moveToNext()) {
					talks.add(talkFromCursor(c));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return talks;
	}

	private static void insertChat(Context context, TalkInfo talk) {
		try {
			ContentValues values = new ContentValues();
			talk.onAddToDatabase(values);
			Uri uri = context.getContentResolver().insert(TalkSettings.Chats.CONTENT_URI_CHATS, values);
			if (uri != null) {
				talk.setId(ContentUris.parseId(uri));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 대화 행을 고친다. 행 번호를 모르면 방 + ckey + 보낸 사람으로 찾는다.
	 */
	private static void updateChatRow(Context context, TalkInfo talk) {
		try {
			ContentResolver cr = context.getContentResolver();
			// With no row id, the row is found by room and ckey, and the newest wins. With no
			// match nothing is written.
			if (talk.getId() == ItemInfo.NO_ID && talk.getRoomIdx() != null && talk.getCkey() != null) {
				long id = findRowId(cr, TalkSettings.Chats.CONTENT_URI_CHATS, "roomidx=? AND ckey=?",
						new String[]{talk.getRoomIdx(), talk.getCkey()});
				if (id != ItemInfo.NO_ID) {
					talk.setId(id);
				}
			}
			if (talk.getId() == ItemInfo.NO_ID) {
				return;
			}
			ContentValues values = new ContentValues();
			talk.onAddToDatabase(values);
			cr.update(TalkSettings.Chats.getContentUri(talk.getId(), false), values, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 받은 대화를 DB 에 넣는다. 이미 있는 idx 면 넣지 않고, 내가 보내는 중이던 대화 (같은 ckey) 면 그 행을 고친다.
	 */
	private static int storeChat(Context context, TalkInfo talk) {
		// Order matters: the idx check comes first, so a chat received twice (push and fetch) is
		// stored once. The match still sets the row id on the talk, but the result is
		// CHAT_NOT_STORED.
		if (talk == null || talk.getRoomIdx() == null) {
			return CHAT_NOT_STORED;
		}
		ContentResolver cr = context.getContentResolver();
		if (talk.getIdx() > 0) {
			long id = findRowId(cr, TalkSettings.Chats.CONTENT_URI_CHATS, "roomidx=? AND idx=?",
					new String[]{talk.getRoomIdx(), String.valueOf(talk.getIdx())});
			if (id != ItemInfo.NO_ID) {
				talk.setId(id);
				return CHAT_NOT_STORED;
			}
		}

		if (talk.getCkey() != null && talk.getSender() != null) {
			ArrayList<TalkInfo> sending = queryChats(context, "roomidx=? AND ckey=? AND sender=? AND (idx IS NULL OR idx<=0)",
					new String[]{talk.getRoomIdx(), talk.getCkey(), talk.getSender()}, "_id DESC");
			if (sending.size() > 0) {
				TalkInfo local = sending.get(0);
				talk.setId(local.getId());
				// The server copy carries only storage keys, so the local file paths of the
				// pending row are kept. Without them the sent media would be downloaded again.
				if (talk.getLocalPath() == null) {
					talk.setLocalPath(local.getLocalPath());
				}
				if (talk.getThumbLocalPath() == null) {
					talk.setThumbLocalPath(local.getThumbLocalPath());
				}
				talk.setFailed(false);
				updateChatRow(context, talk);
				return CHAT_UPDATED_SENDING;
			}
		}

		// If the insert gives no uri the talk keeps NO_ID and the result is CHAT_NOT_STORED, so
		// callers neither count nor show it.
		insertChat(context, talk);
		return talk.getId() != ItemInfo.NO_ID ? CHAT_INSERTED : CHAT_NOT_STORED;
	}

	private static boolean isGalleryType(TalkInfo talk) {
		return "image".equals(talk.getType()) || "video".equals(talk.getType());
	}

	private static TalkInfo findByCkey(List<TalkInfo> talks, String ckey) {
		if (talks == null || ckey == null) {
			return null;
		}
		for (TalkInfo t : talks) {
			if (ckey.equals(t.getCkey())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * storeChat 의 결과를 메모리에 반영한다 (메인 스레드)
	 */
	private void applyStoredChat(Context context, TalkInfo talk, int result) {
		if (result == CHAT_NOT_STORED) {
			return;
		}
		ArrayList<String> users = invitedUsers(talk);
		users.add(talk.getSender());
		requestUnknownUsers(context, users);
		ChatInfo info = getChatInfo(talk.getRoomIdx());
		if (result == CHAT_UPDATED_SENDING) {
			TalkInfo sending;
			// mSendingChats is locked wherever it is touched, because it is also changed from
			// loadSendingTalk and removeChat.
			synchronized (info.mSendingChats) {
				sending = findByCkey(info.mSendingChats, talk.getCkey());
				if (sending != null) {
					info.mSendingChats.remove(sending);
				}
			}
			// The on-screen pending object gets the server idx, time and row id and is told the
			// send succeeded. When the stored talk is the same object, there is nothing to copy.
			if (sending != null && sending != talk) {
				sending.setIdx(talk.getIdx());
				sending.setTime(talk.getTime());
				sending.setFailed(false);
				sending.setId(talk.getId());
				sending.notifyObservers(TalkInfo.NOTIFY_UPDATE_SEND_SUCCESS);
			}
		}
		if (info.mFloatingGalleryList != null && isGalleryType(talk)) {
			TalkInfo existing = findByCkey(info.mFloatingGalleryList, talk.getCkey());
			if (existing != null) {
				// A gallery entry already added while sending is matched by ckey and only gets its
				// idx, so it is not listed twice.
				existing.setIdx(talk.getIdx());
			} else {
				info.mFloatingGalleryList.add(talk);
			}
		}
		updateLastChat(context, talk);
	}

	/**
	 * 받은 대화를 저장한다. 새로 저장되었으면 (또는 보내는 중이던 내 대화가 확정되었으면) true
	 */
	public boolean updateChat(Context context, TalkInfo talk) {
		// storeChat runs on the caller's thread here; reqGetRoomChat runs it on the worker
		// instead.
		int result = storeChat(ctx(context), talk);
		applyStoredChat(context, talk, result);
		return result != CHAT_NOT_STORED;
	}

	/**
	 * 방의 idx 대화가 지워졌다: 행을 "deleted" 대화로 바꾼다
	 */
	public void deletedChat(Context context, String roomIdx, long delIdx) {
		TalkInfo deleted = markChatDeleted(ctx(context), roomIdx, delIdx);
		applyDeletedChat(roomIdx, delIdx, deleted);
	}

	private static TalkInfo markChatDeleted(Context context, String roomIdx, long delIdx) {
		if (roomIdx == null || delIdx <= 0) {
			// delIdx <= 0 never names a server chat, so nothing is changed.
			return null;
		}
		ArrayList<TalkInfo> talks = queryChats(context, "roomidx=? AND idx=?", new String[]{roomIdx, String.valueOf(delIdx)}, null);
		if (talks.size() == 0) {
			return null;
		}
		// Only the first matching row is changed. The row is kept as type "deleted" with its
		// content and local paths cleared, so the chat's position and idx remain in the history.
		TalkInfo talk = talks.get(0);
		talk.setType("deleted");
		talk.setMessage(null);
		talk.setSticon(null);
		talk.setAnicon(null);
		talk.setEmoticonId(null);
		talk.setImageUrl(null);
		talk.setThumbUrl(null);
		talk.setVideoUrl(null);
		talk.setSoundUrl(null);
		talk.setMetaData(null);
		talk.setLocalPath(null);
		talk.setThumbLocalPath(null);
		updateChatRow(context, talk);
		return talk;
	}

	private void applyDeletedChat(String roomIdx, long delIdx, TalkInfo deleted) {
		if (roomIdx == null) {
			return;
		}
		TalkInfo last = mLastChats.get(roomIdx);
		if (last != null && last.getIdx() == delIdx) {
			// Without a DB row, the in-memory last chat is rewritten instead, so the room list
			// still stops showing the deleted text.
			if (deleted != null) {
				mLastChats.put(roomIdx, deleted);
			} else {
				last.setType("deleted");
				last.setMessage(null);
			}
		}
		ChatInfo info = mChatInfos.get(roomIdx);
		if (info != null && info.mFloatingGalleryList != null) {
			Iterator<TalkInfo> it = info.mFloatingGalleryList.iterator();
			while (it.hasNext()) {
				if (it.next().getIdx() == delIdx) {
					it.remove();
				}
			}
		}
	}

	/**
	 * 대화 하나를 이 기기에서 지운다
	 */
	public void removeChat(Context context, ChatInfo chatInfo, TalkInfo talk) {
		if (talk == null) {
			return;
		}
		Context c = ctx(context);
		try {
			ContentResolver cr = c.getContentResolver();
			// Deletion matches by row id first, then by room + ckey, then by room + idx. The first
			// key available decides.
			if (talk.getId() != ItemInfo.NO_ID) {
				cr.delete(TalkSettings.Chats.getContentUri(talk.getId(), false), null, null);
			} else if (talk.getRoomIdx() != null && talk.getCkey() != null) {
				cr.delete(TalkSettings.Chats.CONTENT_URI_CHATS, "roomidx=? AND ckey=?", new String[]{talk.getRoomIdx(), talk.getCkey()});
			} else if (talk.getRoomIdx() != null && talk.getIdx() > 0) {
				cr.delete(TalkSettings.Chats.CONTENT_URI_CHATS, "roomidx=? AND idx=?", new String[]{talk.getRoomIdx(), String.valueOf(talk.getIdx())});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (chatInfo != null) {
			synchronized (chatInfo.mSendingChats) {
				chatInfo.mSendingChats.remove(talk);
			}
			if (chatInfo.mFloatingGalleryList != null) {
				chatInfo.mFloatingGalleryList.remove(talk);
			}
		}

		String roomIdx = talk.getRoomIdx();
		TalkInfo last = roomIdx != null ? mLastChats.get(roomIdx) : null;
		// If the removed chat was the room's last chat, the next one is read from the DB on this
		// thread. With no chats left the entry is dropped.
		if (last != null && (last == talk || (last.getCkey() != null && last.getCkey().equals(talk.getCkey())))) {
			TalkInfo newLast = loadLastChatSync(c, roomIdx);
			if (newLast != null) {
				mLastChats.put(roomIdx, newLast);
			} else {
				mLastChats.remove(roomIdx);
			}
		}
	}

	/**
	 * 방의 대화를 이 기기에서 모두 지운다
	 */
	public void deleteAllChatInRoom(Context context, String roomIdx) {
		if (roomIdx == null) {
			return;
		}
		try {
			ctx(context).getContentResolver().delete(TalkSettings.Chats.CONTENT_URI_CHATS, "roomidx=?", new String[]{roomIdx});
		} catch (Exception e) {
			e.printStackTrace();
		}
		mLastChats.remove(roomIdx);
		ChatInfo info = mChatInfos.get(roomIdx);
		if (info != null) {
			synchronized (info.mSendingChats) {
				info.mSendingChats.clear();
			}
			info.setChatLoaded(false);
		}
	}

	public TalkInfo findChatInChatsWithCkey(Context context, String roomIdx, String ckey, String sender) {
		if (roomIdx == null || ckey == null) {
			return null;
		}
		ArrayList<TalkInfo> talks;
		if (sender != null) {
			talks = queryChats(ctx(context), "roomidx=? AND ckey=? AND sender=?", new String[]{roomIdx, ckey, sender}, "_id DESC");
		} else {
			talks = queryChats(ctx(context), "roomidx=? AND ckey=?", new String[]{roomIdx, ckey}, "_id DESC");
		}
		return talks.size() > 0 ? talks.get(0) : null;
	}

	public ChatInfo getChatInfo(String roomIdx) {
		ChatInfo info = mChatInfos.get(roomIdx);
		if (info == null) {
			info = new ChatInfo(roomIdx);
			mChatInfos.put(roomIdx, info);
		}
		return info;
	}

	/**
	 * 방의 사진/동영상 대화를 읽어 ChatInfo 의 앨범 목록에 둔다
	 */
	public void loadFloatingChatsForRoomIdx(Context context, final String roomIdx, final OnFloatingChatsLoadListener listener) {
		final Context c = ctx(context);
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				// Rows without idx (pending sends) come first, since SQLite orders NULL before
				// numbers in ASC. The list is replaced as a whole.
				final ArrayList<TalkInfo> talks = queryChats(c, "roomidx=? AND (type='image' OR type='video')",
						new String[]{roomIdx}, "idx ASC, _id ASC");
				runOnMain(new Runnable() {
					@Override
					public void run() {
						ChatInfo info = getChatInfo(roomIdx);
						info.mFloatingGalleryList = talks;
						info.mChatLoaded = true;
						if (listener != null) {
							listener.onfloatingDataLoaded(true);
						}
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ 마지막 대화

	public TalkInfo getLastChatForRoomIdx(String roomIdx) {
		if (roomIdx == null) {
			return null;
		}
		return mLastChats.get(roomIdx);
	}

	/**
	 * 방의 마지막 대화를 바꾼다 (더 최근 대화일 때만). 보내는 중인 대화 (idx 0) 는 가장 최근으로 본다.
	 */
	public void updateLastChat(Context context, TalkInfo talk) {
		if (talk == null || talk.getRoomIdx() == null) {
			return;
		}
		String roomIdx = talk.getRoomIdx();
		TalkInfo current = mLastChats.get(roomIdx);
		// Replace when there is no last chat yet, or the new talk is still being sent (idx <= 0).
		// Also replace when both idx are real and the new one is not older, or when the ckey is
		// the same chat. Example with current idx 50: 49 is ignored, while 50, 51 and 0 replace
		// it. If the current one is pending (idx 0), a received idx 60 replaces it only when the
		// ckeys match.
		boolean replace = current == null
				|| talk.getIdx() <= 0
				|| (current.getIdx() > 0 && talk.getIdx() >= current.getIdx())
				|| (current.getCkey() != null && current.getCkey().equals(talk.getCkey()));
		if (!replace) {
			return;
		}
		mLastChats.put(roomIdx, talk);

		RoomInfo room = getRoomInfo(roomIdx);
		// The room's lastChatIdx only moves up, and only from a server idx. Pending chats (idx 0)
		// never touch it.
		if (room != null && talk.getIdx() > Global.Long(room.getLastChatIdx())) {
			room.setLastChatIdx(String.valueOf(talk.getIdx()));
			room.setLastChatTime(talk.getTime());
			saveRoom(room);
		}
	}

	/**
	 * 방들의 마지막 대화를 DB 에서 읽는다
	 */
	public void loadLastChats(Context context, final OnLoadListener listener) {
		final Context c = ctx(context);
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				// The subquery picks each room's highest-idx row. A room whose rows all lack idx
				// gives no row, since comparing with a NULL MAX is never true.
				final ArrayList<TalkInfo> talks = queryChats(c,
						"idx = (SELECT MAX(c2.idx) FROM chats c2 WHERE c2.roomidx = chats.roomidx)", null, "_id ASC");
				runOnMain(new Runnable() {
					@Override
					public void run() {
						for (TalkInfo talk : talks) {
							String roomIdx = talk.getRoomIdx();
							if (roomIdx == null) {
								continue;
							}
							TalkInfo current = mLastChats.get(roomIdx);
							// Keep the in-memory chat if it is newer than the DB's.
							if (current == null || current.getIdx() <= talk.getIdx()) {
								mLastChats.put(roomIdx, talk);
							}
						}
						if (listener != null) {
							listener.onLoaded(true);
						}
					}
				});
			}
		});
	}

	/**
	 * 방의 마지막 대화를 DB 에서 바로 읽는다
	 */
	public TalkInfo loadLastChatSync(Context context, String roomIdx) {
		if (roomIdx == null) {
			return null;
		}
		// LIMIT is appended to the order clause, so only one row is read.
		ArrayList<TalkInfo> talks = queryChats(ctx(context), "roomidx=?", new String[]{roomIdx}, "idx DESC, _id DESC LIMIT 1");
		return talks.size() > 0 ? talks.get(0) : null;
	}

	public void loadLastChat(Context context, final String roomIdx, final OnChatsLoadListener listener) {
		final Context c = ctx(context);
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				final ArrayList<TalkInfo> talks = new ArrayList<TalkInfo>();
				TalkInfo last = loadLastChatSync(c, roomIdx);
				if (last != null) {
					talks.add(last);
				}
				runOnMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onChatsLoaded(talks, true);
						}
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ 서버의 대화

	/**
	 * 방의 대화 중 lastIndexInfo 이후 것 (새 대화와 지워진 대화) 을 서버에서 받아 저장한다.
	 *
	 * @param updateIndex    받은 만큼 마지막 인덱스를 올린다
	 * @param increaseUnread 새로 저장된 남의 대화만큼 안 읽은 수를 올린다 (지금 열린 방 제외)
	 */
	@SuppressWarnings("unchecked")
	public void reqGetRoomChat(final Context context, final String roomIdx, LastIndexInfo lastIndexInfo, final boolean updateIndex, final boolean increaseUnread, final OnChatsLoadListener2 listener) {
		Map<String, Object> params = command("getRoomChats");
		params.put("roomidx", roomIdx);
		params.put("lastidx", lastIndexInfo != null ? lastIndexInfo.getLastIdx() : 0);
		params.put("lastdelidx", lastIndexInfo != null ? lastIndexInfo.getLastDIdx() : 0);

		RequestManager.inst().requestApi(context, params, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> data) {
				final ArrayList<TalkInfo> received = new ArrayList<TalkInfo>();
				final ArrayList<TalkInfo> deleted = new ArrayList<TalkInfo>();
				if (!success || !Global.safeRet(data)) {
					if (listener != null) {
						listener.onChatsLoaded(received, deleted, false);
					}
					return;
				}

				if (data.get("chats") instanceof List) {
					for (Object item : (List<Object>) data.get("chats")) {
						if (item instanceof Map) {
							TalkInfo talk = new TalkInfo((Map<String, Object>) item);
							if (talk.getRoomIdx() == null) {
								talk.setRoomIdx(roomIdx);
							}
							// Types that are events rather than messages, and whispers meant for
							// other users, are dropped here. They are neither stored nor passed to
							// the listener.
							if (isStorableType(talk.getType()) && isItPossibleReception(talk)) {
								received.add(talk);
							}
						}
					}
				}
				if (data.get("deletedChats") instanceof List) {
					for (Object item : (List<Object>) data.get("deletedChats")) {
						if (item instanceof Map) {
							TalkInfo talk = new TalkInfo((Map<String, Object>) item);
							if (talk.getRoomIdx() == null) {
								talk.setRoomIdx(roomIdx);
							}
							deleted.add(talk);
						}
					}
				}

				// Parsing runs on the response thread, DB writes on the serial worker, and memory
				// changes on the main thread. Each step hands its arrays to the next in the same
				// order, so results[i] and deletedRows[i] match received and deleted by index.
				final Context c = ctx(context);
				runOnWorker(new Runnable() {
					@Override
					public void run() {
						final int[] results = new int[received.size()];
						for (int i = 0; i < received.size(); i++) {
							results[i] = storeChat(c, received.get(i));
						}
						final TalkInfo[] deletedRows = new TalkInfo[deleted.size()];
						for (int i = 0; i < deleted.size(); i++) {
							deletedRows[i] = markChatDeleted(c, roomIdx, deleted.get(i).getDelIdx());
						}

						runOnMain(new Runnable() {
							@Override
							public void run() {
								long maxIdx = -1;
								long maxDIdx = -1;
								RoomInfo room = getRoomInfo(roomIdx);
								boolean open = curChatRoom != null && roomIdx != null && roomIdx.equals(curChatRoom.getChatRoomIdx());
								boolean unreadChanged = false;
								for (int i = 0; i < received.size(); i++) {
									TalkInfo talk = received.get(i);
									applyStoredChat(c, talk, results[i]);
									if (talk.getIdx() > maxIdx) {
										maxIdx = talk.getIdx();
									}
									// A sender has certainly read up to their own chat, so their
									// read position is raised to it.
									putVerify(c, roomIdx, talk.getSender(), talk.getIdx());
									// Only genuinely new rows count. A room missing from memory is
									// a null room, and increaseUnreadCount ignores it.
									if (increaseUnread && !open && results[i] == CHAT_INSERTED) {
										increaseUnreadCount(c, room, talk);
										unreadChanged = true;
									}
								}
								syncRoomsLastIdx(roomIdx);
								for (int i = 0; i < deleted.size(); i++) {
									TalkInfo talk = deleted.get(i);
									applyDeletedChat(roomIdx, talk.getDelIdx(), deletedRows[i]);
									// Deleted items carry their own index in didx, or in idx if
									// didx is absent. The chat they remove is getDelIdx.
									long didx = talk.getDIdx() > 0 ? talk.getDIdx() : talk.getIdx();
									if (didx > maxDIdx) {
										maxDIdx = didx;
									}
								}
								// Indexes are raised only by what this response contained. -1
								// leaves a field unchanged, and updateLastIndexInfo never lowers
								// lastIdx or lastDIdx.
								if (updateIndex && (maxIdx > 0 || maxDIdx > 0)) {
									updateLastIndexInfo(c, roomIdx, maxIdx > 0 ? maxIdx : -1, -1, maxDIdx > 0 ? maxDIdx : -1, -1);
								}
								if (unreadChanged) {
									updateUnreadCountBadge(c);
								}
								if (listener != null) {
									listener.onChatsLoaded(received, deleted, true);
								}
							}
						});
					}
				});
			}
		});
	}

	private static boolean isStorableType(String type) {
		return !("pungOpen".equals(type) || "verifyrecv".equals(type) || "outRoom".equals(type)
				|| "roomInfo".equals(type) || "deletechat".equals(type));
	}

	// ------------------------------------------------------------------ 펑 (읽으면 사라지는 대화)

	/**
	 * 펑 대화의 남은 초. 아직 열지 않았으면 전체 시간.
	 */
	public int getPungExpireCount(TalkInfo talk) {
		if (talk == null || talk.getPung() <= 0) {
			return 0;
		}
		if (talk.getPungclick() <= 0) {
			return talk.getPung();
		}
		// pungclick is in milliseconds and pung in seconds. Example: pung 10, opened 4.5 s ago,
		// gives elapsed 4 and 6 seconds left; it never goes below 0.
		long elapsed = (System.currentTimeMillis() - talk.getPungclick()) / 1000;
		return (int) Math.max(0, talk.getPung() - elapsed);
	}

	/**
	 * 펑 대화를 열었다 (clickTime -1 이면 지금). 남이 보낸 대화면 서버에도 알린다.
	 */
	public void updatePungClick(Context context, TalkInfo talk, long clickTime) {
		// A chat can be opened only once; later calls keep the first time.
		if (talk == null || talk.getPungclick() > 0) {
			return;
		}
		// clickTime is in milliseconds here; 0 or less means now.
		talk.setPungclick(clickTime > 0 ? clickTime : System.currentTimeMillis());
		updateChatRow(ctx(context), talk);

		// The server is told only for someone else's chat that already has a server idx.
		if (!isMe(talk.getSender()) && talk.getIdx() > 0) {
			Map<String, Object> params = command("openPung");
			params.put("roomidx", talk.getRoomIdx());
			params.put("idx", talk.getIdx());
			params.put("sender", talk.getSender());
			RequestManager.inst().requestApi(ctx(context), params, null);
		}
	}

	/**
	 * 누군가 방의 idx 펑 대화를 열었다 (서버의 pungOpen). clickTime -1 이면 지금.
	 */
	public void setPungClick(Context context, String roomIdx, String sender, long idx, int clickTime) {
		if (roomIdx == null || idx <= 0) {
			return;
		}
		ArrayList<TalkInfo> talks = queryChats(ctx(context), "roomidx=? AND idx=?", new String[]{roomIdx, String.valueOf(idx)}, null);
		for (TalkInfo talk : talks) {
			if (talk.getPungclick() <= 0) {
				// clickTime is in seconds here, hence the * 1000; 0 or less means now.
				talk.setPungclick(clickTime > 0 ? clickTime * 1000L : System.currentTimeMillis());
				updateChatRow(ctx(context), talk);
			}
		}
		TalkInfo last = mLastChats.get(roomIdx);
		if (last != null && last.getIdx() == idx && last.getPungclick() <= 0) {
			last.setPungclick(clickTime > 0 ? clickTime * 1000L : System.currentTimeMillis());
		}
	}

	// ------------------------------------------------------------------ 보내기

	/**
	 * 보낼 대화의 기본: ckey, 방, 보낸 사람 (나), 시각, 형식과 글
	 */
	public TalkInfo createBaseTalk(Context context, String roomIdx, String text, String type, String receiver) {
		TalkInfo talk = new TalkInfo();
		talk.setCkey(ckeyForChat());
		talk.setRoomIdx(roomIdx);
		talk.setSender(myIdx());
		talk.setType(type != null ? type : "text");
		talk.setMessage(text);
		talk.setTime(currentChatTime());
		if (receiver != null && receiver.length() > 0) {
			talk.setReceiver(receiver);
		}
		talk.setFailed(false);
		return talk;
	}

	/**
	 * 파일함으로 보낼 파일 대화. 파일이 없으면 null
	 */
	public TalkInfo createFileTypeTalk(Context context, String roomIdx, String path, String receiver) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		TalkInfo talk = createBaseTalk(context, roomIdx, null, "file", receiver);

		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileName(file.getName());
		fileInfo.setFileSize(file.length());
		fileInfo.setFileStorageKey(FileInfoManager.inst().makeStorageKey(ctx(context), System.currentTimeMillis()));
		fileInfo.setSendType(FileInfo.SEND_TYPE_NEW);
		fileInfo.setSender(talk.getSender());
		fileInfo.setRoomIdx(roomIdx);
		fileInfo.setCkey(talk.getCkey());
		fileInfo.setLocalPath(path);

		talk.setLocalPath(path);
		talk.setFileBoxMetaData(fileInfo);
		return talk;
	}

	private static String newKeyBase(Context context) {
		int random;
		synchronized (sRandom) {
			random = sRandom.nextInt(1000);
		}
		// A 3-digit zero-padded random number follows the milliseconds, so 7 becomes "007".
		return Utils.getKeyPostfix(context, System.currentTimeMillis() + String.format(Locale.US, "%03d", random));
	}

	/**
	 * 음성 대화의 S3 키 (녹음 파일은 이 키의 캐시 파일에 쓴다)
	 */
	public String generateAudioKey(Context context) {
		return Utils.PREFIX_AUDIO + newKeyBase(ctx(context)) + ".wav";
	}

	public TalkInfo prepareAudio(Context context, String roomIdx, String path, long mediaTime) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		Context c = ctx(context);
		String key = generateAudioKey(c);
		File cache = FileDownloader.getFileFromCache(c, key);
		String localPath = path;
		// If the cache copy fails, the talk keeps the original path.
		if (cache != null && copyFile(new File(path), cache)) {
			localPath = cache.getAbsolutePath();
		}

		TalkInfo talk = createBaseTalk(c, roomIdx, null, "audio", null);
		talk.setSoundUrl(key);
		talk.setLocalPath(localPath);
		talk.setMediaTime(mediaTime);
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.setMediaType(MediaInfo.TYPE_AUDIO);
		mediaInfo.setFileSize(new File(localPath).length());
		mediaInfo.setMediaTime(mediaTime);
		talk.setMediaInfo(mediaInfo);
		return talk;
	}

	/**
	 * 사진 대화를 준비한다: 보통 화질 (mode 0) 은 긴 변 960 으로 줄인 JPEG, 원본 화질이나 GIF 는 그대로.
	 * 썸네일을 만들고 S3 키 (i_o_, i_t_) 와 로컬 파일을 정한다.
	 */
	public TalkInfo prepareImage(Context context, String roomIdx, String path, int definitionMode) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		Context c = ctx(context);

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// A file that does not decode as an image has no bounds and is rejected.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}

		// Both checks are used because a GIF may lack the extension or be misreported by the
		// decoder.
		boolean gif = path.toLowerCase(Locale.US).endsWith(".gif") || "image/gif".equals(bounds.outMimeType);
		String base = newKeyBase(c);
		String key = Utils.PREFIX_IMAGE_ORIGINAL + base + (gif ? ".gif" : "");
		String thumbKey = Utils.PREFIX_IMAGE_THUMBNAIL + base;
		File original = FileDownloader.getFileFromCache(c, key);
		File thumbnail = FileDownloader.getFileFromCache(c, thumbKey);
		int rotation = gif ? 0 : getExifRotation(path);

		// GIFs (by extension or decoded mime type) and original-quality mode are copied byte for
		// byte, so animation and full resolution survive. Only mode 0 is re-encoded at quality 90.
		if (gif || definitionMode != 0) {
			if (!copyFile(new File(path), original)) {
				return null;
			}
		} else {
			Bitmap bitmap = decodeScaled(path, bounds, IMAGE_NORMAL_MAX_SIZE, rotation);
			if (bitmap == null || !writeJpeg(bitmap, original, 90)) {
				return null;
			}
			bitmap.recycle();
			// The EXIF rotation is already applied to the re-encoded JPEG. Passing a non-zero
			// rotation on would rotate it twice.
			rotation = 0;
		}

		// The thumbnail is always decoded from the source file with its own rotation, even when
		// the original is copied as is. Example: a 4000x3000 photo rotated 90 gives a 240x320
		// thumbnail and rate 320/240 = 1.33.
		Bitmap thumb = decodeScaled(path, bounds, IMAGE_THUMBNAIL_MAX_SIZE, gif ? 0 : getExifRotation(path));
		float rate = 1;
		if (thumb != null) {
			// The rate is height over width after rotation, taken from the thumbnail. It stays 1
			// when no thumbnail could be made.
			rate = (float) thumb.getHeight() / (float) thumb.getWidth();
			if (!writeJpeg(thumb, thumbnail, 80)) {
				thumbnail = null;
			}
			thumb.recycle();
		} else {
			thumbnail = null;
		}

		TalkInfo talk = createBaseTalk(c, roomIdx, null, "image", null);
		talk.setImageUrl(key);
		talk.setLocalPath(original.getAbsolutePath());
		if (thumbnail != null) {
			talk.setThumbUrl(thumbKey);
			talk.setThumbLocalPath(thumbnail.getAbsolutePath());
		} else {
			// With no thumbnail file, the placeholder key is sent instead of a thumbnail key.
			talk.setThumbUrl(Global.NO_THUMBNAIL_KEY);
		}
		talk.setImageRate(rate);
		return talk;
	}

	/**
	 * 동영상 대화를 준비한다: S3 키 (v_o_, v_t_), 썸네일, 길이와 크기
	 */
	public TalkInfo prepareVideo(Context context, String roomIdx, String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		Context c = ctx(context);
		String base = newKeyBase(c);
		// Only .3gp is kept as is; any other video gets the .mp4 key.
		String key = Utils.PREFIX_VIDEO_ORIGINAL + base + (path.toLowerCase(Locale.US).endsWith(".3gp") ? ".3gp" : ".mp4");
		String thumbKey = Utils.PREFIX_VIDEO_THUMBNAIL + base;

		TalkInfo talk = createBaseTalk(c, roomIdx, null, "video", null);
		talk.setVideoUrl(key);
		talk.setLocalPath(path);

		Bitmap thumb = null;
		try {
			thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (Exception e) {
			e.printStackTrace();
		}
		File thumbnail = FileDownloader.getFileFromCache(c, thumbKey);
		if (thumb != null && thumbnail != null && writeJpeg(thumb, thumbnail, 80)) {
			talk.setThumbUrl(thumbKey);
			talk.setThumbLocalPath(thumbnail.getAbsolutePath());
			talk.setImageRate((float) thumb.getHeight() / (float) thumb.getWidth());
			thumb.recycle();
		} else {
			talk.setThumbUrl(Global.NO_THUMBNAIL_KEY);
		}

		long duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration is in milliseconds; any failure leaves 0.
			duration = value != null ? Long.parseLong(value) : 0;
		} catch (Exception e) {
			duration = 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// 무시
			}
		}

		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.setMediaType(MediaInfo.TYPE_VIDEO);
		mediaInfo.setFileSize(new File(path).length());
		mediaInfo.setMediaTime(duration);
		talk.setMediaInfo(mediaInfo);
		talk.setMediaTime(duration);
		return talk;
	}

	private static int getExifRotation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					// Flips and transposes give 0, so only pure rotations are applied.
					return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 긴 변이 maxSize 이하가 되도록 줄여서 읽고 돌린다
	 */
	private static Bitmap decodeScaled(String path, BitmapFactory.Options bounds, int maxSize, int rotation) {
		int longSide = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		// Choose the largest power-of-two sample that still leaves the long side at or above
		// maxSize; the matrix then scales down exactly. Example: 4000x3000 at 320 gives sample 8
		// (500x375), then scale 0.64 to 320x240. At 960 it gives sample 4 (1000x750), then scale
		// 0.96 to 960x720.
		while (longSide / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
		if (bitmap == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = Math.min(1f, (float) maxSize / (float) Math.max(width, height));
		if (scale < 1f) {
			matrix.postScale(scale, scale);
		}
		if (rotation != 0) {
			matrix.postRotate(rotation);
		}
		if (matrix.isIdentity()) {
			return bitmap;
		}
		// createBitmap may return the same bitmap, so it is recycled only when a new one was made.
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	private static boolean writeJpeg(Bitmap bitmap, File file, int quality) {
		if (bitmap == null || file == null) {
			return false;
		}
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			// The cache directory may not exist yet.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// 무시
				}
			}
		}
	}

	private static boolean copyFile(File from, File to) {
		if (from == null || to == null || !from.exists()) {
			return false;
		}
		// Copying a file onto itself would truncate it first, so it is treated as done.
		if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			File parent = to.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written target is removed, so it is never taken as a good copy.
			to.delete();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// 무시
			}
		}
	}

	/**
	 * 보낼 파일/동영상이 있고 크기 제한 (100MB) 안인지
	 */
	public void checkContentLimitCondition(Context context, String type, String path, Global.BoolBlock callback) {
		boolean ok = true;
		File file = path != null ? new File(path) : null;
		// A missing or empty file is rejected for every type. The callback runs before returning.
		if (file == null || !file.exists() || file.length() <= 0) {
			ok = false;
			if (context != null) {
				Toast.makeText(context, R.string.cannot_load_file, Toast.LENGTH_SHORT).show();
			}
		} else if (("file".equals(type) || "video".equals(type)) && file.length() > CONTENT_MAX_FILE_SIZE) {
			ok = false;
			if (context != null) {
				Toast.makeText(context, context.getString(R.string.dontalk_file_size_check) + " : "
						+ FileInfoManager.inst().getFileSizeFormatString(file.length()) + " > "
						+ FileInfoManager.inst().getFileSizeFormatString(CONTENT_MAX_FILE_SIZE), Toast.LENGTH_SHORT).show();
			}
		}
		if (callback != null) {
			callback.onResult(ok);
		}
	}

	/**
	 * 대화를 방으로 보낸다 (PostMessageHandler 가 미디어 업로드 후 방의 MQTT topic 에 발행한다)
	 */
	public void sendPostMessage(Context context, String roomIdx, TalkInfo talk) {
		if (talk == null) {
			return;
		}
		if (talk.getRoomIdx() == null) {
			talk.setRoomIdx(roomIdx);
		}
		RoomInfo room = getRoomInfo(roomIdx);
		// Without MQTT connection info the talk is marked failed at once and nothing is queued.
		if (room == null || room.getConInfo() == null || room.getConInfo().getUrl() == null) {
			Log.post(TAG, "sendPostMessage(), no mqtt server for room " + roomIdx);
			setSendingFailed(context, talk, true);
			talk.notifyObservers(TalkInfo.NOTIFY_UPDATE_SEND_FAIL);
			return;
		}
		mPostMessageHandler.send(ctx(context), room.getConInfo(), roomIdx, talk);
	}

	/**
	 * 앱이 다시 시작될 때 보내는 중이던 내 대화를 다시 보낸다
	 */
	public void loadSendingTalk(final Context context) {
		final Context c = ctx(context);
		final String me = myIdx();
		if (me == null) {
			return;
		}
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				// Only my rows without a server idx that are not marked failed are resent. Failed
				// ones wait for the user to retry.
				final ArrayList<TalkInfo> talks = queryChats(c, "sender=? AND (idx IS NULL OR idx<=0) AND (failed IS NULL OR failed=0)",
						new String[]{me}, "_id ASC");
				if (talks.size() == 0) {
					return;
				}
				runOnMain(new Runnable() {
					@Override
					public void run() {
						loadRoomsInfo(c, new OnLoadListener() {
							@Override
							public void onLoaded(boolean success) {
								for (TalkInfo talk : talks) {
									// Talks of rooms that are no longer known are skipped.
									if (talk.getRoomIdx() == null || talk.getCkey() == null || getRoomInfo(talk.getRoomIdx()) == null) {
										continue;
									}
									ChatInfo info = getChatInfo(talk.getRoomIdx());
									synchronized (info.mSendingChats) {
										if (findByCkey(info.mSendingChats, talk.getCkey()) == null) {
											info.mSendingChats.add(talk);
										}
									}
									mPostMessageHandler.addQueue(c, talk);
								}
								// Everything is queued first and then sent in one pass.
								mPostMessageHandler.resend(c);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * 발행 성공 (PostMessageHandler)
	 */
	public void updatePublishChat(Context context, TalkInfo talk) {
		if (talk == null) {
			return;
		}
		talk.setFailed(false);
		talk.setUploadProgressing(false);
		updateChatRow(ctx(context), talk);
		updateLastChat(context, talk);
	}

	/**
	 * 보내기 실패 (PostMessageHandler). 방 목록에 실패 표시를 알린다.
	 */
	public void setSendingFailed(Context context, TalkInfo talk, boolean failed) {
		if (talk == null) {
			return;
		}
		talk.setFailed(failed);
		talk.setUploadProgressing(false);
		updateChatRow(ctx(context), talk);
		if (failed) {
			RoomInfo room = getRoomInfo(talk.getRoomIdx());
			if (room != null) {
				// failedCount only increases here.
				room.setFailedCount(room.getFailedCount() + 1);
				room.notifyObservers(RoomInfo.ROOMINFO_NOTIFY_UPDATE_SEND_FAIL);
			}
		}
	}

	// ------------------------------------------------------------------ 업로드 (S3)

	/**
	 * {키, 로컬 파일, 썸네일 키, 썸네일 파일}. 올릴 로컬 파일이 없으면 (이미 올라간 내용) null
	 */
	private static String[] uploadItems(TalkInfo talk) {
		String type = talk.getType();
		String key = null;
		String path = talk.getLocalPath();
		String thumbKey = null;
		String thumbPath = null;
		if ("image".equals(type)) {
			key = talk.getImageUrl();
			thumbKey = talk.getThumbUrl();
			thumbPath = talk.getThumbLocalPath();
		} else if ("video".equals(type)) {
			key = talk.getVideoUrl();
			thumbKey = talk.getThumbUrl();
			thumbPath = talk.getThumbLocalPath();
		} else if ("audio".equals(type)) {
			key = talk.getSoundUrl();
		} else if ("file".equals(type)) {
			FileInfo fileInfo = talk.getFileInfo();
			if (fileInfo != null) {
				key = fileInfo.getFileStorageKey();
				if (path == null) {
					path = fileInfo.getLocalPath();
				}
			}
		}
		// No key or no local path means the content is already on the server (for example a
		// forwarded chat), so there is nothing to upload.
		if (key == null || path == null) {
			return null;
		}
		// A thumbnail key without a thumbnail file is dropped, so only the main file is uploaded.
		if (thumbPath == null) {
			thumbKey = null;
		}
		return new String[]{key, path, thumbKey, thumbPath};
	}

	private Global.BoolBlockWithProgressPercentage uploadCallback(final TalkInfo talk, final Global.BoolBlockWithProgressPercentage callback) {
		return new Global.BoolBlockWithProgressPercentage() {
			@Override
			public void onProgressPercentage(final String key, final long percentage) {
				// Progress changes the talk on the main thread, but is passed on to callback on
				// the upload's own thread.
				runOnMain(new Runnable() {
					@Override
					public void run() {
						talk.setProgressPercentage((int) percentage);
						talk.notifyObservers(TalkInfo.NOTIFY_UPDATE_UPLOAD_PROGRESS);
					}
				});
				if (callback != null) {
					callback.onProgressPercentage(key, percentage);
				}
			}

			@Override
			public void onResult(String key, int result) {
				if (callback != null) {
					callback.onResult(key, result);
				}
			}
		};
	}

	private void uploadFinished(TalkInfo talk, int result) {
		talk.setUploadProgressing(false);
		talk.setProgressPercentage(result == Global.REASON_CODE_SUCCESS ? 100 : 0);
		// Only success and cancel notify observers; other failures leave just the flags and 0
		// percent.
		if (result == Global.REASON_CODE_SUCCESS) {
			talk.notifyObservers(TalkInfo.NOTIFY_UPDATE_UPLOAD_FINISH);
		} else if (result == Global.REASON_CODE_UPLOAD_CANCEL) {
			talk.notifyObservers(TalkInfo.NOTIFY_UPDATE_UPLOAD_CANCEL);
		}
	}

	/**
	 * 대화의 미디어 (사진+썸네일, 동영상+썸네일, 음성, 파일) 를 S3 에 올린다. 결과는 메인 스레드에서 알린다.
	 */
	public void uploadContent(Context context, final TalkInfo talk, final Global.BoolBlockWithProgressPercentage callback) {
		if (talk == null) {
			if (callback != null) {
				callback.onResult(null, Global.REASON_CODE_INVALID_DATA_ERROR);
			}
			return;
		}
		final String[] items = uploadItems(talk);
		if (items == null) {
			// 이미 올라간 내용 (전달한 대화)
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onResult(null, Global.REASON_CODE_SUCCESS);
					}
				}
			});
			return;
		}

		talk.setCanceled(false);
		talk.setUploadProgressing(true);
		talk.setProgressPercentage(0);
		talk.notifyObservers(TalkInfo.NOTIFY_UPDATE_UPLOAD_START);
		Global.uploadFile(ctx(context), items[0], items[1], items[2], items[3], null, null, talk,
				uploadCallback(talk, new Global.BoolBlockWithProgressPercentage() {
					@Override
					public void onProgressPercentage(String key, long percentage) {
						if (callback != null) {
							callback.onProgressPercentage(key, percentage);
						}
					}

					@Override
					public void onResult(String key, int result) {
						uploadFinished(talk, result);
						if (callback != null) {
							callback.onResult(key, result);
						}
					}
				}));
	}

	/**
	 * uploadContent 를 지금 스레드에서 한다 (작업 스레드에서 부른다). 결과 코드를 돌려준다.
	 */
	public int uploadContentInSync(Context context, final TalkInfo talk, Global.BoolBlockWithProgressPercentage callback) {
		if (talk == null) {
			return Global.REASON_CODE_INVALID_DATA_ERROR;
		}
		String[] items = uploadItems(talk);
		if (items == null) {
			return Global.REASON_CODE_SUCCESS;
		}
		talk.setCanceled(false);
		talk.setUploadProgressing(true);
		// Blocks until the upload ends, so this must not run on the main thread.
		final int result = Global.uploadFileInSync(ctx(context), items[0], items[1], items[2], items[3], null, null, talk,
				uploadCallback(talk, callback));
		runOnMain(new Runnable() {
			@Override
			public void run() {
				uploadFinished(talk, result);
			}
		});
		return result;
	}

	// ------------------------------------------------------------------ 글

	/**
	 * 글 속의 이모티콘 코드 (/이름/) 를 이모티콘 그림으로 바꾼다. size 가 0 이하면 기본 크기.
	 */
	public CharSequence getSmiledText(Context context, String text, int size) {
		if (text == null) {
			return "";
		}
		// Text with no slash cannot hold a code, so the pattern is not run.
		if (text.indexOf('/') < 0 || context == null) {
			return text;
		}
		HashMap<String, Integer> emoticons = DontalkStoreService.getEmoticonPathHashMap(context);
		if (emoticons == null || emoticons.size() == 0) {
			return text;
		}
		// size is in pixels; the default is 20dp converted to pixels.
		int px = size > 0 ? size : Global.getPixels(context, DEFAULT_EMOTICON_SIZE_DP);

		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = EMOTICON_PATTERN.matcher(text);
		while (matcher.find()) {
			Integer resId = emoticons.get(matcher.group());
			// Codes without a drawable are left as plain text.
			if (resId == null || resId == 0) {
				continue;
			}
			try {
				Drawable drawable = context.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, px, px);
				builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				Log.e(TAG, "getSmiledText(), no drawable for " + matcher.group());
			}
		}
		return builder;
	}

	private static String bracket(Context context, int resId) {
		return "(" + context.getString(resId) + ")";
	}

	/**
	 * 알림/팝업에 쓰는 대화 요약. maxLength 가 0 보다 크면 그 길이로 자른다.
	 */
	@SuppressWarnings("unchecked")
	public String getTalkSummeryMessage(Context context, TalkInfo talk, int maxLength) {
		if (talk == null || context == null) {
			return "";
		}
		String type = talk.getType();
		String text = talk.getMessage() != null ? talk.getMessage() : "";
		String summary;

		String capsule = talk.getTimeCapsule();
		// The checks are ordered: a time capsule hides the content from others, a pung hides it
		// next, and only then the type decides. A pung image therefore shows the pung title. A
		// capsule value of "real" counts as no capsule.
		if (capsule != null && capsule.length() > 0 && !"real".equals(capsule) && !isMe(talk.getSender())) {
			summary = bracket(context, R.string.dontalk_capsule_detail_title);
		} else if (talk.getPung() > 0) {
			summary = bracket(context, R.string.chats_room_pung_title);
		} else if ("image".equals(type)) {
			summary = bracket(context, R.string.photo);
		} else if ("video".equals(type)) {
			summary = bracket(context, R.string.video);
		} else if ("audio".equals(type)) {
			summary = bracket(context, R.string.text_audio);
		} else if ("place".equals(type)) {
			summary = bracket(context, R.string.chats_room_place) + (talk.getAddress() != null ? " " + talk.getAddress() : "");
		} else if ("contact".equals(type)) {
			summary = bracket(context, R.string.contact_preview_title) + (talk.getContactName() != null ? " " + talk.getContactName() : "");
		} else if ("file".equals(type)) {
			FileInfo fileInfo = talk.getFileInfo();
			summary = bracket(context, R.string.dontalk_filebox_title) + (fileInfo != null && fileInfo.getFileName() != null ? " " + fileInfo.getFileName() : "");
		} else if ("vote".equals(type)) {
			String title = null;
			Map<String, Object> common = talk.getCommonMetaData();
			if (common != null && common.get("voteInfo") instanceof Map) {
				Object t = ((Map<String, Object>) common.get("voteInfo")).get("title");
				title = t != null ? t.toString() : null;
			}
			summary = bracket(context, R.string.dongwon_vote) + " " + (title != null ? title : text);
		} else if ("announce".equals(type)) {
			summary = bracket(context, R.string.title_announce) + (text.length() > 0 ? " " + text : "");
		} else if ("invite".equals(type)) {
			StringBuilder invited = new StringBuilder();
			for (String user : invitedUsers(talk)) {
				if (invited.length() > 0) {
					invited.append(", ");
				}
				invited.append(userName(context, user));
			}
			summary = context.getString(R.string.chats_room_invited, userName(context, talk.getSender()), invited.toString());
		} else if ("out".equals(type)) {
			summary = context.getString(R.string.chats_room_out, userName(context, talk.getSender()));
		} else if ("deletechat".equals(type) || "deleted".equals(type)) {
			summary = " deleted a message.";
		} else {
			summary = text;
			if (summary.length() == 0 && talk.getTitleText() != null) {
				summary = talk.getTitleText();
			}
			if (summary.length() == 0 && (talk.getSticon() != null || talk.getAnicon() != null || talk.getEmoticonId() != null)) {
				summary = bracket(context, R.string.dontalk_emoticon);
			}
		}

		// Truncation is by char count.
		if (maxLength > 0 && summary.length() > maxLength) {
			summary = summary.substring(0, maxLength);
		}
		return summary;
	}

	public String getDefaultInviteMessage() {
		return Global.getInviteMessage();
	}

	// ------------------------------------------------------------------ 배경

	public String getChatroomBackgroundFilePath(Context context, String roomIdx) {
		return new File(Utils.getInternalDataDirPath(ctx(context)), String.format("%s_room_backgroundImage.jpg", roomIdx)).getPath();
	}

	public String getChatroomDefaultBackgroundFilePath(Context context) {
		// "def" stands in for a room id, so the default background gets its own file name.
		return getChatroomBackgroundFilePath(context, "def");
	}

	public boolean existChatroomBackgroundFile(Context context, String roomIdx) {
		return new File(getChatroomBackgroundFilePath(context, roomIdx)).exists();
	}

	// ------------------------------------------------------------------ 내보내기, 가져오기

	public void startExport(Context context, String roomIdx, int version, int option, ArrayList<Integer> friends, final ExportTalk.ExportCallbacks callbacks) {
		// Only one export runs at a time; a running one is cancelled first.
		cancelExport();
		// The one-element array lets the callback compare against its own task. An older export
		// that finishes late does not clear a newer one.
		final ExportTalk[] export = new ExportTalk[1];
		export[0] = new ExportTalk(ctx(context), roomIdx, version, option, friends, new ExportTalk.ExportCallbacks() {
			@Override
			public void onStart(int totalCount) {
				if (callbacks != null) {
					callbacks.onStart(totalCount);
				}
			}

			@Override
			public void onProcess(int doneCount, int totalCount) {
				if (callbacks != null) {
					callbacks.onProcess(doneCount, totalCount);
				}
			}

			@Override
			public void onFinish(String filepath, int result) {
				if (mExportTalk == export[0]) {
					mExportTalk = null;
				}
				if (callbacks != null) {
					callbacks.onFinish(filepath, result);
				}
			}
		});
		mExportTalk = export[0];
		mExportTalk.start();
	}

	public void cancelExport() {
		if (mExportTalk != null) {
			mExportTalk.cancel();
		}
	}

	public void startImport(final Context context, String path, final String roomIdx, int version, final ImportTalk.ImportCallbacks callbacks) {
		cancelImport();
		final ImportTalk[] task = new ImportTalk[1];
		task[0] = new ImportTalk(ctx(context), path, roomIdx, version, new ImportTalk.ImportCallbacks() {
			@Override
			public void onStart(int totalCount) {
				if (callbacks != null) {
					callbacks.onStart(totalCount);
				}
			}

			@Override
			public void onProcess(int doneCount, int totalCount) {
				if (callbacks != null) {
					callbacks.onProcess(doneCount, totalCount);
				}
			}

			@Override
			public void onFinish(int result) {
				if (mImportTalk == task[0]) {
					mImportTalk = null;
				}
				if (result == 1) {
					// 가져온 대화로 마지막 대화와 앨범을 다시 읽게 한다
					getChatInfo(roomIdx).setChatLoaded(false);
					TalkInfo last = loadLastChatSync(ctx(context), roomIdx);
					if (last != null) {
						updateLastChat(context, last);
						updateLastIndexInfo(context, roomIdx, last.getIdx(), -1, -1, -1);
					}
				}
				if (callbacks != null) {
					callbacks.onFinish(result);
				}
			}
		});
		mImportTalk = task[0];
		mImportTalk.start();
	}

	public void cancelImport() {
		if (mImportTalk != null) {
			mImportTalk.cancel();
		}
	}

	// ------------------------------------------------------------------ 투표

	private void requestVote(Context context, Map<String, Object> params, final ResponseWithVoteAPIResponse callback) {
		RequestManager.inst().requestNewAPI(context, RequestManager.inst().serverUrl() + "/app/", params,
				new GsonHttpCompressedResponseHandler<VoteAPIResponse>(getGson(), VoteAPIResponse.class) {
					@Override
					public void onSuccess(VoteAPIResponse response) {
						if (callback != null) {
							// On failure the callback still gets an empty response object, never
							// null.
							callback.onResult(response != null && response.ret != null && response.ret, response != null ? response : new VoteAPIResponse());
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						if (callback != null) {
							callback.onResult(false, new VoteAPIResponse());
						}
					}
				});
	}

	public void reqGetRoomVoteList(Context context, String roomIdx, ResponseWithVoteAPIResponse callback) {
		Map<String, Object> params = command("getRoomVoteList");
		params.put("roomIdx", roomIdx);
		requestVote(context, params, callback);
	}

	public void reqGetVoteInfo(Context context, String roomIdx, String voteIdx, ResponseWithVoteAPIResponse callback) {
		Map<String, Object> params = command("getVoteInfo");
		params.put("roomIdx", roomIdx);
		params.put("voteIdx", voteIdx);
		requestVote(context, params, callback);
	}

	/**
	 * 투표를 만든다 (voteIdx 가 null) 또는 고친다. endDate 는 yyMMddHHmmss (한국 시간), items 는 [{"description":..}] JSON
	 */
	public void reqSetChatVote(Context context, String roomIdx, String title, String voteIdx, String endDate, int responseType, int isAnonymity, String items, ResponseWithVoteAPIResponse callback) {
		Map<String, Object> params = command("setChatVote");
		params.put("roomIdx", roomIdx);
		params.put("title", title);
		// Without voteIdx the server creates a new vote.
		if (voteIdx != null) {
			params.put("voteIdx", voteIdx);
		}
		params.put("endDate", endDate);
		params.put("responseType", responseType);
		params.put("isAnonymity", isAnonymity);
		params.put("items", items);
		requestVote(context, params, callback);
	}

	/**
	 * 투표하기. voteItemIdxs 는 쉼표로 이은 항목 번호 (다시 투표하면 바꾼다)
	 */
	public void reqSetCastVote(Context context, String roomIdx, String voteIdx, String voteItemIdxs, ResponseWithVoteAPIResponse callback) {
		Map<String, Object> params = command("setCastVote");
		params.put("roomIdx", roomIdx);
		params.put("voteIdx", voteIdx);
		params.put("voteItemIdx", voteItemIdxs);
		requestVote(context, params, callback);
	}

	public void reqSetCompleteVote(Context context, String roomIdx, String voteIdx, ResponseWithVoteAPIResponse callback) {
		Map<String, Object> params = command("setCompleteVote");
		params.put("roomIdx", roomIdx);
		params.put("voteIdx", voteIdx);
		requestVote(context, params, callback);
	}

	public void reqSetDeleteVote(Context context, String roomIdx, String voteIdx, ResponseWithVoteAPIResponse callback) {
		Map<String, Object> params = command("setDeleteVote");
		params.put("roomIdx", roomIdx);
		params.put("voteIdx", voteIdx);
		requestVote(context, params, callback);
	}

	// ------------------------------------------------------------------ 서버 백업

	private void requestBackup(Context context, Map<String, Object> params, final ResponseWithBackupAPIResponseData callback) {
		RequestManager.inst().requestNewAPI(context, RequestManager.inst().serverUrl() + "/app/", params,
				new GsonHttpCompressedResponseHandler<BackupAPIResponseData>(getGson(), BackupAPIResponseData.class) {
					@Override
					public void onSuccess(BackupAPIResponseData response) {
						if (callback != null) {
							callback.onResult(response != null && response.ret != null && response.ret, response);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						if (callback != null) {
							// Unlike the vote calls, a failure gives a null response.
							callback.onResult(false, null);
						}
					}
				});
	}

	public void reqGetBackupChatData(Context context, ResponseWithBackupAPIResponseData callback) {
		requestBackup(context, command("getBackupChatData"), callback);
	}

	public void reqDeleteBackupChatData(Context context, ResponseWithBackupAPIResponseData callback) {
		requestBackup(context, command("deleteBackupChatData"), callback);
	}

	// ------------------------------------------------------------------ 탈퇴

	/**
	 * 탈퇴/재가입: 이 기기의 방, 대화, 인덱스, 읽음 정보를 모두 지운다
	 */
	public void onDropOut(Context context) {
		// Memory is cleared at once and the tables on the worker; the badge then shows 0.
		ArrayList<String> roomIdxs = new ArrayList<String>(mRoomMap.keySet());
		for (String roomIdx : roomIdxs) {
			mPostMessageHandler.clear(roomIdx);
		}
		mRooms.clear();
		mRoomMap.clear();
		mLastChats.clear();
		mLastIndexInfos.clear();
		mVerifies.clear();
		mChatInfos.clear();
		recentRoomInfo = null;

		final ContentResolver cr = ctx(context).getContentResolver();
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				try {
					cr.delete(TalkSettings.Rooms.CONTENT_URI_ROOMS, null, null);
					cr.delete(TalkSettings.Chats.CONTENT_URI_CHATS, null, null);
					cr.delete(TalkSettings.LastIndex.CONTENT_URI_LAST_INDEX, null, null);
					cr.delete(TalkSettings.Verifies.CONTENT_URI_VERIFIES, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		updateUnreadCountBadge(context);
	}
}

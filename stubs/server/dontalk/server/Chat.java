// Part of the Dontalk API stand-in (see Server.java): chat rooms, chats, votes and chat backups, kept in memory.
// The app publishes its chats to ridx/<roomidx> on mosquitto; this part hears them, gives each its idx and time,
// stores it and publishes {"chat": ...} to uidx/<useridx> of every member (whispers: receivers and sender only).
package dontalk.server;

import static dontalk.server.Server.*;

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class Chat {
	static final Map<String, Room> rooms = new LinkedHashMap<>();
	static final Map<String, Map<String, Object>> votes = new LinkedHashMap<>();
	// useridx -> its server chat backups
	static final Map<String, List<Map<String, Object>>> backups = new LinkedHashMap<>();
	static final ScheduledExecutorService capsules = Executors.newSingleThreadScheduledExecutor();
	static int nextRoom = 1;
	static int nextVote = 1;
	static int nextVoteItem = 1;

	// types that are relayed but not kept as chats
	static final List<String> CONTROL = List.of("pungOpen", "verifyrecv", "outRoom", "roomInfo", "deletechat");

	static class Room {
		String idx;
		int type;
		final List<String> members = new ArrayList<>();
		final List<Map<String, Object>> chats = new ArrayList<>();
		final List<Map<String, Object>> deleted = new ArrayList<>();
		final Map<String, Object> lastIdx = new LinkedHashMap<>();
		final Map<String, String> editedName = new LinkedHashMap<>();
		final Map<String, Boolean> alarm = new LinkedHashMap<>();
		final Map<String, Boolean> favorite = new LinkedHashMap<>();
		Map<String, Object> announce;

		String name() {
			return String.join(".", members);
		}

		long last() {
			return chats.isEmpty() ? 0 : idx(chats.get(chats.size() - 1));
		}
	}

	static void register() {
		commands.put("getChatRooms", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			List<Map<String, Object>> out = new ArrayList<>();
			for (Room r : rooms.values()) {
				if (r.members.contains(uid(me))) out.add(roomView(r, uid(me)));
			}
			Map<String, Object> res = ok();
			res.put("rooms", out);
			return res;
		});
		commands.put("getRoomInfo", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Room r = rooms.get(str(req, "roomidx"));
			if (r == null || !r.members.contains(uid(me))) return fail("Not a member of the room.");
			return withRoom(r, uid(me));
		});
		commands.put("getRoomInfoWithUsers", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			List<String> users = new ArrayList<>();
			for (Object o : (List<?>) req.get("users")) {
				String u = idString(o);
				if (!users.contains(u)) users.add(u);
			}
			if (!users.contains(uid(me))) users.add(uid(me));
			for (String u : users) {
				if (!Server.users.containsKey(u)) return fail("Unknown user.");
			}
			for (Room r : rooms.values()) {
				if (new HashSet<>(r.members).equals(new HashSet<>(users)) && r.members.size() == users.size()) {
					Map<String, Object> res = withRoom(r, uid(me));
					res.put("isNew", false);
					return res;
				}
			}
			Room r = new Room();
			r.idx = String.valueOf(nextRoom++);
			r.type = users.size() == 2 ? 0 : 1;
			r.members.addAll(users);
			rooms.put(r.idx, r);
			Map<String, Object> res = withRoom(r, uid(me));
			res.put("isNew", true);
			return res;
		});
		commands.put("outRooms", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			for (Object o : (List<?>) req.get("roomidxs")) {
				Room r = rooms.get(idString(o));
				if (r != null && r.members.contains(uid(me))) leave(r, uid(me));
			}
			return ok();
		});
		commands.put("setRoomAlarm", (req, me) -> perUser(req, me, (r, u) -> r.alarm.put(u, Boolean.TRUE.equals(req.get("roomalarm")))));
		commands.put("setRoomFavorite", (req, me) -> perUser(req, me, (r, u) -> {
			boolean on = Boolean.TRUE.equals(req.get("roomfavorite"));
			r.favorite.put(u, on);
			pushTo(u, control("roomInfo", r.idx, Map.of("roomfavorite", on, "noti", false)));
		}));
		commands.put("setRoomName", (req, me) -> perUser(req, me, (r, u) -> {
			String name = str(req, "editedname") == null ? "" : str(req, "editedname");
			r.editedName.put(u, name);
			pushTo(u, control("roomInfo", r.idx, Map.of("editedname", name, "noti", false)));
		}));
		commands.put("addChatRoom", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Room r = rooms.get(str(req, "roomidx"));
			if (r == null) return fail("No such room.");
			if (!r.members.contains(uid(me))) {
				r.members.add(uid(me));
				relay(r, chatOf("invite", r, uid(me), Map.of("users", List.of(uid(me)), "roomname", r.name())));
			}
			return withRoom(r, uid(me));
		});
		commands.put("getRoomChats", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Room r = rooms.get(str(req, "roomidx"));
			if (r == null || !r.members.contains(uid(me))) return fail("Not a member of the room.");
			long lastIdx = (long) num(req.get("lastidx"));
			long lastDel = (long) num(req.get("lastdelidx"));
			List<Map<String, Object>> chats = new ArrayList<>();
			for (Map<String, Object> c : r.chats) {
				if (idx(c) > lastIdx && visibleTo(c, uid(me))) chats.add(c);
			}
			List<Map<String, Object>> dels = new ArrayList<>();
			for (Map<String, Object> d : r.deleted) {
				if (num(d.get("didx")) > lastDel) dels.add(d);
			}
			Map<String, Object> res = ok();
			res.put("chats", chats);
			res.put("deletedChats", dels);
			return res;
		});
		commands.put("verifyChat", (req, me) -> perUser(req, me, (r, u) -> {
			long n = Math.max((long) num(r.lastIdx.get(u)), (long) num(req.get("lastidx")));
			r.lastIdx.put(u, n);
			for (String m : r.members) {
				if (!m.equals(u)) pushTo(m, control("verifyrecv", r.idx, Map.of("sender", u, "lastidx", n)));
			}
			pushTo(u, control("roomInfo", r.idx, Map.of("badgeInfo", 0, "noti", false)));
		}));
		commands.put("openPung", (req, me) -> perUser(req, me, (r, u) -> {
			long n = (long) num(req.get("idx"));
			for (Map<String, Object> c : r.chats) {
				if (idx(c) == n && !c.containsKey("pungclick")) c.put("pungclick", System.currentTimeMillis());
			}
			for (String m : r.members) {
				pushTo(m, control("pungOpen", r.idx, Map.of("idx", n, "sender", str(req, "sender"))));
			}
		}));
		// a chat sent by HTTP (forwarding from PostSendFriendSelectActivity): relayed like one heard on ridx/<roomidx>
		commands.put("reqPostMessage", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Room r = rooms.get(str(req, "roomidx"));
			if (r == null || !r.members.contains(uid(me)) || !(req.get("chat") instanceof Map)) return fail("Not a member of the room.");
			@SuppressWarnings("unchecked")
			Map<String, Object> chat = new LinkedHashMap<>((Map<String, Object>) req.get("chat"));
			chat.put("sender", uid(me));
			chat.put("roomidx", r.idx);
			Map<String, Object> res = ok();
			res.put("chat", received(r, chat));
			return res;
		});

		Votes.register();
		commands.put("setBackupChatData", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			List<Map<String, Object>> list = backups.computeIfAbsent(uid(me), k -> new ArrayList<>());
			list.clear();
			Map<String, Object> b = new LinkedHashMap<>();
			b.put("useridx", uid(me));
			b.put("fileKey", str(req, "fileKey"));
			b.put("fileSize", String.valueOf((long) num(req.get("size"))));
			b.put("osType", num(req.get("osType")) > 0 ? (int) num(req.get("osType")) : 0);
			b.put("deviceKey", str(req, "deviceKey"));
			long now = System.currentTimeMillis();
			b.put("created", backupDate(now));
			b.put("expire", backupDate(now + 30L * 24 * 3600 * 1000));
			list.add(b);
			return backupAnswer(uid(me));
		});
		commands.put("getBackupChatData", (req, me) -> me == null ? fail("plz,relogin") : backupAnswer(uid(me)));
		commands.put("deleteBackupChatData", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			backups.remove(uid(me));
			return backupAnswer(uid(me));
		});

		try {
			Mqtt.subscribe("ridx/#", (topic, message) -> {
				String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
				synchronized (Server.class) {
					try {
						heard(topic.substring("ridx/".length()), payload);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- chats

	static void heard(String roomIdx, String payload) {
		Map<String, Object> chat = gson.fromJson(payload, new TypeToken<Map<String, Object>>() {}.getType());
		Room r = rooms.get(roomIdx);
		String sender = idString(chat.get("sender"));
		log("HEARD ridx/" + roomIdx + " " + payload);
		if (r == null || sender == null || !r.members.contains(sender)) return;
		chat.put("sender", sender);
		chat.put("roomidx", r.idx);
		received(r, chat);
	}

	/** A chat a member sent: given its idx and time, kept and published to the members (or a re-send: echoed back). */
	static Map<String, Object> received(Room r, Map<String, Object> chat) {
		String sender = (String) chat.get("sender");
		String type = String.valueOf(chat.get("type"));
		for (Map<String, Object> c : r.chats) {
			if (sender.equals(c.get("sender")) && chat.get("ckey") != null && chat.get("ckey").equals(c.get("ckey"))) {
				pushTo(sender, Map.of("chat", c));
				return c;
			}
		}
		if ("deletechat".equals(type)) {
			long delIdx = (long) num(chat.get("delidx"));
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("type", "deletechat");
			d.put("roomidx", r.idx);
			d.put("sender", sender);
			d.put("delidx", delIdx);
			d.put("didx", r.deleted.size() + 1);
			for (Map<String, Object> c : r.chats) {
				if (idx(c) == delIdx && sender.equals(c.get("sender"))) {
					c.keySet().retainAll(List.of("idx", "roomidx", "ckey", "sender", "time"));
					c.put("type", "deleted");
				}
			}
			r.deleted.add(d);
			for (String m : r.members) pushTo(m, Map.of("chat", d));
			return d;
		}
		if ("invite".equals(type)) {
			List<String> added = new ArrayList<>();
			for (Object o : chat.get("users") instanceof List ? (List<?>) chat.get("users") : List.of()) {
				String u = idString(o);
				if (Server.users.containsKey(u) && !r.members.contains(u)) added.add(u);
			}
			if (added.isEmpty()) return null;
			r.members.addAll(added);
			r.type = 1;
			chat.put("users", added);
			chat.put("roomname", r.name());
		}
		if ("announce".equals(type)) {
			Map<String, Object> a = new LinkedHashMap<>();
			a.put("data", chat.get("data"));
			a.put("time", System.currentTimeMillis());
			a.put("sender", sender);
			r.announce = chat.get("data") == null ? null : a;
		}
		relay(r, chat);
		Object capsule = chat.get("timeCapsule");
		if (capsule != null && capsule.toString().matches("\\d{14}")) deliverCapsule(r, chat, capsule.toString());
		return chat;
	}

	/** A time capsule (timeCapsule = yyyyMMddHHmmss KST) comes again at that time, opened: timeCapsule "real". */
	static void deliverCapsule(Room r, Map<String, Object> chat, String when) {
		long at;
		try {
			at = kst("yyyyMMddHHmmss").parse(when).getTime();
		} catch (java.text.ParseException e) {
			return;
		}
		capsules.schedule(() -> {
			synchronized (Server.class) {
				if (rooms.get(r.idx) != r || !r.members.contains(chat.get("sender"))) return;
				Map<String, Object> real = new LinkedHashMap<>(chat);
				real.put("timeCapsule", "real");
				real.put("ckey", chat.get("ckey") + "_real");
				relay(r, real);
			}
		}, Math.max(0, at - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	/** Gives the chat the next idx and the time, keeps it and publishes it to those who may see it. */
	static void relay(Room r, Map<String, Object> chat) {
		chat.put("idx", r.last() + 1);
		chat.put("time", chatTime(System.currentTimeMillis()));
		chat.put("roomidx", r.idx);
		r.chats.add(chat);
		String sender = (String) chat.get("sender");
		if (sender != null && r.members.contains(sender)) r.lastIdx.put(sender, idx(chat));
		for (String m : r.members) {
			if (visibleTo(chat, m)) pushTo(m, Map.of("chat", chat));
		}
	}

	static Map<String, Object> chatOf(String type, Room r, String sender, Map<String, Object> more) {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("type", type);
		c.put("roomidx", r.idx);
		c.put("sender", sender);
		c.put("ckey", sender + "_" + System.nanoTime());
		c.put("text", "");
		c.putAll(more);
		return c;
	}

	static void leave(Room r, String u) {
		r.members.remove(u);
		r.lastIdx.remove(u);
		r.editedName.remove(u);
		r.alarm.remove(u);
		r.favorite.remove(u);
		if (r.members.isEmpty()) {
			rooms.remove(r.idx);
			return;
		}
		relay(r, chatOf("out", r, u, Map.of("roomname", r.name())));
	}

	static boolean visibleTo(Map<String, Object> chat, String u) {
		Object receiver = chat.get("receiver");
		if (receiver == null || receiver.toString().isEmpty() || u.equals(chat.get("sender"))) return true;
		return Arrays.asList(receiver.toString().split("[,.]")).contains(u);
	}

	static Map<String, Object> control(String type, String roomIdx, Map<String, Object> more) {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("type", type);
		c.put("roomidx", roomIdx);
		c.putAll(more);
		return Map.of("chat", c);
	}

	static void pushTo(String useridx, Map<String, Object> payload) {
		Mqtt.publish("uidx/" + useridx, gson.toJson(payload));
	}

	// ---------------------------------------------------------------- rooms as the app sees them

	interface PerUser {
		void run(Room r, String u);
	}

	static Map<String, Object> perUser(Map<String, Object> req, Map<String, Object> me, PerUser action) {
		if (me == null) return fail("plz,relogin");
		Room r = rooms.get(str(req, "roomidx"));
		if (r == null || !r.members.contains(uid(me))) return fail("Not a member of the room.");
		action.run(r, uid(me));
		return ok();
	}

	static Map<String, Object> withRoom(Room r, String u) {
		Map<String, Object> res = ok();
		res.put("room", roomView(r, u));
		return res;
	}

	static Map<String, Object> roomView(Room r, String u) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("roomidx", r.idx);
		m.put("name", r.name());
		m.put("roomType", r.type);
		Map<String, Object> server = new LinkedHashMap<>();
		server.put("topic", "ridx/" + r.idx);
		server.put("mqtthost", host);
		server.put("mqttport", mqttPort);
		m.put("server", server);
		Map<String, Object> last = null;
		for (Map<String, Object> c : r.chats) {
			if (visibleTo(c, u)) last = c;
		}
		if (last != null) {
			Map<String, Object> lc = new LinkedHashMap<>();
			lc.put("text", last.get("text") == null ? "" : last.get("text"));
			lc.put("type", last.get("type"));
			lc.put("idx", r.last());
			lc.put("time", last.get("time"));
			lc.put("sender", last.get("sender"));
			m.put("lastChat", lc);
		}
		if (!r.deleted.isEmpty()) {
			Map<String, Object> d = r.deleted.get(r.deleted.size() - 1);
			m.put("lastDelChat", Map.of("idx", d.get("didx"), "sender", d.get("sender")));
		}
		m.put("rooms", Map.of("lastidx", new LinkedHashMap<>(r.lastIdx)));
		m.put("editedname", r.editedName.getOrDefault(u, ""));
		m.put("roomalarm", r.alarm.getOrDefault(u, true));
		m.put("roomfavorite", r.favorite.getOrDefault(u, false));
		if (r.announce != null) m.put("announce", r.announce);
		long read = (long) num(r.lastIdx.get(u));
		int unread = 0;
		for (Map<String, Object> c : r.chats) {
			if (idx(c) > read && !u.equals(c.get("sender")) && visibleTo(c, u)
					&& !List.of("invite", "out", "announce", "deleted").contains(String.valueOf(c.get("type")))) unread++;
		}
		m.put("unreadCount", unread);
		return m;
	}

	// ---------------------------------------------------------------- backups

	static Map<String, Object> backupAnswer(String u) {
		Map<String, Object> res = ok();
		res.put("backupChatDataList", backups.getOrDefault(u, List.of()));
		return res;
	}

	// ---------------------------------------------------------------- values

	static String uid(Map<String, Object> me) {
		return (String) me.get("useridx");
	}

	static String idString(Object o) {
		if (o == null) return null;
		if (o instanceof Number) return String.valueOf(((Number) o).longValue());
		return o.toString();
	}

	static double num(Object o) {
		if (o == null) return 0;
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			return Double.parseDouble(o.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long idx(Map<String, Object> chat) {
		return (long) num(chat.get("idx"));
	}

	// chat times: yyMMddHHmmss.SSS (KST), sorted as strings
	static String chatTime(long ms) {
		return kst("yyMMddHHmmss.SSS").format(new Date(ms));
	}

	static String voteTime(long ms) {
		return kst("yyMMddHHmmss").format(new Date(ms));
	}

	static String backupDate(long ms) {
		return kst("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static SimpleDateFormat kst(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
		return f;
	}
}

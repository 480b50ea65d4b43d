// Part of the Dontalk API stand-in (see Server.java): the file box. A file sent into a chat room (the app has put it in
// the file-box bucket first) is kept here with its send and expiry times, and its file chat goes into the room on
// ridx/<roomidx> as the sender's, where the chat part relays it to the members. A file is in the box of its sender and
// of everyone it was delivered to (heard on uidx/<useridx>) until they delete it there. Seed files: a user's "_files"
// in accounts.json, sent "ageDays" days before the server started.
package dontalk.server;

import static dontalk.server.Server.*;

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class FileBox {
	static final long DAY = 24L * 3600 * 1000;
	static final int EXPIRE_DAYS = 7;

	// fileID -> the file, under the app's FileInfo keys
	static final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
	// fileID -> users whose file box holds it
	static final Map<String, Set<String>> holders = new HashMap<>();
	static int nextFile = 1;

	@SuppressWarnings("unchecked")
	static void register() {
		long now = System.currentTimeMillis();
		for (Map<String, Object> u : users.values()) {
			if (!(u.get("_files") instanceof List)) continue;
			for (Map<String, Object> f : (List<Map<String, Object>>) u.get("_files")) {
				long sent = now - (long) (((Number) f.get("ageDays")).doubleValue() * DAY);
				String id = String.valueOf(nextFile);
				Map<String, Object> file = newFile((String) u.get("useridx"), str(f, "roomIdx"), (id + "/f_o_seed_" + id),
						str(f, "fileName"), ((Number) f.get("fileSize")).longValue(), 1, "seed_" + id, sent, sent + EXPIRE_DAYS * DAY);
				for (Object h : f.get("holders") instanceof List ? (List<?>) f.get("holders") : List.of()) {
					holders.get(file.get("fileID")).add(h.toString());
				}
			}
		}

		commands.put("sendFileMessage", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			String key = str(req, "fileStorageKey");
			String roomIdx = str(req, "roomIdx");
			if (key == null || roomIdx == null || str(req, "fileName") == null) return fail("No file to send.");
			long sent = System.currentTimeMillis();
			long expire = sent + EXPIRE_DAYS * DAY;
			int sendType = (int) number(req.get("sendType"));
			if (sendType == 2) {
				// forwarded: the same stored file, which expires when it does
				Map<String, Object> original = byKey(key);
				if (original == null) return fail("The file has expired.");
				expire = parse((String) original.get("expireTime"));
				if (expire < sent) return fail("The file has expired.");
			}
			Map<String, Object> file = newFile((String) me.get("useridx"), roomIdx, key, str(req, "fileName"),
					(long) number(req.get("fileSize")), sendType, str(req, "ckey"), sent, expire);
			Mqtt.publish("ridx/" + roomIdx, gson.toJson(fileChat(file)));
			Map<String, Object> res = ok();
			res.put("fileInfo", file);
			return res;
		});
		commands.put("getFileBoxList", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			List<String> only = null;
			if (req.get("fileIDs") instanceof List) {
				only = new ArrayList<>();
				for (Object o : (List<?>) req.get("fileIDs")) only.add(o.toString());
			}
			return boxOf((String) me.get("useridx"), only);
		});
		commands.put("deleteFileBox", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			String u = (String) me.get("useridx");
			for (String id : String.valueOf(str(req, "fileIDs")).split(",")) {
				Set<String> h = holders.get(id.trim());
				if (h != null) h.remove(u);
			}
			return boxOf(u, null);
		});

		try {
			Mqtt.subscribe("uidx/#", (topic, message) -> {
				String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
				synchronized (Server.class) {
					try {
						delivered(topic.substring("uidx/".length()), payload);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, Object> newFile(String sender, String roomIdx, String key, String name, long size, int sendType, String ckey,
			long sent, long expire) {
		Map<String, Object> file = new LinkedHashMap<>();
		String id = String.valueOf(nextFile++);
		file.put("fileID", id);
		file.put("fileStorageKey", key);
		file.put("fileName", name);
		file.put("fileSize", size);
		file.put("sendTime", kst(sent));
		file.put("expireTime", kst(expire));
		file.put("sendType", sendType);
		file.put("sender", sender);
		file.put("roomIdx", roomIdx);
		file.put("chatIdx", 0);
		file.put("ckey", ckey);
		files.put(id, file);
		holders.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(sender);
		return file;
	}

	/** The chat that carries the file into its room (the app's file talk: type file, mVer 1.2, the file in metaData). */
	static Map<String, Object> fileChat(Map<String, Object> file) {
		Map<String, Object> chat = new LinkedHashMap<>();
		chat.put("type", "file");
		chat.put("roomidx", file.get("roomIdx"));
		chat.put("sender", file.get("sender"));
		chat.put("ckey", file.get("ckey"));
		chat.put("text", file.get("fileName"));
		chat.put("mVer", "1.2");
		chat.put("metaData", gson.toJson(List.of(Map.of("os", "common", "fileInfo", file))));
		return chat;
	}

	/** A file chat reached a user: the file is in that user's box. */
	@SuppressWarnings("unchecked")
	static void delivered(String useridx, String payload) {
		Map<String, Object> msg = gson.fromJson(payload, new TypeToken<Map<String, Object>>() {}.getType());
		if (!(msg.get("chat") instanceof Map)) return;
		Map<String, Object> chat = (Map<String, Object>) msg.get("chat");
		if (!"file".equals(chat.get("type")) || chat.get("metaData") == null) return;
		List<Map<String, Object>> meta = gson.fromJson(chat.get("metaData").toString(), new TypeToken<List<Map<String, Object>>>() {}.getType());
		for (Map<String, Object> node : meta) {
			if (!(node.get("fileInfo") instanceof Map)) continue;
			Map<String, Object> info = (Map<String, Object>) node.get("fileInfo");
			Map<String, Object> file = files.get(String.valueOf(info.get("fileID")));
			if (file != null && file.get("fileStorageKey").equals(info.get("fileStorageKey"))) {
				holders.get(file.get("fileID")).add(useridx);
			}
		}
	}

	static Map<String, Object> boxOf(String u, List<String> only) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> f : files.values()) {
			if (holders.get(f.get("fileID")).contains(u) && (only == null || only.contains(f.get("fileID")))) list.add(0, f);
		}
		Map<String, Object> res = ok();
		res.put("fileInfoList", list);
		return res;
	}

	static Map<String, Object> byKey(String key) {
		for (Map<String, Object> f : files.values()) {
			if (key.equals(f.get("fileStorageKey"))) return f;
		}
		return null;
	}

	static double number(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			return o == null ? 0 : Double.parseDouble(o.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		return f;
	}

	static String kst(long ms) {
		return format().format(new Date(ms));
	}

	static long parse(String kst) {
		try {
			return format().parse(kst).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}

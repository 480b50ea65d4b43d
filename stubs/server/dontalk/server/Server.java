// Stand-in for the Dontalk API server (main, auth and store hosts), which cannot be had: a small JDK HttpServer
// on 127.0.0.1 speaking the app's wire format (form field t = Base64(Deflate(JSON)), Deflate(JSON) back).
// State is kept in memory, seeded from accounts.json; every answer is computed from it. Codes that would go out
// by SMS, voice call or e-mail are written to the log ("CODE <to> <code>"). Messages go over MQTT (mosquitto).
package dontalk.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Server {
	static final Gson gson = new GsonBuilder().serializeNulls().create();
	static final Random random = new Random();
	static String host = "127.0.0.1";
	static int s3Port = 4568;
	static int mqttPort = 1883;

	// users by useridx; keys as the app's UserInfo, secrets under "_password", "_deviceKey"
	static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	// codes sent by SMS / call / e-mail: "phone:<no>" or "mail:<id>" -> code
	static final Map<String, String> codes = new HashMap<>();
	// phones checked with a code, per device: deviceKey -> phone
	static final Map<String, String> verifiedPhones = new HashMap<>();
	// e-mail change waiting for its code: useridx -> new e-mail
	static final Map<String, String> pendingEmails = new HashMap<>();
	static int nextIdx = 1000;

	interface Command {
		Map<String, Object> run(Map<String, Object> req, Map<String, Object> me);
	}

	static final Map<String, Command> commands = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("port", "8090"));
		// the accounts, then what a test's own data files add to them (by useridx)
		for (String path : args.length > 0 ? args : new String[] { "stubs/server/accounts.json" }) load(path);
		Accounts.register();
		Friends.register();
		Mqtt.start("tcp://" + host + ":" + mqttPort);
		Chat.register();
		FileBox.register();
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", Server::handle);
		Game.register(server);
		Store.register(server);
		server.start();
		log("LISTEN http://" + host + ":" + port + " users=" + users.size());
	}

	@SuppressWarnings("unchecked")
	static void load(String path) throws IOException {
		List<Map<String, Object>> list = gson.fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8),
				new TypeToken<List<Map<String, Object>>>() {}.getType());
		for (Map<String, Object> u : list) {
			u.putIfAbsent("updateTime", System.currentTimeMillis());
			users.merge((String) u.get("useridx"), u, (had, more) -> { had.putAll(more); return had; });
			nextIdx = Math.max(nextIdx, Integer.parseInt((String) u.get("useridx")) + 1);
		}
	}

	static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] reply;
		try {
			Map<String, Object> req = decode(ex.getRequestBody());
			String name = String.valueOf(req.get("command"));
			log("REQ " + ex.getRequestURI().getPath() + " " + name);
			Map<String, Object> res;
			synchronized (Server.class) {
				Command c = commands.get(name);
				res = c == null ? fail("unknown command " + name) : c.run(req, byCerti((String) req.get("certiKey")));
			}
			reply = deflate(gson.toJson(res));
		} catch (Exception e) {
			e.printStackTrace();
			reply = deflate(gson.toJson(fail(String.valueOf(e))));
		}
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	static Map<String, Object> decode(InputStream in) throws Exception {
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String part : body.split("&")) {
			if (part.startsWith("t=")) {
				byte[] packed = Base64.getMimeDecoder().decode(URLDecoder.decode(part.substring(2), "UTF-8"));
				Inflater inflater = new Inflater();
				inflater.setInput(packed);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				while (!inflater.finished()) {
					int n = inflater.inflate(buf);
					if (n == 0 && inflater.needsInput()) break;
					out.write(buf, 0, n);
				}
				return gson.fromJson(out.toString("UTF-8"), new TypeToken<Map<String, Object>>() {}.getType());
			}
		}
		throw new IllegalArgumentException("no t field");
	}

	static byte[] deflate(String json) {
		Deflater deflater = new Deflater();
		deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ret", true);
		return m;
	}

	static Map<String, Object> fail(String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ret", false);
		m.put("msg", msg);
		return m;
	}

	static String str(Map<String, Object> req, String key) {
		Object v = req.get(key);
		return v == null ? null : v.toString();
	}

	static Map<String, Object> byCerti(String certi) {
		if (certi == null || certi.isEmpty()) return null;
		for (Map<String, Object> u : users.values()) {
			if (certi.equals(u.get("certi"))) return u;
		}
		return null;
	}

	static Map<String, Object> byField(String field, String value) {
		if (value == null) return null;
		for (Map<String, Object> u : users.values()) {
			if (value.equals(u.get(field))) return u;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<String> list(Map<String, Object> u, String key) {
		Object v = u.get(key);
		if (!(v instanceof List)) {
			v = new ArrayList<String>();
			u.put(key, v);
		}
		return (List<String>) v;
	}

	static String newCode(String to) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(to, code);
		log("CODE " + to + " " + code);
		return code;
	}

	// what the app may see of a user
	static Map<String, Object> view(Map<String, Object> u) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : u.entrySet()) {
			if (!e.getKey().startsWith("_")) m.put(e.getKey(), e.getValue());
		}
		return m;
	}

	// what a friend may see: no certi, no lists
	static Map<String, Object> publicView(Map<String, Object> u) {
		Map<String, Object> m = view(u);
		m.remove("certi");
		m.remove("userToken");
		for (String k : new String[] { "friends", "hideFriends", "favoriteFriends", "newFriends", "blockFriends", "syncFriends",
				"addFriends", "deleteFriends", "deletedFriends", "subAccounts" }) {
			m.remove(k);
		}
		return m;
	}

	static List<Map<String, Object>> publicViews(List<String> idxs) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (String idx : idxs) {
			Map<String, Object> u = users.get(idx);
			if (u != null) out.add(publicView(u));
		}
		return out;
	}

	/**
	 * A sign-in answer: a fresh certi for the user on this device, the user, its friends and sub-accounts,
	 * and the settings the app runs on (S3 on s3rver, MQTT on mosquitto).
	 */
	static Map<String, Object> signIn(Map<String, Object> u, Map<String, Object> req) {
		u.put("certi", UUID.randomUUID().toString());
		u.put("_deviceKey", str(req, "deviceKey"));
		u.putIfAbsent("userToken", UUID.randomUUID().toString());
		Map<String, Object> res = ok();
		res.put("myUserInfo", view(u));
		List<String> known = new ArrayList<>(list(u, "friends"));
		known.addAll(list(u, "subAccounts"));
		res.put("userInfoList", publicViews(known));
		res.put("settings", settings());
		res.put("masterSetting", Map.of("MASTER_CM_SERVER", host, "MASTER_CM_TOPIC", "push", "MASTER_CM_PORT", mqttPort));
		res.put("appVersion", Map.of("android_num", 1, "android_ver", "1.0", "android_fu_num", Integer.getInteger("compulsionVersion", 1),
				"google_store_url", "market://details?id=com.melrevik.dontalk2"));
		return res;
	}

	static Map<String, Object> settings() {
		String s3 = "http://" + host + ":" + s3Port;
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("AWS_S3_ACCESS_KEY_ID", "S3RVER");
		m.put("AWS_S3_SECRET_KEY", "S3RVER");
		m.put("AWS_PROFILE_BUCKET", "dontalk-profile");
		m.put("AWS_PROFILE_HOST", s3 + "/dontalk-profile");
		m.put("AWS_PICTURE_BUCKET", "dontalk-profile");
		m.put("AWS_FILEBOX_BUCKET", "dontalk-filebox");
		m.put("AWS_BACKUPCHATDATA_BUCKET", "dontalk-backup");
		m.put("AWS_LOG_BUCKET", "dontalk-log");
		m.put("DONTALK_CDN", s3 + "/dontalk-profile");
		m.put("DONTALK_FILEBOX_CDN", s3 + "/dontalk-filebox");
		m.put("AWS_BACKUPCHATDATA_CDN", s3 + "/dontalk-backup");
		return m;
	}

	static Map<String, Object> newUser(String userId, String password, String username, int idType) {
		Map<String, Object> u = new LinkedHashMap<>();
		String idx = String.valueOf(nextIdx++);
		u.put("useridx", idx);
		u.put("userId", userId);
		u.put("username", username);
		u.put("idType", idType);
		u.put("_password", password);
		u.put("updateTime", System.currentTimeMillis());
		users.put(idx, u);
		return u;
	}
}

// Part of the Dontalk API stand-in (see Server.java): the store API (POST /client/...: packages, orders, e-tickets),
// the files it hands out (GET /client/file/...: package zips, items, thumbnails, e-ticket images), the More tab's menu
// and the server time (main API commands), and the web pages the app shows (Pages.java).
// Packages are made at start from blank placeholder images; item files are AES/CBC/NoPadding (zero IV) with the
// package's key, as the app decrypts them. Google Play's receipts cannot be verified here (no Play key), so no order
// is ever confirmed: nothing is bought.
package dontalk.server;

import static dontalk.server.Server.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

class Store {
	static String base;
	static final long started = System.currentTimeMillis();
	// packageId -> package (as the app's PackageInfo, plus productID, price, "_items")
	static final Map<String, Map<String, Object>> packages = new LinkedHashMap<>();
	// itemId -> item (as the app's PackageItemInfo)
	static final Map<String, Map<String, Object>> items = new HashMap<>();
	// files handed out under /client/file/
	static final Map<String, byte[]> files = new HashMap<>();
	// dStoreOrderID -> order
	static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
	// the More tab: moreId -> item (as the app's MoreInfo, plus "_updated")
	static final Map<String, Map<String, Object>> moreMenu = new LinkedHashMap<>();

	static void register(HttpServer server) throws Exception {
		System.setProperty("java.awt.headless", "true");
		base = "http://" + host + ":" + server.getAddress().getPort();
		Pages.register(server);
		addPackage("9001", "Bouncy Bears", "1", "1.99", 6);
		addPackage("9002", "Dancing Cats", "2", "2.99", 4);
		addPackage("9003", "Hello Smiles", "1", "0.99", 6);
		addMore("moreMenuEmoticon", null, null, started);
		addMore("moreMenuNotice", null, null, Pages.notices.get(Pages.notices.size() - 1).get("date"));
		addMore("moreMenuSetting", null, null, 0L);
		addMore("moreMenuGame", "Games", "dontalk://details?moveTo=11&url=" + base + "/portal/gamelist", started);
		s3Put("more/icon_game.png", blankPng(88, 0xffffffff));

		commands.put("checkMoreMenu", (req, me) -> me == null ? fail("plz,relogin") : moreAnswer(me));
		commands.put("updateMoreBadgeTime", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			seen(me).put(str(req, "moreId"), System.currentTimeMillis());
			return moreAnswer(me);
		});
		commands.put("getServerTime", (req, me) -> {
			Map<String, Object> res = ok();
			res.put("serverSetting", Map.of("time", String.valueOf(System.currentTimeMillis())));
			return res;
		});
		// the PC messenger signs in with the verification code the phone shows (PCManageActivity, getPCAuthCode)
		commands.put("pcSignIn", (req, me) -> {
			Map<String, Object> u = byField("userId", str(req, "userId"));
			if (u == null || !str(req, "authCode").equals(codes.remove("pc:" + u.get("useridx")))) return fail("Wrong verification code.");
			List<Map<String, Object>> auth = Friends.pcList(u, "authPC");
			if (auth.size() >= 5) return fail("Five PCs are registered already.");
			Map<String, Object> pc = new LinkedHashMap<>();
			pc.put("pcname", str(req, "pcname"));
			pc.put("pcidx", "pc" + UUID.randomUUID().toString().substring(0, 8));
			auth.add(pc);
			Friends.pcList(u, "loginPC").add(pc);
			return ok();
		});
		server.createContext("/client", Store::handle);
	}

	// ---------------------------------------------------------------- catalog

	static void addPackage(String id, String name, String type, String price, int count) throws Exception {
		String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("packageId", id);
		p.put("packageName", name);
		p.put("itemType", type);
		p.put("productID", "dontalk.emoticon." + id);
		p.put("price", price);
		p.put("downloadUrl", base + "/client/file/package/" + id + ".zip");
		List<Map<String, Object>> list = new ArrayList<>();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			for (int i = 0; i <= count; i++) {
				// item 0 is the package's tab icon
				String itemId = id + String.format("%02d", i);
				String file = "emo_" + itemId + ".dat";
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("itemId", itemId);
				item.put("itemName", i == 0 ? "groupIconOn" : name.split(" ")[1].toLowerCase() + i);
				item.put("itemFileName", file);
				item.put("itemType", type);
				item.put("packageId", id);
				item.put("symmetricKey", key);
				item.put("downloadUrl", base + "/client/file/item/" + file);
				byte[] data = encrypt(key, blankPng(120, 0xffffffff));
				files.put("item/" + file, data);
				zip.putNextEntry(new ZipEntry(file));
				zip.write(data);
				zip.closeEntry();
				items.put(itemId, item);
				if (i == 0) p.put("packageIconOn", item);
				else list.add(item);
			}
		}
		p.put("itemList", list);
		files.put("package/" + id + ".zip", zipped.toByteArray());
		files.put("thumb/" + id + ".png", blankPng(60, 0xffffffff));
		packages.put(id, p);
	}

	static byte[] blankPng(int size, int argb) {
		try {
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) image.setRGB(x, y, argb);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// AES/CBC/NoPadding, zero IV (DontalkStoreService.decryptFromFile); zeros fill the last block
	static byte[] encrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
	}

	static void s3Put(String key, byte[] data) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + s3Port + "/dontalk-profile/" + key).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.getOutputStream().write(data);
			log("S3 PUT " + key + " " + c.getResponseCode());
		} catch (IOException e) {
			log("S3 PUT " + key + " failed: " + e);
		}
	}

	static Map<String, Object> owned(Map<String, Object> u, String packageId) {
		return list(u, "_packages").contains(packageId) ? packages.get(packageId) : null;
	}

	static Map<String, Object> byProduct(String productID) {
		for (Map<String, Object> p : packages.values()) {
			if (p.get("productID").equals(productID)) return p;
		}
		return null;
	}

	// ---------------------------------------------------------------- More tab

	static void addMore(String id, String name, String actionUrl, Object updated) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("moreId", id);
		if (name != null) {
			m.put("name", Map.of("default", name));
			m.put("icon", Map.of("default", "more/icon_" + id.substring("moreMenu".length()).toLowerCase() + ".png"));
		}
		m.put("actionUrl", actionUrl);
		m.put("_updated", ((Number) updated).longValue());
		moreMenu.put(id, m);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> seen(Map<String, Object> me) {
		return (Map<String, Object>) me.computeIfAbsent("_moreSeen", k -> new HashMap<String, Object>());
	}

	// each item has a badge while it changed after the user last opened it
	static Map<String, Object> moreAnswer(Map<String, Object> me) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> m : moreMenu.values()) {
			Map<String, Object> item = new LinkedHashMap<>(m);
			long updated = (Long) item.remove("_updated");
			Object seen = seen(me).get(m.get("moreId"));
			item.put("badge", seen == null ? (updated > 0 ? 1 : 0) : (updated > ((Number) seen).longValue() ? 1 : 0));
			list.add(item);
		}
		Map<String, Object> res = ok();
		res.put("moreInfo", list);
		return res;
	}

	// ---------------------------------------------------------------- HTTP

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String s : new String[] { query, body }) {
			if (s == null || s.isEmpty()) continue;
			for (String part : s.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) m.put(part.substring(0, eq), decode(part.substring(eq + 1)));
			}
		}
		return m;
	}

	// the WebView posts its fields as they are (not form-encoded)
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// the user a store request or page comes from: externalID / useridx with its userToken
	static Map<String, Object> caller(Map<String, String> p) {
		Map<String, Object> u = users.get(p.containsKey("externalID") ? p.get("externalID") : p.get("useridx"));
		return u != null && u.get("userToken") != null && u.get("userToken").equals(p.get("userToken")) ? u : null;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/client".length());
		try {
			if (path.startsWith("/file/")) {
				byte[] file = files.get(path.substring("/file/".length()));
				log("GET /client" + path + (file == null ? " 404" : ""));
				if (file == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, path.endsWith(".zip") ? "application/zip" : "application/octet-stream", file);
				return;
			}
			Map<String, String> p = params(ex);
			log("STORE " + path + " " + p.get("externalID"));
			Map<String, Object> res;
			synchronized (Server.class) {
				Map<String, Object> me = caller(p);
				res = me == null ? answer("invalidUser", "Please sign in again.", null) : api(path, p, me);
			}
			send(ex, 200, "application/json; charset=utf-8", gson.toJson(res).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// the store's envelope: {code, message, contents}
	static Map<String, Object> answer(String code, String message, Object contents) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		m.put("message", message);
		m.put("contents", contents);
		return m;
	}

	static Map<String, Object> success(Object contents) {
		return answer("success", null, contents);
	}

	static Map<String, Object> api(String path, Map<String, String> p, Map<String, Object> me) {
		String[] parts = path.split("/");
		String last = parts[parts.length - 1];
		if (path.equals("/getAvailablePackage/idInfoList")) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (String id : list(me, "_packages")) {
				Map<String, Object> pk = packages.get(id);
				Map<String, Object> a = new LinkedHashMap<>();
				a.put("packageId", id);
				a.put("packageName", pk.get("packageName"));
				a.put("itemType", pk.get("itemType"));
				a.put("downloadStatus", list(me, "_downloaded").contains(id) ? 1 : 0);
				a.put("productEmoticonIDOn", ((Map<?, ?>) pk.get("packageIconOn")).get("itemId"));
				a.put("productName", pk.get("packageName"));
				a.put("productDescription", pk.get("packageName") + ", " + ((List<?>) pk.get("itemList")).size() + " emoticons");
				list.add(a);
			}
			return success(list);
		}
		if (path.equals("/getAvailablePackage/emoticonList")) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> pk : packages.values()) {
				if (owned(me, (String) pk.get("packageId")) != null) continue;
				Map<String, Object> r = new LinkedHashMap<>();
				r.put("emoticonID", pk.get("packageId"));
				r.put("emoticonName", pk.get("packageName"));
				r.put("emoticonType", Integer.valueOf((String) pk.get("itemType")));
				r.put("emoticonPrice", pk.get("price"));
				r.put("emoticonImageDownloadURL", base + "/client/file/thumb/" + pk.get("packageId") + ".png");
				list.add(r);
			}
			return success(Map.of("emoticonList", list));
		}
		if (path.startsWith("/getPackage/packageInfo/")) {
			Map<String, Object> pk = owned(me, last);
			if (pk == null) return answer("notAvailable", "This emoticon is not yours.", null);
			if (!list(me, "_downloaded").contains(last)) list(me, "_downloaded").add(last);
			return success(pk);
		}
		if (path.startsWith("/getPackageItem/packageItemInfo/")) {
			Map<String, Object> item = items.get(last);
			return item == null ? answer("notFound", "No such emoticon.", null) : success(item);
		}
		if (path.equals("/getAvailablePackage/deleteID")) {
			list(me, "_downloaded").remove(p.get("packageId"));
			return success("deleted");
		}
		if (path.equals("/setOrder/tempOrder") || path.equals("/setOrder/tempGiftOrder")) {
			Map<String, Object> pk = byProduct(p.get("productID"));
			boolean gift = path.endsWith("GiftOrder");
			if (pk == null) return answer("notFound", "No such product.", null);
			if (!gift && owned(me, (String) pk.get("packageId")) != null) return answer("alreadyOwned", "You have this emoticon already.", null);
			Map<String, Object> order = new LinkedHashMap<>();
			order.put("dStoreOrderID", "D" + (orders.size() + 1) + "-" + me.get("useridx"));
			order.put("OSID", pk.get("productID"));
			order.put("_useridx", me.get("useridx"));
			order.put("_gift", gift);
			order.put("_status", "temp");
			orders.put((String) order.get("dStoreOrderID"), order);
			return success(order);
		}
		if (path.equals("/setOrder/confirmOrder")) {
			Map<String, Object> order = orders.get(p.get("dStoreOrderID"));
			if (order == null || !me.get("useridx").equals(order.get("_useridx"))) return answer("notFound", "No such order.", null);
			// a paid order needs Google Play's signed receipt, which cannot be verified without Play
			return answer("receiptNotVerified", "The payment could not be verified.", null);
		}
		if (path.equals("/setOrder/checkPlayStoreOrder")) {
			List<String> done = new ArrayList<>();
			for (Object o : gson.fromJson(p.getOrDefault("inAppDataList", "[]"), List.class)) {
				Map<?, ?> purchase = (Map<?, ?>) o;
				Map<String, Object> order = orders.get(String.valueOf(purchase.get("mDeveloperPayload")));
				if (order != null && "paid".equals(order.get("_status"))) done.add(String.valueOf(purchase.get("mOrderId")));
			}
			return success(done);
		}
		if (path.equals("/checkUser/checkSelectedUser")) {
			for (String idx : p.getOrDefault("selectedIndex", "").split(",")) {
				if (!list(me, "friends").contains(idx)) return answer("notFriend", "Choose among your friends.", "notFriend");
			}
			return success("ok");
		}
		if (path.startsWith("/getEticket/eticketInfo/")) {
			Map<String, Object> t = eticket(me, last);
			if (t == null) return answer("notFound", "No such e-ticket.", null);
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("eticketStatus", t.get("eticketStatus"));
			info.put("downloadUrl", base + "/client/file/eticket/" + last + ".png");
			files.putIfAbsent("eticket/" + last + ".png", blankPng(200, 0xffffffff));
			return success(info);
		}
		return answer("notFound", "Unknown request " + path, null);
	}

	static Map<String, Object> eticket(Map<String, Object> me, String id) {
		Object list = me.get("_etickets");
		if (list instanceof List) {
			for (Object o : (List<?>) list) {
				@SuppressWarnings("unchecked")
				Map<String, Object> t = (Map<String, Object>) o;
				if (id.equals(t.get("eticketId"))) return t;
			}
		}
		return null;
	}
}

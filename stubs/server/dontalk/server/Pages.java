// Part of the Dontalk API stand-in (see Server.java, Store.java): the web pages DontalkWebViewActivity loads
// (POST with the app's fields, or GET from links): the store (/dontalkshop/...), the store-request pages
// (/storeMovePage, /account/..., /searchID/..., /setting/...) and the HTML5 game portal (/portal/...).
// The pages talk to the app through its JavaScript bridges dontalkStoreJS, dontalkCommonJS and brinicleJS.
package dontalk.server;

import static dontalk.server.Server.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Pages {
	static final List<Map<String, Object>> notices = new ArrayList<>();
	static final List<String[]> faqs = new ArrayList<>();
	static final List<String> inquiries = new ArrayList<>();

	static void register(HttpServer server) {
		notice("welcome", "Welcome to Dontalk", "Chat with your friends, send photos, videos and emoticons.");
		notice("batterySave", "Keep Dontalk running on Samsung phones",
				"Samsung's battery saver may stop Dontalk. <button onclick=\"dontalkCommonJS.openBatterySaveForSamsung()\">Battery settings</button>");
		faqs.add(new String[] { "How do I add a friend?", "Open More, then Add Friends, and search by id or phone number." });
		faqs.add(new String[] { "How do I install emoticons?", "Open More, then Emoticons, choose a package and download it." });
		for (String path : new String[] { "/dontalkshop", "/storeMovePage", "/account", "/searchID", "/setting", "/portal" }) {
			server.createContext(path, Pages::handle);
		}
		Store.files.put("sound/tap.mp3", new byte[417]);
	}

	static void notice(String openType, String title, String body) {
		Map<String, Object> n = new LinkedHashMap<>();
		n.put("id", String.valueOf(notices.size() + 1));
		n.put("openType", openType);
		n.put("title", title);
		n.put("body", body);
		n.put("date", System.currentTimeMillis());
		notices.add(n);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String html;
		try {
			Map<String, String> p = Store.params(ex);
			log("PAGE " + ex.getRequestMethod() + " " + path + " " + p.get("useridx"));
			synchronized (Server.class) {
				html = page(path, p, Store.caller(p));
			}
		} catch (Exception e) {
			e.printStackTrace();
			html = html("Error", "<p>" + esc(String.valueOf(e)) + "</p>");
		}
		Store.send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
				(html == null ? html("Not found", "<p>No such page.</p>") : html).getBytes(StandardCharsets.UTF_8));
	}

	static String page(String path, Map<String, String> p, Map<String, Object> me) {
		if (path.equals("/setting/messagePolicy")) {
			return "privacyCollect".equals(p.get("msgType"))
					? html("Privacy Policy", "<p>Dontalk keeps your phone number, profile and chats to run the service, and deletes them when you leave.</p>")
					: html("Terms of Service", "<p>By using Dontalk you agree to use it lawfully and to respect other users.</p>");
		}
		if (path.equals("/setting/notice")) {
			StringBuilder b = new StringBuilder("<ul>");
			for (int i = notices.size() - 1; i >= 0; i--) {
				Map<String, Object> n = notices.get(i);
				b.append("<li><a href=\"/setting/notice/detail?id=").append(n.get("id")).append("\">").append(n.get("title")).append("</a></li>");
			}
			return html("Notice", b.append("</ul>").toString());
		}
		if (path.equals("/setting/notice/detail")) {
			for (Map<String, Object> n : notices) {
				if (n.get("id").equals(p.get("id")) || n.get("openType").equals(p.get("openType"))) {
					return html((String) n.get("title"), "<p>" + n.get("body") + "</p>");
				}
			}
			return null;
		}
		if (path.equals("/setting/faq")) {
			StringBuilder b = new StringBuilder("<dl>");
			for (String[] f : faqs) b.append("<dt>").append(f[0]).append("</dt><dd>").append(f[1]).append("</dd>");
			return html("FAQ", b.append("</dl><p><a href=\"/dontalkshop/help/inquiry\">Ask us</a></p>").toString());
		}
		if (path.equals("/account/companyInfo")) {
			return html("Company", "<p>Dontalk is made by Melrevik.</p>");
		}
		if (path.equals("/dontalkshop/etc/ispErrorPage")) {
			return html("Payment", "<p>The ISP payment app could not be started.</p>");
		}
		if (path.startsWith("/portal")) {
			return game(path);
		}
		if (me == null) {
			return html("Sign in", "<p>Please sign in to Dontalk again.</p><button onclick=\"dontalkCommonJS.signOut()\">Sign in</button>");
		}
		String name = esc(String.valueOf(me.get("username")));
		if (path.equals("/account/versionUpdate")) {
			return html("Version", "<p>The latest version is 1.0.</p><a href=\"market://details?id=com.melrevik.dontalk2\">Update</a>");
		}
		if (path.equals("/account/info")) {
			String back = "game".equals(p.get("returnType")) ? "<a href=\"dontalk://account?moveTo=1000&param=" + esc(p.getOrDefault("param", "")) + "\">Back to the game</a>" : "";
			return html("Account", "<p>" + name + "</p><p>" + esc(String.valueOf(me.get("userId"))) + "</p>" + back);
		}
		if (path.equals("/account/deleteAccount")) {
			return html("Delete account", "<p>" + name + ", to delete your account use Settings, Leave Dontalk.</p>"
					+ "<button onclick=\"dontalkCommonJS.finishBrowser()\">Close</button>");
		}
		if (path.equals("/searchID/searchID")) {
			Object id = me.get("searchID");
			return html("Dontalk ID", id == null ? "<p>You have no Dontalk ID yet.</p>" : "<p>Your Dontalk ID is " + esc(id.toString()) + "</p>");
		}
		if (path.equals("/storeMovePage")) {
			return html("Brinicle", "<p>Signed in to Brinicle as " + name + ".</p>"
					+ ("BriLogin".equals(p.get("movepage")) ? "<a href=\"/portal/gamelist\">Games</a>" : ""));
		}
		if (path.equals("/dontalkshop/help/inquiry")) {
			if (p.get("question") != null) {
				inquiries.add(me.get("useridx") + ": " + p.get("question"));
				return html("Inquiry", "<p>Thank you, we will answer by e-mail.</p>");
			}
			return html("Inquiry", "<form method=\"post\"><textarea name=\"question\"></textarea><button>Send</button></form>");
		}
		if (path.equals("/dontalkshop/point/main")) {
			return html("Points", "<p>" + name + ", you have 0 points.</p><p>Points are bought with Google Play.</p>");
		}
		if (path.equals("/dontalkshop/main") || path.equals("/dontalkshop/shop") || path.equals("/dontalkshop/main/giftMain")) {
			boolean gift = path.endsWith("giftMain");
			StringBuilder b = new StringBuilder("<ul>");
			for (Map<String, Object> pk : Store.packages.values()) {
				b.append("<li id=\"p").append(pk.get("packageId")).append("\"><a href=\"/dontalkshop/emoticon/detail/").append(pk.get("packageId"))
						.append(gift ? "?gift=1" : "").append("\">").append(pk.get("packageName")).append("</a> $").append(pk.get("price")).append("</li>");
			}
			return store(gift ? "Gift Shop" : "Emoticon Store", b.append("</ul>").toString());
		}
		if (path.startsWith("/dontalkshop/main/selectedFriend/")) {
			String idx = path.substring(path.lastIndexOf('/') + 1);
			Map<String, Object> friend = users.get(idx);
			if (friend == null) return null;
			StringBuilder b = new StringBuilder("<p>A gift for " + esc(String.valueOf(friend.get("username"))) + "</p><ul>");
			for (Map<String, Object> pk : Store.packages.values()) {
				b.append("<li>").append(pk.get("packageName")).append(" <button onclick=\"dontalkStoreJS.purchaseGiftProduct('")
						.append(pk.get("productID")).append("')\">Give</button></li>");
			}
			return store("Gift", b.append("</ul>").toString());
		}
		if (path.startsWith("/dontalkshop/emoticon/detail")) {
			Map<String, Object> pk = null;
			if (path.equals("/dontalkshop/emoticon/detailItemName")) {
				for (Map<String, Object> item : Store.items.values()) {
					if (item.get("itemName").equals(p.get("itemName"))) pk = Store.packages.get((String) item.get("packageId"));
				}
			} else {
				pk = Store.packages.get(path.substring(path.lastIndexOf('/') + 1));
			}
			return pk == null ? null : detail(pk, me, p.get("gift") != null);
		}
		return null;
	}

	// a package: its items (tap to preview), and buy, download or remove as the user stands to it
	static String detail(Map<String, Object> pk, Map<String, Object> me, boolean gift) {
		String id = (String) pk.get("packageId");
		StringBuilder b = new StringBuilder("<h2>" + pk.get("packageName") + "</h2><div>");
		for (Object o : (List<?>) pk.get("itemList")) {
			Map<?, ?> item = (Map<?, ?>) o;
			b.append("<img alt=\"").append(item.get("itemName")).append("\" onclick=\"dontalkStoreJS.showPackageItem('").append(item.get("itemId")).append("')\">");
		}
		b.append("</div>");
		if (gift) {
			b.append("<button onclick=\"dontalkStoreJS.purchaseGiftProduct('").append(pk.get("productID")).append("')\">Give $").append(pk.get("price")).append("</button>");
		} else if (Store.owned(me, id) == null) {
			b.append("<button onclick=\"dontalkStoreJS.purchaseProduct('").append(pk.get("productID")).append("')\">Buy $").append(pk.get("price")).append("</button>");
		} else {
			b.append("<button id=\"download\" onclick=\"dontalkStoreJS.downloadPackage('").append(id).append("')\">Download</button>");
			b.append("<button id=\"remove\" onclick=\"dontalkStoreJS.removePackage('").append(id).append("')\">Remove</button>");
		}
		return store((String) pk.get("packageName"), b.toString());
	}

	// the store pages ask the app which packages are installed, and hear back from it
	static String store(String title, String body) {
		return html(title, body + "<p id=\"status\"></p><script>"
				+ "function show(t){document.getElementById('status').textContent=t;}"
				+ "function onResponseAvailablePackages(ids){ids.split(',').forEach(function(id){var e=document.getElementById('p'+id);if(e)e.className='installed';});}"
				+ "function onDownloadComplete(id){show('Installed');}"
				+ "function onDownloadFailed(id){show('Download failed');}"
				+ "function onRemoveComplete(id){show('Removed');}"
				+ "function onPurchaseComplete(product,order){show('Bought');}"
				+ "function onPurchaseFailed(code,message){show('Not bought: '+message);}"
				+ "function onSelectFriendsForStore(ids){show(ids);}"
				+ "window.onload=function(){dontalkStoreJS.getAvailablePackages();};"
				+ "</script>");
	}

	// the HTML5 games: a list, and a game that loads its sounds and the screen size through brinicleJS
	static String game(String path) {
		if (path.equals("/portal/gamelist")) {
			return html("Games", "<ul><li><a href=\"/portal/game/tap\">Tap Tap</a></li></ul>");
		}
		if (path.equals("/portal/game/tap")) {
			String sound = Store.base + "/client/file/sound/tap.mp3";
			return html("Tap Tap", "<canvas id=\"c\"></canvas><script>"
					+ "function onResponseScreenSize(w,h){var c=document.getElementById('c');c.width=w;c.height=h;}"
					+ "function onDownloaded(){document.body.onclick=function(){brinicleJS.playSound('tap','" + sound + "',1);};}"
					+ "function onBPause(){brinicleJS.stopSound('tap');}"
					+ "function onBResume(){}"
					+ "brinicleJS.requestScreenSize();brinicleJS.downloadFiles('" + sound + "');"
					+ "</script>");
		}
		return null;
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
				+ "<script>function onDeviceBackPressed(){history.back();}function onHistoryBackPressed(){history.back();}</script>"
				+ "</head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}

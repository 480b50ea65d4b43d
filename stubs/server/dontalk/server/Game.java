// Part of the Dontalk API stand-in (see Server.java): the game login bridge. The game portal's getGameInfo (a plain
// form POST answered with plain JSON, path /noenc/interface/getGameInfo) and reqCertiGame, which gives a signed-in
// Dontalk user a key of their own for a game.
package dontalk.server;

import static dontalk.server.Server.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class Game {
	// games registered with the portal: gameKey -> info, secrets under "_"
	static final Map<String, Map<String, Object>> games = new HashMap<>();
	// keys handed out: useridx + " " + gameKey -> userKey
	static final Map<String, String> userKeys = new HashMap<>();

	static void register(HttpServer server) {
		Map<String, Object> g = new LinkedHashMap<>();
		g.put("devName", "Melrevik Games");
		g.put("gameName", "Puzzle Land");
		g.put("gameThumbnail", null);
		g.put("comment", "Sign in to Puzzle Land with your Dontalk account.");
		g.put("_gameAuthKey", "puzzle-auth-7");
		games.put("puzzle01", g);

		server.createContext("/noenc/interface/getGameInfo", ex -> {
			Map<String, String> form = new HashMap<>();
			for (String part : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = part.split("=", 2);
				if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			log("REQ /noenc/interface/getGameInfo " + form.get("gameKey"));
			Map<String, Object> game;
			synchronized (Server.class) {
				game = find(form.get("gameKey"), form.get("gameAuthKey"));
			}
			Map<String, Object> res = new LinkedHashMap<>();
			res.put("status", game == null ? "1" : "0");
			res.put("message", game == null ? "Unknown game." : "");
			if (game != null) res.put("data", view(game));
			byte[] reply = gson.toJson(res).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});

		commands.put("reqCertiGame", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Map<String, Object> game = find(str(req, "gameKey"), str(req, "gameAuthKey"));
			if (game == null || str(req, "uuidKey") == null) return fail("Unknown game.");
			String userKey = userKeys.computeIfAbsent(me.get("useridx") + " " + str(req, "gameKey"), k -> UUID.randomUUID().toString());
			log("GAME " + str(req, "gameKey") + " " + me.get("useridx") + " uuid " + str(req, "uuidKey") + " userKey " + userKey);
			Map<String, Object> res = ok();
			res.put("data", Map.of("userKey", userKey));
			return res;
		});
	}

	static Map<String, Object> find(String gameKey, String gameAuthKey) {
		Map<String, Object> game = gameKey == null ? null : games.get(gameKey);
		return game != null && game.get("_gameAuthKey").equals(gameAuthKey) ? game : null;
	}
}

// Part of the Dontalk API stand-in (see Server.java): friends, contact sync, recommendations, profile, PCs.
package dontalk.server;

import static dontalk.server.Server.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Friends {
	static final Map<String, String> STATE_LISTS = Map.of("block", "blockFriends", "hide", "hideFriends",
			"favorite", "favoriteFriends", "delete", "deleteFriends", "new", "newFriends");

	static void register() {
		commands.put("setFriendState", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			String list = STATE_LISTS.get(str(req, "state"));
			String idx = str(req, "useridx");
			if (list == null || !users.containsKey(idx)) return fail("Unknown friend.");
			List<String> l = list(me, list);
			l.remove(idx);
			if (Boolean.TRUE.equals(req.get("on"))) l.add(idx);
			// a deleted friend leaves the blocked, hidden and favourite lists
			if (list.equals("deleteFriends") && Boolean.TRUE.equals(req.get("on"))) {
				for (String other : new String[] { "blockFriends", "hideFriends", "favoriteFriends" }) list(me, other).remove(idx);
			}
			return withMe(me);
		});
		// contacts: [{phone, name}] -> the users with those numbers become (sync) friends
		commands.put("syncContact", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			List<String> found = new ArrayList<>();
			for (Object o : (List<?>) req.get("contacts")) {
				String phone = digits(String.valueOf(((Map<?, ?>) o).get("phone")));
				for (Map<String, Object> u : users.values()) {
					if (u != me && u.get("phoneNo") != null && phone.endsWith(national(String.valueOf(u.get("phoneNo"))))) {
						found.add((String) u.get("useridx"));
					}
				}
			}
			for (String idx : found) {
				// a user found for the first time is a new friend
				if (!list(me, "friends").contains(idx) && !list(me, "newFriends").contains(idx)) list(me, "newFriends").add(idx);
				addFriend(me, idx);
				if (!list(me, "syncFriends").contains(idx)) list(me, "syncFriends").add(idx);
			}
			// shown as is on the friend settings screen
			me.put("contactSynchDate", new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date()));
			Map<String, Object> res = withMe(me);
			res.put("userInfoList", publicViews(found));
			return res;
		});
		commands.put("getRecommendFriends", (req, me) -> me == null ? fail("plz,relogin") : recommend(me));
		commands.put("addFriend", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			if (!users.containsKey(str(req, "useridx"))) return fail("Unknown user.");
			addFriend(me, str(req, "useridx"));
			Map<String, Object> res = recommend(me);
			res.put("myUserInfo", view(me));
			return res;
		});
		commands.put("removeRecommendFriend", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			list(me, "_notRecommend").add(str(req, "useridx"));
			return recommend(me);
		});
		commands.put("findFriend", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Map<String, Object> u = byField("searchID", str(req, "searchID"));
			// the owner of the id may have turned the id search off (my profile)
			if (u == null || Boolean.FALSE.equals(u.get("profileSearchFlag"))) return fail("No user uses this id.");
			Map<String, Object> res = ok();
			Map<String, Object> found = publicView(u);
			found.put("friendFlag", list(me, "friends").contains(u.get("useridx")));
			res.put("userInfo", found);
			return res;
		});
		commands.put("updateMyUserInfo", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			for (String key : new String[] { "username", "profileMessage", "multiProfile", "publicProfile", "publicProfileFlag",
					"profileSearchFlag", "friendAddable" }) {
				if (req.containsKey(key)) me.put(key, req.get(key));
			}
			me.put("updateTime", System.currentTimeMillis());
			return withMe(me);
		});
		commands.put("dropOut", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			me.put("isDropOut", true);
			me.remove("certi");
			me.remove("phoneNo");
			return ok();
		});

		// PC messenger sign-ins of this account
		commands.put("getPCAccount", (req, me) -> me == null ? fail("plz,relogin") : pcAnswer(me));
		commands.put("getPCAuthCode", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Map<String, Object> res = pcAnswer(me);
			res.put("authCode", newCode("pc:" + me.get("useridx")));
			return res;
		});
		commands.put("pcLogout", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			pcList(me, "loginPC").removeIf(pc -> pc.get("pcidx").equals(str(req, "pcidx")));
			return pcAnswer(me);
		});
		commands.put("unregisterAuthPC", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			pcList(me, "authPC").removeIf(pc -> pc.get("pcidx").equals(str(req, "pcidx")));
			pcList(me, "loginPC").removeIf(pc -> pc.get("pcidx").equals(str(req, "pcidx")));
			return pcAnswer(me);
		});
		commands.put("setPCLoginAlarm", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			me.put("_pcLoginAlarm", Boolean.TRUE.equals(req.get("loginAlarm")));
			return pcAnswer(me);
		});
	}

	static Map<String, Object> withMe(Map<String, Object> me) {
		Map<String, Object> res = ok();
		res.put("myUserInfo", view(me));
		return res;
	}

	static void addFriend(Map<String, Object> me, String idx) {
		if (!list(me, "friends").contains(idx)) list(me, "friends").add(idx);
		Map<String, Object> other = users.get(idx);
		String myIdx = (String) me.get("useridx");
		// the other side sees me as a new friend (recommended) until it adds me back
		if (other != null && !list(other, "friends").contains(myIdx) && !list(other, "addFriends").contains(myIdx)) {
			list(other, "addFriends").add(myIdx);
		}
	}

	// users who added me and whom I have not added (nor dismissed)
	static Map<String, Object> recommend(Map<String, Object> me) {
		List<String> out = new ArrayList<>();
		for (String idx : list(me, "addFriends")) {
			if (!list(me, "friends").contains(idx) && !list(me, "_notRecommend").contains(idx)) out.add(idx);
		}
		Map<String, Object> res = ok();
		res.put("recommendFriends", out);
		return res;
	}

	static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	// 821012345678 -> 1012345678 (the number without country code and leading 0)
	static String national(String phone) {
		String d = digits(phone);
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> pcList(Map<String, Object> me, String key) {
		Object v = me.get("_" + key);
		if (v == null) {
			v = new ArrayList<Map<String, Object>>();
			me.put("_" + key, v);
		}
		return (List<Map<String, Object>>) v;
	}

	static Map<String, Object> pcAnswer(Map<String, Object> me) {
		Map<String, Object> res = ok();
		res.put("authPC", pcList(me, "authPC"));
		res.put("loginPC", pcList(me, "loginPC"));
		res.put("loginAlarm", Boolean.TRUE.equals(me.get("_pcLoginAlarm")));
		return res;
	}
}

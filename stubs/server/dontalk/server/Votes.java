// Part of the Dontalk API stand-in (see Server.java, Chat.java): the votes of chat rooms. A new vote is also posted
// into its room as a "vote" chat. Error codes as the app reads them: 5000003 vote gone, 5000004 vote already ended,
// 5000005 vote has votes and cannot be edited.
package dontalk.server;

import static dontalk.server.Chat.*;
import static dontalk.server.Server.*;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Votes {
	static void register() {
		commands.put("getRoomVoteList", (req, me) -> inRoom(req, me, (r, u) -> {
			List<Map<String, Object>> open = new ArrayList<>();
			List<Map<String, Object>> done = new ArrayList<>();
			for (Map<String, Object> v : votes.values()) {
				if (r.idx.equals(v.get("roomIdx"))) (complete(v) ? done : open).add(view(v));
			}
			Map<String, Object> res = ok();
			res.put("voteList", open);
			res.put("completedVoteList", done);
			return res;
		}));
		commands.put("getVoteInfo", (req, me) -> withVote(req, me, (r, u, v) -> answer(v)));
		commands.put("setChatVote", (req, me) -> inRoom(req, me, (r, u) -> {
			List<Map<String, Object>> items = gson.fromJson(str(req, "items"), new TypeToken<List<Map<String, Object>>>() {}.getType());
			Map<String, Object> v;
			if (str(req, "voteIdx") != null) {
				v = votes.get(str(req, "voteIdx"));
				if (v == null || !r.idx.equals(v.get("roomIdx"))) return error(5000003, "The vote does not exist.");
				if (total(v) > 0 || complete(v)) return error(5000005, "The vote has votes already.");
			} else {
				v = new LinkedHashMap<>();
				v.put("voteIdx", String.valueOf(nextVote++));
				v.put("kind", 0);
				v.put("roomIdx", r.idx);
				v.put("userIdx", u);
				v.put("createDate", voteTime(System.currentTimeMillis()));
				v.put("isComplete", 0);
			}
			v.put("title", str(req, "title"));
			v.put("endDate", str(req, "endDate"));
			v.put("responseType", (int) num(req.get("responseType")));
			v.put("isAnonymity", (int) num(req.get("isAnonymity")));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> item : items) {
				Map<String, Object> i = new LinkedHashMap<>();
				i.put("voteItemIdx", String.valueOf(nextVoteItem++));
				i.put("voteIdx", v.get("voteIdx"));
				i.put("description", item.get("description"));
				i.put("userList", new ArrayList<Map<String, Object>>());
				list.add(i);
			}
			v.put("itemList", list);
			if (str(req, "voteIdx") == null) {
				votes.put((String) v.get("voteIdx"), v);
				Map<String, Object> info = new LinkedHashMap<>();
				info.put("voteIdx", v.get("voteIdx"));
				info.put("title", v.get("title"));
				info.put("state", 0);
				info.put("itemCount", list.size());
				List<Map<String, Object>> summary = new ArrayList<>();
				for (Map<String, Object> i : list) summary.add(Map.of("description", i.get("description"), "voteNumber", 0));
				info.put("itemList", summary);
				String meta = gson.toJson(List.of(Map.of("os", "common", "voteInfo", info)));
				relay(r, chatOf("vote", r, u, Map.of("text", v.get("title"), "metaData", meta)));
			}
			return answer(v);
		}));
		commands.put("setCastVote", (req, me) -> withVote(req, me, (r, u, v) -> {
			if (complete(v)) return error(5000004, "The vote has ended.");
			List<String> chosen = Arrays.asList(String.valueOf(str(req, "voteItemIdx")).split(","));
			for (Map<String, Object> i : items(v)) {
				List<Map<String, Object>> voters = voters(i);
				voters.removeIf(x -> u.equals(x.get("userIdx")));
				if (chosen.contains(i.get("voteItemIdx"))) {
					Map<String, Object> x = new LinkedHashMap<>();
					x.put("userIdx", u);
					x.put("createDate", voteTime(System.currentTimeMillis()));
					voters.add(x);
				}
			}
			return answer(v);
		}));
		commands.put("setCompleteVote", (req, me) -> withVote(req, me, (r, u, v) -> {
			if (!complete(v)) {
				v.put("isComplete", 1);
				v.put("completeDate", voteTime(System.currentTimeMillis()));
			}
			return answer(v);
		}));
		commands.put("setDeleteVote", (req, me) -> withVote(req, me, (r, u, v) -> {
			votes.remove(v.get("voteIdx"));
			return ok();
		}));
	}

	interface RoomAction {
		Map<String, Object> run(Room r, String u);
	}

	interface VoteAction {
		Map<String, Object> run(Room r, String u, Map<String, Object> v);
	}

	static Map<String, Object> inRoom(Map<String, Object> req, Map<String, Object> me, RoomAction action) {
		if (me == null) return fail("plz,relogin");
		Room r = rooms.get(str(req, "roomIdx"));
		if (r == null || !r.members.contains(uid(me))) return fail("Not a member of the room.");
		return action.run(r, uid(me));
	}

	static Map<String, Object> withVote(Map<String, Object> req, Map<String, Object> me, VoteAction action) {
		return inRoom(req, me, (r, u) -> {
			Map<String, Object> v = votes.get(str(req, "voteIdx"));
			if (v == null || !r.idx.equals(v.get("roomIdx"))) return error(5000003, "The vote does not exist.");
			return action.run(r, u, v);
		});
	}

	static Map<String, Object> error(int code, String msg) {
		Map<String, Object> res = fail(msg);
		res.put("errorCode", code);
		return res;
	}

	static Map<String, Object> answer(Map<String, Object> v) {
		Map<String, Object> res = ok();
		res.put("vote", view(v));
		return res;
	}

	// ended by its creator or past its end date (yyMMddHHmmss KST compares as a string)
	static boolean complete(Map<String, Object> v) {
		return num(v.get("isComplete")) == 1 || voteTime(System.currentTimeMillis()).compareTo(String.valueOf(v.get("endDate"))) >= 0;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> items(Map<String, Object> v) {
		return (List<Map<String, Object>>) v.get("itemList");
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> voters(Map<String, Object> item) {
		return (List<Map<String, Object>>) item.get("userList");
	}

	static int total(Map<String, Object> v) {
		int n = 0;
		for (Map<String, Object> i : items(v)) n += voters(i).size();
		return n;
	}

	static Map<String, Object> view(Map<String, Object> v) {
		Map<String, Object> m = new LinkedHashMap<>(v);
		List<Map<String, Object>> list = new ArrayList<>();
		List<Object> people = new ArrayList<>();
		for (Map<String, Object> i : items(v)) {
			Map<String, Object> item = new LinkedHashMap<>(i);
			item.put("voteNumber", voters(i).size());
			list.add(item);
			for (Map<String, Object> x : voters(i)) {
				if (!people.contains(x.get("userIdx"))) people.add(x.get("userIdx"));
			}
		}
		m.put("itemList", list);
		m.put("isComplete", complete(v) ? 1 : 0);
		m.put("totalVoteNumber", total(v));
		m.put("totalParticipateNumber", people.size());
		return m;
	}
}

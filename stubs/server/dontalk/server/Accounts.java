// Part of the Dontalk API stand-in (see Server.java): sign-in, codes, accounts, sub-accounts, search ids.
package dontalk.server;

import static dontalk.server.Server.*;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Accounts {
	// signed-in users who proved it is them and may now set a new password
	static final Set<String> mayChangePassword = new HashSet<>();

	static void register() {
		// the stored certi key of an earlier sign-in
		commands.put("signInWithCertiKey", (req, me) -> {
			Map<String, Object> u = byCerti(str(req, "certi"));
			if (u == null) return fail("Your session has ended.");
			Map<String, Object> res = signIn(u, req);
			u.put("certi", str(req, "certi")); // the same key goes on
			((Map<String, Object>) res.get("myUserInfo")).put("certi", str(req, "certi"));
			return res;
		});
		commands.put("checkCerti", (req, me) -> me == null ? fail("plz,relogin") : ok());
		commands.put("updateDeviceToken", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			me.put("_deviceToken", str(req, "deviceToken"));
			return ok();
		});
		commands.put("errorReport", (req, me) -> {
			log("ERROR-REPORT " + str(req, "id") + " " + str(req, "errorText"));
			return ok();
		});

		// phone number: nation check, code by SMS or voice call, code check
		commands.put("checkCertiNation", (req, me) -> {
			String phone = str(req, "phoneNo");
			if (phone == null || !phone.matches("\\d{8,15}")) return fail("Please check the phone number.");
			return ok();
		});
		commands.put("sendPhoneCertiNo", (req, me) -> {
			if ("1".equals(str(req, "mode").replace(".0", ""))) log("CALL phone:" + str(req, "phoneNo") + " language " + str(req, "callLanguage").replace(".0", ""));
			newCode("phone:" + str(req, "phoneNo"));
			return ok();
		});
		commands.put("checkCertiNo", (req, me) -> {
			String phone = str(req, "phoneNo");
			String code = codes.get("phone:" + phone);
			if (code == null || !code.equals(str(req, "certiNo"))) return fail("The code is not correct.");
			codes.remove("phone:" + phone);
			verifiedPhones.put(str(req, "deviceKey"), phone);
			Map<String, Object> res = ok();
			res.put("hasPhoneAccount", byField("phoneNo", phone) != null);
			return res;
		});
		commands.put("phoneNoLoginOnCerti", (req, me) -> {
			String phone = str(req, "phoneNo");
			if (!phone.equals(verifiedPhones.get(str(req, "deviceKey")))) return fail("Please verify the phone number first.");
			Map<String, Object> u = byField("phoneNo", phone);
			return u == null ? fail("No account uses this phone number.") : signIn(u, req);
		});
		commands.put("updateProfileOnCerti", (req, me) -> fail("New sign-up is closed."));

		// Dontalk id (e-mail) and sub-account login: check first (device changed?), then sign in
		commands.put("certiLoginCheck", (req, me) -> loginCheck(req, false));
		commands.put("certiSubAccountLoginCheck", (req, me) -> loginCheck(req, true));
		commands.put("dontalkLoginOnCerti", (req, me) -> login(req, false));
		commands.put("dontalkLogin", (req, me) -> login(req, false));
		commands.put("signInSubAccount", (req, me) -> login(req, true));
		commands.put("subAccountLogout", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			me.remove("certi");
			return ok();
		});

		// sub-accounts of the signed-in user
		commands.put("checkUsedId", (req, me) -> {
			Map<String, Object> res = ok();
			res.put("ret", byField("userId", str(req, "id")) != null); // true: taken
			return res;
		});
		commands.put("addSubAccount", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			if (byField("userId", str(req, "id")) != null) return fail("This id is taken.");
			Map<String, Object> sub = newUser(str(req, "id"), str(req, "password"), str(req, "id"), 2);
			sub.put("mainAccountPhoneNo", me.get("phoneNo"));
			list(me, "subAccounts").add((String) sub.get("useridx"));
			Map<String, Object> res = ok();
			res.put("myUserInfo", view(me));
			res.put("userInfoList", publicViews(list(me, "subAccounts")));
			return res;
		});
		commands.put("removeSubAccount", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			String idx = str(req, "useridx");
			if (!list(me, "subAccounts").remove(idx)) return fail("Not your sub-account.");
			users.remove(idx);
			Map<String, Object> res = ok();
			res.put("myUserInfo", view(me));
			return res;
		});
		commands.put("checkSubAccountPassword", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			if (!String.valueOf(me.get("_password")).equals(str(req, "password"))) return fail("The password is not correct.");
			mayChangePassword.add((String) me.get("useridx"));
			return ok();
		});

		// e-mail codes: forgotten password, account confirmation and e-mail change
		commands.put("checkEmailForAuthCode", (req, me) ->
				byField("userId", str(req, "email")) != null ? ok() : fail("No account uses this e-mail."));
		commands.put("sendAuthCodeEmail", (req, me) -> {
			Map<String, Object> u = byField("userId", str(req, "email"));
			if (u == null) return fail("No account uses this e-mail.");
			newCode("mail:" + u.get("userId"));
			Map<String, Object> res = ok();
			res.put("userid", u.get("userId"));
			return res;
		});
		commands.put("confirmAuthCode", (req, me) -> {
			String code = codes.get("mail:" + str(req, "userid"));
			if (code == null || !code.equals(str(req, "authCode"))) return fail("The code is not correct.");
			Map<String, Object> u = byField("userId", str(req, "userid"));
			if (u == me && me != null) mayChangePassword.add((String) me.get("useridx"));
			return ok();
		});
		commands.put("changePassword", (req, me) -> {
			String password = str(req, "password");
			if (password == null || password.length() < 4) return fail("Please check the password.");
			Map<String, Object> u;
			if (str(req, "authCode") != null) {
				u = byField("userId", str(req, "userid"));
				String code = codes.get("mail:" + str(req, "userid"));
				if (u == null || code == null || !code.equals(str(req, "authCode"))) return fail("The code is not correct.");
				codes.remove("mail:" + str(req, "userid"));
			} else {
				u = me;
				if (u == null) return fail("plz,relogin");
				// a signed-in user changes it after proving it is them (e-mail code, or the master password for a sub-account)
				if (!mayChangePassword.remove(u.get("useridx"))) return fail("Please confirm it is you first.");
			}
			u.put("_password", password);
			return ok();
		});
		// the new e-mail is checked and kept; its code goes out with sendCertifyCode
		commands.put("changeTempAccount", (req, me) -> sendCertifyCode(me, str(req, "email"), false));
		commands.put("sendCertifyCode", (req, me) -> sendCertifyCode(me, str(req, "email"), true));
		commands.put("sendCertifyCodeForConfirm", (req, me) -> sendCertifyCode(me, me == null ? null : (String) me.get("userId"), true));
		commands.put("sendCertifyCodeRetry", (req, me) -> sendCertifyCode(me, me == null ? null : pendingEmails.get(me.get("useridx")), true));
		commands.put("setConfirmAccount", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			String email = pendingEmails.get(me.get("useridx"));
			String code = email == null ? null : codes.get("mail:" + email);
			if (code == null || !code.equals(str(req, "authCode"))) return fail("The code is not correct.");
			codes.remove("mail:" + email);
			pendingEmails.remove(me.get("useridx"));
			me.put("userId", email);
			me.put("email", email);
			me.put("isTempAccount", false);
			mayChangePassword.add((String) me.get("useridx")); // a newly registered e-mail account sets its password next
			Map<String, Object> res = ok();
			res.put("myUserInfo", view(me));
			return res;
		});

		// search id
		commands.put("searchIDCheck", (req, me) -> {
			String id = str(req, "searchID");
			if (id == null || !id.matches("[A-Za-z0-9]{4,12}")) return fail("Please check the id.");
			if (byField("searchID", id) != null) return fail("This id is taken.");
			Map<String, Object> res = ok();
			res.put("msg", "Use " + id + " as your search id? It cannot be changed later.");
			return res;
		});
		commands.put("setSearchID", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			if (me.get("searchID") != null) return fail("Your id cannot be changed.");
			if (byField("searchID", str(req, "searchID")) != null) return fail("This id is taken.");
			me.put("searchID", str(req, "searchID"));
			return ok();
		});
		commands.put("getMyUserInfo", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Map<String, Object> res = ok();
			res.put("myUserInfo", view(me));
			return res;
		});
		commands.put("getUsersInfo", (req, me) -> {
			if (me == null) return fail("plz,relogin");
			Map<String, Object> res = ok();
			res.put("userInfoList", publicViews((java.util.List<String>) req.get("users")));
			return res;
		});
	}

	static Map<String, Object> findLogin(Map<String, Object> req, boolean sub) {
		Map<String, Object> u = byField("userId", str(req, "id"));
		if (u == null || !String.valueOf(u.get("_password")).equals(str(req, "password"))) return null;
		boolean isSub = ((Number) u.get("idType")).intValue() == 2;
		return isSub == sub ? u : null;
	}

	static Map<String, Object> loginCheck(Map<String, Object> req, boolean sub) {
		Map<String, Object> u = findLogin(req, sub);
		if (u == null) return fail("The id or password is not correct.");
		Map<String, Object> res = ok();
		boolean changed = u.get("_deviceKey") != null && !u.get("_deviceKey").equals(str(req, "deviceKey"));
		res.put("devicechanged", changed);
		if (changed) res.put("msg", "This account is signed in on another phone. Sign in here and sign out there?");
		return res;
	}

	static Map<String, Object> login(Map<String, Object> req, boolean sub) {
		Map<String, Object> u = findLogin(req, sub);
		return u == null ? fail("The id or password is not correct.") : signIn(u, req);
	}

	static Map<String, Object> sendCertifyCode(Map<String, Object> me, String email, boolean send) {
		if (me == null) return fail("plz,relogin");
		if (email == null || !email.contains("@")) return fail("Please check the e-mail.");
		Map<String, Object> other = byField("userId", email);
		if (other != null && other != me) return fail("This e-mail is taken.");
		pendingEmails.put((String) me.get("useridx"), email);
		if (send) newCode("mail:" + email);
		return ok();
	}
}

/*
 * Part of the stand-in for the app's own remote server (see Server): accounts, logging on,
 * registering, profiles and settings, crash logs, feedback and the version check.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Accounts {
	/** Settings fields that the app URL-encodes before it posts them. */
	private static final List<String> ENCODED = List.of("Name", "City", "Career", "Description", "NickName", "Email");

	static void register(Map<String, Server.Action> actions) {
		actions.put("logon", r -> {
			Store.User u = r.store.userByEmail(r.get("Email", ""));
			if (u == null || !u.password.equals(r.get("Password")))
				throw new Server.Fail(-1001, "wrong email or password");
			u.language = r.get("Language", u.language);
			return u.toJson(true);
		});
		actions.put("register", r -> {
			String email = r.get("Email", ""), name = r.get("NickName", "");
			String problem = validate(r.store, email, name);
			if (problem.length() > 0)
				throw new Server.Fail(-1002, problem);
			Store.User u = r.store.addUser(email, name, r.get("Password", ""));
			u.logonName = email;
			u.language = r.get("Language", "");
			return u.toJson(true);
		});
		actions.put("validateRegisterInput", r -> {
			String problem = validate(r.store, Server.Request.decode(r.get("Email", "")),
					Server.Request.decode(r.get("NickName", "")));
			if (problem.length() > 0)
				throw new Server.Fail(-1002, problem);
			return null;
		});
		actions.put("sendPassword", r -> {
			Store.User u = r.store.userByEmail(r.get("Email", ""));
			if (u == null)
				throw new Server.Fail(-1003, "no user has this email");
			r.store.mails.add(u.email + ": password reset");
			return new JSONArray();
		});
		// one's own account, or another user's page (TargetUserID or TargetName)
		actions.put("getUserProfile", r -> r.get("TargetUserID") == null && r.get("TargetName") == null
				? r.me().toJson(true) : People.profile(r));
		actions.put("editprofile", r -> {
			Store.User u = r.me();
			String head = r.saveFile("file");
			if (head != null)
				u.head = head;
			if ("1".equals(r.get("DeleteHead")))
				u.head = "";
			String email = r.get("NewEmail");
			if (email != null && !email.equalsIgnoreCase(u.email)) {
				if (r.store.userByEmail(email) != null)
					throw new Server.Fail(-1002, "this email is taken");
				u.email = email;
			}
			for (Map.Entry<String, String> p : r.params.entrySet()) {
				String key = p.getKey(), value = ENCODED.contains(key) ? Server.Request.decode(p.getValue()) : p.getValue();
				if (key.equals("Name")) {
					Store.User other = r.store.userByName(value);
					if (other != null && other != u)
						throw new Server.Fail(-1002, "this nickname is taken");
					u.name = value;
				} else if (key.equals("Description"))
					u.description = value;
				else if (key.equals("Mobile"))
					u.mobile = value;
				else if (!List.of("action", "UserID", "Token", "NewEmail", "DeleteHead", "Background").contains(key))
					u.fields.put(key, value);
			}
			return u.toJson(true);
		});
		actions.put("changepassword", r -> {
			Store.User u = r.me();
			if (!u.password.equals(r.get("OldPassword")))
				throw new Server.Fail(-1004, "the old password is wrong");
			u.password = md5(r.get("NewPassword", ""));
			return u.toJson(true);
		});
		actions.put("uploadLog", r -> {
			r.store.logs.add(new JSONObject(r.params));
			return null;
		});
		actions.put("feedback", r -> {
			r.store.feedback.add(new JSONObject(r.params));
			return new JSONArray(); // FeedbackUtils reads an array
		});
		actions.put("checkVersion", r -> new JSONObject().put("update", r.store.latestVersion > r.num("VersionCode", 0))
				.put("path", r.base + "/files/app.apk").put("msg", "Version " + r.store.latestVersion + " is out."));
	}

	/** "" when the email and nickname are free and well formed, else what is wrong. */
	static String validate(Store store, String email, String name) {
		if (email.length() > 0 && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "invalid email";
		if (email.length() > 0 && store.userByEmail(email) != null)
			return "this email is taken";
		if (name.length() > 0 && store.userByName(name) != null)
			return "this nickname is taken";
		return "";
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}

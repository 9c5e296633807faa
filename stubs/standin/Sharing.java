/*
 * Part of the stand-in for the app's own remote server (see Server): forwards, email shares, reports and feedback, logons through other networks.
 */
package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Sharing {
	/** The errnum for a Kaixin001 session key that is missing (util/SKaixinMain.SESSION_INVALID). */
	static final int KAIXIN_SESSION_INVALID = -3001;

	static void register(Map<String, Server.Action> actions) {
		actions.put("forward", r -> {
			Store.User u = r.me();
			Store.Pic ori = pic(r);
			// A forward of a forward forwards the original
			if (ori.ref > 0 && r.store.pics.containsKey(ori.ref))
				ori = r.store.pics.get(ori.ref);
			String desc = Server.Request.decode(r.get("Description", ""));
			Store.Pic f = new Store.Pic();
			f.id = r.store.nextPic++;
			f.userId = u.id;
			f.ref = ori.id;
			f.url = ori.url;
			f.width = ori.width;
			f.height = ori.height;
			f.title = desc;
			f.created = Store.now();
			r.store.pics.put(f.id, f);
			if ("1".equals(r.get("CommentOri")) && desc.length() > 0) {
				Store.Comment c = new Store.Comment();
				c.id = r.store.nextComment++;
				c.userId = u.id;
				c.picId = ori.id;
				c.content = desc;
				c.created = f.created;
				ori.comments.add(c);
			}
			return new JSONArray().put(new JSONObject().put("PicID", f.id).put("OriPicID", ori.id));
		});
		actions.put("shareEmail", r -> {
			r.me();
			Store.Pic pic = pic(r);
			String[] emails = r.get("ShareEmails", "").split(",");
			for (String email : emails)
				if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					throw new Server.Fail(-1002, "invalid email " + email);
			String from = Server.Request.decode(r.get("UserName", "")), desc = Server.Request.decode(r.get("ShareDesc", ""));
			for (String email : emails)
				r.store.mails.add(email.trim() + ": " + from + " shares a picture with you: " + pic.url + " " + desc);
			return new JSONObject().put("Sent", emails.length);
		});
		actions.put("logonSocial", r -> {
			if (!"sina".equals(r.get("Type")) || r.get("TSinaID", "").isEmpty())
				throw new Server.Fail(-1001, "unknown account");
			String sinaId = r.get("TSinaID");
			Store.User u = null;
			for (Store.User o : r.store.users.values())
				if (sinaId.equals(o.fields.optString("TSinaID")))
					u = o;
			if (u == null) {
				String name = Server.Request.decode(r.get("ScreenName", "sina" + sinaId));
				if (r.store.userByName(name) != null)
					name = name + "_" + sinaId;
				u = r.store.addUser("", name, Accounts.md5(Long.toHexString(Double.doubleToLongBits(Math.random()))));
				u.head = r.get("ProfileImg", "");
				u.fields.put("TSinaID", Long.parseLong(sinaId));
			}
			u.language = r.get("Language", u.language);
			u.fields.put("SinaAcessToken", r.get("SinaAcessToken", "")).put("SinaAcessTokenSecret", r.get("SinaAcessTokenSecret", ""));
			return u.toJson(true);
		});
		actions.put("shareKaixin", r -> {
			Store.User u = r.me();
			Store.Pic pic = pic(r);
			String skey = r.get("SKey", "");
			if (skey.isEmpty() || skey.equals("null"))
				throw new Server.Fail(KAIXIN_SESSION_INVALID, "please sign in to Kaixin001 again");
			u.fields.put("KaixinSKey", skey);
			JSONObject record = new JSONObject().put("RecordID", r.store.nextId++).put("PicID", pic.id).put("UserID", u.id)
					.put("SKey", skey).put("Url", pic.url).put("Title", pic.title);
			r.store.kaixinPosts.add(record);
			return new JSONObject().put("RecordID", record.getInt("RecordID"));
		});
	}

	private static Store.Pic pic(Server.Request r) throws Server.Fail {
		Store.Pic pic = r.store.pics.get(r.num("PicID", -1));
		if (pic == null)
			throw new Server.Fail(-2001, "no such picture");
		return pic;
	}
}

/*
 * The stand-in server's data, all in memory: users, pictures, comments, follows and the rest.
 * Part of the stand-in for the app's own remote server (see Server).
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Pic> pics = new LinkedHashMap<Integer, Pic>();
	/** What the app sent to be logged, reported or mailed, kept for whoever looks. */
	public final List<JSONObject> logs = new ArrayList<JSONObject>(), feedback = new ArrayList<JSONObject>();
	public final List<String> mails = new ArrayList<String>();
	/** The newest version code of the app that the version check offers. */
	public int latestVersion = Integer.getInteger("standin.latestVersion", 1);
	int nextUser = 1, nextPic = 1, nextComment = 1, nextFile = 1, nextId = 1;

	/** A user's account and settings; what the app sends with editprofile is kept in fields. */
	public static class User {
		public int id;
		public String email, password, token, name, logonName;
		public String mobile = "", head = "", description = "", language = "";
		/** Everything else the settings screens store: gender, city, notify and privacy flags... */
		public final JSONObject fields = new JSONObject();
		public final Set<Integer> following = new HashSet<Integer>();
		public final Set<Integer> blocked = new HashSet<Integer>();

		/** The user object that the app reads (beans/User.java). */
		public JSONObject toJson(boolean withToken) throws JSONException {
			JSONObject o = new JSONObject(fields.toString());
			o.put("UserID", id).put("Email", email).put("Mobile", mobile).put("Name", name)
					.put("LogonName", logonName == null ? email : logonName).put("HeadUrl", head)
					.put("ProfileURL", "").put("UserDescription", description).put("Language", language);
			if (withToken)
				o.put("Token", token);
			return o;
		}
	}

	/** A picture, or a forward of one (ref > 0). */
	public static class Pic {
		public int id, userId, ref, width, height, visibility, instanceId = -1;
		public String url, title = "", location = "", created;
		public final List<Comment> comments = new ArrayList<Comment>();
		public final Set<Integer> likes = new HashSet<Integer>();
	}

	public static class Comment {
		public int id, userId, picId;
		public String content, created;
	}

	public User addUser(String email, String name, String md5Password) {
		User u = new User();
		u.id = nextUser++;
		u.email = email;
		u.name = name;
		u.password = md5Password;
		u.token = Long.toHexString(Double.doubleToLongBits(Math.random()));
		users.put(u.id, u);
		return u;
	}

	public User userByEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email) || email.equals(u.logonName))
				return u;
		return null;
	}

	public User userByName(String name) {
		for (User u : users.values())
			if (u.name.equalsIgnoreCase(name))
				return u;
		return null;
	}

	/** Now, as the app reads times: "yyyy-MM-dd HH:mm:ss" in GMT. */
	public static String now() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date());
	}
}

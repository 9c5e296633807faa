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

	/** The places that users named with their pictures, offered again near where they are. */
	public final List<Place> places = new ArrayList<Place>();
	/** Where each uploaded picture was taken: {latitude, longitude}, 0.0 when the phone had no fix. */
	public final Map<Integer, double[]> picCoords = new LinkedHashMap<Integer, double[]>();
	/** The place each picture was posted at, and the effect it was made with. */
	public final Map<Integer, Place> picPlaces = new LinkedHashMap<Integer, Place>();
	public final Map<Integer, Integer> picEffects = new LinkedHashMap<Integer, Integer>();

	public static class Place {
		public int id;
		public String name, street = "", city = "";
		public double latitude, longitude;
	}

	/** What the server posted to Kaixin001 for the app (shareKaixin): RecordID, PicID, UserID, SKey, Url, Title. */
	public final List<JSONObject> kaixinPosts = new ArrayList<JSONObject>();

	/**
	 * The address books of the mail services that the app reads through the server (inviting
	 * mail contacts, the MSN search), by mailbox address.
	 */
	public final Map<String, Mailbox> mailboxes = new LinkedHashMap<String, Mailbox>();

	public static class Mailbox {
		public String password = "";
		/** Email address -> name. */
		public final Map<String, String> contacts = new LinkedHashMap<String, String>();
	}

	/** The instances (groups) by id; pictures posted to one carry its id (Pic.instanceId). */
	public final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();

	public static class Group {
		public int id, ownerId;
		public String title, description = "", created;
		/** The owner first, then the others in the order they were added. */
		public final Set<Integer> members = new java.util.LinkedHashSet<Integer>();
	}

	/** Personal messages, oldest first. */
	public final List<Messages.Msg> messages = new ArrayList<Messages.Msg>();
	/** Notification event ids by what happened ("comment:7", "like:3:5"...), given when first seen. */
	public final Map<String, Integer> eventIds = new LinkedHashMap<String, Integer>();
	/** The GCM registration id that each user's device sent. */
	public final Map<Integer, String> gcmRegIds = new LinkedHashMap<Integer, String>();
	int nextMessage = 1, nextEvent = 1;

	/** Where each user last said they were (getNearby's Latitude and Longitude). */
	public final Map<Integer, Nearby.Spot> userSpots = new LinkedHashMap<Integer, Nearby.Spot>();

	/** Tags by name, kept as the pictures' titles bring them in (see Tags). */
	public final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
	int nextTag = 1;

	/**
	 * A tag: its master is the owner of the first picture that carried it; its members joined it
	 * (followTag), the master from the start; the master alone writes its description.
	 */
	public static class Tag {
		public int id, masterId;
		public String name, description = "";
		public final Set<Integer> members = new java.util.LinkedHashSet<Integer>();
	}

	/**
	 * Whether an owner's privacy setting lets a user act on the owner's things. The settings are
	 * kept in User.fields as editprofile sends them: "CanComment", "CanBeShared", "CanMessage",
	 * each 0 anyone, 1 only whom the owner follows, 2 no one (the owner always may).
	 */
	public static boolean lets(User owner, String setting, User who) {
		int v = owner.fields.optInt(setting, 0);
		return who == owner || v == 0 || (v == 1 && who != null && owner.following.contains(who.id));
	}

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

/*
 * Part of the stand-in for the app's own remote server (see Server): profiles' pictures, follows, blocks, likes, finding and inviting people.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the people actions on the in-memory Store. Each registered Action reads the Request's
 * parameters and filters Store users or pictures by follows, blocks, likes and Pictures.visible.
 * It returns JSON through rows(), pics() or member(), and follower, following and liker lists are
 * cut into 20-user pages by page(). follow() and blockUser change the users' following and blocked
 * sets. find() and the invite actions match people against linked network fields, or against a
 * Mailbox whose password is checked first.
 */
class People {
	/** Users in a page of the user lists, as the app pages them (UserAsyncSearch's Limit). */
	static final int PAGE = 20;

	static void register(Map<String, Server.Action> actions) {
		actions.put("getTinyFeeds", r -> {
			Store.User viewer = r.user();
			boolean liked = "1".equals(r.get("Like"));
			Store.User me = liked ? r.me() : null;
			int target = r.num("TargetUserID", -1), minId = r.num("MinPicID", Integer.MAX_VALUE);
			List<Store.Pic> found = new ArrayList<Store.Pic>();
			for (Store.Pic p : r.store.pics.values())
				if (p.id < minId && Pictures.visible(p, viewer) && (liked ? p.likes.contains(me.id) : p.userId == target))
					found.add(p);
			return pics(r.store, found, viewer, r.num("Limit", 24));
		});
		actions.put("follow", r -> {
			Store.User me = r.user();
			int add = r.num("Add", 0);
			Store.User target = r.store.users.get(r.num("TargetID", -1));
			if (target == null)
				throw new Server.Fail(-5001, "no such user");
			List<Store.User> found = new ArrayList<Store.User>();
			switch (add) {
			case 0:
				for (Store.User u : r.store.users.values())
					if (u.following.contains(target.id))
						found.add(u);
				return rows(r.store, page(found, r.num("Page", 0)), me);
			case 2:
				for (int id : target.following)
					found.add(r.store.users.get(id));
				return rows(r.store, page(found, r.num("Page", 0)), me);
			case 3:
				// whom one may add to an instance: one's followings, then one's followers
				JSONArray members = new JSONArray();
				for (Store.User u : r.store.users.values())
					if (target.following.contains(u.id))
						found.add(u);
				for (Store.User u : r.store.users.values())
					if (u.following.contains(target.id) && !found.contains(u))
						found.add(u);
				for (Store.User u : found)
					if (!u.blocked.contains(target.id) && !target.blocked.contains(u.id))
						members.put(member(u));
				return members;
			case 1:
				follow(r.me(), target);
				return rows(r.store, List.of(target), me);
			case -1:
				r.me().following.remove(target.id);
				return rows(r.store, List.of(target), me);
			}
			throw new Server.Fail(-1, "unknown Add " + add);
		});
		actions.put("followAll", r -> {
			Store.User me = r.me();
			List<Store.User> followed = new ArrayList<Store.User>();
			for (String id : r.get("TargetIDs", "").split(",")) {
				Store.User target = r.store.users.get(num(id));
				// the caller and those blocked either way are left out
				if (target != null && target != me && !me.blocked.contains(target.id) && !target.blocked.contains(me.id)) {
					me.following.add(target.id);
					followed.add(target);
				}
			}
			return rows(r.store, followed, me);
		});
		actions.put("blockUser", r -> {
			Store.User me = r.me();
			Store.User target = r.store.users.get(r.num("TargetID", -1));
			if (target == null || target == me)
				throw new Server.Fail(-5001, "no such user");
			if (r.num("Add", 0) == 1) {
				me.blocked.add(target.id);
				me.following.remove(target.id);
				target.following.remove(me.id);
			} else
				me.blocked.remove(target.id);
			return rows(r.store, List.of(target), me);
		});
		actions.put("like", r -> {
			Store.Pic p = r.store.pics.get(r.num("PicID", -1));
			if (p == null)
				throw new Server.Fail(-3001, "no such picture");
			List<Store.User> found = new ArrayList<Store.User>();
			for (int id : p.likes)
				found.add(r.store.users.get(id));
			return rows(r.store, page(found, r.num("Page", 0)), r.user());
		});
		actions.put("recommandUsers", r -> {
			// the most followed of those the caller doesn't follow yet
			Store.User me = r.user();
			List<Store.User> found = new ArrayList<Store.User>();
			for (Store.User u : r.store.users.values())
				if (me == null || (u != me && !me.following.contains(u.id) && !me.blocked.contains(u.id)
						&& !u.blocked.contains(me.id)))
					found.add(u);
			found.sort((a, b) -> fans(r.store, b) - fans(r.store, a));
			return rows(r.store, found.subList(0, Math.min(PAGE, found.size())), me);
		});
		actions.put("finduser", r -> rows(r.store, page(find(r), r.num("Page", 0)), r.user()));
		actions.put("inviteFriends", r -> {
			JSONArray contacts = new JSONArray();
			for (Map.Entry<String, String> c : mailbox(r).contacts.entrySet())
				contacts.put(new JSONArray().put(c.getKey()).put(c.getValue()));
			return contacts;
		});
		actions.put("sendInviteEmails", r -> {
			mailbox(r);
			JSONArray sent = new JSONArray();
			for (String email : r.get("SendEmails", "").split(","))
				if (email.trim().length() > 0) {
					r.store.mails.add(email.trim() + ": " + r.get("LogonName", "") + " invites you to the app");
					sent.put(email.trim());
				}
			return sent;
		});
	}

	/** The user's page header: public fields, counts and how the caller stands with the user. */
	static JSONObject profile(Server.Request r) throws Exception {
		Store.User viewer = r.user();
		Store.User u = r.get("TargetUserID") != null ? r.store.users.get(r.num("TargetUserID", -1))
				: r.store.userByName(r.get("TargetName", ""));
		if (u == null)
			throw new Server.Fail(-5001, "no such user");
		int pictures = 0, instances = 0;
		for (Store.Pic p : r.store.pics.values())
			if (p.userId == u.id && Pictures.visible(p, viewer))
				pictures++;
		for (Store.Group g : r.store.groups.values())
			if (g.members.contains(u.id))
				instances++;
		boolean blockedEither = viewer != null && (viewer.blocked.contains(u.id) || u.blocked.contains(viewer.id));
		return Pictures.userRow(r.store, u, viewer).put("PicturesCnt", pictures).put("FollowingCnt", u.following.size())
				.put("InstancesCnt", instances).put("FollowedBy", viewer != null && u.following.contains(viewer.id) ? 1 : 0)
				.put("Blocked", viewer != null && viewer.blocked.contains(u.id) ? 1 : 0)
				.put("CanMessage", viewer != null && viewer != u && !blockedEither && Store.lets(u, "CanMessage", viewer) ? 1 : 0);
	}

	/** -5002 when the follower blocked the user, -5003 when the user blocked the follower. */
	static void follow(Store.User me, Store.User target) throws Server.Fail {
		if (me == target)
			throw new Server.Fail(-5001, "one can't follow oneself");
		if (me.blocked.contains(target.id))
			throw new Server.Fail(-5002, "you have blocked this user");
		if (target.blocked.contains(me.id))
			throw new Server.Fail(-5003, "this user has blocked you");
		me.following.add(target.id);
	}

	/**
	 * finduser: by FindEmail, Name or All (name or logon name) from the search box; else by Type:
	 * 1 Sina ids, 2 Renren ids, 3 an MSN address book, 4 and 5 the phone's contacts' numbers and
	 * addresses, 6 Tencent names, 7 the users linked to Kaixin001. Other networks' ids are matched
	 * against what users linked to their accounts (fields TSinaID, RenrenUID, QQName).
	 */
	static List<Store.User> find(Server.Request r) throws Exception {
		Store.User me = r.user();
		List<Store.User> found = new ArrayList<Store.User>();
		String email = r.get("FindEmail"), name = r.get("Name"), all = r.get("All");
		if (email != null || name != null || all != null) {
			String word = name != null ? Server.Request.decode(name).toLowerCase()
					: all != null ? Server.Request.decode(all).toLowerCase() : null;
			for (Store.User u : r.store.users.values())
				if (email != null ? u.email.equalsIgnoreCase(email)
						: u.name.toLowerCase().contains(word)
								|| (all != null && u.logonName != null && u.logonName.toLowerCase().contains(word)))
					found.add(u);
			return found;
		}
		int type = r.num("Type", 0);
		List<String> keys;
		switch (type) {
		case 1:
			keys = list(r.get("SinaUIDs"));
			break;
		case 2:
			keys = list(r.get("RenRenIDs"));
			break;
		case 3:
			keys = new ArrayList<String>(mailbox(r).contacts.keySet());
			break;
		case 4:
		case 5:
			keys = list(r.get("Mobile"));
			keys.addAll(list(r.get("CEmails")));
			break;
		case 6:
			keys = list(r.get("QQNames"));
			break;
		case 7:
			if (r.get("SKey", "").isEmpty() || r.get("SKey").equals("null"))
				throw new Server.Fail(Sharing.KAIXIN_SESSION_INVALID, "please sign in to Kaixin001 again");
			keys = null;
			break;
		default:
			throw new Server.Fail(-1, "unknown Type " + type);
		}
		String field = type == 1 ? "TSinaID" : type == 2 ? "RenrenUID" : type == 6 ? "QQName" : null;
		for (Store.User u : r.store.users.values()) {
			if (u == me)
				continue;
			// on Kaixin001, as on the other networks' stand-in, everyone is everyone's friend
			boolean match = type == 7 ? u.fields.optString("KaixinSKey").length() > 0
					: field != null ? keys.contains(u.fields.optString(field, "-"))
							: keys.contains(u.email) || (type != 3 && keys.contains(u.mobile));
			if (match)
				found.add(u);
		}
		return found;
	}

	/** The address book named by UserName, whose Password must match. */
	static Store.Mailbox mailbox(Server.Request r) throws Server.Fail {
		Store.Mailbox box = r.store.mailboxes.get(r.get("UserName", "").toLowerCase());
		if (box == null || !box.password.equals(r.get("Password")))
			throw new Server.Fail(-5101, "wrong mailbox name or password");
		return box;
	}

	/** The pictures, newest first, at most limit of them, as the profile grids read them. */
	static JSONArray pics(Store store, List<Store.Pic> found, Store.User viewer, int limit) throws Exception {
		found.sort((a, b) -> b.id - a.id);
		JSONArray answer = new JSONArray();
		for (Store.Pic p : found.subList(0, Math.min(limit, found.size())))
			answer.put(Pictures.row(store, p, viewer));
		return answer;
	}

	static JSONArray rows(Store store, List<Store.User> users, Store.User viewer) throws Exception {
		JSONArray answer = new JSONArray();
		for (Store.User u : users)
			answer.put(Pictures.userRow(store, u, viewer));
		return answer;
	}

	/** A user as the instance pages read a member (instance/InstanceMember). */
	static JSONObject member(Store.User u) throws Exception {
		return new JSONObject().put("UserID", u.id).put("Name", u.name).put("HeadUrl", u.head);
	}

	static int fans(Store store, Store.User u) {
		int n = 0;
		for (Store.User f : store.users.values())
			if (f.following.contains(u.id))
				n++;
		return n;
	}

	static List<Store.User> page(List<Store.User> users, int page) {
		int from = Math.min(users.size(), Math.max(0, page) * PAGE);
		return users.subList(from, Math.min(users.size(), from + PAGE));
	}

	private static List<String> list(String joined) {
		List<String> items = new ArrayList<String>();
		if (joined != null)
			for (String s : Arrays.asList(joined.split(",")))
				if (s.trim().length() > 0)
					items.add(s.trim());
		return items;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}

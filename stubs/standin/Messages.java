/*
 * Part of the stand-in for the app's own remote server (see Server): notifications, personal messages and push registration.
 */
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Messages {
	/** A mention in a title or comment, as the app links them (tags/TagsUtils). */
	private static final Pattern MENTION = Pattern.compile("@([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_|-)+");

	/** A personal message; each side may delete it from its own view. */
	static class Msg {
		int id, from, to;
		String content, created;
		final Set<Integer> deletedBy = new HashSet<Integer>();
	}

	static void register(Map<String, Server.Action> actions) {
		actions.put("getNotificationEvent", r -> {
			Store.User me = r.me();
			List<JSONObject> events = new ArrayList<JSONObject>();
			for (Store.Pic p : r.store.pics.values()) {
				boolean mine = p.userId == me.id;
				for (Store.Comment c : p.comments) {
					JSONObject e = null;
					if (c.userId != me.id && mine)
						e = event(r.store, "comment:" + c.id, 1, c.userId, c.created).put("Content", c.content);
					else if (c.userId != me.id && mentions(c.content, me))
						e = event(r.store, "mention:" + c.id, 3, c.userId, c.created);
					if (e != null)
						events.add(e.put("PicID", p.id).put("PicTinyURL", p.url));
				}
				if (mine)
					for (int liker : p.likes)
						if (liker != me.id)
							events.add(event(r.store, "like:" + p.id + ":" + liker, 2, liker, Store.now())
									.put("PicID", p.id).put("PicTinyURL", p.url));
				if (!mine && Pictures.visible(p, me) && mentions(p.title, me))
					events.add(event(r.store, "mentionpic:" + p.id, 3, p.userId, p.created)
							.put("PicID", p.id).put("PicTinyURL", p.url));
				Store.Group g = r.store.groups.get(p.instanceId);
				if (!mine && g != null && g.members.contains(me.id) && Pictures.visible(p, me))
					events.add(event(r.store, "grouppic:" + p.id, 7, p.userId, p.created)
							.put("Content", g.title).put("PicID", g.id).put("PicTinyURL", p.url));
			}
			for (Store.Group g : r.store.groups.values())
				if (g.ownerId != me.id && g.members.contains(me.id))
					events.add(event(r.store, "member:" + g.id + ":" + me.id, 6, g.ownerId, g.created)
							.put("Content", g.title).put("PicID", g.id).put("PicTinyURL", r.store.users.get(g.ownerId).head));
			for (Store.User u : r.store.users.values())
				if (u != me && u.following.contains(me.id))
					events.add(event(r.store, "fan:" + u.id + ":" + me.id, 4, u.id, Store.now()));
			for (Msg m : r.store.messages)
				if (m.to == me.id && !m.deletedBy.contains(me.id))
					events.add(event(r.store, "message:" + m.id, 5, m.from, m.created)
							.put("UserHeadURL", r.store.users.get(m.from).head).put("Content", m.content));
			int max = r.num("MaxNotiID", -1);
			events.removeIf(e -> e.optInt("ID") <= max);
			events.sort((a, b) -> a.optInt("ID") - b.optInt("ID"));
			return new JSONArray(events);
		});
		actions.put("message", r -> {
			Store.User me = r.me();
			Store.User to = r.store.users.get(r.num("To", -1));
			if (to == null)
				throw new Server.Fail(-1, "no such user");
			switch (r.num("Add", 0)) {
			case 1:
				String content = r.get("Content", "").trim();
				if (content.length() == 0)
					throw new Server.Fail(-1, "the message is empty");
				if (refusal(me, to) != 0)
					throw new Server.Fail(refusal(me, to), "this user can't be sent messages");
				Msg m = new Msg();
				m.id = r.store.nextMessage++;
				m.from = me.id;
				m.to = to.id;
				m.content = content;
				m.created = Store.now();
				r.store.messages.add(m);
				return json(r.store, m);
			case -1:
				for (Msg one : between(r.store, me, to))
					if (one.id == r.num("ID", -1)) {
						one.deletedBy.add(me.id);
						return new JSONObject().put("ID", one.id);
					}
				throw new Server.Fail(-1, "no such message");
			case -2:
				List<Msg> all = between(r.store, me, to);
				for (Msg one : all)
					one.deletedBy.add(me.id);
				return new JSONObject().put("Deleted", all.size());
			default:
				List<Msg> shown = between(r.store, me, to);
				JSONArray answer = new JSONArray();
				int start = r.num("Start", 0), limit = r.num("Limit", 20);
				for (int i = shown.size() - 1 - start; i >= 0 && answer.length() < limit; i--)
					answer.put(json(r.store, shown.get(i)));
				return answer;
			}
		});
		actions.put("gcmRegId", r -> {
			r.store.gcmRegIds.put(r.me().id, r.get("GCMRegId", ""));
			return null;
		});
	}

	/**
	 * 0 when one user may send the other a message; -5002 when the sender blocked the other, -5003
	 * when the other blocked the sender or takes no messages from them (privacy "CanMessage").
	 */
	static int refusal(Store.User from, Store.User to) {
		if (from.blocked.contains(to.id))
			return -5002;
		if (to.blocked.contains(from.id) || !Store.lets(to, "CanMessage", from))
			return -5003;
		return 0;
	}

	/** The messages between two users that the first has not deleted, oldest first. */
	static List<Msg> between(Store store, Store.User me, Store.User other) {
		List<Msg> found = new ArrayList<Msg>();
		for (Msg m : store.messages)
			if ((m.from == me.id && m.to == other.id || m.from == other.id && m.to == me.id) && !m.deletedBy.contains(me.id))
				found.add(m);
		return found;
	}

	/** A message as the app reads it (beans/MessageDetailRow). */
	static JSONObject json(Store store, Msg m) throws Exception {
		Store.User from = store.users.get(m.from);
		return new JSONObject().put("ID", m.id).put("Name", from.name).put("HeadUrl", from.head)
				.put("UserID", from.id).put("Content", m.content).put("CreatedDtime", m.created);
	}

	/**
	 * A notification of what another user did, as the app reads it (NotificationUtils, PicNotifyRow,
	 * MessageRow). Its ID is given the first time it is seen and never changes, so ids only grow.
	 */
	static JSONObject event(Store store, String what, int type, int userId, String created) throws Exception {
		Integer id = store.eventIds.get(what);
		if (id == null)
			store.eventIds.put(what, id = store.nextEvent++);
		return new JSONObject().put("ID", id).put("NotiType", type).put("UserID", userId)
				.put("UserName", store.users.get(userId).name).put("CreatedDtime", created);
	}

	static boolean mentions(String text, Store.User u) {
		Matcher m = MENTION.matcher(text == null ? "" : text);
		while (m.find())
			if (m.group().substring(1).equalsIgnoreCase(u.name))
				return true;
		return false;
	}
}

/*
 * Part of the stand-in for the app's own remote server (see Server): groups, the 'instance' action.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Groups {

	static void register(Map<String, Server.Action> actions) {
		actions.put("instance", r -> {
			int add = r.num("Add", 0);
			if (add == 0)
				return list(r);
			if (add == 1) {
				Store.User me = r.me();
				Store.Group g = new Store.Group();
				g.id = r.store.nextId++;
				g.ownerId = me.id;
				g.created = Store.now();
				edit(r, g);
				r.store.groups.put(g.id, g);
				return info(r.store, g, me);
			}
			Store.Group g = r.store.groups.get(r.num("InstanceID", -1));
			if (g == null)
				throw new Server.Fail(-6002, "no such instance");
			switch (add) {
			case 2:
				return info(r.store, g, r.user());
			case 3:
				List<Store.Pic> found = new ArrayList<Store.Pic>();
				int minId = r.num("MinPicID", Integer.MAX_VALUE);
				for (Store.Pic p : r.store.pics.values())
					if (p.instanceId == g.id && p.id < minId && Pictures.visible(p, r.user()))
						found.add(p);
				return People.pics(r.store, found, r.user(), r.num("Limit", 20));
			case 4:
				owner(r, g);
				edit(r, g);
				return info(r.store, g, r.me());
			case 5:
				List<Store.User> members = new ArrayList<Store.User>();
				for (int id : g.members)
					members.add(r.store.users.get(id));
				return People.rows(r.store, members, r.user());
			case 6:
				Store.User me = r.me();
				if (!g.members.contains(me.id))
					throw new Server.Fail(-6005, "you are not a member of this instance");
				if (me.id == g.ownerId)
					throw new Server.Fail(-6004, "the owner can't quit the instance, only delete it");
				g.members.remove(me.id);
				return null;
			case -1:
				owner(r, g);
				r.store.groups.remove(g.id);
				for (Store.Pic p : r.store.pics.values())
					if (p.instanceId == g.id)
						p.instanceId = -1;
				return null;
			}
			throw new Server.Fail(-1, "unknown Add " + add);
		});
	}

	/** The instances that TargetUserID belongs to, the one with the newest picture first, then the newest. */
	private static JSONArray list(Server.Request r) throws Exception {
		int target = r.num("TargetUserID", -1);
		List<Store.Group> found = new ArrayList<Store.Group>();
		for (Store.Group g : r.store.groups.values())
			if (g.members.contains(target))
				found.add(g);
		found.sort((a, b) -> latest(r.store, b, r.user()) != latest(r.store, a, r.user())
				? latest(r.store, b, r.user()) - latest(r.store, a, r.user()) : b.id - a.id);
		JSONArray rows = new JSONArray();
		for (Store.Group g : found) {
			JSONObject row = new JSONObject().put("InstanceID", g.id).put("Title", g.title).put("CreatedDtime", g.created)
					.put("picCnt", pics(r.store, g, r.user())).put("userCnt", g.members.size())
					.put("OwnerName", r.store.users.get(g.ownerId).name);
			Store.Pic newest = r.store.pics.get(latest(r.store, g, r.user()));
			if (newest != null)
				row.put("FeedURL", newest.url).put("FeedUserName", r.store.users.get(newest.userId).name)
						.put("FeedDescription", newest.title);
			rows.put(row);
		}
		return rows;
	}

	/**
	 * Title and Description (URL-encoded by the app) and Members, the ids other than the caller's
	 * joined by commas; the owner stays a member. An empty title is refused.
	 */
	private static void edit(Server.Request r, Store.Group g) throws Exception {
		String title = Server.Request.decode(r.get("Title", "")).trim();
		if (title.length() == 0)
			throw new Server.Fail(-6001, "an instance needs a title");
		g.title = title;
		g.description = Server.Request.decode(r.get("Description", ""));
		g.members.clear();
		g.members.add(g.ownerId);
		for (String id : r.get("Members", "").split(",")) {
			Store.User u = id.trim().length() == 0 ? null : r.store.users.get(Integer.parseInt(id.trim()));
			if (u != null)
				g.members.add(u.id);
		}
	}

	private static void owner(Server.Request r, Store.Group g) throws Server.Fail {
		if (r.me().id != g.ownerId)
			throw new Server.Fail(-6003, "only the instance's owner may change it");
	}

	/** The instance as InstanceInfo reads it. */
	private static JSONObject info(Store store, Store.Group g, Store.User viewer) throws Exception {
		JSONArray members = new JSONArray();
		for (int id : g.members)
			members.put(People.member(store.users.get(id)));
		return new JSONObject().put("InstanceID", g.id).put("Owner", g.ownerId).put("userCnt", g.members.size())
				.put("picCnt", pics(store, g, viewer)).put("Title", g.title).put("Description", g.description)
				.put("CreatedDtime", g.created).put("Members", members);
	}

	private static int pics(Store store, Store.Group g, Store.User viewer) {
		int n = 0;
		for (Store.Pic p : store.pics.values())
			if (p.instanceId == g.id && Pictures.visible(p, viewer))
				n++;
		return n;
	}

	/** The id of the instance's newest picture that the viewer may see, 0 for none. */
	private static int latest(Store store, Store.Group g, Store.User viewer) {
		int id = 0;
		for (Store.Pic p : store.pics.values())
			if (p.instanceId == g.id && Pictures.visible(p, viewer))
				id = Math.max(id, p.id);
		return id;
	}
}

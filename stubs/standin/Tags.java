/*
 * Part of the stand-in for the app's own remote server (see Server): tags: trending, a tag's pictures and members, followed tags, search.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Tags {
	/** A tag in a title, as the app links it (TagsUtils): '#' then letters, digits, '_' or CJK. */
	private static final Pattern TAG = Pattern.compile("#([a-zA-Z]|[\u4e00-\u9fa5]|[0-9]|_)+");
	/** Trending tags given at most; pictures shown in a tag's row. */
	private static final int TRENDING = 30, ROW_PICS = 4;

	static void register(Map<String, Server.Action> actions) {
		actions.put("getTagsStream", r -> {
			scan(r.store);
			int type = r.num("Type", 0);
			if (type == 1)
				return picRows(r.store, null, r.num("MinID", Integer.MAX_VALUE), r.num("Limit", 30));
			String word = type == 2 ? Server.Request.decode(r.get("Tag", "")).toLowerCase() : null;
			List<Store.Tag> found = new ArrayList<Store.Tag>();
			for (Store.Tag t : r.store.tags.values())
				if (!pics(r.store, t).isEmpty() && (word == null || t.name.toLowerCase().contains(word)))
					found.add(t);
			if (word == null) {
				// most pictures first; of equals, the one with the newest picture
				found.sort((a, b) -> {
					List<int[]> pa = pics(r.store, a), pb = pics(r.store, b);
					return pa.size() != pb.size() ? pb.size() - pa.size() : pb.get(0)[0] - pa.get(0)[0];
				});
				found = found.subList(0, Math.min(TRENDING, found.size()));
			}
			return rows(r.store, found, r.user());
		});
		actions.put("getTagProfile", r -> {
			scan(r.store);
			Store.Tag t = byId(r.store, r.num("TagID", -1));
			if (t == null)
				t = r.store.tags.get(Server.Request.decode(r.get("Tag", "")));
			if (t == null)
				throw new Server.Fail(-4001, "no such tag");
			switch (r.num("Type", 0)) {
			case 1:
				return picRows(r.store, t, r.num("MinID", Integer.MAX_VALUE), r.num("Limit", 20));
			case 2:
				JSONArray members = new JSONArray();
				Store.User me = r.user();
				List<Integer> ids = new ArrayList<Integer>(t.members);
				int start = Math.max(0, r.num("Start", 0));
				for (int i = start; i < Math.min(ids.size(), start + r.num("Limit", 20)); i++) {
					Store.User u = r.store.users.get(ids.get(i));
					JSONArray theirs = new JSONArray();
					for (int[] p : pics(r.store, t))
						if (r.store.pics.get(p[0]).userId == u.id && theirs.length() < ROW_PICS)
							theirs.put(pic(r.store, r.store.pics.get(p[0])));
					members.put(u.toJson(false).put("IsFollowed", me != null && me.following.contains(u.id) ? 1 : 0)
							.put("Pictures", theirs));
				}
				return members;
			case 3:
				if (r.me().id != t.masterId)
					throw new Server.Fail(-4002, "only the tag's master may edit it");
				t.description = Server.Request.decode(r.get("Description", ""));
				break;
			}
			Store.User master = r.store.users.get(t.masterId);
			Store.User me = r.user();
			return new JSONObject().put("TagID", t.id).put("Tag", t.name).put("Description", t.description)
					.put("MasterID", t.masterId).put("Name", master.name).put("HeadUrl", master.head)
					.put("PicsCnt", pics(r.store, t).size()).put("FansCnt", t.members.size())
					.put("Followed", me != null && t.members.contains(me.id) ? 1 : 0);
		});
		actions.put("followTag", r -> {
			scan(r.store);
			Store.User me = r.me();
			int add = r.num("Add", 0);
			if (add == 0) {
				List<Store.Tag> mine = new ArrayList<Store.Tag>();
				for (Store.Tag t : r.store.tags.values())
					if (t.members.contains(me.id))
						mine.add(t);
				int limit = r.num("Limit", 30), from = Math.max(0, r.num("Page", 0)) * limit;
				return rows(r.store, mine.subList(Math.min(from, mine.size()), Math.min(from + limit, mine.size())), me);
			}
			Store.Tag t = byId(r.store, r.num("TargetID", -1));
			if (t == null)
				throw new Server.Fail(-4001, "no such tag");
			if (add == 1)
				t.members.add(me.id);
			else if (me.id == t.masterId)
				throw new Server.Fail(-4003, "the tag's master can't leave it");
			else
				t.members.remove(me.id);
			return rows(r.store, List.of(t), me);
		});
	}

	/** Brings in the tags of pictures' titles not seen before, the oldest picture first. */
	private static void scan(Store store) {
		for (Store.Pic p : store.pics.values()) {
			Matcher m = TAG.matcher(p.title == null ? "" : p.title);
			while (m.find()) {
				String name = m.group().substring(1);
				if (!store.tags.containsKey(name)) {
					Store.Tag t = new Store.Tag();
					t.id = store.nextTag++;
					t.name = name;
					t.masterId = p.userId;
					t.members.add(p.userId);
					store.tags.put(name, t);
				}
			}
		}
	}

	private static Store.Tag byId(Store store, int id) {
		for (Store.Tag t : store.tags.values())
			if (t.id == id)
				return t;
		return null;
	}

	/**
	 * The public pictures (not forwards) carrying the tag, newest first, as {picture id, row id};
	 * the row id (picture id * 100 + the tag's place in the title) orders and pages the rows.
	 */
	private static List<int[]> pics(Store store, Store.Tag t) {
		List<int[]> found = new ArrayList<int[]>();
		for (Store.Pic p : store.pics.values()) {
			if (p.ref > 0 || p.visibility != 0)
				continue;
			Matcher m = TAG.matcher(p.title == null ? "" : p.title);
			List<String> seen = new ArrayList<String>();
			for (int k = 0; m.find() && k < 100; k++) {
				String name = m.group().substring(1);
				if ((t == null || name.equals(t.name)) && !seen.contains(name))
					found.add(new int[] { p.id, p.id * 100 + k, store.tags.get(name).id });
				seen.add(name);
			}
		}
		found.sort((a, b) -> b[1] - a[1]);
		return found;
	}

	/** One tag's or all tags' pictures, a row for each picture and tag, below MinID. */
	private static JSONArray picRows(Store store, Store.Tag t, int minId, int limit) throws Exception {
		JSONArray rows = new JSONArray();
		for (int[] p : pics(store, t)) {
			if (p[1] >= minId)
				continue;
			if (rows.length() >= limit)
				break;
			Store.Pic pic = store.pics.get(p[0]);
			rows.put(pic(store, pic).put("ID", p[1]).put("Name", store.users.get(pic.userId).name)
					.put("Tag", byId(store, p[2]).name));
		}
		return rows;
	}

	private static JSONObject pic(Store store, Store.Pic p) throws Exception {
		Store.User owner = store.users.get(p.userId);
		return new JSONObject().put("PicID", p.id).put("UserID", p.userId).put("UserName", owner.name)
				.put("HeadUrl", owner.head).put("FeedURL", p.url).put("TinyURL", p.url).put("Description", p.title)
				.put("CreatedDtime", p.created);
	}

	/** Tags as the tags lists read them (TagsListRow). */
	private static JSONArray rows(Store store, List<Store.Tag> tags, Store.User me) throws Exception {
		JSONArray rows = new JSONArray();
		for (Store.Tag t : tags) {
			List<int[]> pics = pics(store, t);
			JSONArray shown = new JSONArray();
			for (int i = 0; i < Math.min(ROW_PICS, pics.size()); i++)
				shown.put(pic(store, store.pics.get(pics.get(i)[0])));
			rows.put(new JSONObject().put("TagID", t.id).put("Tag", t.name).put("Description", t.description)
					.put("PicCnt", pics.size()).put("UserCnt", t.members.size())
					.put("Followed", me != null && t.members.contains(me.id) ? 1 : 0)
					.put("IsMaster", me != null && me.id == t.masterId ? 1 : 0).put("Pictures", shown));
		}
		return rows;
	}
}

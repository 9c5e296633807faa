/*
 * Part of the stand-in for the app's own remote server (see Server): pictures, streams, the world's hot lists, briefs and comments.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Pictures {
	/** Pictures in a world grid, rows in a stream page and comments in a comments page, when the app names no Limit. */
	static final int GRID_LIMIT = 96, FEEDS_LIMIT = 20, COMMENTS_LIMIT = 20;
	/** Hot users in a page; comments shown under a picture in the stream; pictures of a close friend in the brief. */
	static final int USERS_PAGE = 100, ROW_COMMENTS = 3, FRIEND_PICS = 4;

	static void register(Map<String, Server.Action> actions) {
		actions.put("getTopAssets", r -> {
			Store.User me = r.user();
			JSONArray answer = new JSONArray();
			if (r.num("Type", 0) == 1) {
				List<Store.User> users = new ArrayList<Store.User>(r.store.users.values());
				users.sort(Comparator.comparingInt((Store.User u) -> -score(r.store, u)));
				int from = Math.max(0, r.num("Page", 0)) * USERS_PAGE;
				for (int i = from; i < Math.min(users.size(), from + USERS_PAGE); i++)
					answer.put(userRow(r.store, users.get(i), me));
				return answer;
			}
			// the public pictures most liked and commented, of equals the newest
			List<Store.Pic> pics = originals(r.store);
			pics.sort(Comparator.comparingInt((Store.Pic p) -> -(p.likes.size() + p.comments.size())).thenComparingInt(p -> -p.id));
			for (Store.Pic p : pics.subList(0, Math.min(pics.size(), r.num("Limit", GRID_LIMIT))))
				answer.put(row(r.store, p, me));
			return answer;
		});
		actions.put("getNewestPics", r -> {
			List<Store.Pic> pics = originals(r.store);
			pics.sort(Comparator.comparingInt((Store.Pic p) -> -p.id));
			JSONArray answer = new JSONArray();
			for (Store.Pic p : pics.subList(0, Math.min(pics.size(), r.num("Limit", GRID_LIMIT))))
				answer.put(row(r.store, p, r.user()));
			return answer;
		});
		actions.put("getfeedsNew", r -> {
			// the caller's and followed users' pictures and forwards (Like=1: the ones the caller
			// liked), newest first: newer than MaxPicID when refreshing, else older than MinPicID
			Store.User me = r.me();
			boolean liked = r.num("Like", 0) == 1, newer = r.num("Reflesh", 0) == 1;
			int max = r.num("MaxPicID", Integer.MIN_VALUE), min = r.num("MinPicID", Integer.MAX_VALUE);
			List<Store.Pic> pics = new ArrayList<Store.Pic>();
			for (Store.Pic p : r.store.pics.values())
				if ((liked ? p.likes.contains(me.id) : p.userId == me.id || me.following.contains(p.userId))
						&& visible(p, me) && (newer ? p.id > max : p.id < min))
					pics.add(p);
			pics.sort(Comparator.comparingInt((Store.Pic p) -> -p.id));
			JSONArray answer = new JSONArray();
			for (Store.Pic p : pics.subList(0, Math.min(pics.size(), r.num("Limit", FEEDS_LIMIT))))
				answer.put(row(r.store, p, me));
			return answer;
		});
		actions.put("getBrief", r -> {
			Store.User me = r.me();
			int limit = r.num("Limit", 9);
			JSONArray answer = new JSONArray();
			if (r.num("Type", 0) == 2) {
				// close friends (followed and following back) with their newest pictures, the
				// latest updated first
				List<Store.User> friends = new ArrayList<Store.User>();
				for (int id : me.following) {
					Store.User f = r.store.users.get(id);
					if (f != null && f.following.contains(me.id) && !picsOf(r.store, f, me).isEmpty())
						friends.add(f);
				}
				friends.sort(Comparator.comparingInt((Store.User f) -> -picsOf(r.store, f, me).get(0).id));
				for (Store.User f : friends.subList(0, Math.min(friends.size(), limit))) {
					JSONArray pics = new JSONArray();
					List<Store.Pic> theirs = picsOf(r.store, f, me);
					for (Store.Pic p : theirs.subList(0, Math.min(theirs.size(), FRIEND_PICS)))
						pics.put(row(r.store, p, me));
					answer.put(userRow(r.store, f, me).put("IsFollowed", 1).put("ProfileURL", f.head).put("Pictures", pics));
				}
				return answer;
			}
			// the others' pictures that followed users liked or commented, the newest first
			List<Store.Pic> pics = new ArrayList<Store.Pic>();
			for (Store.Pic p : r.store.pics.values()) {
				boolean touched = false;
				for (int id : me.following)
					touched |= p.likes.contains(id);
				for (Store.Comment c : p.comments)
					touched |= me.following.contains(c.userId);
				if (touched && p.userId != me.id && visible(p, me))
					pics.add(p);
			}
			pics.sort(Comparator.comparingInt((Store.Pic p) -> -p.id));
			for (Store.Pic p : pics.subList(0, Math.min(pics.size(), limit))) {
				JSONObject row = row(r.store, p, me);
				answer.put(row.put("ID", p.id).put("Name", row.getString("UserName")));
			}
			return answer;
		});
		actions.put("updateimageinfo", r -> {
			Store.Pic p = own(r);
			String desc = Server.Request.decode(r.get("PicDesc", "")).trim();
			if (desc.length() == 0)
				throw new Server.Fail(-3003, "say something about the picture");
			p.title = desc;
			return null;
		});
		actions.put("pictures", r -> {
			// Add -1 deletes one's own picture, 1 likes a picture and 0 takes the like back
			int add = r.num("Add", 0);
			if (add == -1) {
				Store.Pic gone = r.store.pics.remove(own(r).id);
				// its file goes too, unless a forward still shows it
				if (r.store.pics.values().stream().noneMatch(o -> o.url.equals(gone.url)))
					new File(r.server.files, new File(gone.url).getName()).delete();
				return new JSONArray();
			}
			Store.User me = r.me();
			Store.Pic p = r.store.pics.get(r.num("PicID", -1));
			if (p == null || !visible(p, me))
				throw new Server.Fail(-3001, "no such picture");
			if (add == 1)
				p.likes.add(me.id);
			else
				p.likes.remove(me.id);
			return new JSONArray();
		});
		actions.put("getComments", r -> {
			// the picture and its comments older than MinID, the last Limit of them, oldest first
			Store.User me = r.user();
			Store.Pic p = r.store.pics.get(r.num("PicID", -1));
			if (p == null || !visible(p, me))
				throw new Server.Fail(-3001, "no such picture");
			int min = r.num("MinID", Integer.MAX_VALUE);
			List<Store.Comment> older = new ArrayList<Store.Comment>();
			for (Store.Comment c : p.comments)
				if (c.id < min)
					older.add(c);
			JSONArray comments = new JSONArray();
			for (Store.Comment c : older.subList(Math.max(0, older.size() - r.num("Limit", COMMENTS_LIMIT)), older.size()))
				comments.put(comment(r.store, c));
			return new JSONObject().put("Picture", row(r.store, p, me)).put("Comments", comments);
		});
		actions.put("comments", r -> {
			// Add 1: a new comment on the picture, sent URL-encoded as Comments
			Store.User me = r.me();
			Store.Pic p = r.store.pics.get(r.num("PicID", -1));
			if (p == null || !visible(p, me))
				throw new Server.Fail(-3001, "no such picture");
			if (r.num("Add", 0) != 1)
				throw new Server.Fail(-1, "unknown Add " + r.get("Add"));
			if (!Store.lets(r.store.users.get(p.userId), "CanComment", me))
				throw new Server.Fail(-3004, "the owner doesn't let you comment on this picture");
			String text = Server.Request.decode(r.get("Comments", "")).trim();
			if (text.length() == 0)
				throw new Server.Fail(-3005, "the comment is empty");
			Store.Comment c = new Store.Comment();
			c.id = r.store.nextComment++;
			c.userId = me.id;
			c.picId = p.id;
			c.content = text;
			c.created = Store.now();
			p.comments.add(c);
			return new JSONArray().put(comment(r.store, c));
		});
	}

	/** The picture named by PicID, which must be the caller's own. */
	private static Store.Pic own(Server.Request r) throws Server.Fail {
		Store.User me = r.me();
		Store.Pic p = r.store.pics.get(r.num("PicID", -1));
		if (p == null || p.userId != me.id)
			throw new Server.Fail(-3002, "this is not your picture");
		return p;
	}

	/** Public pictures are seen by all, the others by their owner alone. */
	static boolean visible(Store.Pic p, Store.User viewer) {
		return p.visibility == 0 || (viewer != null && viewer.id == p.userId);
	}

	/** The public pictures, forwards left out. */
	private static List<Store.Pic> originals(Store store) {
		List<Store.Pic> pics = new ArrayList<Store.Pic>();
		for (Store.Pic p : store.pics.values())
			if (p.ref == 0 && p.visibility == 0)
				pics.add(p);
		return pics;
	}

	/** A user's pictures that the viewer may see, the newest first. */
	private static List<Store.Pic> picsOf(Store store, Store.User u, Store.User viewer) {
		List<Store.Pic> pics = new ArrayList<Store.Pic>();
		for (Store.Pic p : store.pics.values())
			if (p.userId == u.id && visible(p, viewer))
				pics.add(p);
		pics.sort(Comparator.comparingInt((Store.Pic p) -> -p.id));
		return pics;
	}

	/** How hot a user is: followers, and likes on their pictures. */
	private static int score(Store store, Store.User u) {
		int score = 0;
		for (Store.User other : store.users.values())
			score += other.following.contains(u.id) ? 1 : 0;
		for (Store.Pic p : store.pics.values())
			score += p.userId == u.id ? p.likes.size() : 0;
		return score;
	}

	/** A user as the user lists read them (profile/UsersListRow). */
	static JSONObject userRow(Store store, Store.User u, Store.User viewer) throws Exception {
		int fans = 0, pics = 0;
		for (Store.User other : store.users.values())
			fans += other.following.contains(u.id) ? 1 : 0;
		for (Store.Pic p : store.pics.values())
			pics += p.userId == u.id && p.ref == 0 ? 1 : 0;
		JSONObject o = new JSONObject().put("UserID", u.id).put("Name", u.name).put("HeadUrl", u.head)
				.put("UserDescription", u.description).put("Followed", viewer != null && viewer.following.contains(u.id) ? 1 : 0)
				.put("FansCnt", fans).put("PicturesCnt", pics).put("score", score(store, u));
		for (String key : new String[] { "Gender", "BirthDate", "Career", "City" })
			if (u.fields.has(key))
				o.put(key, u.fields.get(key));
		return o;
	}

	/** A comment as comments/CommentsListRow reads it. */
	static JSONObject comment(Store store, Store.Comment c) throws Exception {
		Store.User u = store.users.get(c.userId);
		return new JSONObject().put("ID", c.id).put("UserID", u.id).put("Name", u.name).put("HeadUrl", u.head)
				.put("CreatedDtime", c.created).put("Comments", c.content);
	}

	/** A picture, or a forward of one, as the stream reads it (beans/PicStreamRow), seen by viewer (null: a guest). */
	static JSONObject row(Store store, Store.Pic p, Store.User viewer) throws Exception {
		Store.User u = store.users.get(p.userId);
		Store.Pic ori = p.ref > 0 ? store.pics.get(p.ref) : null;
		Store.Pic shown = ori != null ? ori : p;
		String url = shown.url != null ? shown.url : p.url == null ? "" : p.url;
		int forwards = 0;
		for (Store.Pic f : store.pics.values())
			forwards += f.ref == p.id ? 1 : 0;
		JSONArray comments = new JSONArray();
		for (Store.Comment c : p.comments.subList(Math.max(0, p.comments.size() - ROW_COMMENTS), p.comments.size()))
			comments.put(comment(store, c));
		Store.Place place = store.picPlaces.get(p.id);
		JSONObject o = new JSONObject().put("PicID", p.id).put("Type", ori != null ? 1 : 0).put("FeedType", 0)
				.put("UserID", u.id).put("UserName", u.name).put("HeadUrl", u.head).put("Description", p.title)
				.put("OriURL", url).put("FeedURL", url).put("TinyURL", url).put("ShortURL", url)
				.put("CreatedDtime", p.created).put("Location", p.location).put("PlaceID", place == null ? 0 : place.id)
				.put("FeedWidth", shown.width).put("FeedHeight", shown.height).put("Visibility", p.visibility)
				.put("liked", viewer != null && p.likes.contains(viewer.id) ? 1 : 0).put("LikesCnt", p.likes.size())
				.put("CommentCnt", p.comments.size()).put("UserComments", comments).put("ForwardCnt", forwards)
				.put("CanComment", viewer != null && Store.lets(u, "CanComment", viewer))
				.put("CanBeShared", Store.lets(u, "CanBeShared", viewer)).put("CanForward", Store.lets(u, "CanForward", viewer))
				.put("IsFollowed", viewer != null && viewer.following.contains(u.id) ? 1 : 0);
		if (ori != null) {
			Store.User ou = store.users.get(ori.userId);
			o.put("RefPicID", ori.id).put("RUserID", ou.id).put("RUserName", ou.name).put("RHeadUrl", ou.head)
					.put("RDescription", ori.title).put("RLocation", ori.location).put("RCreatedDtime", ori.created)
					.put("RIsFollowed", viewer != null && viewer.following.contains(ou.id) ? 1 : 0);
		}
		return o;
	}
}

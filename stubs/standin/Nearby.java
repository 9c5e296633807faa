/*
 * Part of the stand-in for the app's own remote server (see Server): pictures and people near a place.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers getNearby from the in-memory Store: Type 2 only sets the caller's Visible field.
 * Otherwise, when there is a caller and a nonzero position, that position is first saved as the
 * caller's Spot. It then gathers visible pictures that have coordinates (Type 0) or users located
 * by where() who haven't hidden themselves (other types). These are sorted by their Posting.km
 * distance, and the Start/Limit slice is returned.
 */
class Nearby {
	/** How many of a nearby user's newest pictures come with the user. */
	static final int USER_PICS = 4;

	/** Where a user said they were, and when. */
	static class Spot {
		double latitude, longitude;
		String time;
	}

	static void register(Map<String, Server.Action> actions) {
		// Type 0 lists pictures and Type 1 users, nearest to Latitude/Longitude first; Type 2 sets
		// whether others see the caller (Visible 1) or not (Visible 0).
		actions.put("getNearby", r -> {
			int type = r.num("Type", 0);
			if (type == 2) {
				r.me().fields.put("Visible", r.num("Visible", 1) == 1 ? 1 : 0);
				return new JSONArray();
			}
			Store.User me = r.user();
			double latitude = r.real("Latitude", 0), longitude = r.real("Longitude", 0);
			if (me != null && (latitude != 0 || longitude != 0)) {
				Spot spot = new Spot();
				spot.latitude = latitude;
				spot.longitude = longitude;
				spot.time = Store.now();
				r.store.userSpots.put(me.id, spot);
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			if (type == 0) {
				for (Store.Pic p : r.store.pics.values()) {
					double[] at = r.store.picCoords.get(p.id);
					if (at != null && (at[0] != 0 || at[1] != 0) && Pictures.visible(p, me))
						found.add(Pictures.row(r.store, p, me).put("ID", p.id).put("Name", r.store.users.get(p.userId).name)
								.put("Distance", Posting.km(at[0], at[1], latitude, longitude)));
				}
			} else {
				for (Store.User u : r.store.users.values()) {
					double[] at = where(r.store, u);
					if (at != null && u.fields.optInt("Visible", 1) == 1)
						found.add(user(r, u, me).put("Distance", Posting.km(at[0], at[1], latitude, longitude)));
				}
			}
			found.sort((a, b) -> Double.compare(a.optDouble("Distance"), b.optDouble("Distance")));
			JSONArray answer = new JSONArray();
			int start = r.num("Start", 0), limit = r.num("Limit", 20);
			for (int i = Math.max(0, start); i < found.size() && i < start + limit; i++)
				answer.put(found.get(i));
			return answer;
		});
	}

	/** Where a user is: the newer of where they last said they were and their newest picture's spot. */
	static double[] where(Store store, Store.User u) {
		double[] at = null;
		String time = null;
		for (Store.Pic p : store.pics.values()) {
			double[] c = store.picCoords.get(p.id);
			if (p.userId == u.id && c != null && (c[0] != 0 || c[1] != 0)) {
				at = c;
				time = p.created;
			}
		}
		Spot spot = store.userSpots.get(u.id);
		if (spot != null && (time == null || spot.time.compareTo(time) >= 0))
			at = new double[] { spot.latitude, spot.longitude };
		return at;
	}

	/** A user as the nearby list reads it (nearby/NearbyUserRow). */
	static JSONObject user(Server.Request r, Store.User u, Store.User me) throws Exception {
		JSONArray pics = new JSONArray();
		List<Store.Pic> all = new ArrayList<Store.Pic>(r.store.pics.values());
		for (int i = all.size() - 1; i >= 0 && pics.length() < USER_PICS; i--)
			if (all.get(i).userId == u.id && Pictures.visible(all.get(i), me))
				pics.put(Pictures.row(r.store, all.get(i), me));
		return new JSONObject().put("UserID", u.id).put("Name", u.name).put("ProfileURL", u.head).put("HeadUrl", u.head)
				.put("UserDescription", u.description).put("Gender", u.fields.optString("Gender"))
				.put("BirthDate", u.fields.optString("BirthDate")).put("Career", u.fields.optString("Career"))
				.put("City", u.fields.optString("City")).put("IsFollowed", me != null && me.following.contains(u.id) ? 1 : 0)
				.put("CanSendHimMessage", me != null && Messages.refusal(me, u) == 0 ? 1 : 0).put("Pictures", pics);
	}
}

/*
 * Part of the stand-in for the app's own remote server (see Server): uploads of new pictures and the places near them.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class Posting {
	/** How far, in km, a place counts as near; and how many places getPlaces offers. */
	static final double NEAR_KM = 2;
	static final int PLACES_LIMIT = 20;

	static void register(Map<String, Server.Action> actions) {
		actions.put("upload", r -> {
			Store.User u = r.me();
			byte[] file = r.files.get("file");
			if (file == null)
				throw new Server.Fail(-1, "no picture sent");
			Store.Pic p = new Store.Pic();
			p.id = r.store.nextPic++;
			p.userId = u.id;
			p.url = r.saveFile("file");
			p.title = r.get("Title", "");
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
			p.width = r.num("Width", 0) > 0 || image == null ? r.num("Width", 0) : image.getWidth();
			p.height = image == null ? p.width : image.getHeight() * p.width / Math.max(1, image.getWidth());
			p.visibility = r.num("Visibility", 0);
			Store.Group group = r.store.groups.get(r.num("InstanceID", -1));
			p.instanceId = group != null && group.members.contains(u.id) ? group.id : -1;
			p.created = Store.now();
			double latitude = r.real("Latitude", 0), longitude = r.real("Longitude", 0);
			Store.Place place = place(r, latitude, longitude);
			if (place != null) {
				p.location = place.name;
				r.store.picPlaces.put(p.id, place);
			}
			r.store.pics.put(p.id, p);
			r.store.picCoords.put(p.id, new double[] { latitude, longitude });
			r.store.picEffects.put(p.id, r.num("Effect", 0));
			for (String email : r.get("ShareEmails", "").split(","))
				if (email.trim().length() > 0)
					r.store.mails.add(email.trim() + ": " + u.name + " shares " + p.url);
			return Pictures.row(r.store, p, u);
		});
		actions.put("getPlaces", r -> {
			double latitude = r.real("Latitude", 0), longitude = r.real("Longitude", 0);
			List<Store.Place> near = new ArrayList<Store.Place>();
			for (Store.Place place : r.store.places)
				if (km(place.latitude, place.longitude, latitude, longitude) <= NEAR_KM)
					near.add(place);
			near.sort((a, b) -> Double.compare(km(a.latitude, a.longitude, latitude, longitude),
					km(b.latitude, b.longitude, latitude, longitude)));
			JSONArray answer = new JSONArray();
			for (Store.Place place : near.subList(0, Math.min(PLACES_LIMIT, near.size())))
				answer.put(new JSONObject().put("PlaceID", place.id).put("PlaceName", place.name)
						.put("Street", place.street).put("City", place.city)
						.put("Distance", km(place.latitude, place.longitude, latitude, longitude)));
			return answer;
		});
	}

	/**
	 * The place the picture is sent with: a known one by PlaceID, else the one typed as PlaceName,
	 * which becomes a place at the picture's spot unless a place of that name is already near.
	 */
	static Store.Place place(Server.Request r, double latitude, double longitude) {
		int id = r.num("PlaceID", -1);
		for (Store.Place place : r.store.places)
			if (place.id == id)
				return place;
		String name = r.get("PlaceName", "").trim();
		if (name.length() == 0)
			return null;
		for (Store.Place place : r.store.places)
			if (place.name.equalsIgnoreCase(name) && km(place.latitude, place.longitude, latitude, longitude) <= NEAR_KM)
				return place;
		Store.Place place = new Store.Place();
		place.id = r.store.nextId++;
		place.name = name;
		place.street = r.get("Street", "");
		place.city = r.get("City", "");
		place.latitude = latitude;
		place.longitude = longitude;
		r.store.places.add(place);
		return place;
	}

	/** The distance in km between two points on the earth. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}

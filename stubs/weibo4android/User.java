/*
 * Stand-in for the Sina Weibo SDK (weibo4android), which no registry serves: a Weibo account as
 * the network answers it.
 */
package weibo4android;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class User {
	private final JSONObject json;

	User(JSONObject json) {
		this.json = json;
	}

	public long getId() {
		return json.optLong("id");
	}

	public String getScreenName() {
		return json.optString("screen_name");
	}

	public URL getProfileImageURL() {
		try {
			return new URL(json.optString("profile_image_url"));
		} catch (MalformedURLException e) {
			return null;
		}
	}
}

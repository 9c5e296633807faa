/*
 * Stand-in for the Sina Weibo SDK (weibo4android), which no registry serves: a posted status.
 */
package weibo4android;

import org.json.JSONObject;

public class Status {
	private final JSONObject json;

	Status(JSONObject json) {
		this.json = json;
	}

	public long getId() {
		return json.optLong("id");
	}
}

/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves: reading
 * an answer.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** The answer as JSON; an answer that carries an error throws it. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Bare true/false answers throw here, unlike in the SDK.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}

/*
 * Stand-in for the Sina Weibo SDK (weibo4android), which no registry serves: a list of account ids.
 */
package weibo4android;

import org.json.JSONArray;

public class IDs {
	private final long[] ids;

	IDs(JSONArray array) {
		ids = new long[array.length()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = array.optLong(i);
	}

	public long[] getIDs() {
		return ids;
	}
}

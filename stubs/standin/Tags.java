/*
 * Part of the stand-in for the app's own remote server (see Server): tags: trending, a tag's pictures and members, followed tags, search (issue 9).
 */
package standin;

import java.util.Map;

class Tags {

	static void register(Map<String, Server.Action> actions) {
	}
}

/*
 * Part of the stand-in for the app's own remote server (see Server): pictures, streams, the world's hot lists, briefs and comments (issue 3).
 */
package standin;

import java.util.Map;

class Pictures {

	static void register(Map<String, Server.Action> actions) {
	}
}

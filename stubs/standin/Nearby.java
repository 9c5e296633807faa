/*
 * Part of the stand-in for the app's own remote server (see Server): pictures and people near a place (issue 11).
 */
package standin;

import java.util.Map;

class Nearby {

	static void register(Map<String, Server.Action> actions) {
	}
}

/*
 * Part of the stand-in for the app's own remote server (see Server): uploads of new pictures and the places near them (issue 5).
 */
package standin;

import java.util.Map;

class Posting {

	static void register(Map<String, Server.Action> actions) {
	}
}

/*
 * Part of the stand-in for the app's own remote server (see Server): groups, the 'instance' action (issue 10).
 */
package standin;

import java.util.Map;

class Groups {

	static void register(Map<String, Server.Action> actions) {
	}
}

/*
 * Part of the stand-in for the app's own remote server (see Server): forwards, email shares, reports and feedback, logons through other networks (issue 6).
 */
package standin;

import java.util.Map;

class Sharing {

	static void register(Map<String, Server.Action> actions) {
	}
}

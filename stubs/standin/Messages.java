/*
 * Part of the stand-in for the app's own remote server (see Server): notifications, personal messages, push registration and version checks (issue 8).
 */
package standin;

import java.util.Map;

class Messages {

	static void register(Map<String, Server.Action> actions) {
	}
}

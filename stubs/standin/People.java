/*
 * Part of the stand-in for the app's own remote server (see Server): profiles' pictures, follows, blocks, likes, finding and inviting people (issue 7).
 */
package standin;

import java.util.Map;

class People {

	static void register(Map<String, Server.Action> actions) {
	}
}

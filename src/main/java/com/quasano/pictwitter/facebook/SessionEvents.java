/*
 * Keeps a static list of sign-in listeners and calls each one when onLoginSuccess is called. The
 * list is shared by the whole process, so a listener stays registered until it is removed.
 */
package com.quasano.pictwitter.facebook;

import java.util.LinkedList;

//Tells the registered listeners how a Facebook sign-in ended
public class SessionEvents {

	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// A copy is iterated so that a listener can remove itself while it is being called without
		// breaking the loop.
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}
}

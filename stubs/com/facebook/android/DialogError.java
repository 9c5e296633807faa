/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves: a
 * sign-in dialog that could not reach the network.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}

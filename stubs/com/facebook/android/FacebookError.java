/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves: an
 * error answered by the network.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}

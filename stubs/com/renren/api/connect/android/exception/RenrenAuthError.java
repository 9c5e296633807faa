/*
 * Stand-in for the Renren Connect Android SDK, which no registry serves: a failed sign-in.
 */
package com.renren.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException {

	public RenrenAuthError(String msg) {
		super(msg);
	}
}

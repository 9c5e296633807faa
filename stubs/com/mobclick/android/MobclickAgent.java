/*
 * Stand-in for the com.mobclick.android analytics SDK, which no registry serves. It lets the
 * activities report their resume and pause; nothing is counted or sent.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

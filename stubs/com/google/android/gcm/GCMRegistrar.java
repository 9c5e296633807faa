/*
 * Stand-in for GCMRegistrar of Google's old GCM client library (com.google.android.gcm), which no
 * registry serves. Only the members that the app calls are here. register makes a new registration
 * id on this device, keeps it for getRegistrationId, and hands it to the app's GCMIntentService as
 * the REGISTRATION intent that GCM would send; nothing is sent to Google.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The registration id kept on this device, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// The sender ids are ignored here; the real library sends them to GCM, which issues the
		// id.
		String registrationId = UUID.randomUUID().toString();
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).commit();
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", registrationId);
		context.startService(intent);
	}
}

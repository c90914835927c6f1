// Stand-in for the GCM client library's GCMRegistrar (no registry serves that library).
// The registration id is kept in the app's preferences; there is no GCM service to register with.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		// Unlike the library's, this ignores app version changes.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	// No GCM service is reachable here, so nothing is sent: a registration arrives only as a
	// REGISTRATION intent handed to GCMBaseIntentService.
	public static void register(Context context, String... senderIds) {
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(PROPERTY_REG_ID, registrationId).commit();
	}
}

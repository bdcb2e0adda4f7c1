package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (not served): registering hands out a registration id made
 * on the device, kept in the app's private preferences so that each later registration gets the
 * same one. No network is reached and no message ever arrives through it.
 */
public final class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(final Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(final Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The device's registration id for the sender; made on the first registration. */
	public synchronized String register(final String... senderIds) {
		// Never throws IOException, unlike GCM's register, which goes to the network.
		final SharedPreferences preferences = mContext.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		final String key = "registration_id:" + String.join(",", senderIds);
		String registrationId = preferences.getString(key, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString();
			preferences.edit().putString(key, registrationId).apply();
		}
		return registrationId;
	}
}

package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Azure's notification hub client (not served): a registration is recorded on the
 * device, under the hub's name, with the tags it was given, in place of being sent to the hub.
 * No network is reached.
 */
public class NotificationHub {

	private static final Map<String, Registration> sRegistrations = new HashMap<>();

	private final String mHubName;

	public NotificationHub(final String notificationHubPath, final String connectionString, final Context context) {
		// The connection string and context are ignored, so no credentials are checked.
		mHubName = notificationHubPath;
	}

	/** Registers the device's push handle under the tags, replacing its earlier registration. */
	public Registration register(final String pnsHandle, final String... tags) {
		if (pnsHandle == null) {
			throw new IllegalArgumentException("pnsHandle cannot be null");
		}
		// The registration id is built here from hub name and handle, where the hub would issue
		// one; registering the same handle again replaces the entry.
		final Registration registration = new Registration(mHubName + ":" + pnsHandle, pnsHandle,
				Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(tags))));
		synchronized (sRegistrations) {
			sRegistrations.put(mHubName + ":" + pnsHandle, registration);
		}
		return registration;
	}

	/** The registration the hub holds for the push handle, or null. */
	public static Registration getRegistration(final String notificationHubPath, final String pnsHandle) {
		synchronized (sRegistrations) {
			return sRegistrations.get(notificationHubPath + ":" + pnsHandle);
		}
	}

	/** A device's registration with the hub. */
	public static class Registration {
		private final String mRegistrationId;
		private final String mPnsHandle;
		private final Set<String> mTags;

		Registration(final String registrationId, final String pnsHandle, final Set<String> tags) {
			mRegistrationId = registrationId;
			mPnsHandle = pnsHandle;
			mTags = tags;
		}

		public String getRegistrationId() {
			return mRegistrationId;
		}

		public String getPNSHandle() {
			return mPnsHandle;
		}

		public Set<String> getTags() {
			return mTags;
		}
	}
}

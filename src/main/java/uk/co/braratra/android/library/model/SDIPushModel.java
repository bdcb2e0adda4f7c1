/*
 * Keeps push registration data in the app's private preferences file, whose name SDIHelper gives.
 * The push service id and the hub registration are written by separate setters. getRegistration
 * reads the push id and tags back as one snapshot, so a caller can compare tags before registering
 * again.
 */
package uk.co.braratra.android.library.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.microsoft.windowsazure.messaging.NotificationHub;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;

/**
 * The device's push notification registration: its push service id and the tags last accepted by
 * the notification hub. Kept in the private preferences, so an unchanged set of tags is not sent
 * again after a restart.
 */
public class SDIPushModel {

	private static final String PREF_GCM_REGISTRATION_ID = "push_gcm_registration_id";
	private static final String PREF_HUB_REGISTRATION_ID = "push_hub_registration_id";
	private static final String PREF_TAGS = "push_tags";

	private final SDIApplicationModel mRoot;

	public SDIPushModel(SDIApplicationModel root) {
		mRoot = root;
	}

	private SharedPreferences preferences() {
		final Context context = mRoot.getContext();
		// Looked up on every call; MODE_PRIVATE keeps the file to this app.
		return context.getSharedPreferences(SDIHelper.getPrivatePreferencesName(context), Context.MODE_PRIVATE);
	}

	/** The registration as last stored; its fields are null before the first one. */
	public PushNotificationRegistration getRegistration() {
		final SharedPreferences preferences = preferences();
		return new PushNotificationRegistration(preferences.getString(PREF_GCM_REGISTRATION_ID, null), preferences.getString(PREF_TAGS, null));
	}

	public void setGcmRegistrationId(String gcmRegistrationId) {
		preferences().edit().putString(PREF_GCM_REGISTRATION_ID, gcmRegistrationId).commit();
	}

	/** Records the hub's registration and the tags it was made with. */
	public void setRegistration(NotificationHub.Registration registration, String tags) {
		// Id and tags go in one commit, so the stored tags always belong to the stored hub
		// registration.
		preferences().edit().putString(PREF_HUB_REGISTRATION_ID, registration.getRegistrationId()).putString(PREF_TAGS, tags).commit();
	}

	/** A registration with the push service and the notification hub. */
	public static class PushNotificationRegistration {
		private final String mGcmRegistrationId;
		private final String mTags;

		/**
		 * Package-private, so only this model builds one, from stored values.
		 */
		PushNotificationRegistration(String gcmRegistrationId, String tags) {
			mGcmRegistrationId = gcmRegistrationId;
			mTags = tags;
		}

		@Nullable
		public String getGcmRegistrationId() {
			return mGcmRegistrationId;
		}

		@Nullable
		public String getTags() {
			return mTags;
		}
	}
}

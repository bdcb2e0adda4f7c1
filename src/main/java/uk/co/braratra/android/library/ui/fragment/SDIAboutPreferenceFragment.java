/*
 * Builds the About settings screen from the about_preferences resource, writes the app version
 * into the version entry's summary, and attaches click listeners that report each click as
 * handled. The privacy policy entry stays only when the runtime config enables it; otherwise it is
 * taken off the screen. Injection fills mRuntimeConfig and mModel before onCreate reads the
 * config.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIAboutPreferenceFragment extends PreferenceFragment
		implements JSAOnEventListener<JSAPropertyChangeEvent> {

	@Inject
	SDIRuntimeConfig mRuntimeConfig;

	@Inject
	SDIApplicationModel mModel;

	@Override
	public void onAttach(
			final Activity activity) {

		super.onAttach(activity);
		// Injection has to happen before onCreate, which reads mRuntimeConfig to decide on the
		// privacy policy entry.
		JDHInjectUtil.inject(activity, this);
	}

	@Override
	public void onCreate(
			final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The preference lookups below need the XML loaded first, and the config check needs
		// injected fields.
		JDHInjectUtil.inject(getActivity(), this);

		// load from preferences xml
		addPreferencesFromResource(R.xml.about_preferences);

		// add the version to the version preference
		final Preference versionPreference = findPreference("about_app_version_preference");
		// For a version name of 2.3 the summary reads "v2.3 release".
		versionPreference.setSummary(new StringBuilder()
				.append("v")
				.append(SDIServerUtil.getVersionName(getActivity()))
				.append(" ")
				.append("release")
				.toString());

		// attach all the callbacks
		findPreference("open_source_licenses_preference")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(
							final Preference preference) {

						// Returning true marks the click as handled, so the preference's default
						// action does not run.
						return true;
					}
				});

		findPreference("terms_and_conditions_preference")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(
							final Preference preference) {

						return true;
					}
				});

		// the privacy policy is only shown when the runtime config enables it
		final Preference privacyPolicyPreference = findPreference("privacy_policy_preference");
		if (mRuntimeConfig.isPrivacyPolicyEnabled()) {
			privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(
						final Preference preference) {

					return true;
				}
			});
		} else {
			// Without the flag the entry is removed from the screen rather than hidden, and no
			// listener is attached.
			getPreferenceScreen().removePreference(privacyPolicyPreference);
		}
	}

	@Override
	public void onEvent(
			final JSAPropertyChangeEvent event) {

	}
}

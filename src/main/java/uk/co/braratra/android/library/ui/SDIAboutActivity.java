/*
 * Shows the about preferences in the shared preferences layout, through the platform fragment
 * manager rather than the support one.
 */
package uk.co.braratra.android.library.ui;

import android.os.Bundle;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIAboutPreferenceFragment;

/**
 * The settings' about screen: hosts {@link SDIAboutPreferenceFragment} (version, licences, terms,
 * privacy policy).
 */
public class SDIAboutActivity extends SDIBaseActivity
{
	@Override
	protected int getLayoutResId()
	{
		return R.layout.sdi_activity_preferences;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after a recreation the framework restores the fragment itself,
		// and adding another would stack a second copy.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(R.id.sdi_preference_container, new SDIAboutPreferenceFragment()).commit();
	}
}

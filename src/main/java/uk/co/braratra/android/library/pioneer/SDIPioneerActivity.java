package uk.co.braratra.android.library.pioneer;

import android.app.Activity;

/**
 * An activity that follows the Pioneer head unit's advanced mode (the app shown on the car's
 * screen): it is refreshed when the mode changes.
 */
public interface SDIPioneerActivity {

	/**
	 * @return the activity itself
	 */
	Activity getActivity();

	/**
	 * Brings the activity in line with the head unit's current mode.
	 */
	void refreshAdvancedMode();
}

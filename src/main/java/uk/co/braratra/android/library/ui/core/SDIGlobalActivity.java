package uk.co.braratra.android.library.ui.core;

import android.app.Activity;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * An activity of the app's frame: it hears the application model's property changes while it
 * lives, and gives itself as the {@link Activity} to helpers that work on screens.
 */
public interface SDIGlobalActivity extends JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * @return the activity itself
	 */
	Activity getActivity();
}

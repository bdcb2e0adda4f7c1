/*
 * Holds the running flag in memory and tells the root model only when the flag actually changes.
 */
package uk.co.braratra.android.library.model;

import uk.co.braratra.android.library.SDIApplicationModel;

/**
 * Whether the locker update is running; its changes are told as the "updating" property, which
 * the music screens follow for their refresh state.
 */
public class SDIUpdateModel {

	public static final String PROPERTY_UPDATING = "updating";

	private final SDIApplicationModel mRoot;
	/**
	 * volatile so that a flag set on one thread is seen by readers on other threads.
	 */
	private volatile boolean mUpdating;

	public SDIUpdateModel(SDIApplicationModel root) {
		mRoot = root;
	}

	public boolean isUpdating() {
		return mUpdating;
	}

	public void setUpdating(boolean updating) {
		// Setting the current value again sends no event, so repeated setUpdating(true) calls
		// notify once.
		if (mUpdating != updating) {
			mUpdating = updating;
			mRoot.notifyPropertyChanged(PROPERTY_UPDATING, updating);
		}
	}
}

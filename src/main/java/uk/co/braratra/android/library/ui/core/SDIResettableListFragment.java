package uk.co.braratra.android.library.ui.core;

/**
 * A list screen that can be reset, dropping what it shows so it is read again.
 */
public interface SDIResettableListFragment {

	/**
	 * Resets the list. A list that loads afresh each time it is shown has nothing to reset.
	 */
	default void resetList() {
	}
}

/*
 * Stores the sort choice as an int under "sort_method" and the device-only flag under its own
 * property name, both in default preferences. The setters write only when needed and then notify
 * the root model using the property name.
 */
package uk.co.braratra.android.library.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.braratra.android.library.SDIApplicationModel;

/**
 * How the user's music is shown: the sort of the lists ("sort_type": 20 by title, 21 by purchase
 * date, 22 by download date; kept in the "sort_method" preference) and whether only the music on
 * the device is shown ("show_on_device_only").
 */
public class SDIYourMusicModel {

	public static final String PROPERTY_SORT_TYPE = "sort_type";
	public static final String PROPERTY_SHOW_ON_DEVICE_ONLY = "show_on_device_only";

	/** Sort by title. */
	public static final int SORT_TITLE = 20;
	/** Sort by purchase date, newest first. */
	public static final int SORT_PURCHASE_DATE = 21;
	/** Sort by download date, newest first. */
	public static final int SORT_DOWNLOAD_DATE = 22;

	private static final String PREF_SORT_METHOD = "sort_method";

	private final SDIApplicationModel mRoot;

	public SDIYourMusicModel(SDIApplicationModel root) {
		mRoot = root;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(mRoot.getContext());
	}

	/** The sort of the lists; by purchase date until the user chooses one. */
	public int getSortType() {
		final int sortType = preferences().getInt(PREF_SORT_METHOD, SORT_PURCHASE_DATE);
		// Values outside 20..22 fall back to purchase date, so a stored 5 reads as 21.
		return sortType >= SORT_TITLE && sortType <= SORT_DOWNLOAD_DATE ? sortType : SORT_PURCHASE_DATE;
	}

	public void setSortType(int sortType) {
		// Rejects anything outside the three sorts, so a value that getSortType would ignore is
		// never stored.
		if (sortType < SORT_TITLE || sortType > SORT_DOWNLOAD_DATE) {
			throw new IllegalArgumentException("invalid sort type: " + sortType);
		}
		// The contains check matters on first use: with nothing stored, getSortType already
		// returns 21, so setSortType(21) would otherwise neither persist nor notify.
		if (getSortType() != sortType || !preferences().contains(PREF_SORT_METHOD)) {
			// apply() writes to disk asynchronously, but the in-memory preferences already hold
			// the new value when the getter runs.
			preferences().edit().putInt(PREF_SORT_METHOD, sortType).apply();
			mRoot.notifyPropertyChanged(PROPERTY_SORT_TYPE, sortType);
		}
	}

	public boolean isShowOnDeviceOnly() {
		return preferences().getBoolean(PROPERTY_SHOW_ON_DEVICE_ONLY, false);
	}

	public void setShowOnDeviceOnly(boolean showOnDeviceOnly) {
		// An unchanged value is neither written nor announced.
		if (isShowOnDeviceOnly() != showOnDeviceOnly) {
			preferences().edit().putBoolean(PROPERTY_SHOW_ON_DEVICE_ONLY, showOnDeviceOnly).apply();
			mRoot.notifyPropertyChanged(PROPERTY_SHOW_ON_DEVICE_ONLY, showOnDeviceOnly);
		}
	}
}

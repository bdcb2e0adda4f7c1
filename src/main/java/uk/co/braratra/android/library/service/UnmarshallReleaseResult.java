/*
 * Holds the release and artist stored for one locker release, with setters on the instance and
 * static readers that accept null. A caller holding a null result gets null for each entity and
 * false from isChanged.
 */
package uk.co.braratra.android.library.service;

import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;

/**
 * A release as stored by the locker update, with its artist, and whether either was new.
 */
class UnmarshallReleaseResult {

	private boolean mChanged;
	private SDIRelease mRelease;
	private SDIArtist mArtist;

	/** The release of the result, null for no result. */
	static SDIRelease getRelease(UnmarshallReleaseResult result) {
		return result != null ? result.mRelease : null;
	}

	/**
	 * As with getRelease, a null result gives null.
	 */
	static SDIArtist getArtist(UnmarshallReleaseResult result) {
		return result != null ? result.mArtist : null;
	}

	static boolean isChanged(UnmarshallReleaseResult result) {
		return result != null && result.mChanged;
	}

	public void setRelease(SDIRelease release) {
		mRelease = release;
	}

	public void setArtist(SDIArtist artist) {
		mArtist = artist;
	}

	public void setChanged(boolean changed) {
		mChanged = changed;
	}
}

/*
 * Carries one release artist from the locker update together with a changed flag; the fields start
 * as false and null until the setters run.
 */
package uk.co.braratra.android.library.service;

import uk.co.braratra.android.library.eo.SDIArtist;

/**
 * A release's artist as stored by the locker update, and whether it was new.
 */
class UnmarshallReleaseArtistResult {

	private boolean mChanged;
	private SDIArtist mArtist;

	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean changed) {
		mChanged = changed;
	}

	public SDIArtist getArtist() {
		return mArtist;
	}

	public void setArtist(SDIArtist artist) {
		mArtist = artist;
	}
}

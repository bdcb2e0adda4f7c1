/*
 * Holds the artist stored for one locker track. The static getArtist returns null both for a null
 * result and for one whose artist was never set.
 */
package uk.co.braratra.android.library.service;

import uk.co.braratra.android.library.eo.SDIArtist;

/**
 * A track's artist as stored by the locker update.
 */
class UnmarshallTrackArtistResult {

	private SDIArtist mArtist;

	static SDIArtist getArtist(UnmarshallTrackArtistResult result) {
		return result != null ? result.mArtist : null;
	}

	public void setArtist(SDIArtist artist) {
		mArtist = artist;
	}
}

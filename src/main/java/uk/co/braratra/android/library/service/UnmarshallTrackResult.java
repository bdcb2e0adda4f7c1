/*
 * Carries one locker track's stored entities and flags, with all access going through static
 * methods that take the result. The readers return null or false for a null result. The setters
 * dereference it and throw NullPointerException on null, so the instance must exist before it is
 * filled.
 */
package uk.co.braratra.android.library.service;

import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * A locker track as stored by the locker update: the track, its artist, whether the track was new
 * and whether its file changed.
 */
class UnmarshallTrackResult {

	private SDITrack mTrack;
	private SDIArtist mArtist;
	private boolean mNew;
	private boolean mChanged;

	static SDITrack getTrack(UnmarshallTrackResult result) {
		return result != null ? result.mTrack : null;
	}

	static void setTrack(UnmarshallTrackResult result, SDITrack track) {
		result.mTrack = track;
	}

	static SDIArtist getArtist(UnmarshallTrackResult result) {
		return result != null ? result.mArtist : null;
	}

	static void setArtistResult(UnmarshallTrackResult result, SDIArtist artist) {
		result.mArtist = artist;
	}

	/**
	 * isNew and isChanged are separate flags; each reports only what its own setter was given.
	 */
	static boolean isNew(UnmarshallTrackResult result) {
		return result != null && result.mNew;
	}

	static void setNew(UnmarshallTrackResult result, boolean isNew) {
		result.mNew = isNew;
	}

	static boolean isChanged(UnmarshallTrackResult result) {
		return result != null && result.mChanged;
	}

	static void setChanged(UnmarshallTrackResult result, boolean changed) {
		result.mChanged = changed;
	}
}

/*
 * Collects what storing one locker release produced: the parsing code fills it through the static
 * setters, and readers use the getters. hasChanges accepts null, so a caller can ask about a
 * result that was never made. The static setters dereference the instance and throw
 * NullPointerException on null.
 */
package uk.co.braratra.android.library.service;

import java.util.List;
import java.util.Set;

import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * A locker release as stored by the locker update: the release, its tracks and artists, and
 * whether any of them changed.
 */
class UnmarshallLockerReleaseResult {

	private boolean mChanged;
	private SDIRelease mRelease;
	private List<SDITrack> mTracks;
	private Set<SDIArtist> mArtists;

	/** Whether the result is there and something changed. */
	static boolean hasChanges(UnmarshallLockerReleaseResult result) {
		// A null result counts as no change.
		return result != null && result.mChanged;
	}

	static void setChanged(UnmarshallLockerReleaseResult result, boolean changed) {
		result.mChanged = changed;
	}

	static void setRelease(UnmarshallLockerReleaseResult result, SDIRelease release) {
		result.mRelease = release;
	}

	static void setTracks(UnmarshallLockerReleaseResult result, List<SDITrack> tracks) {
		result.mTracks = tracks;
	}

	static void setArtists(UnmarshallLockerReleaseResult result, Set<SDIArtist> artists) {
		result.mArtists = artists;
	}

	/**
	 * Returns the stored reference as it was set, with no copy; it is null until setRelease runs.
	 */
	public SDIRelease getRelease() {
		return mRelease;
	}

	public List<SDITrack> getTracks() {
		return mTracks;
	}

	public Set<SDIArtist> getArtists() {
		return mArtists;
	}
}

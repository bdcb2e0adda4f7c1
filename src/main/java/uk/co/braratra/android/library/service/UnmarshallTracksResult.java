/*
 * Carries the tracks of one locker release through static accessors. Unlike the other result
 * holders, these readers do not accept null and throw NullPointerException for it. The list keeps
 * every track in order, while the two sets each hold what their own setter was given.
 */
package uk.co.braratra.android.library.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * The locker tracks of a locker release as stored by the locker update: every track, their
 * artists, the new tracks and the artists of the new tracks, and whether anything changed.
 */
class UnmarshallTracksResult {

	private List<SDITrack> mTrackList;
	private Set<SDIArtist> mArtists;
	private Set<SDITrack> mTracks;
	private Set<SDIArtist> mTrackArtists;
	private boolean mChanged;

	static List<SDITrack> getTrackList(UnmarshallTracksResult result) {
		return result.mTrackList;
	}

	static void setTrackList(UnmarshallTracksResult result, List<SDITrack> trackList) {
		result.mTrackList = trackList;
	}

	/** The artists of every track. */
	static Set<SDIArtist> getArtists(UnmarshallTracksResult result) {
		return result.mArtists;
	}

	static void setArtists(UnmarshallTracksResult result, Set<SDIArtist> artists) {
		result.mArtists = artists;
	}

	/** The tracks that were new. */
	static Set<SDITrack> getTracks(UnmarshallTracksResult result) {
		return result.mTracks;
	}

	static void setTracks(UnmarshallTracksResult result, Set<SDITrack> tracks) {
		result.mTracks = tracks;
	}

	/** The artists of the new tracks, as a set the caller may add to. */
	static Set<SDIArtist> getTrackArtists(UnmarshallTracksResult result) {
		// Each call returns a fresh HashSet, so additions by the caller never reach the stored
		// set. setTrackArtists must run first, because copying a null set throws
		// NullPointerException.
		return new HashSet<SDIArtist>(result.mTrackArtists);
	}

	static void setTrackArtists(UnmarshallTracksResult result, Set<SDIArtist> artists) {
		result.mTrackArtists = artists;
	}

	static boolean hasChanges(UnmarshallTracksResult result) {
		// The only accessor here that accepts a null result, giving false.
		return result != null && result.mChanged;
	}

	static void setChanged(UnmarshallTracksResult result, boolean changed) {
		result.mChanged = changed;
	}
}

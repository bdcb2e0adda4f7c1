/*
 * A locker release gives its getSdiId value and its owned tracks, a list declared non-null.
 */
package uk.co.braratra.commons.model.object.locker;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * A release in the user's locker, with the tracks of it the user owns.
 */
public interface SCMLockerRelease {

	long getSdiId();

	@NonNull
	List<? extends SCMLockerTrack> getLockerTracks();
}

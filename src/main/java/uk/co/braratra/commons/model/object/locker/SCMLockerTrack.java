/*
 * Each owned track gives its getSdiId value and a non-null list of download options.
 */
package uk.co.braratra.commons.model.object.locker;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * A track the user owns, with the ways it can be downloaded.
 */
public interface SCMLockerTrack {

	long getSdiId();

	@NonNull
	List<? extends SCMLockerTrackDownloadUrl> getDownloadUrls();
}

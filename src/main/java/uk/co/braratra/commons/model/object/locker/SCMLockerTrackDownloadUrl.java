/*
 * Each download option exposes only its file format, declared never null.
 */
package uk.co.braratra.commons.model.object.locker;

import android.support.annotation.NonNull;

/**
 * One way to download a locker track: the file format it comes in.
 */
public interface SCMLockerTrackDownloadUrl {

	@NonNull
	SCMLockerTrackFileFormat getFileFormat();
}

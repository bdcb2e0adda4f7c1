/*
 * Describes a format by its getSdiId value, a non-null format name, a bitrate and a DRM-free flag.
 */
package uk.co.braratra.commons.model.object.locker;

import android.support.annotation.NonNull;

/**
 * A file format a locker track can be downloaded in.
 */
public interface SCMLockerTrackFileFormat {

	long getSdiId();

	@NonNull
	String getFileFormat();

	int getBitrate();

	boolean isDrmFree();
}

/*
 * Declares a device track by MediaStore ids, which only mean something on the device named by its
 * source. The nested encoder turns a device id into the server's prefixed source form and back.
 */
package uk.co.braratra.commons.model.object.playlist;

import android.support.annotation.Nullable;

/**
 * A playlist entry of a track on one device, known by its MediaStore ids there; its source is the
 * id of that device.
 */
public interface SCMPlaylistDeviceTrack extends SCMPlaylistTrack {

	/** The id of the device the track is on. */
	String getSource();

	long getMediaStoreId();

	String getTitle();

	String getVersion();

	String getArtist();

	long getMediaStoreReleaseId();

	String getReleaseTitle();

	String getReleaseVersion();

	String getReleaseArtist();

	/** The server's "source" of a device track: the device id behind a fixed prefix. */
	final class SourceEncoder {

		private static final String PREFIX = "device:";

		private SourceEncoder() {
		}

		public static String encode(final String deviceId) {
			return PREFIX + deviceId;
		}

		/** The device id of a device source, or null for a source of another kind. */
		@Nullable
		public static String decodeDeviceId(@Nullable final String source) {
			// encode("abc") gives "device:abc", which decodes back to "abc"; a null source, or one
			// with another prefix, gives null.
			return source != null && source.startsWith(PREFIX) ? source.substring(PREFIX.length()) : null;
		}
	}
}

/*
 * Joins a track title, a release title and a share URL into one line, skipping null or empty parts
 * and putting separators only between parts that are present.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.Nullable;

/**
 * Builds the message a track is shared with.
 */
public final class SDIShareUtil {

	private SDIShareUtil() {
	}

	/** "Title - Release: url", leaving out what is missing. */
	public static String buildShareMessage(@Nullable String trackTitle, @Nullable String releaseTitle, @Nullable String shareUrl) {
		final StringBuilder message = new StringBuilder();
		if (trackTitle != null && trackTitle.length() != 0) {
			message.append(trackTitle);
		}
		if (releaseTitle != null && releaseTitle.length() != 0) {
			// The separator depends on what is already in the builder: with no track title,
			// release "R" and url "u" give "R: u". A url alone gives "u", and all parts empty give
			// "".
			message.append(message.length() != 0 ? " - " : "").append(releaseTitle);
		}
		if (shareUrl != null && shareUrl.length() != 0) {
			message.append(message.length() != 0 ? ": " : "").append(shareUrl);
		}
		return message.toString();
	}
}

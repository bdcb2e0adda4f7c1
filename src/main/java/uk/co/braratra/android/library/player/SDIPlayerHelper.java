/*
 * formatTime and formatDuration clamp negative input to zero and share formatSeconds, which splits
 * the total seconds into hours, minutes and seconds.
 */
package uk.co.braratra.android.library.player;

import java.util.Locale;

/**
 * Times as the player and the track rows show them.
 */
public final class SDIPlayerHelper {

	private SDIPlayerHelper() {
	}

	/** A play position or length in milliseconds as "m:ss", or "h:mm:ss" from an hour on; negative counts as 0. */
	public static String formatTime(int milliseconds) {
		// Integer division drops the leftover milliseconds: 3725999 gives 3725 seconds, shown as
		// "1:02:05".
		return formatSeconds(Math.max(0, milliseconds) / 1000);
	}

	/** A track's duration in seconds in brackets, as the track lists show it: "(3:25)". */
	public static String formatDuration(int seconds) {
		return "(" + formatSeconds(Math.max(0, seconds)) + ")";
	}

	private static String formatSeconds(int totalSeconds) {
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device language. Minutes and seconds are
			// zero-padded to two digits, so 205 seconds is "3:25".
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}

/*
 * Acts on the artist screen's items: a chart track is logged to analytics as a preview and queued
 * alone in the player service, and a new release starts the release screen. Both methods do
 * nothing when the activity or the item is null.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;

/**
 * What the shop's artist screen does with its items: a top track plays its preview, a release
 * opens the release screen.
 */
public class SDIShopArtistUtil {

	private SDIShopArtistUtil() {
	}

	/** Plays the track's preview through the player service, as a queue of its own. */
	public static void openTrack(Activity activity, SDIChartTrack track) {
		if (activity == null || track == null) {
			return;
		}
		SDIAnalyticsUtil.previewOne(track.getReleaseTitle(), track.getArtistName(), track.getTitle());
		// Uses the same QueueParams(0, true, true) as a tap on a shop release track row; the
		// queued item carries only the track's id, titles, artist and image URL.
		SDIApplication.getPlayerServiceLauncher().queueItem(
				new SDIPreviewPlayableItem(track.getTrackId(), track.getTitle(), track.getArtistName(), track.getReleaseTitle(), track.getImageUrl()),
				new SDIPlayerServiceUtil.QueueParams(0, true, true));
	}

	/** Opens the release screen on the release. */
	public static void openRelease(Activity activity, SDINewRelease release) {
		if (activity == null || release == null) {
			return;
		}
		// The release travels to the release screen inside its ActivityExtras, and the activity is
		// the starting context.
		SDIShopReleaseActivity.start(activity, new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
	}
}

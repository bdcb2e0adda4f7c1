/*
 * Shares text through the system chooser using a plain-text ACTION_SEND intent. Each public method
 * picks the subject and the text for its kind of item, and all of them go through the private
 * share method. Nothing happens when the activity or the item is null or the message is empty. A
 * device with no app to take the text gets a short toast.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDISharableTrack;

/**
 * Shares what the user is looking at or listening to (a track, a release, an artist) as text
 * through the apps that take it (the system's chooser); the messages come from the items and
 * {@link SDIShareUtil}.
 */
public final class SDIUiShareUtil {

	private SDIUiShareUtil() {
	}

	/** The track: its own share message where it has one, else "Title - Release". */
	public static void shareTrack(@Nullable Activity activity, @Nullable SDIPlayableItem item) {
		if (activity == null || item == null) {
			return;
		}
		// An SDISharableTrack supplies its own message; any other item gets its title and release
		// title with no URL, for example "Song - Album".
		final String message = item instanceof SDISharableTrack
				? ((SDISharableTrack) item).getShareMessage()
				: SDIShareUtil.buildShareMessage(item.getTitle(), item.getReleaseTitle(), null);
		share(activity, item.getTitle(), message);
	}

	/** The release: its share message (title and link), with "Artist - Title" as the subject. */
	public static void shareRelease(@Nullable Activity activity, @Nullable SDIRelease release, long sourceId, @Nullable String artistName) {
		if (activity == null || release == null) {
			return;
		}
		// Without an artist name the subject is the release title alone; otherwise it reads
		// "Artist - Title".
		final String subject = TextUtils.isEmpty(artistName) ? release.getTitle() : artistName + " - " + release.getTitle();
		share(activity, subject, release.getShareMessage());
	}

	/** The artist: name and link. */
	public static void shareArtist(@Nullable Activity activity, @Nullable SDIArtist artist) {
		if (activity == null || artist == null) {
			return;
		}
		// The artist name is both the subject and the start of the message: name "A" with url "u"
		// gives "A: u".
		share(activity, artist.getName(), SDIShareUtil.buildShareMessage(artist.getName(), null, artist.getUrl()));
	}

	private static void share(Activity activity, @Nullable String subject, @Nullable String message) {
		// An empty message means there is nothing to share, so no chooser opens even when there is
		// a subject.
		if (TextUtils.isEmpty(message)) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, message);
		// An empty subject is left out rather than sent as "".
		if (!TextUtils.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		try {
			// The chooser makes the user pick an app each time; if none can take the intent, the
			// ActivityNotFoundException is turned into a toast.
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sdi_share_chooser_title)));
		} catch (ActivityNotFoundException e) {
			SDIUiTrackUtil.showToast(activity, android.widget.Toast.LENGTH_SHORT, activity.getString(R.string.sdi_share_no_app));
		}
	}
}

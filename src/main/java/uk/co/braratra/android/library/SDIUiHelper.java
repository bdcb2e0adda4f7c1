/*
 * Builds the options dialog for one track row. Each of the three actions passes a one-element id
 * array to the player service launcher or to the playlist menu. The title comes from the row's
 * cursor when it has one, else from a generic string.
 */
package uk.co.braratra.android.library;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * Screen pieces shared by the music and shop screens: the options dialog of a track row, and the
 * mark of the shop artist screen's pages.
 */
public final class SDIUiHelper {

	private SDIUiHelper() {
	}

	/** A page of the shop's artist screen (details, releases, similar artists). */
	public interface ArtistDetailsFragment {
	}

	/**
	 * What can be done with a track that isn't played by a tap: play it next, add it to the end of
	 * the play queue, or make a playlist of it. The title comes from the row's cursor where it has
	 * a "title" column.
	 */
	public static void showTrackOptionsDialog(@Nullable Cursor cursor, @Nullable final FragmentActivity activity, final long trackId) {
		// A null activity shows nothing, because there is no context to build the dialog with.
		if (activity == null) {
			return;
		}
		// This order fixes the indexes onClick tests: 0 is play next, 1 is add to queue, 2 is add
		// to playlist.
		final String[] options = {
				activity.getString(R.string.sdi_track_option_play_next),
				activity.getString(R.string.sdi_track_option_add_to_queue),
				activity.getString(R.string.sdi_track_option_add_to_playlist)};
		new AlertDialog.Builder(activity)
				.setTitle(getTitle(cursor, activity))
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The launcher and the playlist menu take id arrays, so the single track
						// is wrapped.
						final long[] trackIds = {trackId};
						if (which == 0) {
							SDIApplication.getPlayerServiceLauncher().queueNext(trackIds);
						} else if (which == 1) {
							SDIApplication.getPlayerServiceLauncher().appendToQueue(trackIds);
						} else {
							// Any index other than 0 or 1, which here can only be 2, opens the
							// playlist menu.
							SDIPlaylistHelper.showPlaylistMenu(activity, null, trackIds);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@NonNull
	private static String getTitle(@Nullable Cursor cursor, @NonNull FragmentActivity activity) {
		// A null or closed cursor, or one without a title column, gives -1 and so the fallback
		// title. The value is read from the cursor's current row.
		final int column = cursor != null && !cursor.isClosed() ? cursor.getColumnIndex("title") : -1;
		final String title = column != -1 ? cursor.getString(column) : null;
		// A null value in the title column also falls back to the generic title.
		return title != null ? title : activity.getString(R.string.sdi_track_options_title);
	}
}

/*
 * Drives the new-playlist dialog and plays playlists from the screens. showCreatePlaylistDialog
 * uses a NonDismissingDialog, so the create button can refuse a blank name and keep the dialog
 * open. A valid name is handed to the playlist job launcher. Each outcome is reported by looking
 * up the caller again through findListener at that moment, so a screen recreated while the dialog
 * was open still hears it. Every close, by either button or any other way, ends in the dismiss
 * callbacks.
 */
package uk.co.braratra.android.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * The user's playlists from the screens: the dialog that makes a new playlist (from the chosen
 * tracks, or empty), playing a playlist, and the listener the calling screen (found by its fragment
 * tag) hears the dialog's outcome on.
 */
public final class SDIPlaylistHelper {

	private SDIPlaylistHelper() {
	}

	/**
	 * A screen that opens the playlist dialogs, told how they ended. The screens name these
	 * callbacks differently; each is told every name that fits, and keeps the ones it wants.
	 */
	public interface PlaylistDialogListener {

		/** A playlist was made (with the tracks, if there were any). */
		default void onPlaylistDialogConfirmed() {
		}

		/** A new playlist was stored. */
		default void onNewPlaylist() {
		}

		/** The user cancelled. */
		default void onPlaylistDialogCancelled() {
		}

		default void onPlaylistCancelled() {
		}

		default void onDialogCancelled() {
		}

		/** The dialog is gone, however it ended. */
		default void onPlaylistDismissed() {
		}

		default void onDialogDismissed() {
		}
	}

	/**
	 * An alert dialog whose positive button does not close it: the button's listener decides (e.g.
	 * the dialog stays open on an invalid name, so the user can correct it).
	 */
	public static class NonDismissingDialog extends AlertDialog {

		/**
		 * Kept because onStart replaces the positive button's click handling and must call this
		 * listener itself.
		 */
		private DialogInterface.OnClickListener positiveListener;

		public NonDismissingDialog(Context context) {
			super(context);
		}

		@Override
		public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
			// Only the positive listener is captured. Other buttons keep AlertDialog's own
			// handling.
			if (whichButton == BUTTON_POSITIVE) {
				positiveListener = listener;
			}
			super.setButton(whichButton, text, listener);
		}

		@Override
		protected void onStart() {
			super.onStart();
			// Null when no positive button was set, in which case nothing is replaced.
			final Button positiveButton = getButton(BUTTON_POSITIVE);
			if (positiveButton != null) {
				// replaces the click handling that would dismiss the dialog
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (positiveListener != null) {
							positiveListener.onClick(NonDismissingDialog.this, BUTTON_POSITIVE);
						}
					}
				});
			}
		}
	}

	/** The "new playlist" choice of the add-to menu: makes a playlist of the tracks. */
	public static void showPlaylistMenu(@NonNull FragmentActivity activity, @Nullable String callerTag, @Nullable long[] trackIds) {
		// Identical to showCreatePlaylistDialog.
		showCreatePlaylistDialog(activity, callerTag, trackIds);
	}

	/**
	 * Asks for a name and makes a new playlist with the tracks (none for an empty array); the
	 * calling screen (the fragment with the tag, else the activity) hears the outcome.
	 */
	public static void showCreatePlaylistDialog(@NonNull final FragmentActivity activity, @Nullable final String callerTag, @Nullable final long[] trackIds) {
		final View view = LayoutInflater.from(activity).inflate(R.layout.sdi_dialog_new_playlist, null);
		final EditText input = (EditText) view.findViewById(R.id.sdi_dialog_new_playlist_input);
		final boolean[] created = {false};

		final NonDismissingDialog dialog = new NonDismissingDialog(activity);
		dialog.setView(view);
		dialog.setTitle(R.string.sdi_dialog_new_playlist_title);
		// The cancel callbacks run before dismiss, so a listener hears them before the dismiss
		// callbacks.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface clicked, int which) {
				final PlaylistDialogListener listener = findListener(activity, callerTag);
				if (listener != null) {
					listener.onPlaylistDialogCancelled();
					listener.onPlaylistCancelled();
					listener.onDialogCancelled();
				}
				clicked.dismiss();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.sdi_dialog_new_playlist_create), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface clicked, int which) {
				// The name is trimmed, so "  Mix " is stored as "Mix".
				final String name = input.getText().toString().trim();
				// On a blank name the message is shown and the method returns without dismissing,
				// so the dialog stays open for another try.
				if (!isValidPlaylistName(name)) {
					SDIUiTrackUtil.showInvalidNameMessage(activity, callerTag, name);
					return;
				}
				created[0] = true;
				// A null track array becomes an empty one, so the playlist is still made, with no
				// tracks.
				SDIApplication.getPlaylistJobLauncher().createPlaylist(name, trackIds != null ? trackIds : new long[0]);
				// The confirm callbacks run after the job launcher has been given the playlist,
				// and before dismiss fires the dismiss callbacks.
				final PlaylistDialogListener listener = findListener(activity, callerTag);
				if (listener != null) {
					listener.onPlaylistDialogConfirmed();
					listener.onNewPlaylist();
				}
				clicked.dismiss();
			}
		});
		// Runs on every close, including the back key and either button's dismiss.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dismissed) {
				final PlaylistDialogListener listener = findListener(activity, callerTag);
				if (listener != null) {
					listener.onPlaylistDismissed();
					listener.onDialogDismissed();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Replaces the play queue with the playlist's tracks that are on the device, from the first, playing them if
	 * asked. Reads the database: call it off the main thread. An empty playlist changes nothing.
	 */
	public static void playPlaylist(@NonNull Context context, long playlistId, boolean play) {
		// The portal is found through injection. A null result is handled like an empty playlist.
		final List<SDIPlayableDataPlaylistTrack> tracks = JDHInjectUtil.getInstance(context, SDIPlaylistPortal.class).getPlayableTracks(playlistId);
		final List<Long> trackIds = new ArrayList<>();
		if (tracks != null) {
			for (final SDIPlayableDataPlaylistTrack track : tracks) {
				// only the tracks on the device (by their ids there) can be queued
				if (track.getLocalTrackId() != null) {
					trackIds.add(track.getLocalTrackId());
				}
			}
		}
		// With no playable tracks, or none on the device, the current queue is left as it is.
		if (trackIds.isEmpty()) {
			return;
		}
		// Queues from the first track; play decides whether playback starts.
		SDIApplication.getPlayerServiceLauncher().queueTrackList(trackIds, new SDIPlayerServiceUtil.QueueParams(0, play, true));
	}

	/** A name has something other than blanks. */
	static boolean isValidPlaylistName(@Nullable String name) {
		// The dialog already trims the name. This check also turns away null and a name that is
		// all blanks.
		return name != null && name.trim().length() != 0;
	}

	/** The screen that asked: the fragment with the tag, else the activity, if it listens. */
	@Nullable
	static PlaylistDialogListener findListener(@NonNull FragmentActivity activity, @Nullable String callerTag) {
		// A null tag skips the fragment lookup. A fragment that does not implement the interface
		// falls back to the activity, and if neither listens the result is null.
		final Fragment fragment = callerTag != null ? activity.getSupportFragmentManager().findFragmentByTag(callerTag) : null;
		if (fragment instanceof PlaylistDialogListener) {
			return (PlaylistDialogListener) fragment;
		}
		return activity instanceof PlaylistDialogListener ? (PlaylistDialogListener) activity : null;
	}
}

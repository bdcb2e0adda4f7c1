/*
 * Collects the track screens' messages to the user and the binding of a track row's download
 * button. Every message helper ends in a showSnackbar overload, which falls back to a toast posted
 * to the main thread when no view is given. The named show methods only choose a string resource
 * and a duration. A download button reads the track's cache state from the readable database and
 * its queued flag from the download queue when it is bound, so it must be bound again to show a
 * later change.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.Date;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

/**
 * The track screens' messages to the user (snackbars on the screen's snackbar view, a toast where
 * there is no view) and the set-up of a track row's download button: an enabled button shows its
 * track's state (downloaded, queued, not downloaded), a disabled one is reset.
 */
public final class SDIUiTrackUtil {

	private SDIUiTrackUtil() {
	}

	// region snackbars and toasts

	/** A short snackbar with the message on the view; a toast when there is no view. */
	@Nullable
	public static Snackbar showSnackbar(@Nullable Context context, @Nullable View view, @NonNull String message) {
		return showSnackbar(context, view, message, Snackbar.LENGTH_SHORT);
	}

	/** A snackbar with the message on the view for the duration; a toast when there is no view. */
	@Nullable
	public static Snackbar showSnackbar(@Nullable Context context, @Nullable View view, @NonNull String message, int duration) {
		if (view == null) {
			// Only LENGTH_SHORT maps to a short toast; LENGTH_LONG and LENGTH_INDEFINITE both
			// become a long toast, since a toast cannot stay up indefinitely.
			showToast(context, duration == Snackbar.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG, message);
			// Callers get null whenever a toast was shown, so there is nothing for them to dismiss
			// or update.
			return null;
		}
		final Snackbar snackbar = Snackbar.make(view, message, duration);
		snackbar.show();
		return snackbar;
	}

	/**
	 * A snackbar with the message and an action button (its text in the colour given) that runs
	 * the action; the snackbar's view takes the id given, so it can be found on the screen.
	 */
	@Nullable
	public static Snackbar showSnackbar(@Nullable Context context, @Nullable View view, @NonNull String message, int snackbarViewId,
	                                    @NonNull String actionText, int actionColorResId, int duration, @Nullable final Runnable action) {
		if (view == null) {
			// The toast carries only the message, always long; the action is never offered and
			// never runs.
			showToast(context, Toast.LENGTH_LONG, message);
			return null;
		}
		final Snackbar snackbar = Snackbar.make(view, message, duration);
		snackbar.getView().setId(snackbarViewId);
		snackbar.setAction(actionText, new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// A null action still shows the button; a tap on it then only dismisses the
				// snackbar.
				if (action != null) {
					action.run();
				}
			}
		});
		// The colour resource is resolved against the view's context, so it follows that view's
		// theme.
		snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), actionColorResId));
		snackbar.show();
		return snackbar;
	}

	/** A toast on the main thread (so it may be called from any thread); nothing without a message. */
	public static void showToast(@Nullable Context context, int length, @Nullable String message) {
		// Only a null message is skipped; an empty string still shows an empty toast.
		if (message == null) {
			return;
		}
		// Falls back to the application instance, so code with no screen can still show a toast.
		final Context toastContext = context != null ? context : SDIApplication.getInstance();
		// The toast is posted as a runnable to the main thread, so this returns before the toast
		// is shown.
		SDIApplication.runOnUiThread(new SDIToastUtil.SDIShowFatToastDialogRunnable(toastContext, message, length));
	}

	public static void showMessage(@Nullable Context context, @Nullable View view, @NonNull String message) {
		showSnackbar(context, view, message);
	}

	/**
	 * Like showMessage, this is the plain short snackbar under another name; the caller supplies
	 * the text.
	 */
	public static void showTracksAddedMessage(@Nullable Context context, @Nullable View view, @NonNull String message) {
		showSnackbar(context, view, message);
	}

	public static void showDownloadQueuedSnackbar(@NonNull Context context, @Nullable View view) {
		showSnackbar(context, view, context.getString(R.string.sdi_message_track_queued_for_download));
	}

	/**
	 * This and showQueuedForDownloadMessage both show the same queued-for-download snackbar.
	 */
	public static void showTrackQueuedMessage(@NonNull Context context, @Nullable View view) {
		showDownloadQueuedSnackbar(context, view);
	}

	public static void showQueuedForDownloadMessage(@NonNull Context context, @Nullable View view) {
		showDownloadQueuedSnackbar(context, view);
	}

	public static void showWishlistedMessage(@NonNull Context context, @Nullable View view) {
		showSnackbar(context, view, context.getString(R.string.sdi_message_added_to_wishlist));
	}

	public static void showNotSelectableMessage(@NonNull Context context, @Nullable View view) {
		showSnackbar(context, view, context.getString(R.string.sdi_message_track_not_selectable));
	}

	/** Why a track can't be played: it comes out on the date given, or (no date) it is not available. */
	public static void showTrackUnavailableMessage(@Nullable Date availableFrom, @NonNull Context context, @Nullable View view) {
		// Shown long, so the user has time to read the date.
		showSnackbar(context, view, getUnavailableMessage(context, availableFrom), Snackbar.LENGTH_LONG);
	}

	public static void showAvailabilityMessage(@Nullable Date availableFrom, @NonNull Context context, @Nullable View view) {
		showTrackUnavailableMessage(availableFrom, context, view);
	}

	/** The release comes out on its release date (a store date string), shown until dismissed. */
	@Nullable
	public static Snackbar showReleaseDateSnackbar(@Nullable String releaseDate, @NonNull Context context, @Nullable View view) {
		// Whatever Date parseDate returns is used; a null result shows the plain unavailable
		// message instead of a date.
		return showSnackbar(context, view, getUnavailableMessage(context, SDIDateUtil.parseDate(releaseDate, null)), Snackbar.LENGTH_INDEFINITE);
	}

	@Nullable
	public static Snackbar showReleaseDateSnackbar(@Nullable Date releaseDate, @NonNull Context context, @Nullable View view) {
		return showSnackbar(context, view, getUnavailableMessage(context, releaseDate), Snackbar.LENGTH_INDEFINITE);
	}

	/**
	 * The playlist name entered is not valid; shown on the snackbar view of the screen that asked
	 * (the fragment with the tag, else the activity).
	 */
	public static void showInvalidNameMessage(@Nullable FragmentActivity activity, @Nullable String callerTag, @Nullable String name) {
		if (activity == null) {
			return;
		}
		// A null name is formatted as "", so the message never reads "null".
		final String message = activity.getString(R.string.sdi_message_invalid_playlist_name, name != null ? name : "");
		// When neither the fragment nor the activity offers a snackbar view, the message becomes a
		// toast.
		showSnackbar(activity, findSnackbarView(activity, callerTag), message);
	}

	private static String getUnavailableMessage(@NonNull Context context, @Nullable Date availableFrom) {
		return availableFrom != null
				? context.getString(R.string.sdi_message_track_available_from, SDIDateUtil.formatDate(availableFrom))
				: context.getString(R.string.sdi_message_track_unavailable);
	}

	/** The snackbar view of the fragment with the tag, else of the activity; null if neither has one. */
	@Nullable
	static View findSnackbarView(@NonNull FragmentActivity activity, @Nullable String fragmentTag) {
		// A null tag skips the lookup, and an unknown tag makes findFragmentByTag return null;
		// both fall through to the activity.
		final Fragment fragment = fragmentTag != null ? activity.getSupportFragmentManager().findFragmentByTag(fragmentTag) : null;
		// A fragment that is SDISnackable but has no snackbar view yet also falls through to the
		// activity.
		if (fragment instanceof SDISnackable && ((SDISnackable) fragment).getSnackbarView() != null) {
			return ((SDISnackable) fragment).getSnackbarView();
		}
		return activity instanceof SDISnackable ? ((SDISnackable) activity).getSnackbarView() : null;
	}

	// endregion

	// region download buttons

	/** Shows the button for its track: enabled, in the state of the track's cache state and queue entry. */
	public static void enableDownloadButton(@NonNull Context context, @NonNull SDIDownloadButton button) {
		button.setEnabled(true);
		// the row stays clickable around the button
		button.setFocusable(false);
		// Queries the database on the calling thread each time the button is bound.
		button.setState(getDownloadButtonState(button.getTrackId()));
	}

	/** Disables the button and resets its state, so a recycled row shows nothing of another track. */
	public static void disableDownloadButton(@NonNull SDIDownloadButton button) {
		button.setEnabled(false);
		// A null state clears what a recycled row showed for its previous track.
		button.setState(null);
	}

	public static void updateDownloadButton(@NonNull Context context, @NonNull SDIDownloadButton button) {
		enableDownloadButton(context, button);
	}

	public static void setupDownloadButton(@NonNull Context context, @NonNull SDIDownloadButton button) {
		enableDownloadButton(context, button);
	}

	public static void clearDownloadButton(@NonNull SDIDownloadButton button) {
		disableDownloadButton(button);
	}

	public static void resetDownloadButton(@NonNull SDIDownloadButton button) {
		disableDownloadButton(button);
	}

	/** The state of the stored track with this id: from its cache state and whether it is queued. */
	@NonNull
	public static SDIDownloadButton.State getDownloadButtonState(long trackId) {
		// A negative id skips both the database and the queue and reads as not downloaded; an id
		// of 0 is still looked up.
		if (trackId < 0) {
			return SDIDownloadButton.State.NOT_DOWNLOADED;
		}
		final SDITrack.TaggedTrack track = SDITrack.getTaggedTrackById(SDIApplication.getDbHelper().getReadableDatabase(), trackId);
		final SDITrack.CacheState cacheState = track != null ? track.getCacheState() : null;
		// A track missing from the database passes a null cache state together with the queued
		// flag.
		return SDIDownloadButton.State.fromCacheState(cacheState, SDIApplication.getDownloadQueue().isQueued(trackId));
	}

	// endregion
}

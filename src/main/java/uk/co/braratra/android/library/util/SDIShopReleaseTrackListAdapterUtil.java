/*
 * Handles a tap on a track row of a shop release. A row that is not playable gets a message, and a
 * tap on the track the player already holds toggles between pause and resume. Any other track is
 * logged, queued alone in the player service and tied to the release in the player model. Player
 * state is read from the application's player model, and commands go through the player service
 * launcher.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.List;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;

/**
 * What the rows of a shop release's track list do.
 */
public final class SDIShopReleaseTrackListAdapterUtil {

	private SDIShopReleaseTrackListAdapterUtil() {
	}

	/**
	 * A tap on a track row.
	 */
	public static final class OnClickListener {

		private OnClickListener() {
		}

		/**
		 * Plays the track's preview through the player service, as a queue of its own, with the
		 * release as the player's release; a tap on the track that plays pauses it, or resumes
		 * it. A track without a preview tells so.
		 *
		 * @param messageView the view a message shows over
		 */
		public static void onTrackClicked(@NonNull SDIShopReleaseFragment fragment, @Nullable SDIPurchasableRelease release,
										  @NonNull SDIPurchasableTrack track, @NonNull List<SDIPurchasableTrack> tracks, @Nullable View messageView) {
			// A fragment that is no longer added has no activity to show a message on, so the tap
			// is dropped.
			if (!fragment.isAdded()) {
				return;
			}
			// Only tracks that are also playable items can be queued; the cast to SDIPlayableItem
			// below relies on this check.
			if (!(track instanceof SDIPlayableItem)) {
				SDIUiTrackUtil.showNotSelectableMessage(fragment.getActivity(), messageView);
				return;
			}

			final SDIApplicationModel model = SDIApplication.getApplicationModel();
			final SDIPlayerServiceLauncher launcher = SDIApplication.getPlayerServiceLauncher();
			final SDIPlayerModel playerModel = model.getPlayerModel();
			final SDIPlayableItem currentItem = playerModel.getCurrentItem();
			// A match means the tap controls the playback already under way instead of queuing the
			// track again.
			if (currentItem != null && currentItem.matches(track)) {
				// Buffering counts as playing, so a tap while the track is still loading pauses it
				// too; every other state resumes.
				if (playerModel.getState().isPlaying() || playerModel.getState().isBuffering()) {
					launcher.pause();
				} else {
					launcher.resume();
				}
				return;
			}

			// Analytics receives a null release title when the row has no release.
			SDIAnalyticsUtil.previewOne(release != null ? release.getTitle() : null, track.getArtistName(), track.getTitle());
			launcher.queueItem((SDIPlayableItem) track, new SDIPlayerServiceUtil.QueueParams(0, true, true));
			// Set after queuing and only when a release is known; with a null release the player
			// model keeps whatever current release it already had.
			if (release != null) {
				playerModel.new Writer().setCurrentRelease(release);
			}
		}
	}
}

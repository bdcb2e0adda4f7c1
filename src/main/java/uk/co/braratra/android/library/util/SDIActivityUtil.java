/*
 * Shared set-up for the app's screens: static helpers that an activity calls from its own
 * lifecycle and menu callbacks. setupActivity belongs before the content is made, the two find
 * methods look up the sliding panel's player fragments by their layout ids, and the three menu
 * helpers follow the options menu's create, prepare and select steps. Together they add the shared
 * items, show the play queue item only while the application model's queue has items, and open the
 * queue screen when that item is picked.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;

/**
 * What every screen of the app's frame shares: its set-up, the player fragments of its sliding
 * panel, and the menu items every screen carries (the cast button and the play queue).
 */
public final class SDIActivityUtil {

	private SDIActivityUtil() {
	}

	/**
	 * Sets the screen up before its content is made: the volume keys control the music.
	 */
	public static void setupActivity(@NonNull Activity activity) {
		// Without this the volume keys adjust whatever stream the system chooses, often the ringer
		// when nothing is playing at that moment.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * @return the full player of the screen's sliding panel, or null where the screen has none
	 */
	@Nullable
	public static SDIMusicPlayerFragment findMusicPlayerFragment(@NonNull FragmentActivity activity) {
		final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.music_player_fragment);
		// The instanceof test gives null both when no fragment has that id and when a fragment of
		// another type holds it, so callers need only one null check.
		return fragment instanceof SDIMusicPlayerFragment ? (SDIMusicPlayerFragment) fragment : null;
	}

	/**
	 * @return the player bar of the screen's sliding panel, or null where the screen has none
	 */
	@Nullable
	public static SDIPlayerBarFragment findPlayerBarFragment(@NonNull FragmentActivity activity) {
		final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.player_bar_fragment);
		return fragment instanceof SDIPlayerBarFragment ? (SDIPlayerBarFragment) fragment : null;
	}

	/**
	 * Adds the items every screen carries, once: the cast button and the play queue.
	 */
	public static void createOptionsMenu(@NonNull SDIApplicationModel model, @NonNull Activity activity, @NonNull Menu menu) {
		// Checking both ids stops a second inflation when the same menu passes through here twice;
		// if either item is already present nothing is added.
		if (menu.findItem(R.id.media_route_menu_item) == null && menu.findItem(R.id.play_queue_menu_item) == null) {
			activity.getMenuInflater().inflate(R.menu.sdi_activity_base, menu);
		}
	}

	/**
	 * The play queue item shows while the play queue holds something.
	 */
	public static void prepareOptionsMenu(@NonNull Activity activity, @NonNull Menu menu) {
		final MenuItem playQueueItem = menu.findItem(R.id.play_queue_menu_item);
		if (playQueueItem != null) {
			final SDIApplicationModel model = SDIApplication.getApplicationModel();
			// A null application model hides the item rather than failing.
			playQueueItem.setVisible(model != null && model.getPlayQueue().hasPlayQueueItems());
		}
	}

	/**
	 * Handles the items every screen carries.
	 *
	 * @return whether the item was one of them
	 */
	public static boolean handleOptionsItem(@NonNull Activity activity, @NonNull SDIApplicationModel model, @NonNull MenuItem item) {
		// Any other id, the cast button's included, returns false so the caller can pass it on.
		if (item.getItemId() == R.id.play_queue_menu_item) {
			activity.startActivity(new Intent(activity, SDIMusicPlayQueueActivity.class));
			return true;
		}
		return false;
	}
}

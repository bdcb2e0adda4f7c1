/*
 * Opens a release of the user's music and hosts the release details fragment, titled with the
 * release's title. Two start overloads fill the intent: one from the music lists with artist data
 * and an optional details bundle, and one from search with the release's store id. The fragment
 * calls back to expand the player panel and to confirm a track delete in a dialog.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIDeleteMusicDialogFragment;

/**
 * The release details of the user's music: the release's tracks ({@link SDIMusicReleaseDetailsFragment})
 * under its cover, with play, download, delete, add to playlist and share.
 */
public class SDIMusicReleaseDetailsActivity extends SDIBaseActivity implements SDIMusicReleaseDetailsFragment.FragmentListener, SDISnackable {

	/**
	 * EXTRA_ARTIST_ID, EXTRA_ARTIST_NAME and EXTRA_IMAGE use the same key strings as the artist
	 * details screen's extras.
	 */
	private static final String EXTRA_RELEASE_ID = "extra_release_id";
	private static final String EXTRA_SDI_ID = "sdiid";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_ARTIST_ID = "sdiartist";
	private static final String EXTRA_ARTIST_NAME = "name";
	private static final String EXTRA_IMAGE = "image";
	private static final String FRAGMENT_TAG = "music_release_details";

	/**
	 * Opens the details of the release (database id) of the user's music.
	 *
	 * @param details more of the release, as {@code SDIRelease.getDetailsFromCursor} gives them
	 *                (e.g. "hasmultipleartistsflag"); may be null
	 */
	public static void start(Context context, long releaseId, String title, long artistId, String artistName, Bundle details, String image) {
		final Intent intent = new Intent(context, SDIMusicReleaseDetailsActivity.class);
		if (details != null) {
			// Put in first, so the extras set below overwrite any key of the same name in details.
			intent.putExtras(details);
		}
		intent.putExtra(EXTRA_RELEASE_ID, releaseId);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_ARTIST_ID, artistId);
		intent.putExtra(EXTRA_ARTIST_NAME, artistName);
		intent.putExtra(EXTRA_IMAGE, image);
		context.startActivity(intent);
	}

	/**
	 * Opens the details of the release (database id), found by a search: its store id and its
	 * label's.
	 */
	public static void start(Context context, long releaseId, String sdiId, long labelId, String title, String labelName, String image) {
		final Intent intent = new Intent(context, SDIMusicReleaseDetailsActivity.class);
		intent.putExtra(EXTRA_RELEASE_ID, releaseId);
		intent.putExtra(EXTRA_SDI_ID, sdiId);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_IMAGE, image);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_music_release_details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String title = getIntent().getStringExtra(EXTRA_TITLE);
		// A missing title shows as an empty one.
		setTitle(title != null ? title : "");
		// The tag check keeps a recreated activity from adding a second fragment.
		if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new SDIMusicReleaseDetailsFragment(), FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public void showPlayer() {
		// Shows the player by expanding the inherited panel rather than starting the player
		// activity.
		expandPanel();
	}

	@Override
	public void onTracksDeleteRequested(long[] trackIds) {
		// The ids go to the dialog as tracks. It is cancelable, so back or an outside tap
		// dismisses it, and it is shown under the DELETE_MUSIC_DIALOG tag.
		final SDIDeleteMusicDialogFragment dialog = SDIDeleteMusicDialogFragment.newInstance(SDIDeleteMusicDialogFragment.TYPE_TRACKS, trackIds, null);
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "DELETE_MUSIC_DIALOG");
	}

	@Override
	public View getSnackbarView() {
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}
}

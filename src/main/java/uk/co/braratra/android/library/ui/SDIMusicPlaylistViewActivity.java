/*
 * Opens a playlist from its id, name and an optional analytics screen name carried as extras, and
 * hosts the playlist fragment that reads them. It reports the screen to analytics each time it
 * starts and opens the player when the fragment delegates a track action. Up navigation simply
 * finishes.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistFragment;

/**
 * A playlist's screen: hosts {@link SDIMusicPlaylistFragment}, which reads the playlist's id and
 * name from this activity's intent. A tap on the track that plays already opens the player.
 */
public class SDIMusicPlaylistViewActivity extends SDIBaseActivity implements SDIMusicPlaylistFragment.FragmentListener, SDISnackable {

	public static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_NAME = "EXTRA_PLAYLIST_NAME";
	public static final String EXTRA_SCREEN_NAME = "EXTRA_SCREEN_NAME";

	/** The intent that opens the playlist; the screen name is what analytics calls the screen. */
	public static Intent createIntent(@NonNull Context context, @NonNull SDIPlaylist playlist, @Nullable String screenName) {
		final Intent intent = new Intent(context, SDIMusicPlaylistViewActivity.class);
		// Only the playlist's id and name are carried, not the playlist object itself.
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
		intent.putExtra(EXTRA_PLAYLIST_NAME, playlist.getName());
		// A null screen name is stored as null, which turns off analytics for this screen in
		// onStart.
		intent.putExtra(EXTRA_SCREEN_NAME, screenName);
		return intent;
	}

	/** Opens the playlist. */
	public static void start(@NonNull Context context, @NonNull SDIPlaylist playlist, @Nullable String screenName) {
		context.startActivity(createIntent(context, playlist, screenName));
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_music_playlist_view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String tag = SDIMusicPlaylistFragment.class.getName();
		// Added once; after a recreation the manager restores the fragment under the same tag.
		if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.playlist_fragment_container, new SDIMusicPlaylistFragment(), tag)
					.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen from another one tracks it again.
		final String screenName = getIntent().getStringExtra(EXTRA_SCREEN_NAME);
		// Nothing is tracked without a screen name or while the application has no analytics
		// tracker.
		if (screenName != null && SDIApplication.getAnalyticsTracker() != null) {
			SDIApplication.getAnalyticsTracker().trackScreen(screenName);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen instead of building a parent, which returns to whatever
			// screen opened it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelegatedTrackAction() {
		// Opens the player from this screen with no fragment, passing the application's model.
		SDIMusicPlayerActivity.start(this, null, SDIApplication.getApplicationModel());
	}

	@Override
	public View getSnackbarView() {
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}
}

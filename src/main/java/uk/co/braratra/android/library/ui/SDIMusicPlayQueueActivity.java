/*
 * Hosts the play queue fragment, shows the queue's menu, closes itself when the playing item is
 * tapped, and gives the whole content view to snackbars.
 */
package uk.co.braratra.android.library.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment;

/**
 * The play queue screen: hosts {@link SDIMusicPlayQueueFragment}. Tapping the item that plays
 * already goes back to the player.
 */
public class SDIMusicPlayQueueActivity extends SDIBaseActivity implements SDIMusicPlayQueueFragment.FragmentListener, SDISnackable {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_music_play_queue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String tag = SDIMusicPlayQueueFragment.class.getName();
		// Added only when the tag finds nothing, so a recreation keeps the restored fragment
		// instead of adding a second.
		if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.play_queue_fragment_container, new SDIMusicPlayQueueFragment(), tag)
					.commit();
		}
	}

	/** The queue's options; the fragment shows "add to playlist" only when it applies. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_play_queue, menu);
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public void onCurrentItemClicked() {
		// Finishing goes back to the screen under this one.
		finish();
	}

	@Override
	public View getSnackbarView() {
		// Snackbars attach to android.R.id.content, the activity's whole content area.
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}
}

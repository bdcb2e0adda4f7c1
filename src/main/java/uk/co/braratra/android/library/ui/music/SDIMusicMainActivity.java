/*
 * A host activity: it shows the user's-music container fragment under one tag and adds it only on
 * a fresh create. Its menu opens a sort dialog whose choice comes back through onSortMethodChosen
 * and is stored on the injected application model. When editing finishes the menu is rebuilt, and
 * snackbars are shown against the window's content view.
 */
package uk.co.braratra.android.library.ui.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import javax.inject.Inject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment;
import uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment;

/**
 * The music screen: the user's own music (artists, releases, tracks and playlists pages of
 * {@link SDIYourMusicContainerFragment}), opened when the shop can't be navigated to and after a
 * sign-in; its menu sorts the lists.
 */
public class SDIMusicMainActivity extends SDIBaseActivity
		implements SDIYourMusicContainerFragment.FragmentListener, SDISortSelectionDialogFragment.FragmentListener, SDISnackable {

	/**
	 * The tag is used to find the container again after recreation, so it must not be shared with
	 * any other fragment in this activity.
	 */
	private static final String FRAGMENT_TAG = "your_music";

	@Inject SDIApplicationModel mModel;

	public static void start(final Context context) {
		context.startActivity(new Intent(context, SDIMusicMainActivity.class));
	}

	public static void launch(final Context context) {
		start(context);
	}

	/** Starts the screen with the extras of {@code extras}. */
	public static void startWithExtras(final Context context, final Intent extras) {
		// Copies every extra of the given intent onto a fresh intent for this activity; the given
		// intent's component and action are not used.
		context.startActivity(new Intent(context, SDIMusicMainActivity.class).putExtras(extras));
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_music_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sdi_label_your_music);
		// After a configuration change the fragment manager restores the fragment under this tag,
		// so adding it again would stack a second copy.
		if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, SDIYourMusicContainerFragment.newInstance(), FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.music_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuSort) {
			// The dialog reports back through this activity's
			// SDISortSelectionDialogFragment.FragmentListener implementation.
			SDISortSelectionDialogFragment.newInstance().show(getFragmentManager(), SDISortSelectionDialogFragment.FRAGMENT_TAG);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSortMethodChosen(final int sortMethod) {
		// The chosen sort is stored on the shared model rather than passed to any fragment
		// directly.
		mModel.getYourMusicModel().setSortType(sortMethod);
	}

	@Override
	public void onFinishEditing() {
		// The options menu is rebuilt when editing ends, so items that depend on the editing state
		// are recreated.
		supportInvalidateOptionsMenu();
	}

	@Override
	public View getSnackbarView() {
		// The content root is returned so snackbars attach inside the activity's own content area.
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}
}

/*
 * Opens and hosts the full-screen player. createIntent builds the one intent that both start and
 * launch use, and onCreate adds the player fragment once, under its class name. Snackbars attach
 * to the activity's content view.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;

/**
 * The full-screen player: hosts {@link SDIMusicPlayerFragment} (under its class name as tag, which
 * the add-to dialog reads to know it was opened from the player).
 */
public class SDIMusicPlayerActivity extends SDIBaseActivity implements SDISnackable {

	/**
	 * The intent that opens the player. From a context that is not an activity (the application,
	 * a widget) the player starts in a new task.
	 */
	public static Intent createIntent(final Context context, final SDIApplicationModel model) {
		final Intent intent = new Intent(context, SDIMusicPlayerActivity.class);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, because there is no caller's task to start it in; an application
		// context or a widget's would otherwise fail.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/** Opens the player from a screen. */
	public static void start(final Activity activity, final Fragment fragment, final SDIApplicationModel model) {
		// An activity always gets a plain intent, so the player joins the caller's task.
		activity.startActivity(createIntent(activity, model));
	}

	/** Opens the player from any context. */
	public static void launch(final Context context, final SDIApplicationModel model) {
		// Works from any context; the application or a service gets the new-task flag from
		// createIntent.
		context.startActivity(createIntent(context, model));
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_music_player;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the retained player fragment comes back by itself after a configuration change
		final String tag = SDIMusicPlayerFragment.class.getName();
		if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.player_fragment_container, new SDIMusicPlayerFragment(), tag)
					.commit();
		}
	}

	/** The player is shown in full here: nothing to collapse once it is ready. */
	@Override
	public void onFragmentReady() {
	}

	@Override
	public View getSnackbarView() {
		// Same content-view anchor as the other hosting screens.
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}
}

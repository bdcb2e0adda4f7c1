package uk.co.braratra.android.library.ui.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The music screen: the user's own music, opened when the shop can't be navigated to and after a
 * sign-in. Its lists are the UI part's; this is the screen the shop's activities start.
 */
public class SDIMusicMainActivity extends Activity {

	public static void start(final Context context) {
		context.startActivity(new Intent(context, SDIMusicMainActivity.class));
	}

	public static void launch(final Context context) {
		start(context);
	}

	/** Starts the screen with the extras of {@code extras}. */
	public static void startWithExtras(final Context context, final Intent extras) {
		context.startActivity(new Intent(context, SDIMusicMainActivity.class).putExtras(extras));
	}
}

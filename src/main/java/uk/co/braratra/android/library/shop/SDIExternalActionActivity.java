/*
 * Every pass through onCreate acts on the intent and then finishes, so the activity shows no
 * screen of its own. Ids travel between passes as long extras written by putInto, and fromIntent
 * reads them back whether they are numbers or text.
 */
package uk.co.braratra.android.library.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.Serializable;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueSdiIdForPlayAsyncTask;

/**
 * Takes an outside "play this store id" intent (a track's or a release's store id, as extras
 * {@link #EXTRA_SDI_TRACK_ID} / {@link #EXTRA_SDI_RELEASE_ID}) and plays it from the device's
 * music through {@link SDIQueueSdiIdForPlayAsyncTask}, which opens the player. When the device
 * doesn't hold it, the task starts this screen again as the fallback, which opens the release in
 * the store (a track alone can't be shown there: the user is told it isn't on the device).
 */
public class SDIExternalActionActivity extends Activity {

	public static final String EXTRA_SDI_TRACK_ID = "sdi_track_id";
	public static final String EXTRA_SDI_RELEASE_ID = "sdi_release_id";
	/**
	 * Marks the second pass; when it is absent the pass is the first, since getBooleanExtra
	 * defaults to false.
	 */
	private static final String EXTRA_FALLBACK = "fallback";

	/** What the outside intent asks for: a track or a release, by store id (null when not given). */
	public static class IntentExtras implements Serializable {

		private static final long serialVersionUID = 1L;

		public Long sdiTrackId;
		public Long sdiReleaseId;

		public IntentExtras() {
		}

		public IntentExtras(Long sdiTrackId, Long sdiReleaseId) {
			this.sdiTrackId = sdiTrackId;
			this.sdiReleaseId = sdiReleaseId;
		}

		/** Reads the ids from an intent's extras (as numbers or text). */
		public static IntentExtras fromIntent(Intent intent) {
			return new IntentExtras(readId(intent, EXTRA_SDI_TRACK_ID), readId(intent, EXTRA_SDI_RELEASE_ID));
		}

		private static Long readId(Intent intent, String name) {
			// Reads the raw extra so that any numeric type or a string works; a missing bundle or
			// key gives null.
			final Object value = intent.getExtras() != null ? intent.getExtras().get(name) : null;
			if (value instanceof Number) {
				// Any Number is narrowed to long, so an Integer 42 and a Long 42 read the same,
				// and a Double 4.9 becomes 4.
				return ((Number) value).longValue();
			}
			if (value instanceof String) {
				try {
					// Text such as "123" parses to 123; text such as "12a" gives null rather than
					// an exception.
					return Long.parseLong((String) value);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		void putInto(Intent intent) {
			// Only set ids are written, so a null id stays absent and reads back as null in the
			// next pass.
			if (sdiTrackId != null) {
				intent.putExtra(EXTRA_SDI_TRACK_ID, sdiTrackId.longValue());
			}
			if (sdiReleaseId != null) {
				intent.putExtra(EXTRA_SDI_RELEASE_ID, sdiReleaseId.longValue());
			}
		}
	}

	/**
	 * Starts the screen for these ids; with fallback, the device couldn't play them and the store
	 * is shown instead.
	 */
	public static void start(Context context, IntentExtras intentExtras, boolean fallback) {
		final Intent intent = new Intent(context, SDIExternalActionActivity.class);
		intentExtras.putInto(intent);
		intent.putExtra(EXTRA_FALLBACK, fallback);
		// A context that is not an activity, such as the application or a service, needs
		// FLAG_ACTIVITY_NEW_TASK to start an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentExtras intentExtras = IntentExtras.fromIntent(getIntent());
		// Zero and negative ids count as absent.
		final boolean hasTrack = intentExtras.sdiTrackId != null && intentExtras.sdiTrackId > 0;
		final boolean hasRelease = intentExtras.sdiReleaseId != null && intentExtras.sdiReleaseId > 0;

		if (!getIntent().getBooleanExtra(EXTRA_FALLBACK, false)) {
			if (hasTrack || hasRelease) {
				new SDIQueueSdiIdForPlayAsyncTask(this, intentExtras).execute();
			}
		} else if (hasRelease) {
			SDIScreenSizeHelper.openRelease(this, intentExtras.sdiReleaseId);
		} else {
			Toast.makeText(this, R.string.external_action_not_on_device, Toast.LENGTH_SHORT).show();
		}
		// Every branch ends here, including right after the async task starts, so the task runs
		// after this activity has finished.
		finish();
	}
}

/*
 * Drives SDIAutoUpgradeDialogActivity from its static start through to the user's answer. start
 * records an intent; the helper builds the activity from that intent, finds the AlertDialog it
 * shows and clicks a button. The test then reads the auto-upgrade setting from the download model.
 * The positive button must turn the setting on, the negative one must turn it off, and either must
 * finish the activity.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.stubserver.StubStoreServer;

/** The auto-upgrade question, opened through its own start (nothing in the app calls it yet). */
@RunWith(RobolectricTestRunner.class)
public class SDIAutoUpgradeDialogActivityTest {

	private static StubStoreServer sStore;

	@BeforeClass
	public static void startStore() throws Exception {
		sStore = SDIAppRunner.startStore();
	}

	@AfterClass
	public static void stopStore() {
		SDIAppRunner.stopStore(sStore);
	}

	@After
	public void stopServices() {
		SDIAppRunner.stopServices();
	}

	/** Asks the question and taps the button given; the activity's answer is then stored. */
	private static SDIAutoUpgradeDialogActivity answer(final int button) {
		SDIAutoUpgradeDialogActivity.start(SDIAppRunner.app());
		// Under Robolectric, start only records the launch; nextStarted fetches that intent so the
		// activity gets exactly the extras start put in it.
		final Intent intent = SDIAppRunner.nextStarted(SDIAutoUpgradeDialogActivity.class).intent;
		final SDIAutoUpgradeDialogActivity activity = Robolectric.buildActivity(SDIAutoUpgradeDialogActivity.class, intent).setup().get();
		// Idling the main looper lets the dialog appear even if the activity posts it rather than
		// showing it during setup.
		shadowOf(Looper.getMainLooper()).idle();
		// The title check makes sure the latest dialog is this question and not some other dialog.
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.sdi_auto_upgrade_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Runs whatever the click posted, so the setting is stored and finish is called before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void okTurnsAutoUpgradeOnAndNotNowTurnsItOff() throws Exception {
		final SDIDownloadModel downloads = SDIApplication.getApplicationModel().getDownloadModel();
		// The setting starts off, so the first answer's effect can be seen.
		assertFalse(downloads.isAutoUpgradeCacheEnabled());

		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).isFinishing());
		assertTrue(downloads.isAutoUpgradeCacheEnabled());

		// A second launch in the same test: the negative answer must now turn off a setting that
		// is on.
		assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).isFinishing());
		assertFalse(downloads.isAutoUpgradeCacheEnabled());
	}
}

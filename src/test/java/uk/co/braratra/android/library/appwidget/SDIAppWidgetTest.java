/*
 * Checks the home screen widget against a preview that is really playing. The store is shared by
 * the class and services are stopped after each test. A shadow adds the provider-wide widget
 * update the widget relies on. The test creates one widget, queues a preview, waits for playback,
 * then reads the rendered views and clicks the play/pause button.
 */
package uk.co.braratra.android.library.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIAppRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.stubserver.StubStoreServer;

/** The home screen widget: it shows the playing track and its play/pause button controls the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SDIAppWidgetTest.ShadowAppWidgetManagerByProvider.class)
public class SDIAppWidgetTest {

	/** Robolectric's widget manager lacks the update of a provider's every widget, which the widget uses. */
	@Implements(AppWidgetManager.class)
	public static class ShadowAppWidgetManagerByProvider extends ShadowAppWidgetManager {
		/**
		 * Turns an update addressed to a provider into an update of each widget id registered for
		 * it. Views the widget sends by component name therefore reach the widget the test
		 * created.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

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

	@Test
	public void showsThePlayingTrackAndItsPlayPauseButtonPausesThePlayer() throws Exception {
		Robolectric.buildActivity(SDIShopLaunchActivity.class).setup();
		final AppWidgetManager widgets = AppWidgetManager.getInstance(SDIAppRunner.app());
		// Registers one widget of this provider with the given layout; its id is used later to
		// read the rendered view.
		final int widgetId = shadowOf(widgets).createWidget(SDIAppWidget.class, R.layout.cenc_app_widget);
		// A duration of 60000 keeps the preview playing while the widget is read and clicked.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		SDIApplication.getPlayerServiceLauncher().queueItem(new SDIPreviewPlayableItem(50011, "Moorings", "Harbour Lights", "Tidewater", null),
				new SDIPlayerServiceUtil.QueueParams(0, true, true));
		final SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
		assertTrue(SDIAppRunner.runUntil(() -> player.getPlayerState().isPlaying(), 20000));
		// The widget is redrawn from the player state, so 500 more lets it be drawn before its
		// views are read.
		SDIAppRunner.run(500);
		final View widget = shadowOf(widgets).getViewFor(widgetId);
		assertEquals("Moorings", ((TextView) widget.findViewById(R.id.track_title_text_view)).getText().toString());
		assertEquals("Harbour Lights", ((TextView) widget.findViewById(R.id.artist_name_text_view)).getText().toString());

		// The click goes through the widget's own button; playback stopping shows the click
		// reached the player.
		widget.findViewById(R.id.toggle_play_pause_button).performClick();
		assertTrue(SDIAppRunner.runUntil(() -> !player.getPlayerState().isPlaying(), 20000));
		assertFalse(player.getPlayerState().isPlaying());
	}
}

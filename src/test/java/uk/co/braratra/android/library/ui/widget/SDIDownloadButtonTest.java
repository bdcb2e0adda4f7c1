/*
 * Checks how the download button picks its state from a track's cache state and whether the track
 * is queued, and that a click reaches the registered listener, which may change the state and with
 * it the spoken label. The first test only calls the static mapping. The second builds a real
 * view, so it needs the application context that Robolectric provides.
 */
package uk.co.braratra.android.library.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.braratra.android.library.eo.SDITrack;

@RunWith(RobolectricTestRunner.class)
public class SDIDownloadButtonTest {

    @Test
    public void aTrackShowsDownloadedWhenCachedElseQueuedWhileInTheQueue() {
        // A finished cache wins whether or not the track is queued: COMPLETE with false and CACHED
        // with true both give DOWNLOADED.
        assertEquals(SDIDownloadButton.State.DOWNLOADED, SDIDownloadButton.State.fromCacheState(SDITrack.CacheState.COMPLETE, false));
        assertEquals(SDIDownloadButton.State.DOWNLOADED, SDIDownloadButton.State.fromCacheState(SDITrack.CacheState.CACHED, true));
        assertEquals(SDIDownloadButton.State.QUEUED, SDIDownloadButton.State.fromCacheState(SDITrack.CacheState.PARTIAL, true));
        // A null cache state is accepted; with the queued flag set it still maps to QUEUED.
        assertEquals(SDIDownloadButton.State.QUEUED, SDIDownloadButton.State.fromCacheState(null, true));
        assertEquals(SDIDownloadButton.State.NOT_DOWNLOADED, SDIDownloadButton.State.fromCacheState(SDITrack.CacheState.NOT_CACHED, false));
        // PARTIAL on its own is not enough: without the queued flag it falls back to
        // NOT_DOWNLOADED.
        assertEquals(SDIDownloadButton.State.NOT_DOWNLOADED, SDIDownloadButton.State.fromCacheState(SDITrack.CacheState.PARTIAL, false));
    }

    @Test
    public void theButtonShowsItsStateAndReportsAClick() {
        final Context context = RuntimeEnvironment.getApplication();
        final SDIDownloadButton button = new SDIDownloadButton(context);
        assertEquals("Download", button.getContentDescription().toString());

        final AtomicReference<SDIDownloadButton> clicked = new AtomicReference<>();
        button.setTrackId(50011L);
        button.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
            @Override
            public void onDownloadButtonClicked(SDIDownloadButton clickedButton) {
                clicked.set(clickedButton);
                clickedButton.setState(SDIDownloadButton.State.QUEUED);
            }
        });
        // The asserts right after rely on the listener having run, and set the state, within
        // performClick.
        button.performClick();

        assertSame(button, clicked.get());
        assertEquals(50011L, button.getTrackId());
        assertEquals(SDIDownloadButton.State.QUEUED, button.getState());
        // The content description follows setState, going from Download to the queued text.
        assertEquals("Queued for download", button.getContentDescription().toString());
    }
}

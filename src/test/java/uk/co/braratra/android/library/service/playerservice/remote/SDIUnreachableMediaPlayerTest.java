/*
 * Builds a SDICaskeidMediaPlayer with no reachable device behind it and checks how it fails.
 * prepare throws a UserMessageException with a non-empty message for the user, and play returns
 * false. The player then reports onTerminate for itself through the listener's looper. That looper
 * is the main looper, so the termination is only seen once that looper is idled. After
 * release(false), the same refused prepare must no longer post a termination.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.braratra.android.library.service.playerservice.remote.caskeid.SDICaskeidMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SDIUnreachableMediaPlayerTest {

    @Test
    public void aPlayerWhoseDeviceCannotBeReachedRefusesTracksAndEndsItself() {
        // Collects every player passed to onTerminate; more than one report passes, but each must
        // be this player.
        final List<SDIRemoteMediaPlayer> terminated = new ArrayList<>();
        final SDIRemoteMediaPlayer.MediaPlayerListener<String, String> listener = new SDIRemoteMediaPlayer.MediaPlayerListener<String, String>() {
            @NonNull @Override public Looper getLooper() { return Looper.getMainLooper(); }
            // Returning null is enough because no track ever completes here.
            @Override public SDIRemoteMediaPlayer.OnCompletionResult<String, String> onCompletion(@NonNull SDIRemoteMediaPlayer.OnCompletionState state) { return null; }
            @Override public void onTerminate(@NonNull SDIRemoteMediaPlayer player) { terminated.add(player); }
            @Override public void onBufferingUpdate(boolean currentQueueItem, int percent) { }
            @Override public void onPlaybackError(boolean currentQueueItem, int readyState, int preparingState, boolean showError) { }
            @Override public void onStateChanged(boolean currentQueueItem, SDIRemoteMediaPlayer.State oldState, SDIRemoteMediaPlayer.State newState) { }
            @Override public void onPlayerError(@Nullable IOException error) { }
        };

        final SDICaskeidMediaPlayer<String, String> player = new SDICaskeidMediaPlayer<>(RuntimeEnvironment.getApplication(), listener);
        try {
            // The refusal must come as UserMessageException; any other IOException fails the test
            // with its text.
            player.prepare("track", "data", 0, true);
            fail();
        } catch (SDIRemoteMediaPlayer.UserMessageException e) {
            assertFalse(e.getUserMessage().isEmpty());
        } catch (IOException e) {
            fail(e.toString());
        }
        assertFalse(player.play());

        // Runs what the player posted to the main looper, which is where onTerminate is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terminated.isEmpty());
        for (SDIRemoteMediaPlayer ended : terminated) {
            assertSame(player, ended);
        }

        // a released player no longer ends itself
        terminated.clear();
        player.release(false);
        try {
            // Here any IOException passes, and so does no exception at all; only the absence of
            // onTerminate is checked.
            player.prepare("track", "data", 0, true);
        } catch (IOException expected) {
            // refused as before
        }
        // Idled again so that any termination posted after release would have run before the list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terminated.isEmpty());
    }
}

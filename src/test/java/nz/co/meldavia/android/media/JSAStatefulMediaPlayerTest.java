/*
 * Checks the state-tracking MediaPlayer wrapper under Robolectric's ShadowMediaPlayer. setUp
 * registers a fake track so that setDataSource and prepare succeed, and it records each state
 * change as "previous>next". Each test drives the player through lifecycle calls, runs the main
 * looper's queued work, and then compares the recorded transitions or the current state.
 */
package nz.co.meldavia.android.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JSAStatefulMediaPlayerTest {

    private static final String TRACK = "/music/track.mp3";

    private JSAStatefulMediaPlayer player;
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0 for this path;
        // without it the shadow has no media to load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = new JSAStatefulMediaPlayer();
        player.setOnStateChangeListener(new JSAStatefulMediaPlayer.OnStateChangeListener() {
            @Override
            public void onStateChanged(JSAStatefulMediaPlayer p, JSAStatefulMediaPlayer.State previous, JSAStatefulMediaPlayer.State next) {
                changes.add(previous + ">" + next);
            }
        });
    }

    @Test
    public void aTrackGoesThroughTheStatesAndTheListenerHearsEachChangeOnce() throws Exception {
        player.setDataSource(TRACK);
        player.prepare();
        player.start();
        player.pause();
        player.start();
        player.stop();
        player.reset();
        player.release();
        // Runs anything queued on the main looper before the recorded changes are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Every call gives exactly one entry: reset from STOPPED goes back to IDLE, and release
        // from IDLE ends in END.
        assertEquals(Arrays.asList("IDLE>INITIALIZED", "INITIALIZED>PREPARED", "PREPARED>STARTED", "STARTED>PAUSED",
                "PAUSED>STARTED", "STARTED>STOPPED", "STOPPED>IDLE", "IDLE>END"), changes);
    }

    @Test
    public void callsNotValidInTheStateAreIgnoredInsteadOfThrowing() throws Exception {
        // start, pause and seekTo are not valid in IDLE, so they are expected to do nothing, with
        // no exception, no state change and position 0.
        player.start();
        player.pause();
        player.seekTo(10);
        assertEquals(JSAStatefulMediaPlayer.State.IDLE, player.getState());
        assertEquals(0, player.getCurrentPosition());

        player.setDataSource(TRACK);
        // A second setDataSource while INITIALIZED is ignored, and so is stop before prepare, so
        // only one change is recorded.
        player.setDataSource(TRACK);
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JSAStatefulMediaPlayer.State.INITIALIZED, player.getState());
        assertEquals(Arrays.asList("IDLE>INITIALIZED"), changes);
    }

    @Test
    public void anErrorLeadsToTheErrorStateUntilResetAndCompletionWithoutLoopingEndsPlayback() throws Exception {
        // A one-element array lets the anonymous listener count the error calls.
        final int[] errors = {0};
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                errors[0]++;
                return true;
            }
        });
        player.setDataSource(TRACK);
        player.prepare();
        player.start();
        // The shadow reports an error as the platform would; the wrapper is expected to move to
        // ERROR and still pass the error on to the caller's listener.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(JSAStatefulMediaPlayer.State.ERROR, player.getState());
        assertEquals(1, errors[0]);
        // start is ignored in ERROR; only the reset below leaves that state.
        player.start();
        assertEquals(JSAStatefulMediaPlayer.State.ERROR, player.getState());

        player.reset();
        player.setDataSource(TRACK);
        player.prepare();
        player.start();
        // With looping off, completion is expected to land in PLAYBACK_COMPLETED.
        shadowOf(player).invokeCompletionListener();
        assertEquals(JSAStatefulMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());

        player.release();
        // After release, an error neither leaves END nor reaches the caller's listener, so the
        // count stays at 1.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(JSAStatefulMediaPlayer.State.END, player.getState());
        assertEquals(1, errors[0]);
    }
}

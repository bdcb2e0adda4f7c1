/*
 * Feeds each audio-focus change code straight into SDIAudioFocusHelper.onAudioFocusChange and
 * records which AudioFocusable callback it becomes. Only AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK may
 * report canDuck as true; both other losses must report a plain loss.
 */
package uk.co.braratra.android.library.player;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDIAudioFocusHelperTest {

    @Test
    public void onlyATransientLossThatAllowsDuckingLetsThePlayerDuck() {
        final List<String> heard = new ArrayList<>();
        final SDIAudioFocusHelper helper = new SDIAudioFocusHelper(RuntimeEnvironment.getApplication(), new SDIAudioFocusHelper.AudioFocusable() {
            @Override
            public void onGainedAudioFocus() {
                heard.add("gained");
            }

            @Override
            public void onLostAudioFocus(boolean canDuck) {
                heard.add(canDuck ? "duck" : "lost");
            }
        });

        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // The list matches the calls one to one, so each change must give exactly one callback, in
        // the order the changes arrived.
        assertEquals(Arrays.asList("duck", "lost", "lost", "gained"), heard);
    }
}

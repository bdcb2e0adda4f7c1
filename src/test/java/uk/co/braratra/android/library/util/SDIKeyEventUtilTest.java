/*
 * Checks that the key event proxy offers each event to its callbacks in list order, stops at the
 * first one that returns true, and returns false when none does. Recorder counts every call and
 * answers with a fixed verdict, so the counts show which callbacks the proxy reached.
 */
package uk.co.braratra.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SDIKeyEventUtilTest {
    private static class Recorder implements KeyEvent.Callback {
        private final boolean handles;
        int calls;

        Recorder(boolean handles) {
            this.handles = handles;
        }

        private boolean record() {
            calls++;
            return handles;
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return record(); }
        @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) { return record(); }
        @Override public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) { return record(); }
        @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return record(); }
    }

    @Test
    public void dispatchStopsAtTheFirstCallbackThatHandlesTheKey() {
        // Order matters: declines is always asked, handles ends the chain, and last should never
        // be reached.
        Recorder declines = new Recorder(false), handles = new Recorder(true), last = new Recorder(true);
        List<KeyEvent.Callback> callbacks = new ArrayList<>(Arrays.asList(declines, handles, last));
        SDIKeyEventUtil.KeyEventCallbackProxy proxy = new SDIKeyEventUtil.KeyEventCallbackProxy(callbacks);

        assertTrue(proxy.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
        assertTrue(proxy.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
        // Both the down and the up event went to declines and then handles, never to last.
        assertEquals(2, declines.calls);
        assertEquals(2, handles.calls);
        assertEquals(0, last.calls);

        // the list is held by reference: with no handler left, nothing takes the key
        callbacks.remove(handles);
        callbacks.remove(last);
        // Only declines is left, so the long press is offered to it and refused.
        assertFalse(proxy.onKeyLongPress(KeyEvent.KEYCODE_MEDIA_NEXT, null));
        callbacks.clear();
        // An empty list also yields false rather than failing.
        assertFalse(proxy.onKeyMultiple(KeyEvent.KEYCODE_MEDIA_NEXT, 2, null));
    }
}

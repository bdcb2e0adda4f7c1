/*
 * Fans each key event out to an ordered list of key callbacks and stops at the first one that
 * handles it, so a single object can stand in for several callbacks. Callbacks earlier in the list
 * take priority over later ones.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.NonNull;
import android.view.KeyEvent;

import java.util.List;

public class SDIKeyEventUtil {
    public static class KeyEventCallbackProxy implements KeyEvent.Callback {
        private final List<KeyEvent.Callback> callbacks;

        /**
         * The list is stored as given and is not copied, so later changes to it change which
         * callbacks receive events. An empty list makes every method return false.
         */
        public KeyEventCallbackProxy(@NonNull List<KeyEvent.Callback> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The first callback that returns true ends the loop, and callbacks after it never see
            // the event. The other three methods follow the same rule.
            for (KeyEvent.Callback callback : callbacks) {
                if (callback.onKeyDown(keyCode, event)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            for (KeyEvent.Callback callback : callbacks) {
                if (callback.onKeyLongPress(keyCode, event)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
            for (KeyEvent.Callback callback : callbacks) {
                if (callback.onKeyMultiple(keyCode, repeatCount, event)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            for (KeyEvent.Callback callback : callbacks) {
                if (callback.onKeyUp(keyCode, event)) {
                    return true;
                }
            }

            return false;
        }
    }
}

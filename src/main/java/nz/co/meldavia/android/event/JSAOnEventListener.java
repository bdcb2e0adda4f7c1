/*
 * Declares the single callback through which listeners of one event type receive events.
 */
package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Receives events.
 */
public interface JSAOnEventListener<E extends JSAEvent> {
    void onEvent(E event);
}

/*
 * Declares the add and remove side of a listener container, with defaults that route the
 * one-argument add to the two-argument one and reject the rest.
 */
package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Something that listeners can be added to, to receive its events. An implementation overrides
 * at least {@link #addListener(JSAOnEventListener)} or
 * {@link #addEventListener(JSAOnEventListener, boolean)}.
 */
public interface JSAICompositeEventListener<E extends JSAEvent> {

    /**
     * Adds a listener that receives the events on the thread that dispatches them.
     *
     * @return true if the listener was added, false if it already was
     */
    default boolean addListener(JSAOnEventListener<E> listener) {
        // Needs no override when addEventListener is implemented; when it is not, this call ends
        // in the UnsupportedOperationException below.
        return addEventListener(listener, true);
    }

    /**
     * Adds a listener that receives the events on the thread that dispatches them when
     * {@code synchronous}, else later on the UI thread.
     *
     * @return true if the listener was added, false if it already was
     */
    default boolean addEventListener(JSAOnEventListener<E> listener, boolean synchronous) {
        throw new UnsupportedOperationException(getClass().getName() + " takes no listeners with a delivery mode");
    }

    /**
     * Removes the listener.
     *
     * @return true if the listener was removed, false if it was not there
     */
    default boolean removeListener(JSAOnEventListener<E> listener) {
        // An implementation that only adds listeners can keep this default, so a removal attempt
        // throws instead of returning false.
        throw new UnsupportedOperationException(getClass().getName() + " does not remove listeners");
    }
}

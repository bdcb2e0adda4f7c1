package nz.co.meldavia.android.event.events;

/**
 * Base of the events that {@link nz.co.meldavia.android.event.JSAOnEventListener}s receive.
 */
public abstract class JSAEvent {
}

/*
 * Implements the ticket master by holding the EventBus given at construction and handing it out
 * unchanged through its getter.
 */
package nz.co.meldavia.android.eventbus.ticket.callbacks;

import de.greenrobot.event.EventBus;
import nz.co.meldavia.android.ticket.JSATicketMaster;

/**
 * A {@link JSATicketMaster} whose results travel on an event bus.
 */
public class JSAEventBusTicketMaster implements JSATicketMaster {

    private final EventBus eventBus;

    public JSAEventBusTicketMaster(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}

package nz.co.meldavia.android.ticket;

/**
 * Hands out the tickets by which results of background work find their way back to whoever asked
 * for them.
 */
public interface JSATicketMaster {
}

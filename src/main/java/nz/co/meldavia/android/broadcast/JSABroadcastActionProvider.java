package nz.co.meldavia.android.broadcast;

import java.util.Set;

/**
 * Custom extension for classes that can provide lists of broadcast actions to handle.
 *
 */
@Deprecated
public interface JSABroadcastActionProvider {

    /**
     * Implementations may be queried each time a handler rebuilds its intent filter, so the
     * returned set should reflect the current actions.
     */
    Set<String> getActions();

}

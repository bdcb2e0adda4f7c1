package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's MediaRouteActionProvider (not served here). With no routes on
 * this machine it offers no route chooser: the menu item shows as a plain item.
 */
public class MediaRouteActionProvider extends ActionProvider {

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        // no route to choose from
    }

    /** Whether a route the selector matches is available, so the cast button shows: never here. */
    public boolean d() {
        return false;
    }

    @Override
    public View onCreateActionView() {
        // Null here, unlike mediarouter, which returns a MediaRouteButton.
        return null;
    }
}

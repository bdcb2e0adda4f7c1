/*
 * Reacts to media route changes by switching the player service's player through the launcher from
 * SDIApplication. Selecting a route passes its id along with a player type. Unselecting goes
 * through the launcher's conditional setter with two types.
 */
package uk.co.braratra.android.library.service.playerservice.remote;

import android.content.Context;
import android.support.v7.media.MediaRouter;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService.RemoteMediaPlayerType;

/**
 * Moves playback to a cast device when its route is selected, and back to the device's own
 * player when the route goes while casting.
 */
public class SDIMediaRouterCallback extends MediaRouter.Callback {

    public SDIMediaRouterCallback(Context appContext) {
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        SDIApplication.getPlayerServiceLauncher().setRemoteMediaPlayerType(RemoteMediaPlayerType.b, route.getId());
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        SDIApplication.getPlayerServiceLauncher().setRemoteMediaPlayerTypeConditional(RemoteMediaPlayerType.a, RemoteMediaPlayerType.b);
    }
}

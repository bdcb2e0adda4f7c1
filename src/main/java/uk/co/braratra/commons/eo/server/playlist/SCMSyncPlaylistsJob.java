/*
 * Deprecated subclass of SCMSyncUserPlaylistsJob that adds no members: it binds the same two type
 * parameters and only forwards the context to the superclass constructor.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;

import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

@Deprecated
@SuppressWarnings("JavaDoc")
public abstract class SCMSyncPlaylistsJob<LocalPlaylist extends SCMLocalPlaylist<LocalPlaylistTrack>, LocalPlaylistTrack extends SCMPlaylistTrack> extends SCMSyncUserPlaylistsJob<LocalPlaylist, LocalPlaylistTrack> {

    public SCMSyncPlaylistsJob(final Context context) {
        super(context);
    }
}

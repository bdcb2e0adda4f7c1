/*
 * Abstract base for jobs that synchronise remote user playlists into local ones. It is typed on
 * the local playlist and track classes and produces its empty Result through
 * JDHDaggerBackgroundJob. It holds an injected request queue, OAuth consumer, server endpoints and
 * a server playlist job launcher for that work.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;

import com.android.volley.RequestQueue;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;

import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Synchronise remote user playlists with local playlists.
 *
 * @param <LocalPlaylist>      type supported
 * @param <LocalPlaylistTrack> type supported
 */
@SuppressWarnings("JavaDoc")
public abstract class SCMSyncRemoteUserPlaylistsJob<LocalPlaylist extends SCMLocalPlaylist<LocalPlaylistTrack>, LocalPlaylistTrack extends SCMPlaylistTrack> extends JDHDaggerBackgroundJob<SCMSyncRemoteUserPlaylistsJob.Result> {

    /**
     * These injected fields are package-private, so only subclasses in this package can read them
     * directly.
     */
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerPlaylistJobLauncher mJobLauncher;

    public SCMSyncRemoteUserPlaylistsJob(final Context context) {
        super(context);
    }

    /**
     * The result of a sync.
     */
    public static class Result {
    }
}

/*
 * Syncs the signed-in user's playlists between the local database and the server by giving the
 * inherited sync job its local storage steps. runJob picks where the access token comes from.
 * syncPlaylists then marks a sync as running in the application model, resolves the user id,
 * prepares the local rows and hands off to the inherited performSync. The protected overrides
 * below each cast to SDIDataPlaylist and go through the playlist portal. Every local write first
 * makes sure a logged-in user id can be found, and each write that returns a playlist reads it
 * back so the caller gets what was stored; a portal failure becomes an IOException.
 */
package uk.co.braratra.android.library.eo.application.job.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.application.job.SDIUpdateLoggedInUserIdJob;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDISyncPlaylistsJob extends SCMSyncUserPlaylistsJob {

    /**
     * Set by injection; holds the sync-in-progress flag, the logged-in access token and the cached
     * user id this job reads, so it must be filled before syncPlaylists or any local write runs.
     */
    @Inject
    SDIApplicationModel mApplicationModel;

    @Inject
    SDIDbHelper mDbHelper;

    /**
     * Used only when no user id is cached, to fetch it from the server synchronously.
     */
    @Inject
    SDIApplicationJobLauncher mApplicationJobLauncher;

    /**
     * Every local read and write of playlists and their tracks goes through this portal; a false
     * or -1 result from it is turned into an IOException here.
     */
    @Inject
    SDIPlaylistPortal mPlaylistPortal;

    public SDISyncPlaylistsJob(Context context) {
        super(context);
    }

    /**
     * Returns the same Result as runJob, typed as Object.
     */
    public Object run(@Nullable Bundle inputBundle, @Nullable JSAStoppableProcess stoppableProcess) throws Exception {
        return runJob(inputBundle, stoppableProcess);
    }

    /**
     * Tracks are not loaded here; loadPlaylistWithTracks adds them for one playlist at a time, by
     * local id.
     */
    @Override
    @NonNull
    protected List<? extends SDIDataPlaylist> getLocalPlaylists(long userId) throws IOException {
        return mPlaylistPortal.getPlaylists();
    }

    @NonNull
    protected SDIDataPlaylist loadPlaylistWithTracks(@NonNull SDIDataPlaylist dataPlaylist) throws IOException {
        return new SDIDataPlaylist(dataPlaylist, mPlaylistPortal.getPlaylistTracks(dataPlaylist.getId()));
    }

    /**
     * Stores the server id on the local row, then returns a copy read back by local id.
     * loadLoggedInUserId runs first only as a check: with no cached id and a failed lookup it
     * throws before the database is touched, and its value is discarded.
     */
    @NonNull
    protected SDIDataPlaylist updateLocalExternalId(@NonNull SDIDataPlaylist playlist, @NonNull String externalId) throws IOException {
        loadLoggedInUserId();
        if (mPlaylistPortal.updatePlaylistExternalId(playlist.getId(), externalId)) {
            return mPlaylistPortal.getPlaylist(playlist.getId());
        } else {
            throw new IOException("error updating local playlist external id: " + playlist.getId());
        }
    }

    /**
     * Calls matchesPlaylistTracks with the server tracks; true leads to a fresh read of the
     * playlist, false to an IOException naming the local id.
     */
    @NonNull
    protected SDIDataPlaylist updateLocalTrackExternalIds(@NonNull SDIDataPlaylist playlist, @NonNull List<? extends SCMPlaylistTrack> tracks) throws IOException {
        loadLoggedInUserId();
        if (mPlaylistPortal.matchesPlaylistTracks(playlist.getId(), tracks)) {
            return mPlaylistPortal.getPlaylist(playlist.getId());
        } else {
            throw new IOException("error updating local playlist tracks external ids: " + playlist.getId());
        }
    }

    /**
     * Writes name, visibility and creation time in one portal call, then reads the row again so
     * the result reflects what was stored.
     */
    @NonNull
    protected SDIDataPlaylist updateLocalDetails(@NonNull SDIDataPlaylist playlist, @NonNull String name, @NonNull SCMPlaylist.PlaylistVisibility visibility, @NonNull Calendar createdDateTime) throws IOException {
        loadLoggedInUserId();
        if (mPlaylistPortal.updatePlaylist(playlist.getId(), name, visibility, createdDateTime)) {
            return mPlaylistPortal.getPlaylist(playlist.getId());
        } else {
            throw new IOException("error updating local playlist details: " + playlist.getId());
        }
    }

    /**
     * Replaces the playlist's whole track list with the given tracks, then reads the playlist
     * again.
     */
    @NonNull
    protected SDIDataPlaylist updateLocalTracks(@NonNull SDIDataPlaylist playlist, @NonNull List<? extends SCMPlaylistTrack> tracks) throws IOException {
        loadLoggedInUserId();
        if (mPlaylistPortal.replacePlaylistTracks(playlist.getId(), tracks)) {
            return mPlaylistPortal.getPlaylist(playlist.getId());
        } else {
            throw new IOException("error updating local playlist tracks: " + playlist.getId());
        }
    }

    /**
     * The portal returns the new local id, or -1 on failure; in that case the error names the
     * server's external id, since no local id exists yet.
     */
    @NonNull
    protected SDIDataPlaylist insertLocalPlaylist(@NonNull SCMServerPlaylist serverPlaylist, long userId) throws IOException {
        loadLoggedInUserId();
        long newLocalId = mPlaylistPortal.addPlaylist(serverPlaylist);
        if (newLocalId != -1) {
            return mPlaylistPortal.getPlaylist(newLocalId);
        } else {
            throw new IOException("error inserting local playlist: " + serverPlaylist.getExternalId());
        }
    }

    /**
     * Deletes by local id; a false return becomes an IOException, so a failed delete is never
     * reported as success.
     */
    protected void deleteLocalPlaylist(@NonNull SDIDataPlaylist dataPlaylist) throws IOException {
        loadLoggedInUserId();
        if (!mPlaylistPortal.deletePlaylist(dataPlaylist.getId())) {
            throw new IOException("error deleting local playlist: " + dataPlaylist.getId());
        }
    }

    /**
     * Takes the inherited path only when the bundle carries both the access token and its user id.
     * If either key is missing or the bundle is null, the token is rebuilt from the stored public
     * preferences and syncPlaylists runs instead; null preferences are reported as "user not
     * logged in".
     */
    @Override
    public SCMSyncUserPlaylistsJob.Result runJob(@Nullable Bundle inputBundle, @Nullable JSAStoppableProcess stoppableProcess) throws Exception {
        if (inputBundle != null && inputBundle.containsKey("extra_server_access_token") && inputBundle.containsKey("extra_server_access_token_user_id")) {
            return super.runJob(inputBundle, stoppableProcess);
        } else {
            JSATuple publicPreferences = SDIApplication.getApplicationModel().getPublicPreferences();
            if (publicPreferences == null) {
                throw new IOException("user not logged in");
            }
            SCMServerUtil.ServerAccessToken accessToken = new SCMServerUtil.ServerAccessToken(publicPreferences);
            return syncPlaylists(accessToken, stoppableProcess);
        }
    }

    public SCMSyncUserPlaylistsJob.Result syncPlaylists(SCMServerUtil.ServerAccessToken serverAccessToken, JSAStoppableProcess stoppableProcess) throws SignatureException, IOException, InterruptedException, ExecutionException {
        // Set before anything else so the model reports a sync in progress; the finally block
        // clears it on every exit, including the not-logged-in IOException.
        mApplicationModel.setPlaylistSyncInProgress(true);

        SCMSyncUserPlaylistsJob.Result result;
        try {

            // Checked after the flag is set, so a signed-out user still flips the in-progress flag
            // to true and back before the IOException.
            if (SDIShopHelper.isLoggedIn()) {

                // load logged in user id
                long loggedInUserId = loadLoggedInUserId();

                // prepare the local playlists of the logged in user
                String loggedInAccessToken = mApplicationModel.getLoggedInAccessToken();
                // Must run before performSync: readies the user's local playlists in the writable
                // database using the current access token and user id.
                SDIPlaylist.prepareForSync(mDbHelper.getWritableDatabase(), loggedInAccessToken, loggedInUserId);

                // sync playlists
                result = super.performSync(serverAccessToken, loggedInUserId, stoppableProcess);

                // notify on completion
                if (result != null && result.isSuccess()) {
                    // Sent only for a non-null, successful result; a failure or a null result
                    // sends no broadcast.
                    JSABroadcastSender.sendAction(getContext(), "playlists_sync_completed");
                }

            } else {
                throw new IOException("user not logged in");
            }

        } finally {
            mApplicationModel.setPlaylistSyncInProgress(false);
        }
        return result;
    }

    /**
     * Adapters for the inherited sync. Each casts the generic local playlist to SDIDataPlaylist,
     * which holds as long as the base class only passes back playlists produced by this class; any
     * other type throws ClassCastException.
     */
    @NonNull
    @Override
    protected SCMLocalPlaylist prepareForServerWithTracks(@NonNull SCMLocalPlaylist playlist, @NonNull List tracks) throws IOException {
        return updateLocalTracks((SDIDataPlaylist) playlist, tracks);
    }

    @Override
    protected void deleteLocal(@NonNull SCMLocalPlaylist playlist) throws IOException {
        deleteLocalPlaylist((SDIDataPlaylist) playlist);
    }

    @NonNull
    @Override
    protected SCMLocalPlaylist withExternalId(@NonNull SCMLocalPlaylist playlist, @NonNull String externalId) throws IOException {
        return updateLocalExternalId((SDIDataPlaylist) playlist, externalId);
    }

    @NonNull
    @Override
    protected SCMLocalPlaylist withNameAndVisibility(@NonNull SCMLocalPlaylist playlist, @NonNull String name, @NonNull SCMPlaylist.PlaylistVisibility visibility, @NonNull Calendar createdDateTime) throws IOException {
        return updateLocalDetails((SDIDataPlaylist) playlist, name, visibility, createdDateTime);
    }

    /**
     * Maps to updating track external ids through matchesPlaylistTracks, not to replacing tracks;
     * replacing is done by prepareForServerWithTracks.
     */
    @NonNull
    @Override
    protected SCMLocalPlaylist withTracks(@NonNull SCMLocalPlaylist playlist, @NonNull List tracks) throws IOException {
        return updateLocalTrackExternalIds((SDIDataPlaylist) playlist, tracks);
    }

    @NonNull
    @Override
    protected SCMLocalPlaylist prepareForServer(@NonNull SCMLocalPlaylist playlist) throws IOException {
        return loadPlaylistWithTracks((SDIDataPlaylist) playlist);
    }

    @NonNull
    @Override
    protected SCMLocalPlaylist convertFromServer(@NonNull SCMServerPlaylist serverPlaylist, long userId) throws IOException {
        return insertLocalPlaylist(serverPlaylist, userId);
    }

    /**
     * Returns the cached user id. When the model holds -1, the default passed in to mean none, it
     * fetches the id synchronously through the launcher instead.
     */
    private long loadLoggedInUserId() throws IOException {

        // load logged in user id
        long userId = mApplicationModel.getLoggedInUserId(-1L);
        if (userId != -1L) {
            return userId;

        } else {

            // update logged in user id
            try {
                // Blocking call. Any exception from it, and the IOException thrown just below for
                // an unsuccessful result, is caught by the catch and rethrown as a new IOException
                // with that message; an unsuccessful result therefore gives a message whose prefix
                // appears twice.
                SDIUpdateLoggedInUserIdJob.Result updateResult = mApplicationJobLauncher.updateLoggedInUserId();
                if (updateResult.isSuccess()) {
                    return updateResult.getUserId();
                } else {
                    throw new IOException("error retrieving logged in user id: " + updateResult.getError());
                }

            } catch (Exception e) {
                throw new IOException("error retrieving logged in user id:" + e.getLocalizedMessage());
            }
        }
    }
}

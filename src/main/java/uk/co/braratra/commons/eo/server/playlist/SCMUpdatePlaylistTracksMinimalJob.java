package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylistTrack;
import uk.co.braratra.commons.translator.SCMListTranslationPerformer;
import uk.co.braratra.commons.translator.SCMListTranslator;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Updates a playlist's tracks to new version provided in <tt>playlist</tt> parameter in <em>minimum</em> number of calls using <tt>SCMListTranslator</tt>.
 */
public final class SCMUpdatePlaylistTracksMinimalJob extends JDHDaggerBackgroundJob<SCMUpdatePlaylistTracksMinimalJob.Result> {

    public SCMUpdatePlaylistTracksMinimalJob(Context context) {
        super(context);
    }

    @Inject SCMServerPlaylistJobLauncher mPlaylistJobLauncher;
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;


    /**
     * Updates a playlist's tracks to new version provided in <tt>playlist</tt> parameter in <em>minimum</em> number of calls using <tt>SCMListTranslator</tt>.
     *
     * @param token represents user to add/reorder/remove tracks for
     * @param playlist represents a new version of the playlist, with tracks sorted in correct user-specified order, can not have <tt>null</tt> external id
     * @param maxRequests maximum number of requests that will be issued to achieve updated playlist tracks
     * @return playlist tracks result
     * @throws SignatureException
     * @throws IOException
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public Result updateTracks(SCMServerUtil.ServerAccessToken token, SCMPlaylist<?> playlist, int maxRequests, @Nullable JSAStoppableProcess stoppableProcess) throws SignatureException, IOException, InterruptedException, ExecutionException {
        if (token == null) { throw new NullPointerException("token cannot be null"); }
        if (playlist == null) { throw new NullPointerException("playlist cannot be null"); }
        if (playlist.getExternalId() == null) { throw new IllegalStateException("playlist does not contain external id: " + playlist); }

        // get playlist from server
        final SCMGetPlaylistJob.Result currentPlaylistResult = mPlaylistJobLauncher.getPlaylist(token, playlist.getExternalId());
        // Cancellation is checked after each network step so a stopped process issues no further
        // requests.
        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(STATUS_CANCELLED, null);
        }

        // boil out if there was a problem getting the playlist
        if (currentPlaylistResult.isFailure()) {
            return new Result(STATUS_UPDATE_FAILED, null);
        }

        // get operations needed to transform the server version of the playlist to the updated version
        final SCMListTranslator.TranslationResult<TrackWrapper> operations = new SCMListTranslator().translate(
                wrapTracks(currentPlaylistResult.getPlaylist().getTracks()),
                wrapTracks(playlist.getTracks()),
                maxRequests
        );

        // skip early if there are no operations
        if (operations.isSuccessful() && operations.getOperations().size() == 0) {
            return new Result(STATUS_SUCCESS, false, null);
        }

        if (stoppableProcess != null && stoppableProcess.isStopped()) {
            return new Result(STATUS_CANCELLED, null);
        }

        // if the translation was not successful, replace all tracks instead
        if (!operations.isSuccessful()) {
            return replaceAllTracks(token, playlist);
        }

        // if any track additions are needed, replace all tracks instead
        final SCMListTranslator.Operation<TrackWrapper> duplicateAdd = JSAArrayUtil.findInCollection(operations.getOperations(), new JSAArrayUtil.FindFunction<SCMListTranslator.Operation<TrackWrapper>>() {
            @Override
            public boolean matches(SCMListTranslator.Operation<TrackWrapper> object) {
                return object instanceof SCMListTranslator.AddItemsOperation;
            }
        });
        if (duplicateAdd != null) {
            return replaceAllTracks(token, playlist);
        }

        // if we have operations, then apply them
        return applyOperations(token, playlist.getExternalId(), operations.getOperations(), currentPlaylistResult.getPlaylist().getTracks(), stoppableProcess);
    }

    public Result updateTracksDefault(SCMServerUtil.ServerAccessToken token, SCMPlaylist<?> playlist, @Nullable JSAStoppableProcess stoppableProcess) throws SignatureException, IOException, InterruptedException, ExecutionException {
        // Half the track count, capped at 10; for example 7 tracks gives 3 requests and 40 tracks
        // gives 10. An empty or one-track playlist gives 0, which forces a full replace whenever
        // anything changed.
        final int defaultMaxRequests = Math.min(playlist.getTrackCount() / 2, 10);
        return updateTracks(token, playlist, defaultMaxRequests, stoppableProcess);
    }

    /**
     * Resets playlist's track order to equal that provided in parameters in the <em>minimum</em> number of calls needed.
     *
     * @param serverTracks existing playlist tracks on the server
     * @param operations operations to apply to <tt>serverTracks</tt>
     * @param stoppableProcess checked during long-running processing to determine if we should abort (does nothing if <tt>null</tt>)
     * @return result with success, failure or cancelled status
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws SignatureException
     * @throws UnsupportedEncodingException
     * @throws JsonProcessingException
     */
    private Result applyOperations(SCMServerUtil.ServerAccessToken token, String playlistExternalId, List<SCMListTranslator.Operation<TrackWrapper>> operations, List<SCMServerPlaylistTrack> serverTracks, JSAStoppableProcess stoppableProcess) throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException, JsonProcessingException {

        // create list of wrapped server playlist tracks
        List<TrackWrapper> tracks = new ArrayList<TrackWrapper>(wrapTracks(serverTracks));

        // create operation performer
        final SCMListTranslationPerformer performer = new SCMListTranslationPerformer();

        // perform each operation
        for (SCMListTranslator.Operation<TrackWrapper> operation : operations) {

            // bail if cancelled
            if (stoppableProcess != null && stoppableProcess.isStopped()) {
                return new Result(STATUS_CANCELLED, null);
            }

            boolean success;

            // perform addition
            if (operation instanceof SCMListTranslator.AddItemsOperation) {
                final SCMListTranslator.AddItemsOperation<TrackWrapper> addition = (SCMListTranslator.AddItemsOperation<TrackWrapper>) operation;
                // New tracks are sent carrying only their track external id, since the server
                // gives them fresh playlist track ids.
                final SCMAddPlaylistTracksJob.Result addResult = mPlaylistJobLauncher.addPlaylistTracks(token, playlistExternalId, convertTracks(unwrapTracks(addition.getItems())));
                success = addResult.isSuccess();

            // perform move
            } else if (operation instanceof SCMListTranslator.MoveItemOperation) {
                final SCMListTranslator.MoveItemOperation<TrackWrapper> move = (SCMListTranslator.MoveItemOperation<TrackWrapper>) operation;
                final String trackExternalId = TrackWrapper.unwrap(move.getItem()).getPlaylistTrackId();
                // The anchor track is resolved from the local copy, which must mirror the server
                // after each earlier operation, or the move would be placed after the wrong track.
                final String afterTracExternalId = SCMMovePlaylistTrackJob.resolveAfterTrackExternalId(unwrapTracks(tracks), move.getFromIndex(), move.getToIndex());
                final SCMMovePlaylistTrackJob.Result moveResult = mPlaylistJobLauncher.movePlaylistTrack(token, playlistExternalId, trackExternalId, afterTracExternalId);
                success = moveResult.isSuccess();

            // perform removal
            } else if (operation instanceof SCMListTranslator.DeleteItemOperation) {
                final SCMListTranslator.DeleteItemOperation<TrackWrapper> deletion = (SCMListTranslator.DeleteItemOperation<TrackWrapper>) operation;
                final SCMDeletePlaylistTrackJob.Result deleteResult = mPlaylistJobLauncher.deletePlaylistTrack(token, playlistExternalId, TrackWrapper.unwrap(deletion.getItem()).getPlaylistTrackId());
                success = deleteResult.isSuccess();

            // unknown operation
            } else {
                // An operation type with no branch here is a programming error, so it throws
                // rather than being skipped.
                throw new IllegalStateException("unknown operation: " + operation);
            }

            // boil out on error
            if (!success) {
                return new Result(STATUS_UPDATE_FAILED, null);
            }

            // apply operation to the local copy of the tracks
            tracks = performer.perform(tracks, operation);
        }

        // all operations applied
        return new Result(STATUS_SUCCESS, false, null);
    }

    private Result replaceAllTracks(SCMServerUtil.ServerAccessToken token, final SCMPlaylist<?> playlist) {
        // Every checked failure of the full replace becomes an update-failed result instead of
        // being rethrown.
        try {
            final SCMUpdatePlaylistJob.Result result = mPlaylistJobLauncher.updatePlaylist(token, playlist);
            if (result.isSuccess()) {
                // The true flag tells callers the tracks were replaced wholesale instead of
                // changed one by one.
                return new Result(STATUS_SUCCESS, true, null);

            } else {
                return new Result(STATUS_UPDATE_FAILED, null);
            }

        } catch (InterruptedException e) {
            JSALogUtil.logException("error updating playlist tracks", e);
            return new Result(STATUS_UPDATE_FAILED, null);

        } catch (ExecutionException e) {
            JSALogUtil.logException("error updating playlist tracks", e);
            return new Result(STATUS_UPDATE_FAILED, null);

        } catch (JsonProcessingException e) {
            JSALogUtil.logException("error updating playlist tracks", e);
            return new Result(STATUS_UPDATE_FAILED, null);

        } catch (SignatureException e) {
            JSALogUtil.logException("error updating playlist tracks", e);
            return new Result(STATUS_UPDATE_FAILED, null);

        } catch (UnsupportedEncodingException e) {
            JSALogUtil.logException("error updating playlist tracks", e);
            return new Result(STATUS_UPDATE_FAILED, null);
        }
    }

    private static List<TrackWrapper> wrapTracks(List<? extends SCMPlaylistTrack> playlistTracks) {
        return JSAArrayUtil.mapCollectionToList(playlistTracks, new JSAArrayUtil.MapFunction<SCMPlaylistTrack, TrackWrapper>() {
            @Override
            public TrackWrapper apply(SCMPlaylistTrack element) {
                return TrackWrapper.wrap(element);
            }
        });
    }

    private static List<SCMPlaylistTrack> unwrapTracks(List<? extends TrackWrapper> playlistTracks) {
        return JSAArrayUtil.mapCollectionToList(playlistTracks, new JSAArrayUtil.MapFunction<TrackWrapper, SCMPlaylistTrack>() {
            @Override
            public SCMPlaylistTrack apply(TrackWrapper element) {
                return SCMUpdatePlaylistTracksMinimalJob.TrackWrapper.unwrap(element);
            }
        });
    }

    /**
     * Converts <tt>tracks</tt> to new playlist tracks containing only the track external id.
     *
     * @param tracks original tracks
     */
    private static List<SCMPlaylistTrack> convertTracks(List<? extends SCMPlaylistTrack> tracks) {
        return JSAArrayUtil.mapCollectionToList(tracks, new JSAArrayUtil.MapFunction<SCMPlaylistTrack, SCMPlaylistTrack>() {
            @Override
            public SCMPlaylistTrack apply(SCMPlaylistTrack element) {
                final SCMPlaylistTrack result = SCMPlaylistTrack.create();
                result.setTrackExternalId(element.getTrackExternalId());
                return result;
            }
        });
    }

    /**
     * Wrapper to correctly implement <tt>equal</tt> and <tt>hashCode</tt> when accessing duplicate track ids.
     */
    private static final class TrackWrapper {

        private final SCMPlaylistTrack mPlaylistTrack;

        /**
         * Wraps <tt>playlistTrack</tt>.
         */
        private static TrackWrapper wrap(SCMPlaylistTrack playlistTrack) {
            return new TrackWrapper(playlistTrack);
        }

        /**
         * Unwraps <tt>trackWrapper</tt>.
         */
        public static SCMPlaylistTrack unwrap(TrackWrapper trackWrapper) {
            return trackWrapper.getPlaylistTrack();
        }

        private TrackWrapper(SCMPlaylistTrack mPlaylistTrack) {
            this.mPlaylistTrack = mPlaylistTrack;
        }

        /**
         * Returns wrapped playlist track.
         */
        public SCMPlaylistTrack getPlaylistTrack() {
            return mPlaylistTrack;
        }

        @Override
        public boolean equals(Object instance) {
            if (instance instanceof TrackWrapper) {
                // Assumes every wrapped track has a non-null playlist track id; a null id throws
                // here.
                return this.getPlaylistTrack().getPlaylistTrackId().equals(((TrackWrapper) instance).getPlaylistTrack().getPlaylistTrackId());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return getPlaylistTrack().getPlaylistTrackId().hashCode();
        }

        @Override
        public String toString() {
            // Newlines are stripped so each wrapper prints as one line.
            return ("wrapper[" + mPlaylistTrack.toString() + "]").replace("\n", ""); // remove return characters for easier string comparison
        }

    }

    private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
    private static final String EXTRA_PLAYLIST = "extra_playlist";
    private static final String EXTRA_MAX_NETWORK_REQUESTS = "extra_max_network_requests";

    @Override
    public Result runJob(@Nullable Bundle bundle, @Nullable JSAStoppableProcess stoppableProcess) throws Exception {
        if (bundle == null) { throw new NullPointerException("bundle cannot be null"); }
        final SCMServerUtil.ServerAccessToken token = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
        // A missing playlist extra fails here with a NullPointerException before updateTracks can
        // check it.
        final SCMPlaylist playlist = bundle.getParcelable(EXTRA_PLAYLIST);
        // Same default as updateTracksDefault; an explicit extra in the bundle overrides it.
        final int defaultMaxNetworkRequests = Math.min(playlist.getTrackCount() / 2, 10);
        final int maxNetworkRequests = bundle.getInt(EXTRA_MAX_NETWORK_REQUESTS, defaultMaxNetworkRequests);
        return updateTracks(token, playlist, maxNetworkRequests, stoppableProcess);
    }

    @Override
    public Result handleError(@Nullable Bundle bundle, @NonNull Exception e, @Nullable JSAStoppableProcess jsaStoppableProcess) {
        // Any exception is turned into a failure result instead of propagating.
        JSAShowDebugToastRunnable.showToast(getContext(), "problem retrieving chart tracks", Toast.LENGTH_LONG);
        return new Result(STATUS_FAILURE, null);
    }

    private static final int STATUS_SUCCESS = 101;
    private static final int STATUS_FAILURE = 102;
    private static final int STATUS_CANCELLED = 103;
    /**
     * Kept separate from STATUS_FAILURE: this marks an update the server rejected, while
     * STATUS_FAILURE marks an exception thrown by the job.
     */
    private static final int STATUS_UPDATE_FAILED = 201;

    public static final class Result {
        public final int mStatus;
        public final boolean mDidReplaceAllTracks;
        public final List<SCMPlaylistTrack> mCurrentPlaylistTracks;

        private Result(int status, @Nullable List<SCMPlaylistTrack> currentPlaylistTracks) {
            this(status, false, currentPlaylistTracks);
        }

        private Result(int status, boolean didReplaceAllTracks, @Nullable List<SCMPlaylistTrack> currentPlaylistTracks) {
            this.mStatus = status;
            this.mDidReplaceAllTracks = didReplaceAllTracks;
            this.mCurrentPlaylistTracks = currentPlaylistTracks;
        }

        public int getResultCode() {
            return mStatus;
        }

        public boolean isError() {
            return mStatus != STATUS_SUCCESS;
        }
    }

}

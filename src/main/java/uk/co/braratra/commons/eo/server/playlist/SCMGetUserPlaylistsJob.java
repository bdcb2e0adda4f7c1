/*
 * Job that fetches the playlists of the access token's own user by calling
 * SCMGetPlaylistsJob.fetchPlaylists with a null user id. Because the user id is null, a token is
 * required and the user playlists URL is chosen. Results and failures both use
 * SCMGetPlaylistsJob.Result, and failures become a 102 code through
 * createUserPlaylistsFailureResult.
 */
package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.SignatureException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil.ServerAccessToken;

public final class SCMGetUserPlaylistsJob extends JDHDaggerBackgroundJob {

    @Inject ObjectMapper mObjectMapper;
    @Inject RequestQueue mRequestQueue;
    @Inject SCMServerEndpoints mServerEndpoints;
    @Inject SCMServerUtil.OauthConsumer mOauthConsumer;

    public SCMGetUserPlaylistsJob(final Context context) {
        super(context);
    }

    /**
     * Static entry point for callers that already hold the dependencies. It has the same checks
     * and error behaviour as fetchPlaylists, minus the user id.
     */
    public static SCMGetPlaylistsJob.Result fetchUserPlaylists(
            final Context context,
            final SCMServerEndpoints serverEndpoints,
            final RequestQueue requestQueue,
            final ObjectMapper objectMapper,
            final SCMServerUtil.OauthConsumer oauthConsumer,
            final SCMServerUtil.ServerAccessToken token,
            final int page,
            final int pageSize)
            throws InterruptedException, ExecutionException, IOException, SignatureException {
        return SCMGetPlaylistsJob.fetchPlaylists(context, serverEndpoints, requestQueue, objectMapper, oauthConsumer, token, null, page, pageSize);
    }

    @Nullable
    @Override public Object runJob(final Bundle bundle, final JSAStoppableProcess process) throws Exception {
        return loadUserPlaylistsFromBundle(bundle, process);
    }

    @Nullable
    @Override public Object handleError(@Nullable final Bundle bundle, @NonNull final Exception exception, @Nullable final JSAStoppableProcess process) {
        // Any exception passed here, such as a missing bundle or token, becomes a 102 Result after
        // a debug toast.
        return createUserPlaylistsFailureResult(bundle, exception, process);
    }

    /**
     * Create the result object that represents a failure.
     *
     * @param bundle    the bundle
     * @param exception the exception
     * @param process   the process
     * @return the failure result object
     */
    public SCMGetPlaylistsJob.Result createUserPlaylistsFailureResult(
            @Nullable final Bundle bundle,
            @NonNull final Exception exception,
            @Nullable final JSAStoppableProcess process) {
        JSAShowDebugToastRunnable.showToast(getContext(), "problem retrieving user playlists", Toast.LENGTH_LONG);
        return new SCMGetPlaylistsJob.Result(102);
    }

    public SCMGetPlaylistsJob.Result loadUserPlaylistsFromBundle(@Nullable final Bundle bundle, @Nullable final JSAStoppableProcess process) throws Exception {

        if (bundle == null) {
            throw new NullPointerException("bundle cannot be null");
        }

        // Without a token in the bundle, fetchPlaylists throws IllegalArgumentException, because
        // no user id is ever passed.
        final ServerAccessToken token = bundle.getParcelable("extra_server_access_token");

        // Same defaults as SCMGetPlaylistsJob: page is 1, and a missing page size reads as 0,
        // which is rejected.
        final int page = bundle.getInt("extra_page", 1);
        final int pageSize = bundle.getInt("extra_page_size");

        return SCMGetPlaylistsJob.fetchPlaylists(
                getContext(),
                mServerEndpoints,
                mRequestQueue,
                mObjectMapper,
                mOauthConsumer,
                token,
                null,
                page,
                pageSize);
    }
}

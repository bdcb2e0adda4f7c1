package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.RequestQueue;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Job to handle syncing users local playlist list with the remote server.
 */
public abstract class SCMSyncUserPlaylistsJob<LocalPlaylist extends SCMLocalPlaylist<LocalPlaylistTrack>, LocalPlaylistTrack extends SCMPlaylistTrack> extends JDHDaggerBackgroundJob {

	/**
	 * Job result
	 */
	public static class Result {

		/**
		 * Code denoting successful result.
		 */
		public static final int RESULT_CODE_OK = 101;

		/**
		 * Code denoting an error occurred.
		 */
		public static final int RESULT_CODE_ERROR = 102;

		/**
		 * Code denoting to job was cancelled
		 */
		public static final int RESULT_CODE_CANCELLED = 103;

		/**
		 * Code denoting an error occurred retrieving playlists from the server.
		 */
		public static final int RESULT_CODE_SERVER_PLAYLIST_RETRIEVAL_ERROR = 201;

		private final int mResultCode;

		/**
		 * Private, so only this job creates results, using one of the codes above.
		 */
		private Result(final int resultCode) {
			mResultCode = resultCode;
		}

		/**
		 * @return result code of job, either {@link uk.co.braratra.commons.eo.server.playlist.SCMSyncUserPlaylistsJob.Result#RESULT_CODE_OK} or an issue code
		 */
		public int getResultCode() {
			return mResultCode;
		}

		public boolean isSuccess() {
			return mResultCode == RESULT_CODE_OK;
		}

	}

	/**
	 * Server playlist launcher.
	 */
	@Inject SCMServerPlaylistJobLauncher mJobLauncher;

	/**
	 * Used to issue server requests through Volley.
	 */
	@Inject RequestQueue mRequestQueue;

	/**
	 * Server endpoint urls.
	 */
	@Inject SCMServerEndpoints mServerEndpoints;

	/**
	 * Consumer to authenticate server requests.
	 */
	@Inject SCMServerUtil.OauthConsumer mOauthConsumer;

	public SCMSyncUserPlaylistsJob(final Context context) {
		super(context);
	}

	/**
	 * Find a playlists name that doesn't exist in the list of provided server playlists.
	 *
	 * @param originalName     original playlist name
	 * @param serverPlaylists  server playlists
	 * @return unique playlist name
	 */
	@NonNull private String uniquePlaylistName(@NonNull final String originalName, @NonNull final List<? extends SCMPlaylist<?>> serverPlaylists) {
		// Counter for the suffix; 0 means try the original name unchanged.
		int index = 0;
		// Ends on the first free name. The list is finite, so some suffix is eventually free.
		while (true) {

			// For example, if "Mix" and "Mix (1)" are both taken, this returns "Mix (2)". Matching
			// uses equals, so it is exact and case-sensitive.
			final String currentName = index == 0 ? originalName : originalName + " (" + index + ')';
			final boolean nameInUse = JSAArrayUtil.findInCollection(serverPlaylists, new JSAArrayUtil.FindFunction<SCMPlaylist<?>>() {
				@Override public boolean matches(@NonNull final SCMPlaylist<?> item) {
					return item.getName().equals(currentName);
				}
			}) != null;

			if (!nameInUse) {
				return currentName;
			}

			index++;

		}
	}

	/**
	 * Divide the two playlist lists appropriately
	 *
	 * @param localPlaylists  local playlists
	 * @param serverPlaylists server playlists
	 * @return divided playlist lists
	 */
	@NonNull private SCMSyncUserPlaylistsJob<LocalPlaylist, LocalPlaylistTrack>.DividePlaylistPairsResult dividePlaylists(@NonNull final List<? extends LocalPlaylist> localPlaylists, @NonNull final List<? extends SCMServerPlaylist> serverPlaylists) {

		final List<LocalPlaylist> localNotOnServer = new ArrayList<>();
		final List<SCMServerPlaylist> serverNotOnLocal = new ArrayList<>();
		// Only a capacity hint. There can never be more pairs than the larger of the two lists.
		final List<PlaylistPair> localAndServer = new ArrayList<>(Math.max(localPlaylists.size(), serverPlaylists.size()));

		// Union of the ids from both sides, so an id present on both sides is visited once and
		// becomes a single pair.
		final Set<String> allPlaylistIds = new HashSet<>(Math.max(localPlaylists.size(), serverPlaylists.size()));
		final Map<String, LocalPlaylist> localPlaylistMap = new HashMap<>(localPlaylists.size());
		final Map<String, SCMServerPlaylist> serverPlaylistMap = new HashMap<>(serverPlaylists.size());

		// Get local playlists without a server remote id and store the ones with one in a hash set
		// which can be used to find it on the server.
		String localRemoteId;
		for (final LocalPlaylist localPlaylist : localPlaylists) {
			localRemoteId = localPlaylist.getExternalId();
			// A local playlist without an external id has never reached the server, so it cannot
			// match anything there.
			if (localRemoteId == null) {
				localNotOnServer.add(localPlaylist);
			} else {
				allPlaylistIds.add(localRemoteId);
				// If two local playlists share an id, the later one replaces the earlier one in
				// the map.
				localPlaylistMap.put(localRemoteId, localPlaylist);
			}
		}

		// Now, store the server playlists in a hash set so it can be used to find matching local playlists
		String serverRemoteId;
		for (final SCMServerPlaylist serverPlaylist : serverPlaylists) {
			serverRemoteId = serverPlaylist.getExternalId();
			// Server ids are added as they come. A null id is allowed as a key here and ends up in
			// serverNotOnLocal, where performSync rejects it.
			allPlaylistIds.add(serverRemoteId);
			serverPlaylistMap.put(serverRemoteId, serverPlaylist);
		}

		LocalPlaylist localPlaylist;
		SCMServerPlaylist serverPlaylist;
		// HashSet iteration order is unspecified, so the order within each group does not follow
		// either input list.
		for (final String remoteId : allPlaylistIds) {

			localPlaylist = localPlaylistMap.get(remoteId);
			serverPlaylist = serverPlaylistMap.get(remoteId);

			if (localPlaylist != null && serverPlaylist != null) {
				localAndServer.add(new PlaylistPair(localPlaylist, serverPlaylist));
			} else if (localPlaylist != null) {
				localNotOnServer.add(localPlaylist);
			} else {
				// An id in the union but not in the local map can only have come from the server
				// map, so serverPlaylist is non-null here.
				serverNotOnLocal.add(serverPlaylist);
			}

		}

		return new DividePlaylistPairsResult(localNotOnServer, localAndServer, serverNotOnLocal);

	}

	/**
	 * Create a playlist on the server.
	 *
	 * @param accessToken             access token
	 * @param localPlaylist           local playlist
	 * @param existingServerPlaylists existing server playlists to ensure local name doesn't clash
	 */
	private void createOnServer(
			@NonNull final SCMServerUtil.ServerAccessToken accessToken,
			@NonNull final LocalPlaylist localPlaylist,
			@NonNull final List<SCMServerPlaylist> existingServerPlaylists
	) throws InterruptedException, ExecutionException, SignatureException, IOException {

		// sanity check to ensure remote id is not already set
		if (localPlaylist.getExternalId() != null) {
			// Creating a playlist that already has an id would create a second server copy of a
			// playlist that is already synced.
			throw new IllegalStateException("playlist must not have an external id set");
		}

		// ensure playlist name is unique to server
		String uniqueName = uniquePlaylistName(localPlaylist.getName(), existingServerPlaylists);
		// A new model is built only when the name had to change. Otherwise the original is used as
		// is.
		LocalPlaylist namedPlaylist = localPlaylist;
		if (!uniqueName.equals(localPlaylist.getName())) {
			namedPlaylist = withNameAndVisibility(localPlaylist, uniqueName, localPlaylist.getVisibility(), localPlaylist.getLastModifiedDate());
		}

		// create on server
		final LocalPlaylist serverReadyPlaylist = prepareForServer(namedPlaylist);
		SCMAddPlaylistJob.Result addJobResult = mJobLauncher.addPlaylist(accessToken, serverReadyPlaylist);
		if (addJobResult.isError()) {
			throw new IllegalStateException("error adding playlist: " + addJobResult.getResultCode());
		}

		// store remote id
		final String remoteId = addJobResult.getPlaylistId();
		// The id assigned by the server links this local playlist to the new server playlist.
		final LocalPlaylist syncedPlaylist = withExternalId(serverReadyPlaylist, remoteId);

		// fetch newly created playlist to retrieve its tracks from the server
		SCMGetPlaylistJob.Result getJObResult = mJobLauncher.getPlaylist(accessToken, remoteId);
		if (getJObResult.isError()) {
			throw new IllegalStateException("error retrieving playlist: " + getJObResult.getResultCode());
		}

		// attach the server tracks to the local playlist
		final List<? extends SCMPlaylistTrack> serverTracks = getJObResult.getPlaylist().getTracks();
		if (serverTracks == null) {
			throw new IllegalStateException("server playlist returned with no tracks: " + remoteId);
		}
		withTracks(syncedPlaylist, serverTracks);

	}

	/**
	 * Update details and tracks for a local playlist.
	 *
	 * @param accessToken      access token
	 * @param localPlaylist    local playlist
	 * @param stoppableProcess used to cancel the job
	 */
	private void syncPlaylist(
			@NonNull final SCMServerUtil.ServerAccessToken accessToken,
			@NonNull final LocalPlaylist localPlaylist,
			@Nullable final JSAStoppableProcess stoppableProcess
	) throws InterruptedException, ExecutionException, SignatureException, IOException {

		// ensure playlist is set on the server with correct tracks
		updateTracks(accessToken, localPlaylist, stoppableProcess);

		// ensure playlist is set on server with correct name
		updateDetails(accessToken, localPlaylist);

	}

	/**
	 * Delete a playlist on the server and locally.
	 *
	 * @param accessToken    access token
	 * @param localPlaylist  local playlist
	 * @param serverPlaylist server playlist domain model.
	 */
	private void deleteOnServer(
			@NonNull final SCMServerUtil.ServerAccessToken accessToken,
			@NonNull final LocalPlaylist localPlaylist,
			@NonNull final SCMServerPlaylist serverPlaylist
	) throws InterruptedException, ExecutionException, SignatureException, IOException {
		// The server copy is deleted first. If that fails, an exception is thrown before
		// deleteLocal, so the local record survives and the next sync can try again.
		final SCMDeletePlaylistJob.Result deleteJobResult = mJobLauncher.deletePlaylist(accessToken, serverPlaylist.getExternalId());
		if (deleteJobResult.isError()) {
			throw new IllegalStateException("unable to delete server playlist: " + deleteJobResult.getResultCode());
		}
		deleteLocal(localPlaylist);
	}

	/**
	 * Update playlist details on the server for the provided local playlist.
	 *
	 * @param accessToken   access token
	 * @param localPlaylist local playlist
	 */
	private void updateDetails(
			@NonNull final SCMServerUtil.ServerAccessToken accessToken,
			@NonNull final LocalPlaylist localPlaylist
	) throws InterruptedException, ExecutionException, SignatureException, IOException {
		// Sends name, visibility and annotations. Tracks are handled separately by updateTracks.
		final SCMUpdatePlaylistDetailsJob.Result updatePlaylistJobResult = mJobLauncher.updatePlaylistDetails(accessToken, localPlaylist);
		if (updatePlaylistJobResult.isError()) {
			throw new IOException("error updating playlist details: " + updatePlaylistJobResult.getResultCode());
		}
	}

	/**
	 * Update playlist tracks on the server for the provided local playlist.
	 *
	 * @param accessToken       access token
	 * @param localPlaylist     local playlist
	 * @param stoppableProcess  for cancelling the job
	 */
	private void updateTracks(
			@NonNull final SCMServerUtil.ServerAccessToken accessToken,
			@NonNull final LocalPlaylist localPlaylist,
			@Nullable final JSAStoppableProcess stoppableProcess
	) throws InterruptedException, ExecutionException, SignatureException, IOException {

		// ensure playlist exist on server
		String remoteId = localPlaylist.getExternalId();
		// The tracks update and the read-back both address the playlist by its external id.
		if (remoteId == null) {
			throw new IllegalStateException("playlist must have an external id set");
		}

		// update remote playlist with latest track details
		final LocalPlaylist serverReadyPlaylist = prepareForServer(localPlaylist);
		final SCMUpdatePlaylistTracksMinimalJob.Result addTracksJobResult = mJobLauncher.updatePlaylistTracksMinimal(accessToken, serverReadyPlaylist, stoppableProcess);
		if (addTracksJobResult.isError()) {
			throw new IllegalStateException("error updating playlist tracks: " + addTracksJobResult.getResultCode());
		}

		// The playlist is re-read after the update so local tracks match the server's result.
		SCMGetPlaylistJob.Result getJObResult = mJobLauncher.getPlaylist(accessToken, remoteId);
		if (getJObResult.isError()) {
			throw new IllegalStateException("error retrieving playlist: " + getJObResult.getResultCode());
		}

		// attach the server tracks to the local playlist
		final List<? extends SCMPlaylistTrack> serverTracks = getJObResult.getPlaylist().getTracks();
		if (serverTracks == null) {
			throw new IllegalStateException("server playlist returned with no tracks: " + remoteId);
		}
		withTracks(serverReadyPlaylist, serverTracks);

	}

	/**
	 * Abstract method to get local playlists models for the purposes of synchronising with the server.
	 *
	 * @param userId  current user id
	 * @return local playlists for user
	 */
	@NonNull protected abstract List<? extends LocalPlaylist> getLocalPlaylists(long userId) throws IOException;

	/**
	 * Abstract method to delete the provided local playlist model.
	 *
	 * @param localPlaylist local playlist
	 */
	protected abstract void deleteLocal(@NonNull LocalPlaylist localPlaylist) throws IOException;

	/**
	 * Abstract method to prepare the provided local playlist model for sending to the server.
	 *
	 * @param localPlaylist local playlist
	 * @return prepared local playlist
	 */
	@NonNull protected abstract LocalPlaylist prepareForServer(@NonNull LocalPlaylist localPlaylist) throws IOException;

	/**
	 * Abstract method to create new local playlist models from the provided local playlist and list of server tracks.
	 *
	 * @return local playlist with the server tracks
	 */
	@NonNull protected abstract LocalPlaylist prepareForServerWithTracks(@NonNull LocalPlaylist localPlaylist, @NonNull List<? extends SCMPlaylistTrack> serverTracks) throws IOException;

	/**
	 * Abstract method to create a local playlist from the provided server playlist.
	 *
	 * @param serverPlaylist server playlist
	 * @param userId         user id
	 * @return local playlist
	 */
	@NonNull protected abstract LocalPlaylist convertFromServer(@NonNull SCMServerPlaylist serverPlaylist, long userId) throws IOException;

	/**
	 * Abstract method to create a new local playlist model with the provided external id.
	 *
	 * @param localPlaylist local playlist
	 * @return new local model with the external id set
	 */
	@NonNull protected abstract LocalPlaylist withExternalId(@NonNull final LocalPlaylist localPlaylist, @NonNull final String externalId) throws IOException;

	/**
	 * Abstract method to create a new playlist with the provided information.
	 *
	 * @param localPlaylist       local playlist model
	 * @param name                name of the playlist
	 * @param visibility          playlist visibility
	 * @param lastModifiedDate    last modified date of the playlist
	 * @return new local playlist model
	 */
	@NonNull protected abstract LocalPlaylist withNameAndVisibility(@NonNull LocalPlaylist localPlaylist, @NonNull final String name, @NonNull final SCMPlaylist.PlaylistVisibility visibility, @NonNull final Calendar lastModifiedDate) throws IOException;

	/**
	 * Abstract method used to attach tracks to the provided local playlist.
     *
	 * @param localPlaylist local playlist model
	 * @param tracks tracks to add to the playlist
     * @return playlist model with tracks
	 */
	@NonNull protected abstract LocalPlaylist withTracks(@NonNull final LocalPlaylist localPlaylist, @NonNull final List<? extends SCMPlaylistTrack> tracks) throws IOException;

	/**
	 * Fetch a playlist from the server and create a local representation.
	 *
	 * @param accessToken access token
	 * @param userId           user id
	 * @param remoteId        remote playlist id
	 * @return local playlist
	 */
	@NonNull protected LocalPlaylist fetchPlaylist(
			@NonNull final SCMServerUtil.ServerAccessToken accessToken,
			long userId,
			@NonNull final String remoteId
	) throws IOException, InterruptedException, ExecutionException, SignatureException {

		SCMGetPlaylistJob.Result getJObResult = mJobLauncher.getPlaylist(accessToken, remoteId);
		if (getJObResult.isError()) {
			throw new IOException("error retrieve playlist details: " + getJObResult.getResultCode());
		}

		// create a local playlist from the server playlist
		return convertFromServer(getJObResult.getPlaylist(), userId);

	}

	/**
	 * Pull the details and tracks for the local playlist from the server.
	 *
	 * @param accessToken   access token
	 * @param localPlaylist local playlist
	 * @return local playlist
	 */
	@NonNull protected LocalPlaylist refreshPlaylist(@NonNull final SCMServerUtil.ServerAccessToken accessToken, @NonNull final LocalPlaylist localPlaylist) throws IOException, InterruptedException, ExecutionException, SignatureException {

		// ensure playlist has a remote id
		if (localPlaylist.getExternalId() == null) {
			throw new IllegalStateException("playlist must have an external id set");
		}

		// fetch the playlist from the server
		final SCMGetPlaylistJob.Result getPlaylistJobResult = mJobLauncher.getPlaylist(accessToken, localPlaylist.getExternalId());
		if (getPlaylistJobResult.isError()) {
			throw new IOException("error retrieve playlist details: " + getPlaylistJobResult.getResultCode());
		}

		// update local playlist with updated server details
		final SCMServerPlaylist serverPlaylist = getPlaylistJobResult.getPlaylist();
		final List<? extends SCMPlaylistTrack> serverTracks = serverPlaylist.getTracks();
		if (serverTracks == null) {
			throw new IllegalStateException("server playlist returned with no tracks: " + serverPlaylist.getExternalId());
		}

		// Create a new playlist containing the server tracks and the updated name/visibility from the server.
		return withNameAndVisibility(prepareForServerWithTracks(localPlaylist, serverTracks), serverPlaylist.getName(), serverPlaylist.getVisibility(), serverPlaylist.getLastModifiedDate());

	}

	/**
	 * Perform the sync process.
	 *
	 * @param accessToken access token
	 * @param userId           user id
	 * @param stoppableProcess for cancelling the job
	 * @return job result
	 */
	@NonNull public SCMSyncUserPlaylistsJob.Result performSync(
			@NonNull final SCMServerUtil.ServerAccessToken accessToken,
			long userId,
			@Nullable final JSAStoppableProcess stoppableProcess
	) throws SignatureException, IOException, InterruptedException, ExecutionException {

		// This check is explicit despite @NonNull, which is only an annotation and does not stop a
		// null argument.
		if (accessToken == null) {
			throw new NullPointerException("token cannot be null");
		}

		// get local and server playlists
		final List<? extends LocalPlaylist> localPlaylists = getLocalPlaylists(userId);

		// make sure job is valid to continue
		if (stoppableProcess != null && stoppableProcess.isStopped()) {
			return new Result(Result.RESULT_CODE_CANCELLED);
		}

		// Page 1 is fetched first, with up to 500 playlists. Further pages are fetched below.
		final SCMGetPlaylistsJob.Result serverPlaylistsJobResult = mJobLauncher.getUserPlaylists(accessToken, 1, 500);
		// Cancellation is checked before the error result, so a stopped job reports cancelled even
		// if the fetch failed.
		if (stoppableProcess != null && stoppableProcess.isStopped()) {
			return new Result(Result.RESULT_CODE_CANCELLED);
		}

		if (serverPlaylistsJobResult.isError()) {
			return new Result(Result.RESULT_CODE_SERVER_PLAYLIST_RETRIEVAL_ERROR);
		}

		final List<SCMServerPlaylist> serverPlaylists = new ArrayList<>(serverPlaylistsJobResult.getPlaylists());
		List<? extends SCMServerPlaylist> pagePlaylists = serverPlaylistsJobResult.getPlaylists();
		for (int page = 2; pagePlaylists.size() >= 500; page++) {
			if (stoppableProcess != null && stoppableProcess.isStopped()) {
				return new Result(Result.RESULT_CODE_CANCELLED);
			}
			final SCMGetPlaylistsJob.Result pageResult = mJobLauncher.getUserPlaylists(accessToken, page, 500);
			if (pageResult.isError()) {
				return new Result(Result.RESULT_CODE_SERVER_PLAYLIST_RETRIEVAL_ERROR);
			}
			pagePlaylists = pageResult.getPlaylists();
			serverPlaylists.addAll(pagePlaylists);
		}

		// divide the local and server playlists into coordinating groups
		final DividePlaylistPairsResult dividePlaylistPairsResult = dividePlaylists(localPlaylists, serverPlaylists);

		// Handle deleted/created playlists locally then on the server.

		// This may take some time for many playlists, so keep an eye out for the job being cancelled.

		for (final LocalPlaylist localPlaylist : dividePlaylistPairsResult.mLocalNotOnServer) {

			// ensure job is valid to continue
			if (stoppableProcess != null && stoppableProcess.isStopped()) {
				return new Result(Result.RESULT_CODE_CANCELLED);
			}

			// delete playlist locally or create playlist on the server
			if (localPlaylist.isDeleted()) {
				deleteLocal(localPlaylist);
			} else if (localPlaylist.getExternalId() == null) {
				// The whole server list is passed so the new name avoids every existing server
				// name.
				createOnServer(accessToken, localPlaylist, serverPlaylists);
			} else {
				deleteLocal(localPlaylist);
			}

		}

		// Handle dividing playlists for the purposes of checking if the details/tracks need to be updated.
		// Check date of local and server time stamps to see if we need to refresh local or update the server.

		// This may take some time for many playlists, so keep an eye out for the job being cancelled.

		for (final PlaylistPair playlistPair : dividePlaylistPairsResult.mLocalAndServer) {

			// ensure job is valid to continue
			if (stoppableProcess != null && stoppableProcess.isStopped()) {
				return new Result(Result.RESULT_CODE_CANCELLED);
			}

			// delete playlist locally and on the server
			if (playlistPair.mLocalPlaylist.isDeleted()) {
				deleteOnServer(accessToken, playlistPair.mLocalPlaylist, playlistPair.mServerPlaylist);
			} else if (playlistPair.mLocalPlaylist.getLastModifiedDate().after(playlistPair.mServerPlaylist.getLastModifiedDate())) {
				syncPlaylist(accessToken, playlistPair.mLocalPlaylist, stoppableProcess);
			} else {
				refreshPlaylist(accessToken, playlistPair.mLocalPlaylist);
			}

		}

		// For remote playlists which are not stored locally,
		// we'll go ahead and fetch these playlists from the server.

		// This may take some time for many playlists, so keep an eye out for the job being cancelled.
		for (SCMServerPlaylist serverPlaylist : dividePlaylistPairsResult.mServerNotOnLocal) {

			// ensure job is valid to continue
			if (stoppableProcess != null && stoppableProcess.isStopped()) {
				return new Result(Result.RESULT_CODE_CANCELLED);
			}

			String remoteId = serverPlaylist.getExternalId();
			// Without an id the playlist cannot be fetched. This aborts the whole sync, not just
			// this playlist.
			if (remoteId == null) {
				throw new IllegalStateException("server playlist returned with no external id: " + serverPlaylist.getName());
			}

			fetchPlaylist(accessToken, userId, remoteId);

		}

		// Reached only when all three groups were processed without cancellation.
		return new Result(Result.RESULT_CODE_OK);

	}

	@Override @NonNull public SCMSyncUserPlaylistsJob.Result handleError(final Bundle bundle, @NonNull final Exception exception, @Nullable final JSAStoppableProcess stoppableProcess) {
		// Any exception from runJob ends here and is reported as RESULT_CODE_ERROR.
		JSAShowDebugToastRunnable.showToast(getContext(), "problem syncing playlists", Toast.LENGTH_LONG);
		return new Result(Result.RESULT_CODE_ERROR);
	}

	@Override @NonNull public Result runJob(final Bundle bundle, @Nullable final JSAStoppableProcess stoppableProcess) throws Exception {

		if (bundle == null) {
			throw new NullPointerException("bundle cannot be null");
		}

		// The token and user id come from these bundle keys. A missing token leads to the
		// NullPointerException in performSync.
		SCMServerUtil.ServerAccessToken token = bundle.getParcelable("extra_server_access_token");
		long userId = bundle.getLong("extra_server_access_token_user_id");
		return performSync(token, userId, stoppableProcess);

	}

	/**
	 * Holds one local and one server playlist that share the same external id.
	 */
	private class PlaylistPair {

		private final LocalPlaylist mLocalPlaylist;
		private final SCMServerPlaylist mServerPlaylist;

		private PlaylistPair(final LocalPlaylist localPlaylist, final SCMServerPlaylist serverPlaylist) {
			super();
			mLocalPlaylist = localPlaylist;
			mServerPlaylist = serverPlaylist;
		}

	}

	/**
	 * The three disjoint groups produced by dividePlaylists. Each input playlist lands in exactly
	 * one group, apart from local playlists that share an id.
	 */
	private class DividePlaylistPairsResult {

		private final List<LocalPlaylist> mLocalNotOnServer;
		private final List<SCMServerPlaylist> mServerNotOnLocal;
		private final List<PlaylistPair> mLocalAndServer;

		private DividePlaylistPairsResult(final List<LocalPlaylist> localNotOnServer, final List<PlaylistPair> localAndServer, final List<SCMServerPlaylist> serverNotOnLocal) {
			super();
			mLocalNotOnServer = localNotOnServer;
			mLocalAndServer = localAndServer;
			mServerNotOnLocal = serverNotOnLocal;
		}

	}

}

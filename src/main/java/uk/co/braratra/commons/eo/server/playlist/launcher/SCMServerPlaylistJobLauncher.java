/*
 * Runs server playlist operations (create, add tracks, delete, delete a track, page through a
 * user's playlists, move a track, minimal track update, fetch one, update details, full update) by
 * forwarding each call to a matching job class. Most methods hand the job the launcher's context
 * plus the injected endpoints, request queue, JSON mapper and/or XML serializer and OAuth
 * consumer; the minimal-track and full-update jobs are instead built fresh from the context alone.
 * Each method returns the job's Result and lets the job's checked exceptions propagate unchanged.
 */
package uk.co.braratra.commons.eo.server.playlist.launcher;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistTracksJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetUserPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMMovePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistDetailsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil.OauthConsumer;
import uk.co.braratra.commons.util.SCMServerUtil.ServerAccessToken;

public class SCMServerPlaylistJobLauncher extends JSABackgroundJobLauncher {

	/* Dependencies. */
	@Inject
	Provider<OauthConsumer> mOauthConsumer;

	/**
	 * Jackson mapper handed to the add, add-tracks, user-playlists, move, get and update-details
	 * jobs; the two delete jobs get the XML serializer instead.
	 */
	@Inject
	ObjectMapper mObjectMapper;

	/**
	 * Simple XML serializer handed to the delete, delete-track, move, get and update-details jobs.
	 */
	@Inject
	Serializer mSerializer;

	/**
	 * Kept as a Provider, so get() is called on every job call and each job receives whatever the
	 * binding yields at that moment.
	 */
	@Inject
	Provider<SCMServerEndpoints> mServerEndpoints;

	/**
	 * One queue instance is shared by every job call made through this launcher.
	 */
	@Inject
	RequestQueue mRequestQueue;

	/* Constructors. */
	public SCMServerPlaylistJobLauncher(Context context) {
		super(context);
		// Fills the @Inject fields from the graph reached through the context; until this runs
		// they are null, so every method that dereferences a field depends on this injection
		// succeeding.
		JDHInjectUtil.inject(context, this);
	}

	/* Job methods. */
	public SCMAddPlaylistJob.Result addPlaylist(ServerAccessToken token, SCMPlaylist playlist) throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException {
		// Arguments are positional, so their order must match the job's static signature exactly;
		// the mapper, not the serializer, is passed here.
		return SCMAddPlaylistJob.addPlaylist(
				getContext(),
				mServerEndpoints.get(),
				mRequestQueue,
				mObjectMapper,
				mOauthConsumer.get(),
				token,
				playlist);
	}

	public SCMAddPlaylistTracksJob.Result addPlaylistTracks(ServerAccessToken token, String playlistId, List<? extends SCMPlaylistTrack> tracks) throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException {
		// The tracks list is passed as given; empty or null lists are left to the job to handle.
		return SCMAddPlaylistTracksJob.addTracks(getContext(),
				mServerEndpoints.get(),
				mRequestQueue,
				mObjectMapper,
				mOauthConsumer.get(),
				token,
				playlistId,
				tracks);
	}

	public SCMDeletePlaylistJob.Result deletePlaylist(ServerAccessToken token, String playlistId) throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException {
		// Passes the XML serializer instead of the mapper, which is why JsonProcessingException is
		// not in this method's throws clause.
		return SCMDeletePlaylistJob.deletePlaylist(
				getContext(),
				mServerEndpoints.get(),
				mRequestQueue,
				mOauthConsumer.get(),
				mSerializer,
				token,
				playlistId);
	}

	public SCMDeletePlaylistTrackJob.Result deletePlaylistTrack(ServerAccessToken accessToken, String playlistId, String trackId) throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException {
		// Both ids are forwarded unchanged; no checks are made here.
		return SCMDeletePlaylistTrackJob.deletePlaylistTrack(
				getContext(),
				mServerEndpoints.get(),
				mRequestQueue,
				mOauthConsumer.get(),
				mSerializer,
				accessToken,
				playlistId,
				trackId);
	}

	public SCMGetPlaylistsJob.Result getUserPlaylists(ServerAccessToken token, int start, int limit) throws InterruptedException, ExecutionException, SignatureException, IOException {
		// Delegates to SCMGetUserPlaylistsJob but returns SCMGetPlaylistsJob.Result, the type that
		// job's fetchUserPlaylists yields; start and limit pass through with no range checks.
		return SCMGetUserPlaylistsJob.fetchUserPlaylists(
				getContext(),
				mServerEndpoints.get(),
				mRequestQueue,
				mObjectMapper,
				mOauthConsumer.get(),
				token,
				start,
				limit);
	}

	public SCMMovePlaylistTrackJob.Result movePlaylistTrack(ServerAccessToken token, String playlistId, String trackId, String afterTrackId) throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException {
		// Takes both the mapper and the serializer; afterTrackId is forwarded unchanged and its
		// meaning, including when null, is decided by the job.
		return SCMMovePlaylistTrackJob.moveTrack(
				getContext(),
				mServerEndpoints.get(), 
				mRequestQueue,
				mObjectMapper,
				mSerializer,
				mOauthConsumer.get(), 
				token,
				playlistId,
				trackId,
				afterTrackId);
	}

	public SCMUpdatePlaylistTracksMinimalJob.Result updatePlaylistTracksMinimal(ServerAccessToken token, SCMPlaylist<?> playlist, JSAStoppableProcess stoppable) throws InterruptedException, ExecutionException, SignatureException, IOException {
		// Unlike the static-job methods, this builds a new job instance from the context on each
		// call and uses none of this launcher's fields; the stoppable is handed on so the job can
		// be halted.
		return new SCMUpdatePlaylistTracksMinimalJob(getContext())
				.updateTracksDefault(token, playlist, stoppable);
	}

	public SCMGetPlaylistJob.Result getPlaylist(@Nullable ServerAccessToken token, @NonNull String playlistId) throws InterruptedException, ExecutionException, SignatureException, IOException {
		// The token is marked nullable and is passed through as is, so the job decides how to
		// fetch without one; the id must not be null.
		return SCMGetPlaylistJob.fetchPlaylist(
				getContext(),
				mServerEndpoints.get(),
				mRequestQueue,
				mObjectMapper,
				mSerializer,
				mOauthConsumer.get(),
				token,
				playlistId);
	}

	public SCMUpdatePlaylistDetailsJob.Result updatePlaylistDetails(ServerAccessToken token, SCMPlaylist playlist) throws InterruptedException, ExecutionException, IOException, SignatureException {
		// Uses both the mapper and the serializer, like the move and get jobs.
		return SCMUpdatePlaylistDetailsJob.updateDetails(
				getContext(),
				mServerEndpoints.get(),
				mRequestQueue,
				mObjectMapper,
				mSerializer,
				mOauthConsumer.get(),
				token,
				playlist);
	}

	public SCMUpdatePlaylistJob.Result updatePlaylist(ServerAccessToken token, SCMPlaylist<?> playlist) throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException {
		// A new job instance is made per call, so no job state carries over between updates.
		return new SCMUpdatePlaylistJob(getContext()).updatePlaylist(token, playlist);
	}

}

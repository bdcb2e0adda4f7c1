/*
 * Finds the file formats stored for a track in the local SQLite database and, only when none are
 * stored, fetches a one-item locker page from the server, saves a format for each download url of
 * the first track found, and reads the rows back. runJob takes the track id, access token, shop id
 * and country code from the bundle and passes them to updateTrackFileFormats, and handleError
 * turns the exception it is given into status 102. Result carries 101 with the stored list, or 102
 * with a null list.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.commons.eo.server.locker.SCMGetUserLockerPageJob;
import uk.co.braratra.commons.model.object.locker.SCMLockerRelease;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackDownloadUrl;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDIUpdateLockerTrackFileFormatsJob extends JDHDaggerBackgroundJob<SDIUpdateLockerTrackFileFormatsJob.Result> {

	/**
	 * Read at the very start of updateTrackFileFormats, so it must be injected before that call.
	 */
	@Inject SDIDbHelper mDbHelper;

	public SDIUpdateLockerTrackFileFormatsJob(final Context context) { super(context); }

	/**
	 * Checked exceptions from the server fetch propagate to the caller. For example, a track with
	 * no stored formats whose server track has three download urls gets three rows saved and
	 * returns 101 with those three formats.
	 */
	@NonNull
	public Result updateTrackFileFormats(final long pTrackId,
													   final @NonNull SCMServerUtil.ServerAccessToken pServerAccessToken, 
													   final @NonNull String pShopId, 
													   final @Nullable String pCountryCode) throws InterruptedException, ExecutionException, SignatureException, IOException {
		final SQLiteDatabase pDb = mDbHelper.getWritableDatabase();

		// try to fetch the formats from the database
		List<SDITrackFormat> trackFormatList = SDITrackFormat.getTrackFormats(pDb, pTrackId);
		// Once a track has stored formats, the server is never asked again for that track.
		if(trackFormatList.size() != 0) {
			return new Result(101, trackFormatList, null);
		}
		
		// if no formats can be found in the database, fetch from server
		else {
			// fetch track from database
			final SDITrack.TaggedTrack localTrack = SDITrack.getTaggedTrackById(pDb, pTrackId);
			if(localTrack == null) {
				return new Result(102, null);
			}
			
			// fetch a single item locker page for the release of this track
			final SCMGetUserLockerPageJob getLockerPageJob = new SCMGetUserLockerPageJob(getContext());
			// The release and track ids come from the local tagged track, which is why a missing
			// local track ends the method with 102 before any server call.
			final SCMGetUserLockerPageJob.Result getLockerPageJobResult = getLockerPageJob.fetchLockerPage(pServerAccessToken, pShopId, pCountryCode, 1, 1, localTrack.getReleaseSdiId(), localTrack.getSdiId());
			if(getLockerPageJobResult.isFailure()) {
				return new Result(102, null);
			}
			
			// ensure there is at least one release
			final List<SCMLockerRelease> lockerReleaseList = getLockerPageJobResult.getReleases();
			if(lockerReleaseList.size() == 0) {
				return new Result(102, null);
			}
			
			// ensure there is a track
			final SCMLockerRelease lockerRelease = lockerReleaseList.get(0);
			if(lockerRelease.getLockerTracks().size() == 0) {
				return new Result(102, null);
			}
			
			// load the download urls for this track from the track result, turn them into sdi track formats, and save to database
			SDITrackFormat.saveTrackFormats(pDb, pTrackId, JSAArrayUtil.mapCollectionToList(lockerRelease.getLockerTracks().get(0).getDownloadUrls(), new JSAArrayUtil.MapFunction<SCMLockerTrackDownloadUrl, SDITrackFormat>() {
				@Override public SDITrackFormat apply(final SCMLockerTrackDownloadUrl pDownloadUrl) {
					return new SDITrackFormat(pTrackId, pDownloadUrl.getFileFormat().getSdiId());
				}
			}));
			
			// read back from the database
			trackFormatList = SDITrackFormat.getTrackFormats(pDb, pTrackId);
			
			// return status from database
			return new Result(101, trackFormatList, null);
		}
	}

	@Override
	public Result handleError(@Nullable final Bundle pData, final @NonNull Exception pError, final @Nullable JSAStoppableProcess pStoppable) {
		// The exception is not kept: mError stays null.
		return new Result(102, null);
	}

	@Override
	public Result runJob(final @Nullable Bundle pData, final @Nullable JSAStoppableProcess pStoppable) throws Exception {
		if(pData == null) {
			throw new NullPointerException("bundle cannot be null");
		}
		// A missing track_id reads as 0, which is what Bundle.getLong returns for an absent key.
		return updateTrackFileFormats(
				pData.getLong("track_id"),
				pData.getParcelable("server_access_token"),
				pData.getString("shop_id"),
				pData.getString("country_code")
		);
	}

	/** The outcome of the job: 101 with the track's stored formats, or 102. */
	public static final class Result {

		/**
		 * Only 101 counts as success in isFailure, so 102 or any other value is a failure.
		 */
		public final int mResult;
		@Nullable public final List<SDITrackFormat> mTrackFormats;
		/**
		 * Every Result built in this class passes null here.
		 */
		@Nullable public final Throwable mError;

		public Result(final int result, @Nullable final List<SDITrackFormat> trackFormats) {
			this(result, trackFormats, null);
		}

		public Result(final int result, @Nullable final List<SDITrackFormat> trackFormats, @Nullable final Throwable error) {
			mResult = result;
			mTrackFormats = trackFormats;
			mError = error;
		}

		public boolean isFailure() {
			return mResult != 101;
		}

		@Nullable
		public List<SDITrackFormat> getTrackFormats() {
			return mTrackFormats;
		}
	}
}

/*
 * Fetches one page of a user's locker of purchased releases from the server with a signed GET
 * request in the OAuth 1.0 style, and maps the JSON reply into a Result. runJob reads the request
 * from a Bundle through loadPageFromBundle, which hands the values to fetchLockerPage, and
 * handleError maps an exception to a Result through toErrorResult. fetchLockerPage builds the
 * query parameters, sorts them, signs them and sorts them again before sending the request.
 * Jackson binds the reply to the private nested classes, which callers also receive as the
 * SCMLocker* model objects. Every call on the job shares the four injected fields.
 */
package uk.co.braratra.commons.eo.server.locker;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAIntegerUtil;

import org.apache.http.client.HttpResponseException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.braratra.commons.model.object.locker.SCMLockerArtist;
import uk.co.braratra.commons.model.object.locker.SCMLockerRelease;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrack;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackDownloadUrl;
import uk.co.braratra.commons.model.object.locker.SCMLockerTrackFileFormat;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SCMGetUserLockerPageJob extends JDHDaggerBackgroundJob<SCMGetUserLockerPageJob.Result> {

	// Result types.
	public static final int RESULT_OK = 101;
	/**
	 * Any code other than RESULT_OK counts as a failure in Result.isFailure.
	 */
	public static final int RESULT_ERROR = 102;
	/**
	 * toErrorResult picks this code for host lookup and socket failures.
	 */
	public static final int RESULT_NO_INTERNET = 111;

	// Bundle inputs.
	public static final String BUNDLE_SERVER_ACCESS_TOKEN = "server_access_token";
	public static final String BUNDLE_SHOP_ID = "shop_id";
	public static final String BUNDLE_COUNTRY_CODE = "country_code";
	public static final String BUNDLE_PAGE_NUMBER = "page_number";
	public static final String BUNDLE_PAGE_SIZE = "page_size";
	public static final String BUNDLE_RELEASE_SDI_ID = "release_sdi_id";
	public static final String BUNDLE_TRACK_SDI_ID = "track_sdi_id";

	// --- Inject ---

	@Inject RequestQueue mRequestQueue;
	/**
	 * fetchLockerPage uses all four injected fields, so they must be set before it runs.
	 */
	@Inject ObjectMapper mObjectMapper;
	@Inject SCMServerUtil.OauthConsumer mOauthConsumer;
	@Inject SCMServerEndpoints mServerEndpoints;

	public SCMGetUserLockerPageJob(@NonNull final Context context) {
		super(context);
	}

	@Override
	public Result runJob(@NonNull final Bundle bundle, @Nullable JSAStoppableProcess process) throws Exception {
		// Exceptions thrown while loading propagate from here, and handleError is the method that
		// turns an exception into a Result.
		return loadPageFromBundle(bundle, process);
	}

	@Override
	public Result handleError(@Nullable Bundle bundle, @NonNull Exception e, @Nullable final JSAStoppableProcess process) {
		return toErrorResult(bundle, e, process);
	}

	@NonNull
	public Result fetchLockerPage(@NonNull final SCMServerUtil.ServerAccessToken serverAccessToken, @NonNull final String shopId,
	                              @Nullable final String countryCode, final int pageNumber, final int pageSize,
	                              @Nullable final Long releaseKeyId, @Nullable final Long trackKeyId)
		throws IOException, ExecutionException, InterruptedException, SignatureException {

		// Only the token is checked for null here, and shopId is passed on as given.
		if (serverAccessToken == null) {
			throw new IllegalArgumentException("email cannot be null");
		}
		// Pages start at 1, so a request for page 0, or a Bundle missing the page number, is
		// rejected here.
		if (pageNumber < 1) {
			throw new IllegalArgumentException("page is 1-indexed. requested: " + pageNumber);
		}
		if (pageSize < 1) {
			throw new IllegalArgumentException("invalid page size: " + pageSize);
		}

		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000); // 30s connection timeout
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000); // 30s socket timeout

		// The signed timestamp combines the current time with the consumer's stored timestamp
		// offset.
		final String serverTime = SCMOauthHelper.createTimestamp(mServerEndpoints, SCMServerUtil.getCurrentTime(), mOauthConsumer.getTimestampOffset());
		// A new nonce is made for every request, so two calls never share one.
		final String nonce = SCMOauthHelper.createNonce();
		final String url = mServerEndpoints.getUserLockerUrl();

		final List<JSATuple<String, String>> queryParams = new ArrayList<>();
		queryParams.add(new JSATuple<String, String>("page", Integer.toString(pageNumber)));
		queryParams.add(new JSATuple<String, String>("pageSize", Integer.toString(pageSize)));
		// The release and track filters are sent only when the caller supplied them.
		if (releaseKeyId != null) {
			queryParams.add(new JSATuple<String, String>("releaseId", Long.toString(releaseKeyId)));
		}
		if (trackKeyId != null) {
			queryParams.add(new JSATuple<String, String>("trackId", Long.toString(trackKeyId)));
		}
		queryParams.add(new JSATuple<String, String>("oauth_consumer_key", mOauthConsumer.getKey()));
		queryParams.add(new JSATuple<>("oauth_nonce", nonce));
		queryParams.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
		queryParams.add(new JSATuple<>("oauth_timestamp", serverTime));
		// Sorts the locker by purchase date, newest first.
		queryParams.add(new JSATuple<>("sort", "purchaseDate desc"));
		queryParams.add(new JSATuple<>("shopid", shopId));
		if (countryCode != null) {
			queryParams.add(new JSATuple<>("country", countryCode));
		}
		queryParams.add(new JSATuple<>("oauth_token", serverAccessToken.getToken()));
		// Sorting before signing gives createSignature the parameters in the comparator's order,
		// and oauth_signature is left out of the signed set because it is only added afterwards.
		Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);
		queryParams.add(new JSATuple<>("oauth_signature",
			SCMOauthHelper.createSignature(url, queryParams, mOauthConsumer.getSecret(), serverAccessToken.getTokenSecret())));
		// Sorting again moves the newly added signature into its ordered place in the query
		// string.
		Collections.sort(queryParams, SCMServerUtil.PARAMETER_COMPARATOR);

		final String finalUrl = url + "?" + SCMServerUtil.buildQueryString(queryParams);

		final VolleyUtil.CacheEntryRequestParams requestParams = new VolleyUtil.CacheEntryRequestParams(mRequestQueue,
			Request.Method.GET, finalUrl);
		// Asks the server for a JSON body, which the Jackson mapping below expects.
		requestParams.addHeader("Accept", "application/json");

		final VolleyUtil.CacheEntryResponse<String> response = VolleyUtil.executeRequest(requestParams);
		// A null response or a null body skips this block and reaches the IllegalStateException
		// below.
		if ((response != null) && (response.getResult() != null)) {
			final JsonResponse json = mObjectMapper.readValue(response.getResult(), JsonResponse.class);
			// A status of "ok" yields RESULT_OK with the total count and the releases, and any
			// other status yields RESULT_ERROR with no releases.
			if ((json != null) && json.mStatus.equals("ok")) {
				return new Result(RESULT_OK, json.mLocker.mReleases.mTotalReleaseCount, json.mLocker.mReleases.mReleases, null);
			} else {
				return new Result(RESULT_ERROR, null);
			}
		}

		// This exception is neither an HTTP nor a network exception, so toErrorResult would map it
		// to RESULT_ERROR.
		throw new IllegalStateException("response invalid: " + response);
	}

	/**
	 * @param bundle     Can be null.
	 * @param e          Cannot be null.
	 * @param XProcessor Can be null.
	 * @return Result.
	 */
	public Result toErrorResult(@Nullable final Bundle bundle, @NonNull final Exception e, @Nullable final JSAStoppableProcess XProcessor) {
		// The debug toast is shown for every error, before the exception is classified.
		JSAShowDebugToastRunnable.showToast(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		// HTTP status errors map to RESULT_ERROR, unknown hosts and socket failures map to
		// RESULT_NO_INTERNET, and all other exceptions fall through to RESULT_ERROR.
		if (e instanceof HttpResponseException) {
			return new Result(RESULT_ERROR, null);
		} else if (e instanceof UnknownHostException) {
			return new Result(RESULT_NO_INTERNET, null);
		} else if (e instanceof SocketException) {
			return new Result(RESULT_NO_INTERNET, null);
		}
		return new Result(RESULT_ERROR, null);
	}

	/**
	 * @param bundle     Cannot be null.
	 * @param XProcessor Can be null.
	 * @return Wrapper object
	 */
	public Result loadPageFromBundle(@Nullable final Bundle bundle, @Nullable final JSAStoppableProcess XProcessor) throws Exception {

		// The parameter is annotated nullable, but a null Bundle is still rejected here.
		if (bundle == null) {
			throw new NullPointerException("bundle cannot be null");
		}

		final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(BUNDLE_SERVER_ACCESS_TOKEN);
		final String shopId = bundle.getString(BUNDLE_SHOP_ID);
		final String countryCode = bundle.getString(BUNDLE_COUNTRY_CODE);
		// getInt returns 0 for a missing key, so a Bundle without a page number or page size fails
		// the range checks in fetchLockerPage.
		final int pageNumber = bundle.getInt(BUNDLE_PAGE_NUMBER);
		final int pageSize = bundle.getInt(BUNDLE_PAGE_SIZE);
		// A boxed Long keeps an absent key as null, so no filter is sent, which differs from the 0
		// that getLong would return.
		Long releaseKeyId = null;
		if (bundle.containsKey(BUNDLE_RELEASE_SDI_ID)) {
			releaseKeyId = bundle.getLong(BUNDLE_RELEASE_SDI_ID);
		}
		Long trackKeyId = null;
		if (bundle.containsKey(BUNDLE_TRACK_SDI_ID)) {
			trackKeyId = bundle.getLong(BUNDLE_TRACK_SDI_ID);
		}

		return fetchLockerPage(serverAccessToken, shopId, countryCode, pageNumber, pageSize, releaseKeyId, trackKeyId);
	}

	// =============================================================
	// INNER CLASSES
	// =============================================================

	public static final class Result {

		/**
		 * Holds one of the RESULT_ constants.
		 */
		public final int mResult;
		/**
		 * Null on every error result, and on success it holds the server's totalItems.
		 */
		@Nullable public final Integer mTotalItems;
		/**
		 * A wildcard type, so lists of any SCMLockerRelease implementation, such as the private
		 * JSON classes, can be stored.
		 */
		@Nullable public List<? extends SCMLockerRelease> mReleases;

		public Result(final int result, @Nullable final List<? extends SCMLockerRelease> releases) {
			// The short constructor used for errors leaves the total count null.
			this(result, null, releases, null);
		}

		public Result(final int result, @Nullable final Integer totalItems, @Nullable final List<? extends SCMLockerRelease> releases,
		              @Nullable final Throwable error) {
			mResult = result;
			mTotalItems = totalItems;
			mReleases = releases;
		}

		/**
		 * True for both RESULT_ERROR and RESULT_NO_INTERNET.
		 */
		public boolean isFailure() {
			return mResult != RESULT_OK;
		}

		@SuppressWarnings("unchecked")
		public List<SCMLockerRelease> getReleases() {
			// The cast only changes the static type, and the same list object is returned.
			return (List<SCMLockerRelease>) mReleases;
		}

	}

	/**
	 * Mirrors a reply shaped as status plus locker.lockerReleases, which holds lockerRelease as an
	 * array and totalItems.
	 */
	@JSAKeepNames
	private static final class JsonResponse {

		@JsonProperty("status") private String mStatus;
		@JsonProperty("locker") private JsonLocker mLocker;

	}

	@JSAKeepNames
	private static final class JsonLocker {

		@JsonProperty("lockerReleases") private JsonLockerReleasesWrapper mReleases;

	}

	@JSAKeepNames
	private static final class JsonLockerReleasesWrapper {

		@JsonProperty("lockerRelease") private List<JsonLockerRelease> mReleases;
		/**
		 * A primitive int, so if totalItems is absent from the JSON it stays 0.
		 */
		@JsonProperty("totalItems") private int mTotalReleaseCount;

	}

	@JSAKeepNames
	private static final class JsonLockerRelease implements SCMLockerRelease {

		/**
		 * The reply nests the release id inside a "release" object.
		 */
		@JsonProperty("release") private JsonLockerReleaseInfo mReleaseInfo;
		@JsonProperty("lockerTracks") private JsonLockerTracksWrapper mLockerTracksObject;

		@NonNull
		@Override
		public List<? extends SCMLockerTrack> getLockerTracks() {
			// Returns the deserialized list itself.
			return mLockerTracksObject.mTracks;
		}

		@Override
		public long getSdiId() {
			return mReleaseInfo.mSdiId;
		}

		@Override
		public boolean equals(final Object o) {
			// Two releases are equal when their ids match, whatever SCMLockerRelease class each
			// one is.
			if (!(o instanceof SCMLockerRelease) || (((SCMLockerRelease) o).getSdiId() != getSdiId())) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// The id is cast down to an int, so an id of 4294967297 hashes to 1, and equal ids
			// still give equal hashes.
			return (int) getSdiId();
		}

	}

	@JSAKeepNames
	private static final class JsonLockerReleaseInfo {

		@JsonProperty("id") private long mSdiId;

	}

	@JSAKeepNames
	private static final class JsonLockerTracksWrapper {

		/**
		 * The reply wraps the track array in a "lockerTrack" field.
		 */
		@JsonProperty("lockerTrack") private List<JsonLockerTrack> mTracks;

	}

	@JSAKeepNames
	private static final class JsonLockerTrack implements SCMLockerTrack {

		@JsonProperty("track") private JsonLockerTrackInfo mTrackInfo;
		@JsonProperty("downloadUrls") private JsonLockerTrackDownloadUrlsWrapper mDownloadUrlsWrapper;

		@Override
		public long getSdiId() {
			return mTrackInfo.mSdiId;
		}

		@NonNull
		@Override
		public List<? extends SCMLockerTrackDownloadUrl> getDownloadUrls() {
			return mDownloadUrlsWrapper.mDownloadUrls;
		}

		@Override
		public boolean equals(final Object o) {
			// Tracks, like releases, are equal when their ids match.
			if (!(o instanceof SCMLockerTrack) || (((SCMLockerTrack) o).getSdiId() != getSdiId())) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return (int) getSdiId();
		}

	}

	@JSAKeepNames
	private static final class JsonLockerTrackInfo {

		@JsonProperty("id") private long mSdiId;

	}

	@JSAKeepNames
	private static final class JsonLockerTrackDownloadUrlsWrapper {

		/**
		 * The reply wraps the array of download entries in a "downloadUrl" field.
		 */
		@JsonProperty("downloadUrl") private List<JsonLockerTrackDownloadUrl> mDownloadUrls;

	}

	@JSAKeepNames
	private static final class JsonLockerTrackDownloadUrl implements SCMLockerTrackDownloadUrl {

		@JsonProperty("format") private JsonLockerTrackFileFormat mFileFormat;

		@NonNull
		@Override
		public SCMLockerTrackFileFormat getFileFormat() {
			return mFileFormat;
		}

		@Override
		public boolean equals(final Object o) {
			if (!(o instanceof SCMLockerTrackDownloadUrl)) {
				return false;
			}
			// Equality rests on the file format's equals, so two download entries are equal when
			// their formats have the same id.
			return ((SCMLockerTrackDownloadUrl) o).getFileFormat().equals(mFileFormat);
		}

		@Override
		public int hashCode() {
			// Uses the format's hash, which keeps it in step with equals above.
			return mFileFormat.hashCode();
		}

	}

	@JSAKeepNames
	private static final class JsonLockerTrackFileFormat implements SCMLockerTrackFileFormat {

		@JsonProperty("id") private long mSdiId;
		@JsonProperty("fileFormat") private String mFileFormat;
		/**
		 * The JSON carries the bit rate as a string, which getBitrate parses.
		 */
		@JsonProperty("bitRate") private String mBitRate;
		@JsonProperty("drmFree") private boolean mDrmFree;

		@Override
		public long getSdiId() {
			return mSdiId;
		}

		@NonNull
		public String getFileFormat() {
			return mFileFormat;
		}

		public int getBitrate() {
			// Parses the string bit rate with 0 as the fallback value.
			return JSAIntegerUtil.parseInt(mBitRate, 0);
		}

		public boolean isDrmFree() {
			return mDrmFree;
		}

		@Override
		public boolean equals(final Object o) {
			// Formats are equal when their ids match, and the file format name, bit rate and DRM
			// flag play no part in equality.
			if (!(o instanceof SCMLockerTrackFileFormat) || (((SCMLockerTrackFileFormat) o).getSdiId() != mSdiId)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Truncates the id to an int in the same way as the release and track hashes.
			return (int) mSdiId;
		}

	}

	/**
	 * Uses the same id-only equality and truncated hash as the other model classes.
	 */
	@JSAKeepNames
	private static final class JsonLockerArtist implements SCMLockerArtist {

		@JsonProperty("id") private long mSdiId;

		@Override
		public long getSdiId() {
			return mSdiId;
		}

		@Override
		public boolean equals(final Object o) {
			if (!(o instanceof SCMLockerArtist)) {
				return false;
			}

			if ((((SCMLockerArtist) o).getSdiId()) != mSdiId) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return (int) mSdiId;
		}

	}

}

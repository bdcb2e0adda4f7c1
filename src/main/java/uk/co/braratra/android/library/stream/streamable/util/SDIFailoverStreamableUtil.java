/*
 * Builds preview, locker-stream and catalogue streamables that handle an HTTP error by streaming
 * the track again and then failing over to the next supported format of its source. Each factory
 * method creates a FailoverCacheTrackWrapper holding the current cache track, then a failover
 * streamable. That streamable's constructor installs in the wrapper a factory for plain
 * streamables on the same contents, timeout, streams and listener. When the outer stream() catches
 * an HttpResponseException, it calls onFailure() and then the RetryDelegate, which runs
 * retryWithFailover. That loop streams the wrapper's current track, and on a listed status code
 * tryFailover finds or inserts the cache track for the next format and switches the wrapper to it.
 * The wrapper's track is the state shared by the outer streamable, the retry loop and the failure
 * report.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.TrackSource;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder.FolderType;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadCatalogTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadPreviewTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadStreamTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.Streamable;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.StreamListener;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;

public class SDIFailoverStreamableUtil {

	/**
	 * Injected statically; tryFailover uses it to insert a missing failover cache track, so
	 * injection has to be done before any failover can run.
	 */
	@Inject static SDIDatabaseCacheTrackPortal sDatabaseCacheTrackPortal;
	/**
	 * The codes (403 and 404) that let tryFailover switch formats; any other HTTP status ends the
	 * retry loop and goes to the failure listener.
	 */
	private static final int[] failoverStatusCodes = {
			HttpStatus.SC_FORBIDDEN,
			HttpStatus.SC_NOT_FOUND
	};
	private static final int[] defaultStatusCodes = {
			HttpStatus.SC_FORBIDDEN,
			HttpStatus.SC_NOT_FOUND
	};

	/**
	 * The wrapper starts with the original track and no failure listener, so a failure after the
	 * last failover is only logged. The streamable has to be constructed before any retry, because
	 * its constructor installs the wrapper's streamable factory.
	 */
	public static FailoverCacheTrackDownloadPreviewTrackStreamable createPreviewTrackStreamable(final SDIDbeCacheTrack originalTrack,
	                                                                                            Context context,
	                                                                                            HttpGetRequestContents httpGetRequestContents,
	                                                                                            int timeout,
	                                                                                            InputStream inputStream,
	                                                                                            OutputStream outputStream,
	                                                                                            boolean shouldCloseStreams, StreamListener listener,
	                                                                                            final SQLiteDatabase db) {

		final FailoverCacheTrackWrapper failoverConfig = new FailoverCacheTrackWrapper(originalTrack, null);
		FailoverCacheTrackDownloadPreviewTrackStreamable streamable = new FailoverCacheTrackDownloadPreviewTrackStreamable(failoverConfig, context,
				new RetryDelegate() {

					@Override
					public void retry() throws IOException {
						// Runs on the thread that called stream(), after its first
						// HttpResponseException; db is the database tryFailover uses for its
						// lookup, insert and transaction.
						retryWithFailover(failoverConfig, db);
					}
				},
				httpGetRequestContents,
				timeout,
				inputStream,
				outputStream,
				listener,
				db);
		return streamable;
	}


	/**
	 * Same wiring as createPreviewTrackStreamable, for a DOWNLOAD_STREAM_TRACK track, whose
	 * failover formats come from SDIDownloadStreamTrackJob.
	 */
	public static FailoverCacheTrackDownloadStreamTrackStreamable createDownloadStreamTrackStreamable(final SDIDbeCacheTrack originalTrack,
	                                                                                                  Context context,
	                                                                                                  HttpGetRequestContents httpGetRequestContents,
	                                                                                                  int timeout,
	                                                                                                  InputStream inputStream,
	                                                                                                  OutputStream outputStream,
	                                                                                                  boolean shouldCloseStreams, StreamListener listener,
	                                                                                                  final SQLiteDatabase db) {

		final FailoverCacheTrackWrapper failoverConfig = new FailoverCacheTrackWrapper(originalTrack, null);
		FailoverCacheTrackDownloadStreamTrackStreamable failoverCacheTrackDownloadStreamTrackStreamable = new FailoverCacheTrackDownloadStreamTrackStreamable(failoverConfig,
				context,
				new RetryDelegate() {

					@Override
					public void retry() throws IOException {
						retryWithFailover(failoverConfig, db);
					}
				},
				httpGetRequestContents,
				timeout,
				inputStream,
				outputStream,
				listener,
				db);
		return failoverCacheTrackDownloadStreamTrackStreamable;
	}

	/**
	 * Same wiring again, for a DOWNLOAD_CATALOG_TRACK track, whose failover formats come from
	 * SDIDownloadCatalogTrackJob.
	 */
	public static FailoverCacheTrackDownloadCatalogTrackStreamable createCatalogTrackStreamable(final SDIDbeCacheTrack originalTrack,
	                                                                                            Context context,
	                                                                                            HttpGetRequestContents httpGetRequestContents,
	                                                                                            int timeout,
	                                                                                            InputStream inputStream,
	                                                                                            OutputStream outputStream,
	                                                                                            boolean shouldCloseStreams, StreamListener listener,
	                                                                                            final SQLiteDatabase db) {

		final FailoverCacheTrackWrapper failoverConfig = new FailoverCacheTrackWrapper(originalTrack, null);
		FailoverCacheTrackDownloadCatalogTrackStreamable failoverCacheTrackDownloadCatalogTrackStreamable = new FailoverCacheTrackDownloadCatalogTrackStreamable(failoverConfig,
				context,
				new RetryDelegate() {

					@Override
					public void retry() throws IOException {
						retryWithFailover(failoverConfig, db);
					}
				},
				httpGetRequestContents,
				timeout,
				inputStream,
				outputStream,
				listener,
				db);
		return failoverCacheTrackDownloadCatalogTrackStreamable;
	}

	private static StreamListener wrapListener(final StreamListener streamListener) {
		return new SimpleProxiedStreamListener(streamListener, null);
	}

	/**
	 * The first pass requests the wrapper's current track again with a fresh streamable, since
	 * only tryFailover switches the track. For example, with supported formats [A, B] and a track
	 * in A: A is streamed again; if it fails with 404, the wrapper moves to B and B is streamed.
	 * Once getFailoverFormat(B) returns null, tryFailover returns false, the listener is told and
	 * the exception is rethrown. Only HttpResponseException is caught, so other IOExceptions and
	 * the IllegalStateException from a failed insert leave without the failure listener.
	 */
	private static void retryWithFailover(FailoverStreamableHelperConfig failoverConfig, SQLiteDatabase db) throws IOException {

		if (failoverConfig == null) {
			throw new IllegalArgumentException();
		}

		// keep streaming the current track, switching to a failover track while one is available
		Streamable streamable = null;
		// Leaves only by the return after a completed stream or by a thrown exception.
		while (true) {

			try {

				// Read on every pass, so a track switched by tryFailover is the one streamed next.
				SDIDbeCacheTrack track = failoverConfig.getCacheTrack();
				// A new streamable each pass, built by the factory that the failover streamable
				// installed; with no factory set, createStreamable throws a NullPointerException.
				streamable = failoverConfig.createStreamable(track);

				streamable.stream();

				// streaming has completed
				return;
			}
			catch (HttpResponseException ex) {
				// streamable still holds the one that just failed, which tryFailover checks for an
				// earlier failure.
				if (!tryFailover(streamable, failoverConfig, ex, db)) {
					// The limit is only reported to the listener; this loop does not count against
					// it.
					int badRetryLimit = failoverConfig.getBadRetryLimit();
					failoverConfig.getFailureListener().onFailure(failoverConfig.getFailureSource(), failoverConfig.getFailureDetails(), badRetryLimit, ex);
					throw ex;
				}
			}
		}
	}

	/**
	 * Returns true after switching the wrapper to the cache track for the next format. Returns
	 * false when the streamable is null or has failed before, when the status code is not listed,
	 * or when no next format exists. A failed insert throws IllegalStateException instead, and the
	 * transaction is not marked successful.
	 */
	private static boolean tryFailover(Streamable streamable, FailoverStreamableHelperConfig failoverConfig, HttpResponseException ex, SQLiteDatabase db) {

		if (failoverConfig == null || ex == null) {
			throw new IllegalArgumentException();
		}

		// only fail over if this streamable has not failed before
		// and the exception has a failover status code
		if (streamable != null && streamable.getFailureCount() == 0 && JSAArrayUtil.containsInt(failoverConfig.getFailoverStatusCodes(), ex.getStatusCode())) {

			// get the original cache track and the format to fail over to
			SDIDbeCacheTrack originalCacheTrack = failoverConfig.getCacheTrack();
			// Looked up before the transaction opens. After an earlier failover this is the format
			// of the track switched to then, so the supported list is walked one step per
			// failover.
			SDIFormat failoverFormat = failoverConfig.getFailoverFormat(originalCacheTrack.getDerivedFormat());

			// if a failover format exists
			if (failoverFormat != null) {

				JSATypedDbBase<SDIDbeCacheTrack> cacheTrackDatabase = SDIApplication.getDbHelper().getTypedDb(SDIDbeCacheTrack.class);

				// find the failover track, or create it if it does not exist yet
				db.beginTransaction();
				// Lookup, optional insert and switch share one transaction on db; any exception
				// skips setTransactionSuccessful, so endTransaction rolls the work back.
				try {
					// Matches on external id, source and format id, so a failover track made
					// earlier for the same track and format is reused instead of inserted again.
					SDIDbeCacheTrack failoverCacheTrack = cacheTrackDatabase.getSelectedItem(
							new String[]{"sdicachetrack_external_id", "sdicachetrack_track_source", "sdicachetrack_format_id"},
							new String[]{
									originalCacheTrack.getExternalId(),
									originalCacheTrack.getTrackSource().toString(),
									Long.toString(failoverFormat.getDbId())
							},
							db,
							true);
					if (failoverCacheTrack == null) {
						try {
							// The new track keeps the original's source and goes into the CACHE
							// folder type, so later calls to getFailoverFormat read the same
							// source's format list.
							SDIDbeCacheTrack newFailoverCacheTrack = sDatabaseCacheTrackPortal.insertCacheTrackInFolderType(originalCacheTrack.getDerivedTrack(), failoverFormat, originalCacheTrack.getTrackSource(), -1, FolderType.CACHE);
							if (newFailoverCacheTrack == null) {
								throw new IllegalStateException("new track cannot be inserted: " + originalCacheTrack.getDerivedTrack() + " " + failoverFormat + " " + originalCacheTrack.getTrackSource());
							}
							// Reads the inserted row back through the typed database on the same
							// db, inside the open transaction.
							failoverCacheTrack = cacheTrackDatabase.getItem(newFailoverCacheTrack, db, true);

						}
						catch (IOException ex1) {
							// An IOException is logged and turned into the same
							// IllegalStateException as a null insert result, so both insert
							// failures surface the same way.
							JSALogUtil.logError("error inserting new cache track", ex1);
							throw new IllegalStateException("new track cannot be inserted: " + originalCacheTrack.getDerivedTrack() + " " + failoverFormat + " " + originalCacheTrack.getTrackSource());
						}
					}
					// The wrapper is switched before the commit; the next loop pass and the outer
					// streamable's getCacheTrack both read this track.
					failoverConfig.setCacheTrack(failoverCacheTrack);

					db.setTransactionSuccessful();

				}
				finally {
					db.endTransaction();
				}

				// failover exists
				return true;
			}
		}

		return false;
	}

	/**
	 * What a failover retry works with: the cache track being streamed (switched to a failover
	 * track on a retry), how to stream one, the status codes that allow a failover and the format
	 * to fail over to, and whom to tell when it fails for good.
	 */
	interface FailoverStreamableHelperConfig {

		@NonNull
		SDIDbeCacheTrack getCacheTrack();

		void setCacheTrack(@NonNull SDIDbeCacheTrack cacheTrack);

		/** A streamable for a cache track, on the same connection as the one that failed. */
		@NonNull
		Streamable createStreamable(@NonNull SDIDbeCacheTrack cacheTrack) throws IOException;

		/**
		 * Checked against the exception's status code by tryFailover.
		 */
		int[] getFailoverStatusCodes();

		/** @return the format to try after format, null when there is none */
		@Nullable
		SDIFormat getFailoverFormat(@Nullable SDIFormat format);

		/**
		 * Passed only to FailureListener.onFailure.
		 */
		int getBadRetryLimit();

		@NonNull
		FailureListener getFailureListener();

		/**
		 * Read after the last failover, so it describes the source of the track last tried.
		 */
		@NonNull
		String getFailureSource();

		@NonNull
		String getFailureDetails();
	}

	/**
	 * Hears a stream that failed even after its failovers.
	 */
	interface FailureListener {
		/**
		 * Called once per failed retry loop, just before retryWithFailover rethrows error.
		 */
		void onFailure(@NonNull String source, @NonNull String details, int badRetryLimit, @NonNull IOException error);
	}

	/**
	 * Runs the failover retries for a streamable that failed.
	 */
	interface RetryDelegate {
		/**
		 * Returns after a completed stream, or throws the last error once no failover is left.
		 */
		void retry() throws IOException;
	}

	/**
	 * The failover config of one cache track: it fails over along its source's supported formats,
	 * in their order, after a 403 or 404. The streamable it belongs to says how a cache track is
	 * streamed.
	 */
	static class FailoverCacheTrackWrapper implements FailoverStreamableHelperConfig {

		/** Streams a cache track on a streamable's connection. */
		interface StreamableFactory {
			/**
			 * The streamable returned streams the given cacheTrack, not whatever the wrapper holds
			 * later.
			 */
			@NonNull
			Streamable create(@NonNull SDIDbeCacheTrack cacheTrack);
		}

		/**
		 * Reported to the failure listener only; it limits nothing here.
		 */
		private static final int BAD_RETRY_LIMIT = 1;

		/**
		 * Starts as the original track and is replaced by tryFailover; read and written only
		 * through the synchronized accessors.
		 */
		private SDIDbeCacheTrack cacheTrack;
		@Nullable private final FailureListener failureListener;
		/**
		 * Set by the failover streamable's constructor; createStreamable needs it before the first
		 * retry.
		 */
		private StreamableFactory streamableFactory;

		FailoverCacheTrackWrapper(@NonNull SDIDbeCacheTrack cacheTrack, @Nullable FailureListener failureListener) {
			this.cacheTrack = cacheTrack;
			this.failureListener = failureListener;
		}

		void setStreamableFactory(@NonNull StreamableFactory streamableFactory) {
			this.streamableFactory = streamableFactory;
		}

		@NonNull
		@Override
		public synchronized SDIDbeCacheTrack getCacheTrack() {
			return cacheTrack;
		}

		@Override
		public synchronized void setCacheTrack(@NonNull SDIDbeCacheTrack cacheTrack) {
			this.cacheTrack = cacheTrack;
		}

		@NonNull
		@Override
		public Streamable createStreamable(@NonNull SDIDbeCacheTrack cacheTrack) throws IOException {
			return streamableFactory.create(cacheTrack);
		}

		@Override
		public int[] getFailoverStatusCodes() {
			return failoverStatusCodes;
		}

		@Nullable
		@Override
		public SDIFormat getFailoverFormat(@Nullable SDIFormat format) {
			// Uses the readable database; tryFailover calls this before it begins its transaction
			// on the writable one.
			final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
			final SDIFormat[] formats;
			// Uses the current track's source. Failover tracks are inserted with the original's
			// source, so the source stays the same across failovers.
			final TrackSource trackSource = getCacheTrack().getTrackSource();
			if (trackSource.equals(TrackSource.DOWNLOAD_STREAM_TRACK)) {
				formats = SDIDownloadStreamTrackJob.getSupportedFormats(db);
			} else if (trackSource.equals(TrackSource.DOWNLOAD_PREVIEW_TRACK)) {
				formats = SDIDownloadPreviewTrackJob.getSupportedFormats(db);
			} else if (trackSource.equals(TrackSource.DOWNLOAD_CATALOG_TRACK)) {
				formats = SDIDownloadCatalogTrackJob.getSupportedFormats(db);
			} else {
				// DOWNLOAD_TRACK and any other source have no failover formats.
				return null;
			}
			// Stops one short of the end because the last format has no successor. For example,
			// with formats [A, B, C]: A gives B, B gives C, and C or a format not in the list
			// gives null. An empty list skips the loop and gives null.
			for (int i = 0; i < formats.length - 1; i++) {
				if (formats[i].equals(format)) {
					return formats[i + 1];
				}
			}
			return null;
		}

		@Override
		public int getBadRetryLimit() {
			return BAD_RETRY_LIMIT;
		}

		@NonNull
		@Override
		public FailureListener getFailureListener() {
			// The factory methods in this class pass null, so the logging fallback is used; a new
			// instance is built on each call.
			if (failureListener != null) {
				return failureListener;
			}
			return new FailureListener() {
				@Override
				public void onFailure(@NonNull String source, @NonNull String details, int badRetryLimit, @NonNull IOException error) {
					JSALogUtil.logError("stream failed after failover: " + source + " " + details, error);
				}
			};
		}

		@NonNull
		@Override
		public String getFailureSource() {
			// The source of the current track, which failover never changes.
			return getCacheTrack().getTrackSource().toString();
		}

		@NonNull
		@Override
		public String getFailureDetails() {
			// The current track's text, so after a failover it describes the failover track rather
			// than the original.
			return getCacheTrack().toString();
		}
	}

	/**
	 * A preview streamed from its cache track; a refused request is retried in the failover
	 * formats.
	 */
	public static class FailoverCacheTrackDownloadPreviewTrackStreamable extends CacheTrackDownloadPreviewTrackStreamable {

		/**
		 * The same wrapper the retry delegate closes over; shared with the retry streamables.
		 */
		private final FailoverCacheTrackWrapper config;
		private final RetryDelegate retryDelegate;

		/**
		 * db is accepted but not kept; the retry delegate already holds the database tryFailover
		 * uses.
		 */
		FailoverCacheTrackDownloadPreviewTrackStreamable(@NonNull FailoverCacheTrackWrapper config, @NonNull final Context context, @NonNull RetryDelegate retryDelegate,
		                                                 @NonNull final HttpGetRequestContents contents, final int timeout, @NonNull final InputStream inputStream,
		                                                 @NonNull final OutputStream outputStream, @Nullable final StreamListener listener, @NonNull SQLiteDatabase db) {
			super(context, contents, timeout, inputStream, outputStream, listener);
			this.config = config;
			this.retryDelegate = retryDelegate;
			// Installs the factory in the shared wrapper; retryWithFailover relies on this having
			// run before stream() can fail.
			config.setStreamableFactory(new FailoverCacheTrackWrapper.StreamableFactory() {
				@NonNull
				@Override
				public Streamable create(@NonNull final SDIDbeCacheTrack cacheTrack) {
					// A plain preview streamable rather than a failover one, so its
					// HttpResponseException reaches retryWithFailover's catch instead of starting
					// a nested retry. It reuses this streamable's contents, timeout, streams and
					// listener.
					return new CacheTrackDownloadPreviewTrackStreamable(context, contents, timeout, inputStream, outputStream, listener) {
						@NonNull
						@Override
						public SDIDbeCacheTrack getCacheTrack() {
							return cacheTrack;
						}
					};
				}
			});
		}

		@NonNull
		@Override
		public SDIDbeCacheTrack getCacheTrack() {
			return config.getCacheTrack();
		}

		@Override
		public void stream() throws IOException {
			try {
				super.stream();
			} catch (HttpResponseException e) {
				onFailure();
				retryDelegate.retry();
			}
		}
	}

	/**
	 * A track of the user's locker streamed from its cache track; a refused request is retried in
	 * the failover formats.
	 */
	public static class FailoverCacheTrackDownloadStreamTrackStreamable extends CacheTrackDownloadStreamTrackStreamable {

		/**
		 * Shared with the retry delegate and the retry streamables.
		 */
		private final FailoverCacheTrackWrapper config;
		private final RetryDelegate retryDelegate;

		FailoverCacheTrackDownloadStreamTrackStreamable(@NonNull FailoverCacheTrackWrapper config, @NonNull final Context context, @NonNull RetryDelegate retryDelegate,
		                                                @NonNull final HttpGetRequestContents contents, final int timeout, @NonNull final InputStream inputStream,
		                                                @NonNull final OutputStream outputStream, @Nullable final StreamListener listener, @NonNull SQLiteDatabase db) {
			super(context, contents, timeout, inputStream, outputStream, listener);
			this.config = config;
			this.retryDelegate = retryDelegate;
			// Must be installed before any retry; the streamables it builds are plain
			// locker-stream ones, so their errors return to the retry loop.
			config.setStreamableFactory(new FailoverCacheTrackWrapper.StreamableFactory() {
				@NonNull
				@Override
				public Streamable create(@NonNull final SDIDbeCacheTrack cacheTrack) {
					return new CacheTrackDownloadStreamTrackStreamable(context, contents, timeout, inputStream, outputStream, listener) {
						@NonNull
						@Override
						public SDIDbeCacheTrack getCacheTrack() {
							return cacheTrack;
						}
					};
				}
			});
		}

		@NonNull
		@Override
		public SDIDbeCacheTrack getCacheTrack() {
			return config.getCacheTrack();
		}

		@Override
		public void stream() throws IOException {
			try {
				super.stream();
			} catch (HttpResponseException e) {
				onFailure();
				retryDelegate.retry();
			}
		}
	}

	/**
	 * A catalogue track streamed from its cache track; a refused request is retried in the
	 * failover formats.
	 */
	public static class FailoverCacheTrackDownloadCatalogTrackStreamable extends CacheTrackDownloadCatalogTrackStreamable {

		/**
		 * Shared with the retry delegate and the retry streamables.
		 */
		private final FailoverCacheTrackWrapper config;
		private final RetryDelegate retryDelegate;

		FailoverCacheTrackDownloadCatalogTrackStreamable(@NonNull FailoverCacheTrackWrapper config, @NonNull final Context context, @NonNull RetryDelegate retryDelegate,
		                                                 @NonNull final HttpGetRequestContents contents, final int timeout, @NonNull final InputStream inputStream,
		                                                 @NonNull final OutputStream outputStream, @Nullable final StreamListener listener, @NonNull SQLiteDatabase db) {
			super(context, contents, timeout, inputStream, outputStream, listener);
			this.config = config;
			this.retryDelegate = retryDelegate;
			// Must be installed before any retry; the catalogue streamables it builds share this
			// one's streams and listener.
			config.setStreamableFactory(new FailoverCacheTrackWrapper.StreamableFactory() {
				@NonNull
				@Override
				public Streamable create(@NonNull final SDIDbeCacheTrack cacheTrack) {
					return new CacheTrackDownloadCatalogTrackStreamable(context, contents, timeout, inputStream, outputStream, listener) {
						@NonNull
						@Override
						public SDIDbeCacheTrack getCacheTrack() {
							return cacheTrack;
						}
					};
				}
			});
		}

		@NonNull
		@Override
		public SDIDbeCacheTrack getCacheTrack() {
			return config.getCacheTrack();
		}

		@Override
		public void stream() throws IOException {
			try {
				super.stream();
			} catch (HttpResponseException e) {
				onFailure();
				retryDelegate.retry();
			}
		}
	}
}

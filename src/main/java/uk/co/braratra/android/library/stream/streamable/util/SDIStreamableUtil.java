/*
 * Builds the streamables used to play a cache track, after checking that the track's source fits
 * the requested kind. The preview, catalogue and locker-stream builders open the writable database
 * and build an array of listeners: the caller's listener first if given, a
 * CacheTrackStreamListener, and for preview and locker-stream a source-specific listener. They
 * pass that array as one ProxiedStreamListener to SDIFailoverStreamableUtil. Once the failover
 * streamable exists, each listener in the array that is a FailoverCacheTrackableStreamListener
 * receives it, so that step has to come last. createStreamable picks the builder by track source,
 * and createDownloadStreamable builds a download streamable from a track id and format, with no
 * cache track and no failover.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack.TrackSource;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadCatalogTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadPreviewTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackDownloadStreamTrackStreamable;
import uk.co.braratra.android.library.stream.SDIStreamService.CacheTrackStreamable;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadStreamTrackStreamable;
import uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil.FailoverCacheTrackDownloadCatalogTrackStreamable;
import uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil.FailoverCacheTrackDownloadPreviewTrackStreamable;
import uk.co.braratra.android.library.stream.streamable.util.SDIFailoverStreamableUtil.FailoverCacheTrackDownloadStreamTrackStreamable;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.ProxiedStreamListener;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.StreamListener;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;

public class SDIStreamableUtil {

	@Inject static SDIDatabaseStorageFolderPortal sDatabaseStorageFolderPortal;

	/**
	 * Chooses the builder by the track's source, with no extra listener; createStreamableBySource
	 * lists which sources are accepted.
	 */
	@NonNull
	public static CacheTrackStreamable createStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputStream, boolean shouldCloseStreams) {
		return createStreamableBySource(context, cacheTrack, htmlGetRequestContents, timeout, inputStream, outputStream, shouldCloseStreams, null);
	}

	/**
	 * Overload with no caller listener.
	 */
	@NonNull
	public static CacheTrackDownloadPreviewTrackStreamable createPreviewStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputStream, boolean shouldCloseStreams) {
		return createPreviewStreamable(context, cacheTrack, htmlGetRequestContents, timeout, inputStream, outputStream, shouldCloseStreams, null);
	}

	/**
	 * Throws IllegalArgumentException for a null context or track, or for a track whose source is
	 * not DOWNLOAD_PREVIEW_TRACK; listener may be null.
	 */
	@NonNull
	public static CacheTrackDownloadPreviewTrackStreamable createPreviewStreamable(final Context appContext, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputStream, boolean shouldCloseStreams, StreamListener listener) {

		if (appContext == null || cacheTrack == null) {
			throw new IllegalArgumentException();
		}
		if (cacheTrack.getTrackSource().equals(TrackSource.DOWNLOAD_PREVIEW_TRACK) == false) {
			throw new IllegalArgumentException("source invalid");
		}

		// Writable because the same db goes to tryFailover, which may insert a cache track inside
		// a transaction on it.
		SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		CacheTrackStreamListener cacheTrackStreamListener = new CacheTrackStreamListener(appContext, db, null);
		DownloadPreviewTrackStreamListener downloadPreviewTrackStreamListener = new DownloadPreviewTrackStreamListener(null);

		// The array is walked again after creation, so it must hold the same listener objects that
		// are given to the proxy.
		StreamListener[] listeners = null;
		if (listener != null) {
			listeners = new StreamListener[]{
					listener,
					cacheTrackStreamListener,
					downloadPreviewTrackStreamListener
			};
		} else {
			listeners = new StreamListener[]{
					cacheTrackStreamListener,
					downloadPreviewTrackStreamListener
			};
		}

		// db reaches the retry delegate, which uses it for the failover lookup and insert.
		FailoverCacheTrackDownloadPreviewTrackStreamable failoverCacheTrackDownloadPreviewTrackStreamable = SDIFailoverStreamableUtil.createPreviewTrackStreamable(
				cacheTrack,
				appContext,
				htmlGetRequestContents,
				timeout,
				inputStream,
				outputStream,
				shouldCloseStreams,
				new ProxiedStreamListener(listeners),
				db);
		// Runs after creation because the listeners were built before the streamable existed; only
		// listeners of this type are handed the streamable.
		for (StreamListener streamListener : listeners) {
			if (streamListener instanceof FailoverCacheTrackableStreamListener) {
				((FailoverCacheTrackableStreamListener) streamListener).setStreamable(failoverCacheTrackDownloadPreviewTrackStreamable);
			}
		}
		return failoverCacheTrackDownloadPreviewTrackStreamable;
	}

	/**
	 * Overload with no caller listener.
	 */
	@NonNull
	public static CacheTrackDownloadCatalogTrackStreamable createCatalogStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputStream, boolean shouldCloseStreams) {
		return createCatalogStreamable(context, cacheTrack, htmlGetRequestContents, timeout, inputStream, outputStream, shouldCloseStreams, null);
	}

	/**
	 * Same assembly as createPreviewStreamable, but there is no source-specific listener: only the
	 * caller's listener, if any, and the cache track listener.
	 */
	@NonNull
	public static CacheTrackDownloadCatalogTrackStreamable createCatalogStreamable(final Context appContext, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputStream, boolean shouldCloseStreams, StreamListener listener) {

		if (appContext == null || cacheTrack == null) {
			throw new IllegalArgumentException();
		}
		if (cacheTrack.getTrackSource().equals(TrackSource.DOWNLOAD_CATALOG_TRACK) == false) {
			throw new IllegalArgumentException("source invalid");
		}

		// Writable for the same reason as in the preview builder: tryFailover may insert into it.
		SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

		CacheTrackStreamListener cacheTrackStreamListener = new CacheTrackStreamListener(appContext, db, null);

		StreamListener[] listeners = null;
		if (listener != null) {
			listeners = new StreamListener[]{
					listener,
					cacheTrackStreamListener,
			};
		} else {
			listeners = new StreamListener[]{
					cacheTrackStreamListener,
			};
		}

		FailoverCacheTrackDownloadCatalogTrackStreamable failoverCacheTrackDownloadPreviewTrackStreamable = SDIFailoverStreamableUtil.createCatalogTrackStreamable(
				cacheTrack,
				appContext,
				htmlGetRequestContents,
				timeout,
				inputStream,
				outputStream,
				shouldCloseStreams,
				new ProxiedStreamListener(listeners),
				db);
		// Hands the created streamable to any listener of the failover-aware type, as in the
		// preview builder.
		for (StreamListener streamListener : listeners) {
			if (streamListener instanceof FailoverCacheTrackableStreamListener) {
				((FailoverCacheTrackableStreamListener) streamListener).setStreamable(failoverCacheTrackDownloadPreviewTrackStreamable);
			}
		}
		return failoverCacheTrackDownloadPreviewTrackStreamable;
	}

	@NonNull
	private static CacheTrackStreamable createStreamableBySource(final Context appContext, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputStream, boolean shouldCloseStreams, StreamListener listener) {

		if (appContext == null || cacheTrack == null) {
			throw new IllegalArgumentException();
		}

		// Only the locker-stream and preview sources lead to a streamable here.
		switch (cacheTrack.getTrackSource()) {
			case DOWNLOAD_TRACK: {
				// DOWNLOAD_TRACK throws IllegalStateException, unlike the IllegalArgumentException
				// for an unknown source.
				throw new IllegalStateException("download tracks can no longer be made into streamables");
			}
			case DOWNLOAD_STREAM_TRACK: {
				return createDownloadStreamTrackStreamable(appContext, cacheTrack, htmlGetRequestContents, timeout, inputStream, outputStream, shouldCloseStreams, listener);
			}
			case DOWNLOAD_PREVIEW_TRACK: {
				return createPreviewStreamable(appContext, cacheTrack, htmlGetRequestContents, timeout, inputStream, outputStream, shouldCloseStreams, listener);
			}
			default: {
				// DOWNLOAD_CATALOG_TRACK also lands here; catalogue streamables are built only
				// through createCatalogStreamable.
				throw new IllegalArgumentException("streamable track source unknown: " + cacheTrack.getTrackSource());
			}
		}
	}

	/**
	 * Same assembly as createPreviewStreamable, with a DownloadStreamTrackStreamListener, which
	 * also takes the context, as the source-specific listener.
	 */
	@NonNull
	private static CacheTrackDownloadStreamTrackStreamable createDownloadStreamTrackStreamable(final Context appContext, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputStream, boolean shouldCloseStreams, StreamListener listener) {
		if (appContext == null || cacheTrack == null) {
			throw new IllegalArgumentException();
		}
		if (cacheTrack.getTrackSource().equals(TrackSource.DOWNLOAD_STREAM_TRACK) == false) {
			throw new IllegalArgumentException("source invalid");
		}

		// Writable, because tryFailover may insert a locker-stream failover track into it.
		SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

		CacheTrackStreamListener cacheTrackStreamListener = new CacheTrackStreamListener(appContext, db, null);
		DownloadStreamTrackStreamListener downloadStreamTrackStreamListener = new DownloadStreamTrackStreamListener(appContext, null);

		StreamListener[] listeners = null;
		if (listener != null) {
			listeners = new StreamListener[]{
					listener,
					cacheTrackStreamListener,
					downloadStreamTrackStreamListener
			};
		} else {
			listeners = new StreamListener[]{
					cacheTrackStreamListener,
					downloadStreamTrackStreamListener
			};
		}

		FailoverCacheTrackDownloadStreamTrackStreamable failoverCacheTrackDownloadStreamTrackStreamable = SDIFailoverStreamableUtil.createDownloadStreamTrackStreamable(
				cacheTrack,
				appContext,
				htmlGetRequestContents,
				timeout,
				inputStream,
				outputStream,
				shouldCloseStreams,
				new ProxiedStreamListener(listeners),
				db);
		// Hands the created streamable to any listener of the failover-aware type, as in the
		// preview builder.
		for (StreamListener streamListener : listeners) {
			if (streamListener instanceof FailoverCacheTrackableStreamListener) {
				((FailoverCacheTrackableStreamListener) streamListener).setStreamable(failoverCacheTrackDownloadStreamTrackStreamable);
			}
		}
		return failoverCacheTrackDownloadStreamTrackStreamable;
	}

	/**
	 * Only a null context is rejected; the FormatFetcher returns the captured format and track id
	 * on every call.
	 */
	@NonNull
	public static SDIDownloadStreamTrackStreamable createDownloadStreamable(final Context appContext, final long trackId, final SDIFormat requestedFormat, HttpGetRequestContents htmlGetRequestContents, int timeout, InputStream inputStream, OutputStream outputSteram) {
		if (appContext == null) {
			throw new IllegalArgumentException();
		}

		return new SDIDownloadStreamTrackStreamable(appContext, new SDIDownloadStreamTrackStreamable.FormatFetcher() {

			@Override
			public SDIFormat getFormat() {
				return requestedFormat;
			}

			@Override
			public long getTrackId() {
				return trackId;
			}
		}, htmlGetRequestContents, timeout, inputStream, outputSteram);
	}

}

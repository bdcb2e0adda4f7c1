/*
 * Runs three store searches one after another, for releases, artists and then tracks, each asking
 * for page 1 with the same page size. The stop flag is checked between searches, so a stopped job
 * returns a partial Result in which the later kinds have empty lists and zero counts. Each hit is
 * wrapped in its kind's search result type, and each total is kept apart from its list.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.eo.search.SDIArtistSearchResult;
import uk.co.braratra.android.library.eo.search.SDIReleaseSearchResult;
import uk.co.braratra.android.library.eo.search.SDITrackSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;

/**
 * Searches the store for a query: its matching releases, artists and tracks (the first page of
 * each), with how many of each match in all.
 */
public class SDISearchShopJob extends JSABackgroundJob.SimpleBackgroundJob<SDISearchShopJob.Result> {

	/**
	 * Bundle keys written by createArgs and read back in executeStoppable.
	 */
	private static final String EXTRA_QUERY = "extra_query";
	private static final String EXTRA_PAGE_SIZE = "extra_page_size";

	/** How many of each kind a search lists. */
	public static final int DEFAULT_PAGE_SIZE = 20;

	/** The job's result: the matches of each kind and their totals. */
	public static class Result {
		public final List<SDIReleaseSearchResult> releaseResults = new ArrayList<>();
		public final List<SDIArtistSearchResult> artistResults = new ArrayList<>();
		public final List<SDITrackSearchResult> trackResults = new ArrayList<>();

		/**
		 * These totals come from the store and can be larger than the lists; they are
		 * package-private so only executeStoppable sets them.
		 */
		int releaseCount;
		int artistCount;
		int trackCount;

		public int getReleaseCount() {
			return releaseCount;
		}

		public int getArtistCount() {
			return artistCount;
		}

		public int getTrackCount() {
			return trackCount;
		}
	}

	/** The job's parameters: the query, and how many of each kind to list. */
	public static Bundle createArgs(String query, int pageSize) {
		final Bundle bundle = new Bundle();
		bundle.putString(EXTRA_QUERY, query);
		bundle.putInt(EXTRA_PAGE_SIZE, pageSize);
		return bundle;
	}

	public static Bundle createArgs(String query) {
		return createArgs(query, DEFAULT_PAGE_SIZE);
	}

	@Override
	public Result executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		// A missing query becomes an empty string and is still searched.
		final String query = params.getString(EXTRA_QUERY, "");
		final int pageSize = params.getInt(EXTRA_PAGE_SIZE, DEFAULT_PAGE_SIZE);
		final Result result = new Result();

		final SDIPurchasableSearchResult.XmlSearchResponse releases = search(context, "release", query, pageSize);
		// The total counts every match, not just this page: 57 matching releases with a page size
		// of 20 give 20 results and a count of 57.
		result.releaseCount = releases.getTotal();
		if (releases.getReleases() != null) {
			for (final SDIGetArtistReleasesJob.XmlRelease release : releases.getReleases()) {
				result.releaseResults.add(new SDIReleaseSearchResult(release));
			}
		}
		// A null stoppable is allowed and means the job can't be stopped; when stopped, the artist
		// and track searches never run.
		if (stoppable != null && stoppable.isStopped()) {
			return result;
		}

		final SDIPurchasableSearchResult.XmlSearchResponse artists = search(context, "artist", query, pageSize);
		result.artistCount = artists.getTotal();
		if (artists.getArtists() != null) {
			for (final SDIGetArtistDetailsJob.XmlArtist artist : artists.getArtists()) {
				result.artistResults.add(new SDIArtistSearchResult(artist));
			}
		}
		if (stoppable != null && stoppable.isStopped()) {
			return result;
		}

		// No stop check follows the last search, since the result is complete at that point.
		final SDIPurchasableSearchResult.XmlSearchResponse tracks = search(context, "track", query, pageSize);
		result.trackCount = tracks.getTotal();
		if (tracks.getTracks() != null) {
			for (final SDIGetArtistTopTracksJob.XmlTrack track : tracks.getTracks()) {
				result.trackResults.add(new SDITrackSearchResult(track));
			}
		}
		return result;
	}

	/** One kind's search: /1.2/{kind}/search?q=..&page=1&pageSize=.. */
	private static SDIPurchasableSearchResult.XmlSearchResponse search(Context context, String kind, String query, int pageSize) throws Exception {
		// Always asks for the first page; later pages are not fetched here.
		final List<JSATuple<String, String>> params = new ArrayList<>();
		params.add(new JSATuple<>("q", query));
		params.add(new JSATuple<>("page", "1"));
		params.add(new JSATuple<>("pageSize", Integer.toString(pageSize)));
		// The kind forms both the search path and the label passed to fetch.
		return SDIXmlResponse.fetch(context, "/1.2/" + kind + "/search", params, SDIPurchasableSearchResult.XmlSearchResponse.class, kind + " search");
	}
}

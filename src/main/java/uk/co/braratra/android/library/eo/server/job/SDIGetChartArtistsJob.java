/*
 * Fetches one page of the store's artist chart through a signed request and returns its artists
 * together with the answer's cache entry and the chart's total size. fetchChartArtists does the
 * work and can be called directly with its inputs. executeStoppable supplies those inputs from
 * SDIApplication and the user's preferences, and takes the page number from the bundle made by
 * createBundle. The XML is parsed into SDIChartsUtil.ChartArtistResponse, whose error field
 * decides whether the answer is accepted.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.util.SDIChartsUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Asks the store for one page (from 1) of its artist chart; the result holds the page's chart
 * artists, the answer's cache entry (when it was served) and the chart's metadata (its size).
 */
public class SDIGetChartArtistsJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetChartArtistsJob.Result> {

	private static final String EXTRA_PAGE = "extra_page";

	/** The chart's size as the store gave it with a page. */
	public static class Metadata {
		/**
		 * The chart's total item count as parsed from the answer, which can exceed the length of
		 * the page's artist list.
		 */
		private final int totalItems;

		public Metadata(int totalItems) {
			this.totalItems = totalItems;
		}

		public int getTotalItems() {
			return totalItems;
		}
	}

	/** One page of the chart, with the answer's cache entry. */
	public static class Result {
		private final List<SDIChartArtist> chartArtists;
		private final Cache.Entry cacheEntry;
		private final Metadata metadata;

		public Result(List<SDIChartArtist> chartArtists, Cache.Entry cacheEntry, Metadata metadata) {
			this.chartArtists = chartArtists;
			this.cacheEntry = cacheEntry;
			this.metadata = metadata;
		}

		public List<SDIChartArtist> getChartArtists() {
			return chartArtists;
		}

		public Cache.Entry getCacheEntry() {
			return cacheEntry;
		}

		public Metadata getMetadata() {
			return metadata;
		}
	}

	/**
	 * Fetches the page, signed with the app's consumer (and the user's token, when signed in), for
	 * the shop and region; an answer without a chart throws.
	 */
	public static Result fetchChartArtists(Context context, Serializer serializer, SCMServerUtil.OauthConsumer consumer,
			RequestQueue queue, String shopId, String region, int page) throws Exception {
		final List<JSATuple<String, String>> params = new ArrayList<>();
		params.add(new JSATuple<>("page", Integer.toString(page)));
		// The page size is fixed by SDIChartsUtil.PAGE_SIZE, not chosen by the caller.
		params.add(new JSATuple<>("pageSize", Integer.toString(SDIChartsUtil.PAGE_SIZE)));
		// Without a region the "country" parameter is left out.
		if (region != null) {
			params.add(new JSATuple<>("country", region));
		}
		final VolleyUtil.CacheEntryResponse<String> response = SDIServerJobUtil.getSignedResponse(context, "/1.2/artist/chart", params);
		// The false argument makes the read non-strict, so elements the response class does not
		// map are ignored instead of failing the parse.
		final SDIChartsUtil.ChartArtistResponse chart = serializer.read(SDIChartsUtil.ChartArtistResponse.class, response.getResult(), false);
		// Any error field other than -1 means the answer held no chart; the exception carries the
		// raw response text.
		if (chart.mErrorMessageResId != -1) {
			throw new IOException("artist chart not given: " + response.getResult());
		}
		// The parsed artist list is passed on as it is, alongside the response's cache entry.
		return new Result(chart.mChartArtists, response.getCacheEntry(), new Metadata(chart.getTotalItemCount()));
	}

	public static Bundle createBundle(int page) {
		final Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_PAGE, page);
		return bundle;
	}

	@Override
	public Result executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		// Shop id and region are read from the stored preferences at call time; a bundle without a
		// page asks for page 1.
		return fetchChartArtists(context, SDIApplication.getSerializer(), SDIApplication.getOauthConsumer(), SDIApplication.getRequestQueue(),
				SDIApplication.getApplicationModel().getPreferencesModel().getShopId(),
				SDIApplication.getApplicationModel().getPreferencesModel().getRegion(), params.getInt(EXTRA_PAGE, 1));
	}
}

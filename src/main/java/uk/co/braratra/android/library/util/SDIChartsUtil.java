/*
 * Fetches one page of a store chart and turns the answer into catalogue objects. The getChart
 * methods build the query with getChartParams, get the signed XML for /1.2/<kind>/chart from
 * SDIServerJobUtil, and read it with the application's Simple XML serializer into a response
 * class. Each response's @Commit method runs once parsing is done: a missing chart sets an error
 * resource, missing items leave an empty list, and otherwise the raw chartItem objects are mapped
 * into SDIChartRelease, SDIChartTrack or SDIChartArtist. The per-item commits of releases and
 * tracks swap small cover URLs for larger ones.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAMapDelegate;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIJsonPackage;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;

/**
 * The store's charts (releases, tracks, artists): one page of a chart asked for and read from the
 * store's answer, {@code <response><chart><totalItems/><chartItem><position/>...</chartItem></chart>}.
 */
public final class SDIChartsUtil
{
	/** The number of chart items a page holds. */
	public static final int PAGE_SIZE = 20;

	/**
	 * No instances; every member is static or a nested parse class.
	 */
	private SDIChartsUtil()
	{
	}

	/** One page (from 1) of the release chart; a missing chart gives the response's error. */
	public static ChartReleaseResponse getChartReleases(Context context, int page) throws Exception
	{
		// The false argument turns off strict reading, so elements the classes do not map are
		// ignored. Network and parse errors propagate to the caller.
		return SDIApplication.getSerializer().read(ChartReleaseResponse.class, getChartXml(context, "release", page), false);
	}

	/** One page (from 1) of the track chart. */
	public static ChartTrackResponse getChartTracks(Context context, int page) throws Exception
	{
		// Same as getChartReleases but for the track chart, whose item list may be missing without
		// a parse error.
		return SDIApplication.getSerializer().read(ChartTrackResponse.class, getChartXml(context, "track", page), false);
	}

	/** The query of a chart page: its page, its size and the region the charts are asked for. */
	public static List<JSATuple<String, String>> getChartParams(int page)
	{
		// Example: page 2 with region GB gives page=2, pageSize=20, country=GB; without a region
		// the country pair is left out.
		final List<JSATuple<String, String>> params = new ArrayList<>();
		params.add(new JSATuple<>("page", Integer.toString(page)));
		params.add(new JSATuple<>("pageSize", Integer.toString(PAGE_SIZE)));
		final String region = SDIApplication.getApplicationModel().getPreferencesModel().getRegion();
		if (region != null)
		{
			params.add(new JSATuple<>("country", region));
		}
		return params;
	}

	private static String getChartXml(Context context, String kind, int page) throws Exception
	{
		// For kind "track" the path is /1.2/track/chart.
		return SDIServerJobUtil.getSignedXml(context, "/1.2/" + kind + "/chart", getChartParams(page));
	}

	/**
	 * Chart items sit inline as repeated chartItem entries with no wrapper element.
	 */
	@Root(name = "chart", strict = false)
	public static class ReleaseChart
	{
		/**
		 * Required, so a chart without totalItems fails to parse.
		 */
		@Element(name = "totalItems")
		public int mTotalItems;

		/**
		 * Unlike the track chart's list, this one is required.
		 */
		@ElementList(entry = "chartItem", inline = true)
		public List<SDIChartsUtil.ChartRelease> mChartItems;

		/**
		 * Private, yet the serializer still builds instances through it by reflection.
		 */
		private ReleaseChart()
		{
		}
	}

	/**
	 * Reads release fields plus the nested release/artist element. Only the version may be absent.
	 */
	@Root(name = "chartItem", strict = false)
	public static class ChartRelease
	{
		@Element(name = "position")
		public int mPosition;

		@Element(name = "title")
		@Path(value = "release")
		public String mTitle;

		@Element(name = "version", required = false)
		@Path(value = "release")
		public String mVersion;

		@Element(name = "image")
		@Path(value = "release")
		public String mCoverUrl;

		/**
		 * Read from the id attribute of the release element rather than from a child element.
		 */
		@Attribute(name = "id")
		@Path(value = "release")
		public long mReleaseSdiId;

		@Element(name = "download")
		@Path(value = "release")
		public SDIXmlUtil.XmlDownload mDownload;

		@Element(name = "appearsAs")
		@Path(value = "release/artist")
		public String mArtistAppearsAs;

		@Attribute(name = "id")
		@Path(value = "release/artist")
		public long mArtistSdiId;

		/**
		 * The serializer calls this once the item's fields are filled.
		 */
		@Commit
		public void commit()
		{
			// modify cover url
			if (mCoverUrl == null)
			{
				return;
			}
			// Swaps the size marker in the image name, so cover_50.jpg becomes cover_100.jpg. URLs
			// without "_50." stay as they are.
			mCoverUrl = mCoverUrl.replace("_50.", "_100.");
		}
	}

	/**
	 * After parsing, commit maps the raw chart items into SDIChartRelease objects.
	 */
	@Root(name = "response", strict = false)
	public static class ChartReleaseResponse
	{
		/**
		 * Optional, so a response without a chart still parses. Commit treats that case as a lost
		 * connection.
		 */
		@Element(name = "chart", required = false)
		public SDIChartsUtil.ReleaseChart mChart;

		/**
		 * Starts empty, so callers get an empty list rather than null when there is no chart or no
		 * items.
		 */
		public List<SDIChartRelease> mChartReleases = new ArrayList<>();
		/**
		 * -1 means no error. Only a missing chart sets it.
		 */
		public int mErrorMessageResId = -1;

		/**
		 * Runs after the chart and its items are parsed, so each item's cover URL has already been
		 * resized.
		 */
		@Commit
		public void commit()
		{
			// handle failed connection
			if (mChart == null)
			{
				// mChartReleases stays empty and the total count reads 0.
				mErrorMessageResId = R.string.connectivity_lost_try_again;
				return;
			}

			// handle empty results
			final boolean isChartEmpty = (mChart.mChartItems == null);
			if (isChartEmpty == true)
			{
				return;
			}

			// resolve chart items to Catalogue Items
			mChartReleases = JSAArrayUtil.mapCollectionToList(
					mChart.mChartItems,
					new JSAMapDelegate<SDIChartsUtil.ChartRelease, SDIChartRelease>()
					{
						@Override
						public SDIChartRelease map(SDIChartsUtil.ChartRelease chartRelease)
						{
							// The download fields are read directly. This relies on the download
							// element, which is required during parsing for every release item.
							return new SDIChartRelease
									(
											chartRelease.mPosition,
											chartRelease.mReleaseSdiId,
											chartRelease.mTitle,
											chartRelease.mVersion,
											chartRelease.mCoverUrl,
											chartRelease.mArtistSdiId,
											chartRelease.mArtistAppearsAs,
											chartRelease.mDownload
									);
						}
					}
			);
		}

		/**
		 * With PAGE_SIZE 20 and a total of 45 items, pages 1 to 3 exist and the third holds 5.
		 */
		public int getTotalItemCount()
		{
			// 0 when the chart is missing, so a failed request reports no items.
			return this.mChart != null ? this.mChart.mTotalItems : 0;
		}
	}

	/**
	 * Unlike the other charts, the item list is optional here, so a chart with no items parses with a
	 * null list.
	 */
	@Root(name = "chart", strict = false)
	public static class TrackChart
	{
		/**
		 * Required, even though the item list below is not.
		 */
		@Element(name = "totalItems")
		public int mTotalItems;

		@ElementList(entry = "chartItem", inline = true, required = false)
		public List<SDIChartsUtil.ChartTrack> mChartItems;

		private TrackChart()
		{
		}
	}

	/**
	 * Track, release and artist values come from paths nested under track. Both version fields and the
	 * packages list may be absent.
	 */
	@Root(name = "chartItem", strict = false)
	public static class ChartTrack
	{
		@Element(name = "position")
		public int mPosition;

		@Element(name = "duration")
		@Path(value = "track")
		public int mDuration;

		@Element(name = "title")
		@Path(value = "track")
		public String mTrackTitle;

		@Element(name = "version", required = false)
		@Path(value = "track")
		public String mTrackVersion;

		@Attribute(name = "id")
		@Path(value = "track")
		public long mTrackSdiId;

		/**
		 * Same element name as the track title, told apart by the longer path track/release.
		 */
		@Element(name = "title")
		@Path(value = "track/release")
		public String mReleaseTitle;

		@Element(name = "version", required = false)
		@Path(value = "track/release")
		public String mReleaseVersion;

		@Attribute(name = "id")
		@Path(value = "track/release")
		public long mReleaseSdiId;

		@Element(name = "image")
		@Path(value = "track/release")
		public String mCoverUrl;

		@Element(name = "appearsAs")
		@Path(value = "track/artist")
		public String mArtistAppearsAs;

		@Attribute(name = "id")
		@Path(value = "track/artist")
		public long mArtistSdiId;

		/**
		 * Not inline: the entries sit inside a packages element, read from
		 * track/download/packages.
		 */
		@ElementList(name = "packages", required = false)
		@Path(value = "track/download")
		public List<SDIXmlUtil.XmlJsonPackage> mPackages;

		@Commit
		public void commit()
		{
			// modify cover url
			if (mCoverUrl == null)
			{
				return;
			}
			// Same cover resize as for releases, so _50. becomes _100.; replace changes every
			// occurrence in the URL.
			mCoverUrl = mCoverUrl.replace("_50.", "_100.");
		}
	}

	/**
	 * After parsing, commit maps the raw chart items into SDIChartTrack objects.
	 */
	@Root(name = "response", strict = false)
	public static class ChartTrackResponse
	{
		/**
		 * Optional, so a response without a chart still parses. Commit treats that case as a lost
		 * connection.
		 */
		@Element(name = "chart", required = false)
		public SDIChartsUtil.TrackChart mChart;

		public List<SDIChartTrack> mChartTracks = new ArrayList<>();
		/**
		 * -1 means no error. Only a missing chart sets it.
		 */
		public int mErrorMessageResId = -1;

		/**
		 * Same flow as the release response: an error on a missing chart, an empty list on no
		 * items, and mapping otherwise.
		 */
		@Commit
		public void commit()
		{
			// handle failed connection
			if (mChart == null)
			{
				// mChartTracks stays empty and getTotalItemCount returns 0.
				mErrorMessageResId = R.string.connectivity_lost_try_again;
				return;
			}

			// handle empty results
			final boolean isChartEmpty = (mChart.mChartItems == null);
			// A chart with no items gives a null list here and leaves mChartTracks as the empty list
			// created with the object.
			if (isChartEmpty == true)
			{
				return;
			}

			// resolve chart items to Catalogue Items
			mChartTracks = JSAArrayUtil.mapCollectionToList(
					mChart.mChartItems,
					new JSAMapDelegate<SDIChartsUtil.ChartTrack, SDIChartTrack>()
					{
						@Override
						public SDIChartTrack map(SDIChartsUtil.ChartTrack chartTrack)
						{
							// mPackages may be null when the item has no packages element.
							return new SDIChartTrack
									(
											chartTrack.mPosition,
											chartTrack.mTrackSdiId,
											chartTrack.mTrackTitle,
											chartTrack.mTrackVersion,
											chartTrack.mDuration,
											chartTrack.mCoverUrl,
											chartTrack.mArtistSdiId,
											chartTrack.mArtistAppearsAs,
											chartTrack.mReleaseTitle,
											chartTrack.mReleaseVersion,
											chartTrack.mReleaseSdiId,
											new SDIJsonPackage(chartTrack.mPackages)
									);
						}
					}
			);
		}

		/**
		 * Same paging arithmetic as the release chart: a total of 20 makes exactly one full page.
		 */
		public int getTotalItemCount()
		{
			// 0 when the chart is missing, so a failed request reports no items.
			return this.mChart != null ? this.mChart.mTotalItems : 0;
		}
	}

	/**
	 * Chart items sit inline as repeated chartItem entries with no wrapper element.
	 */
	@Root(name = "chart", strict = false)
	public static class ArtistChart
	{
		@Element(name = "totalItems")
		public int mTotalItems;

		/**
		 * Required, as for releases.
		 */
		@ElementList(entry = "chartItem", inline = true)
		public List<SDIChartsUtil.ChartArtist> mChartItems;

		/**
		 * Private, as in the other chart classes; the serializer reaches it by reflection.
		 */
		private ArtistChart()
		{
		}
	}

	/**
	 * Name, image and id are read from the nested artist element. Other elements are ignored.
	 */
	@Root(name = "chartItem", strict = false)
	public static class ChartArtist
	{
		@Element(name = "position")
		public int mPosition;

		@Element(name = "name")
		@Path(value = "artist")
		public String mName;

		@Element(name = "image")
		@Path(value = "artist")
		public String mArtistImageUrl;

		@Attribute(name = "id")
		@Path(value = "artist")
		public long mArtistSdiId;
	}

	/**
	 * After parsing, commit maps the raw chart items into SDIChartArtist objects.
	 */
	@Root(name = "response", strict = false)
	public static class ChartArtistResponse
	{
		/**
		 * Optional, so a response without a chart still parses. Commit treats that case as a lost
		 * connection.
		 */
		@Element(name = "chart", required = false)
		public SDIChartsUtil.ArtistChart mChart;

		public List<SDIChartArtist> mChartArtists = new ArrayList<>();
		/**
		 * -1 means no error. Only a missing chart sets it.
		 */
		public int mErrorMessageResId = -1;

		/**
		 * Same flow as the other responses; artists carry no package or download data, so the
		 * mapping only copies four fields.
		 */
		@Commit
		public void commit()
		{
			// handle failed connection
			if (mChart == null)
			{
				mErrorMessageResId = R.string.connectivity_lost_try_again;
				return;
			}

			// handle empty results
			final boolean isChartEmpty = (mChart.mChartItems == null);
			if (isChartEmpty == true)
			{
				return;
			}

			// resolve chart items to Catalogue Items
			mChartArtists = JSAArrayUtil.mapCollectionToList(
					mChart.mChartItems,
					new JSAMapDelegate<SDIChartsUtil.ChartArtist, SDIChartArtist>()
					{
						@Override
						public SDIChartArtist map(SDIChartsUtil.ChartArtist chartArtist)
						{
							return new SDIChartArtist(chartArtist.mPosition, chartArtist.mName, chartArtist.mArtistImageUrl, chartArtist.mArtistSdiId);
						}
					}
			);
		}

		public int getTotalItemCount()
		{
			// Gives 0 when the chart is missing, as for the other charts.
			return this.mChart != null ? this.mChart.mTotalItems : 0;
		}
	}
}

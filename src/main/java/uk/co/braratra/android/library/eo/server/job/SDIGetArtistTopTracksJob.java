/*
 * Fetches the first page of an artist's most popular tracks and maps each to an SDIChartTrack
 * whose chart number is its position in the answer. executeStoppable builds the query from the
 * bundle and parses the answer into XmlTrack entries. toChartTrack then copies the track, its
 * artist and its embedded release into the chart track. XmlTrack reuses the artist shape from
 * SDIGetArtistDetailsJob and the release shape from SDIGetArtistReleasesJob.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Asks the store for an artist's top tracks, most popular first; the result holds the first page
 * of them as chart tracks numbered from 1, null when the store can't answer.
 */
public class SDIGetArtistTopTracksJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetArtistTopTracksJob.Result> {

	private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";
	private static final String EXTRA_PAGE_SIZE = "extra_page_size";

	/** The job's result: the tracks. */
	public static class Result {
		public List<SDIChartTrack> result;

		public Result(List<SDIChartTrack> result) {
			this.result = result;
		}
	}

	/**
	 * The job's parameters.
	 *
	 * @param artistSdiId the artist's store id
	 * @param pageSize    how many tracks at most
	 */
	public static Bundle createBundle(long artistSdiId, int pageSize) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
		bundle.putInt(EXTRA_PAGE_SIZE, pageSize);
		return bundle;
	}

	@Override
	public Result executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		final long artistSdiId = params.getLong(EXTRA_ARTIST_SDI_ID, -1L);
		final List<JSATuple<String, String>> query = new ArrayList<>();
		query.add(new JSATuple<>("artistid", Long.toString(artistSdiId)));
		query.add(new JSATuple<>("page", "1"));
		// A bundle without a page size sends 20.
		query.add(new JSATuple<>("pageSize", Integer.toString(params.getInt(EXTRA_PAGE_SIZE, 20))));
		final XmlTracksResponse response = SDIXmlResponse.fetch(context, "/1.2/artist/toptracks", query, XmlTracksResponse.class, "artist top tracks");

		final List<SDIChartTrack> tracks = new ArrayList<>();
		// A missing tracks element yields an empty list.
		if (response.tracks != null) {
			for (final XmlTrack xmlTrack : response.tracks) {
				// Positions come from the list size before each add, so they run 1, 2, 3 in the
				// answer's order: the third track parsed gets chart number "3".
				tracks.add(xmlTrack.toChartTrack(tracks.size() + 1));
			}
		}
		return new Result(tracks);
	}

	/** {@code <response status="ok"><tracks page=".."><track id="..">...</track></tracks></response>} */
	@Root(name = "response", strict = false)
	public static class XmlTracksResponse extends SDIXmlResponse {
		@ElementList(name = "tracks", entry = "track", inline = true, required = false)
		@Path("tracks")
		List<XmlTrack> tracks;
	}

	/** A track as the store's answers give it, with its release (its artist's top tracks, search, wish list). */
	@Root(name = "track", strict = false)
	public static class XmlTrack implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Stays -1 when the id attribute is absent.
		 */
		@Attribute(name = "id", required = false)
		long id = -1L;

		@Element(name = "title", required = false)
		String title;

		@Element(name = "version", required = false)
		String version;

		@Element(name = "artist", required = false)
		SDIGetArtistDetailsJob.XmlArtist artist;

		/**
		 * Kept as the text the store sends and passed on to setDuration without parsing.
		 */
		@Element(name = "duration", required = false)
		String duration;

		/**
		 * Parsed with the release shape, so the release's own id, title, version, type and image
		 * become the track's release fields.
		 */
		@Element(name = "release", required = false)
		SDIGetArtistReleasesJob.XmlRelease release;

		@Element(name = "url", required = false)
		String url;

		@Element(name = "download", required = false)
		SDIXmlUtil.XmlDownload download;

		public long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getVersion() {
			return version;
		}

		public SDIGetArtistDetailsJob.XmlArtist getArtist() {
			return artist;
		}

		public SDIGetArtistReleasesJob.XmlRelease getRelease() {
			return release;
		}

		public SDIXmlUtil.XmlDownload getDownload() {
			return download;
		}

		SDIChartTrack toChartTrack(int position) {
			final SDIChartTrack track = new SDIChartTrack();
			track.setSdiId(id);
			track.setTitle(title);
			track.setTrackVersion(version);
			track.setDuration(duration);
			// The chart number is stored as text; position 1 becomes "1".
			track.setChartNumber(Integer.toString(position));
			// Without an artist element the chart track keeps its defaults for artist id and name.
			if (artist != null) {
				track.setArtistSdiId(artist.getId());
				track.setArtistName(artist.getName());
			}
			// Reads the release's package-private fields directly, since both classes share a
			// package. The release's image becomes the track's cover url.
			if (release != null) {
				track.setReleaseSdiId(release.id);
				track.setReleaseTitle(release.title);
				track.setReleaseVersion(release.version);
				track.setReleaseType(release.type);
				track.setCoverUrl(release.image);
			}
			// Packages are set only when both the download element and its package list are
			// present, unlike the release mapping, which passes on whatever getPackages returns.
			if (download != null && download.getPackages() != null) {
				track.setPackages(download.getPackages());
			}
			return track;
		}
	}
}

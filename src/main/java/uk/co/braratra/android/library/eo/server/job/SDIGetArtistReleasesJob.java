/*
 * Fetches the first page of an artist's releases from the store and maps each parsed release to an
 * SDINewRelease. The query comes from the bundle made by createBundle or createArgs: the artist
 * id, an optional type filter, a fixed page of 1 and the page size. XmlRelease is the shared
 * release shape. The recommendation job parses its answers with XmlReleasesResponse and XmlRelease
 * as well, and the top tracks job reads a track's release fields directly from it.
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

import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Asks the store for the first page of an artist's releases, of one type ("album", "single") or
 * of every type; the result holds the releases in the store's order, null when the store can't
 * answer.
 */
public class SDIGetArtistReleasesJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetArtistReleasesJob.Result> {

	private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";
	private static final String EXTRA_RELEASE_TYPE = "extra_release_type";
	private static final String EXTRA_PAGE_SIZE = "extra_page_size";

	/** The page size when none is given. */
	private static final int DEFAULT_PAGE_SIZE = 20;

	/** The job's result: the releases. */
	public static class Result {
		/**
		 * Public and mutable; executeStoppable never sets it to null, though the list may be
		 * empty.
		 */
		public List<SDINewRelease> result;

		public Result(List<SDINewRelease> result) {
			this.result = result;
		}
	}

	/**
	 * The job's parameters.
	 *
	 * @param artistSdiId the artist's store id
	 * @param releaseType "album" or "single"; null for releases of every type
	 * @param pageSize    how many releases at most
	 */
	public static Bundle createBundle(long artistSdiId, String releaseType, int pageSize) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
		// A null type is stored as null, and executeStoppable then leaves the type filter out of
		// the query.
		bundle.putString(EXTRA_RELEASE_TYPE, releaseType);
		bundle.putInt(EXTRA_PAGE_SIZE, pageSize);
		return bundle;
	}

	/** The job's parameters for the artist's releases of every type. */
	public static Bundle createArgs(long artistSdiId) {
		// Equivalent to createBundle(artistSdiId, null, 20).
		return createBundle(artistSdiId, null, DEFAULT_PAGE_SIZE);
	}

	@Override
	public Result executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		final long artistSdiId = params.getLong(EXTRA_ARTIST_SDI_ID, -1L);
		final String releaseType = params.getString(EXTRA_RELEASE_TYPE);
		final List<JSATuple<String, String>> query = new ArrayList<>();
		query.add(new JSATuple<>("artistid", Long.toString(artistSdiId)));
		// Without a type the "type" parameter is omitted entirely rather than sent empty.
		if (releaseType != null) {
			query.add(new JSATuple<>("type", releaseType));
		}
		// Always the first page; later pages are never requested here.
		query.add(new JSATuple<>("page", "1"));
		// A bundle without a page size sends 20. For createBundle(42, "album", 10) the query is
		// artistid=42, type=album, page=1, pageSize=10.
		query.add(new JSATuple<>("pageSize", Integer.toString(params.getInt(EXTRA_PAGE_SIZE, DEFAULT_PAGE_SIZE))));
		final XmlReleasesResponse response = SDIXmlResponse.fetch(context, "/1.2/artist/releases", query, XmlReleasesResponse.class, "artist releases");

		final List<SDINewRelease> releases = new ArrayList<>();
		// A missing releases element yields an empty list, not null.
		if (response.releases != null) {
			for (final XmlRelease xmlRelease : response.releases) {
				releases.add(xmlRelease.toRelease());
			}
		}
		return new Result(releases);
	}

	/** {@code <response status="ok"><releases page=".."><release id="..">...</release></releases></response>} */
	@Root(name = "response", strict = false)
	public static class XmlReleasesResponse extends SDIXmlResponse {
		@ElementList(name = "releases", entry = "release", inline = true, required = false)
		@Path("releases")
		List<XmlRelease> releases;
	}

	/** A release as the store's answers give it (its artist's releases, recommendations, search, wish list). */
	@Root(name = "release", strict = false)
	public static class XmlRelease implements Serializable {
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

		@Element(name = "type", required = false)
		String type;

		/**
		 * Parsed with the artist shape from SDIGetArtistDetailsJob, and only its id and name are
		 * carried over below.
		 */
		@Element(name = "artist", required = false)
		SDIGetArtistDetailsJob.XmlArtist artist;

		@Element(name = "url", required = false)
		String url;

		@Element(name = "image", required = false)
		String image;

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

		public String getType() {
			return type;
		}

		public SDIGetArtistDetailsJob.XmlArtist getArtist() {
			return artist;
		}

		public String getImageUrl() {
			return image;
		}

		public SDIXmlUtil.XmlDownload getDownload() {
			return download;
		}

		SDINewRelease toRelease() {
			final SDINewRelease release = new SDINewRelease();
			release.setId(id);
			release.setTitle(title);
			release.setVersion(version);
			release.setType(type);
			// A release without an artist element keeps the SDINewRelease defaults for artist id
			// and name.
			if (artist != null) {
				release.setArtistSdiId(artist.getId());
				release.setArtistName(artist.getName());
			}
			release.setImageUrl(image);
			// The release's url element becomes its share url.
			release.setShareUrl(url);
			// Release date and packages both come from the download element, so without it neither
			// is set.
			if (download != null) {
				release.setReleaseDate(download.getReleaseDate());
				release.setPackages(download.getPackages());
			}
			return release;
		}
	}
}

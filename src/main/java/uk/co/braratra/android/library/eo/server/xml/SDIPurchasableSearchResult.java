/*
 * Gives bought-or-playable search results one shape: each subclass reports the store ids, titles,
 * artwork and download, and this base maps them onto the purchasable-item interface. getPackages
 * reads the packages from the download, and the item id is the store id. The nested Simple XML
 * classes map the store's search and details answers onto the jobs' XmlRelease, XmlTrack and
 * XmlArtist. For search answers, getTotal picks the count from whichever list the answer holds.
 */
package uk.co.braratra.android.library.eo.server.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob.XmlArtist;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob.XmlRelease;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob.XmlTrack;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * A result of the store's search that can be bought (a release or a track), priced by the packages
 * the store sells it in. Also holds the XML forms of the search's answers, as the store gives them:
 * {@code <response status="ok"><releases totalItems=".."><release id="..">...</release></releases></response>}
 * (and the same for tracks and artists), whose releases, tracks and artists are the server jobs'
 * XmlRelease, XmlTrack and XmlArtist.
 */
public abstract class SDIPurchasableSearchResult implements SDIPurchasableItem, Serializable {

	private static final long serialVersionUID = 1L;

	/** What a search result is. */
	public enum Type {
		ARTIST,
		RELEASE,
		TRACK
	}

	/**
	 * Fixed at construction by the subclass; it tells callers which concrete kind they hold.
	 */
	private final Type mType;

	protected SDIPurchasableSearchResult(Type type) {
		mType = type;
	}

	public Type getType() {
		return mType;
	}

	/** The store id of the release or track. */
	public abstract long getId();

	/** The release's or track's title. */
	public abstract String getName();

	public abstract String getVersion();

	/** The cover of the release (a track's: its release's). */
	public abstract String getImageUrl();

	/** The artist's name. */
	public abstract String getArtistName();

	/** The store id of the release, or of the release the track is on. */
	public abstract long getReleaseSdiId();

	/** The store id of the track, -1 for a release. */
	public abstract long getTrackSdiId();

	/** The download the store sells it as (its packages), or null. */
	protected abstract SDIXmlUtil.XmlDownload getDownload();

	@Override
	public List<? extends SDIPackage> getPackages() {
		// A result with no download has no packages, so callers get null rather than an empty
		// list.
		final SDIXmlUtil.XmlDownload download = getDownload();
		return download != null ? download.getPackages() : null;
	}

	@Override
	public long getItemId() {
		// The purchasable item's id is the store id, so one release or track keeps the same id
		// across answers.
		return getId();
	}

	// region the store's answers

	/** A search answer: the matches of one kind on the page asked for, and how many match in all. */
	@Root(name = "response", strict = false)
	public static class XmlSearchResponse extends SDIXmlResponse {
		@Attribute(name = "totalItems", required = false)
		@Path("releases")
		Integer releasesTotal;

		@ElementList(name = "releases", entry = "release", inline = true, required = false)
		@Path("releases")
		List<XmlRelease> releases;

		@Attribute(name = "totalItems", required = false)
		@Path("tracks")
		Integer tracksTotal;

		@ElementList(name = "tracks", entry = "track", inline = true, required = false)
		@Path("tracks")
		List<XmlTrack> tracks;

		@Attribute(name = "totalItems", required = false)
		@Path("artists")
		Integer artistsTotal;

		@ElementList(name = "artists", entry = "artist", inline = true, required = false)
		@Path("artists")
		List<XmlArtist> artists;

		public List<XmlRelease> getReleases() {
			return releases;
		}

		public List<XmlTrack> getTracks() {
			return tracks;
		}

		public List<XmlArtist> getArtists() {
			return artists;
		}

		/** How many match in all (the answer's totalItems, else those given). */
		public int getTotal() {
			// Checks releases, then tracks, then artists, and uses the first kind present. The
			// totalItems attribute wins over the list size. Example: releases totalItems="42" with
			// 10 entries gives 42; the same list without the attribute gives 10; an answer with
			// none of the three gives 0.
			if (releasesTotal != null || releases != null) {
				return releasesTotal != null ? releasesTotal : releases.size();
			}
			if (tracksTotal != null || tracks != null) {
				return tracksTotal != null ? tracksTotal : tracks.size();
			}
			if (artistsTotal != null || artists != null) {
				return artistsTotal != null ? artistsTotal : artists.size();
			}
			return 0;
		}
	}

	/** The details of one release or track: {@code <response status="ok"><release ..>} or {@code <track ..>}. */
	@Root(name = "response", strict = false)
	public static class XmlDetailsResponse extends SDIXmlResponse {
		/**
		 * Both elements are optional, so a release answer leaves track null and a track answer
		 * leaves release null.
		 */
		@Element(name = "release", required = false)
		XmlRelease release;

		@Element(name = "track", required = false)
		XmlTrack track;

		public XmlRelease getRelease() {
			return release;
		}

		public XmlTrack getTrack() {
			return track;
		}
	}

	// endregion
}

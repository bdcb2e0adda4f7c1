/*
 * Fetches one release and its track list from the store in two requests that share one query, then
 * checks both against the locker's rows in the local database to mark what the device holds.
 * executeStoppable writes the stored release id, cache state and stored track ids into the parsed
 * XmlRelease itself, so that same object becomes the screen's SDIPurchasableRelease. Each XmlTrack
 * is turned into a shop track through toTrack, with heading rows added between them when the
 * release spans several discs. The XML classes are bound with strict set to false, so unknown
 * elements are ignored and missing ones keep their field defaults.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrack;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * Asks the store for a release (by its store id) and its tracks, as the release screen shows
 * them: what the user owns is what the locker stored on the device. Tracks of a release with more
 * than one disc come under a heading per disc. The result is null when the store can't answer
 * (a release it doesn't know among them).
 */
public class SDIGetReleaseDetailsJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetReleaseDetailsJob.Result> {

	/**
	 * Bundle key for the release's store id; createArgs writes it and executeStoppable reads it,
	 * so both must use this key.
	 */
	private static final String EXTRA_RELEASE_SDI_ID = "extra_release_sdi_id";

	/** The locker's tracks and releases in the database. */
	private static final int LOCKER_TYPE = 0;

	/** The job's result: the release and its tracks (with the disc headings). */
	public static class Result {
		public final SDIPurchasableRelease release;
		/**
		 * Can hold heading rows between the tracks, so its size can be larger than the number of
		 * tracks the store returned.
		 */
		public final List<SDIPurchasableTrack> tracks;

		public Result(SDIPurchasableRelease release, List<SDIPurchasableTrack> tracks) {
			this.release = release;
			this.tracks = tracks;
		}
	}

	/** The job's parameters: the release's store id. */
	public static Bundle createArgs(long releaseSdiId) {
		final Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_RELEASE_SDI_ID, releaseSdiId);
		return bundle;
	}

	@Override
	public Result executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		// A missing id reads as -1, and that value is still sent to the store as the release id.
		final long releaseSdiId = params.getLong(EXTRA_RELEASE_SDI_ID, -1L);
		final List<JSATuple<String, String>> query = new ArrayList<>();
		query.add(new JSATuple<>("releaseid", Long.toString(releaseSdiId)));

		// The release request runs first and the track request second, both with the same query
		// list.
		final XmlReleaseResponse releaseResponse = SDIXmlResponse.fetch(context, "/1.2/release/details", query, XmlReleaseResponse.class, "release");
		final XmlTracksResponse tracksResponse = SDIXmlResponse.fetch(context, "/1.2/release/tracks", query, XmlTracksResponse.class, "release tracks");

		final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
		final XmlRelease release = releaseResponse.release;
		// Matches on the store id within the locker's rows; when no row is found, storedReleaseId
		// stays -1, cacheState stays null and isDownloadable reports false.
		final SDIRelease storedRelease = SDIRelease.findBySdiIdAndType(db, release.id, LOCKER_TYPE);
		release.storedReleaseId = storedRelease != null ? storedRelease.getId() : -1L;
		release.cacheState = storedRelease != null ? storedRelease.getCacheState() : null;

		// A response without a tracks element leaves the field null; using an empty list lets both
		// loops run and gives a result with no tracks.
		final List<XmlTrack> xmlTracks = tracksResponse.tracks != null ? tracksResponse.tracks : Collections.<XmlTrack>emptyList();
		// A first full pass is needed because the heading decision depends on every track: a
		// release whose tracks all give disc 1, or no disc element (0), gets no headings at all.
		boolean severalDiscs = false;
		for (final XmlTrack xmlTrack : xmlTracks) {
			severalDiscs |= xmlTrack.discNumber > 1;
		}
		final List<SDIPurchasableTrack> tracks = new ArrayList<>();
		// Starts at -1 so the first track normally differs from it and opens the first heading.
		int disc = -1;
		for (final XmlTrack xmlTrack : xmlTracks) {
			// A heading is added each time the disc number changes from the previous track, not
			// once per disc: discs 1,1,2,2 give "Disc 1", two tracks, "Disc 2", two tracks, while
			// an order of 1,2,1 gives three headings. Math.max turns a missing disc number (0)
			// into "Disc 1".
			if (severalDiscs && xmlTrack.discNumber != disc) {
				disc = xmlTrack.discNumber;
				tracks.add(new SDIShopReleaseTrackListAdapter.HeadingTrack("Disc " + Math.max(disc, 1)));
			}
			// The check below treats -1 as "not stored by the locker"; only other ids are added to
			// the release.
			final long storedTrackId = SDITrack.getTrackId(db, xmlTrack.id, LOCKER_TYPE);
			if (storedTrackId != -1L) {
				// This list is what the release's getTrackIds hands out.
				release.storedTrackIds.add(storedTrackId);
			}
			// The release is passed so a track without its own artist can take the release's
			// artist, title and cover.
			tracks.add(xmlTrack.toTrack(release, storedTrackId));
		}
		return new Result(release, tracks);
	}

	/** {@code <response status="ok"><release id="..">...</release></response>} */
	@Root(name = "response", strict = false)
	public static class XmlReleaseResponse extends SDIXmlResponse {
		/**
		 * Optional, so a response without a release still parses; isOk below then reports it as
		 * not ok.
		 */
		@Element(name = "release", required = false)
		XmlRelease release;

		/** Ok, and with the release. */
		@Override
		public boolean isOk() {
			return super.isOk() && release != null;
		}
	}

	/** {@code <response status="ok"><tracks page=".."><track id="..">...</track></tracks></response>} */
	@Root(name = "response", strict = false)
	public static class XmlTracksResponse extends SDIXmlResponse {
		/**
		 * Reads the track children of the tracks element as a flat list; when the element is
		 * missing the field stays null, which the job handles before it loops.
		 */
		@ElementList(name = "tracks", entry = "track", inline = true, required = false)
		@Path("tracks")
		List<XmlTrack> tracks;
	}

	/** A label as the store names it. */
	@Root(name = "label", strict = false)
	public static class XmlLabel {
		/**
		 * Stays -1 when the attribute is missing, which is also what getLabelId returns when there
		 * is no label.
		 */
		@Attribute(name = "id", required = false)
		long id = -1L;

		@Element(name = "name", required = false)
		String name;
	}

	/** A track of the release as the store gives it. */
	@Root(name = "track", strict = false)
	public static class XmlTrack {
		@Attribute(name = "id", required = false)
		long id = -1L;

		@Element(name = "title", required = false)
		String title;

		@Element(name = "version", required = false)
		String version;

		@Element(name = "artist", required = false)
		SDIGetArtistDetailsJob.XmlArtist artist;

		/**
		 * This field and the two below are left at 0 when their element is missing.
		 */
		@Element(name = "trackNumber", required = false)
		int trackNumber;

		@Element(name = "discNumber", required = false)
		int discNumber;

		@Element(name = "duration", required = false)
		int duration;

		@Element(name = "type", required = false)
		String type;

		@Element(name = "download", required = false)
		SDIXmlUtil.XmlDownload download;

		SDIShopReleaseTrack toTrack(XmlRelease release, long storedTrackId) {
			// The duration is treated as seconds and shown as minutes and seconds: 245 gives
			// 245/60 = 4 and 245%60 = 5, so "4:05". A duration of 0 or less gives null.
			final String duration = this.duration > 0 ? String.format(Locale.ROOT, "%d:%02d", this.duration / 60, this.duration % 60) : null;
			// An empty version becomes null, a missing artist falls back to the release's artist,
			// an empty type becomes "audio", and missing download packages become an empty list.
			return new SDIShopReleaseTrack(id, storedTrackId, title, TextUtils.isEmpty(version) ? null : version,
					artist != null ? artist.getName() : release.getArtistName(), release.getTitle(), release.getCoverUrl(),
					trackNumber, duration, TextUtils.isEmpty(type) ? "audio" : type,
					download != null && download.getPackages() != null ? download.getPackages() : Collections.<SDIPackage>emptyList());
		}
	}

	/**
	 * The release as the store gives it (the releases' answers' release, with its label and explicit
	 * flag), as the release screen shows it.
	 */
	@Root(name = "release", strict = false)
	public static class XmlRelease extends SDIGetArtistReleasesJob.XmlRelease implements SDIPurchasableRelease, SDIPackaged {
		private static final long serialVersionUID = 1L;

		@Element(name = "label", required = false)
		XmlLabel label;

		/**
		 * Boxed so that a missing element stays null, which getExplicit passes on as unknown.
		 */
		@Element(name = "explicitContent", required = false)
		Boolean explicit;

		/** The release's id in the database (the locker stored it), -1 when it isn't stored. */
		long storedReleaseId = -1L;

		/**
		 * Null unless the locker stored the release; set only by executeStoppable.
		 */
		SDIRelease.CacheState cacheState;

		/** The database ids of its tracks the locker stored. */
		final List<Long> storedTrackIds = new ArrayList<>();

		@Override
		public long getReleaseId() {
			// Both this and getSdiId return the store id; the database id is given by
			// getReleaseGroupId.
			return id;
		}

		@Override
		public long getSdiId() {
			return id;
		}

		/** The database id of the release, as the download queue knows it. */
		@Override
		public long getReleaseGroupId() {
			return storedReleaseId;
		}

		@Override
		public String getReleaseTitle() {
			return title;
		}

		@Override
		public String getArtistName() {
			// The artist comes from the parent release class; without one the name is null and
			// getArtistSdiId gives -1.
			return artist != null ? artist.getName() : null;
		}

		@Override
		public long getArtistSdiId() {
			return artist != null ? artist.getId() : -1L;
		}

		@Override
		public String getCoverUrl() {
			return image;
		}

		@Nullable
		@Override
		public Boolean getExplicit() {
			return explicit;
		}

		@Override
		public long getLabelId() {
			return label != null ? label.id : -1L;
		}

		@Override
		public String getLabelName() {
			return label != null ? label.name : null;
		}

		@Nullable
		@Override
		public String getReleaseDate() {
			// The release date is read from the download element, so a release without one has no
			// date.
			return download != null ? download.getReleaseDate() : null;
		}

		@Override
		public String getReleaseDateText() {
			// Gives an empty string instead of null so the screen can show it as it is.
			return getReleaseDate() != null ? getReleaseDate() : "";
		}

		@Override
		public String getPrice() {
			return SDIPurchasableItem.Helper.getDisplayPrice(this);
		}

		@Override
		public String getOriginalPrice() {
			return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);
		}

		@Override
		public List<? extends SDIPackage> getPackages() {
			// Never null: a missing download or package list gives an empty list.
			return download != null && download.getPackages() != null ? download.getPackages() : Collections.<SDIPackage>emptyList();
		}

		@Override
		public List<Long> getTrackIds() {
			// Returns the live list that executeStoppable fills; it stays empty for a release not
			// yet run through the job.
			return storedTrackIds;
		}

		@Nullable
		@Override
		public SDIRelease.CacheState getCacheState() {
			return cacheState;
		}

		/** Out already: its release date (yyyy-MM-dd) is today or before, or unknown. */
		@Override
		public boolean isReleased() {
			final String releaseDate = getReleaseDate();
			if (TextUtils.isEmpty(releaseDate)) {
				return true;
			}
			try {
				// A date of today parses to midnight, which is not after the current time, so a
				// release out today counts as released.
				final Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(releaseDate);
				return !date.after(new Date());
			} catch (ParseException e) {
				// A date that can't be parsed is treated like an unknown one: released.
				return true;
			}
		}

		/** The user owns it: the locker stored it on the device. */
		@Override
		public boolean isDownloadable() {
			return storedReleaseId != -1L;
		}

		@Override
		public boolean isPurchasable() {
			return SDIPurchasableItem.Helper.isPurchasable(this);
		}

		@Override
		public boolean isForSale() {
			return SDIPurchasableItem.Helper.isAvailable(this);
		}

		@Override
		public boolean isFree() {
			final Float price = SDIPurchasableItem.Helper.getPrice(this);
			// An unknown (null) price is neither free nor discounted; only a price of exactly 0
			// counts as free.
			return price != null && price == 0f;
		}

		/** Sold for less than its retail price. */
		@Override
		public boolean isDiscounted() {
			final Float price = SDIPurchasableItem.Helper.getPrice(this);
			final Float retailPrice = SDIPurchasableItem.Helper.getRetailPrice(this);
			// Both prices must be known; for example 7.99 against a retail price of 9.99 counts as
			// discounted.
			return price != null && retailPrice != null && price < retailPrice;
		}
	}
}

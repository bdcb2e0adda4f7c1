/*
 * Holds a catalogue track as read from a release's track list in the store: its ids, names,
 * display numbering, release and the packages it is sold in. It is a plain bean. Every field is
 * set through its setter and read back unchanged, except the package list, which setPackages
 * refills in place. Being Serializable, it carries all these fields, packages included, when it is
 * serialized.
 */
package uk.co.braratra.android.library.eo;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;

/**
 * A track of the store's catalogue as a release's track list gives it (with its preview's page):
 * its ids, names, numbering, its release, and the packages it is sold in.
 */
public class SDIPreviewTrackShopItem implements Serializable, SDIPackaged {

	/**
	 * A fixed serialVersionUID lets a serialized item be read back by a build whose class still
	 * has the same fields.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Numeric ids stay 0 and strings stay null until their setters run.
	 */
	private long sdiId;
	private String title;
	private String version;
	private String type;
	private String streamingShareUrl;
	private long artistSdiId;
	private String artistName;
	private String duration;
	private String discNumber;
	private String trackNumber;
	private String releaseCoverUrl;
	private long releaseSdiId;
	private String releaseTitle;
	private String releaseDate;
	/**
	 * Final and never null, so getPackages can promise a non-null list; setPackages changes the
	 * list's contents, not the reference.
	 */
	private final List<SDIPackage> packages = new ArrayList<SDIPackage>();

	/** The store's id of the track. */
	public long getSdiId() {
		return sdiId;
	}

	public void setSdiId(long sdiId) {
		this.sdiId = sdiId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The version of the track, or null. */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** What the track is ("audio", "video", "pdf"). */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The store's page of the track, to share. */
	public String getStreamingShareUrl() {
		return streamingShareUrl;
	}

	public void setStreamingShareUrl(String streamingShareUrl) {
		this.streamingShareUrl = streamingShareUrl;
	}

	public long getArtistSdiId() {
		return artistSdiId;
	}

	public void setArtistSdiId(long artistSdiId) {
		this.artistSdiId = artistSdiId;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	/** The duration to show, in brackets ("(3:25)"), or null. */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/** The disc the track is on ("1" for the first). */
	public String getDiscNumber() {
		return discNumber;
	}

	public void setDiscNumber(String discNumber) {
		this.discNumber = discNumber;
	}

	/** The track's number to show ("07."). */
	public String getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(String trackNumber) {
		this.trackNumber = trackNumber;
	}

	public String getReleaseCoverUrl() {
		return releaseCoverUrl;
	}

	public void setReleaseCoverUrl(String releaseCoverUrl) {
		this.releaseCoverUrl = releaseCoverUrl;
	}

	public long getReleaseSdiId() {
		return releaseSdiId;
	}

	public void setReleaseSdiId(long releaseSdiId) {
		this.releaseSdiId = releaseSdiId;
	}

	public String getReleaseTitle() {
		return releaseTitle;
	}

	public void setReleaseTitle(String releaseTitle) {
		this.releaseTitle = releaseTitle;
	}

	/** The release date of the track's download, as the store gives it. */
	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	@NonNull
	@Override
	public List<? extends SDIPackage> getPackages() {
		// Returns the held list itself, not a copy, so changes a caller makes to it show in this
		// item.
		return packages;
	}

	/** Takes the packages; none when null. */
	public void setPackages(List<? extends SDIPackage> packages) {
		// Clearing first makes the call replace the packages rather than append to them.
		this.packages.clear();
		if (packages != null) {
			this.packages.addAll(packages);
		}
	}
}

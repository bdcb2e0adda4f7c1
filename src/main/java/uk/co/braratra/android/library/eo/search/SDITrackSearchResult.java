/*
 * Adapts an XmlTrack from the artist top tracks job to SDIPurchasableSearchResult with type TRACK.
 * The image and release id are read from the track's release.
 */
package uk.co.braratra.android.library.eo.search;

import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob.XmlTrack;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * A track the store's search found, with its release: opens its release's screen, or is bought.
 */
public class SDITrackSearchResult extends SDIPurchasableSearchResult {

	private static final long serialVersionUID = 1L;

	private final XmlTrack mItem;

	public SDITrackSearchResult(XmlTrack item) {
		super(Type.TRACK);
		mItem = item;
	}

	public XmlTrack getItem() {
		return mItem;
	}

	@Override
	public long getId() {
		return mItem.getId();
	}

	@Override
	public String getName() {
		return mItem.getTitle();
	}

	@Override
	public String getVersion() {
		return mItem.getVersion();
	}

	@Override
	public String getImageUrl() {
		// Null when the track has no release.
		return mItem.getRelease() != null ? mItem.getRelease().getImageUrl() : null;
	}

	@Override
	public String getArtistName() {
		return mItem.getArtist() != null ? mItem.getArtist().getName() : null;
	}

	@Override
	public long getReleaseSdiId() {
		// Returns -1 when the track has no release, the same value SDIReleaseSearchResult uses for
		// no track.
		return mItem.getRelease() != null ? mItem.getRelease().getId() : -1L;
	}

	@Override
	public long getTrackSdiId() {
		// Equals getId.
		return mItem.getId();
	}

	@Override
	protected SDIXmlUtil.XmlDownload getDownload() {
		return mItem.getDownload();
	}
}

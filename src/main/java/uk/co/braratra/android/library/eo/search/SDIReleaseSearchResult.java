/*
 * Adapts an XmlRelease from the artist releases job to SDIPurchasableSearchResult with type
 * RELEASE. The base class reads the release through these overrides and its purchase data through
 * getDownload.
 */
package uk.co.braratra.android.library.eo.search;

import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob.XmlRelease;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.util.SDIXmlUtil;

/**
 * A release the store's search found: opens the release's screen, or is bought.
 */
public class SDIReleaseSearchResult extends SDIPurchasableSearchResult {

	private static final long serialVersionUID = 1L;

	private final XmlRelease mItem;

	public SDIReleaseSearchResult(XmlRelease item) {
		super(Type.RELEASE);
		mItem = item;
	}

	public XmlRelease getItem() {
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
		return mItem.getImageUrl();
	}

	@Override
	public String getArtistName() {
		// Null when the release has no artist.
		return mItem.getArtist() != null ? mItem.getArtist().getName() : null;
	}

	@Override
	public long getReleaseSdiId() {
		// A release is its own release, so this equals getId.
		return mItem.getId();
	}

	@Override
	public long getTrackSdiId() {
		// Returns -1 for no track, the same value SDITrackSearchResult returns for a missing
		// release.
		return -1L;
	}

	@Override
	protected SDIXmlUtil.XmlDownload getDownload() {
		return mItem.getDownload();
	}
}

/*
 * Wraps a new release with a selected flag for the recommended list. The copy constructor carries
 * over the release's id, text, type, artist, image, date, share URL and packages, so the copy
 * answers price questions the same way.
 */
package uk.co.braratra.android.library.ui.helper;

import uk.co.braratra.android.library.eo.SDINewRelease;

/**
 * A release the store recommends with another one, as the recommended list shows it: the release
 * with its packages, and whether the user picked it to buy.
 */
public class SDIReleaseRecommendedItem extends SDINewRelease {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the recommended adapter's buy button and read when the row is bound; it is false for
	 * a new item.
	 */
	private boolean selected;

	public SDIReleaseRecommendedItem() {
	}

	/** A copy of the release. */
	public SDIReleaseRecommendedItem(SDINewRelease release) {
		setId(release.getId());
		setTitle(release.getTitle());
		setVersion(release.getVersion());
		setType(release.getType());
		setArtistSdiId(release.getArtistSdiId());
		setArtistName(release.getArtistName());
		setImageUrl(release.getImageUrl());
		setReleaseDate(release.getReleaseDate());
		setShareUrl(release.getShareUrl());
		setPackages(release.getPackages());
	}

	public String getReleaseTitle() {
		return getTitle();
	}

	public long getArtistId() {
		return getArtistSdiId();
	}

	/** "album" or "single". */
	public String getReleaseType() {
		return getType();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

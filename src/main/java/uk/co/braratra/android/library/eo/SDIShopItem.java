/*
 * Gives every shop list item a catalogue id, display fields and a link. It maps SDIItem's release
 * and artist ids onto catalogue ids, because the item has no local rows. Subclasses override
 * setters to copy values into the release fields, which getCoverUrl then prefers.
 */
package uk.co.braratra.android.library.eo;

/**
 * An item of the store's catalogue (a release, an artist, a track) as the shop lists show it: its
 * catalogue id, name, image and link besides the shared catalogue fields of SDIItem. A shop item has
 * no rows in the local database, so its release and artist ids are the catalogue's.
 */
public abstract class SDIShopItem extends SDIItem {

	private static final long serialVersionUID = -2706581129420307148L;

	/**
	 * The item's own catalogue id; -1 until set.
	 */
	private long id = -1;
	private String title;
	private String version;
	private String imageUrl;
	private String url;
	private String releaseType;
	private int status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * The name the item shows: a release's or track's title, an artist's name.
	 */
	public String getName() {
		// Reads the title field, so an artist's name must be stored with setTitle.
		return title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * The release's cover, or else the item's own image.
	 */
	public String getCoverUrl() {
		// Falls back to the item's own image only when no release image is set; SDIReleaseShopItem
		// sets both to the same url.
		return getReleaseImageUrl() != null ? getReleaseImageUrl() : imageUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The store's release type ("album", "single"...), null when not known.
	 */
	public String getReleaseType() {
		return releaseType;
	}

	public void setReleaseType(String releaseType) {
		this.releaseType = releaseType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The catalogue id of the item's release.
	 */
	@Override
	public long getReleaseId() {
		return getReleaseSdiId();
	}

	/**
	 * The catalogue id of the item's artist.
	 */
	@Override
	public long getArtistId() {
		return getArtistSdiId();
	}

	public void setArtistId(long artistSdiId) {
		// Writes the artist's catalogue id, so getArtistId returns the same value.
		setArtistSdiId(artistSdiId);
	}
}

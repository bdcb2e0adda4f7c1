/*
 * An artist entry in the store's lists whose artist fields follow its item fields: setting the id,
 * title or image URL also sets the artist id, artist name and artist image URL that the superclass
 * holds.
 */
package uk.co.braratra.android.library.eo;

/**
 * An artist of the store's lists (a genre's artists, an artist's similar artists): its id, name and
 * image are the artist's.
 */
public class SDIArtistShopItem extends SDIShopItem {

	private static final long serialVersionUID = 1L;

	public SDIArtistShopItem() {
	}

	@Override
	public void setId(long id) {
		super.setId(id);
		setArtistSdiId(id);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		setArtistName(title);
	}

	@Override
	public void setImageUrl(String imageUrl) {
		super.setImageUrl(imageUrl);
		setArtistImageUrl(imageUrl);
	}
}

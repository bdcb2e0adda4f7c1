/*
 * Carries a store release in the shop lists. The overridden setters copy each value into the
 * matching release field, so the release fields always equal the item's own id, title, version and
 * image.
 */
package uk.co.braratra.android.library.eo;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;

/**
 * A release of the store's catalogue as the shop lists show it, with the packages (formats and
 * prices) it is sold in. Its id, title, version and image are the release's own, so they are also
 * its release fields (getReleaseSdiId, getReleaseTitle...).
 */
public class SDIReleaseShopItem extends SDIShopItem implements SDIPackaged {

	private static final long serialVersionUID = 8016994722305155893L;

	/**
	 * setPackages replaces this list rather than changing it, and getPackages hands out the list
	 * itself.
	 */
	private ArrayList<SDIPackage> packages = new ArrayList<>();

	public SDIReleaseShopItem(long id) {
		// Going through setId also sets the release id at construction.
		setId(id);
	}

	@Override
	public void setId(long id) {
		super.setId(id);
		setReleaseSdiId(id);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		setReleaseTitle(title);
	}

	@Override
	public void setVersion(String version) {
		super.setVersion(version);
		setReleaseVersion(version);
	}

	@Override
	public void setImageUrl(String imageUrl) {
		super.setImageUrl(imageUrl);
		setReleaseImageUrl(imageUrl);
	}

	@Override
	public List<SDIPackage> getPackages() {
		return packages;
	}

	/**
	 * Keeps a copy of the packages; null leaves none.
	 */
	public void setPackages(List<? extends SDIPackage> packages) {
		// Copying means later changes to the caller's list do not reach this item.
		this.packages = packages != null ? new ArrayList<SDIPackage>(packages) : new ArrayList<SDIPackage>();
	}
}

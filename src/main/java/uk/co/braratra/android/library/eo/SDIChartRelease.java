/*
 * A chart release combines the list-release data of its superclass with a chart position and some
 * derived flags. The constructor fills the inherited fields through their setters and copies the
 * packages, plus the release date when the download is an XmlDownload. Whether it is available,
 * discounted or highlighted is worked out on each call from its packages by the purchasable-item
 * helper. Its static methods create and upgrade the cache table through SDIReleaseListTable,
 * adding a chartnumber text column to the shared layout.
 */
package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;

import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

/**
 * The chart releases the shop shows, cached in the sdichartrelease table in list order; also a
 * release of the store's release chart, at its position, with the packages it is sold in.
 */
public class SDIChartRelease extends SDINewRelease {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "sdichartrelease";

	/**
	 * Zero when the private constructor is used; getChartPosition reports only positions above
	 * zero.
	 */
	private int position;

	private SDIChartRelease() {
	}

	/** A release at its chart position (from 1); the download gives its packages and release date. */
	public SDIChartRelease(int position, long sdiId, String title, String version, String imageUrl,
			long artistSdiId, String artistName, SDIPackaged download) {
		this.position = position;
		setId(sdiId);
		setTitle(title);
		setVersion(version);
		setImageUrl(imageUrl);
		setArtistSdiId(artistSdiId);
		setArtistName(artistName);
		// A null download leaves the package list empty and the release date unset.
		if (download != null) {
			setPackages(download.getPackages());
			// Only the XML form of a download carries a release date; other forms leave it unset.
			if (download instanceof uk.co.braratra.android.library.util.SDIXmlUtil.XmlDownload) {
				setReleaseDate(((uk.co.braratra.android.library.util.SDIXmlUtil.XmlDownload) download).getReleaseDate());
			}
		}
	}

	/** The chart position as the rows show it, null when not known. */
	public String getChartPosition() {
		return position > 0 ? Integer.toString(position) : null;
	}

	/** Whether the release is sold at all (a package with a price). */
	public boolean isAvailable() {
		return SDIPurchasableItem.Helper.isAvailable(this);
	}

	/** Whether the release sells below its recommended retail price. */
	public boolean isDiscounted() {
		final Float price = SDIPurchasableItem.Helper.getPrice(this);
		final Float retailPrice = SDIPurchasableItem.Helper.getRetailPrice(this);
		// If either price is missing, the release is not discounted. For example, price 0.79 with
		// retail 0.99 is discounted, and 0.99 with 0.99 is not.
		return price != null && retailPrice != null && price < retailPrice;
	}

	/** A discounted release stands out in the chart (its buy button in the bold font). */
	public boolean isHighlighted() {
		// Both conditions are needed, so a discount on a release that is not available does not
		// highlight it.
		return isAvailable() && isDiscounted();
	}

	/** Creates the table as it stands at the database's present version. */
	public static void createAll(SQLiteDatabase db) {
		// The same layout as the other release lists plus a chartnumber TEXT column; the upgrade
		// below must pass the same fragment.
		SDIReleaseListTable.create(db, TABLE_NAME, "chartnumber TEXT, ");
	}

	/** A cache only: a database from before version 36 gets the table anew. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		SDIReleaseListTable.upgrade(db, TABLE_NAME, "chartnumber TEXT, ", oldVersion, newVersion);
	}
}

/*
 * A shop release with the extra details that release lists need: version, type, artist id, release
 * date, share URL and the packages it is sold in, which also make it a purchasable item. The
 * purchasable item id and the release id both come from the inherited id. Its static methods
 * create and upgrade the new-release cache table through SDIReleaseListTable with no extra
 * columns.
 */
package uk.co.braratra.android.library.eo;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

/**
 * The new releases the shop shows, cached in the sdinewrelease table in list order; also a release
 * of an artist's release lists (albums, singles) as the store gives it, with the packages it is
 * sold in.
 */
public class SDINewRelease extends SDIShopRelease implements SDIPurchasableItem {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "sdinewrelease";

	private String version;
	private String type;
	/**
	 * -1 until an artist id is set.
	 */
	private long artistSdiId = -1L;
	private String releaseDate;
	private String shareUrl;
	/**
	 * Final and changed only by setPackages, so getPackages never returns null.
	 */
	private final ArrayList<SDIPackage> packages = new ArrayList<>();

	public SDINewRelease() {
	}

	/** Creates the table as it stands at the database's present version. */
	public static void createAll(SQLiteDatabase db) {
		SDIReleaseListTable.create(db, TABLE_NAME, "");
	}

	/** A cache only: a database from before version 36 gets the table anew. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		SDIReleaseListTable.upgrade(db, TABLE_NAME, "", oldVersion, newVersion);
	}

	/** The store's id of the release. */
	public long getReleaseSdiId() {
		return getId();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** The store's release type: "album" or "single". */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getArtistSdiId() {
		return artistSdiId;
	}

	public void setArtistSdiId(long artistSdiId) {
		this.artistSdiId = artistSdiId;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	@Override
	@NonNull
	public List<? extends SDIPackage> getPackages() {
		return packages;
	}

	/** The packages are copied into the release's own list. */
	public void setPackages(List<? extends SDIPackage> packages) {
		// The list is cleared first, so a null argument leaves the release with no packages rather
		// than keeping the old ones.
		this.packages.clear();
		if (packages != null) {
			this.packages.addAll(packages);
		}
	}

	@Override
	public long getItemId() {
		// The purchasable item id is the store's release id.
		return getId();
	}
}

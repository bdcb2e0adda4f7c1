/*
 * Maps a wish-list entry between two store ids and the SDIWISHLISTPRODUCT table. A track id of -1
 * marks a whole release, and every id accessor derives its answer from that one test. getProducts
 * and replaceProducts read and overwrite the stored list. The display details come only from
 * setDetails and stay null (artist id -1) until it is called. As an SDIPurchasableItem the product
 * is identified by getSdiId.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;

/**
 * The user's wish list as kept on the device, the SDIWISHLISTPRODUCT table: a release or track
 * (by store id and type) with what the list shows of it. A track product also keeps its release's
 * store id, which the store's wish list names it by.
 */
public class SDIWishlistProduct implements SDIPurchasableItem {

	public static final String TABLE_NAME = "SDIWISHLISTPRODUCT";
	public static final String TYPE_RELEASE = "release";
	public static final String TYPE_TRACK = "track";

	/**
	 * The release's store id; for a track product, the id of the release the track is on.
	 */
	private final long mReleaseSdiId;
	/**
	 * -1 marks a whole release; any other value makes this a track product (see isTrack and
	 * getSdiId).
	 */
	private final long mTrackSdiId;
	private boolean mRemoved;

	// what the wish list screen shows of it, as the store gives it (see setDetails)
	private String mTitle;
	private String mVersion;
	private String mArtistName;
	/**
	 * Stays -1 until setDetails gives the artist.
	 */
	private long mArtistSdiId = -1L;
	private String mReleaseTitle;
	private String mReleaseVersion;
	private String mImageUrl;
	private List<? extends SDIPackage> mPackages;

	/** A product of the store's wish list: a whole release when the track id is -1. */
	public SDIWishlistProduct(long releaseSdiId, long trackSdiId) {
		mReleaseSdiId = releaseSdiId;
		mTrackSdiId = trackSdiId;
	}

	/** The whole release, on the given user's wish list. */
	public SDIWishlistProduct(SDIPurchasableRelease release, String userId) {
		this(release.getSdiId(), -1L);
	}

	/** A track of the release, added from the given source (where in the app it was added). */
	public SDIWishlistProduct(SDIPurchasableRelease release, SDIPurchasableTrack track, String source) {
		this(release.getSdiId(), track.getSdiId());
	}

	/** The store id of the release, or of the release the track is on. */
	public long getReleaseSdiId() {
		return mReleaseSdiId;
	}

	/** The store id of the track, -1 for a whole release. */
	public long getTrackSdiId() {
		return mTrackSdiId;
	}

	/** The store id of the product itself: the track's, else the release's. */
	public long getSdiId() {
		// Release 12 with track 34 gives 34; release 12 alone (track -1) gives 12.
		return mTrackSdiId != -1L ? mTrackSdiId : mReleaseSdiId;
	}

	/** The store id of the release a track product is on, -1 for a whole release. */
	public long getReleaseId() {
		// Unlike getReleaseSdiId, this answers -1 for a whole release, so hasReleaseId is true
		// only for track products.
		return mTrackSdiId != -1L ? mReleaseSdiId : -1L;
	}

	public boolean hasReleaseId() {
		return getReleaseId() != -1L;
	}

	public void setRemoved(boolean removed) {
		mRemoved = removed;
	}

	/**
	 * What the store tells of the product: its title and version, its artist, its release's title
	 * and version and cover, and the packages it is sold in.
	 */
	public void setDetails(String title, String version, long artistSdiId, String artistName, String releaseTitle,
	                       String releaseVersion, String imageUrl, List<? extends SDIPackage> packages) {
		mTitle = title;
		mVersion = version;
		mArtistSdiId = artistSdiId;
		mArtistName = artistName;
		mReleaseTitle = releaseTitle;
		mReleaseVersion = releaseVersion;
		mImageUrl = imageUrl;
		mPackages = packages;
	}

	/** The track's title, or the release's; null before the store told it. */
	public String getTitle() {
		return mTitle;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public long getArtistSdiId() {
		return mArtistSdiId;
	}

	/** The title of the release (a track's: the one it is on). */
	public String getReleaseTitle() {
		return mReleaseTitle;
	}

	public String getReleaseVersion() {
		return mReleaseVersion;
	}

	/** The release's cover. */
	public String getImageUrl() {
		return mImageUrl;
	}

	public boolean isTrack() {
		return mTrackSdiId != -1L;
	}

	@Override
	public List<? extends SDIPackage> getPackages() {
		return mPackages;
	}

	@Override
	public long getItemId() {
		// Items are identified by the product's own store id, so a track and its release count as
		// different items.
		return getSdiId();
	}

	/** The products on the wish list, in the order they were added. */
	public static List<SDIWishlistProduct> getProducts(SQLiteDatabase db) {
		final List<SDIWishlistProduct> products = new ArrayList<>();
		// Ordering by the AUTOINCREMENT _id returns rows in insertion order. Columns are read by
		// their index in this projection: 0 product id, 1 type, 2 release id.
		final Cursor cursor = db.query(TABLE_NAME, new String[]{"productsdiid", "producttype", "releasesdiid"}, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				// Any producttype other than "track", null included, is read as a whole release.
				// Its track id is set to -1 and only releasesdiid is used, which replaceProducts
				// writes equal to productsdiid for releases.
				final boolean track = TYPE_TRACK.equals(cursor.getString(1));
				products.add(new SDIWishlistProduct(cursor.getLong(2), track ? cursor.getLong(0) : -1L));
			}
		} finally {
			cursor.close();
		}
		return products;
	}

	/** Puts the given products in place of the wish list kept on the device. */
	public static void replaceProducts(SQLiteDatabase db, List<SDIWishlistProduct> products, long addedDate) {
		// The delete and all the inserts share one transaction, so a failure before
		// setTransactionSuccessful rolls back to the old list.
		db.beginTransaction();
		try {
			db.delete(TABLE_NAME, null, null);
			for (final SDIWishlistProduct product : products) {
				final ContentValues values = new ContentValues();
				values.put("productsdiid", product.getSdiId());
				// producttype and productsdiid together form the table's UNIQUE key, so a release
				// and a track with the same numeric id don't clash.
				values.put("producttype", product.mTrackSdiId != -1L ? TYPE_TRACK : TYPE_RELEASE);
				values.put("releasesdiid", product.mReleaseSdiId);
				// Every row of one replacement gets the same addedDate; getProducts orders by _id,
				// not by this date.
				values.put("addeddate", addedDate);
				// CONFLICT_IGNORE skips a repeated product (same id and type) instead of failing
				// the transaction. The row of its first occurrence stays.
				db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "productsdiid INTEGER, "
				+ "producttype TEXT, "
				+ "releasesdiid INTEGER, "
				+ "title TEXT, "
				+ "artistname TEXT, "
				+ "imageurl TEXT, "
				+ "addeddate INTEGER, "
				+ "UNIQUE (productsdiid, producttype));");
	}

	/** The table came with version 36 of the database, so older databases get it now. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading from 35 to 37 creates the table, but 36 to 37 does not. IF NOT EXISTS in
		// createTable also makes a second run harmless.
		if (oldVersion < 36 && newVersion >= 36) {
			createTable(db);
		}
	}
}

/*
 * Represents one entry of the stored track chart: a purchasable, sharable track with its chart
 * position, store ids for track, release and artist, and prices. The static methods own the
 * sdicharttrack table. They build it by replaying versioned ALTER steps through upgradeTable, and
 * createAll replays every step from version 1 to 36. They also count rows and trim positions. save
 * writes an instance as a new row and keeps the generated row id. Price questions go to
 * SDIPurchasableItem.Helper, which works from either the package list or a legacy price helper
 * that the price setters create lazily.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.util.SDILegacyPriceHelper;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;
import uk.co.braratra.android.library.ui.helper.SDISharableTrack;

public class SDIChartTrack implements SDIPurchasableItem, SDIPurchasableItem.Setter, SDISharableTrack
{
	private static final long serialVersionUID = -9002218141518324201L;

	//region Members
	private long _id;
	/**
	 * Stays -1 until the full constructor or setSdiId sets a store id; getItemId and getTrackId
	 * return it as-is.
	 */
	long sdiId = -1;
	long releaseSdiId;
	long artistSdiId;
	String title;
	String trackVersion;
	/**
	 * Kept as text both here and in the table; the full constructor stores the int it is given in
	 * decimal, e.g. 215 becomes "215".
	 */
	String duration;
	/**
	 * Position as decimal text, e.g. "7"; the table column is TEXT too, which is why
	 * deleteChartTracksAbove casts it before comparing.
	 */
	String chartNumber;
	String releaseTitle;
	String releaseVersion;
	String artistName;
	String coverUrl;
	String releaseType;
	/**
	 * Returned by getShareUrl and saved to shareurl; no method in this class assigns it, so it
	 * stays null unless code in the package sets the field.
	 */
	String mRawShareUrl = null;

	/**
	 * Null until setPrice, setRetailPrice or setPriceText runs; once created it replaces mPackages
	 * as the source for getPackages.
	 */
	private SDILegacyPriceHelper mLegacyPriceHelper;
	/**
	 * Final and owned by this object; setPackages replaces its contents, never the list itself.
	 */
	private final ArrayList<SDIPackage> mPackages = new ArrayList<>();
	//endregion

	public SDIChartTrack() {
	}

	/** A track of the store's track chart at its position (from 1), with the packages it is sold in. */
	public SDIChartTrack(int position, long sdiId, String title, String trackVersion, int duration, String coverUrl,
			long artistSdiId, String artistName, String releaseTitle, String releaseVersion, long releaseSdiId,
			SDIPackaged packages) {
		this.chartNumber = Integer.toString(position);
		this.sdiId = sdiId;
		this.title = title;
		this.trackVersion = trackVersion;
		this.duration = Integer.toString(duration);
		this.coverUrl = coverUrl;
		this.artistSdiId = artistSdiId;
		this.artistName = artistName;
		this.releaseTitle = releaseTitle;
		this.releaseVersion = releaseVersion;
		this.releaseSdiId = releaseSdiId;
		// A null SDIPackaged leaves mPackages empty.
		if (packages != null) {
			setPackages(packages.getPackages());
		}
	}

	/**
	 * delete chart tracks above the given (int) chart position
	 * @return number of rows deleted
	 */
	public static int deleteChartTracksAbove(SQLiteDatabase db, int chartNumber) {
		// The cast makes the comparison numeric: with chartNumber 40, a row "100" is deleted and
		// "5" kept, whereas a text comparison would keep "100" ("1" sorts before "4") and delete
		// "5". Position 40 itself is kept.
		return db.delete("sdicharttrack", 
						 "CAST(chartnumber AS INTEGER) > ?", 
						 new String[]{Integer.toString(chartNumber)});
	}

	//region Static Database Functions
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A step runs when oldVersion is at or below the version before it and newVersion reaches
		// it, in ascending order; e.g. 9 to 36 runs the steps for 10, 11, 12, 13, 23, 27 and 28
		// but not createTable.
		if (oldVersion <= 5 && newVersion >= 6) createTable(db, oldVersion, newVersion);
		if (oldVersion <= 9 && newVersion >= 10) addShareAndVersionColumns(db, oldVersion, newVersion);
		if (oldVersion <= 10 && newVersion >= 11) addTrackVersionColumn(db, oldVersion, newVersion);
		if (oldVersion <= 11 && newVersion >= 12) addTrackVersionFallback(db, oldVersion, newVersion);
		if (oldVersion <= 12 && newVersion >= 13) addTrackVersionLegacy(db, oldVersion, newVersion);
		if (oldVersion <= 22 && newVersion >= 23) addPriceColumns(db, oldVersion, newVersion);
		if (oldVersion <= 26 && newVersion >= 27) addRetailPriceColumns(db, oldVersion, newVersion);
		if (oldVersion <= 27 && newVersion >= 28) addCurrencyCodeColumn(db, oldVersion, newVersion);
	}

	public static long countTracks(SQLiteDatabase db) {
		// Counts every row, whatever its chart position.
		return DatabaseUtils.queryNumEntries(db, "sdicharttrack");
	}

	private static void createTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the version-6 columns; the share, version, price and currency columns come from the
		// later steps.
		db.execSQL("CREATE TABLE sdicharttrack (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"sdiid INTEGER, " +
				"releasesdiid INTEGER, " +
				"artistsdiid INTEGER, " +
				"title TEXT, " +
				"duration TEXT, " +
				"chartnumber TEXT, " +
				"releasetitle TEXT, " +
				"artistname TEXT, " +
				"coverurl TEXT" +
				");");
	}

	public static void createAll(SQLiteDatabase sqLiteDatabase) {
		// A fresh database takes the same path as an upgrade from version 1, so it gets every
		// column a migrated one has, added in the same order.
		upgradeTable(sqLiteDatabase, 1, 36);
	}

	private static void addShareAndVersionColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN shareurl TEXT");
		db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN releaseversion TEXT");
		// trackversion is added here as well, so on any path that runs this step, the three
		// trackversion steps after it fail and swallow their SQLiteException.
		db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN trackversion TEXT");
	}

	private static void addTrackVersionColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN trackversion TEXT");
		}
		catch (SQLiteException sqle) {
			// the column may already exist
		}
	}

	private static void addTrackVersionFallback(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN trackversion TEXT");
		}
		catch (SQLiteException sqle) {
			// the column may already exist
		}
	}

	private static void addTrackVersionLegacy(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN trackversion TEXT");
		}
		catch (SQLiteException sqle) {
			// the column may already exist
		}
	}

    private static void addPriceColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Not wrapped in a try, so an SQLiteException here propagates out of upgradeTable to its
        // caller.
        db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN price TEXT");
        db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN formattedprice TEXT");
    }

	private static void addRetailPriceColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The retail price is stored as REAL, while the older price column is TEXT.
		db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN sdicharttrack_retail_price REAL");
		db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN sdicharttrack_formatted_retail_price TEXT");
	}

    private static void addCurrencyCodeColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("ALTER TABLE sdicharttrack ADD COLUMN sdicharttrack_currency_code TEXt");
    }
	//endregion

	public String getTitle()
	{
		return title;
	}

	public void setId(long id)
	{
		this._id = id;
	}

	public void save(SQLiteDatabase db)
	{
		ContentValues cv = new ContentValues();
		cv.put("title", this.getTitle());
		cv.put("trackversion", this.getTrackVersion());
		cv.put("sdiid", this.getSdiId());
		cv.put("releasesdiid", this.getReleaseSdiId());
		cv.put("artistsdiid", this.getArtistSdiId());
		cv.put("duration", this.getDuration());
		cv.put("chartnumber", this.getChartNumber());
		cv.put("releasetitle", this.getReleaseTitle());
		cv.put("releaseversion", this.getReleaseVersion());
		cv.put("artistname", this.getArtistName());
		cv.put("coverurl", this.getCoverUrl());
		cv.put("shareurl", this.getShareUrl());
		cv.put("price", getPrice());
		cv.put("formattedprice", getFormattedPrice());
		cv.put("sdicharttrack_retail_price", getRetailPrice());
		cv.put("sdicharttrack_formatted_retail_price", getFormattedRetailPrice());
        // chartnumber is the null-column hack that lets an all-null row still be inserted; insert
        // returns -1 on failure, and that -1 is then stored as the id. Each call adds a new row,
        // even for a track that is already saved.
        cv.put("sdicharttrack_currency_code", getCurrencyCode());		long id = db.insert("sdicharttrack", "chartnumber", cv);
		this.setId(id);
	}

	@Override
	public String getShareMessage()
	{
		// Built by the application's runtime configuration from this track.
		return SDIApplication.getRuntimeConfig().getShareMessage(this);
	}

	@Override
	public String getShareUrl() {
		return mRawShareUrl;
	}

	@Override
	public void setPriceText(String priceText) {
		if (mLegacyPriceHelper == null) {
			mLegacyPriceHelper = new SDILegacyPriceHelper();
		}
		mLegacyPriceHelper.setPriceText(priceText);
	}

	//region Model Accessors

    public void setArtistSdiId(long artistSdiId)
    {
        this.artistSdiId = artistSdiId;
    }

    public void setArtistName(String artistName)
    {
        this.artistName = artistName;
    }

    public void setChartNumber(String chartNumber)
    {
        this.chartNumber = chartNumber;
    }

    public String getChartNumber()
    {
        return this.chartNumber;
    }

    public void setCoverUrl(String coverUrl)
    {
        this.coverUrl = coverUrl;
    }

	public void setDuration(String duration)
    {
        this.duration = duration;
    }

	public String getDuration()
    {
        return this.duration;
    }

	public void setSdiId(long sdiId)
    {
        this.sdiId = sdiId;
    }

    public long getSdiId() {
        return this.sdiId;
    }

	public void setReleaseSdiId(long releaseSdiId)
    {
        this.releaseSdiId = releaseSdiId;
    }

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtistName() {
		return artistName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getReleaseTitle() {
		return releaseTitle;
	}

	public String getReleaseVersion() {
		return releaseVersion;
	}

	public long getArtistSdiId() 			{ return artistSdiId; }
	public long getReleaseSdiId() 			{ return releaseSdiId; }

	/** The store's ids of the track, its release and its artist, as the shop screens name them. */
	public long getTrackId() 				{ return sdiId; }
	public long getReleaseId() 				{ return releaseSdiId; }
	public long getArtistId() 				{ return artistSdiId; }

	/** The cover of the track's release. */
	public String getImageUrl() 			{ return coverUrl; }

	/** The store's type of the track's release ("album", "single"), null when not known. */
	public String getReleaseType() 			{ return releaseType; }
	public void setReleaseType(String releaseType)
	{
		this.releaseType = releaseType;
	}
	public void setReleaseTitle(String releaseTitle)
    {
        this.releaseTitle = releaseTitle;
    }

	public void setReleaseVersion(String releaseVersion)
    {
        this.releaseVersion = releaseVersion;
    }

	public void setTrackVersion(String trackVersion)
		{ this.trackVersion = trackVersion; }
	public String getTrackVersion()
		{ return trackVersion; }

	@Override @Deprecated
	public Float getPrice() {
		return SDIPurchasableItem.Helper.getPrice(this);
	}

	@Deprecated
	public String getFormattedPrice() {
		return SDIPurchasableItem.Helper.getFormattedPrice(this);
	}

	@Override
	public String getCurrencyCode() {
		return SDIPurchasableItem.Helper.getCurrencyCode(this);
	}

	@Override
	public boolean hasPackagePrice() {
		return SDIPurchasableItem.Helper.hasPackagePrice((SDIPackaged) this);
	}

	@Override @Deprecated
	public Float getRetailPrice() {
		return SDIPurchasableItem.Helper.getRetailPrice(this);
	}

	@Override @Deprecated
	public String getFormattedRetailPrice() {
		return SDIPurchasableItem.Helper.getFormattedRetailPrice(this);
	}

	@Override
	public String getDisplayPrice() {
		return SDIPurchasableItem.Helper.getDisplayPrice(this);
	}

	public boolean isAvailable() {
		// Fixed to true; this class stores no availability of its own.
		return true;
	}

	public boolean isPurchasable() {
		return SDIPurchasableItem.Helper.isPurchasable(this);
	}

	@Override
	public long getItemId() {
		// Same value as getTrackId: the store id of the track, not the table row id.
		return sdiId;
	}

	@Override
	public boolean isPriceKnown() {
		return SDIPurchasableItem.Helper.isPriceKnown(this);
	}

	@Override
	@NonNull
	public List<? extends SDIPackage> getPackages() {
		// Once any price setter has created the legacy helper, the helper's packages win, and
		// whatever was given to setPackages is no longer returned.
		return mLegacyPriceHelper != null ? mLegacyPriceHelper.getPackages() : mPackages;
	}

	@Override
	public void setPrice(Float price) {
		if (mLegacyPriceHelper == null) {
			mLegacyPriceHelper = new SDILegacyPriceHelper();
		}
		mLegacyPriceHelper.setPrice(price);
	}

	@Override
	public void setRetailPrice(Float price) {
		if (mLegacyPriceHelper == null) {
			mLegacyPriceHelper = new SDILegacyPriceHelper();
		}
		mLegacyPriceHelper.setRetailPrice(price);
	}

	public void setPackages(List<? extends SDIPackage> packages) {
		// Clearing first means that passing this object's own list (which getPackages can return)
		// would empty it before the copy; packages must not be null, since addAll throws on null.
		mPackages.clear();
		mPackages.addAll(packages);
	}

	//endregion
}

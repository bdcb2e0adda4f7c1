/*
 * Caches the store's artist chart in a local table. Each artist is inserted as a row with its
 * position written as text. Pages are read back by offset and limit, sorted on that position cast
 * to an integer. Deleting from a position drops one page and every row after it.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * An artist of the store's artist chart, cached in the sdichartartist table in chart order (its
 * position, from 1, kept as the chart number).
 */
public class SDIChartArtist {

	public static final String TABLE_NAME = "sdichartartist";

	private final int position;
	private final String artistName;
	private final String artistImageUrl;
	private final long artistId;

	public SDIChartArtist(int position, String artistName, String artistImageUrl, long artistId) {
		this.position = position;
		this.artistName = artistName;
		this.artistImageUrl = artistImageUrl;
		this.artistId = artistId;
	}

	/** The number of chart artists held. */
	public static int getCount(SQLiteDatabase db) {
		// queryNumEntries counts the rows with a COUNT query, and its long result is narrowed to
		// int.
		return (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
	}

	/** Deletes the chart artists from the position (counted from 0) on: a page and the ones after it. */
	public static int deleteFromPosition(SQLiteDatabase db, int position) {
		// chartnumber is compared after a cast to integer. With position 20, rows 21 and after are
		// deleted, which is the page that starts at offset 20 when positions run from 1.
		return db.delete(TABLE_NAME, "CAST(chartnumber AS INTEGER) > ?", new String[]{Integer.toString(position)});
	}

	/** Up to limit chart artists from the offset on, in chart order. */
	public static List<SDIChartArtist> findAll(SQLiteDatabase db, int offset, int limit) {
		final List<SDIChartArtist> artists = new ArrayList<>();
		// "offset,limit" is SQLite's skip-then-take form: offset 20 with limit 20 gives positions
		// 21 to 40. Sorting on the cast puts 10 after 9, where text order would put it after 1.
		final Cursor cursor = db.query(TABLE_NAME, new String[]{"chartnumber", "name", "artistimageurl", "sdiid"},
				null, null, null, null, "CAST(chartnumber AS INTEGER)", offset + "," + limit);
		try {
			while (cursor.moveToNext()) {
				// The columns are read by their index in the projection above, so the two must
				// change together.
				artists.add(new SDIChartArtist(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
			}
		} finally {
			cursor.close();
		}
		return artists;
	}

	public long insert(SQLiteDatabase db) {
		final ContentValues values = new ContentValues();
		values.put("sdiid", artistId);
		// Written as text, which is why the queries cast it back to an integer to compare and
		// sort.
		values.put("chartnumber", Integer.toString(position));
		values.put("artistimageurl", artistImageUrl);
		values.put("name", artistName);
		return db.insert(TABLE_NAME, null, values);
	}

	public int getPosition() {
		return position;
	}

	/** The chart position as the rows show it. */
	public String getChartNumber() {
		return Integer.toString(position);
	}

	public long getArtistId() {
		return artistId;
	}

	public String getArtistName() {
		return artistName;
	}

	public String getArtistImageUrl() {
		return artistImageUrl;
	}
}

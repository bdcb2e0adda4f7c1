/*
 * Stores saved payment cards in a local table and reads them back. fromCursor turns a row into a
 * card, and queryOne and getAll query in row-id order. getDefaultCard falls back from the card
 * marked as default to the card with the lowest row id. Writing a card marked as default first
 * clears the mark on every other row, so after each write through this class at most one row
 * carries it. The local row id and the store's card id are separate fields.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved payment card, a row of the sdicreditcard table. Only its last four digits are kept.
 */
public class SDICreditCard implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TABLE = "sdicreditcard";

	/**
	 * -1 until the card is inserted or read from a row; update() and clearDefault() select rows by
	 * it.
	 */
	private long mDbId = -1L;
	private long mId;
	private String mCardHolderName;
	private String mExpiryDate;
	private String mLastFourDigits;
	private String mType;
	/**
	 * Kept as an int flag where 1 marks the default card; any other value reads as not default.
	 */
	private int mIsDefault;

	private static SDICreditCard fromCursor(Cursor cursor) {
		final SDICreditCard card = new SDICreditCard();
		card.mDbId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		card.mId = cursor.getLong(cursor.getColumnIndexOrThrow("sdiid"));
		card.mCardHolderName = cursor.getString(cursor.getColumnIndexOrThrow("cardholdername"));
		card.mExpiryDate = cursor.getString(cursor.getColumnIndexOrThrow("expirydate"));
		card.mLastFourDigits = cursor.getString(cursor.getColumnIndexOrThrow("last4digits"));
		card.mType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		final int defaultIndex = cursor.getColumnIndex("is_default");
		// getColumnIndex gives -1 when the projection has no is_default column. Such rows, and
		// rows with a null value, load as 0.
		card.mIsDefault = defaultIndex == -1 || cursor.isNull(defaultIndex) ? 0 : cursor.getInt(defaultIndex);
		return card;
	}

	private static SDICreditCard queryOne(SQLiteDatabase db, String selection, String[] args) {
		// Ordered by _id with limit "1", so the lowest row id among the matches wins.
		final Cursor cursor = db.query(TABLE, null, selection, args, null, null, "_id", "1");
		try {
			return cursor.moveToFirst() ? fromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/** The first saved card, or null. */
	public static SDICreditCard getFirst(SQLiteDatabase db) {
		return queryOne(db, null, null);
	}

	/** The card marked as the default, else the first one; null when none is saved. */
	public static SDICreditCard getDefaultCard(SQLiteDatabase db) {
		// For example, with rows 1 and 2 and neither marked, this returns row 1; once row 2 is
		// marked, it returns row 2.
		final SDICreditCard card = queryOne(db, "is_default = ?", new String[]{"1"});
		return card != null ? card : getFirst(db);
	}

	/** Every saved card, in the order they were stored. */
	public static List<SDICreditCard> getAll(SQLiteDatabase db) {
		final List<SDICreditCard> cards = new ArrayList<SDICreditCard>();
		final Cursor cursor = db.query(TABLE, null, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				cards.add(fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return cards;
	}

	public static int deleteAll(SQLiteDatabase db) {
		return db.delete(TABLE, null, null);
	}

	private ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		values.put("sdiid", mId);
		values.put("cardholdername", mCardHolderName);
		values.put("expirydate", mExpiryDate);
		values.put("last4digits", mLastFourDigits);
		values.put("type", mType);
		values.put("is_default", mIsDefault);
		return values;
	}

	/** Stores a new row; a default card takes the mark from the others. */
	public long insert(SQLiteDatabase db) {
		// Runs before the insert, while mDbId is still -1 for a new card, so "_id != -1" clears
		// the mark on every stored row.
		if (mIsDefault == 1) {
			clearDefault(db);
		}
		// db.insert returns -1 on failure, and that value then becomes the card's row id.
		mDbId = db.insert(TABLE, null, toContentValues());
		return mDbId;
	}

	public boolean update(SQLiteDatabase db) {
		if (mIsDefault == 1) {
			clearDefault(db);
		}
		// True only when exactly one row, the card's own, changed; while mDbId is still -1 nothing
		// matches and the result is false.
		return db.update(TABLE, toContentValues(), "_id = ?", new String[]{Long.toString(mDbId)}) == 1;
	}

	private void clearDefault(SQLiteDatabase db) {
		final ContentValues values = new ContentValues();
		values.put("is_default", 0);
		// Every row except this one loses the mark; this row gets its own value from the write
		// that follows.
		db.update(TABLE, values, "_id != ?", new String[]{Long.toString(mDbId)});
	}

	/** The store's id of the card. */
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	/**
	 * Sets the same field as setId; both names set the store's id.
	 */
	public void setGid(long id) {
		mId = id;
	}

	public String getCardHolderName() {
		return mCardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		mCardHolderName = cardHolderName;
	}

	/**
	 * Sets the same field as setCardHolderName.
	 */
	public void setName(String cardHolderName) {
		mCardHolderName = cardHolderName;
	}

	public String getExpiryDate() {
		return mExpiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		mExpiryDate = expiryDate;
	}

	public String getLastDigits() {
		return mLastFourDigits;
	}

	public void setLastFourDigits(String lastFourDigits) {
		mLastFourDigits = lastFourDigits;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public boolean isDefault() {
		return mIsDefault == 1;
	}

	public void setIsDefault(int isDefault) {
		mIsDefault = isDefault;
	}

	public void setDefault(boolean isDefault) {
		mIsDefault = isDefault ? 1 : 0;
	}
}

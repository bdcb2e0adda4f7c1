/*
 * Records one play for scrobbling. The caller fills the fields through the setters, then insert
 * writes them to a new sdiscrobble row and keeps the row id. The sent status starts as pending,
 * and the two status constants are the values the sentstatus column holds.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * A play to scrobble, a row of the sdiscrobble table until it has been sent.
 */
public class SDIScrobble implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int SENT_STATUS_PENDING = 0;
	public static final int SENT_STATUS_SENT = 1;

	/**
	 * -1 until insert runs, and still -1 after a failed insert.
	 */
	private long mId = -1L;
	private long mTrackId;
	private String mTitle;
	/**
	 * In seconds, as setDuration takes it.
	 */
	private int mDuration;
	/**
	 * Seconds since the epoch, not milliseconds.
	 */
	private long mPlayTimestamp;
	private String mArtistName;
	private String mAlbumName;
	private String mAlbumArtistName;
	private int mTrackNumber;
	/**
	 * A new scrobble is pending unless setSentStatus is called before insert.
	 */
	private int mSentStatus = SENT_STATUS_PENDING;

	/** Sets the title. */
	public void setTitle(String title) {
		mTitle = title;
	}

	/** Sets the duration in seconds. */
	public void setDuration(int durationSeconds) {
		mDuration = durationSeconds;
	}

	/** Sets the artist's name. */
	public void setArtistName(String artistName) {
		mArtistName = artistName;
	}

	/** Sets the track's database id. */
	public void setTrackId(long trackId) {
		mTrackId = trackId;
	}

	/** Sets the album's name. */
	public void setAlbumName(String albumName) {
		mAlbumName = albumName;
	}

	/** Sets when the play started, in seconds since the epoch. */
	public void setPlayTimestamp(long playTimestampSeconds) {
		mPlayTimestamp = playTimestampSeconds;
	}

	public void setAlbumArtistName(String albumArtistName) {
		mAlbumArtistName = albumArtistName;
	}

	public void setTrackNumber(int trackNumber) {
		mTrackNumber = trackNumber;
	}

	public void setSentStatus(int sentStatus) {
		mSentStatus = sentStatus;
	}

	/** Stores the scrobble; returns the new row id, -1 when the insert failed. */
	public long insert(SQLiteDatabase db) {
		final ContentValues values = new ContentValues();
		values.put("trackid", mTrackId);
		values.put("title", mTitle);
		values.put("duration", mDuration);
		values.put("playtimestamp", mPlayTimestamp);
		values.put("artistname", mArtistName);
		values.put("albumname", mAlbumName);
		values.put("albumartistname", mAlbumArtistName);
		values.put("tracknumber", mTrackNumber);
		values.put("sentstatus", mSentStatus);
		// The row id is kept as well as returned, so getId shows whether and where the scrobble
		// was stored; a second call inserts another row and overwrites it.
		mId = db.insert("sdiscrobble", null, values);
		return mId;
	}

	public long getId() {
		return mId;
	}

	public long getTrackId() {
		return mTrackId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getDuration() {
		return mDuration;
	}

	public long getPlayTimestamp() {
		return mPlayTimestamp;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public String getAlbumArtistName() {
		return mAlbumArtistName;
	}

	public int getTrackNumber() {
		return mTrackNumber;
	}

	public int getSentStatus() {
		return mSentStatus;
	}

	@Override
	public String toString() {
		// Prints the artist, title and play time in seconds, such as "Name - Song @1400000000";
		// null fields print as "null".
		return mArtistName + " - " + mTitle + " @" + mPlayTimestamp;
	}
}

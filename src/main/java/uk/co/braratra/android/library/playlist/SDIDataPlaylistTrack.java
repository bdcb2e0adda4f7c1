/*
 * Holds one stored playlist track and carries it across a Parcel. CREATOR reads the fields back in
 * the order writeToParcel writes them: id, playlist id, position, track external id, playlist
 * track id, then the added time in milliseconds. Every field except the track external id is fixed
 * at construction. The copy constructor lets a subclass start from a track that the track cursor
 * has read.
 */
package uk.co.braratra.android.library.playlist;

import android.os.Parcel;

import java.util.Calendar;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

/**
 * A stored track of a playlist, read from an sdiplaylisttrack row.
 */
public class SDIDataPlaylistTrack implements SCMPlaylistTrack {

	public static final Creator<SDIDataPlaylistTrack> CREATOR = new Creator<SDIDataPlaylistTrack>() {
		@Override
		public SDIDataPlaylistTrack createFromParcel(final Parcel in) {
			// Reads must keep writeToParcel's order and types. Changing one side without the other
			// shifts every later field.
			final long id = in.readLong();
			final long playlistId = in.readLong();
			final int position = in.readInt();
			final String trackExternalId = in.readString();
			final String playlistTrackId = in.readString();
			final long addedAtMillis = in.readLong();
			Calendar addedAt = null;
			// -1 is the mark writeToParcel writes when there is no added time, so it comes back
			// here as null.
			if (addedAtMillis != -1L) {
				addedAt = Calendar.getInstance();
				addedAt.setTimeInMillis(addedAtMillis);
			}
			return new SDIDataPlaylistTrack(id, playlistId, position, trackExternalId, playlistTrackId, addedAt);
		}

		@Override
		public SDIDataPlaylistTrack[] newArray(final int size) {
			return new SDIDataPlaylistTrack[size];
		}
	};

	private final long mId;
	private final long mPlaylistId;
	private final int mPosition;
	/**
	 * Not final, unlike the other fields, because setTrackExternalId may replace it after
	 * construction.
	 */
	private String mTrackExternalId;
	private final String mPlaylistTrackId;
	private final Calendar mAddedAt;

	public SDIDataPlaylistTrack(long id, long playlistId, int position, String trackExternalId, String playlistTrackId, Calendar addedAt) {
		mId = id;
		mPlaylistId = playlistId;
		mPosition = position;
		mTrackExternalId = trackExternalId;
		mPlaylistTrackId = playlistTrackId;
		mAddedAt = addedAt;
	}

	protected SDIDataPlaylistTrack(SDIDataPlaylistTrack track) {
		// The copy shares the source's Calendar object rather than a clone, so changing the time
		// through one track's getAddedAt also changes the other's.
		this(track.mId, track.mPlaylistId, track.mPosition, track.mTrackExternalId, track.mPlaylistTrackId, track.mAddedAt);
	}

	/** The row id. */
	public long getId() {
		return mId;
	}

	public long getPlaylistId() {
		return mPlaylistId;
	}

	public int getPosition() {
		return mPosition;
	}

	@Override
	public String getTrackExternalId() {
		return mTrackExternalId;
	}

	@Override
	public void setTrackExternalId(String trackExternalId) {
		mTrackExternalId = trackExternalId;
	}

	@Override
	public String getPlaylistTrackId() {
		return mPlaylistTrackId;
	}

	@Override
	public Calendar getAddedAt() {
		return mAddedAt;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(mId);
		dest.writeLong(mPlaylistId);
		dest.writeInt(mPosition);
		dest.writeString(mTrackExternalId);
		dest.writeString(mPlaylistTrackId);
		dest.writeLong(mAddedAt != null ? mAddedAt.getTimeInMillis() : -1L);
	}

	@Override
	public String toString() {
		return mId + " " + mPosition + " " + mTrackExternalId;
	}
}

/*
 * Defines one playlist entry as a Parcelable with two ids: the nullable id of the entry on the
 * server, and the id of the track in its source. The track id is the only field that can be set.
 * The default getExternalId and getTrackId return those two ids under other names. Plain is the
 * minimal entry that create returns, carrying only the track external id across a parcel.
 */
package uk.co.braratra.commons.model.object.playlist;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Calendar;

/**
 * One entry of a playlist. The playlist track id (also its external id) is the server's id of the
 * entry, null until the entry is on the server; the track external id is the id of the track itself
 * in its source (catalogue, device or other), the same for every entry of that track.
 */
public interface SCMPlaylistTrack extends Parcelable {

	/** A new entry known only by the track external id set on it. */
	static SCMPlaylistTrack create() {
		// The id starts null, so setTrackExternalId must be called before the entry names a track;
		// until then toString shows track[null].
		return new Plain();
	}

	@Nullable
	String getPlaylistTrackId();

	@Nullable
	default String getExternalId() {
		return getPlaylistTrackId();
	}

	String getTrackExternalId();

	void setTrackExternalId(String trackExternalId);

	default String getTrackId() {
		return getTrackExternalId();
	}

	@Nullable
	Calendar getAddedAt();

	final class Plain implements SCMPlaylistTrack {

		public static final Creator<Plain> CREATOR = new Creator<Plain>() {
			@Override
			public Plain createFromParcel(final Parcel in) {
				// Reads back the single string that writeToParcel writes, so the two must change
				// together.
				final Plain plain = new Plain();
				plain.mTrackExternalId = in.readString();
				return plain;
			}

			@Override
			public Plain[] newArray(final int size) {
				return new Plain[size];
			}
		};

		private String mTrackExternalId;

		@Override
		public String getPlaylistTrackId() {
			return null;
		}

		@Override
		public String getTrackExternalId() {
			return mTrackExternalId;
		}

		@Override
		public void setTrackExternalId(final String trackExternalId) {
			mTrackExternalId = trackExternalId;
		}

		@Override
		public Calendar getAddedAt() {
			return null;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(mTrackExternalId);
		}

		@Override
		public String toString() {
			return "track[" + mTrackExternalId + "]";
		}
	}
}

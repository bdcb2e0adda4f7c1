/*
 * Represents a catalogue playlist entry built either from a Composition or from a Parcel, adding a
 * catalogue id, a release id and an image URL to its parent's fields. The parcel holds the
 * parent's fields first and then these three. writeToParcel and the Parcel constructor must
 * therefore keep the same order, or every later field is misread.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;

/**
 * A catalogue track entry as the server gave it.
 */
public final class SCMServerPlaylistCloudTrack extends SCMServerPlaylistTrack implements SCMPlaylistCloudTrack {

	public interface Composition extends SCMServerPlaylistTrack.Composition {
		String getImageUrl();

		long getReleaseSdiId();

		long getSdiId();
	}

	public static final Creator<SCMServerPlaylistCloudTrack> CREATOR = new Creator<SCMServerPlaylistCloudTrack>() {
		@Override
		public SCMServerPlaylistCloudTrack createFromParcel(final Parcel in) {
			return new SCMServerPlaylistCloudTrack(in);
		}

		@Override
		public SCMServerPlaylistCloudTrack[] newArray(final int size) {
			return new SCMServerPlaylistCloudTrack[size];
		}
	};

	private final long mSdiId;
	private final long mReleaseSdiId;
	private final String mImageUrl;

	public SCMServerPlaylistCloudTrack(final Composition composition) {
		// The parent receives getSdiId as decimal text, so an id of 1234 is passed as "1234".
		super(composition, Long.toString(composition.getSdiId()));
		mSdiId = composition.getSdiId();
		mReleaseSdiId = composition.getReleaseSdiId();
		mImageUrl = composition.getImageUrl();
	}

	private SCMServerPlaylistCloudTrack(final Parcel in) {
		super(in);
		// Read in the order writeToParcel writes them: long, long, then string.
		mSdiId = in.readLong();
		mReleaseSdiId = in.readLong();
		mImageUrl = in.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mSdiId);
		dest.writeLong(mReleaseSdiId);
		dest.writeString(mImageUrl);
	}

	@Override
	public long getSdiId() {
		return mSdiId;
	}

	@Override
	public long getReleaseSdiId() {
		return mReleaseSdiId;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
}

/*
 * Adds the id, release id and source of an entry whose source the app has no specific kind for.
 * These come from its own Composition or from a Parcel after the base fields. The entry's id also
 * serves as the first track external id handed to the base class.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistUnknownTrack;

/**
 * An entry from a source this app does not know, as the server gave it.
 */
public final class SCMServerPlaylistUnknownTrack extends SCMServerPlaylistTrack implements SCMPlaylistUnknownTrack {

	public interface Composition extends SCMServerPlaylistTrack.Composition {
		String getId();

		String getReleaseId();

		String getSource();
	}

	/**
	 * Rebuilds an entry from a Parcel written by writeToParcel.
	 */
	public static final Creator<SCMServerPlaylistUnknownTrack> CREATOR = new Creator<SCMServerPlaylistUnknownTrack>() {
		@Override
		public SCMServerPlaylistUnknownTrack createFromParcel(final Parcel in) {
			return new SCMServerPlaylistUnknownTrack(in);
		}

		@Override
		public SCMServerPlaylistUnknownTrack[] newArray(final int size) {
			return new SCMServerPlaylistUnknownTrack[size];
		}
	};

	private final String mId;
	private final String mReleaseId;
	private final String mSource;

	public SCMServerPlaylistUnknownTrack(final Composition composition) {
		// getId is read twice, so the base track id and mId start equal; setTrackExternalId later
		// changes only the base field, never mId.
		super(composition, composition.getId());
		mId = composition.getId();
		mReleaseId = composition.getReleaseId();
		mSource = composition.getSource();
	}

	private SCMServerPlaylistUnknownTrack(final Parcel in) {
		// The base fields come first in the Parcel, then these three in the order writeToParcel
		// appends them.
		super(in);
		mId = in.readString();
		mReleaseId = in.readString();
		mSource = in.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mId);
		dest.writeString(mReleaseId);
		dest.writeString(mSource);
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getReleaseId() {
		return mReleaseId;
	}

	@Override
	public String getSource() {
		return mSource;
	}
}

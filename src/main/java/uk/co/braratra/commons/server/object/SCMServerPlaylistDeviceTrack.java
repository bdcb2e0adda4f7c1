/*
 * Represents a device playlist entry built from a Composition or a Parcel, adding the device id
 * and the two MediaStore ids to its parent's fields. The parcel carries the parent's fields first,
 * then the device id, track id and release id. The Parcel constructor must read them in that same
 * order.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;

/**
 * An entry of a track on some device, as the server gave it.
 */
public final class SCMServerPlaylistDeviceTrack extends SCMServerPlaylistTrack implements SCMPlaylistDeviceTrack {

	public interface Composition extends SCMServerPlaylistTrack.Composition {
		String getDeviceId();

		long getMediaStoreId();

		long getMediaStoreReleaseId();
	}

	public static final Creator<SCMServerPlaylistDeviceTrack> CREATOR = new Creator<SCMServerPlaylistDeviceTrack>() {
		@Override
		public SCMServerPlaylistDeviceTrack createFromParcel(final Parcel in) {
			return new SCMServerPlaylistDeviceTrack(in);
		}

		@Override
		public SCMServerPlaylistDeviceTrack[] newArray(final int size) {
			return new SCMServerPlaylistDeviceTrack[size];
		}
	};

	private final String mDeviceId;
	private final long mMediaStoreId;
	private final long mMediaStoreReleaseId;

	public SCMServerPlaylistDeviceTrack(final Composition composition) {
		// The MediaStore id goes to the parent as decimal text, for example 57 as "57".
		super(composition, Long.toString(composition.getMediaStoreId()));
		mDeviceId = composition.getDeviceId();
		mMediaStoreId = composition.getMediaStoreId();
		mMediaStoreReleaseId = composition.getMediaStoreReleaseId();
	}

	private SCMServerPlaylistDeviceTrack(final Parcel in) {
		super(in);
		mDeviceId = in.readString();
		mMediaStoreId = in.readLong();
		mMediaStoreReleaseId = in.readLong();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mDeviceId);
		dest.writeLong(mMediaStoreId);
		dest.writeLong(mMediaStoreReleaseId);
	}

	@Override
	public String getSource() {
		// Returns the stored device id as it is, the same value as getDeviceId, with no prefix
		// added here.
		return mDeviceId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	@Override
	public long getMediaStoreId() {
		return mMediaStoreId;
	}

	@Override
	public long getMediaStoreReleaseId() {
		return mMediaStoreReleaseId;
	}
}

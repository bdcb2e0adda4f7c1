/*
 * Holds one playlist entry as the server described it, copying the shared fields once from a
 * Composition or reading them back from a Parcel. The Parcel constructor and writeToParcel use the
 * same fixed order of nine strings. Subclasses write their own fields after these nine, so every
 * subclass must read the base fields first. Only the track external id can change after
 * construction.
 */
package uk.co.braratra.commons.server.object;

import android.os.Parcel;

import java.util.Calendar;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

/**
 * A playlist entry as the server gave it; the kinds hold the ids of their source.
 */
public abstract class SCMServerPlaylistTrack implements SCMPlaylistTrack {

	/** What the server says of every entry. */
	public interface Composition {
		String getExternalId();

		String getPlaylistExternalId();

		String getTitle();

		String getVersion();

		String getArtist();

		String getReleaseTitle();

		String getReleaseVersion();

		String getReleaseArtist();
	}

	private final String mExternalId;
	private final String mPlaylistExternalId;
	private final String mTitle;
	private final String mVersion;
	private final String mArtist;
	private final String mReleaseTitle;
	private final String mReleaseVersion;
	private final String mReleaseArtist;
	/**
	 * The one mutable field. It is set from the constructor argument, can later be replaced
	 * through setTrackExternalId, and is parcelled last of the nine.
	 */
	private String mTrackExternalId;

	protected SCMServerPlaylistTrack(final Composition composition, final String trackExternalId) {
		mExternalId = composition.getExternalId();
		mPlaylistExternalId = composition.getPlaylistExternalId();
		mTitle = composition.getTitle();
		mVersion = composition.getVersion();
		mArtist = composition.getArtist();
		mReleaseTitle = composition.getReleaseTitle();
		mReleaseVersion = composition.getReleaseVersion();
		mReleaseArtist = composition.getReleaseArtist();
		mTrackExternalId = trackExternalId;
	}

	/**
	 * Reads in exactly the order writeToParcel writes. A subclass's own fields follow in the same
	 * Parcel, so a new field here needs the same place in writeToParcel.
	 */
	protected SCMServerPlaylistTrack(final Parcel in) {
		mExternalId = in.readString();
		mPlaylistExternalId = in.readString();
		mTitle = in.readString();
		mVersion = in.readString();
		mArtist = in.readString();
		mReleaseTitle = in.readString();
		mReleaseVersion = in.readString();
		mReleaseArtist = in.readString();
		mTrackExternalId = in.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Writes the nine fields in the order the Parcel constructor reads them; writeString
		// carries null, so an absent field comes back as null.
		for (final String value : new String[]{mExternalId, mPlaylistExternalId, mTitle, mVersion, mArtist, mReleaseTitle,
				mReleaseVersion, mReleaseArtist, mTrackExternalId}) {
			dest.writeString(value);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getPlaylistTrackId() {
		// The entry's own id, which is kept apart from the track external id it points to.
		return mExternalId;
	}

	public String getPlaylistExternalId() {
		return mPlaylistExternalId;
	}

	@Override
	public String getTrackExternalId() {
		return mTrackExternalId;
	}

	@Override
	public void setTrackExternalId(final String trackExternalId) {
		mTrackExternalId = trackExternalId;
	}

	/** The server's answers carry no date for an entry. */
	@Override
	public Calendar getAddedAt() {
		return null;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getReleaseTitle() {
		return mReleaseTitle;
	}

	public String getReleaseVersion() {
		return mReleaseVersion;
	}

	public String getReleaseArtist() {
		return mReleaseArtist;
	}

	@Override
	public String toString() {
		// Shows only the entry id, the track id and the title, prefixed with the concrete class
		// name.
		return getClass().getSimpleName() + "[" + mExternalId + ", " + mTrackExternalId + ", " + mTitle + "]";
	}
}

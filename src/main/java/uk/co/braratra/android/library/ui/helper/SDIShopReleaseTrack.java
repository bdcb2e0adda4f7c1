/*
 * Holds a shop release's track as a value fixed at construction, passing the preview fields to its
 * superclass. Ownership comes from the stored track id: -1 means not stored, and any other value
 * means purchased; the download checks all build on that. The store-facing ids (id, sdi id,
 * product id and item id) all return the same sdi id, while getTrackId returns the stored database
 * id. The packages are copied into the track's own list when it is built.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.model.SDIPackage;

/**
 * A track of a shop release as the release screen lists it: sold in packages, owned when the
 * locker stored it on the device, and played as its preview.
 */
public class SDIShopReleaseTrack extends SDIPreviewPlayableItem implements SDIPurchasableTrack, SDIPurchasableItem {

	private static final long serialVersionUID = 1L;

	private final long sdiId;
	private final long storedTrackId;
	private final String title;
	private final String version;
	private final String artistName;
	private final int trackNumber;
	private final String duration;
	private final String type;
	private final ArrayList<SDIPackage> packages;

	/**
	 * @param storedTrackId the track's database id, -1 when the locker hasn't stored it
	 * @param duration      the duration as text to show, or null
	 */
	public SDIShopReleaseTrack(long sdiId, long storedTrackId, String title, @Nullable String version, String artistName,
							   String releaseTitle, String coverUrl, int trackNumber, @Nullable String duration, String type,
							   @NonNull List<? extends SDIPackage> packages) {
		super(sdiId, title, artistName, releaseTitle, coverUrl);
		this.sdiId = sdiId;
		this.storedTrackId = storedTrackId;
		this.title = title;
		this.version = version;
		this.artistName = artistName;
		this.trackNumber = trackNumber;
		this.duration = duration;
		this.type = type;
		// Copied, so later changes to the caller's list don't alter this track; getPackages hands
		// out this copy.
		this.packages = new ArrayList<>(packages);
	}

	@Override
	public long getId() {
		return sdiId;
	}

	@Override
	public long getSdiId() {
		return sdiId;
	}

	@Override
	public long getTrackId() {
		return storedTrackId;
	}

	@Override
	public long getProductId() {
		return sdiId;
	}

	@Override
	public long getItemId() {
		return sdiId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Nullable
	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getArtistName() {
		return artistName;
	}

	@Nullable
	@Override
	public String getDuration() {
		return duration;
	}

	@Override
	public int getTrackNumber() {
		return trackNumber;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean isPurchased() {
		// E.g. a storedTrackId of 42 gives true, and -1 gives false.
		return storedTrackId != -1L;
	}

	@Override
	public boolean isDownloadable() {
		return isPurchased();
	}

	@Override
	public boolean isDownloadAvailable() {
		return isPurchased();
	}

	@Override
	public boolean canDownload(boolean networkAvailable, boolean onWifi, @NonNull SDIApplicationModel model) {
		// All three conditions must hold, and the download model's bandwidth override can stand in
		// for wifi. E.g. a purchased track on mobile data with the override off gives false; the
		// same track with the override on gives true.
		return isPurchased() && networkAvailable && (onWifi || model.getDownloadModel().isOverrideBandwidthChecks());
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public boolean isStreamOnly() {
		return false;
	}

	@Override
	public boolean isOfflineStreamOnly() {
		return false;
	}

	@Override
	public List<? extends SDIPackage> getPackages() {
		return packages;
	}
}

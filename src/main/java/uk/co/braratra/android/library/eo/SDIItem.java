package uk.co.braratra.android.library.eo;

import java.io.Serializable;

/**
 * Shared release, track and artist fields for catalogue entries. The ids fall into two groups that
 * must not be mixed: the Sdi ids belong to the catalogue, while releaseId and artistId refer to
 * rows in the local database.
 */
public abstract class SDIItem implements Serializable
{
    private static final long serialVersionUID = 5916568800496949133L;
    /**
     * This field and releaseId and artistId are package-private, so subclasses in this package can
     * set them without setters.
     */
    String mRawShareUrl;

    /**
     * -1 means no id has been assigned. This applies to every long id field here.
     */
    private long releaseSdiId = -1;
    private String releaseTitle;
    private String releaseVersion;
    private String releaseImageUrl;
    private String trackTitle;

    private long trackSdiId = -1;
    private String trackVersion;
    /**
     * Duration and releaseDate are kept as raw strings. Any parsing is left to callers such as
     * isReleased.
     */
    private String duration;
    private String releaseDate;
    private String mArtistAppearsAs;
    long artistId = -1; // Local DB Artist ID
    private long artistSdiId = -1;
    private String artistName;
    private String artistImageUrl;
    long releaseId = -1; // Local DB Release ID
    private String label;
    private boolean selected = false;
    /**
     * A nullable Boolean, so "not known" is kept apart from false.
     */
    private Boolean explicit;

    /*
     * Public Getters / Setters
     */

    public SDIItem() {
        // Kept null until setRawShareUrl is called.
        this.mRawShareUrl = null;
    }

    /**
     * @return the explicit flag
     */
    public Boolean getExplicit() {
        return explicit;
    }

    /**
     * @return the artistImageUrl
     */
    public String getArtistImageUrl() {
        return artistImageUrl;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the duration
     */
    public String getDuration() {
        return duration;
    }

    public void setExplicit(Boolean explicit) {
        this.explicit = explicit;
    }

    /**
     * @param releaseSdiId the releaseSdiId to set
     */
    public void setReleaseSdiId(long releaseSdiId) {
        this.releaseSdiId = releaseSdiId;
    }

    /**
     * @param releaseTitle the releaseTitle to set
     */
    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    /**
     * @return the releaseId
     */
    @Deprecated
    public long getReleaseId() {
        return releaseId;
    }

    /**
     * @param trackSdiId the trackSdiId to set
     */
    public void setTrackSdiId(long trackSdiId) {
        this.trackSdiId = trackSdiId;
    }

    /**
     * @param releaseVersion the releaseVersion to set
     */
    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    /**
     * @return the artistId
     */
    public long getArtistId() {
        return artistId;
    }

    /**
     * @param artistSdiId the artistSdiId to set
     */
    public void setArtistSdiId(long artistSdiId) {
        this.artistSdiId = artistSdiId;
    }

    /**
     * @param trackTitle the trackTitle to set
     */
    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    /**
     * @param trackVersion the trackVersion to set
     */
    public void setTrackVersion(String trackVersion) {
        this.trackVersion = trackVersion;
    }

    /**
     * @param artistName the artistName to set
     */
    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    /**
     * @return the releaseTitle
     */
    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * @return the releaseVersion
     */
    public String getReleaseVersion() {
        return releaseVersion;
    }

    /**
     * @param releaseImageUrl the releaseImageUrl to set
     */
    public void setReleaseImageUrl(String releaseImageUrl) {
        this.releaseImageUrl = releaseImageUrl;
    }

    /**
     * @return the trackTitle
     */
    public String getTrackTitle() {
        return trackTitle;
    }

    public void setArtistImageUrl(String artistImageUrl) {
        this.artistImageUrl = artistImageUrl;
    }

    /**
     * @return the artistName
     */
    public String getArtistName() {
        return artistName;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the raw share url
     */
    public String getRawShareUrl() {
        return mRawShareUrl;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setRawShareUrl(String shareUrl) {
        this.mRawShareUrl = shareUrl;
    }

    /**
     * @return the releaseSdiId
     */
    public long getReleaseSdiId() {
        return releaseSdiId;
    }

    /**
     * @return the artistSdiId
     */
    public long getArtistSdiId() {
        return artistSdiId;
    }

    /**
     * @return the trackVersion
     */
    public String getTrackVersion() {
        return trackVersion;
    }

    /**
     * @return boolean if the release has been released
     */
    public boolean isReleased() {
        return SDIRelease.isReleased(releaseDate);
    }

    /**
     * @return the releaseImageUrl
     */
    public String getReleaseImageUrl() {
        return releaseImageUrl;
    }

    /**
     * @return the trackSdiId
     */
    public long getTrackSdiId() {
        return trackSdiId;
    }

    /**
     * @return the releaseDate
     */
    public String getReleaseDate() {
        return releaseDate;
    }
}

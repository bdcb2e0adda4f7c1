package uk.co.braratra.android.library.util;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * Track, release and artist values come from paths nested under track. Both version fields and the
 * packages list may be absent.
 */
@Root(name = "chartItem", strict = false)
class ChartTrack
{
    @Element(name = "position")
    public int mPosition;

    @Element(name = "duration")
    @Path(value = "track")
    public int mDuration;

    @Element(name = "title")
    @Path(value = "track")
    public String mTrackTitle;

    @Element(name = "version", required = false)
    @Path(value = "track")
    public String mTrackVersion;

    @Attribute(name = "id")
    @Path(value = "track")
    public long mTrackSdiId;

    @Element(name = "title")
    @Path(value = "track/release")
    public String mReleaseTitle;

    @Element(name = "version", required = false)
    @Path(value = "track/release")
    public String mReleaseVersion;

    @Attribute(name = "id")
    @Path(value = "track/release")
    public long mReleaseSdiId;

    @Element(name = "image")
    @Path(value = "track/release")
    public String mCoverUrl;

    @Element(name = "appearsAs")
    @Path(value = "track/artist")
    public String mArtistAppearsAs;

    @Attribute(name = "id")
    @Path(value = "track/artist")
    public long mArtistSdiId;

    @ElementList(name = "packages", required = false)
    @Path(value = "track/download")
    public List<SDIXmlUtil.XmlJsonPackage> mPackages;

    @Commit
    public void commit()
    {
        // modify cover url
        if (mCoverUrl == null)
        {
            return;
        }
        // Same cover resize as for releases, so _50. becomes _100.; replace changes every
        // occurrence in the URL.
        mCoverUrl = mCoverUrl.replace("_50.", "_100.");
    }
}

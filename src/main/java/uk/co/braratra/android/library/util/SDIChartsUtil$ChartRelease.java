package uk.co.braratra.android.library.util;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * Reads release fields plus the nested release/artist element. Only the version may be absent.
 */
@Root(name = "chartItem", strict = false)
class ChartRelease
{
    @Element(name = "position")
    public int mPosition;

    @Element(name = "title")
    @Path(value = "release")
    public String mTitle;

    @Element(name = "version", required = false)
    @Path(value = "release")
    public String mVersion;

    @Element(name = "image")
    @Path(value = "release")
    public String mCoverUrl;

    @Attribute(name = "id")
    @Path(value = "release")
    public long mReleaseSdiId;

    @Element(name = "download")
    @Path(value = "release")
    public SDIXmlUtil.XmlDownload mDownload;

    @Element(name = "appearsAs")
    @Path(value = "release/artist")
    public String mArtistAppearsAs;

    @Attribute(name = "id")
    @Path(value = "release/artist")
    public long mArtistSdiId;

    @Commit
    public void commit()
    {
        // modify cover url
        if (mCoverUrl == null)
        {
            return;
        }
        // Swaps the size marker in the image name, so cover_50.jpg becomes cover_100.jpg. URLs
        // without "_50." stay as they are.
        mCoverUrl = mCoverUrl.replace("_50.", "_100.");
    }
}

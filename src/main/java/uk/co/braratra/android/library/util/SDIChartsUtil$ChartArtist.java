package uk.co.braratra.android.library.util;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Name, image and id are read from the nested artist element. Other elements are ignored.
 */
@Root(name = "chartItem", strict = false)
class ChartArtist
{
    @Element(name = "position")
    public int mPosition;

    @Element(name = "name")
    @Path(value = "artist")
    public String mName;

    @Element(name = "image")
    @Path(value = "artist")
    public String mArtistImageUrl;

    @Attribute(name = "id")
    @Path(value = "artist")
    public long mArtistSdiId;
}

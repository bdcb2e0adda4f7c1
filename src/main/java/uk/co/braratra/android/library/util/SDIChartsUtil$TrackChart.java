package uk.co.braratra.android.library.util;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Unlike the other charts, the item list is optional here, so a chart with no items parses with a
 * null list.
 */
@Root(name = "chart", strict = false)
class TrackChart
{
    @Element(name = "totalItems")
    public int mTotalItems;

    @ElementList(entry = "chartItem", inline = true, required = false)
    public List<SDIChartsUtil.ChartTrack> mChartItems;

    private TrackChart()
    {
    }
}

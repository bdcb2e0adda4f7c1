package uk.co.braratra.android.library.util;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Chart items sit inline as repeated chartItem entries with no wrapper element.
 */
@Root(name = "chart", strict = false)
class ReleaseChart
{
    @Element(name = "totalItems")
    public int mTotalItems;

    @ElementList(entry = "chartItem", inline = true)
    public List<SDIChartsUtil.ChartRelease> mChartItems;

    private ReleaseChart()
    {
    }
}

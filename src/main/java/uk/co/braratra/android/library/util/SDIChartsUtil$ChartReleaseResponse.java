package uk.co.braratra.android.library.util;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAMapDelegate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIChartRelease;

/**
 * After parsing, commit maps the raw chart items into SDIChartRelease objects.
 */
@Root(name = "response", strict = false)
class ChartReleaseResponse
{
    /**
     * Optional, so a response without a chart still parses. Commit treats that case as a lost
     * connection.
     */
    @Element(name = "chart", required = false)
    public SDIChartsUtil.ReleaseChart mChart;

    public List<SDIChartRelease> mChartReleases = new ArrayList<>();
    /**
     * -1 means no error. Only a missing chart sets it.
     */
    public int mErrorMessageResId = -1;

    @Commit
    public void commit()
    {
        // handle failed connection
        if (mChart == null)
        {
            mErrorMessageResId = R.string.connectivity_lost_try_again;
            return;
        }

        // handle empty results
        final boolean isChartEmpty = (mChart.mChartItems == null);
        if (isChartEmpty == true)
        {
            return;
        }

        // resolve chart items to Catalogue Items
        mChartReleases = JSAArrayUtil.mapCollectionToList(
                mChart.mChartItems,
                new JSAMapDelegate<SDIChartsUtil.ChartRelease, SDIChartRelease>()
                {
                    @Override
                    public SDIChartRelease map(SDIChartsUtil.ChartRelease chartRelease)
                    {
                        // The download fields are read directly. This relies on the download
                        // element, which is required during parsing for every release item.
                        return new SDIChartRelease
                                (
                                        chartRelease.mPosition,
                                        chartRelease.mReleaseSdiId,
                                        chartRelease.mTitle,
                                        chartRelease.mVersion,
                                        chartRelease.mCoverUrl,
                                        chartRelease.mArtistSdiId,
                                        chartRelease.mArtistAppearsAs,
                                        chartRelease.mDownload.mSize,
                                        chartRelease.mDownload.mRequest,
                                        chartRelease.mDownload.mFormat
                                );
                    }
                }
        );
    }

    public int getTotalItemCount()
    {
        // 0 when the chart is missing, so a failed request reports no items.
        return this.mChart != null ? this.mChart.mTotalItems : 0;
    }
}

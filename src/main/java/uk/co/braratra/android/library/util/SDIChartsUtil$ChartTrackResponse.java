package uk.co.braratra.android.library.util;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAMapDelegate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIJsonPackage;

/**
 * After parsing, commit maps the raw chart items into SDIChartTrack objects.
 */
@Root(name = "response", strict = false)
class ChartTrackResponse
{
    /**
     * Optional, so a response without a chart still parses. Commit treats that case as a lost
     * connection.
     */
    @Element(name = "chart", required = false)
    public SDIChartsUtil.TrackChart mChart;

    public List<SDIChartTrack> mChartTracks = new ArrayList<>();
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
        // A chart with no items gives a null list here and leaves mChartTracks as the empty list
        // created with the object.
        if (isChartEmpty == true)
        {
            return;
        }

        // resolve chart items to Catalogue Items
        mChartTracks = JSAArrayUtil.mapCollectionToList(
                mChart.mChartItems,
                new JSAMapDelegate<SDIChartsUtil.ChartTrack, SDIChartTrack>()
                {
                    @Override
                    public SDIChartTrack map(SDIChartsUtil.ChartTrack chartTrack)
                    {
                        // mPackages may be null when the item has no packages element.
                        return new SDIChartTrack
                                (
                                        chartTrack.mPosition,
                                        chartTrack.mTrackTitle,
                                        chartTrack.mTrackVersion,
                                        chartTrack.mDuration,
                                        chartTrack.mCoverUrl,
                                        chartTrack.mArtistSdiId,
                                        chartTrack.mArtistAppearsAs,
                                        chartTrack.mReleaseTitle,
                                        chartTrack.mReleaseVersion,
                                        chartTrack.mReleaseSdiId,
                                        new SDIJsonPackage(chartTrack.mPackages)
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

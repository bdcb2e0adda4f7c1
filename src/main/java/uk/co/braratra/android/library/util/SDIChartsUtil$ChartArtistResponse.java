package uk.co.braratra.android.library.util;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAMapDelegate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIChartArtist;

/**
 * After parsing, commit maps the raw chart items into SDIChartArtist objects.
 */
@Root(name = "response", strict = false)
class ChartArtistResponse
{
    /**
     * Optional, so a response without a chart still parses. Commit treats that case as a lost
     * connection.
     */
    @Element(name = "chart", required = false)
    public SDIChartsUtil.ArtistChart mChart;

    public List<SDIChartArtist> mChartArtists = new ArrayList<>();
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
        mChartArtists = JSAArrayUtil.mapCollectionToList(
                mChart.mChartItems,
                new JSAMapDelegate<SDIChartsUtil.ChartArtist, SDIChartArtist>()
                {
                    @Override
                    public SDIChartArtist map(SDIChartsUtil.ChartArtist chartArtist)
                    {
                        return new SDIChartArtist(chartArtist.mPosition, chartArtist.mName, chartArtist.mArtistImageUrl, chartArtist.mArtistSdiId);
                    }
                }
        );
    }

    public int getTotalItemCount()
    {
        return this.mChart != null ? this.mChart.mTotalItems : 0;
    }
}

/*
 * Fetches one page of chart artists and stores it in the local database, skipping the write when
 * the response's server date matches the date cached for that page. Pages hold 20 rows. Page n
 * replaces rows from position (n-1)*20 onward inside one transaction, and is refused when fewer
 * than (n-1)*20 rows already exist. Listeners get a started broadcast, then a completed broadcast
 * when the page is updated, unchanged or refused. If an exception escapes, handleError logs it,
 * shows a debug toast, sends a failed broadcast and returns code 102.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.server.job.SDIGetChartArtistsJob;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIUpdateChartArtistsJob extends JDHDaggerBackgroundJob<SDIUpdateChartArtistsJob.Result> {
    public SDIUpdateChartArtistsJob(@NonNull Context context) {
        super(context);
    }

    /**
     * Injected collaborators handed to updateChartArtists; the database helper comes from
     * SDIApplication instead.
     */
    @Inject
    SCMServerUtil.OauthConsumer mConsumer;
    @Inject
    SDIApplicationModel         mModel;
    @Inject
    RequestQueue                mQueue;
    @Inject
    Serializer                  mSerializer;

    /**
     * Page number argument; runJob falls back to page 1.
     */
    private static final String EXTRA_PAGE = "extra_page";

    /**
     * What became of the page: its code (101 updated, 201 unchanged, 202 earlier pages missing,
     * 102 failed) and a message, null when there is none.
     */
    public static final class Result {
        private final int mCode;
        private final String mMessage;

        public Result(int code, String message) {
            mCode = code;
            mMessage = message;
        }

        public int getCode() {
            return mCode;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Static so the work can run outside the job. It returns 101, 201 or 202 on the normal paths
     * and throws on a fetch failure, a missing cache entry or a null artist list.
     */
    public static SDIUpdateChartArtistsJob.Result updateChartArtists(Context context,
                                                                     SDIApplicationModel appModel,
                                                                     SDIDbHelper dbHelper,
                                                                     Serializer serializer,
                                                                     SCMServerUtil.OauthConsumer consumer,
                                                                     RequestQueue queue,
                                                                     int page)
        throws Exception {

        final SDIShopHomeModel shopHomeModel = appModel.getShopHomeModel();
        final SDIPreferencesModel preferencesModel = appModel.getPreferencesModel();
        final String shopId = preferencesModel.getShopId();
        final String region = preferencesModel.getRegion();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Set before the try so the finally clears it on every return or exception.
        shopHomeModel.setLoadingChartArtists(true);
        try {

            JSABroadcastSender.send(context, new Intent("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_ARTISTS"));

            // fetch the chart artists
            final SDIGetChartArtistsJob.Result chartArtistResponse = SDIGetChartArtistsJob.fetchChartArtists(context, serializer, consumer, queue, shopId, region, page);
            // Reads -1 when no date is stored for this page, so any real server date then counts
            // as a change.
            final long existingCacheTime = appModel.getPreferencesModel().getCacheDate("cache_chart_artists_date", page, -1L);
            final Cache.Entry cacheEntry = chartArtistResponse.getCacheEntry();
            if (cacheEntry == null) {
                throw new IllegalStateException("response cache entry cannot be null");
            }
            // Matching server dates mean the page is unchanged, so the database and stored date
            // are left alone.
            if (existingCacheTime == cacheEntry.serverDate) {
                // broadcast success, nothing changed
                JSABroadcastSender.send(context, new Intent("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_ARTISTS"));
                return new Result(201, null);
            }
            final List<SDIChartArtist> chartArtists = chartArtistResponse.getChartArtists();
            if (chartArtists == null) {
                throw new IllegalStateException();
            }

            // run a transaction
            db.beginTransaction();
            // Before writing, the earlier pages must be full. For example, page 3 needs at least
            // 40 rows, so with 35 stored it returns 202. The transaction then ends without being
            // marked successful and nothing is written.
            try {

                // check for existing records
                final int recordTotal = SDIChartArtist.getCount(db);

                // the previous pages are incomplete, so there are no more results
                if (recordTotal < (20 * (page - 1))) {
                    JSABroadcastSender.send(context, new Intent("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_ARTISTS"));
                    return new Result(202, null);
                }

                // delete existing records for this page number
                SDIChartArtist.deleteFromPosition(db, (page - 1) * 20);

                // insert the chart artists
                for (final SDIChartArtist artist : chartArtists) {
                    // Rows from (page-1)*20 onward were deleted just before, e.g. page 2 clears
                    // position 20 onward, so the inserts do not duplicate them; a failing insert
                    // leaves the transaction unmarked and rolls the page back.
                    artist.insert(db);
                }

                // set successful
                db.setTransactionSuccessful();


            } finally {
                // end transaction
                db.endTransaction();
            }

            // if no error is thrown, return success
            SDIApplication.getApplicationModel().getPreferencesModel().setCacheDate("cache_chart_artists_date", page, cacheEntry);
            // The cache date and metadata are saved only after the transaction ends without an
            // exception, so a failed write keeps the old date and the page counts as changed next
            // time.
            SDIApplication.getApplicationModel().getPreferencesModel().setChartArtistsMetadata(chartArtistResponse.getMetadata());

            // broadcast success
            JSABroadcastSender.send(context, new Intent("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_ARTISTS"));

            // create a result
            return new Result(101, null);

        } finally {
            // Clears the loading flag on every exit, including the 201 and 202 returns and thrown
            // exceptions.
            shopHomeModel.setLoadingChartArtists(false);
        }
    }

    @Override
    public Result runJob(@Nullable Bundle params, @Nullable JSAStoppableProcess process)
        throws Exception {
        final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        // A null bundle or a missing extra both mean page 1.
        final int page = params == null ? 1 : params.getInt(EXTRA_PAGE, 1);
        return SDIUpdateChartArtistsJob.updateChartArtists(getContext(), mModel, dbHelper, mSerializer, mConsumer, mQueue, page);
    }

    /**
     * Turns a failure into code 102; the failed broadcast uses a "service" action prefix, unlike
     * the "shop" prefix of the started and completed actions, so receivers must register that
     * exact name.
     */
    @Override
    public Result handleError(@Nullable Bundle params, @NonNull Exception e, @Nullable JSAStoppableProcess process) {

        JSALogUtil.error("problem retrieving chart artists", e);
        JSAShowDebugToastRunnable.showToast(getContext(), "problem retrieving chart artists", Toast.LENGTH_LONG);

        // broadcast error
        final Intent intent = new Intent("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_ARTISTS");
        JSABroadcastSender.send(getContext(), intent);

        // return error result
        return new Result(102, null);
    }
}

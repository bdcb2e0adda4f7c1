/*
 * Fills each row of the download-queue list from a cursor of queued tracks, using the injected
 * downloader for live byte counts. For each row, bindRow builds the title and artist text, then
 * picks one of three status displays: an error icon, a queued label, or a progress bar with a
 * megabyte readout. The downloader's progress item decides which applies, and the row's download
 * state is checked only when there is no usable progress. The views being filled are held by the
 * nested RowWrapper, which binds them once when the row is created.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.inject.Inject;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.playback.download.SDDownloader;

/**
 * Adapter class for track items in the download queue.
 * Each item is shown according to the associated download progress or state.
 */
public class SDIDownloadQueueTrackAdapter extends JSACustomCursorAdapter<SDIDownloadQueueTrackAdapter.RowWrapper> {

    /**
     * Looked up once per bound row by track id to get the live byte counts, so bindRow depends on
     * injection having filled it.
     */
    @Inject
    SDIDownloader mDownloader;
    @Inject
    SDIApplicationModel mModel;

    public SDIDownloadQueueTrackAdapter(final Context context, final Cursor c) {
        super(SDIDownloadQueueTrackAdapter.RowWrapper.class, context, c, R.layout.row_common_job_queue_track);
        // Injection has to finish before any row is bound, because bindRow calls mDownloader
        // straight away.
        JDHInjectUtil.inject(context, this);
    }

    @Override
    protected void bindRow(final SDIDownloadQueueTrackAdapter.RowWrapper row, final Cursor cursor) {
        // Every column is read by name, so the cursor has to provide _id, downloadstate, title,
        // version and name, and also downloadsource, which is read but not used further down.
        final long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
        final int downloadState = cursor.getInt(cursor.getColumnIndex("downloadstate"));
        final String downloadSource = cursor.getString(cursor.getColumnIndex("downloadsource"));
        // A null result means the downloader has no progress for this track, and the status branch
        // below treats that case as "no progress".
        final SDDownloader.ProgressItem progressItem = mDownloader.findUserDownload(trackId);

        final boolean isPending = downloadState == -1;
        final boolean isError = downloadState == -2;

        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String version = cursor.getString(cursor.getColumnIndex("version"));
        String titleText;
        // A null title gives an empty string even when there is a version. An empty version is
        // dropped, so "Song" with "Live" becomes "Song (Live)" and "Song" with "" stays "Song".
        if (title == null) {
            titleText = "";
        } else if (version != null && version.length() != 0) {
            titleText = title + " " + "(" + version + ")";
        } else {
            titleText = title;
        }
        // Decoding runs after the parts are joined, so HTML entities inside the version are
        // decoded as well.
        titleText = SDIHtmlUtil.decodeHtml(titleText);
        row.mTrackTitle.setText(titleText + "");

        final String artists = cursor.getString(cursor.getColumnIndex("name"));
        row.mTrackArtists.setText(artists != null ? SDIHtmlUtil.decodeHtml(artists) : "");

        // The status shows no progress when there is no item, nothing downloaded yet, or an
        // unknown or zero total. In that case the row state picks between the error icon (pending
        // or error) and the queued label.
        if (progressItem == null || progressItem.getDownloadedBytes() == 0 || progressItem.getTotalBytes() <= 0) {
            if (isPending || isError) {
                row.mDownloadErrorState.setVisibility(View.VISIBLE);
                row.mDownloadTextState.setVisibility(View.GONE);
                row.mProgressBar.setVisibility(View.GONE);
            } else {
                row.mDownloadTextState.setText(getRowContext().getString(R.string.common_download_queued));
                row.mDownloadTextState.setVisibility(View.VISIBLE);
                row.mDownloadErrorState.setVisibility(View.GONE);
                row.mProgressBar.setVisibility(View.GONE);
            }
        } else {
            // The percentage is worked out from the byte counts. For example, 2,500,000 of
            // 10,000,000 bytes gives (2500000 / 10000000) × 100 = 25 on a bar whose max is 100.
            final int progress = (int) progressItem.getDownloadedBytes();
            final int max = Math.max(0, (int) progressItem.getTotalBytes());
            row.mProgressBar.setMax(100);
            int newProgress = (int) (((float) progress / (float) max) * 100);
            row.mProgressBar.setProgress(newProgress);

            // These are decimal megabytes, so the same example shows 2.5 of 10.0 through the
            // format string's two float arguments.
            final float progressMb = progress / 1000000.0f;
            final float totalMb = max / 1000000.0f;

            final String downloadText = getRowContext().getResources().getString(R.string.common_download_progress, progressMb, totalMb);
            row.mDownloadTextState.setText(downloadText);
            row.mProgressBar.setVisibility(newProgress == 0 ? View.INVISIBLE : View.VISIBLE);

            row.mDownloadTextState.setVisibility(View.VISIBLE);
            row.mProgressBar.setVisibility(View.VISIBLE);
            row.mDownloadErrorState.setVisibility(View.GONE);
        }

        // Set the bottom border
        row.mDivider.setVisibility(cursor.getPosition() == cursor.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The views of a queued track's row.
     */
    public static class RowWrapper extends JSACustomRowWrapper {

        /**
         * ButterKnife fills each field in the constructor from these ids, so the row layout must
         * contain every one of them.
         */
        @InjectView(R.id.track_title)
        TextView mTrackTitle;
        @InjectView(R.id.track_artists)
        TextView mTrackArtists;
        @InjectView(R.id.download_error_state)
        ImageView mDownloadErrorState;
        @InjectView(R.id.download_text_state)
        TextView mDownloadTextState;
        @InjectView(R.id.progress_bar)
        ProgressBar mProgressBar;
        @InjectView(R.id.divider)
        View mDivider;

        public RowWrapper(final View row) {
            super(row);
            ButterKnife.inject(this, row);
        }
    }
}

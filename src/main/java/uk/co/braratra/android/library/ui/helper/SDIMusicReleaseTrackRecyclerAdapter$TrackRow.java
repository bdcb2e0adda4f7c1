package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;

@JSAKeep
class TrackRow extends JSACustomViewHolder {

    @InjectView
    TextView mTrackNumberTextView;

    @InjectView
    TextView mTitleTextView;

    @InjectView
    TextView mArtistTextView;

    @InjectView
    RelativeLayout mRowLayout;

    @InjectView
    ProgressBar mPlayProgressBar;

    @InjectView
    ImageView mLeftIconImageView;

    @InjectView
    SDIDownloadButton mDownloadButton;

    /**
     * The listener must be non-null because both handlers below call it directly.
     */
    @JSAKeep
    public TrackRow(final View row, final SDIMusicReleaseTrackRecyclerAdapter.ReleaseTrackRecyclerAdapterListener listener) {
        super(row);
        ButterKnife.inject(this, row);
        this.getRow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read at click time, so it reflects where the holder sits now
                // rather than where it was created.
                listener.onTrackClicked(getPosition());
            }
        });
        this.getRow().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                listener.onTrackLongClicked(getPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }
}

/*
 * Binds a cursor of tracks to RecyclerView rows and gives them an alphabetical section index for
 * fast scrolling. The constructor injects the shared player model, device state, download queue
 * and runtime config, then builds the section labels. For each row, bindRow combines cursor
 * columns with those objects to choose the text colors, the now-playing indicator, the duration
 * visibility, the download button and the click handlers, and calls loadThumbnail for the artwork.
 * The click listeners and the selection delegate come from setters. The click listeners are read
 * only when a tap happens; the selection delegate is read when a row is bound.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack.CacheState;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener.OnItemClickListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIImageFadeUtil.ImageFadeInViewHolder;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDITrackRecyclerAdapter extends ImageFadeInCursorRecyclerAdapter<SDITrackRecyclerAdapter.RowWrapper> implements SectionIndexer {

    // Members
    @Inject SDIDeviceState mDeviceState;
    @Inject SDIApplicationModel mModel;
    @Inject SDIDownloadQueue mDownloadQueue;
    @Inject SDIRuntimeConfig mRuntimeConfig;

    /**
     * Computed once in the constructor and used as both the width and the height of every
     * thumbnail request.
     */
    private int thumbnailSize;

    /**
     * Index i is the section number that getSectionForPosition returns; label 0, "#", is also the
     * fallback for titles that match no letter.
     */
    private final String[] sectionLabels;
    /**
     * When null, taps are ignored and long presses return false, so they are not consumed.
     */
    private OnItemClickListener itemClickListener;
    private OnDownloadButtonAdapterClickListener<? super SDITrackRecyclerAdapter> downloadButtonClickListener;
    /**
     * When null, bindRow leaves each row's activated state untouched.
     */
    private SelectionDelegate selectionDelegate;

    public SDITrackRecyclerAdapter(Context context, Cursor cursor) {
        super(RowWrapper.class, context, cursor, 2130903161);
        // Must run before any bind, because bindRow and loadThumbnail read the injected fields.
        JDHInjectUtil.inject(context, this);

        thumbnailSize = JSADimensionUtil.getThumbnailSize(getContext());

        // Section index labels, one per character
        String sectionString = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // The string has 27 characters, so the labels are "#" at index 0, then "A" at 1 through
        // "Z" at 26.
        sectionLabels = new String[sectionString.length()];
        for (int i=0; i<sectionString.length(); i++) {
            sectionLabels[i] = String.valueOf(sectionString.charAt(i));
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnDownloadButtonClickListener(OnDownloadButtonAdapterClickListener<? super SDITrackRecyclerAdapter> downloadButtonClickListener) {
        this.downloadButtonClickListener = downloadButtonClickListener;
    }

    public void setSelectionDelegate(SelectionDelegate selectionDelegate) {
        this.selectionDelegate = selectionDelegate;
    }


    /**
     * Reads the current cursor row by fixed column indices (0 id, 1 trackSdiId, 2 title, 5 type, 9
     * artists, 11 duration, 17 format) and by column name. The cursor must already be positioned
     * on the row being bound.
     */
    protected void bindRow(final RowWrapper holder, Cursor cursor) {

        final long trackId = cursor.getLong(0);
        final long trackSdiId = cursor.getLong(1);
        final int type = cursor.getInt(5);
        final int position = cursor.getPosition();
        // This column is optional. If the cursor lacks it, the track counts as unavailable, which
        // hides the download icon and is passed to isTrackEnabled.
        final boolean isAvailable = cursor.getColumnIndex("sdirelease_available") != -1 && cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
        final boolean released = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));

        final SDIPlayableItem nowPlayingItem = mModel.getPlayerModel().getCurrentItem();
        final PlayerState playerState = mModel.getPlayerModel().getPlayerState();
        // Matching is done on type and the track's store id (matchRelease false), so only the
        // playing track is marked as now playing.
        final boolean isNowPlaying = nowPlayingItem != null && SDIPlayableUtil.isSamePlayable(nowPlayingItem, type, trackSdiId, false);
        final CacheState cacheState = CacheState.fromString(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), CacheState.DEFAULT);
        final int remainingDownloads = cursor.getInt(cursor.getColumnIndex("remainingdownloads"));
        final boolean isCached = cacheState.isCached();
        // Only type 0 tracks that are already released count as free. For example, a type 0 track
        // with a future release date gets no download icon.
        final boolean isFreeTrack = type == 0 && released;
        // A free track still cannot be downloaded if it is cached or already queued under its
        // trackId.
        final boolean canDownload = isFreeTrack && !isCached && !mDownloadQueue.isQueued(trackId);
        final boolean isNowCached = SDIPlayableUtil.isAvailableOffline(cacheState);
        // When offline mode is on, the cloud icon follows isAvailableOffline instead of isCached.
        // This reads the static runtime config, not the injected mRuntimeConfig.
        final boolean shouldShowCloudIcon =
                SDIApplication.getRuntimeConfig().isOfflineModeEnabled() ?
                        isNowCached :
                        isCached;
        // Shown only for a free, available track that is not playing and shows no cloud icon.
        // Starting playback of such a track hides the icon on the next bind.
        final boolean showDownloadIcon = !isNowPlaying && isFreeTrack && !shouldShowCloudIcon && isAvailable;

        // If the runtime config says unplayable tracks should not be disabled, every row counts as
        // valid whatever isTrackEnabled returns.
        boolean validTrack = SDIPlayableUtil.isTrackEnabled(
                type,
                released,
                SDITrackUtil.isAudioFormat(cursor.getString(17)),
                cacheState,
                mDeviceState.isOnline(),
                mDeviceState.isOnWifi(),
                mModel,
                mModel.getSettings().getPlaybackRestriction(),
                isAvailable) || !mRuntimeConfig.shouldDisableUnplayableTracks();

        // An invalid row uses one shared color id for both title and subtitle; a valid row uses
        // two separate ids.
        final int titleTextColor = getContext().getResources().getColor(validTrack ? 2131755138 : 2131755228);
        final int subtitleTextColor = getContext().getResources().getColor(validTrack ? 2131755139 : 2131755228);

        // Text Color
        holder.mTitleTextView.setTextColor(titleTextColor);
        holder.mArtistsTextView.setTextColor(subtitleTextColor);

        // Title
        String title = cursor.getString(2);
        final String version = cursor.getString(cursor.getColumnIndex("version"));

        // A null title becomes empty and its version is dropped. Otherwise a non-empty version is
        // appended, so "Song" with version "Remix" becomes "Song (Remix)".
        if (title == null) {
            title = "";
        } else if (version != null && version.length() != 0) { // Add version
            title += " (" + version + ")";
        }

        holder.mTitleTextView.setText(SDIHtmlUtil.fromHtml(title));

        // Artists
        String artists = cursor.getColumnCount() > 10 ? cursor.getString(9):"";
        holder.mArtistsTextView.setText(SDIHtmlUtil.fromHtml(artists));

        // Now playing icon
        if (isNowPlaying) {

            // Preparing shows the progress bar. Playing sets a background and starts it if it is
            // an AnimationDrawable. Any other state shows a second, static background.
            if (playerState.isPreparing()) {
                holder.mPlayProgressBar.setVisibility(View.VISIBLE);
                holder.mNowPlayingImageView.setVisibility(View.GONE);

            } else if (playerState.isPlaying()) {

                holder.mNowPlayingImageView.setBackgroundResource(2130838243);
                // Starting is posted to the view's queue so it runs after setBackgroundResource
                // has taken effect. The instanceof check skips backgrounds that cannot animate.
                holder.mNowPlayingImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        final Drawable drawable = holder.mNowPlayingImageView.getBackground();
                        if (drawable instanceof AnimationDrawable) {
                            ((AnimationDrawable) drawable).start();
                        }
                    }
                });
                holder.mNowPlayingImageView.setVisibility(View.VISIBLE);
                holder.mPlayProgressBar.setVisibility(View.GONE);

            } else {
                holder.mNowPlayingImageView.setBackgroundResource(2130838152);
                holder.mNowPlayingImageView.setVisibility(View.VISIBLE);
                holder.mPlayProgressBar.setVisibility(View.GONE);
            }

        } else {
            // Both views are hidden explicitly because a recycled holder may still show the state
            // of a previously playing row.
            holder.mNowPlayingImageView.setVisibility(View.GONE);
            holder.mPlayProgressBar.setVisibility(View.GONE);
        }

        // Duration
        if (holder.mDurationTextView != null) {
            // The duration view is optional in the layout. INVISIBLE keeps its space, so the row
            // does not shift while the download icon takes its place.
            holder.mDurationTextView.setVisibility(showDownloadIcon && canDownload ? View.INVISIBLE:View.VISIBLE);
        }

        if (holder.mDurationTextView != null) {
            // A duration of 0 yields empty text instead of a formatted zero.
            holder.mDurationTextView.setText(cursor.getInt(11) != 0 ? SDIPlayerHelper.formatDuration(cursor.getInt(11)) : "");
        }

        if (holder.getImageView() == null) {
            // Rows without an image view return here, so they get no thumbnail, download button
            // state, selection state or click listeners from this call.
            return;
        }

        // Load thumbnail
        loadThumbnail(holder, cursor);

        // Download button
        holder.mDownloadButton.setTrackId(trackId);
        holder.mDownloadButton.setVisibility(showDownloadIcon ? View.VISIBLE : View.GONE);
        // A new listener is made on every bind, capturing this bind's position and trackId.
        holder.mDownloadButton.setOnDownloadButtonClickListener(new SdiDownloadButtonClickListener(remainingDownloads, position, trackId));

        // The enabled state mirrors showDownloadIcon, so a hidden button is also disabled.
        if (showDownloadIcon) {
            SDIUiTrackUtil.enableDownloadButton(getContext(), holder.mDownloadButton);

        } else {
            SDIUiTrackUtil.disableDownloadButton(holder.mDownloadButton);
        }

        // Selection
        final int adapterPosition = cursor.getPosition();

        if (selectionDelegate != null) {
            holder.getRow().setActivated(selectionDelegate.isSelected(adapterPosition));
        }

        // Listener
        holder.getRow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read at tap time, so calling setOnItemClickListener later
                // also affects rows that are already bound.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(SDITrackRecyclerAdapter.this, view, adapterPosition);
                }
            }
        });

        holder.getRow().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press is consumed only when a listener exists and its handler returns
                // true.
                return itemClickListener != null && itemClickListener.onItemLongClick(SDITrackRecyclerAdapter.this, view, adapterPosition);
            }
        });
    }

    protected void bindViewHolder(JSACustomViewHolder holder, Cursor cursor) {
        // The cast relies on the superclass having been given RowWrapper.class, so every holder it
        // creates is a RowWrapper.
        bindRow((RowWrapper) holder, cursor);
    }

    /**
     * Uses columns 8 (art URL), 5 (type) and 4 (release id) of the current row. The placeholder is
     * resolved from a theme attribute.
     */
    public void loadThumbnail(RowWrapper holder, Cursor cursor) {

        final String artUrl = cursor.getString(8);
        final int type = cursor.getInt(5);
        final long releaseId = cursor.getLong(4);
        final int placeholderResId = JSAResourceUtil.resolveAttribute(getContext(), 2130772461).resourceId;

        final SDIVolleyNetworkImageView imageView = holder.getImageView();
        imageView.setDefaultImageResId(placeholderResId);
        // Fade-in is skipped only when tracking is on and this release has already faded in.
        // Tracks sharing a release id therefore animate only the first time.
        imageView.setFadeIn(!(isFadeTrackingEnabled() && hasFadedIn(releaseId)));
        SDIVolleyImageLoaderUtil.loadImage(
                imageView,
                artUrl,
                type,
                releaseId,
                true,
                thumbnailSize,
                thumbnailSize);
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {

        // Clamps past-the-end positions to the last item; for example, position 50 with 40 items
        // reads row 39.
        if (position >= getItemCount()) {
            position = getItemCount()-1;
        }
        // This moves the adapter's shared cursor and does not restore its previous position.
        getCursor().moveToPosition(position);

        final String title = getCursor().getString(2);
        if (!TextUtils.isEmpty(title)) {
            for (int i=0; i<sectionLabels.length; i++) {
                // Compares the upper-cased first character with each label. "apple" maps to
                // section 1 ("A"). "9 Lives" matches no label and falls through to 0.
                if (title.toUpperCase().charAt(0) == sectionLabels[i].charAt(0)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        // The same array whose indices getSectionForPosition returns.
        return sectionLabels;
    }

    private class SdiDownloadButtonClickListener implements SDIDownloadButton.OnDownloadButtonClickListener {

        private final long trackId;
        private final int position;
        private final int remainingDownloads;

        public SdiDownloadButtonClickListener(int remainingDownloads, int position, long trackId) {
            this.remainingDownloads = remainingDownloads;
            this.position = position;
            this.trackId = trackId;
        }

        @Override
        public void onDownloadButtonClicked(SDIDownloadButton button) {

            // The adapter-level listener is read at tap time and receives the position captured
            // when the row was bound.
            if (downloadButtonClickListener != null) {
                downloadButtonClickListener.onClick(
                        SDITrackRecyclerAdapter.this,
                        position,
                        button);
            }
        }
    }

    @JSAKeep
    protected static class RowWrapper extends ImageFadeInViewHolder {

        @InjectView(R.id.download_button) protected SDIDownloadButton        mDownloadButton;
        @InjectView(R.id.title_text_view) protected TextView                 mTitleTextView;
        @InjectView(R.id.artists_text_view) protected TextView                 mArtistsTextView;
        @InjectView(R.id.duration_text_view) @Optional protected TextView mDurationTextView;
        @InjectView(R.id.now_playing_image_view) protected ImageView                mNowPlayingImageView;
        @InjectView(R.id.play_progress_bar) protected ProgressBar              mPlayProgressBar;
        @InjectView(R.id.release_image_view) protected ImageView                mReleaseImageView;
        @InjectView(R.id.grabber_image_view)       View                         mGrabberImageView;

        @JSAKeep
        public RowWrapper(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            mGrabberImageView.setVisibility(View.GONE);
        }

        protected ImageView findImageView(View fadeInView) {
            return mReleaseImageView;
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            // The cast requires the release_image_view in the layout to be an
            // SDIVolleyNetworkImageView; any other ImageView would throw ClassCastException here.
            return (SDIVolleyNetworkImageView) mReleaseImageView;
        }
    }
}

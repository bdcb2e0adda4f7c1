/*
 * Binds rows from a track cursor to track list rows. Each row shows the title, artists and
 * duration, a now-playing indicator driven by the player's current item and state, cover art
 * loaded through the Volley image loader, and a download button for free released tracks. The
 * injected download queue, device state and application model feed the enabled, downloadable and
 * playing checks inside bindRow. Columns are read partly by fixed position (0, 1, 2, 4, 5, 8, 9,
 * 11, 17) and partly by name, so the cursor's projection has to match both. Clicks on a row's
 * download button go to a listener set from outside, together with that row's cursor position.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDIMusicTrackAdapter extends SDIImageFadeUtil.ImageFadeInCursorAdapter<SDIMusicTrackAdapter.RowWrapper> {

    /**
     * Set once in the constructor and then passed as both the width and the height of each cover
     * request.
     */
    private int imageSize;
    /**
     * Can stay null, in which case download button clicks are silently ignored.
     */
    private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackAdapter> downloadButtonListener;

    @Inject
    SDIDownloadQueue mDownloadQueue;
    @Inject
    SDIDeviceState mDeviceState;
    @Inject
    SDIApplicationModel mModel;

    public SDIMusicTrackAdapter(final Context context, final Cursor cursor) {
        super(RowWrapper.class, context, cursor, R.layout.view_music_track_list_row);
        // This must run before binding, since bindRow reads mDownloadQueue, mDeviceState and
        // mModel.
        JDHInjectUtil.inject(context, this);
        imageSize = JSADimensionUtil.getThumbnailSize(context);
    }

    public void setOnDownloadButtonClickListener(SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackAdapter> listener) {
        this.downloadButtonListener = listener;
    }

    @JSAKeep
    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        @InjectView(R.id.title_text_view)
        protected TextView mTitleTextView;

        @InjectView(R.id.artists_text_view)
        protected TextView mArtistsTextView;

        /**
         * Marked optional because a row layout may leave this view out, so the field can be null
         * and bindRow checks it before each use.
         */
        @InjectView(R.id.duration_text_view)
        @Optional
        protected TextView mDurationTextView;

        @InjectView(R.id.now_playing_image_view)
        protected ImageView mNowPlayingImageView;

        @InjectView(R.id.play_progress_bar)
        protected ProgressBar mPlayProgressBar;

        @InjectView(R.id.release_image_view)
        protected ImageView mReleaseImageView;

        @InjectView(R.id.download_button)
        protected SDIDownloadButton mDownloadButton;

        @InjectView(R.id.grabber_image_view)
        View mGrabberImageView;

        @JSAKeep
        public RowWrapper(final View view) {
            super(view);
            ButterKnife.inject(this, view);
            // The grabber is hidden once, when the row is created; bindRow never shows it again.
            mGrabberImageView.setVisibility(View.GONE);
        }

        @Override
        protected ImageView findImageView(final View convertView) {
            // The passed convertView is ignored; the release image bound in the constructor is
            // always returned.
            return mReleaseImageView;
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            // The cast only succeeds if the layout's release_image_view is a
            // SDIVolleyNetworkImageView.
            return (SDIVolleyNetworkImageView) mReleaseImageView;
        }
    }

    private void loadCoverArt(final RowWrapper row, final Cursor cursor) {
        // The cover URL, type and id come from columns 8, 5 and 4. Column 5 is the same index that
        // bindRow reads as the track type.
        final String coverUrl = cursor.getString(8);
        final int coverType = cursor.getInt(5);
        final long coverId = cursor.getLong(4);
        final int defaultCoverId = JSAResourceUtil.resolveAttribute(getRowContext(), R.attr.common_default_image_release).resourceId;
        final SDIVolleyNetworkImageView imageView = row.getImageView();
        imageView.setDefaultImageResId(defaultCoverId);
        // The image fades in unless the fade cache is on and this cover id has already been shown.
        // This way a cover that is already on screen does not fade again each time its row is
        // rebound.
        imageView.setFadeIn(!isFadeInCacheEnabled() || !hasShownImage(coverId));
        SDIVolleyImageLoaderUtil.loadImage(imageView, coverUrl, coverType, coverId, true, imageSize, imageSize);
    }

    @Override
    protected void bindRow(final RowWrapper rw, final Cursor cursor) {
        final long trackId = cursor.getLong(0);
        final long trackSdiId = cursor.getLong(1);
        final int type = cursor.getInt(5);
        // The value is false when the column is missing from the cursor and true when it holds any
        // non-zero value.
        final boolean available = cursor.getColumnIndex("sdirelease_available") != -1 && 0 != cursor.getInt(cursor.getColumnIndex("sdirelease_available"));
        final boolean released = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));

        final SDIPlayableItem playableItem = mModel.getPlayer().getCurrentItem();
        final SDIPlayerServiceUtil.PlayerState playerState = mModel.getPlayer().getPlayerState();
        // With nothing loaded in the player, no row counts as playing.
        final boolean nowPlaying = playableItem != null ? SDIPlayableUtil.isPlaying(playableItem, type, trackSdiId, false) : false;

        // NONE is passed as the fallback state when the stored value can't be mapped.
        final SDITrack.CacheState cacheState = SDITrack.CacheState.fromValue(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")),
                SDITrack.CacheState.NONE);
        final int remainingDownloads = cursor.getInt(cursor.getColumnIndex("remainingdownloads"));
        boolean cacheStateIsCached = cacheState.isCached();

        // Only a track with type 0 that has already been released counts as free.
        final boolean isFreeTrack = type == 0 && released;
        // A free track is downloadable only when it is neither cached nor already waiting in the
        // download queue.
        final boolean isDownloadable = isFreeTrack && !cacheStateIsCached && !mDownloadQueue.isQueued(trackId);
        final boolean isPlayable = SDIPlayableUtil.isPlayable(cacheState);
        // This override runs after isDownloadable has been computed. In streaming mode,
        // playability therefore replaces the cached flag only in the trial check that follows.
        if (SDIApplication.getRuntimeConfig().isStreamingMode()) {
            cacheStateIsCached = isPlayable;
        }
        // The download button is shown for released tracks that aren't cached, available or playing.
        final boolean isTrialAvailable = !nowPlaying && isFreeTrack && !cacheStateIsCached && available;

        final boolean isAudioFormatPlayable = SDITrackUtil.isAudioFormat(cursor.getString(17));
        final boolean isEnabled = SDIPlayableUtil.isTrackEnabled(type, released, isAudioFormatPlayable, cacheState, mDeviceState.isNetworkAvailable(), mDeviceState.isWifiConnected(), mModel, mModel.getSettings().getPlaybackRestriction(), available);
        // A disabled track shows both lines in the disabled text color, whatever the reason it is
        // disabled.
        final int titleColor = getRowContext().getResources().getColor(isEnabled ? R.color.primary_text : R.color.device_default_disabled_text);
        final int artistColor = getRowContext().getResources().getColor(isEnabled ? R.color.player_background_text : R.color.device_default_disabled_text);
        rw.mTitleTextView.setTextColor(titleColor);
        rw.mArtistsTextView.setTextColor(artistColor);

        // Display the track and artist text
        final String title = cursor.getString(2);
        final String version = cursor.getString(cursor.getColumnIndex("version"));
        String trackExplicitAndTitle;
        if (title == null) {
            trackExplicitAndTitle = "";
        } else if (version != null && version.length() != 0) {
            trackExplicitAndTitle = title + " " + "(" + version + ")";
        } else {
            trackExplicitAndTitle = title;
        }
        rw.mTitleTextView.setText(SDIHtmlUtil.decodeHtml(trackExplicitAndTitle));

        // Artists are read from column 9 only when the cursor has more than 10 columns, and
        // otherwise an empty string is decoded.
        final String artists = cursor.getColumnCount() > 10 ? cursor.getString(9) : "";
        rw.mArtistsTextView.setText(SDIHtmlUtil.decodeHtml(artists));

        // Show the 'Now playing' status
        if (nowPlaying) {
            // While the player is preparing this track, the spinner takes the place of the playing
            // or paused indicator.
            if (playerState.isPreparing()) {
                rw.mPlayProgressBar.setVisibility(View.VISIBLE);
                rw.mNowPlayingImageView.setVisibility(View.GONE);
            } else {
                if (playerState.isPlaying()) {
                    rw.mNowPlayingImageView.setBackgroundResource(R.drawable.common_playing_track_animation);
                    // The animation is started from a posted runnable, so it begins after this
                    // bind returns and the new background is in place on the view.
                    rw.mNowPlayingImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            AnimationDrawable animationDrawable = (AnimationDrawable) rw.mNowPlayingImageView.getBackground();
                            animationDrawable.start();
                        }
                    });
                } else {
                    // The paused drawable is set but never started.
                    rw.mNowPlayingImageView.setBackgroundResource(R.drawable.common_paused_track_animation);
                }
                rw.mNowPlayingImageView.setVisibility(View.VISIBLE);
                rw.mPlayProgressBar.setVisibility(View.GONE);
            }
        } else {
            rw.mNowPlayingImageView.setVisibility(View.GONE);
            rw.mPlayProgressBar.setVisibility(View.GONE);
        }

        if (rw.mDurationTextView != null) {
            // INVISIBLE keeps the duration's space in the row, so the layout stays the same when
            // the text is hidden for tracks that are both available and downloadable.
            rw.mDurationTextView.setVisibility((isTrialAvailable && isDownloadable) ? View.INVISIBLE : View.VISIBLE);
        }

        if (rw.mDurationTextView != null) {
            // Column 11 holds the duration, and a zero value leaves the text empty.
            rw.mDurationTextView.setText(cursor.getInt(11) != 0 ? SDIPlayerHelper.formatDuration(cursor.getInt(11)) : "");
        }

        if (rw.getImageView() == null) {
            // Returning here also skips the whole download button setup below, not just the cover
            // art.
            return;
        }

        // Show the cover art
        loadCoverArt(rw, cursor);

        // Download button setup
        rw.mDownloadButton.setTrackId(trackId);
        rw.mDownloadButton.setVisibility(isTrialAvailable ? View.VISIBLE : View.GONE);

        // The position is captured at bind time, and a new listener replaces the old one on every
        // bind. A recycled button therefore reports the position of its latest row.
        final int position = cursor.getPosition();
        rw.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {

            @Override
            public void onDownloadButtonClicked(SDIDownloadButton button) {
                if (downloadButtonListener != null) {
                    downloadButtonListener.onClick(SDIMusicTrackAdapter.this, position, button);
                }
            }
        });

        // A button that is not shown is still reset, so a recycled row doesn't keep the setup from
        // a track that offered a download.
        if (isTrialAvailable) {
            SDIUiTrackUtil.setupDownloadButton(getRowContext(), rw.mDownloadButton);
        } else {
            SDIUiTrackUtil.resetDownloadButton(rw.mDownloadButton);
        }
    }
}

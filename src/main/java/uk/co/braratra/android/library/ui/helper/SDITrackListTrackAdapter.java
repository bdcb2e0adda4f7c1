/*
 * Draws a list of tracks and disc headings, where each list entry is an AdapterItem that binds its
 * own row. updateRow looks up the item and calls its bind method. getItemViewType and isEnabled
 * also ask the item. A track item hands off to bindTrack, which reads the player model, the
 * track's cache state and the runtime config on every bind. From these it sets the text colours,
 * title, row height, left icon and download button. Download taps go to the listener set through
 * setDownloadButtonListener, with this adapter and the row position. The injected fields are
 * filled in the constructor, before any row is bound.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.ToolbarTintManager;

public class SDITrackListTrackAdapter extends JSACustomArrayAdapter<SDITrackListTrackAdapter.AdapterItem, SDITrackListTrackAdapter.Wrapper> {


// MARK: Attributes


    @Inject
    SDIApplicationModel mModel;

    /**
     * Injected in the constructor alongside the other fields, but bindTrack never reads it.
     */
    @Inject
    SDIDeviceState mDeviceState;

    /**
     * Read in bindTrack to decide whether a track that cannot be played is still shown enabled.
     */
    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    /**
     * Fixed at construction; picks the row height dimension and whether the artist line can show.
     */
    private final boolean showArtist;

    /**
     * Stays null until setDownloadButtonListener is called, and download taps are dropped while it
     * is null.
     */
    private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDITrackListTrackAdapter> downloadButtonListener;

    private ToolbarTintManager tintManager;


// MARK: - Constructors


    public SDITrackListTrackAdapter(
        @NonNull Context context,
        @NonNull List<? extends AdapterItem> adapterItems,
        boolean showArtist
                                   ) {

        // These layouts are listed in view-type order, so swapping them would inflate a heading
        // layout for track rows and the other way round.
        super(Wrapper.class, context, new int[]{
            2130903305,
            2130903304,
        }, adapterItems);

        this.showArtist = showArtist;

        // get dagger stuff
        JDHInjectUtil.inject(context, this);

        // One tint manager is created here and reused for every row's left icon.
        tintManager = new ToolbarTintManager(context);

    }


// MARK: - Class Methods


    private void bindTrack(@NonNull Wrapper wrapper, @NonNull SDITrack.TaggedTrack adapterItem, int position) {

        // wire listeners to row
        if (wrapper.mDownloadButton != null) {
            // A new listener is set on every bind so that a recycled row reports the position it
            // shows now, not the one it was first built for.
            wrapper.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
                @Override
                public void onDownloadButtonClicked(SDIDownloadButton button) {
                    if (downloadButtonListener != null) {
                        downloadButtonListener.onClick(SDITrackListTrackAdapter.this, position, button);
                    }
                }
            });
        }

        // fetch state
        boolean isOwnedTrack = adapterItem.getTrackType() == 0;
        // The player state is read at bind time, so a row shows the playing or paused state as of
        // its last bind.
        SDIPlayableItem currentItem = mModel.getPlayerModel().getCurrentItem();
        PlayerState playerState = mModel.getPlayerModel().getPlayerState();
        // The row counts as playing when the current item matches this track's id and release id;
        // with nothing current it is never playing.
        boolean isPlaying = currentItem != null && SDIPlayableUtil.isSameItem(currentItem, adapterItem.getId(), adapterItem.getReleaseId(), false);
        SDITrack.CacheState cacheState = adapterItem.resolveCacheState(SDITrack.CacheState.DOWNLOAD);
        boolean isCached = cacheState.isCached();
        // Kept separately so the audio-cache-only setting below can replace the general cached
        // flag.
        boolean isAudioCached = SDIPlayableUtil.isAudioCached(cacheState);

        // a restricted track that cannot be played is disabled, as is any unavailable track
        boolean isEnabled = adapterItem.isPlayable(true, false, mModel, mModel.isStreamingEnabled());
        // Example: a track that is not playable is still enabled unless restrictions are on and it
        // is not a released own track. Any enabled track is then disabled if its release is
        // unavailable.
        if (!isEnabled) {
            isEnabled = !(mRuntimeConfig.isRestrictionEnabled() && !adapterItem.isReleasedOwnTrack());
        }
        if (isEnabled) {
            isEnabled = adapterItem.isReleaseAvailable();
        }

        // get correct text colours
        Resources res = getContext().getResources();
        // Title and artist both fall back to the same disabled colour.
        int titleColour = isEnabled ? res.getColor(2131755138) : res.getColor(2131755228);
        int artistColour = isEnabled ? res.getColor(2131755139) : res.getColor(2131755228);

        // set text fields
        wrapper.mTitleTextView.setTextColor(titleColour);
        wrapper.mArtistTextView.setTextColor(artistColour);

        // read string from track
        String trackNumberString = SDITrackHelper.formatTrackNumber(adapterItem.getTrackNumber(), null, null);
        // A null number from formatTrackNumber shows as empty text, which also clears text left
        // over from a recycled row.
        wrapper.mTrackNumberTextView.setText(trackNumberString == null ? "" : trackNumberString);

        // fetch and format for display and then apply
        String titleString = adapterItem.getTitle();
        String mix = adapterItem.getVersion();
        String title = titleString == null ? "" : titleString;
        // Example: title "Song" with version "Extended" gives "Song (Extended)", and an empty
        // version leaves "Song". A null title gives "" even when a version exists.
        if (titleString != null && mix != null && mix.length() != 0) {
            title = titleString + " (" + mix + ")";
        }
        wrapper.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml(title));

        // calculate the row height
        int heightPx = getContext().getResources().getDimensionPixelSize(showArtist ? 2131427646 : 2131427647);

        // set artist name
        String artistName = adapterItem.getArtistName();
        // A null artist leaves the old text in place, but the line below hides the view in that
        // case.
        if (artistName != null) {
            wrapper.mArtistTextView.setText(artistName);
        }
        wrapper.mArtistTextView.setVisibility(showArtist && artistName != null ? View.VISIBLE : View.GONE);

        // explicitly set the row height
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) wrapper.mRowLayout.getLayoutParams();
        layoutParams.height = heightPx;
        wrapper.mRowLayout.setLayoutParams(layoutParams);
        wrapper.mRowLayout.requestLayout();

        // update ui state
        if (isPlaying) {
            // While the current track is preparing, a spinner takes the place of the icon.
            if (playerState.isPreparing()) {
                wrapper.mPlayProgressBar.setVisibility(View.VISIBLE);
                wrapper.mLeftIconImageView.setVisibility(View.GONE);
            }
            else {
                // The current track gets one background while playing and another while paused.
                int lightResId = 2130838152;
                if (playerState.isPaused()) {
                    lightResId = 2130838243;
                }
                wrapper.mLeftIconImageView.setBackgroundResource(lightResId);
                wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                wrapper.mPlayProgressBar.setVisibility(View.GONE);
            }
            // The current track's row hides its number, whatever its state.
            wrapper.mTrackNumberTextView.setVisibility(View.GONE);
        }
        // not playing
        else {
            // A null media type is mapped to "unknown" before the switch, because switching on a
            // null String throws NullPointerException; it then falls into the default branch.
            switch (adapterItem.getTrackMediaType() != null ? adapterItem.getTrackMediaType() : "unknown") {
                case "audio":
                    wrapper.mTrackNumberTextView.setVisibility(View.VISIBLE);
                    wrapper.mLeftIconImageView.setVisibility(View.GONE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                    break;
                case "video":
                    // Video and pdf rows show a type icon in place of the track number. The audio
                    // and default branches only hide the icon and leave its background as it was.
                    wrapper.mLeftIconImageView.setBackgroundResource(2130838162);
                    wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                    wrapper.mTrackNumberTextView.setVisibility(View.GONE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                    break;
                case "pdf":
                    wrapper.mLeftIconImageView.setBackgroundResource(2130838059);
                    wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                    wrapper.mTrackNumberTextView.setVisibility(View.GONE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                    break;
                default:
                    wrapper.mLeftIconImageView.setVisibility(View.GONE);
                    wrapper.mTrackNumberTextView.setVisibility(View.VISIBLE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                    break;
            }
        }

        // update the left icon to be the correct color
        Drawable leftIcon = wrapper.mLeftIconImageView.getBackground();
        if (leftIcon != null) {

            int iconColour = getContext().getResources().getColor(2131755113);
            // The tinted drawable is then set as the image as well as staying the background.
            tintManager.tint(leftIcon, iconColour);

            // apply mutated drawable
            wrapper.mLeftIconImageView.setImageDrawable(leftIcon);

            // tell the animation to start if we were provided one
            if (leftIcon instanceof AnimationDrawable) {
                // Starting is posted to the view's queue so it runs after the current binding pass
                // rather than during it.
                wrapper.mLeftIconImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AnimationDrawable) leftIcon).start();
                    }
                });
            }
        }

        // show download button if this is an owned track that is not cached yet
        if (SDIApplication.getRuntimeConfig().isAudioCacheOnly()) {
            // With audio-cache-only on, a track counts as cached only when its audio is cached.
            isCached = isAudioCached;
        }
        // Example: an owned track (type 0) that is not cached and whose release is available shows
        // the button; failing any of the three hides it.
        boolean isDownloadEnabled = isOwnedTrack && !isCached && adapterItem.isReleaseAvailable();

        // update download button
        wrapper.mDownloadButton.setTrackId(adapterItem.getId());
        wrapper.mDownloadButton.setVisibility(isDownloadEnabled ? View.VISIBLE : View.GONE);
        // A shown button has its state refreshed, and a hidden one is cleared.
        if (isDownloadEnabled) {
            SDIUiTrackUtil.updateDownloadButton(getContext(), wrapper.mDownloadButton);
        }
        else {
            SDIUiTrackUtil.clearDownloadButton(wrapper.mDownloadButton);
        }
    }


    /**
     * Replaces any earlier listener; passing null stops taps from being forwarded.
     */
    public void setDownloadButtonListener(SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDITrackListTrackAdapter> listener) {
        this.downloadButtonListener = listener;
    }


// MARK: - Overridden JSACustomArrayAdapter Methods


    @Override
    protected void updateRow(Wrapper wrapper, int position) {

        // get the adapter item
        AdapterItem adapterItem = getItem(position);
        // A null item is treated as a broken list and reported with its position.
        if (adapterItem == null) {
            throw new IllegalStateException("adapter item cannot be null: " + position);
        }

        // do the binding
        adapterItem.bind(this, wrapper, position);

    }


    /**
     * Left empty because binding runs through updateRow and each item's bind.
     */
    @Override
    protected void bindRowItem(Wrapper wrapper, AdapterItem adapterItem) {

    }


    @Override
    public int getItemViewType(int position) {

        AdapterItem item = getItem(position);
        if (item == null) {
            throw new IllegalStateException("adapter item cannot be null");
        }

        // The returned value indexes the layouts array given to the constructor.
        return item.getViewType();

    }


    @Override
    public boolean isEnabled(int position) {

        // get the item
        AdapterItem item = getItem(position);
        if (item == null) {
            throw new IllegalStateException("adapter item cannot be null");
        }

        // This decides whether the list treats the row as selectable; headings return false.
        return item.isEnabled();

    }



// MARK: - Nested Types


    /** A row of the list: a track or a disc heading, binding itself to its row. */
    public abstract static class AdapterItem {

        /** Binds the item to the row at the position. */
        protected abstract void bind(SDITrackListTrackAdapter adapter, Wrapper wrapper, int position);

        /** The row layout's index in the adapter's layouts: 0 a track, 1 a heading. */
        public abstract int getViewType();

        /**
         * Whether the list lets the row be selected.
         */
        public abstract boolean isEnabled();
    }

    /** A track's row. */
    public static class TrackAdapterItem extends AdapterItem {

        private final SDITrack.TaggedTrack track;

        public TrackAdapterItem(@NonNull SDITrack.TaggedTrack track) {
            this.track = track;
        }

        public SDITrack.TaggedTrack getTrack() {
            return track;
        }

        @Override
        protected void bind(SDITrackListTrackAdapter adapter, Wrapper wrapper, int position) {
            adapter.bindTrack(wrapper, track, position);
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public boolean isEnabled() {
            // This looks only at release availability, not at the playability rules bindTrack uses
            // for colours.
            return track.isReleaseAvailable();
        }
    }

    /** A disc's heading ("Disc 2"). */
    public static class HeadingAdapterItem extends AdapterItem {

        private final String title;

        public HeadingAdapterItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        @Override
        protected void bind(SDITrackListTrackAdapter adapter, Wrapper wrapper, int position) {
            // Checked because every Wrapper view is optional, and only the heading layout has this
            // one.
            if (wrapper.mDiskHeaderTextView != null) {
                wrapper.mDiskHeaderTextView.setText(title);
            }
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }

    /** The views of a row, of a track's or a heading's layout. */
    @JSAKeep
    public static class Wrapper extends JSACustomRowWrapper {

        /**
         * Every view is optional because track rows and heading rows share this class, and ids a
         * layout lacks are left null.
         */
        @InjectView(R.id.row_layout) @Optional View mRowLayout;
        @InjectView(R.id.track_number_text_view) @Optional TextView mTrackNumberTextView;
        @InjectView(R.id.title_text_view) @Optional TextView mTitleTextView;
        @InjectView(R.id.artist_text_view) @Optional TextView mArtistTextView;
        @InjectView(R.id.left_icon_image_view) @Optional ImageView mLeftIconImageView;
        @InjectView(R.id.play_progress_bar) @Optional ProgressBar mPlayProgressBar;
        @InjectView(R.id.download_button) @Optional SDIDownloadButton mDownloadButton;
        @InjectView(R.id.disk_header_text_view) @Optional TextView mDiskHeaderTextView;

        @JSAKeep
        public Wrapper(View row) {
            super(row);
            // Views are injected after the base class has stored the row.
            ButterKnife.inject(this, row);
        }
    }
}

package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants.ItemsPurchasedBusEvent;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.config.SDIRuntimeConfig.SpanConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetRecommendedReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseGenresJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseReviewsJob;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.QueueParams;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopRecommendedReleaseListActivity;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment$FragmentListener;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener$OnItemClickListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter$AdapterListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter$HeadingTrack;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter$OnDownloadButtonAdapterClickListener;
import uk.co.braratra.android.library.ui.helper.adapter.SDIReleasesSectionAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton$State;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIShopReleaseTrackListAdapterUtil$OnClickListener;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Shows a release from the shop: its tracks, the recommended releases and the other
 * releases of the artist. Tracks can be bought, downloaded and added to the wishlist.
 */
public class SDIShopReleaseFragment
        extends SDIActionModeRecyclerBaseFragment
        implements
        JSABroadcastReceiver,
        JSAOnEventListener<JSAPropertyChangeEvent>,
        SDIShopPackageSelectionDialogFragment$FragmentListener,
        SDIRecyclerItemClickListener$OnItemClickListener,
        SDIShopReleaseTrackListAdapter$AdapterListener {

    @Inject SDIRuntimeConfig mRuntimeConfig;
    @Inject SDIDownloadQueue mDownloadQueue;
    @Inject SDIApplicationModel mModel;
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject EventBus mEventBus;
    @InjectView(R.id.default_layout) View mFragmentLayout;
    @InjectView(R.id.error_layout) View mErrorLayout;
    @InjectView(R.id.list) RecyclerView mRecyclerView;
    private JSAMergeRecyclerAdapter mergeAdapter;
    @InjectView(R.id.comment_cover_artwork) SDIVolleyNetworkImageView mReleaseCoverImageView;
    private SDIReleasesSectionAdapter artistSectionAdapter;
    private SDIShopReleaseCardAdapter<SDIShopRelease> artistCardAdapter;
    private SDIReleasesSectionAdapter recommendedSectionAdapter;
    private SDIShopReleaseCardAdapter<SDIShopRelease> recommendedCardAdapter;
    private SDIShopReleaseTrackListAdapter trackAdapter;
    private SDIShopReleaseFragment$FragmentListener listener;
    private List<SDIGenre> genres;
    private SDIGetReleaseReviewsJob.Review review;

    private final List<SDIPurchasableTrack> tracks = new ArrayList<>();
    private final List<SDIShopRelease> recommendedReleases = new ArrayList<>();
    private final List<SDIShopRelease> artistReleases = new ArrayList<>();

    /**
     * Values read from the launching intent. Where the getters have them, the values
     * of {@link #release} are preferred.
     */
    private long releaseSdiId = -1L, artistSdiId = -1L, trackSdiId = -1L,
            fallbackArtistSdiId = -1L;
    private int leadingItemCount, trailingItemCount, errorMessageResId = -1;
    private String releaseTitle, releaseVersion, releaseCoverUrl, artistName;
    private Boolean explicit;
    private boolean viewsCreated, wishlisted, startPlayingOnLoad;
    private JSABroadcastHandler broadcastHandler;
    private SDIShopReleaseFragment$PurchaseType purchaseType;
    /**
     * The track being bought when the purchase type is a track purchase.
     */
    private SDIPurchasableTrack pendingTrack;
    private SDIPurchasableRelease release;
    private SDIArtist artist;
    private GridLayoutManager layoutManager;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private SDIShopReleaseFragment$FragmentState state = SDIShopReleaseFragment$FragmentState.INITIAL;
    private long selectedTrackId = -1L;
    private SDIShopReleaseFragment$RetrieveReleaseInformationAsyncTask releaseInfoTask;
    private SDIShopReleaseFragment$RetrieveReleaseSecondaryInformationAsyncTask secondaryInfoTask;
    private SDIShopReleaseFragment$UpdateListSelectionRunnable selectionRunnable;
    private static final JSAArrayUtil.MapFunction<SDIPurchasableTrack, Long> trackIdMapper =
            new JSAArrayUtil.MapFunction<SDIPurchasableTrack, Long>() {

        @Override public Long map(SDIPurchasableTrack sdiiPurchasableTrack) {
            return sdiiPurchasableTrack.getSdiId();
        }
    };
    private JSACustomArrayRecyclerAdapter.OnListItemClickListener clickListener;

    public SDIShopReleaseFragment() {
        this.clickListener = new SDIShopReleaseFragment$12(this);
    }

    private void attachAdapters() {

        if (!isAdded()) { return; }

        // attach the different parts of the release layout
        //
        //   - tracks
        //   - artist
        //   - recommended
        //
        if (mergeAdapter.indexOfAdapter(trackAdapter) < 0) {
            mergeAdapter.addAdapter(trackAdapter);
        }
        // The artist and recommended adapters may not exist yet, so each one is added only when it
        // has been created.
        if (artistSectionAdapter != null && mergeAdapter.indexOfAdapter(artistSectionAdapter) < 0) {
            mergeAdapter.addAdapter(artistSectionAdapter);
        }
        if (artistCardAdapter != null && mergeAdapter.indexOfAdapter(artistCardAdapter) < 0) {
            mergeAdapter.addAdapter(artistCardAdapter);
        }
        if (recommendedSectionAdapter != null && mergeAdapter.indexOfAdapter(recommendedSectionAdapter) < 0) {
            mergeAdapter.addAdapter(recommendedSectionAdapter);
        }
        if (recommendedCardAdapter != null && mergeAdapter.indexOfAdapter(recommendedCardAdapter) < 0) {
            mergeAdapter.addAdapter(recommendedCardAdapter);
        }

        // cache the span indices and add the inset decoration
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        mRecyclerView.addItemDecoration(new JSAInsetDecoration(new SDIShopReleaseFragment$5(this)));
    }

    private void setupTrackAdapter() {

        if (!isAdded()) { return; }

        // setup the track adapter
        this.trackAdapter = new SDIShopReleaseTrackListAdapter(this, tracks, release);
        this.trackAdapter.setSelectedTrackId(selectedTrackId);

        // setup the recycler adapter
        mRecyclerView.setAdapter(mergeAdapter);

        // listen for item clicks on the track list
        this.trackAdapter.setOnItemClickListener(new SDIShopReleaseFragment$6(this));

        // set the callback for when the download button is clicked
        this.trackAdapter.setOnDownloadButtonAdapterClickListener(
                new SDIShopReleaseTrackListAdapter$OnDownloadButtonAdapterClickListener() {

            @Override public void onDownloadButtonClicked(
                    SDIDownloadButton downloadButton,
                    SDIShopReleaseTrackListAdapter adapter,
                    int position) {

                // handle the click of the track, download component
                SDIShopReleaseFragment.this.handleTrackDownload(downloadButton, adapter, position);
            }
        });

        // we refresh the track list first
        this.trackAdapter.notifyDataSetChanged();

        // update the track selection in the views
        this.updateTrackSelection();

    }

    private void createRecommendedAdapters() {

        // create adapters to show our recommended releases
        this.recommendedSectionAdapter = new SDIReleasesSectionAdapter(
                getActivity(),
                getString(R.string.releaseList_recommended),
                R.string.releaseList_viewAllRecommendations,
                new SDIShopReleaseFragment$8(this));
        this.recommendedCardAdapter = new SDIShopReleaseCardAdapter<>(
                getActivity(),
                recommendedReleases,
                new SDIShopReleaseFragment$9(this),
                SDIRuntimeConfig.SpanConfig.RELEASE_CARDS);

        // set the listener for clicking on a release
        recommendedCardAdapter.setOnListItemClickListener(clickListener);
        recommendedCardAdapter.setSelectedSdiId(selectedTrackId);
    }

    private void createArtistAdapters() {

        if (!isAdded()) { return; }

        // create adapters to show our artist releases
        this.artistSectionAdapter = new SDIReleasesSectionAdapter(
                getActivity(),
                getString(R.string.releaseList_fromArtist, getArtistName()),
                R.string.releaseList_viewAllRecommendations,
                new SDIShopReleaseFragment$10(this));
        this.artistCardAdapter = new SDIShopReleaseCardAdapter<SDIShopRelease>(
                getActivity(),
                artistReleases,
                new SDIShopReleaseFragment$11(this),
                SDIRuntimeConfig.SpanConfig.RELEASE_CARDS);

        // set the listener for clicking on a release
        this.artistCardAdapter.setOnListItemClickListener(clickListener);
        this.artistCardAdapter.setSelectedSdiId(selectedTrackId);
    }

    private void updateErrorLayout() {

        // anything that is not in an error state can be hidden
        boolean show = this.state == SDIShopReleaseFragment$FragmentState.ERROR;
        mErrorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) { return; }
        final TextView errorTextView = (TextView)mErrorLayout.findViewById(R.id.error_text);
        final int messageResId =
                this.errorMessageResId > 0 ? this.errorMessageResId : R.string.fatal_no_network;
        errorTextView.setText(messageResId);
        errorTextView.setVisibility(View.VISIBLE);
        final Button errorButton = (Button)mErrorLayout.findViewById(R.id.error_retry_button);
        // The retry button only shows for the no-network message. Other errors offer no retry.
        errorButton.setVisibility(errorMessageResId == R.string.fatal_no_network ? View.VISIBLE : View.GONE);
        errorButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                SDIShopReleaseFragment.this.loadReleaseInfo(true);
            }
        });
    }

    private void refreshTrackList() {

        // only refresh once the views and the release are available
        if (!isAdded() || !viewsCreated || release == null) {
            return;
        }
        trackAdapter.notifyDataSetChanged();
    }

    private boolean shouldShowPlayAll() {

        // if the player is not playing, it must be false.
        final SDIPlayerModel reader = mModel.getPlayerModel();
        final boolean playingTracks = reader.getPlayState().isPlaying();
        // The play-all state needs a playing player whose queue matches this release.
        if (!playingTracks) { return false; }

        // check if the current play queue matches the tracks for this release
        final boolean matching = isPlayerQueueMatching();
        return matching;
    }

    private boolean isPlayerQueueMatching() {

        // the play queue must hold as many tracks as this release
        final SDIPlayerModel reader = mModel.getPlayerModel();
        // The track list also holds non-track rows at the start and end, so they are removed
        // before comparing with the play queue. For example, 12 rows with 1 leading and 1 trailing
        // row give 10 tracks.
        final int currentTrackCount = this.tracks.size() - this.leadingItemCount - this.trailingItemCount;
        final int queueTrackCount = reader.getPlayQueueCount();
        // A queue of a different length is never taken as this release, even if the current track
        // is in it.
        if (currentTrackCount != queueTrackCount) { return false; }

        // check whether the currently playing track belongs to this release
        final long currentTrackSdiId = reader.getCurrentTrackSdiId();
        final SDIPurchasableTrack trackInQeueud =
                JSAArrayUtil.findInCollection(
                        this.tracks,
                        new JSAArrayUtil.SelectFunction<SDIPurchasableTrack>() {

            @Override public boolean select(SDIPurchasableTrack sdiPurchasableTrack) {
                return sdiPurchasableTrack.getSdiId() == currentTrackSdiId;
            }
        });

        // A match needs both an equal count and the current track in this release. The order of
        // the queued tracks is not checked.
        return trackInQeueud != null;
    }

    private void refreshCover() {
        loadCoverImage();
    }

    private void loadCoverImage() {

        // only load once the views exist and there is a cover url
        if (!isAdded() || !viewsCreated) {
            return;
        }
        final String imageUrl = getCoverUrl();
        // Without a cover url, the image view keeps whatever it showed before.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // update the cover image of the release
        final int imageSizePixels = JSADimensionUtil.getDefaultImageSize(
                SDIApplication.getInstance().getApplicationContext());
        SDIVolleyImageLoaderUtil.loadImage(
                mReleaseCoverImageView,
                imageUrl,
                0,
                this.releaseSdiId,
                false,
                imageSizePixels,
                imageSizePixels);
    }

    private String getCoverUrl() {

        // get the cover url from the release if available, if that is not available
        // we'll fall back to the cover URL from the applicable shop item.
        String url = this.release == null ? this.releaseCoverUrl : this.release.getCoverUrl();
        // An empty url on the release falls back to the one from the launching intent.
        return TextUtils.isEmpty(url) ? this.releaseCoverUrl : url;
    }

    private String getArtistImageUrl() {

        // we get the image URL from the artist, if it is loaded
        if (this.artist != null) {
            final String artistImageUrl = this.artist.getImageUrl();
            if (!TextUtils.isEmpty(artistImageUrl)) {
                return artistImageUrl;
            }
        }

        return null;
    }

    private long getArtistSdiId() {

        // try to get the artist ID from the release, then fall back to the fallback ID
        if (this.release != null) {
            final long artistSdiId = this.release.getArtistSdiId();
            // Both 0 and -1 mean the release has no artist id, so the id read from the launching
            // intent is used instead.
            return artistSdiId == 0L || artistSdiId == -1L ? fallbackArtistSdiId : artistSdiId;
        }
        // Before the release has loaded, only the intent value is available. That value is -1 if
        // the intent had none.
        return fallbackArtistSdiId;
    }

    private void openRecommendedList() {
        SDIShopRecommendedReleaseListActivity.start(getActivity(), releaseSdiId);
    }

    private void openArtistDetails() {
        SDIShopArtistDetailsActivity.start(getActivity(), getArtistSdiId(), getArtistName(), getArtistImageUrl(), null);
    }

    private void updateTrackSelection() {

        // check the track selection, then convert the sdi id to position
        if (!isAdded() || getView() == null) { return; }
        // With no track id from the intent, no row is highlighted, shown as -1.
        int position = trackSdiId == -1L ? -1 : JSAArrayUtil.indexOfMatch(tracks, new JSAArrayUtil.SelectFunction<SDIPurchasableTrack>() {
            @Override public boolean select(SDIPurchasableTrack sdiiPurchasableTrack) {
                return sdiiPurchasableTrack.getSdiId() == trackSdiId;
            }
        });
        this.trackAdapter.setHighlightedPosition(position);

        // post the new position for selection, replacing any pending one
        final Handler handler = new Handler();
        if (selectionRunnable != null) {
            handler.removeCallbacks(selectionRunnable);
        }
        selectionRunnable = new SDIShopReleaseFragment$UpdateListSelectionRunnable(this, position, null);
        // The runnable is stored even when nothing is selected, so a later call can still remove
        // it. It is only posted for a real position.
        if (position != -1) {
            handler.post(selectionRunnable);
        }
    }

    private static JSABackgroundJob<?>[] createLoadJobs() {
        return new JSABackgroundJob<?>[] {
                new SDIGetReleaseGenresJob(),
                new SDIGetReleaseReviewsJob(),
                new SDIGetRecommendedReleasesJob(),
                new SDIGetArtistReleasesJob(),
        };
    }

    /**
     * Creates the arguments for the jobs of {@link #createLoadJobs()}, in the same order.
     */
    private static Bundle[] createJobBundles(SDIShopReleaseFragment$RetrieveReleaseInformationArgs args) {

        // The bundles must stay in the same order as the jobs from createLoadJobs, which pair them
        // by index. The last job takes the artist id, not the release id.
        return new Bundle[] {
                SDIGetReleaseGenresJob.createArgs(SDIShopReleaseFragment$RetrieveReleaseInformationArgs.getReleaseSdiId(args)),
                SDIGetReleaseReviewsJob.createArgs(SDIShopReleaseFragment$RetrieveReleaseInformationArgs.getReleaseSdiId(args)),
                SDIGetRecommendedReleasesJob.createArgs(SDIShopReleaseFragment$RetrieveReleaseInformationArgs.getReleaseSdiId(args)),
                SDIGetArtistReleasesJob.createArgs(SDIShopReleaseFragment$RetrieveReleaseInformationArgs.getArtistSdiId(args)),
        };
    }

    private void updatePlayAllVisibility(boolean visible) {
    }

    private void refreshWishlistState() {
        wishlisted = isReleaseWishlisted(mModel, releaseSdiId, tracks);
    }

    private void refreshTrackListIfReady() {

        // if the track adapter is not yet ready
        if (!isAdded() || trackAdapter == null) {
            return;
        }

        // notify list data set changed
        trackAdapter.notifyDataSetChanged();
    }

    private void invalidateOptionsMenu() {
        if (isAdded()) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    // region - Wishlist

    private void addTracksToWishlist(SparseBooleanArray selectedPositions) {

        // get the source of the wishlist event
        final String wishlistSource = mModel.getWishlistSource();

        // create the wishlist product items  based on the selected positions
        final List<SDIWishlistProduct> wishlistProducts = new ArrayList<>();
        // Only the positions still marked true are added. Positions that were deselected can stay
        // in the array as false.
        for (int i = 0; i < selectedPositions.size(); i += 1) {
            int position = selectedPositions.keyAt(i);
            if (selectedPositions.get(position)) {
                SDIPurchasableTrack track = (SDIPurchasableTrack)trackAdapter.getItem(position);
                wishlistProducts.add(new SDIWishlistProduct(release, track, wishlistSource));
            }
        }

        // check if there is a valid account
        if (SDIShopHelper.hasAccount(getActivity())) {

            // add the products as wishlist products
            SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.start(
                    getActivity().getApplicationContext(),
                    wishlistProducts);
            SDIUiTrackUtil.showMessage(getActivity(), mFragmentLayout, getString(R.string.popup_wishlisted_track));
        }

        // otherwise the runtime config handles the wishlist job
        else {
            mRuntimeConfig.showLoginRequired(
                    getActivity(),
                    SDIAddOrRemoveProductsWishlistJob.createArgs(
                            wishlistProducts));
        }
    }

    // endregion

    // region - Track/Release buying

    private void setPurchaseType(SDIShopReleaseFragment$PurchaseType purchaseType) {
        this.purchaseType = purchaseType;
    }

    private void setPendingTrack(SDIPurchasableTrack track) {
        this.pendingTrack = track;
    }

    private void handleTrackDownload(@NonNull SDIDownloadButton button, @NonNull SDIShopReleaseTrackListAdapter adapter, int position) {

        if (!isAdded() || release == null) {
            return;
        }

        // get the track of the clicked download button
        SDIPurchasableTrack track = (SDIPurchasableTrack)adapter.getItem(position);
        SDIAnalyticsUtil.trackDownloadButtonClicked();

        // get some facts about the track
        SDIShopHomeModel model = mModel.getShopHomeModel();
        final boolean selectable = !track.isPurchased();
        // Purchased tracks are never counted as basketed. Having the whole release in the basket
        // counts for every one of its tracks.
        final boolean basketed =
                selectable &&
                (model.isInBasket(track.getSdiId())
                        || model.isInBasket(release.getSdiId()));
        final boolean alreadyPurchased =
                selectable &&
                (model.isPurchased(track.getSdiId())
                        || model.isPurchased(release.getSdiId()));
        final boolean downloadQueued =
                track.isDownloadable()
                        && mDownloadQueue.contains(track.getTrackId());

        // if the track is already queued for download, we open the download list
        if (downloadQueued) {
            SDIDownloadTrackListActivity.start(getActivity());
        }

        // if the track has already been basketed, we remove it from the basket
        else if (!track.isPurchased()
                && basketed
                && !alreadyPurchased) {

            // remove the track from the basket
            model.removeFromBasket(track.getSdiId());

            // update the track download buttons to reflect the current basket state
            SDIApplication.getDataHub().notifyBasketChanged(
                    track.getSdiId(),
                    release.getSdiId(),
                    true);

            // display a message
            SDIUiTrackUtil.showMessage(getActivity(), mFragmentLayout, getString(R.string.popup_removed_track_from_basket));

        }

        // if the track is purchased, we queue it for download
        else if (track.isPurchased()) {

            // warn the user if the track cannot be downloaded right now
            boolean keshaEnabled = SDIApplication.getDeviceState().isNetworkAvailable();
            boolean onWifi = SDIApplication.getDeviceState().isOnWifi();
            boolean shouldAutoDownload = track.canDownload(
                    keshaEnabled,
                    onWifi,
                    mModel);
            // If the track cannot download now, a warning is shown, but the track is still queued
            // below.
            if (!shouldAutoDownload) {
                SDIDownloadUtil.showDownloadWarning(
                        getActivity(),
                        keshaEnabled,
                        onWifi,
                        mModel,
                        1);
            }

            button.setState(SDIDownloadButton$State.QUEUED);
            // The button is set to QUEUED straight away, without waiting for the queue to report
            // back.
            mDownloadQueue.add(track.getTrackId());
        }
    }

    // endregion

    // region - Release/Track Playing

    private static void playReleaseTracks(
            @NonNull Context context,
            @NonNull SDIApplicationModel model,
            @NonNull SDIPlayerServiceLauncher launcher,
            @NonNull List<SDIPurchasableTrack> tracks,
            @NonNull SDIPurchasableRelease release) {

        // pick the tracks to queue
        List queueableTracks = JSAArrayUtil.filterCollection(
                tracks,
                new SDIShopReleaseFragment$13());

        // if there are no queue-able tracks for this release, do nothing
        if (queueableTracks.size() == 0) {
            return;
        }

        // queue the tracks for this release
        launcher.queue(
                queueableTracks,
                new QueueParams(0, true, true));

        // set the release as the current release of the player
        final SDIPlayerModel reader = model.getPlayerModel();
        reader.new Writer().setCurrentRelease(release);
        SDIAnalyticsUtil.trackPlayRelease(release.getTitle(), release.getArtistName());
    }

    private static void playSingleTrack(
            @NonNull Context context,
            @NonNull SDIApplicationModel model,
            @NonNull SDIPlayerServiceLauncher launcher,
            @NonNull SDIPurchasableTrack track,
            @NonNull SDIPurchasableRelease release) {

        // A single track is played through the release path as a one-item list, so the current
        // release is still set.
        playReleaseTracks(
                context,
                model,
                launcher,
                JSAArrayUtil.toList(track),
                release);
    }

    // endregion

    private void onTrackBuyClicked(SDIPurchasableTrack track) {
        SDIAnalyticsUtil.trackBuyTrackClicked();
        // show the package selection
        setSelectedTrackId(track.getSdiId());
        setPendingTrack(track);
        setPurchaseType(SDIShopReleaseFragment$PurchaseType.TRACK);
        showPackageSelection();
    }

    /**
     * Loads the release information, plus its genres, reviews, recommended and
     * artist releases.
     */
    private void loadReleaseInfo(boolean force) {

        // if there are no tracks or the release is not set, only a forced load runs
        final boolean noTracks =
                this.tracks.size() == 0 || this.release == null;
        if (noTracks && !force) {
            return;
        }

        // Any running load is cancelled so that its result cannot overwrite the newer one.
        if (this.releaseInfoTask != null) {
            this.releaseInfoTask.cancel(true);
        }
        if (this.releaseInfoTask != null) {
            this.releaseInfoTask = null;
        }

        // build the release information arguments based on the current state
        // of the fragment.
        List<SDIPurchasableTrack> trackList =
                this.tracks.size() != 0
                        ? tracks
                        : null;
        SDIShopReleaseFragment$RetrieveReleaseInformationArgs releaseInfoArgs =
                new SDIShopReleaseFragment$RetrieveReleaseInformationArgs(null);
        SDIShopReleaseFragment$RetrieveReleaseInformationArgs.setReleaseSdiId(releaseInfoArgs, this.releaseSdiId);
        SDIShopReleaseFragment$RetrieveReleaseInformationArgs.setArtistSdiId(releaseInfoArgs, this.artistSdiId);
        SDIShopReleaseFragment$RetrieveReleaseInformationArgs.setRelease(releaseInfoArgs, this.release);
        SDIShopReleaseFragment$RetrieveReleaseInformationArgs.setTracks(releaseInfoArgs, trackList);
        this.releaseInfoTask = new SDIShopReleaseFragment$RetrieveReleaseInformationAsyncTask(this, null);
        SDIShopReleaseFragment$RetrieveReleaseInformationAsyncTask.setForce(this.releaseInfoTask, force);
        this.releaseInfoTask.execute(releaseInfoArgs);
        // Genres, reviews and related releases load in a second task that uses the same arguments.
        this.secondaryInfoTask = new SDIShopReleaseFragment$RetrieveReleaseSecondaryInformationAsyncTask(
                this,
                getActivity(),
                releaseInfoArgs);
        this.secondaryInfoTask.execute();
    }

    @Override public void clearSelectedTrack() {
        setSelectedTrackId(-1L);
    }

    public void addToBasket(long packageSdiId) {

        // add the release or the pending track to the basket
        final SDIBasketModel basketModel = SDIUiApplication
                .getUiInstance()
                .getBasketModel();
        // The basket is emptied first, so checkout only holds the item chosen here.
        basketModel.clear();
        // Any purchase type other than RELEASE is bought as the pending track, which
        // onTrackBuyClicked sets before this runs.
        if (this.purchaseType == SDIShopReleaseFragment$PurchaseType.RELEASE) {
            basketModel.addRelease(
                    getRelease(),
                    packageSdiId);
        } else {
            basketModel.addTrack(
                    getRelease(),
                    getPendingTrack(),
                    packageSdiId);
        }

        // let the ui shop helper continue the purchase
        SDIUiShopHelper.startCheckout(this);
    }

    // region - BroadcastReceiver Callback

    @Override public void onAction(String action, Intent extras) {

        if (action.equals("uk.co.braratra.android.library.shop.COMPLETED_BASKET_PURCHASE")) {
            // After a purchase, the release is reloaded so that the purchased state of the tracks
            // updates.
            loadReleaseInfo(false);
            refreshTrackListIfReady();
            refreshViews();
        }

        else if (action.equals(
                "network_state_changed")) {
            refreshTrackListIfReady();
        }

        else if (action.equals(
                "track_cache_state_updated")
                || action.equals(
                "release_cache_state_updated")) {
            final long releaseSdiId = extras.getLongExtra(
                    "broadcast_extra_release_id",
                    -1L);
            if (this.release != null
                    && releaseSdiId == this.release.getReleaseId()) {
                loadReleaseInfo(false);
            }
        }
    }

    // endregion

    // region - Properties

    public void setWishlisted(boolean wishlisted) {

        // set the states of the wishlist
        this.wishlisted = wishlisted;

        // if the release has been added to the wishlist we notify the user
        if (wishlisted) {
            SDIUiTrackUtil.showWishlistedMessage(getActivity(), mFragmentLayout);
        }
    }

    /**
     * Returns true if the whole release, or every one of the given tracks, is on the wishlist.
     */
    public boolean isReleaseWishlisted(SDIApplicationModel model, long releaseSdiId, List<SDIPurchasableTrack> trackList) {
        final List<SDIWishlistProduct> wishlistProducts = model.getWishlistModel().getProducts();
        // A wishlist that has not loaded yet reads as not wishlisted.
        if (wishlistProducts == null) {
            return false;
        }

        // the release itself is on the wishlist
        for (SDIWishlistProduct product : wishlistProducts) {
            // A product with track id -1 stands for the whole release.
            if (product.getReleaseSdiId() == releaseSdiId && -1L == product.getTrackSdiId()) {
                return true;
            }
        }

        // otherwise every track must be on the wishlist
        if (trackList == null || trackList.size() == 0) {
            // With no tracks to check, the release only counts as wishlisted through a
            // whole-release product.
            return false;
        }
        // Every track must have a matching product. One missing track makes the result false.
        for (SDIPurchasableTrack track : trackList) {
            boolean found = false;
            for (SDIWishlistProduct product : wishlistProducts) {
                if (product.getTrackSdiId() == track.getSdiId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public void setSelectedTrackId(long selectedTrackId) {
        this.selectedTrackId = selectedTrackId;
        if (this.trackAdapter != null) {
            this.trackAdapter.setSelectedTrackId(selectedTrackId);
        }
        refreshTrackListIfReady();
        refreshViews();
    }

    public void refreshViews() {
        if (!isAdded() || !viewsCreated) {
            return;
        }

        // the list only fills the screen once there is something to show
        final boolean loading =
                (this.state == SDIShopReleaseFragment$FragmentState.LOADING
                        || this.state == SDIShopReleaseFragment$FragmentState.INITIAL)
                && this.tracks.size() == 0;
        final boolean error = this.state == SDIShopReleaseFragment$FragmentState.ERROR;
        final boolean showPlayAll = shouldShowPlayAll();
        final ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
        // The list fills the screen only when there is content. While loading or in error it
        // wraps, which leaves room for the error layout.
        layoutParams.height = !loading && !error
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        updatePlayAllVisibility(showPlayAll);
        refreshTrackList();
        this.trackAdapter.notifyDataSetChanged();
        updateErrorLayout();
    }

    public SDIPurchasableRelease getRelease() {
        return this.release;
    }

    public SDIArtist getArtist() {
        return artist;
    }

    public List<SDIGenre> getGenres() {
        return genres;
    }

    public SDIGetReleaseReviewsJob.Review getReview() {
        return review;
    }

    public boolean isWishlisted() {
        return wishlisted;
    }

    public String getArtistName() {
        String artistName = this.release == null ? this.artistName : this.release.getArtistName();
        // An empty name on the release falls back to the one from the intent. getReleaseTitle and
        // getExplicit below follow the same rule.
        return TextUtils.isEmpty(artistName) ? this.artistName : artistName;
    }

    public String getReleaseTitle() {
        String releaseTitle = this.release == null ? this.releaseTitle : this.release.getTitle();
        return TextUtils.isEmpty(releaseTitle) ? this.releaseTitle : releaseTitle;
    }

    public Boolean getExplicit() {
        Boolean explicit = this.release == null ? this.explicit : this.release.getExplicit();
        return explicit == null ? this.explicit : explicit;
    }

    public void notifyListener() {
        this.listener.onNotification();
    }

    public void buyRelease() {
        SDIAnalyticsUtil.trackBuyReleaseClicked();
        setPurchaseType(SDIShopReleaseFragment$PurchaseType.RELEASE);
        showPackageSelection();
    }

    public void showPackageSelection() {

        // with a single package we add it straight to the basket
        if (getPackages().size() == 1) {
            addToBasket(getPackages().get(0).getId());
            return;
        }

        // otherwise let the user pick a package
        final SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.newInstance();
        fragment.setListener(this);
        fragment.show(getFragmentManager(), "package_selection_dialog_tag");
    }

    // endregion

    // region - Overrides

    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // if the selection counts 0, we do not handle the even
        if (getSelectedCount() == 0) {
            return false;
        }

        // handle the wishlist button click
        if (item.getItemId() == R.id.action_wishlist) {
            final SparseBooleanArray selectedPositions = this.getSelectedPositions();
            this.addTracksToWishlist(selectedPositions);
            mode.c();
            return true;
        }

        // if it's something other than wishlist, we hand it to super
        return super.onActionItemClicked(mode, item);
    }

    @Override public boolean onItemClick(final View view, int clickedPosition) {

        // if the action mode handled the click, we stop here
        if (super.onItemClick(view, clickedPosition)) {
            return false;
        }

        // get the current item and cast it to the right type
        final SDIPurchasableTrack track = (SDIPurchasableTrack)this.trackAdapter.getItem(clickedPosition);
        if (track == null) {
            return false;
        } else if (this.isActionModeActive() && !track.isSelectable()) {
            SDIUiTrackUtil.showNotSelectableMessage(getActivity(), mFragmentLayout);
            return false;
        }
        // if the track is a heading, skip the view
        else if (track instanceof SDIShopReleaseTrackListAdapter$HeadingTrack) {
            return true;
        }

        // let the click helper handle the track
        SDIShopReleaseTrackListAdapterUtil$OnClickListener.onTrackClicked(this, release, track, tracks, mFragmentLayout);
        return true;
    }

    @Override public boolean onItemLongClick(View view, int clickedPosition) {

        if (super.onItemLongClick(view, clickedPosition)) {
            return true;
        }

        SDIPurchasableTrack track = (SDIPurchasableTrack)this.trackAdapter.getItem(clickedPosition);
        if (track == null) {
            return false;
        } else if (!track.isSelectable())  {
            SDIUiTrackUtil.showNotSelectableMessage(getActivity(), mFragmentLayout);
            return false;
        }

        return true;
    }

    protected boolean isSelectable(int position) {
        SDIPurchasableTrack track = (SDIPurchasableTrack)this.trackAdapter.getItem(position);
        if (track == null) {
            return false;
        } else {
            return track.isSelectable();
        }
    }

    protected boolean isEmptyPosition(int selectedPosition) {
        return selectedPosition == 0
                && selectedPosition > tracks.size();
    }

    // endregion

    // region - Action mode callback

    protected int[] getMenuResIds() {
        return new int[] { R.menu.release_actionmode };
    }

    protected RecyclerView.Adapter getAdapter() {
        return trackAdapter;
    }

    protected CharSequence getSubtitle() {
        return String.valueOf(getSelectedCount());
    }

    // endregion

    // region - SDIShopPackageSelectionDialogFragment.FragmentListener

    @Override public List<? extends SDIPackage> getPackages() {

        // check if we will display packages for the release, or track
        if (this.purchaseType == SDIShopReleaseFragment$PurchaseType.RELEASE) {
            return SDIPackageUtil.getPackages(getRelease(), mRuntimeConfig);
        } else {
            return SDIPackageUtil.getPackages(getPendingTrack(), mRuntimeConfig);
        }
    }

    public SDIPurchasableTrack getPendingTrack() {
        return this.pendingTrack;
    }

    // endregion

    // region - SDIShopReleaseTrackListAdapter.AdapterListener

    public void openDownloadTrackList() {
        SDIDownloadTrackListActivity.start(getActivity());
    }

    public void showTrackMessage() {
        SDIUiTrackUtil.showMessage(getActivity(), mFragmentLayout, getString(R.string.popup_track_download_hint));
    }

    // endregion

    // region - Fragment Lifecycle

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // log the call when enabled
        if (SDIApplication.isAppReady()) {
            JSALogUtil.logCall();
        }

        // keep this fragment across configuration changes
        this.setRetainInstance(true);

        // create the grid layout manager
        this.layoutManager = new GridLayoutManager(getActivity(), 3);
        this.spanSizeLookup = new SDIShopReleaseFragment$2(this);
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        mRecyclerView.setLayoutManager(layoutManager);

        // stop the parents from intercepting touch events
        mRecyclerView.requestDisallowInterceptTouchEvent(true);
        mRecyclerView.a(new SDIShopReleaseFragment$3(this));

        // create the adapters
        this.mergeAdapter = new JSAMergeRecyclerAdapter<>(getActivity());
        this.setupTrackAdapter();

        // get the initial contents of the recycler adapter
        final Intent intent = getActivity().getIntent();
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            // The fragment cannot work without launch extras, so it fails at once rather than
            // loading an empty release.
            throw new IllegalStateException("Cannot start shop release view without releaseSdiId");
        }

        // read the release details from the shop item, or else from the extras
        SDIShopItem item = (SDIShopItem)intent.getSerializableExtra("extra_shop_item");
        // Without a shop item, the ids come from the plain extras. A missing release id then reads
        // as 0.
        this.releaseSdiId = item != null ? item.getReleaseSdiId() : extras.getLong("RELEASE_SDIID");
        this.artistSdiId = item != null ? item.getArtistSdiId() : extras.getLong("RELEASE_ARTIST_SDIID");
        // Unlike artistSdiId above, this defaults to -1 rather than 0 when the extra is missing.
        // This lets getArtistSdiId tell a missing id apart.
        this.fallbackArtistSdiId = item != null ? item.getArtistSdiId() : extras.getLong("RELEASE_ARTIST_SDIID", -1L);
        this.trackSdiId = item != null ? item.getTrackSdiId() : extras.getLong("EXTRA_TRACK_SDIID", -1L);
        this.releaseTitle = item != null ? item.getReleaseTitle() : extras.getString("RELEASE_TITLE");
        this.releaseVersion = item != null ? item.getReleaseVersion() : extras.getString("RELEASE_VERSION");
        this.releaseCoverUrl = item != null ? item.getCoverUrl() : extras.getString("RELEASE_COVER_URL");
        this.explicit = item != null ? item.getExplicit() : (Boolean)extras.getSerializable("RELEASE_EXPLICIT");
        this.artistName = item != null ? item.getArtistName() : extras.getString("RELEASE_ARTIST_NAME");
        this.startPlayingOnLoad = extras.getBoolean("EXTRA_START_PLAYING_ON_LOAD", false);
        this.refreshCover();

        // show the recommendations header
        this.listener.getHeaderHelper().bind(
                null,
                "You might also like",
                new SDIShopReleaseFragment$4(this));

        // listen for the broadcasts that affect this release
        this.broadcastHandler = new JSABroadcastHandler(
                getActivity(),
                this);
        this.broadcastHandler.addAction("uk.co.braratra.android.library.shop.COMPLETED_BASKET_PURCHASE");
        this.broadcastHandler.addAction("track_cache_state_updated");
        this.broadcastHandler.addAction("release_cache_state_updated");
        this.broadcastHandler.addAction("network_state_changed");
        this.broadcastHandler.addAction("locker_update");
        this.setHasOptionsMenu(true);

        // load the release information the first time
        if (this.state == SDIShopReleaseFragment$FragmentState.INITIAL) {
            this.loadReleaseInfo(true);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // try to retrieve data from a buy activity
        final boolean handledEvent = SDIUiShopHelper.handleActivityResult(requestCode, resultCode, data, this);

        // get the selected release + track sdi id's if neccessary
        long selectedReleaseSdiId = data != null && handledEvent ? data.getLongExtra("EXTRA_RELEASE_SDIID", -1L) : -1L;
        long selectedTrackSdiId = data != null && handledEvent ? data.getLongExtra("EXTRA_TRACK_SDIID", -1L) : -1L;

        // if the selected track sdi id is -1, we take the value of the release
        selectedTrackSdiId = selectedTrackSdiId == -1L ? selectedReleaseSdiId : selectedTrackSdiId;

        // update the selection, without a result it is cleared
        setSelectedTrackId(selectedTrackSdiId);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the fragment listener, or this cast throws.
        this.listener = (SDIShopReleaseFragment$FragmentListener)this.getActivity();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // create the view and inject its sub views
        final View view = inflater.inflate(
                R.layout.fragment_single_release,
                container,
                false);
        ButterKnife.inject(this, view);
        // Many refresh methods check this flag, so updates that arrive before the views exist are
        // ignored.
        this.viewsCreated = true;
        return view;
    }

    @Override public void onDestroyView() {

        // cancel the async task
        if (this.releaseInfoTask != null) {
            this.releaseInfoTask.cancel(true);
        }

        // remove the runnable from the queue
        final Handler handler = new Handler();
        if (this.selectionRunnable != null) {
            handler.removeCallbacks(this.selectionRunnable);
        }

        super.onDestroyView();
    }

    @Override public void onEvent(JSAPropertyChangeEvent event) {

        // the wishlist model tells whether the wishlist is still updating
        final SDIWishlistModel wishlistModel = mModel.getWishlistModel();
        if (event.getPropertyName().equals("current_track_item")) {
            refreshTrackListIfReady();
            refreshViews();
        }

        // the play queue size changed
        else if (event.getPropertyName().equals("current_play_queue_count")) {
            refreshViews();
        }

        // the player state changed
        else if (event.getPropertyName().equals("player_state")) {
            refreshTrackListIfReady();
            refreshViews();
        }

        // the download queue or the purchased items changed
        else if (event.getPropertyName().equals("download_queue_tracks") ||
                event.getPropertyName().equals("session_purchased_download_sdi_ids") ||
                event.getPropertyName().equals("session_purchased_sdi_ids")) {
            refreshTrackListIfReady();
            invalidateOptionsMenu();
            refreshViews();

            // when purchased downloads change, we reload the release information
            if (event.getPropertyName().equals("session_purchased_download_sdi_ids")) {
                this.loadReleaseInfo(false);
            }
        }

        // the storage folder state changed
        else if (event.getPropertyName().equals("storage_folder_state")) {
            refreshTrackListIfReady();
            invalidateOptionsMenu();
        }

        // the downloadable releases changed
        else if (event.getPropertyName().equals(
                "entire_downloadable_releases")) {
            refreshViews();
        }

        // once the wishlist has finished updating, refresh the wishlist state
        else if (event.getPropertyName().equals("updating")
                && !wishlistModel.isUpdating()) {
            refreshWishlistState();
        }
    }

    @Override public void onResume() {
        super.onResume();
        this.attachAdapters();
        this.trackAdapter.c(0);
    }

    @Override public void onStart() {
        super.onStart();

        // register for broadcasts and events
        this.broadcastHandler.register();
        this.mEventBus.a(this);
        this.mModel.addListener(this);

        // track the screen view
        SDIApplication.getAnalyticsTracker().trackScreen("Shop release details");

        // check if the current release is in the wishlist
        this.refreshWishlistState();

        // load the release information and refresh the views
        this.loadReleaseInfo(false);
        this.refreshViews();
    }

    @Override public void onStop() {
        super.onStop();

        this.broadcastHandler.unregister();
        this.mEventBus.b(this);
        this.mModel.removeListener(this);
    }

    // endregion

    // region - EventBus Callback

    // kept so that ProGuard does not remove this method
    @JSAKeep
    public void onEventMainThread(SDIConstants.ItemsPurchasedBusEvent event) {
        SDIDialogUtil.showInfoDialog(getActivity());
        refreshTrackListIfReady();
    }

    // endregion
}

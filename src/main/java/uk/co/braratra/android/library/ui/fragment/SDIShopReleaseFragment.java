package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.config.SDIRuntimeConfig.SpanConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetRecommendedReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseDetailsJob;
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
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIReleasesSectionAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIShopReleaseTrackListAdapterUtil;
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
        SDIShopPackageSelectionDialogFragment.FragmentListener,
        SDIRecyclerItemClickListener.OnItemClickListener,
        SDIShopReleaseTrackListAdapter.AdapterListener {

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
    private FragmentListener listener;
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
    private PurchaseType purchaseType;
    /**
     * The track being bought when the purchase type is a track purchase.
     */
    private SDIPurchasableTrack pendingTrack;
    private SDIPurchasableRelease release;
    private SDIArtist artist;
    private SDIShopItem shopItem;
    private GridLayoutManager layoutManager;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private JSAInsetDecoration insetDecoration;
    private FragmentState state = FragmentState.INITIAL;
    private long selectedTrackId = -1L;
    private RetrieveReleaseInformationAsyncTask releaseInfoTask;
    private RetrieveReleaseSecondaryInformationAsyncTask secondaryInfoTask;
    private UpdateListSelectionRunnable selectionRunnable;
    private static final JSAArrayUtil.MapFunction<SDIPurchasableTrack, Long> trackIdMapper =
            new JSAArrayUtil.MapFunction<SDIPurchasableTrack, Long>() {

        @Override public Long apply(SDIPurchasableTrack sdiiPurchasableTrack) {
            return sdiiPurchasableTrack.getSdiId();
        }
    };
    private JSACustomArrayRecyclerAdapter.OnListItemClickListener clickListener;

    public SDIShopReleaseFragment() {
        this.clickListener = new JSACustomArrayRecyclerAdapter.OnListItemClickListener() {

            @Override public void onItemClick(View view, int index) {
                openReleaseAt(index);
            }
        };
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
        if (insetDecoration != null) {
            mRecyclerView.removeItemDecoration(insetDecoration);
        }
        insetDecoration = new JSAInsetDecoration(new JSAInsetDecoration.DecoratorDelegate() {

            @Override public boolean shouldInset(int position) {
                return isCardPosition(position);
            }
        });
        mRecyclerView.addItemDecoration(insetDecoration);
    }

    private void setupTrackAdapter() {

        if (!isAdded()) { return; }

        // setup the track adapter
        this.trackAdapter = new SDIShopReleaseTrackListAdapter(this, tracks, release);
        this.trackAdapter.setSelectedTrackId(selectedTrackId);

        // setup the recycler adapter
        mRecyclerView.setAdapter(mergeAdapter);

        // listen for item clicks on the track list
        this.trackAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTrackBuyClicked((SDIPurchasableTrack) trackAdapter.getItem(position));
            }
        });

        // set the callback for when the download button is clicked
        this.trackAdapter.setOnDownloadButtonAdapterClickListener(
                new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDIShopReleaseTrackListAdapter>() {

            @Override public void onClick(
                    SDIShopReleaseTrackListAdapter adapter,
                    int position,
                    SDIDownloadButton downloadButton) {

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
                new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        openRecommendedList();
                    }
                });
        this.recommendedCardAdapter = new SDIShopReleaseCardAdapter<>(
                getActivity(),
                recommendedReleases,
                new SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>() {

                    @Override public void onRowClick(SDIShopRelease item, RecyclerView.ViewHolder holder) {
                        openRelease(item);
                    }
                },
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
                new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        openArtistDetails();
                    }
                });
        this.artistCardAdapter = new SDIShopReleaseCardAdapter<SDIShopRelease>(
                getActivity(),
                artistReleases,
                new SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>() {

                    @Override public void onRowClick(SDIShopRelease item, RecyclerView.ViewHolder holder) {
                        openRelease(item);
                    }
                },
                SDIRuntimeConfig.SpanConfig.RELEASE_CARDS);

        // set the listener for clicking on a release
        this.artistCardAdapter.setOnListItemClickListener(clickListener);
        this.artistCardAdapter.setSelectedSdiId(selectedTrackId);
    }

    private void updateErrorLayout() {

        // anything that is not in an error state can be hidden
        boolean show = this.state == FragmentState.ERROR;
        mErrorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) { return; }
        final TextView errorTextView = (TextView)mErrorLayout.findViewById(R.id.error_text);
        final int messageResId =
                this.errorMessageResId > 0 ? this.errorMessageResId : R.string.fatal_no_network;
        errorTextView.setText(messageResId);
        errorTextView.setVisibility(View.VISIBLE);
        final Button errorButton = (Button)mErrorLayout.findViewById(R.id.error_retry_button);
        // The retry button only shows for the no-network message. Other errors offer no retry.
        errorButton.setVisibility(messageResId == R.string.fatal_no_network ? View.VISIBLE : View.GONE);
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
                        new JSAArrayUtil.FindFunction<SDIPurchasableTrack>() {

            @Override public boolean matches(SDIPurchasableTrack sdiPurchasableTrack) {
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
        int position = trackSdiId == -1L ? -1 : JSAArrayUtil.indexOfMatch(tracks, new JSAArrayUtil.IndexOfFunction<SDIPurchasableTrack>() {
            @Override public boolean matches(SDIPurchasableTrack sdiiPurchasableTrack) {
                return sdiiPurchasableTrack.getSdiId() == trackSdiId;
            }
        });
        this.trackAdapter.setHighlightedPosition(position);

        // post the new position for selection, replacing any pending one
        final Handler handler = new Handler();
        if (selectionRunnable != null) {
            handler.removeCallbacks(selectionRunnable);
        }
        selectionRunnable = new UpdateListSelectionRunnable(this, position, null);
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
    private static Bundle[] createJobBundles(RetrieveReleaseInformationArgs args) {

        // The bundles must stay in the same order as the jobs from createLoadJobs, which pair them
        // by index. The last job takes the artist id, not the release id.
        return new Bundle[] {
                SDIGetReleaseGenresJob.createArgs(RetrieveReleaseInformationArgs.getReleaseSdiId(args)),
                SDIGetReleaseReviewsJob.createArgs(RetrieveReleaseInformationArgs.getReleaseSdiId(args)),
                SDIGetRecommendedReleasesJob.createArgs(RetrieveReleaseInformationArgs.getReleaseSdiId(args)),
                SDIGetArtistReleasesJob.createArgs(RetrieveReleaseInformationArgs.getArtistSdiId(args)),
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
            mRuntimeConfig.requestLogin(
                    getActivity(),
                    SDIAddOrRemoveProductsWishlistJob.createArgs(
                            wishlistProducts));
        }
    }

    // endregion

    // region - Track/Release buying

    private void setPurchaseType(PurchaseType purchaseType) {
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
                        && mDownloadQueue.isQueued(track.getTrackId());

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

            button.setState(SDIDownloadButton.State.QUEUED);
            // The button is set to QUEUED straight away, without waiting for the queue to report
            // back.
            mDownloadQueue.enqueueTrack(track.getTrackId());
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
                new JSAArrayUtil.FilterFunction<SDIPurchasableTrack>() {

                    @Override public boolean test(SDIPurchasableTrack track) {
                        return track instanceof SDIPlayableItem;
                    }
                });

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
                JSAArrayUtil.toList(new SDIPurchasableTrack[] {track}),
                release);
    }

    // endregion

    private void onTrackBuyClicked(SDIPurchasableTrack track) {
        SDIAnalyticsUtil.trackBuyTrackClicked();
        // show the package selection
        setSelectedTrackId(track.getSdiId());
        setPendingTrack(track);
        setPurchaseType(PurchaseType.TRACK);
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
        RetrieveReleaseInformationArgs releaseInfoArgs =
                new RetrieveReleaseInformationArgs(null);
        RetrieveReleaseInformationArgs.setReleaseSdiId(releaseInfoArgs, this.releaseSdiId);
        RetrieveReleaseInformationArgs.setArtistSdiId(releaseInfoArgs, this.artistSdiId);
        RetrieveReleaseInformationArgs.setRelease(releaseInfoArgs, this.release);
        RetrieveReleaseInformationArgs.setTracks(releaseInfoArgs, trackList);
        this.releaseInfoTask = new RetrieveReleaseInformationAsyncTask(this, null);
        RetrieveReleaseInformationAsyncTask.setForce(this.releaseInfoTask, force);
        this.releaseInfoTask.execute(releaseInfoArgs);
        // Genres, reviews and related releases load in a second task that uses the same arguments.
        this.secondaryInfoTask = new RetrieveReleaseSecondaryInformationAsyncTask(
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
        if (this.purchaseType == PurchaseType.RELEASE) {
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
        SDIUiShopHelper.startPurchaseActivity(this);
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
                (this.state == FragmentState.LOADING
                        || this.state == FragmentState.INITIAL)
                && this.tracks.size() == 0;
        final boolean error = this.state == FragmentState.ERROR;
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
        setPurchaseType(PurchaseType.RELEASE);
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
            mode.finish();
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
        else if (track instanceof SDIShopReleaseTrackListAdapter.HeadingTrack) {
            return true;
        }

        // let the click helper handle the track
        SDIShopReleaseTrackListAdapterUtil.OnClickListener.onTrackClicked(this, release, track, tracks, mFragmentLayout);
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
        if (this.purchaseType == PurchaseType.RELEASE) {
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
        this.spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

            @Override public int getSpanSize(int position) {
                return isCardPosition(position) ? 1 : layoutManager.getSpanCount();
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        mRecyclerView.setLayoutManager(layoutManager);

        // stop the parents from intercepting touch events
        mRecyclerView.requestDisallowInterceptTouchEvent(true);
        mRecyclerView.addOnItemTouchListener(new TrackRowTouchListener(this));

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
        this.shopItem = item;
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
                new View.OnClickListener() {

                @Override public void onClick(View v) {
                    openRecommendedList();
                }
            });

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
        if (this.state == FragmentState.INITIAL) {
            this.loadReleaseInfo(true);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // try to retrieve data from a buy activity
        final boolean handledEvent = SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this);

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
        this.listener = (FragmentListener)this.getActivity();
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
        this.trackAdapter.notifyItemChanged(0);
    }

    @Override public void onStart() {
        super.onStart();

        // register for broadcasts and events
        this.broadcastHandler.register();
        this.mEventBus.register(this);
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
        this.mEventBus.unregister(this);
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

    // region - Parts of the screen

    /**
     * The track list's row (its index in the track list) at a position of the whole list, or -1
     * when the position shows no track (the header, the footer, the other releases).
     */
    private int getTrackPosition(int position) {
        if (mergeAdapter == null || position < 0 || position >= mergeAdapter.getItemCount()) {
            return -1;
        }
        final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mergeAdapter.getLocalAdapter(position);
        if (localAdapter == null || localAdapter.adapter != trackAdapter) {
            return -1;
        }
        final int trackPosition = localAdapter.localPosition - 1;
        return trackPosition >= 0 && trackPosition < tracks.size() ? trackPosition : -1;
    }

    /**
     * A release card (of the artist's or the recommended releases) is at the position.
     */
    private boolean isCardPosition(int position) {
        if (mergeAdapter == null || position < 0 || position >= mergeAdapter.getItemCount()) {
            return false;
        }
        final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mergeAdapter.getLocalAdapter(position);
        return localAdapter != null && localAdapter.adapter instanceof SDIShopReleaseCardAdapter;
    }

    /**
     * Opens the release of the card at the position of the whole list.
     */
    private void openReleaseAt(int position) {
        if (!isCardPosition(position)) {
            return;
        }
        final JSAMergeRecyclerAdapter.LocalAdapter localAdapter = mergeAdapter.getLocalAdapter(position);
        openRelease((SDIShopRelease) ((SDIShopReleaseCardAdapter) localAdapter.adapter).getItem(localAdapter.localPosition));
    }

    private void openRelease(SDIShopRelease release) {
        if (release == null || !isAdded()) {
            return;
        }
        SDIShopReleaseActivity.start(getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
    }

    /**
     * The line under the title: the artist's name.
     */
    public String getReleaseDescription() {
        return getArtistName();
    }

    /**
     * The shop item the screen was opened with, or null.
     */
    public SDIShopItem getShopSource() {
        return shopItem;
    }

    /**
     * The release came into the user's library: its rows are shown again.
     */
    public void refreshLibrary() {
        refreshTrackListIfReady();
        refreshViews();
    }

    /**
     * The release's buy or download state changed: the header is shown again.
     */
    public void updateBuyState() {
        if (isAdded() && trackAdapter != null) {
            trackAdapter.notifyItemChanged(0);
        }
        invalidateOptionsMenu();
    }

    // region - SDIRecyclerItemClickListener.OnItemClickListener: taps on track rows, by their index in the track list

    @Override public void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position) {
        onItemClick(view, position);
    }

    @Override public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, int position) {
        return onItemLongClick(view, position);
    }

    // endregion

    @Override public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
        fragment.dismiss();
        addToBasket(item.getPackageId());
    }

    @Override public void onPackageSelectionDismissed() {
        clearSelectedTrack();
    }

    // endregion

    // region - Nested types

    /**
     * The activity that shows the fragment.
     */
    public interface FragmentListener {

        /**
         * @return the helper of the header the activity shows above the release
         */
        HeaderHelper getHeaderHelper();

        /**
         * Told when the release screen has something to tell its activity.
         */
        void onNotification();
    }

    /**
     * Binds the activity's header: an image (or none), a title, and what a click on it does.
     */
    public interface HeaderHelper {

        void bind(@Nullable String imageUrl, String title, View.OnClickListener onClickListener);
    }

    /**
     * Where the loading of the release stands.
     */
    enum FragmentState {
        INITIAL,
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * What the package selection buys: the whole release or the pending track.
     */
    enum PurchaseType {
        RELEASE,
        TRACK
    }

    /**
     * What a load of the release starts from: the ids, and the release and tracks already shown.
     */
    static class RetrieveReleaseInformationArgs {

        private long releaseSdiId = -1L;
        private long artistSdiId = -1L;
        private SDIPurchasableRelease release;
        private List<SDIPurchasableTrack> tracks;

        RetrieveReleaseInformationArgs(Object unused) {
        }

        static long getReleaseSdiId(RetrieveReleaseInformationArgs args) {
            return args.releaseSdiId;
        }

        static void setReleaseSdiId(RetrieveReleaseInformationArgs args, long releaseSdiId) {
            args.releaseSdiId = releaseSdiId;
        }

        /**
         * The artist's id: the release's once it is known, else the one the screen was opened with.
         */
        static long getArtistSdiId(RetrieveReleaseInformationArgs args) {
            if (args.release != null && args.release.getArtistSdiId() > 0) {
                return args.release.getArtistSdiId();
            }
            return args.artistSdiId;
        }

        static void setArtistSdiId(RetrieveReleaseInformationArgs args, long artistSdiId) {
            args.artistSdiId = artistSdiId;
        }

        static void setRelease(RetrieveReleaseInformationArgs args, SDIPurchasableRelease release) {
            args.release = release;
        }

        static void setTracks(RetrieveReleaseInformationArgs args, List<SDIPurchasableTrack> tracks) {
            args.tracks = tracks;
        }
    }

    /**
     * Fetches the release and its tracks from the store (again when forced, or when none are
     * shown yet), then shows them; a store that can't answer shows the error layout.
     */
    static class RetrieveReleaseInformationAsyncTask extends AsyncTask<RetrieveReleaseInformationArgs, Void, SDIGetReleaseDetailsJob.Result> {

        private final SDIShopReleaseFragment fragment;
        private final Context appContext;
        private boolean force;

        RetrieveReleaseInformationAsyncTask(SDIShopReleaseFragment fragment, Object unused) {
            this.fragment = fragment;
            this.appContext = fragment.getActivity().getApplicationContext();
        }

        static void setForce(RetrieveReleaseInformationAsyncTask task, boolean force) {
            task.force = force;
        }

        @Override protected void onPreExecute() {
            fragment.state = FragmentState.LOADING;
            fragment.refreshViews();
        }

        @Override protected SDIGetReleaseDetailsJob.Result doInBackground(RetrieveReleaseInformationArgs... args) {
            final RetrieveReleaseInformationArgs releaseArgs = args[0];
            if (!force && releaseArgs.release != null && releaseArgs.tracks != null) {
                return new SDIGetReleaseDetailsJob.Result(releaseArgs.release, releaseArgs.tracks);
            }
            final SDIGetReleaseDetailsJob.Result result = JSABackgroundJob.Helper.runJob(new SDIGetReleaseDetailsJob(), appContext,
                    SDIGetReleaseDetailsJob.createArgs(releaseArgs.releaseSdiId), null, null);
            // the secondary task, run after this one, takes the artist from the release once it is known
            releaseArgs.release = result != null && result.release != null ? result.release : releaseArgs.release;
            return result;
        }

        @Override protected void onPostExecute(SDIGetReleaseDetailsJob.Result result) {
            if (!fragment.isAdded()) {
                return;
            }
            if (result == null || result.release == null) {
                fragment.state = FragmentState.ERROR;
                fragment.refreshViews();
                return;
            }
            fragment.release = result.release;
            if (fragment.tracks != result.tracks) {
                fragment.tracks.clear();
                fragment.tracks.addAll(result.tracks);
            }
            fragment.state = FragmentState.LOADED;
            fragment.trackAdapter.setRelease(result.release);
            fragment.refreshWishlistState();
            fragment.refreshCover();
            fragment.updateTrackSelection();
            fragment.invalidateOptionsMenu();
            fragment.refreshViews();
            if (fragment.startPlayingOnLoad) {
                fragment.startPlayingOnLoad = false;
                playReleaseTracks(fragment.getActivity(), fragment.mModel, fragment.mPlayerServiceLauncher, fragment.tracks, fragment.release);
            }
        }
    }

    /**
     * Fetches what the store shows around the release (its genres, its review, the releases
     * recommended with it and the artist's other releases), running the jobs of
     * {@link #createLoadJobs()} with the bundles of {@link #createJobBundles}, then shows them.
     */
    static class RetrieveReleaseSecondaryInformationAsyncTask extends AsyncTask<Void, Void, Object[]> {

        private final SDIShopReleaseFragment fragment;
        private final Context appContext;
        private final RetrieveReleaseInformationArgs args;

        RetrieveReleaseSecondaryInformationAsyncTask(SDIShopReleaseFragment fragment, Activity activity, RetrieveReleaseInformationArgs args) {
            this.fragment = fragment;
            this.appContext = activity.getApplicationContext();
            this.args = args;
        }

        @Override protected Object[] doInBackground(Void... params) {
            final JSABackgroundJob<?>[] jobs = createLoadJobs();
            final Bundle[] bundles = createJobBundles(args);
            final Object[] results = new Object[jobs.length];
            for (int i = 0; i < jobs.length && !isCancelled(); i++) {
                results[i] = JSABackgroundJob.Helper.runJob(jobs[i], appContext, bundles[i], null, null);
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override protected void onPostExecute(Object[] results) {
            if (!fragment.isAdded()) {
                return;
            }
            fragment.genres = (List<SDIGenre>) results[0];
            fragment.review = (SDIGetReleaseReviewsJob.Review) results[1];

            final List<? extends SDIShopRelease> recommended = (List<? extends SDIShopRelease>) results[2];
            fragment.recommendedReleases.clear();
            if (recommended != null) {
                fragment.recommendedReleases.addAll(recommended);
            }
            final SDIGetArtistReleasesJob.Result artistResult = (SDIGetArtistReleasesJob.Result) results[3];
            fragment.artistReleases.clear();
            if (artistResult != null && artistResult.result != null) {
                for (SDINewRelease artistRelease : artistResult.result) {
                    if (artistRelease.getReleaseId() != args.releaseSdiId) {
                        fragment.artistReleases.add(artistRelease);
                    }
                }
            }

            if (fragment.recommendedSectionAdapter == null && !fragment.recommendedReleases.isEmpty()) {
                fragment.createRecommendedAdapters();
            }
            if (fragment.artistSectionAdapter == null && !fragment.artistReleases.isEmpty()) {
                fragment.createArtistAdapters();
            }
            fragment.attachAdapters();
            fragment.mergeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells the fragment of taps and long presses on the track rows (not on the buttons of a
     * row), with the row's index in the track list.
     */
    static class TrackRowTouchListener extends RecyclerView.SimpleOnItemTouchListener {

        private final SDIShopReleaseFragment fragment;
        private final GestureDetector gestureDetector;
        private RecyclerView recyclerView;

        TrackRowTouchListener(SDIShopReleaseFragment fragment) {
            this.fragment = fragment;
            this.gestureDetector = new GestureDetector(fragment.getActivity(), new GestureDetector.SimpleOnGestureListener() {

                @Override public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override public void onLongPress(MotionEvent e) {
                    final View row = findRow(e);
                    final int trackPosition = row != null ? TrackRowTouchListener.this.fragment.getTrackPosition(recyclerView.getChildAdapterPosition(row)) : -1;
                    if (trackPosition >= 0) {
                        TrackRowTouchListener.this.fragment.onItemLongClick(TrackRowTouchListener.this.fragment.trackAdapter, row, trackPosition);
                    }
                }
            });
        }

        private View findRow(MotionEvent e) {
            return recyclerView != null ? recyclerView.findChildViewUnder(e.getX(), e.getY()) : null;
        }

        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            recyclerView = view;
            final View row = findRow(e);
            if (row == null || !gestureDetector.onTouchEvent(e) || isOnClickableView(row, e.getX() - row.getLeft(), e.getY() - row.getTop())) {
                return false;
            }
            final int trackPosition = fragment.getTrackPosition(view.getChildAdapterPosition(row));
            if (trackPosition < 0) {
                return false;
            }
            fragment.onItemClick(fragment.trackAdapter, row, trackPosition);
            return true;
        }

        /** A clickable view inside the row (a button of it) is at the point, in the row's coordinates. */
        private static boolean isOnClickableView(View row, float x, float y) {
            if (!(row instanceof ViewGroup)) {
                return false;
            }
            final ViewGroup group = (ViewGroup) row;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()
                        && (child.isClickable() || isOnClickableView(child, x - child.getLeft(), y - child.getTop()))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shows the track row at the position (its index in the track list), -1 for none.
     */
    static class UpdateListSelectionRunnable implements Runnable {

        private final SDIShopReleaseFragment fragment;
        private final int position;

        UpdateListSelectionRunnable(SDIShopReleaseFragment fragment, int position, Object unused) {
            this.fragment = fragment;
            this.position = position;
        }

        @Override public void run() {
            if (position < 0 || !fragment.isAdded() || fragment.layoutManager == null) {
                return;
            }
            // the header is the list's first row
            fragment.layoutManager.scrollToPositionWithOffset(position + 1, 0);
        }
    }

    // endregion
}

/*
 * Shows one release as a RecyclerView list: a header row (title, description, date, formats, wish
 * list, buy or download buttons, review), the release's items with disc headings mixed in as
 * HeadingTrack entries, and a footer row (label and genres). getItemViewType gives each adapter
 * position a view type, createHolder inflates the matching holder, and bindItemToHolder sends each
 * holder to its bind method, moving track positions down by one to make room for the header. The
 * bind methods read state kept on the adapter: the release, the buy-controls flag, the selected
 * and highlighted rows, the review state, and the injected application model, download queue and
 * downloader. Clicks go back to the owning fragment or to listeners set by the screen, and the
 * header buttons buy or download the whole release.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.text.style.JSATypefaceTextAppearanceSpan;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.widget.JSAFontTextView;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import org.jetbrains.annotations.Contract;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDateUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.SDIViewUtil;
import uk.co.braratra.android.library.util.ToolbarTintManager;

/**
 * Adapter over the tracks list. RecyclerView positions run one higher than item indexes because
 * the header takes position 0.
 */
public class SDIShopReleaseTrackListAdapter extends JSACustomArrayRecyclerAdapter {

  /**
   * The owning screen. It supplies the activity, title, description, review, genres, explicit flag
   * and wish list state, and it receives the buy and refresh calls.
   */
  private SDIShopReleaseFragment fragment;
  /**
   * The list passed to the superclass as its items. It is also read directly to place the footer
   * and in the loops over the release's track ids.
   */
  private final List<SDIPurchasableTrack> tracks;
  /**
   * Stays null until the screen sets it, and row download clicks are ignored until then.
   */
  private OnDownloadButtonAdapterClickListener<? super SDIShopReleaseTrackListAdapter> downloadButtonClickListener;
  /**
   * Compared with each item's getId in bindRow to decide which row shows the buy progress bar. It
   * is zero until setSelectedTrackId is called.
   */
  private long            selectedTrackId;
  /**
   * Computed in setRelease. When true, bindRow hides each track's buy and download area and
   * returns before the download button is bound.
   */
  private boolean         buyControlsHidden;
  /**
   * May be null. Most header and footer binders return early in that case, and track rows fall
   * back to a release id of -1L.
   */
  private SDIPurchasableRelease release;
  /**
   * Kept on the adapter rather than on the holder, so the collapsed or expanded choice survives
   * rebinding and recycling. Only toggleReview changes it.
   */
  private ReviewState reviewState = ReviewState.COLLAPSED;
  /**
   * Holds the most recent spacer view built by createHolder. Each new spacer replaces the previous
   * reference.
   */
  private View            footerSpacer;
  /**
   * Loaded once in the constructor, with its bounds set to its intrinsic size.
   */
  private Drawable        iconDrawable;
  /**
   * Tints each row's left icon in bindRow.
   */
  private ToolbarTintManager tintManager;
  /**
   * Receives clicks on a row's buy button, with a null AdapterView and the item index as the
   * position.
   */
  private AdapterView.OnItemClickListener itemClickListener;
  /**
   * Compared with the item index in bindRow, where -1 means no highlighted row. It holds 0 until
   * setHighlightedPosition is called.
   */
  private int highlightedPosition;
  /**
   * The four injected fields are filled by JDHInjectUtil.inject at the end of the constructor and
   * are null before that.
   */
  @Inject SDIApplicationModel mModel;
  @Inject SDIRuntimeConfig    mRuntimeConfig;
  @Inject SDIDownloader       mDownloader;
  @Inject SDIDownloadQueue    mDownloadQueue;

  public SDIShopReleaseTrackListAdapter(SDIShopReleaseFragment fragment, List<SDIPurchasableTrack> tracks, SDIPurchasableRelease release) {
    // Hands the superclass the holder class, the activity, a row resource id and the items.
    super(JSACustomViewHolder.class, fragment.getActivity(), 2130903282, tracks);

    // Get icons into memory and cache them
    final int iconResourceId = JSAResourceUtil.resolveAttribute(fragment.getActivity(), 2130772460).resourceId;
    // The theme attribute is resolved to a resource id first, and only then is the drawable loaded
    // from the resources.
    iconDrawable = getContext().getResources().getDrawable(iconResourceId);
    iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
    // setRelease reads only the release and the runtime config, not the fragment, so it can run
    // before the fragment field is assigned.
    setRelease(release);
    this.fragment = fragment;
    this.tracks = tracks;
    tintManager = new ToolbarTintManager(this.fragment.getActivity());
    // Injection comes last. Nothing above this line touches the @Inject fields, because they are
    // still null here.
    JDHInjectUtil.inject(this.fragment.getActivity(), this);
  }

  /**
   * Example: with 10 items the positions run 0 to 11, where 0 is the header, 1 to 10 are the items
   * and 11 is the footer.
   */
  @Override
  public int getItemCount() {
    // One extra row each for the header and the footer
    return super.getItemCount() + 2;
  }

  /**
   * Maps a view type to its holder: 0 is the release header, 1 a disc heading, 2 a track row and 3
   * the footer. Any other value builds a plain spacer view.
   */
  @Override
  public JSACustomViewHolder createHolder(ViewGroup parent, int i) {

    if (i == 0) {
      return new HeaderWrapper(LayoutInflater.from(parent.getContext()).inflate(2130903275, parent, false));
    } else if (i == 1) {
      return new DiskHeaderWrapper(LayoutInflater.from(parent.getContext()).inflate(2130903304, parent, false));
    } else if (i == 2) {
      final View row = LayoutInflater.from(parent.getContext()).inflate(2130903282, parent, false);
      // RowWrapper takes the fragment because its superclass constructor needs the activity as
      // well as the row view.
      return new RowWrapper(fragment, row);
    } else if (i == 3) {
      return new FooterWrapper(LayoutInflater.from(parent.getContext()).inflate(2130903274, parent, false));
    } else {
      // Each call for an unknown type creates a new spacer view and replaces footerSpacer.
      footerSpacer = new View(getContext());
      footerSpacer.setBackgroundColor(0x880000FF);
      return new FooterSpacerWrapper(footerSpacer);
    }
  }

  /**
   * Does not rebind anything. The new id takes effect the next time each row is bound.
   */
  public void setSelectedTrackId(long selectedTrackId) {
    this.selectedTrackId = selectedTrackId;
  }

  /**
   * Only the buy button in each track row reports to this listener.
   */
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    itemClickListener = listener;
  }

  /**
   * Besides storing the release, recomputes buyControlsHidden. With offline mode off, the controls
   * are hidden when the cache state is none and the release is purchasable. With offline mode on,
   * isOfflineNone is tested instead. A null release or a null cache state leaves the flag as it
   * was.
   */
  public void setRelease(SDIPurchasableRelease release) {
    this.release = release;
    if (this.release != null && this.release.getCacheState() != null) {
      if (!SDIApplication.getRuntimeConfig().isOfflineModeEnabled()) {
        buyControlsHidden = this.release.getCacheState().isNone() && this.release.isPurchasable();
        return;
      }
      buyControlsHidden = this.release.getCacheState().isOfflineNone() && this.release.isPurchasable();
    }
  }

  /**
   * When logged in, starts the add-to-wish-list service at once. Otherwise asks the runtime config
   * for a login and passes it an add job built for the release. In both cases the fragment is
   * marked wishlisted right away and the button is rebound, so the icon changes before any job
   * completes.
   */
  private void addToWishlist(ImageButton wishlistButton) {
    if (SDIShopHelper.isLoggedIn(fragment.getActivity())) {
      SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.start(fragment.getActivity().getApplicationContext(), release);
    } else {
      mRuntimeConfig.requestLogin(fragment.getActivity(), SDIAddOrRemoveProductsWishlistJob.createAddJob(release));
    }
    fragment.setWishlisted(true);
    bindWishlistButton(wishlistButton);
  }

  /**
   * Picks the icon from the fragment's wishlisted flag. The click handler toggles between remove
   * and add, and both rebind this same button, which replaces its listener each time.
   */
  private void bindWishlistButton(final ImageButton wishlistButton) {
    wishlistButton.setImageResource(fragment.isWishlisted() ? 2130837764 : 2130837763);
    wishlistButton.setVisibility(View.VISIBLE);
    wishlistButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (fragment.isWishlisted()) {
          removeFromWishlist(wishlistButton);
        } else {
          addToWishlist(wishlistButton);
        }
      }
    });
  }

  /**
   * The position is already an item index, shifted by bindItemToHolder. The cast relies on
   * getItemViewType having reported a disc heading at this position.
   */
  private void bindDiskHeader(DiskHeaderWrapper diskHeaderWrapper, int position) {
    final HeadingTrack headingTrack = (HeadingTrack) getItem(position);
    diskHeaderWrapper.mDiskHeaderTextView.setText(headingTrack.getHeading());
  }

  /**
   * With a null release the footer is left exactly as inflated. Otherwise the label line is a
   * string resource, a space, and the release's label name.
   */
  private void bindFooter(FooterWrapper holder) {

    if (release == null) {
      return;
    }

    holder.mReleaseFooterLayout.setVisibility(View.VISIBLE);
    holder.mReleaseLabelTextView.setText(getContext().getString(2131296604) + " " + release.getLabelName());

    bindGenreTags(holder);
  }

  /**
   * Hides the whole tag group when the fragment's genre list is null or empty. Old tag views are
   * removed first, so rebinding a recycled footer does not repeat them.
   */
  private void bindGenreTags(FooterWrapper footerWrapper) {
    final boolean hasTags = fragment.getGenres() != null && fragment.getGenres().size() != 0;
    footerWrapper.mReleaseTagsGroup.setVisibility(hasTags ? View.VISIBLE : View.GONE);
    if (hasTags) {
      footerWrapper.mReleaseTagsLayout.removeAllViews();
      // Every genre except the last gets a trailing comma. For genres [A, B, C] the texts become
      // "A,", "B," and "C", each passed through capitalize.
      for (int i = 0; i < fragment.getGenres().size(); i++) {
        final SDIGenre genre = fragment.getGenres().get(i);
        final JSAFontTextView textView = new JSAFontTextView(fragment.getActivity(), null, 2131493094);
        textView.setPadding(0, 0, 0, 0);
        // Style genre commas
        SpannableString spannableString = new SpannableString(JSAStringUtil.capitalize(genre.getName() + (i != fragment.getGenres().size() - 1 ? ",": "") ));
        // The span covers the whole text, commas included.
        spannableString.setSpan(new JSATypefaceTextAppearanceSpan(SDIApplication.getInstance().getBaseContext(), 2131493094), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.MATCH_PARENT);
        // Puts a 6dp gap to the right of each tag. FlowLayout wraps the tags onto new lines as
        // needed.
        layoutParams.setMargins(0, 0, JSADimensionUtil.dpToPx(6.0F, SDIApplication.getInstance().getBaseContext()), 0);
        footerWrapper.mReleaseTagsLayout.addView(textView, layoutParams);
      }
    }
  }

  /**
   * Binds release info first, then the buy buttons, then the review. Each step checks for a null
   * release on its own.
   */
  private void bindHeader(HeaderWrapper header) {
    bindReleaseInfo(header);
    bindBuyButtons(header);
    bindReview(header);
  }

  /**
   * Bind the review view.
   *
   * @param headerWrapper The wrapper to bind.
   */
  private void bindReview(final HeaderWrapper headerWrapper) {

    if (release == null) {
      return;
    }

    // The review appears only when the fragment has one and the runtime config's review flag is
    // on.
    final boolean sitReviewFeatureFlagEnabled = mRuntimeConfig.isReviewEnabled();
    final boolean shouldShowReview = fragment.getReview() != null && sitReviewFeatureFlagEnabled;

    headerWrapper.mReviewLayout.setVisibility(shouldShowReview ? View.VISIBLE : View.GONE);

    // The toggle listener is attached even when the review is hidden.
    headerWrapper.mReviewLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleReview(headerWrapper);
      }
    });

    if (shouldShowReview) {

      headerWrapper.mReviewTextView.setText(fragment.getReview().text);

      // Collapsed shows at most 2 lines and ends with an ellipsis. Expanded removes the line limit
      // and the ellipsis.
      final boolean isClosed = reviewState == ReviewState.COLLAPSED;
      headerWrapper.mReviewTextView.setMaxLines(isClosed ? 2 : Integer.MAX_VALUE);
      headerWrapper.mReviewTextView.setEllipsize(isClosed ? TextUtils.TruncateAt.END : null);
    }
  }

  /**
   * Bind buy buttons.
   *
   * @param headerWrapper The wrapper to bind.
   */
  private void bindBuyButtons(final HeaderWrapper headerWrapper) {

    if (release == null) {
      return;
    }

    // The flags below choose one of three layouts: download, buy only, or neither.
    final boolean releaseDownloadable = release.isDownloadable();
    final long releaseId = release.getReleaseId();
    final long releaseGroupId = release.getReleaseGroupId();
    final SDIRelease.CacheState releaseCacheState = releaseDownloadable ? release.getCacheState() : null;
    // Falls back to NONE when the release is not downloadable or has no cache state, which makes
    // offlineReleaseAvailable false in both cases.
    final SDIRelease.CacheState cacheState = releaseCacheState != null ? releaseCacheState : SDIRelease.CacheState.NONE;
    final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();
    final boolean releaseInLibrary = shopHomeModel.isPurchased(releaseId);
    final boolean releasePurchasable = releaseDownloadable && release.isPurchasable();
    // Example: a downloadable release that is not purchased but is purchasable gives showBuyRow
    // true. If it also has a non-none cache state and is released, showDownloadRow is true as
    // well, and the first branch runs.
    final boolean showBuyRow = releaseInLibrary || releasePurchasable;
    final boolean releaseBuyOnly = release != null && release.isForSale();
    final SDIDownloadModel downloadModel = mModel.getDownloadModel();
    final boolean offlineReleaseAvailable = releaseDownloadable && !cacheState.isNone();
    final boolean allowedOfflineRelease = offlineReleaseAvailable || releaseInLibrary;
    // Even when the release is in the library or cached, the download row needs it to be released.
    final boolean showDownloadRow = allowedOfflineRelease && release.isReleased();

    final Context appContext = SDIApplication.getInstance().getApplicationContext();

    // Download layout: shows only the download button, and its text depends on the queue and
    // library state.
    if (showBuyRow && showDownloadRow) {

      final List<Long> trackIds = new ArrayList<>();
      // Stays true only if every track's product id is in the library.
      boolean allTracksInLibrary = true;
      for (SDIPurchasableTrack track : tracks) {
        trackIds.add(track.getTrackId());
        if (!shopHomeModel.isInLibrary(track.getProductId())) {
          allTracksInLibrary = false;
          break;
        }
      }

      boolean pendingRelease = releaseDownloadable && downloadModel.isReleaseQueued(releaseGroupId);
      // True when the release group is already queued for download, or when every track is already
      // in the library.
      final boolean inDownloadQueue = pendingRelease || allTracksInLibrary;

      // The click listener below reads this tag to choose between queueing a purchase and playing
      // or downloading.
      headerWrapper.mDownloadButton.setTag(inDownloadQueue);
      if (inDownloadQueue) {
        // Chooses the first text when isNotDownloading reports queued-but-not-started, or when no
        // release download is pending. For example, when all tracks are in the library and nothing
        // is queued, pendingRelease is false and the first text is used.
        final boolean isStopDownloadButton = isNotDownloading(trackIds) || !pendingRelease;
        headerWrapper.mDownloadButton.setText(isStopDownloadButton ? 2131296707 : 2131296454);
      } else {
        headerWrapper.mDownloadButton.setText(2131296445);
      }

      headerWrapper.mDownloadButton.setVisibility(View.VISIBLE);
      headerWrapper.mBuyButton.setVisibility(View.GONE);
      headerWrapper.mBuyDownloadButtonLayout.setVisibility(View.VISIBLE);
    }

    // Only buy
    else if (!showBuyRow && releaseBuyOnly) {
      // An unreleased release shows its release date after a string resource, gets a different
      // button background, and uses a status text appearance.
      if (!release.isReleased()) {
        headerWrapper.mBuyButton.setText(getBuyButtonText());
        headerWrapper.mReleaseStatus.setText(appContext.getString(2131296963) + " " + SDIDateUtil.formatDate(release.getReleaseDate()));
        headerWrapper.mReleaseStatus.setVisibility(View.VISIBLE);
        headerWrapper.mReleaseStatus.setTextAppearance(appContext, 2131493103);
        headerWrapper.mBuyButton.setBackgroundResource(2130838283);
      } else if (release.isDiscounted() && mRuntimeConfig.isDiscountEnabled()) {
        headerWrapper.mBuyButton.setText(getBuyButtonText());
        final String formattedPrice = release.getOriginalPrice();
        // Asking for BufferType.SPANNABLE is what makes the cast to Spannable on the next line
        // valid.
        headerWrapper.mReleaseStatus.setText(appContext.getString(2131296971) + " " + formattedPrice, TextView.BufferType.SPANNABLE);
        final Spannable wordToSpan = (Spannable) headerWrapper.mReleaseStatus.getText();
        // Strikes through only the price at the end. With a 12-character status text and a
        // 5-character price, the span covers characters 7 to 12.
        wordToSpan.setSpan(new StrikethroughSpan(), wordToSpan.length() - formattedPrice.length(), wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headerWrapper.mReleaseStatus.setVisibility(View.VISIBLE);
        headerWrapper.mReleaseStatus.setTextAppearance(appContext, 2131493102);
        headerWrapper.mBuyButton.setBackgroundResource(2130838285);
      } else {
        headerWrapper.mBuyButton.setText(getBuyButtonText());
        headerWrapper.mReleaseStatus.setVisibility(View.GONE);
      }
      headerWrapper.mBuyButton.setVisibility(View.VISIBLE);
      headerWrapper.mDownloadButton.setVisibility(View.GONE);
      headerWrapper.mBuyDownloadButtonLayout.setVisibility(View.VISIBLE);
    }

    // We can't buy or download.
    else {
      headerWrapper.mBuyDownloadButtonLayout.setVisibility(View.GONE);
      headerWrapper.mReleaseStatus.setVisibility(View.GONE);
      headerWrapper.mDownloadButton.setVisibility(View.VISIBLE);
    }

    // Buying goes through the fragment, via queueReleaseDownload.
    headerWrapper.mBuyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        queueReleaseDownload();
      }
    });

    headerWrapper.mDownloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The tag set above decides the action: false queues a purchase, true plays or downloads
        // the release.
        boolean isDownloadButton = (boolean) headerWrapper.mDownloadButton.getTag();
        if (!isDownloadButton) {
          queueReleaseDownload();
        } else {
          playOrDownloadRelease();
        }
      }
    });
  }

  /**
   * Returns false when none of the ids is in the download queue. Returns false when any id already
   * has a user download in the downloader. Returns true only when something is queued and none of
   * it has started. Example: ids [5, 6] with 6 queued and no user downloads gives true.
   */
  private boolean isNotDownloading(@NonNull List<Long> ids) {

    // None of the tracks are in the download queue
    if (!mDownloadQueue.containsAny(JSAArrayUtil.toLongPrimitiveArray(ids))) {
      return false;
    }

    // Queued, but ensure no tracks are downloading yet
    for (long trackId : ids) {
      if (mDownloader.findUserDownload(trackId) != null) {
        return false;
      }
    }

    return true;
  }

  /**
   * Products whose release sdi id matches this release are marked removed and kept. All others map
   * to null. A new product for the release is then appended with the user id as a string, the
   * remove service is started, the fragment's flag is cleared, and the button is rebound.
   */
  private void removeFromWishlist(ImageButton wishlistButton) {
    List<SDIWishlistProduct> existingWishlistProducts = JSAArrayUtil.mapCollection(mModel.getWishlistModel().getProducts(), new JSAArrayUtil.MapFunction<SDIWishlistProduct, SDIWishlistProduct>() {
      @Override
      public SDIWishlistProduct apply(SDIWishlistProduct product) {
        if (product.getReleaseSdiId() != release.getSdiId()) {
          return null;
        }
        product.setRemoved(true);
        return product;
      }
    });

    // Passes -1L to getUserId and converts the result with String.valueOf.
    final String userId = String.valueOf(mModel.getUserId(-1L));
    existingWishlistProducts.add(new SDIWishlistProduct(release, userId));

    SDIDatabaseJobLauncher.RemoveProductsFromWishlistIntentService.start(fragment.getActivity().getApplicationContext(), existingWishlistProducts);
    fragment.setWishlisted(false);
    bindWishlistButton(wishlistButton);
  }

  /**
   * Told when the download button of a track row is clicked, with the adapter and the row's
   * position; the screen decides what the click does.
   *
   * @param <A> the adapter reporting the click
   */
  public interface OnDownloadButtonAdapterClickListener<A> {

    /**
     * The position is the item index that bindRow was given, not the adapter position.
     */
    void onClick(A adapter, int position, SDIDownloadButton downloadButton);
  }

  /**
   * The ? super bound lets a listener typed for a supertype of this adapter be registered.
   */
  public void setOnDownloadButtonAdapterClickListener(OnDownloadButtonAdapterClickListener<? super SDIShopReleaseTrackListAdapter> listener) {
    downloadButtonClickListener = listener;
  }

  /**
   * Bind release details.
   *
   * @param header The wrapper to bind.
   */
  private void bindReleaseInfo(HeaderWrapper header) {
    // Bind title and description
    bindSubtitle(header.mReleaseTitleTextView);
    // The title and description are bound before the null-release check, so they still update when
    // no release is set.
    bindDescription(header.mReleaseArtistTextView);

    if (release == null) {
      return;
    }

    // Bind Date
    final boolean hasReleaseDate = !TextUtils.isEmpty(release.getReleaseDateText());
    // Whether the date shows depends on the release date text. The text shown, however, is
    // getReleaseDate passed through formatDate.
    if (hasReleaseDate) {
      header.mReleaseDateTextView.setVisibility(View.VISIBLE);
      final String formattedDate = SDIDateUtil.formatDate(release.getReleaseDate());
      header.mReleaseDateTextView.setText(formattedDate);
    } else {
      header.mReleaseDateTextView.setVisibility(View.GONE);
    }

    // Bind Formats
    final boolean hasPackageLabel = release != null && !JSAArrayUtil.isNullOrEmpty(release.getPackages());
    // Remains an empty string when the release has no packages, which clears any text left in a
    // recycled header.
    String formatDisplay = "";
    if (hasPackageLabel) {
      // One slot per package group. A later package of the same group overwrites an earlier one.
      String formatMp3 = null;
      String formatAac = null;
      String formatFlacOrMp4Alac = null;
      String formatHiRes = null;

      for (SDIPackage aPackage : release.getPackages()) {
        if (aPackage.getType() == SDIPackage.Type.STANDARD) {
          // Standard packages go through formatLabel, with the MP3 and AAC labels joined by " + "
          // as the fallback.
          formatMp3 = formatLabel(aPackage, SDIFormat.Type.MP3.getLabel("") + " + " + SDIFormat.Type.AAC.getLabel(""));
        }

        if (aPackage.getType() == SDIPackage.Type.HIGH_QUALITY) {
          formatAac = SDIPackage.Util.getLabel(aPackage, SDIFormat.Type.AAC_HIGH.getLabel(""));
        }

        // All three lossless package types share the lossless slot.
        if (aPackage.getType() == SDIPackage.Type.LOSSLESS || aPackage.getType() == SDIPackage.Type.LOSSLESS_FLAC || aPackage.getType() == SDIPackage.Type.LOSSLESS_ALAC) {
          formatFlacOrMp4Alac = SDIPackage.Util.getLabel(aPackage, SDIFormat.Type.LOSSLESS.getLabel(""));
        }

        if (aPackage.getType() == SDIPackage.Type.HI_RES || aPackage.getType() == SDIPackage.Type.HI_RES_ALAC) {
          formatHiRes = SDIPackage.Util.getLabel(aPackage, SDIFormat.Type.HI_RES.getLabel(""));
        }
      }

      // Joins the filled slots in a fixed order (standard, high quality, lossless, hi-res) with a
      // bullet separator. Standard "A" plus lossless "B" gives "A • B".
      if (formatMp3 != null || formatAac != null || formatFlacOrMp4Alac != null || formatHiRes != null){
        if (formatMp3 != null) {
          formatDisplay += formatMp3;
        }

        if (formatAac != null) {
          formatDisplay += !TextUtils.isEmpty(formatDisplay) ? " \u2022 " + formatAac : formatAac;
        }

        if (formatFlacOrMp4Alac != null) {
          formatDisplay += !TextUtils.isEmpty(formatDisplay) ? " \u2022 " + formatFlacOrMp4Alac : formatFlacOrMp4Alac;
        }

        if (formatHiRes != null) {
          formatDisplay += !TextUtils.isEmpty(formatDisplay) ? " \u2022 " + formatHiRes : formatHiRes;
        }
      }
    }

    header.mReleasePackagesTextView.setText(formatDisplay);

    // Rebound on every header bind, so the icon follows the fragment's current wishlisted flag.
    bindWishlistButton(header.mWishlistButton);
  }

  /**
   * Binds the release description.
   *
   * @param textView The view to bind to.
   */
  private void bindDescription(TextView textView) {

    // A null or empty description becomes "" and the view is hidden.
    String description = fragment.getReleaseDescription();
    final boolean hasDescription = !TextUtils.isEmpty(description);
    description = hasDescription ? description : "";

    SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();
    // On tablets the description is wrapped in <u> tags before HTML parsing, so it is shown
    // underlined.
    Spanned descriptionSpannable =
        JSADeviceUtil.isTablet(fragment.getActivity()) ? Html.fromHtml("<u>" + description + "</u>") : Html.fromHtml(description);
    descriptionBuilder.append(descriptionSpannable);
    textView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    textView.setText(descriptionBuilder);
    // Tapping the description opens the release's label in the shop.
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openReleaseInShop();
      }
    });
  }

  /**
   * Format like "MP3 + AAC"
   *
   * @param pkg The package data.
   * @param fallback A spare.
   *
   * @return A formatted label.
   */
  @Nullable
  @Contract
  private String formatLabel(@NonNull SDIPackage pkg, @Nullable String fallback) {

    // Only standard packages get a label built from their formats. Every other type returns the
    // fallback unchanged.
    if (pkg.getType() != SDIPackage.Type.STANDARD) {
      return fallback;
    }

    final List<SDIFormat> formats = pkg.getFormats();
    // Keeps the package's formats except FLAC, identified by mapping each sdi id through
    // fromSdiId.
    final List<SDIFormat> noFlac = new ArrayList<>(formats.size());

    for (final SDIFormat format : formats) {
        if (SDIFormat.Type.fromSdiId(format.getSdiId()) != SDIFormat.Type.FLAC) {
            noFlac.add(format);
        }
    }

    // A package with no formats, or with only FLAC, returns the fallback.
    if (JSAArrayUtil.isNullOrEmpty(noFlac)) {
      return fallback;
    }

    // Some combinations have fixed labels. MP3 + AAC + MP4 ALAC gives "MP3 + AAC". MP3 with either
    // of the other two gives "MP3 + AAC". AAC with MP4 ALAC gives "AAC". Any other mix joins each
    // format's label with " + ".
    if (noFlac.size() > 1) {
      final boolean hasMp3 = SDIPackage.Util.hasMp3(noFlac);
      final boolean hasAac = SDIPackage.Util.hasAac(noFlac);
      final boolean hasMp4Alac = SDIPackage.Util.hasMp4Alac(noFlac);

      if (noFlac.size() == 3 && hasMp3 && hasAac && hasMp4Alac) {
        return "MP3 + AAC";
      } else if (noFlac.size() == 2 && hasMp3 && (hasAac || hasMp4Alac)) {
        return "MP3 + AAC";
      } else if (noFlac.size() == 2 && hasAac && hasMp4Alac) {
        return "AAC";
      }

      StringBuilder labelBldr = new StringBuilder();
      for (SDIFormat fmt : noFlac) {
        final SDIFormat.Type fmtType = SDIFormat.Type.fromSdiId(fmt.getSdiId());
        if (labelBldr.length() > 0) {
          labelBldr.append(" + ");
        }
        labelBldr.append(fmtType.getLabel(""));
      }

      return labelBldr.toString();
    }

    // With one format left, it is used only if its sdi id is greater than FLAC's id. Otherwise the
    // fallback is returned.
    SDIFormat.Type maxType = SDIFormat.Type.FLAC;
    for (SDIFormat fmt : noFlac) {
      if (fmt.getSdiId() > maxType.getId()) {
        maxType = SDIFormat.Type.fromSdiId(fmt.getSdiId());
      }
    }

    if (maxType != SDIFormat.Type.FLAC) {
      // Uses the format type's display name, with the fallback passed through.
      return maxType.getDisplayName(fallback);
    }

    return fallback;
  }

  /**
   * Binds the track subtitle
   *
   * @param subtitle The subtitle view to bind to.
   */
  private void bindSubtitle(TextView subtitle) {

    // A null title hides the subtitle and skips everything below.
    String releaseName = fragment.getReleaseTitle();
    if (releaseName == null) {
      subtitle.setVisibility(View.GONE);
      return;
    }

    // Styles any html
    releaseName = String.valueOf(Html.fromHtml(releaseName));

    // A null explicit flag counts as not explicit.
    final boolean isExplicit =
        fragment.getExplicit() != null ?
            fragment.getExplicit() :
            false;

    // The explicit suffix is a space followed by a string resource.
    final String explicit =
        " " + getContext().getString(2131296981);

    releaseName = isExplicit ? releaseName + explicit : releaseName;

    // Style explicit
    SpannableString spannableString = new SpannableString(releaseName);
    // The span runs to the end of the text, so it covers the appended explicit suffix.
    if (isExplicit) {
      spannableString.setSpan(
          new JSATypefaceTextAppearanceSpan(SDIApplication.getInstance().getBaseContext(), 2131493113),
          releaseName.split(explicit.trim())[0].length() - 1, releaseName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    subtitle.setText(spannableString);
    // releaseName cannot be null at this point, so the subtitle is shown.
    subtitle.setVisibility(releaseName != null ? View.VISIBLE : View.GONE);
  }

  /**
   * Bind shop item row.
   *
   * @param rowWrapper The wrapper to bind.
   * @param position The position to bind about.
   */
  private void bindRow(RowWrapper rowWrapper, final int position) {
    // The position is an item index, one less than the adapter position.
    final SDIPurchasableTrack item = (SDIPurchasableTrack) getItem(position);

    // A heading item hides the row's controls and shows only its text.
    if (item instanceof HeadingTrack) {
      final HeadingTrack heading = (HeadingTrack) item;
      rowWrapper.mTitleTextView.setText(heading.getHeading());
      rowWrapper.mDownloadButton.setVisibility(View.INVISIBLE);
      rowWrapper.mPlayProgressBar.setVisibility(View.INVISIBLE);
      rowWrapper.mTrackNumberTextView.setVisibility(View.INVISIBLE);
      rowWrapper.mTrackDurationTextView.setVisibility(View.INVISIBLE);
      rowWrapper.mBuyButton.setVisibility(View.INVISIBLE);
    } else {

      // Set row active state
      rowWrapper.getRow().setEnabled(isSelectable(position));
      // A highlighted row gets one background and every other row the alternative. Both are
      // reapplied because holders are recycled.
      if (highlightedPosition != -1 && position == highlightedPosition) {
        SDIViewUtil.setBackground(rowWrapper.getRow(), 2130837674);
      } else {
        SDIViewUtil.setBackground(rowWrapper.getRow(), 2130837673);
      }
      // The activated state comes from the fragment's selection for this index.
      rowWrapper.getRow().setActivated(fragment.isSelected(position));

      final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();
      long releaseId = release != null ? release.getReleaseId() : -1L;

      final SDIPlayerModel playerModel = mModel.getPlayerModel();
      final SDIPlayerServiceUtil.PlayerState playerState = playerModel.getState();
      final SDIPlayableItem selectedPlayableItem = playerModel.getCurrentItem();
      // True when the player's current item matches this row's item. That selects the play-state
      // icon branch below.
      boolean playItem = selectedPlayableItem != null && selectedPlayableItem.matches(item);
      boolean isTransactionRow = selectedTrackId == item.getId();
      // A track counts as owned when either it or the whole release has been purchased.
      boolean isInMediaVault = shopHomeModel.isPurchased(item.getId()) || shopHomeModel.isPurchased(releaseId);

      // Ensure we're buying the correct tracks if only the release is purchasable
      final boolean canDownloadOnThisConnection = SDIApplication.getDeviceState().canDownloadOnThisConnection();
      final boolean canDownloadOnMobileConnection = SDIApplication.getDeviceState().canDownloadOnMobileConnection();
      boolean isStreamOnly = item.isStreamOnly();
      final boolean showProgress = isTransactionRow;
      // Despite its name, showBuy is true for owned items. The buy button and download visibility
      // below branch on it.
      final boolean showBuy = item.isPurchased() || isInMediaVault;
      // Owned items count as downloadable whatever the connection is.
      final boolean canDownload = item.canDownload(canDownloadOnThisConnection, canDownloadOnMobileConnection, mModel) ||
          isInMediaVault;

      final boolean isStreamTrackOrIsPurchased = item.isDownloadAvailable();

      final boolean showExplicit = item.isOfflineStreamOnly();
      final String title = item.getTitle();
      final String name = item.getVersion();

      // A version is appended in parentheses. Title "T" with version "V" becomes "T (V) " before
      // HTML parsing.
      if (title != null) {
        final String nameSpan = !TextUtils.isEmpty(name) ? " (" + name + ") " : "";
        rowWrapper.mTitleTextView.setText(SDIHtmlUtil.fromHtml(title + nameSpan));
      }

      // The artist is shown only when it is non-null and differs from the release's artist. A
      // track by the release's own artist hides the line.
      final boolean artistIsChanged = !JSAObjectUtil.areEqual(item.getArtistName(), release != null ? release.getArtistName() : null);
      final boolean showArtistName = artistIsChanged && item.getArtistName() != null;
      rowWrapper.mTrackArtistTextView.setText(showArtistName ? item.getArtistName() :  "");
      rowWrapper.mTrackArtistTextView.setVisibility(showArtistName ? View.VISIBLE : View.GONE);

      // Set row height
      int rowHeight = getContext().getResources().getDimensionPixelSize(showArtistName ? 2131427646 : 2131427647);
      // The height is set explicitly because recycled rows may have held the other height. Rows
      // with and without an artist line use different dimension resources.
      RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) rowWrapper.mRowLayout.getLayoutParams();
      layoutParams.height = rowHeight;
      rowWrapper.mRowLayout.setLayoutParams(layoutParams);
      rowWrapper.mRowLayout.requestLayout();

      if (rowWrapper.mTrackDurationTextView != null) {
        rowWrapper.mTrackDurationTextView.setVisibility(item.getDuration() != null ? View.VISIBLE : View.GONE);
      }

      // Strips the parentheses, so "(3:45)" becomes "3:45". An empty duration becomes null.
      final String duration = !TextUtils.isEmpty(item.getDuration()) ? item.getDuration().replace("(","").replace(")","") : null;
      rowWrapper.mTrackDurationTextView.setText(duration);

      // The shared purchasable-row binding runs first. The icon and button code below then sets
      // their final state.
      SDIShopItemRowUtil.bindPurchasableRow(getContext(), rowWrapper, (SDIPurchasableItem) item);

      // Show/hide buttons
      if (playItem) {
        // While buffering, the spinner replaces the icon. Otherwise one of two icons is shown,
        // depending on whether the player is playing.
        if (playerState.isBuffering()) {
          rowWrapper.mPlayProgressBar.setVisibility(View.VISIBLE);
          rowWrapper.mLeftIconImageView.setVisibility((View.GONE));
        } else {
          if (playerState.isPlaying()) {
            rowWrapper.mLeftIconImageView.setBackgroundResource(2130838243);
          } else {
            rowWrapper.mLeftIconImageView.setBackgroundResource(2130838152);
          }
          rowWrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
          rowWrapper.mPlayProgressBar.setVisibility(View.GONE);
        }
        rowWrapper.mTrackNumberTextView.setVisibility(View.GONE);

      } else if (item.getType().equals("pdf")) {

        // "pdf" and "video" items get their own icons in place of a track number. Every other type
        // shows the formatted track number.
        rowWrapper.mLeftIconImageView.setBackgroundResource(2130838059);
        rowWrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
        rowWrapper.mTrackNumberTextView.setVisibility(View.GONE);
        rowWrapper.mPlayProgressBar.setVisibility(View.GONE);

      } else if (item.getType().equals("video")) {

        rowWrapper.mLeftIconImageView.setBackgroundResource(2130838162);
        rowWrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
        rowWrapper.mTrackNumberTextView.setVisibility(View.GONE);
        rowWrapper.mPlayProgressBar.setVisibility(View.GONE);

      } else {
        final String displayPosition = SDITrackHelper.formatTrackNumber(item.getTrackNumber());
        rowWrapper.mTrackNumberTextView.setText(displayPosition);
        rowWrapper.mTrackNumberTextView.setVisibility(View.VISIBLE);
        rowWrapper.mLeftIconImageView.setVisibility(View.GONE);
        rowWrapper.mPlayProgressBar.setVisibility(View.GONE);
      }

      // Whatever background the branch above left is tinted and also set as the image. An
      // AnimationDrawable is started in a posted Runnable, which runs after this binding pass
      // returns.
      final Drawable background = rowWrapper.mLeftIconImageView.getBackground();
      if (background != null) {
        tintManager.tint(background, getContext().getResources().getColor(2131755113));
        rowWrapper.mLeftIconImageView.setImageDrawable(background);
        if (background instanceof AnimationDrawable) {
          rowWrapper.mLeftIconImageView.post(new Runnable() {
            @Override
            public void run() {
              ((AnimationDrawable) background).start();
            }
          });
        }
      }

      // Set buy button
      rowWrapper.mBuyProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
      // Keeps the buy button from taking focus.
      rowWrapper.mBuyButton.setFocusable(false);
      rowWrapper.mBuyButton.setFocusableInTouchMode(false);

      // Two theme attributes resolve to the normal and in-progress backgrounds for the buy button.
      final int buyButtonStates = JSAResourceUtil.resolveAttribute(getContext(), 2130772456).resourceId;
      final int buyButtonProgressStates = JSAResourceUtil.resolveAttribute(getContext(), 2130772458).resourceId;

      rowWrapper.mBuyButton.setBackgroundResource(showProgress ? buyButtonProgressStates : buyButtonStates);

      // Not owned means the buy button is visible. Owned, with the release not purchasable, means
      // invisible, which keeps the space. Owned otherwise means gone.
      int buyButtonVisibility;
      if (!showBuy) {
        buyButtonVisibility = View.VISIBLE;
      } else if (release != null && !release.isPurchasable()) {
        buyButtonVisibility = View.INVISIBLE;
      } else {
        buyButtonVisibility = View.GONE;
      }

      // A button that would be visible, for an item that cannot be bought on its own, is swapped
      // for the album-only label. The invisible button keeps its space.
      if (buyButtonVisibility == View.VISIBLE && !SDIPurchasableItem.Helper.isIndividuallyPurchasable((SDIPackaged) item)) {
        rowWrapper.mAlbumOnlyTextView.setVisibility(View.VISIBLE);
        rowWrapper.mBuyButton.setVisibility(View.INVISIBLE);
      } else {
        rowWrapper.mBuyButton.setVisibility(buyButtonVisibility);
        rowWrapper.mAlbumOnlyTextView.setVisibility(View.GONE);
      }

      // The click reports the item index and the clicked view's id to itemClickListener.
      rowWrapper.mBuyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (itemClickListener != null) {
            itemClickListener.onItemClick(null, view, position, view.getId());
          }
        }
      });

      // With buy controls hidden, the download button's state and listener are not updated for
      // this row.
      if (buyControlsHidden) {
        rowWrapper.mBuyDownloadLayout.setVisibility(View.GONE);
        return;
      }
      rowWrapper.mBuyDownloadLayout.setVisibility(View.VISIBLE);

      // Requires the item to be owned, to have a download available, and to be downloadable on
      // this connection.
      boolean showDownloadButton = showBuy && isStreamTrackOrIsPurchased && canDownload;

      rowWrapper.mDownloadButton.setTrackId(item.getTrackId());

      // Visible when it can download. Invisible when owned but unable to download, which keeps the
      // space. Gone when not owned.
      int downloadVisibility = View.GONE;
      if (showDownloadButton) {
        downloadVisibility = View.VISIBLE;
      } else if (showBuy) {
        downloadVisibility = View.INVISIBLE;
      }

      rowWrapper.mDownloadButton.setVisibility(downloadVisibility);

      // In offline mode the stream-only check switches to isOfflineStreamOnly.
      if (SDIApplication.getRuntimeConfig().isOfflineModeEnabled()) {
        isStreamOnly = showExplicit;
      }

      // The state is set only for stream-only items or for items neither queued nor in the
      // library. In other cases the button keeps the state it already has.
      if (isStreamOnly) {
        rowWrapper.mDownloadButton.setState(SDIDownloadButton.State.STREAM_ONLY);
      } else if (!mDownloadQueue.isQueued(item.getTrackId()) && !shopHomeModel.isInLibrary(item.getProductId())) {
        rowWrapper.mDownloadButton.setState(SDIDownloadButton.State.NOT_DOWNLOADED);
      }

      // Reports this adapter, the item index and the button to the screen's listener.
      rowWrapper.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
        @Override
        public void onDownloadButtonClicked(SDIDownloadButton downloadButton) {
          if (downloadButtonClickListener != null) {
            downloadButtonClickListener.onClick(SDIShopReleaseTrackListAdapter.this, position, downloadButton);
          }
        }
      });

      if (showDownloadButton) {
        SDIUiTrackUtil.enableDownloadButton(getContext(), rowWrapper.mDownloadButton);
      } else {
        SDIUiTrackUtil.disableDownloadButton(rowWrapper.mDownloadButton);
      }
    }
  }

  /**
   * -1 clears the highlight. The value is compared with item indexes, and nothing is rebound here.
   */
  public void setHighlightedPosition(int position) {
    highlightedPosition = position;
  }

  /**
   * Is the row at the given position selectable?
   *
   * @param position The position number.
   * @return True if the row is selectable.
   */
  public boolean isSelectable(int position) {
    // Bounds-checks against getItemCount, which includes the header and footer rows, and treats
    // heading items as unselectable.
    return position >= 0 && position < getItemCount() && !(getItem(position) instanceof HeadingTrack);
  }

  @Override
  protected void bindItemToHolder(JSACustomViewHolder customViewHolder, int position) {
    // Track rows and disc headings move down by one for the header. Adapter position 3 binds item
    // 2.
    if (customViewHolder instanceof RowWrapper) {
      bindRow((RowWrapper) customViewHolder, position - 1);
    } else if (customViewHolder instanceof FooterWrapper) {
      bindFooter((FooterWrapper) customViewHolder);
    } else if (customViewHolder instanceof HeaderWrapper) {
      bindHeader((HeaderWrapper) customViewHolder);
    } else if (customViewHolder instanceof DiskHeaderWrapper) {
      bindDiskHeader((DiskHeaderWrapper) customViewHolder, position - 1);
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Header
    if (position == 0) {
      return 0;
    }

    if (position == tracks.size() + 1) {
      return 3;
    }
    // The item index is one less than the position, because the header sits at 0.
    final Object item = getItem(position - 1);
    return item instanceof HeadingTrack ? 1 : 2;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    // Delegating lets the view type returned above pick the holder in createHolder.
    return createHolder(parent, type);
  }

  /**
   * Opens the release's label page only when the label id is neither -1 nor 209. It passes the
   * artist name, the shop source name (or null), and true.
   */
  private void openReleaseInShop() {

    if (release == null) {
      return;
    }

    final long labelId = release.getLabelId();
    final String artistSlug = release.getArtistName();
    final String shopSrc =
        fragment.getShopSource() != null ? fragment.getShopSource().getName() : null;

    if (-1L != labelId && labelId != 209L) {
      SDIUiShopUtil.openLabel(fragment.getActivity(), labelId, artistSlug, shopSrc, true);
    }
  }

  private void toggleReview(HeaderWrapper headerWrapper) {

    // Does nothing when there is no review or the header has no review text view.
    if (fragment.getReview() == null || headerWrapper.mReviewTextView == null) {
      return;
    }

    // Flips the state, reports the old collapsed flag to analytics, and rebinds only the review
    // part of the header.
    final boolean wasClosed = reviewState == ReviewState.COLLAPSED;
    reviewState = wasClosed ? ReviewState.EXPANDED : ReviewState.COLLAPSED;

    SDIAnalyticsUtil.trackReviewToggled(wasClosed);

    bindReview(headerWrapper);
  }

  /**
   * A null release gives null, and a free release gives a single string resource. Otherwise the
   * price is used, prefixed by an uppercased string resource and a space when there is more than
   * one package. Two packages give "<PREFIX> " + price.
   */
  private String getBuyButtonText() {

    if (release == null) {
      return null;
    }

    final boolean singleton = release.isFree();
    if (singleton) {
      return getContext().getString(2131296473);
    }
    int packageCount = release.getPackages().size();
    String packageLabel = packageCount > 1 ? getContext().getString(2131296474).toUpperCase() + " ": "";
    packageLabel = packageLabel + release.getPrice();
    return packageLabel;
  }

  /**
   * Buying is handed to the fragment, which then refreshes its buy state. A null release does
   * nothing.
   */
  private void queueReleaseDownload() {
    if (release == null) {
      return;
    }
    isNotDownloading(release.getTrackIds());
    fragment.buyRelease();
    fragment.updateBuyState();
  }

  /**
   * Works on every item's getId.
   */
  private void playOrDownloadRelease() {

    if (release == null) {
      return;
    }

    SDIAnalyticsUtil.trackDownloadRelease();

    final List<Long> tracks = new ArrayList<>();
    for (final SDIPurchasableTrack track : this.tracks) {
      tracks.add(track.getId());
    }

    final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();
    // True when the whole release has been purchased.
    final boolean inLibrary = shopHomeModel.isPurchased(release.getReleaseId());

    // Stays true only if every id is in the library.
    boolean allTracksDownloaded = true;
    for (long trackId : tracks) {
      if (!shopHomeModel.isInLibrary(trackId)) {
        allTracksDownloaded = false;
        break;
      }
    }

    final boolean downloadable = release.isDownloadable();
    final boolean purchasable = release.isDownloadable() && release.isPurchasable();
    // A purchased release that is not downloadable, or not purchasable, is added to the library
    // rather than queued.
    final boolean addToLibrary = inLibrary && (!downloadable || !purchasable);

    // Adds every id to the library, marks the release as in the library in the data hub, and asks
    // the fragment to refresh.
    if (addToLibrary && !allTracksDownloaded) {
      shopHomeModel.addToLibrary(tracks);
      SDIApplication.getDataHub().setReleaseInLibrary(release.getReleaseId(), true);
      fragment.refreshLibrary();
    } else if (release.isDownloadable()) {
      final boolean canDownloadOnThisConnection = SDIApplication.getDeviceState().canDownloadOnThisConnection();
      final boolean canDownloadOnMobile = SDIApplication.getDeviceState().canDownloadOnMobileConnection();
      boolean onDownloadableConnection = SDIDownloadUtil.canDownload(canDownloadOnThisConnection, canDownloadOnMobile) &&
          mModel.isDownloadEnabled();

      // A warning is shown when the connection or the download setting does not allow downloading,
      // but the release group is queued regardless.
      if (!onDownloadableConnection) {
        SDIDownloadUtil.showNoConnectionWarning(fragment.getActivity());
      }

      mDownloadQueue.addRelease(release.getReleaseGroupId());
    }
  }

  /**
   * Told by the track list of what the screen does for it.
   */
  public interface AdapterListener {

    void clearSelectedTrack();

    void openDownloadTrackList();

    void showTrackMessage();
  }

  /**
   * Whether the review shows two lines or all of it.
   */
  public enum ReviewState {
    /**
     * Shows at most two lines, ending with an ellipsis.
     */
    COLLAPSED,
    /**
     * Shows the full review with no line limit.
     */
    EXPANDED
  }

  /**
   * A row of the list that heads the tracks of one disc instead of being a track.
   */
  public static class HeadingTrack implements SDIPurchasableTrack {

    /**
     * The text shown for this disc heading, also returned as the title.
     */
    private final String heading;

    public HeadingTrack(String heading) {
      this.heading = heading;
    }

    public String getHeading() {
      return heading;
    }

    /**
     * Every id getter returns -1L and every capability flag is false, so a heading never offers
     * buying, downloading or selection.
     */
    @Override public long getId() { return -1L; }
    @Override public long getSdiId() { return -1L; }
    @Override public long getTrackId() { return -1L; }
    @Override public long getProductId() { return -1L; }
    @Override public String getTitle() { return heading; }
    @Override public String getVersion() { return null; }
    @Override public String getArtistName() { return null; }
    @Override public String getDuration() { return null; }
    /**
     * The type "heading" matches neither "pdf" nor "video".
     */
    @Override public String getType() { return "heading"; }
    @Override public boolean isPurchased() { return false; }
    @Override public boolean isDownloadable() { return false; }
    @Override public boolean isDownloadAvailable() { return false; }
    @Override public boolean canDownload(boolean networkAvailable, boolean onWifi, SDIApplicationModel model) { return false; }
    @Override public boolean isSelectable() { return false; }
    @Override public boolean isStreamOnly() { return false; }
    @Override public boolean isOfflineStreamOnly() { return false; }
    /**
     * Returns a new empty list on each call.
     */
    @Override public List<? extends SDIPackage> getPackages() { return new ArrayList<SDIPackage>(); }
  }

  /**
   * The release's header: its title, artist, date, formats, wish list and buy buttons, review.
   */
  public static class HeaderWrapper extends JSACustomViewHolder {

    /**
     * These fields are filled by ButterKnife.inject in the constructor.
     */
    @InjectView(R.id.release_title_text_view) TextView mReleaseTitleTextView;
    @InjectView(R.id.release_artist_text_view) TextView mReleaseArtistTextView;
    @InjectView(R.id.release_date_text_view) TextView mReleaseDateTextView;
    @InjectView(R.id.release_packages_text_view) TextView mReleasePackagesTextView;
    @InjectView(R.id.wishlist_button) ImageButton mWishlistButton;
    @InjectView(R.id.buy_download_button_layout) View mBuyDownloadButtonLayout;
    @InjectView(R.id.buy_button) Button mBuyButton;
    @InjectView(R.id.download_button) Button mDownloadButton;
    @InjectView(R.id.release_status) TextView mReleaseStatus;
    @InjectView(R.id.review_layout) View mReviewLayout;
    @InjectView(R.id.review_text_view) TextView mReviewTextView;

    public HeaderWrapper(View row) {
      super(row);
      // Binds the annotated fields to views inside this row.
      ButterKnife.inject(this, row);
    }
  }

  /**
   * The heading of one disc's tracks.
   */
  public static class DiskHeaderWrapper extends JSACustomViewHolder {

    @InjectView(R.id.disk_header_text_view) TextView mDiskHeaderTextView;

    public DiskHeaderWrapper(View row) {
      super(row);
      ButterKnife.inject(this, row);
    }
  }

  /**
   * A track's row: its number or play state, title, artist, duration, buy and download controls.
   */
  public static class RowWrapper extends JSACustomViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

    @InjectView(R.id.row_layout) View mRowLayout;
    @InjectView(R.id.left_icon_image_view) ImageView mLeftIconImageView;
    @InjectView(R.id.play_progress_bar) ProgressBar mPlayProgressBar;
    @InjectView(R.id.track_number_text_view) TextView mTrackNumberTextView;
    @InjectView(R.id.title_text_view) TextView mTitleTextView;
    @InjectView(R.id.track_artist_text_view) TextView mTrackArtistTextView;
    @InjectView(R.id.track_duration_text_view) TextView mTrackDurationTextView;
    @InjectView(R.id.buy_download_layout) View mBuyDownloadLayout;
    @InjectView(R.id.buy_button) Button mBuyButton;
    @InjectView(R.id.buy_progress_bar) ProgressBar mBuyProgressBar;
    @InjectView(R.id.album_only_text_view) TextView mAlbumOnlyTextView;
    @InjectView(R.id.download_button) SDIDownloadButton mDownloadButton;

    public RowWrapper(SDIShopReleaseFragment fragment, View row) {
      super(fragment.getActivity(), row);
      ButterKnife.inject(this, row);
    }

    /**
     * Exposes the buy button to SDIShopItemRowUtil for the shared row binding.
     */
    @Override
    public TextView getBuyButton() {
      return mBuyButton;
    }
  }

  /**
   * The release's footer: its label and genres.
   */
  public static class FooterWrapper extends JSACustomViewHolder {

    /**
     * These fields are filled by ButterKnife.inject in the constructor.
     */
    @InjectView(R.id.release_footer_layout) View mReleaseFooterLayout;
    @InjectView(R.id.release_label_text_view) TextView mReleaseLabelTextView;
    @InjectView(R.id.release_tags_group) View mReleaseTagsGroup;
    @InjectView(R.id.release_tags_layout) FlowLayout mReleaseTagsLayout;

    public FooterWrapper(View row) {
      super(row);
      ButterKnife.inject(this, row);
    }
  }

  /**
   * Space below the list's last row.
   */
  public static class FooterSpacerWrapper extends JSACustomViewHolder {

    /**
     * Has no injected views; it only wraps the spacer view.
     */
    public FooterSpacerWrapper(View row) {
      super(row);
    }
  }
}

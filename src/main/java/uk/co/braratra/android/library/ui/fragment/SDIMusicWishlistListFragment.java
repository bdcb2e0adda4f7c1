/*
 * Shows the signed-in user's wish list in a checkable list and lets the user open, buy or delete
 * its products. A loader with a fixed id reads the stored wish list on a background thread and
 * asks the store for each product's details. Its result replaces the shared product list that the
 * adapter displays. The loading, loaded and initialized flags then decide whether the loading
 * layout or the empty/error layout shows. Property-change events from the application model
 * restart or refresh the loader, or drop purchased products. Deleting updates the list at once and
 * the stored wish list through a background service.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.loader.JSAModelLoader;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistDetailsJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.eo.server.xml.SDIXmlResponse;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIToolbarActionModeBaseFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIWishlistProductAdapter;
import uk.co.braratra.android.library.util.SDIPackageUtil;

/**
 * This class displays a list of wishlist items (releases).
 * <p/>
 */
public class SDIMusicWishlistListFragment extends SDIToolbarActionModeBaseFragment implements LoaderManager.LoaderCallbacks<List<SDIWishlistProduct>>, JSAOnEventListener<JSAPropertyChangeEvent>, SDIShopPackageSelectionDialogFragment.FragmentListener, SDIWishlistProductAdapter.AdapterListener {
	/**
	 * Id under which the products loader is registered with the activity's loader manager;
	 * deliverResults drops results from a loader with any other id.
	 */
	private static final int LOADER_ID_RELEASES = 50;

	@Inject SDIApplicationModel mModel;
	@Inject SDIDbHelper mDbHelper;
	@Inject SDIRuntimeConfig mRuntimeConfig;

	private SDIBaseNavigationDrawerFragment.DrawerFragmentListener drawerListener;
	/**
	 * The loader returned by initLoader; the "updating" event calls onContentChanged on it so it
	 * loads again once the wish list model has finished updating.
	 */
	private Loader<List<SDIWishlistProduct>> productsLoader;

	/**
	 * Backing list of the adapter, which is built on this same instance, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<SDIWishlistProduct> wishlistProducts = new ArrayList<>();
	/**
	 * False until the first result of the current loader is delivered; while false and the list is
	 * empty, the loading layout shows. The first delivery also starts the local wish list update
	 * service.
	 */
	private boolean loaded;
	/**
	 * Set at the end of onActivityCreated; the view-state, error and finish methods do nothing
	 * before it because the views and adapter may not exist yet.
	 */
	private boolean initialized;
	/**
	 * True from loader creation until results are delivered or the loader is reset.
	 */
	private boolean loading;
	/**
	 * String resource shown in the error layout; the retry button appears only when this is the
	 * wish list error text.
	 */
	private int errorMessageId = R.string.fragment_wishlist_list_empty_text;
	/**
	 * Product being bought, kept between the row tap, the package dialog and addToBasket, and
	 * highlighted in the adapter.
	 */
	private SDIWishlistProduct selectedProduct;
	private SDIWishlistProductAdapter wishlistAdapter;

	@InjectView(R.id.list_view) protected ListView mListView;
	@InjectView(R.id.loading_layout) protected View mLoadingLayout;
	@InjectView(R.id.error_layout) protected View mErrorLayout;

	public static SDIMusicWishlistListFragment newInstance() {
		SDIMusicWishlistListFragment fragment = new SDIMusicWishlistListFragment();
		new Bundle();
		return fragment;
	}

	/**
	 * Forces the Loader to restart.
	 */

	private void reloadLoader() {
		// Clearing loaded first makes an empty list show as loading, not as the empty message,
		// until the new result arrives.
		loaded = false;
		// Destroying before initLoader forces a fresh loader; initLoader alone would reuse an
		// existing loader with this id and hand back its old result.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID_RELEASES);
		productsLoader = getActivity().getSupportLoaderManager().initLoader(LOADER_ID_RELEASES, null, this);
	}

	private void finishIfEmpty() {

		if (!isAdded() || !initialized) {
			return;
		}

		// Purchased products are removed before the check, so a wish list whose every product has
		// just been bought closes the activity.
		removeUnavailableProducts();

		// finish the activity.

		if (wishlistProducts.isEmpty()) {
			getActivity().finish();
		}

	}

	private void updateViewState() {

		if (!isAdded() || !initialized) {
			return;
		}

		boolean isEmpty = wishlistProducts.isEmpty();
		// Loading shows only when there is nothing to list; with products present, a running
		// update or load leaves the list visible. Example: an empty list before the first delivery
		// (loaded false) shows loading; the same empty list after delivery, with no update
		// running, shows the error layout.
		boolean isLoading = (mModel.getWishlistModel().isUpdating() || loading || !loaded) && isEmpty;
		boolean isError = isLoading == false && isEmpty;

		System.out.println("isError == " + isError);

		mLoadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mErrorLayout.setVisibility(isError ? View.VISIBLE : View.GONE);

		updateErrorView(this.errorMessageId);

	}

	/**
	 * Updates the error view with the specified message and the retry button.
	 */

	private void updateErrorView(int errorMessageId) {

		// make sure we are added and initialized.

		if (!isAdded() || !initialized) {
			return;
		}

		// update the text view.

		TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.txt_text);
		// A resource id of zero or less hides the text instead of setting it.
		errorTextView.setVisibility(this.errorMessageId > 0 ? View.VISIBLE : View.GONE);

		if (this.errorMessageId > 0) {
			errorTextView.setText(errorMessageId);
		}

		// update the retry button.

		boolean showRetry = errorMessageId == R.string.fragment_wishlist_list_error_text;
		Button retryButton = (Button) mErrorLayout.findViewById(R.id.btn_retry);
		retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
		// The retry button restarts the loader from scratch, so loaded is cleared and the loading
		// layout shows again.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadLoader();
			}
		});

	}

	/**
	 * Adds the specified product to the basket, asking for a package if there are several.
	 */

	public void addProductToBasket(SDIWishlistProduct product) {
		// The product must be stored before getPackages, which filters that product's packages by
		// the runtime config.
		setSelectedProduct(product);
		// The size is checked on the filtered packages, and the id is read from that same
		// filtered list.
		if (getPackages().size() == 1) {
			addToBasket(getPackages().get(0).getPackageId());
		} else {
			// With no available package or several, the selection dialog is shown; it reads the
			// choices back through getPackages and answers through onPackageSelected or
			// onPackageSelectionDismissed.
			SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.newInstance();
			fragment.setListener(this);
			fragment.show(getFragmentManager(), "package_selection_dialog_tag");
		}
	}

	/**
	 * @inheritDoc
	 */

	@Override
	protected boolean onListItemClick(AbsListView listView, View view, int position, long id) {

		// When the base class consumes the click, this returns false and no release is opened.
		if (super.onListItemClick(listView, view, position, id)) {
			return false;
		}

		// get the release from the position.

		SDIWishlistProduct product = (SDIWishlistProduct) listView.getItemAtPosition(position);
		if (product == null) {
			return true;
		}

		// open the release.

		SDIShopReleaseActivity.start(getActivity(), Intent.FLAG_ACTIVITY_CLEAR_TOP, product, "up_home_finish");

		return true;
	}

	protected int[] getMenuResIds() {
		return new int[]{R.menu.menu_shop_wishlist};
	}

	/**
	 * The action mode title is only the count of checked rows, for example "3".
	 */
	protected CharSequence getSelectedCountText() {
		return String.valueOf(getSelectedItemCount());
	}

	@NonNull
	protected BaseAdapter getListAdapter() {
		return wishlistAdapter;
	}

	@NonNull
	protected AbsListView getListView() {
		return mListView;
	}

	@Override
	public void onPackageSelectionDismissed() {
		// Clearing the selection also removes the row highlight in the adapter.
		setSelectedProduct(null);
	}

	@Override
	public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
		fragment.dismiss();
		addToBasket(item.getPackageId());
	}

	/**
	 * Adds the selected package to the basket.
	 */

	public void addToBasket(long packageId) {

		SDIBasketModel basketModel = SDIUiApplication.getUiInstance().getBasketModel();
		// The basket is emptied first so it holds only this product with the chosen package;
		// selectedProduct must already be set, as addProductToBasket does.
		basketModel.clear();
		basketModel.addItem(selectedProduct, packageId);

		// The purchase result comes back through onActivityResult.
		SDIUiShopHelper.startPurchaseActivity(this);

	}

	/**
	 * @inheritDoc
	 */

	@Override
	public List<? extends SDIPackage> getPackages() {
		return SDIPackageUtil.getAvailablePackages(this.selectedProduct, this.mRuntimeConfig);
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// With nothing checked no action runs and the click is reported as not handled.
		if (getSelectedItemCount() == 0) {
			return false;
		}

		// check the type of button.

		switch (item.getItemId()) {
			case R.id.menu_delete:
				// Every checked row's product is removed, then action mode ends.
				removeCheckedProducts(mListView.getCheckedItemPositions());
				mode.finish();
				return true;
		}

		return super.onActionItemClicked(mode, item);
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (SDIApplication.isDebug()) {
			JSALogUtil.logMethodEntry();
		}

		// get the drawer listener.

		drawerListener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener) getActivity();

		// listen for property changes.

		mModel.addEventListener(this);

		// set up the action bar.

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.fragment_wishlist_list_title);
		}

		// drawerListener is the host activity cast to DrawerFragmentListener, and the action bar
		// code casts it to AppCompatActivity, so a host without both makes these casts throw
		// ClassCastException.
		drawerListener.onDrawerFragmentCreated();

		// setup the UI.

		wishlistAdapter = new SDIWishlistProductAdapter(this, wishlistProducts, this);
		// The adapter wraps wishlistProducts itself, so in-place changes to that list reach the
		// rows after notifyDataSetChanged; it also receives recycled row views.
		mListView.setAdapter(wishlistAdapter);
		mListView.setRecyclerListener(wishlistAdapter);
		// Reapplies a selection kept on the retained instance, now that an adapter exists to
		// highlight it.
		setSelectedProduct(selectedProduct);

		// Rows can be checked; the delete action reads them from the list view's checked
		// positions.
		wishlistAdapter.setCheckable(true);

		mListView.setEmptyView(mErrorLayout);

		// restart the loader if we have an email.

		if (mModel.getUserEmail() != null) {
			// Without an email no loader starts; loaded stays false, so the empty list shows as
			// loading until the "user_email" event restarts it. updateViewState returns early here
			// because initialized is still false.
			reloadLoader();
		}

		// mark the fragment as initialized.

		initialized = true;
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// let the shop helper handle the result.

		if (SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this)) {
			// The selection is cleared only when the shop helper handles the result; the basket is
			// reset in every case.
			setSelectedProduct(null);
		}

		// reset the basket model.

		SDIUiApplication.getUiInstance().getBasketModel().reset();
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so the product list, flags and
		// selection survive activity recreation while onActivityCreated rebuilds the adapter on
		// the same list.
		setRetainInstance(true);
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public Loader<List<SDIWishlistProduct>> onCreateLoader(int i, Bundle bundle) {

		// A loader is made only for this id and only while attached; any other case returns null.
		if (isAdded()) {
			switch (i) {
				case LOADER_ID_RELEASES:
					// Marks loading before the background work starts, so the view state shows
					// loading for an empty list.
					loading = true;
					updateViewState();
					return new WishlistListLoader(getActivity(), mModel, mDbHelper);
			}
		}

		return null;
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shop_wishlist_list, container, false);
		ButterKnife.inject(this, view);

		mListView.setOnItemClickListener(this);

		return view;
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onDestroy() {
		super.onDestroy();
		mModel.removeEventListener(this);
	}

	public void onEvent(JSAPropertyChangeEvent event) {

		SDIWishlistModel wishlistModel = mModel.getWishlistModel();

		// check which variable has changed.

		if (event.equals("user_email")) {
			// The email branch restarts the loader; the purchased-ids branch drops purchased
			// products and may close the activity.
			reloadLoader();
		} else if (event.equals("session_purchased_sdi_ids")) {
			finishIfEmpty();
		} else if (event.equals("updating")) {
			// Once the model stops updating, the loader is told its content changed so it reads
			// the stored wish list again; the view state is refreshed either way.
			if (!wishlistModel.isUpdating() && productsLoader != null) {
				productsLoader.onContentChanged();
			}
			updateViewState();
		}

	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onLoadFinished(Loader<List<SDIWishlistProduct>> listLoader, List<SDIWishlistProduct> products) {
		deliverResults(listLoader, products);
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onLoaderReset(Loader<List<SDIWishlistProduct>> listLoader) {
		// The loader's data is no longer valid, so the list is emptied and loading cleared.
		wishlistProducts.clear();
		wishlistAdapter.notifyDataSetChanged();
		loading = false;
		updateViewState();
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onResume() {
		super.onResume();
		SDIApplication.getTracker().trackScreen("Wish list");
	}

	/**
	 * @inheritDoc
	 */

	@Override
	public void onStart() {
		super.onStart();
		updateViewState();
	}

	/**
	 * Removes all purchased products from the wishlist.
	 */

	private void removeUnavailableProducts() {

		List<SDIWishlistProduct> downloadedProducts = new ArrayList<>();
		SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();

		for (SDIWishlistProduct product : wishlistProducts) {

			// A product whose release id is -1 is checked by its SDI id instead. Example: release
			// id -1 and SDI id 42 give isPurchased(42).
			long releaseId = (product.getReleaseId() != -1L) ? product.getReleaseId() : product.getSdiId();

			// only collect the product if it has been purchased.

			if (shopHomeModel.isPurchased(releaseId)) {
				downloadedProducts.add(product);
			}

		}

		// With nothing purchased, no list refresh or service start happens.
		if (downloadedProducts.isEmpty()) {
			return;
		}

		removeProducts(downloadedProducts);

	}

	/**
	 * Removes the checked products from the wishlist.
	 */

	private void removeCheckedProducts(SparseBooleanArray checkedItemPositions) {
		List<SDIWishlistProduct> products = new ArrayList<>();
		// The array can hold positions whose value is false, so each value is tested rather than
		// taking every key.
		for (int i = 0; i < checkedItemPositions.size(); i++) {

			int position = checkedItemPositions.keyAt(i);
			boolean isChecked = checkedItemPositions.get(position);
			// Positions index the list view, so the product is read back through it.
			SDIWishlistProduct release = (SDIWishlistProduct) mListView.getItemAtPosition(position);

			if (isChecked) {
				products.add(release);
			}

		}

		removeProducts(products);
	}

	private void removeProducts(List<SDIWishlistProduct> products) {
		// removeAll matches by the products' equals; the list updates at once and the stored wish
		// list is changed by the intent service in the background.
		wishlistProducts.removeAll(products);
		wishlistAdapter.notifyDataSetChanged();
		SDIDatabaseJobLauncher.RemoveProductsFromWishlistIntentService.start(getActivity(), products);
	}

	/**
	 * Delivers the loaded list of products to the adapter.
	 */

	public void deliverResults(Loader<List<SDIWishlistProduct>> listLoader, List<SDIWishlistProduct> wishlist) {

		// Results are dropped if the fragment has been detached or they come from another loader.
		if (!isAdded() || listLoader.getId() != LOADER_ID_RELEASES) {
			return;
		}

		// update the list of products.

		wishlistProducts.clear();

		// A null result leaves the list empty, which then shows as the empty/error layout.
		if (wishlist != null) {
			wishlistProducts.addAll(wishlist);
		}

		wishlistAdapter.notifyDataSetChanged();
		loading = false;
		updateViewState();

		// update the local wishlist on the first load.

		if (!loaded) {
			// Runs only on the first delivery after loaded was cleared, that is once per
			// reloadLoader.
			SDIDatabaseJobLauncher.UpdateLocalWishlistIntentService.start(getActivity().getApplicationContext());
		}

		loaded = true;
	}

	private void setSelectedProduct(SDIWishlistProduct selectedProduct) {
		this.selectedProduct = selectedProduct;
		// Before onActivityCreated there is no adapter, so only the field is set;
		// onActivityCreated applies it later.
		if (wishlistAdapter != null) {
			// Example: a product with release id 7 highlights id 7; one without a release id uses
			// its SDI id; no product passes -1.
			long selectedProductId = this.selectedProduct != null ? selectedProduct.hasReleaseId() ? selectedProduct.getReleaseId() : selectedProduct.getSdiId() : -1;
			wishlistAdapter.setSelectedProductId(selectedProductId);
			wishlistAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads the wish list kept on the device (as the wish-list job last brought it from the store),
	 * with what the store tells of each product: its title, artist, cover and prices. Nobody signed
	 * in, it is empty. A product the store can't tell of is listed without its details.
	 */
	static class WishlistListLoader extends JSAModelLoader<List<SDIWishlistProduct>> {

		private final SDIApplicationModel model;
		private final SDIDbHelper dbHelper;

		WishlistListLoader(Context context, SDIApplicationModel model, SDIDbHelper dbHelper) {
			super(context);
			this.model = model;
			this.dbHelper = dbHelper;
		}

		@Override
		public List<SDIWishlistProduct> loadInBackground() {
			final List<SDIWishlistProduct> wishlist = new ArrayList<>();
			// With no signed-in email an empty list is returned without reading the database.
			if (model.getUserEmail() == null) {
				return wishlist;
			}
			wishlist.addAll(SDIWishlistProduct.getProducts(dbHelper.getReadableDatabase()));
			for (final SDIWishlistProduct product : wishlist) {
				// On cancellation the detail requests stop; products not yet visited are still
				// returned, without details.
				if (isLoadInBackgroundCanceled()) {
					break;
				}
				try {
					loadDetails(product);
				} catch (Exception e) {
					JSALogUtil.logException("wish list product details not loaded: " + product.getSdiId(), e);
				}
			}
			return wishlist;
		}

		/** Asks the store for the release, or the track (with its release), of the product. */
		private void loadDetails(SDIWishlistProduct product) throws Exception {
			final List<JSATuple<String, String>> query = new ArrayList<>();
			// A track SDI id other than -1 makes the product a track; otherwise its release SDI id
			// is queried. Example: track id 55 sends trackid=55 to /1.2/track/details.
			final boolean track = product.getTrackSdiId() != -1L;
			query.add(new JSATuple<>(track ? "trackid" : "releaseid", Long.toString(track ? product.getTrackSdiId() : product.getReleaseSdiId())));
			final SDIPurchasableSearchResult.XmlDetailsResponse response = SDIXmlResponse.fetch(getContext(), track ? "/1.2/track/details" : "/1.2/release/details",
					query, SDIPurchasableSearchResult.XmlDetailsResponse.class, "store");
			// If the response lacks the expected track or release, the product is left unchanged.
			// For a track, the release title, version and cover come from the track's release,
			// each null when there is none.
			if (track && response.getTrack() != null) {
				final SDIGetArtistTopTracksJob.XmlTrack xmlTrack = response.getTrack();
				final SDIGetArtistReleasesJob.XmlRelease release = xmlTrack.getRelease();
				final SDIGetArtistDetailsJob.XmlArtist artist = xmlTrack.getArtist();
				product.setDetails(xmlTrack.getTitle(), xmlTrack.getVersion(), artist != null ? artist.getId() : -1L, artist != null ? artist.getName() : null,
						release != null ? release.getTitle() : null, release != null ? release.getVersion() : null, release != null ? release.getImageUrl() : null,
						xmlTrack.getDownload() != null ? xmlTrack.getDownload().getPackages() : null);
			} else if (!track && response.getRelease() != null) {
				final SDIGetArtistReleasesJob.XmlRelease release = response.getRelease();
				final SDIGetArtistDetailsJob.XmlArtist artist = release.getArtist();
				// For a release, its own title and version fill both the product fields and the
				// release fields.
				product.setDetails(release.getTitle(), release.getVersion(), artist != null ? artist.getId() : -1L, artist != null ? artist.getName() : null,
						release.getTitle(), release.getVersion(), release.getImageUrl(),
						release.getDownload() != null ? release.getDownload().getPackages() : null);
			}
		}
	}
}

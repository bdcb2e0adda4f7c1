/*
 * Shows the releases recommended alongside one release, lets the user open any of them, and lets
 * the user buy one. The release id comes from the host activity's intent. onActivityCreated builds
 * the adapter and starts a background retrieval unless one is already marked as running. The
 * retrieval task's callbacks either replace the shared item list and the adapter's contents, or
 * show an error with a retry button in the empty view. Choosing to buy a row either sends its
 * single package straight to the basket or opens a package-selection dialog, and that dialog
 * reports back through onPackageSelected or onPackageSelectionDismissed.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetRecommendedReleasesJob;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIRecommendedReleaseListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIReleaseRecommendedItem;
import uk.co.braratra.android.library.util.SDIPackageUtil;

public class SDIShopRecommendedReleaseListFragment extends SDIBaseDaggerListFragment implements
		SDIShopPackageSelectionDialogFragment.FragmentListener, SDIRecommendedReleaseListAdapter.AdapterListener {

	// Member Variables - UI
	private LinearLayout emptyView;

	// Member Variables - Misc
	private long releaseId;
	/**
	 * True from the moment a retrieval task is constructed until its onSuccess or onFailure runs.
	 * While it is true, onActivityCreated reuses a copy of recommendedItems and starts no new
	 * fetch.
	 */
	private boolean retrieving;
	boolean hasSavedState;
	/**
	 * String resource id of a message to show again when the view is rebuilt, with -1 meaning
	 * none. onFailure sets it and onSuccess resets it.
	 */
	private int pendingMessage;
	private View contentView;
	/**
	 * Written by the task's onSuccess and read by clearSelection and onActivityCreated. The
	 * adapter is given its own copy of this list rather than the list itself.
	 */
	private List<SDIReleaseRecommendedItem> recommendedItems = Collections.synchronizedList(new ArrayList<SDIReleaseRecommendedItem>());
	private SDIRecommendedReleaseListAdapter adapter;

	// Member Variables - State
	private SDIReleaseRecommendedItem selectedItem;

	@Inject SDIApplicationModel mModel;
	@Inject SDIRuntimeConfig mRuntimeConfig;

	/**
	 * A releaseId of -1 stands for "no release extra found", and a pendingMessage of -1 stands for
	 * "no message pending".
	 */
	public SDIShopRecommendedReleaseListFragment(){
		super();
		hasSavedState = false;
		releaseId = -1;
		retrieving = false;
		pendingMessage = -1;
	}

	@Override public void onSelectionCleared(){
		clearSelection();
	}

	/**
	 * Uses adapter, so it only works once onActivityCreated has created it.
	 */
	private void clearSelection(){
		for (SDIReleaseRecommendedItem releaseRecommendedItem : recommendedItems){
			releaseRecommendedItem.setSelected(false);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads selectedItem, so it only gives a meaningful result after choosePackage has stored the
	 * row being bought.
	 */
	@Override public List<? extends SDIPackage> getPackages(){
		return SDIPackageUtil.getAvailablePackages(selectedItem, mRuntimeConfig);
	}

	/**
	 * Empties the basket first, so the purchase covers only this one item. The purchase result
	 * comes back through onActivityResult.
	 */
	public void addToBasket(long packageId){
		final SDIBasketModel basketModel = SDIUiApplication.getInstance().getBasketModel();
		basketModel.clear();
		basketModel.addItem(selectedItem, packageId);
		SDIUiShopHelper.startPurchaseActivity(this);
	}

	@Override public void onPackageSelected(DialogFragment fragment, SDIPackage item){
		fragment.dismiss();
		addToBasket(item.getPackageId());
	}

	@Override public void onPackageSelectionDismissed(){
		clearSelection();
	}

	/**
	 * With exactly one available package, that package is added without asking. With zero packages
	 * or with two or more, the selection dialog is shown and this fragment becomes its listener.
	 */
	@Override public void choosePackage(SDIReleaseRecommendedItem selectedItem){
		this.selectedItem = selectedItem;

		// a single available package goes straight to the basket
		if (getPackages().size() == 1){
			final SDIPackage selectedPackage = getPackages().get(0);

			addToBasket(selectedPackage.getId());
		}
		else {
			final SDIShopPackageSelectionDialogFragment packageSelectionDialogFragment = SDIShopPackageSelectionDialogFragment.newInstance();
			packageSelectionDialogFragment.setListener(this);
			packageSelectionDialogFragment.show(getFragmentManager(), "package_selection_dialog_tag");
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		if (SDIApplication.isAppReady()){
			JSALogUtil.logMethodCall();
		}

		// The loading cover becomes the list's empty view, so it is visible while the adapter
		// holds no rows.
		this.contentView = getView().findViewById(R.id.shop_release_listing_content);
		getListView().setEmptyView(getView().findViewById(R.id.shop_release_listing_loading_cover));
		emptyView = (LinearLayout) getListView().getEmptyView();

		if (getActivity().getIntent() != null){
			// Stays -1 when the intent has no such extra.
			releaseId = getActivity().getIntent().getLongExtra("EXTRA_RELEASE_SDIID", -1);
		}

		getListView().setFastScrollEnabled(true);
		// When no retrieval is running, the adapter starts empty and is filled by onSuccess.
		// Otherwise it starts from a copy of the items already held.
		adapter = new SDIRecommendedReleaseListAdapter(getActivity(), (!retrieving) ? new ArrayList<SDIReleaseRecommendedItem>() : JSAArrayUtil.copySynchronized(recommendedItems, true), this);
		getListView().setAdapter(adapter);
		getListView().setRecyclerListener(adapter);
		adapter.setActionsEnabled(true);

		if (!retrieving){
			final RetrieveReleaseRecommendedList retrieveReleaseRecommendedList = new RetrieveReleaseRecommendedList(getActivity(), SDIGetRecommendedReleasesJob.create(releaseId));
			retrieveReleaseRecommendedList.execute(new Bundle[0]);
		}
		else if (pendingMessage != -1){
			showMessage(pendingMessage);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Selection is cleared only when the shop helper reports that it handled this result.
		if (SDIUiShopHelper.handlePurchaseResult(requestCode, resultCode, data, this)){
			clearSelection();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_shop_release_listing, container, false);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id){
		// Opens the release screen for the tapped row, passing its ids, titles, artist and image
		// along with the "up_home_finish" option.
		final SDIReleaseRecommendedItem selectedItem = (SDIReleaseRecommendedItem) l.getItemAtPosition(position);
		final SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
		activityExtras.releaseId = selectedItem.getReleaseId();
		activityExtras.releaseTitle = selectedItem.getReleaseTitle();
		activityExtras.artistName = selectedItem.getArtistName();
		activityExtras.artistId = selectedItem.getArtistId();
		activityExtras.imageUrl = selectedItem.getImageUrl();
		activityExtras.releaseType = selectedItem.getReleaseType();
		SDIShopReleaseActivity.start(getActivity(), activityExtras, "up_home_finish");
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Hides the list and shows the empty view with the given text. Any message other than the
	 * loading text also shows a retry button.
	 */
	private void showMessage(final Integer messageId){
		emptyView.setVisibility(View.VISIBLE);
		if (isAdded()){
			getListView().setVisibility(View.GONE);
		}
		if (isAdded()){
			getListView().getEmptyView().setVisibility(View.VISIBLE);
		}
		final TextView loavingOrError = (TextView) emptyView.findViewById(R.id.loading);
		loavingOrError.setText(messageId);
		loavingOrError.setVisibility(View.VISIBLE);

		// anything but the loading message offers a retry
		if (messageId != R.string.shop_release_listing_loading){
			final Button tryAgainButton = (Button) emptyView.findViewById(R.id.try_again_button);
			tryAgainButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// A retry switches back to the loading text and runs the same job again with
					// the same releaseId.
					tryAgainButton.setVisibility(View.GONE);
					loavingOrError.setVisibility(View.VISIBLE);
					loavingOrError.setText(R.string.shop_release_listing_loading);

					final RetrieveReleaseRecommendedList retrieveReleaseRecommendedList = new RetrieveReleaseRecommendedList(getActivity(), SDIGetRecommendedReleasesJob.create(releaseId));
					retrieveReleaseRecommendedList.execute(new Bundle[0]);
				}
			});
			tryAgainButton.setVisibility(View.VISIBLE);
		}
	}

	private class RetrieveReleaseRecommendedList extends JAAuthenticatedBackgroundJobAsyncTask {

		/**
		 * Marks retrieval as started and swaps visibility as soon as the task is constructed,
		 * before it executes.
		 */
		public RetrieveReleaseRecommendedList(final Activity context, final Job job){
			super(context, job);
			retrieving = true;
			contentView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		@Override
		protected void onFailure(final JAError error){
			// Recorded so that a rebuilt view can show the error again.
			pendingMessage = R.string.jsa_background_job_error;
			showMessage(R.string.jsa_background_job_error);
			retrieving = false;
		}

		@Override
		protected void onSuccess(final Bundle result){

			// Replaces the previous results instead of appending to them.
			recommendedItems.clear();
			recommendedItems.addAll(SDIGetRecommendedReleasesJob.getReleases(result));
			pendingMessage = -1;

			if (adapter != null){
				adapter.clear();
				adapter.addAll(recommendedItems);
			}
			adapter.notifyDataSetChanged();

			contentView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			retrieving = false;
		}
	}
}

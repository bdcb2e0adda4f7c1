/*
 * Shows purchasable packages in a bottom sheet and reports the user's choice through a
 * FragmentListener. onCreateDialog builds an SDIBottomSheetDialog with this fragment as its
 * listener, and the sheet hands its view back through onSheetItemClick. That method fetches the
 * packages from the listener and gives them to a RecyclerViewAdapter, which binds each row and
 * forwards a tap to onPackageSelected. setListener must be called before the sheet is set up,
 * because onSheetItemClick and onDismiss both call the listener without a null check.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPrice;
import uk.co.braratra.android.library.ui.custom.SDIBottomSheetDialog;

public class SDIShopPackageSelectionDialogFragment extends DialogFragment implements SDIBottomSheetDialog.BottomSheetDialogListener {

    // == Public Interface =============================================================================================

    public interface FragmentListener {
        /**
         * Supplies the rows; it is read once, when the sheet's view is set up.
         */
        List<? extends SDIPackage> getPackages();
        /**
         * Receives the dialog along with the package; nothing in this class dismisses the sheet
         * after a selection.
         */
        void onPackageSelected(DialogFragment fragment, SDIPackage item);
        /**
         * Called from onDismiss on every dismissal, including one caused by a cancel.
         */
        void onPackageSelectionDismissed();
    }

    public static SDIShopPackageSelectionDialogFragment newInstance() {
        return new SDIShopPackageSelectionDialogFragment();
    }

    // == Variables ====================================================================================================

    private SDIBottomSheetDialog bottomSheet;
    /**
     * A plain field that is not kept in arguments or saved state, so a recreated fragment needs
     * setListener again.
     */
    private FragmentListener listener;

    // views
    private RecyclerView recyclerView;
    private int selectedPosition;

    // == Methods ======================================================================================================

    @Override
    public void onSheetItemClick(View view) {

        // Cancel on title touch
        ((TextView) view.findViewById(R.id.dialog_package_select__title)).setOnTouchListener(new View.OnTouchListener() {
            // Cancels on any touch event, including the first ACTION_DOWN, and returns true to
            // consume it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                bottomSheet.cancel();
                return true;
            }
        });

        // Create recyclerview
        this.recyclerView = (RecyclerView) view.findViewById(R.id.dialog_package_select__recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Create adapter
        List<? extends SDIPackage> items = this.listener.getPackages();
        // The adapter gets this fragment for string lookups and to pass to onPackageSelected.
        this.recyclerView.setAdapter(new RecyclerViewAdapter(getActivity(), items, this, this.listener));
        // This item touch listener never intercepts, so touches reach the rows as usual.
        this.recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView parent, MotionEvent event) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

            @Override
            public boolean onInterceptTouchEvent(RecyclerView parent, MotionEvent event) { return false; }
        });

        // Scroll then pan.
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            private float startY;
            // Pixels of vertical travel from ACTION_DOWN before a move counts as a drag.
            private float dragThreshold = 5.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Past the threshold the parent is allowed to intercept again and the list
                        // asks not to be intercepted; within it the parent is kept from
                        // intercepting. For example, down at y=100 and a move to y=104 stays under
                        // the threshold, while y=106 crosses it.
                        if (Math.abs(this.startY - event.getY()) > this.dragThreshold) {
                            recyclerView.getParent().requestDisallowInterceptTouchEvent(false);
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                        } else {
                            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                // Returns false so the RecyclerView still gets every event and handles its own
                // scrolling.
                return false;
            }
        });

        // Size the list to fit all items
        LinearLayout.LayoutParams recyclerViewParams = (LinearLayout.LayoutParams) this.recyclerView.getLayoutParams();
        // Height is the item count times the row height; for example, 3 packages with a 72 px row
        // give 216 px, and an empty list gives 0.
        recyclerViewParams.height = items.size() * getResources().getDimensionPixelSize(R.dimen.package_select__recycler_view__item_height);

    }

    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passes the layout id and this fragment as listener; the sheet returns its view through
        // onSheetItemClick.
        this.bottomSheet = new SDIBottomSheetDialog(getActivity(), R.layout.bottom_sheet_package_select, this);
        return this.bottomSheet;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Tells the listener on every dismissal, whether after a selection or after a cancel.
        this.listener.onPackageSelectionDismissed();
    }

    // == Inner Class ==================================================================================================

    static public class RecyclerViewAdapter extends RecyclerView.Adapter {
        private List<? extends SDIPackage> packages;
        private FragmentListener listener;
        private DialogFragment dialogFragment;
        @SuppressWarnings("WeakerAccess")
        @Inject
        SDIRuntimeConfig mRuntimeConfig;

        RecyclerViewAdapter(@NonNull Context context, List<? extends SDIPackage> packages, DialogFragment dialogFragment, FragmentListener listener ) {
            this.packages = packages;
            this.listener = listener;
            this.dialogFragment = dialogFragment;
            // Fills mRuntimeConfig before any row is bound, since bindItemViewHolder reads it.
            JDHInjectUtil.inject(context, this);
        }

        @Override
        public int getItemCount() {
            return this.packages.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same holder type; viewType is not consulted.
            return this.createItemViewHolder(parent, viewType);
        }

        public ListItemViewHolder createItemViewHolder(ViewGroup parent, int viewTypes) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package_select, parent, false);
            ListItemViewHolder holder = new ListItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemViewHolder is the only source of holders.
            bindItemViewHolder((ListItemViewHolder) holder, position);
        }

        public void bindItemViewHolder(ListItemViewHolder holder, int position) {

            final SDIPackage sdiPackage = this.packages.get(position);
            SDIPrice price = sdiPackage.getPrice();
            holder.mDescription.setText(SDIPackage.Util.getDescription(sdiPackage, sdiPackage.getType()));
            holder.mPrice.setText(sdiPackage.getPrice().getFormattedDisplayPrice());

            // Was price, (if on sale)
            if(mRuntimeConfig.isSalePriceEnabled() && price.isOnSale() ){
                // The struck retail price is shown only when sale prices are enabled in the
                // runtime config and this price is on sale.
                String wasString = this.dialogFragment.getString(R.string.dialog_package_select__was_price);
                String priceString = price.getFormattedRetailPrice();
                // The strike starts one past the label, after the joining space, and runs to the
                // end, so only the retail price is struck. For example, "Was 4.99" strikes indices
                // 4 to 8.
                SpannableString spannableString = new SpannableString(wasString + " " + priceString);
                ((Spannable) spannableString).setSpan(
                        new StrikethroughSpan(),
                        wasString.length()+1,
                        ((Spannable) spannableString).length(),
                        holder.mWasPrice.getPaintFlags());
                holder.mWasPrice.setText(spannableString);
                holder.mWasPrice.setVisibility(View.VISIBLE);
            } else {
                // Hidden in the else branch because a recycled holder may still show an earlier
                // row's was-price.
                holder.mWasPrice.setVisibility(View.GONE);
            }

            // Selection listener on the whole item layout
            holder.mLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // sdiPackage is final, so each click reports the package bound at this
                    // position.
                    listener.onPackageSelected( dialogFragment, sdiPackage);
                }
            });
        }
    }

    // == Views ====================================================================================================

    static class ListItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mLayout;
        public TextView mDescription;
        public TextView mPrice;
        public TextView mWasPrice;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            // Looks the four views up once per holder, so binding needs no further lookups.
            this.mLayout = (LinearLayout) itemView.findViewById(R.id.item_package_select__layout);
            this.mDescription = (TextView) itemView.findViewById(R.id.item_package_select__description);
            this.mPrice = (TextView) itemView.findViewById(R.id.item_package_select__price);
            this.mWasPrice = (TextView) itemView.findViewById(R.id.item_package_select__was_price);
        }
    }
}

/*
 * Runs a checkout confirmation dialog that loads the shared basket, lets the user pick how to pay
 * and submits the purchase. A FragmentState value drives the flow. Most steps check the current
 * state before acting, so late background results or repeated callbacks are ignored, and setState
 * redraws the views through updateViews. Three AsyncTasks do the slow work in order: the basket
 * update, then reading saved cards from the database unless the basket is free, then the purchase.
 * Their results come back on the main thread into the handler methods. The host activity
 * implements FragmentListener and answers through onCardSelected, onPaymentCancelled,
 * onCheckoutRequested and onPaymentMethodCleared.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.ui.SDIShopPurchasePaypalActivity;
import uk.co.braratra.android.library.ui.helper.SDIBasketAdapter;
import uk.co.braratra.android.library.util.SDIShopUtil;

/**
 * Retained across configuration changes, so the state, the basket reference and any running task
 * outlive the activity. Views are bound again in onCreateDialog, onActivityCreated and onStart
 * each time.
 */
public class SDIShopPurchaseConfirmationDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Each state carries two flags that updateViews reads: contentVisible shows the total price,
     * and loading shows the progress overlay.
     */
    private enum FragmentState {
        IDLE(false, false),
        LOADING_BASKET(false, true),
        LOADING_CREDIT_CARDS(false, true),
        SELECTING_PAYMENT(true, false),
        ADDING_CREDIT_CARD(true, false),
        PURCHASING(true, true),
        PURCHASE_COMPLETED(false, false),
        BASKET_ERROR(false, false);

        private boolean contentVisible;
        private boolean loading;

        FragmentState(boolean contentVisible, boolean loading) {
            this.contentVisible = contentVisible;
            this.loading = loading;
        }

        public boolean isContentVisible() {
            return this.contentVisible;
        }

        /**
         * True only for SELECTING_PAYMENT and ADDING_CREDIT_CARD. PURCHASING keeps the price
         * visible but is loading, so the payment controls hide behind the overlay.
         */
        public boolean isPaymentVisible() {
            return this.contentVisible && !isLoading();
        }

        public boolean isLoading() {
            return this.loading;
        }
    }

    /**
     * Spinner adapter over the fragment's own creditCards list, which it holds by reference rather
     * than copying. Whoever changes that list must call notifyDataSetChanged afterwards. Labels
     * come from the fragment so the placeholder entries read as text rather than masked numbers.
     */
    private static class SimpleSpinnerAdapter extends BaseAdapter {

        private final List<SDICreditCard> cards;

        private final LayoutInflater inflater;

        private SDIShopPurchaseConfirmationDialogFragment fragment;

        /**
         * Throws IllegalArgumentException for a null list or context; the fragment argument is not
         * checked.
         */
        public SimpleSpinnerAdapter(SDIShopPurchaseConfirmationDialogFragment context, Context appContext, List<SDICreditCard> creditCards) {
            if (creditCards == null || appContext == null) {
                throw new IllegalArgumentException();
            }

            this.cards = creditCards;
            this.inflater = LayoutInflater.from(appContext);
            this.fragment = context;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public SDICreditCard getItem(int i) {
            return cards.get(i);
        }

        @Override
        public long getItemId(int i) {
            SDICreditCard creditCard = getItem(i);
            // Placeholder entries report their negative ids, from -100 to -400; a null entry maps
            // to -1.
            return creditCard == null ? -1 : creditCard.getId();
        }

        @Override
        public View getView(int i, View reuse, ViewGroup viewGroup) {
            // Inflates a row only when the spinner offers no view to recycle. The closed spinner
            // and its drop-down use separate layouts and text view ids.
            if (reuse == null) {
                reuse = inflater.inflate(2130903197, viewGroup, false);
            }

            TextView view = (TextView) reuse.findViewById(R.id.SDISpinnerTextView);

            view.setText(getLabel(view.getContext(), getItem(i)));

            return reuse;
        }

        @Override
        public View getDropDownView(int i, View reuse, ViewGroup viewGroup) {
            if (reuse == null) {
                reuse = inflater.inflate(2130903196, viewGroup, false);
            }

            TextView view = (TextView) reuse.findViewById(R.id.SDINonSelectedSpinnerTextView);

            view.setText(getLabel(view.getContext(), getItem(i)));

            return reuse;
        }

        private String getLabel(Context context, SDICreditCard creditCard) {
            return fragment.getCardLabel(context, creditCard);
        }
    }

    /**
     * Refreshes the basket off the main thread and yields null on success or the error to show.
     * When the exception carries no error, the basket's last recorded error is used instead.
     */
    private class SetupBasketAsyncTask extends AsyncTask<Void, Void, SDIBasket.BasketError> {

        @Override
        protected SDIBasket.BasketError doInBackground(Void... voids) {
            try {
                basket.update();
            } catch(SDIBasket.BasketException e) {
                JSALogUtil.logException(e);
                return e.getError() != null ? e.getError() : basket.getLastError();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SDIBasket.BasketError basketErrorCode) {
            // handleBasketError drops this result unless the fragment is still in LOADING_BASKET.
            handleBasketError(basketErrorCode);
        }
    }

    /**
     * Reads the saved cards in the background and hands them, with the basket's default card, to
     * onCreditCardsLoaded.
     */
    private class GetCreditCardsAsyncTask extends AsyncTask<Void, Void, List<SDICreditCard>> {

        @Override
        protected List<SDICreditCard> doInBackground(Void... voids) {
            return mDbHelper.getCreditCards();
        }

        @Override
        protected void onPostExecute(List<SDICreditCard> creditCards) {
            onCreditCardsLoaded(creditCards, basket.getDefaultCreditCard());
        }
    }

    /**
     * Purchase the basket with the given card and payment avenue.
     */
    private class PurchaseBasketAsyncTask extends AsyncTask<Object, Void, SDIBasket.BasketConfirmInfo> {

        private final SDICreditCard creditCard;

        private final SDIShopUtil.PaymentAvenue paymentAvenue;

        public PurchaseBasketAsyncTask(@Nullable SDICreditCard creditCard, @NonNull SDIShopUtil.PaymentAvenue paymentAvenue) {
            this.creditCard = creditCard;
            this.paymentAvenue = paymentAvenue;
        }

        @Override
        protected SDIBasket.BasketConfirmInfo doInBackground(Object... params) {
            try {
                return basket.purchase(creditCard, paymentAvenue);
            } catch(SDIBasket.BasketException e) {
                JSALogUtil.logException(e);
                // A failure becomes an unsuccessful BasketConfirmInfo carrying the exception's
                // error or the basket's last one, so onPostExecute has one result type to branch
                // on.
                return new SDIBasket.BasketConfirmInfo(false, null, e.getError() != null ? e.getError() : basket.getLastError());
            }
        }

        @Override
        protected void onPostExecute(SDIBasket.BasketConfirmInfo basketConfirmInfo) {
            // Both paths clear purchaseBasketTask; a failure sends the dialog back to payment
            // selection.
            if(!basketConfirmInfo.isSuccessful()) {
                handlePurchaseError(basketConfirmInfo.getError());
            } else {
                onPurchaseCompleted();
            }
        }
    }

    private View positiveButton;

    private View customView;

    /**
     * Starts IDLE. onStart only begins loading from this state, so a retained fragment does not
     * reload the basket when its dialog is rebuilt.
     */
    private SDIShopPurchaseConfirmationDialogFragment.FragmentState state = FragmentState.IDLE;

    /**
     * Set from the UI model in onAttach; every task and view update reads it.
     */
    private SDIBasket basket;

    private SDIShopPurchaseConfirmationDialogFragment.FragmentListener listener;

    private SDIShopPurchaseConfirmationDialogFragment.SetupBasketAsyncTask setupBasketTask;

    private SDIShopPurchaseConfirmationDialogFragment.PurchaseBasketAsyncTask purchaseBasketTask;

    private SDIBasketAdapter basketAdapter;

    private SDIShopPurchaseConfirmationDialogFragment.GetCreditCardsAsyncTask getCreditCardsTask;

    private SDIShopPurchaseConfirmationDialogFragment.SimpleSpinnerAdapter spinnerAdapter;

    /**
     * Backing list for the spinner: the user's saved cards followed by the placeholder entries
     * that ensureSpecialItems appends.
     */
    private final List<SDICreditCard> creditCards = new ArrayList<>();

    /**
     * Placeholder entries are SDICreditCard objects with fixed negative ids so they can share the
     * spinner list with real cards. The is...Item checks match them by reference or by id.
     */
    private final SDICreditCard addCardItem = new SDICreditCard();

    private final SDICreditCard paypalItem;

    private final SDICreditCard voucherItem;

    private final SDICreditCard noCardsItem;

    /**
     * Set at the end of onActivityCreated. Until then updateViews returns at once, because the
     * adapters are not yet attached.
     */
    private boolean contentReady;

    @InjectView(R.id.total_price_text_view)
    protected TextView mTotalPriceTextView;

    @InjectView(R.id.content)
    protected ViewGroup mContent;

    @InjectView(R.id.payment_header)
    protected View mPaymentHeader;

    @InjectView(R.id.progress_text_view)
    protected TextView mProgressTextView;

    @InjectView(R.id.progress_layout)
    protected ViewGroup mProgressLayout;

    @InjectView(R.id.list_view)
    protected ListView mListView;

    @InjectView(R.id.payment_method_spinner)
    protected Spinner mPaymentMethodSpinner;

    /**
     * Filled in by JDHInjectUtil.inject in onAttach.
     */
    @Inject
    SDIApplicationModel mModel;

    @Inject
    SDIUiApplicationModel mUiModel;

    @Inject
    SDIDbHelper mDbHelper;

    public SDIShopPurchaseConfirmationDialogFragment() {
        // Placeholder entries shown in the payment spinner after the user's cards.
        addCardItem.setName("add_credit_card");
        // Gid and id share the same negative value; the id is what the item checks and getItemId
        // use.
        addCardItem.setGid(-100L);
        addCardItem.setId(-100L);
        paypalItem = new SDICreditCard();
        paypalItem.setName("paypal");
        paypalItem.setGid(-200L);
        paypalItem.setId(-200L);
        voucherItem = new SDICreditCard();
        voucherItem.setName("voucher");
        voucherItem.setGid(-300L);
        voucherItem.setId(-300L);
        noCardsItem = new SDICreditCard();
        noCardsItem.setName("no_cards");
        noCardsItem.setGid(-400L);
        noCardsItem.setId(-400L);
    }

    /**
     * Get the label for a card.
     */
    private String getCardLabel(Context context, SDICreditCard card) {
        // Placeholders are checked first. Any other card is shown masked with only its last
        // digits, so last digits 4242 give xxxx-xxxx-xxxx-4242.
        if(isNoCardsItem(card)) {
            return context.getString(2131296980);
        }

        if(isAddCardItem(card)) {
            return context.getString(2131296364);
        }

        if(isPaypalItem(card)) {
            return context.getString(2131296957);
        }

        if(isVoucherItem(card)) {
            return context.getString(2131296491);
        }

        return "xxxx-xxxx-xxxx-" + card.getLastDigits();
    }

    public static SDIShopPurchaseConfirmationDialogFragment newInstance()
    {
        return new SDIShopPurchaseConfirmationDialogFragment();
    }

    private void handleBasketError(@Nullable SDIBasket.BasketError errorCode) {
        if(SDIApplication.isAppReady()) {
            JSALogUtil.trace();
        }

        // Runs on the main thread from SetupBasketAsyncTask. It returns early unless the state is
        // still LOADING_BASKET, so a result arriving after another transition is dropped.
        if(!state.equals(FragmentState.LOADING_BASKET)) {
            return;
        }

        // There are three outcomes. An error ends in BASKET_ERROR with a short toast and a
        // listener call. A free basket is bought at once with no card via the FREE avenue.
        // Otherwise saved cards load next, which relies on the state still being LOADING_BASKET.
        if(errorCode != null) {
            setState(FragmentState.BASKET_ERROR);
            listener.onBasketError();
            String userAppLabel = mModel.getUser().getAppLabel();
            SDIApplication.showToast(errorCode.getMessage(getActivity(), userAppLabel), Toast.LENGTH_SHORT);
        } else if(basket.isFree()) {
            startPurchase(null, SDIShopUtil.PaymentAvenue.FREE);
        } else {
            loadCreditCards();
        }
    }

    /**
     * Actually buy something.
     * @param creditCard The credit card to pay with.
     */
    private void startPurchase(@Nullable SDICreditCard creditCard, @NonNull SDIShopUtil.PaymentAvenue avenue) {
        if(SDIApplication.isAppReady()) {
            JSALogUtil.trace();
        }

        // The state is set before the task starts, so the overlay with its purchasing label shows
        // and the payment controls are disabled while the request runs.
        setState(FragmentState.PURCHASING);

        purchaseBasketTask = new PurchaseBasketAsyncTask(creditCard, avenue);
        purchaseBasketTask.execute();
    }

    /**
     * Set a state.
     * @throws java.lang.IllegalArgumentException if the state is null
     */
    private void setState(FragmentState state) {
        if(state == null) {
            throw new IllegalArgumentException();
        }

        // Setting the current state again is a no-op and does not redraw.
        if(this.state.equals(state)) {
            return;
        }

        this.state = state;
        updateViews();
    }

    /**
     * Appends any missing placeholders in a fixed order: no cards (only when hasCards is true),
     * then voucher, PayPal and add card. For example, two saved cards with hasCards false give
     * [card, card, voucher, paypal, add card]. An empty list with hasCards true gives [no cards,
     * voucher, paypal, add card]. Entries already present are skipped.
     */
    private void ensureSpecialItems(boolean hasCards) {
        if(!creditCards.contains(noCardsItem) && hasCards)
        {
            creditCards.add(creditCards.size(), noCardsItem);
        }

        if(!creditCards.contains(voucherItem))
        {
            creditCards.add(creditCards.size(), voucherItem);
        }

        if(!creditCards.contains(paypalItem))
        {
            creditCards.add(creditCards.size(), paypalItem);
        }

        if(!creditCards.contains(addCardItem))
        {
            creditCards.add(creditCards.size(), addCardItem);
        }
    }

    /**
     * Set show progress state.
     */
    private void showProgress(boolean show, String progressLabel) {
        // A null or empty label hides the label view and leaves only the progress layout. While
        // showing, the content is removed from the layout and the title view and positive button
        // become invisible, so the button cannot be pressed.
        mProgressLayout.setVisibility(show ? View .VISIBLE : View.INVISIBLE);
        mProgressTextView.setText(progressLabel);
        mProgressTextView.setVisibility(TextUtils.isEmpty(mProgressTextView.getText().toString()) ? View.GONE : View.VISIBLE);
        mContent.setVisibility(show ? View.GONE : View.VISIBLE);
        positiveButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        customView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void handlePurchaseError(@NonNull SDIBasket.BasketError errorCode) {
        // Clearing the reference leaves onDestroy nothing to cancel for this task.
        purchaseBasketTask.cancel(true);
        purchaseBasketTask = null;

        // When the saved cards are rejected, the list is emptied and only the placeholders,
        // including the no-cards entry, are put back.
        if(errorCode.equals(SDIBasket.BasketError.CREDIT_CARDS_INVALID)) {
            creditCards.clear();
            refreshCardList();
            spinnerAdapter.notifyDataSetChanged();
        }

        // Returns to SELECTING_PAYMENT so the controls reappear, then shows the error's message in
        // a long toast.
        setState(FragmentState.SELECTING_PAYMENT);
        String userAppLabel = mModel.getUser().getAppLabel();
        SDIApplication.showToast(errorCode.getMessage(getActivity(), userAppLabel), Toast.LENGTH_LONG);
    }

    private void setLoading(boolean loading) {
        showProgress(loading, null);
    }

    private boolean isNoCardsItem(SDICreditCard card) {
        // Matches by reference or by the placeholder's negative id, so a copy with the same id
        // also counts; null never matches.
        return (card == null) ? false : card == noCardsItem || card.getId() == noCardsItem.getId();
    }

    private boolean isAddCardItem(SDICreditCard card) {
        return (card == null) ? false : card == addCardItem || card.getId() == addCardItem.getId();
    }

    private boolean isPaypalItem(SDICreditCard card) {
        return (card == null) ? false : card == paypalItem || card.getId() == paypalItem.getId();
    }

    /**
     * Reads the spinner's current entry when the positive button is pressed. The no-cards entry
     * only shows a toast. PayPal hands off to a separate activity with request code 109, whose
     * result arrives in onActivityResult. Any other entry is bought as a saved card.
     */
    private void confirmPurchase() {
        SDICreditCard creditCard = (SDICreditCard) mPaymentMethodSpinner.getSelectedItem();

        if(creditCard == null) {
            return;
        }

        if(isNoCardsItem(creditCard)) {
            Toast.makeText(getActivity(), getString(2131296900), Toast.LENGTH_LONG).show();
            return;
        }

        if(isPaypalItem(creditCard)) {
            SDIShopPurchasePaypalActivity.startForResult(this, 109);
            return;
        }

        startPurchase(creditCard, SDIShopUtil.PaymentAvenue.SAVED_CARD);
    }

    private boolean isVoucherItem(SDICreditCard creditCard) {
        return (creditCard == null) ? false : creditCard == voucherItem || creditCard.getId() == voucherItem.getId();
    }

    private void loadBasket() {
        // Only a start from IDLE loads the basket. The state moves to LOADING_BASKET before the
        // task runs, so handleBasketError accepts its result.
        if(!state.equals(FragmentState.IDLE)) {
            return;
        }

        setState(FragmentState.LOADING_BASKET);

        setupBasketTask = new SetupBasketAsyncTask();
        setupBasketTask.execute();
    }

    /**
     * Actually load the user's creditCards.
     */
    private void loadCreditCards() {
        if(SDIApplication.isAppReady()) {
            JSALogUtil.trace();
        }

        // Reached from handleBasketError; the state guard keeps a second call from starting
        // another database read.
        if(!state.equals(FragmentState.LOADING_BASKET)) {
            return;
        }

        setState(FragmentState.LOADING_CREDIT_CARDS);

        getCreditCardsTask = new GetCreditCardsAsyncTask();
        getCreditCardsTask.execute();
    }

    /**
     * Moves from payment selection to new-card entry. The listener shows card entry, and the state
     * becomes ADDING_CREDIT_CARD, which onCardSelected and onPaymentCancelled wait for.
     */
    private void returnToPayment() {
        if(!state.equals(FragmentState.SELECTING_PAYMENT)) {
            return;
        }

        listener.onAddCreditCard();
        setState(FragmentState.ADDING_CREDIT_CARD);
    }

    private void onPurchaseCompleted() {
        // Only a purchase in progress can complete, so a late or repeated result is ignored.
        if(!state.equals(FragmentState.PURCHASING)) {
            return;
        }

        purchaseBasketTask.cancel(true);
        purchaseBasketTask = null;

        // Broadcasts completion before moving to PURCHASE_COMPLETED, which hides the payment
        // controls, and only then tells the listener.
        Intent intent = new Intent("uk.co.braratra.android.library.shop.COMPLETED_BASKET_PURCHASE");
        getActivity().sendBroadcast(intent);
        setState(FragmentState.PURCHASE_COMPLETED);

        listener.onBasketPurchased();
    }

    /**
     * Update views.
     */
    private void updateViews() {
        // If the fragment hasn't been attached to its activity, or if it hasn't already drawn its content, ignore.
        if(!isAdded() || !contentReady) {
            return;
        }

        // Set the visibility of the progress bar.
        showProgress(state.isLoading(), state.equals(FragmentState.PURCHASING) ? getString(2131296423) : null);

        // Set the total price of the basket.
        boolean showTotalPrice = state.isContentVisible();
        mTotalPriceTextView.setVisibility(showTotalPrice ? View.VISIBLE : View.GONE);
        mTotalPriceTextView.setText(basket.getTotalPrice());

        // Set the visibility of the payment controls.
        boolean showPaymentControls = state.isPaymentVisible();
        mPaymentHeader.setVisibility(showPaymentControls ? View.VISIBLE : View.GONE);
        mPaymentMethodSpinner.setVisibility(showPaymentControls ? View.VISIBLE : View.GONE);
        positiveButton.setEnabled(showPaymentControls);

        if(showPaymentControls) {
            // For a free basket the payment header and spinner stay hidden even in the selection
            // states, while the positive button stays enabled.
            boolean hideForFreeBasket = basket.isFree();
            mPaymentHeader.setVisibility(hideForFreeBasket ? View.GONE : View.VISIBLE);
            mPaymentMethodSpinner.setVisibility(hideForFreeBasket ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Re-add the special items, including the "no cards" item, to the credit card list.
     */
    private void refreshCardList() {
        // Passes true so the no-cards entry is added; used after the list has been emptied.
        ensureSpecialItems(true);
    }

    public void onCreditCardsLoaded(List<SDICreditCard> cards, SDICreditCard defaultCard) {
        if(SDIApplication.isAppReady()) {
            JSALogUtil.trace();
        }

        // Accepts the loaded cards only while LOADING_CREDIT_CARDS.
        if(!state.equals(FragmentState.LOADING_CREDIT_CARDS)) {
            return;
        }

        getCreditCardsTask.cancel(true);
        getCreditCardsTask = null;

        creditCards.clear();
        creditCards.addAll(cards);
        // The flag is true when the loaded list is null or empty, so the no-cards entry appears
        // only when there are no saved cards.
        ensureSpecialItems(JSAArrayUtil.isNullOrEmpty(cards));
        spinnerAdapter.notifyDataSetChanged();
        // The default card is looked up among the loaded cards. If it is missing, index 0 is
        // selected, which is the first saved card or, with no cards, the no-cards entry.
        int selectedIndex = cards.indexOf(defaultCard);
        mPaymentMethodSpinner.setSelection(selectedIndex == -1 ? 0 : selectedIndex);
        setState(FragmentState.SELECTING_PAYMENT);
        updateViews();
    }

    /**
     * Called by the host with the newly entered card. It throws IllegalArgumentException for null,
     * is ignored unless the state is ADDING_CREDIT_CARD, and buys via the NEW_CARD avenue.
     */
    public void onCardSelected(SDICreditCard creditCard) {
        if(creditCard == null) {
            throw new IllegalArgumentException();
        }

        if(!state.equals(FragmentState.ADDING_CREDIT_CARD)) {
            return;
        }

        startPurchase(creditCard, SDIShopUtil.PaymentAvenue.NEW_CARD);
    }

    /**
     * The host reports that new-card entry was abandoned; this returns to selection only from
     * ADDING_CREDIT_CARD.
     */
    public void onPaymentCancelled() {
        if(!state.equals(FragmentState.ADDING_CREDIT_CARD)) {
            return;
        }

        setState(FragmentState.SELECTING_PAYMENT);
    }

    public void onCheckoutRequested() {
        // Buys with no card via the VOUCHER avenue only when the basket has an id, holds items and
        // now costs nothing. Otherwise it just redraws, so a changed total shows.
        if(basket.getId() == null || basket.isEmpty() || !basket.isFree()) {
            updateViews();
            return;
        }

        startPurchase(null, SDIShopUtil.PaymentAvenue.VOUCHER);
    }

    public void onPaymentMethodCleared() {
        // Clears the basket's payment method and redraws so the controls match.
        basket.setPaymentMethod(null);
        updateViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(SDIApplication.isAppReady()) {
            JSALogUtil.trace();
        }

        // Binds the read-only basket list and the spinner to the shared creditCards list.
        // contentReady is set last, so updateViews does nothing until both adapters are attached.
        basketAdapter = new SDIBasketAdapter(getActivity(), basket.getItems());
        basketAdapter.setReadOnly(true);
        mListView.setAdapter(basketAdapter);
        mListView.setRecyclerListener(basketAdapter);
        spinnerAdapter = new SimpleSpinnerAdapter(this, getActivity().getApplicationContext(), creditCards);
        mPaymentMethodSpinner.setAdapter(spinnerAdapter);
        mPaymentMethodSpinner.setOnItemSelectedListener(this);
        contentReady = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 109, the PayPal activity, is handled. Result 10 posts
        // ItemsPurchasedBusEvent and closes the host activity. Result 12 closes it without the
        // event, and any other result leaves the dialog as it was.
        if(requestCode != 107 && requestCode == 109) {
            if(resultCode == 10) {
                SDIApplication.getEventBus().post(new SDIConstants.ItemsPurchasedBusEvent());
                getActivity().finish();
                return;
            }

            if(resultCode != 11 && resultCode == 12) {
                getActivity().finish();
                return;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Injects the models and casts the host to FragmentListener, which throws
        // ClassCastException if the host does not implement it. It then takes the basket from the
        // UI model.
        JDHInjectUtil.inject(activity, this);
        listener = (FragmentListener) activity;
        basket = mUiModel.getShopModel().getBasket();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog finishes the whole host activity, not just the dialog.
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the state, the basket and any running task through
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // autoDismiss(false) keeps the dialog open after a button press, so progress, errors and
        // retries show inside it. The positive button runs confirmPurchase, and the negative
        // callback closes the host activity.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(2131296412)
                .titleColorRes(2131755169)
                .customView(2130903265, true)
                .positiveText(2131296422)
                .positiveColor(getResources().getColor(JSAResourceUtil.resolveAttribute(getActivity(), 2130772027).resourceId))
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        getActivity().finish();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        confirmPurchase();
                    }
                })
                .autoDismiss(false)
                .build();

        // Inject contents.
        ButterKnife.inject(this, dialog.getCustomView());

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any task still running so none delivers a result after the fragment is
        // destroyed; cancelling an already finished task has no effect.
        if(setupBasketTask != null) {
            setupBasketTask.cancel(true);
        }

        if(getCreditCardsTask != null) {
            getCreditCardsTask.cancel(true);
        }

        if(purchaseBasketTask != null) {
            purchaseBasketTask.cancel(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Reacts only during SELECTING_PAYMENT. Picking voucher or add card starts an action
        // rather than choosing a method: the selection jumps back to index 0 and the listener or
        // returnToPayment takes over. Index 0 holds a saved card or the no-cards entry, which this
        // method leaves alone.
        if(state == FragmentState.SELECTING_PAYMENT) {
            SDICreditCard creditCard = (SDICreditCard) mPaymentMethodSpinner.getSelectedItem();

            if(creditCard != null) {
                if(isVoucherItem(creditCard)) {
                    mPaymentMethodSpinner.setSelection(0);
                    listener.onEnterVoucher();
                } else if(isAddCardItem(creditCard)) {
                    mPaymentMethodSpinner.setSelection(0);
                    returnToPayment();
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is rebuilt with the activity, so every start sets the full-width layout again
        // and refetches the title view and positive button that showProgress and updateViews use.
        if(getDialog() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(params);
            customView = ((MaterialDialog) getDialog()).getTitleView();
            positiveButton = ((MaterialDialog) getDialog()).getActionButton(DialogAction.POSITIVE);
        }

        // Starts the load flow only once, from IDLE.
        if(state.equals(FragmentState.IDLE)) {
            loadBasket();
        }
    }

    /**
     * Implemented by the host activity; onAttach casts the activity to it.
     */
    public interface FragmentListener {

        /**
         * The basket was purchased.
         */
        public void onBasketPurchased();

        /**
         * Something went wrong while setting up the basket.
         */
        public void onBasketError();

        /**
         * Show the voucher code entry.
         */
        public void onEnterVoucher();

        /**
         * Show the entry of a new credit card.
         */
        public void onAddCreditCard();
    }
}

/*
 * Collects a card's holder, number and expiry in a material dialog and posts them to the store's
 * card-add endpoint from a background task, signed with the app's and the user's OAuth keys. On an
 * ok status, the saved cards are fetched into the local database and the row with the new id goes
 * to the host through FragmentListener. The buttons do not close the dialog by themselves, and
 * while the request runs the fields are disabled and the buttons hidden. Only one task is held at
 * a time, and it is cancelled when the fragment is destroyed.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;

/**
 * Dialog in which the user enters a new payment card. The card is saved at the store for the
 * signed-in user, the saved cards are read again, and the new card goes to the host to pay with;
 * a card the store refuses shows the store's message.
 */
public class SDIShopAddNewCardDialogFragment extends DialogFragment {

	@InjectView(R.id.progress_layout) protected ViewGroup mProgressLayout;
	@InjectView(R.id.card_holder_name_edit_text) protected EditText mCardHolderNameEditText;
	@InjectView(R.id.card_number_edit_text) protected EditText mCardNumberEditText;
	@InjectView(R.id.expiry_date_edit_text) protected EditText mExpiryDateEditText;

	private FragmentListener listener;
	private AddCardAsyncTask addCardTask;

	public static SDIShopAddNewCardDialogFragment newInstance() {
		return new SDIShopAddNewCardDialogFragment();
	}

	/**
	 * A host that does not implement FragmentListener fails here with a ClassCastException when
	 * the dialog attaches.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// the host must take the card
		listener = (FragmentListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.shop_add_new_card_title)
				.customView(R.layout.dialog_shop_add_new_card, true)
				.positiveText(R.string.shop_add_new_card_button_positive)
				.negativeText(R.string.shop_apply_voucher_button_negative)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Because autoDismiss is off, the positive button leaves the dialog open,
						// so incomplete input keeps it showing alongside the toast.
						addCard();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						// dismiss does not count as a cancel, so onCancel below does not run and
						// the host hears of the cancel only once.
						dismiss();
						listener.onPaymentCancelled();
					}
				})
				.autoDismiss(false)
				.build();
		ButterKnife.inject(this, dialog.getCustomView());
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Reached on the back key or a touch outside the dialog, and tells the host the same thing
		// the negative button does.
		listener.onPaymentCancelled();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (addCardTask != null) {
			// A cancelled task never reaches onPostExecute, so onCardAdded does not run after the
			// dialog is gone.
			addCardTask.cancel(true);
		}
	}

	/**
	 * The buttons use INVISIBLE rather than GONE, so they keep their space and the dialog does not
	 * change size while loading.
	 */
	private void setLoading(boolean loading) {
		mProgressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
		mCardHolderNameEditText.setEnabled(!loading);
		mCardNumberEditText.setEnabled(!loading);
		mExpiryDateEditText.setEnabled(!loading);
		((MaterialDialog) getDialog()).getActionButton(DialogAction.POSITIVE).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		((MaterialDialog) getDialog()).getActionButton(DialogAction.NEGATIVE).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
	}

	private void addCard() {
		// Every non-digit is stripped, so "1234 5678-9012" becomes "123456789012", which has
		// twelve digits and passes. Fewer than twelve digits, or an empty expiry or holder, stops
		// here.
		final String number = mCardNumberEditText.getText().toString().replaceAll("\\D", "");
		final String expiry = mExpiryDateEditText.getText().toString().trim();
		final String holder = mCardHolderNameEditText.getText().toString().trim();
		if (number.length() < 12 || TextUtils.isEmpty(expiry) || TextUtils.isEmpty(holder)) {
			Toast.makeText(getActivity(), R.string.shop_add_new_card_incomplete, Toast.LENGTH_LONG).show();
			return;
		}
		setLoading(true);
		addCardTask = new AddCardAsyncTask(getActivity().getApplicationContext(), cardType(number), number, holder, expiry);
		addCardTask.execute();
	}

	/** The card's scheme, by its first digit. */
	private static String cardType(String number) {
		// cardType is called only from addCard after the twelve-digit check, so a first digit is
		// always there.
		switch (number.charAt(0)) {
			case '4':
				return "VISA";
			case '5':
				return "MASTERCARD";
			case '3':
				return "AMEX";
			default:
				return "OTHER";
		}
	}

	private void onCardAdded(AddCardResult result) {
		addCardTask = null;
		if (!isAdded()) {
			return;
		}
		// When both card and message are null, the request threw or the new card was not found
		// after fetching, so a generic error naming the seller is shown.
		if (result.card != null) {
			dismiss();
			listener.onCardSelected(result.card);
		} else {
			setLoading(false);
			Toast.makeText(getActivity(), result.message != null ? result.message : getString(R.string.basket_error_card, getString(R.string.app_seller)), Toast.LENGTH_LONG).show();
		}
	}

	/** The card saved (null when it was not) or the store's reason. */
	private static final class AddCardResult {
		SDICreditCard card;
		String message;
	}

	private final class AddCardAsyncTask extends AsyncTask<Void, Void, AddCardResult> {

		private final Context context;
		private final String type;
		private final String number;
		private final String holder;
		private final String expiry;

		AddCardAsyncTask(Context context, String type, String number, String holder, String expiry) {
			this.context = context;
			this.type = type;
			this.number = number;
			this.holder = holder;
			this.expiry = expiry;
		}

		@Override
		protected AddCardResult doInBackground(Void... voids) {
			final AddCardResult result = new AddCardResult();
			try {
				final SDIApplicationModel model = SDIApplication.getApplicationModel();
				final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
				params.add(new JSATuple<String, String>("type", type));
				params.add(new JSATuple<String, String>("cardNumber", number));
				params.add(new JSATuple<String, String>("cardHolderName", holder));
				params.add(new JSATuple<String, String>("expiryDate", expiry));
				final String answer = SDIBasketHelper.request("POST",
						SDIBasketHelper.createSignedUrl(context, "POST", "/1.2/user/payment/card/add", params, model.getOauthKeys(), model.getUserOauthKeys()));
				final SDIBasketHelper.ShopBasketResponse response = SDIBasketHelper.readResponse(answer);
				// Any status other than ok, in any letter case, returns the store's error message
				// with no card.
				if (!"ok".equalsIgnoreCase(response.status)) {
					result.message = response.getErrorMessage();
					return result;
				}
				// The greedy leading pattern picks the last card element, so an answer containing
				// card id="42" yields 42. If there is no match, replaceAll leaves the whole
				// answer, parseLong throws, and the catch below ends with neither card nor
				// message.
				final long cardId = Long.parseLong(answer.replaceAll("(?s).*<card id=\"(\\d+)\".*", "$1"));
				// the saved cards are read again, so the new one is stored on the device
				if (SDIUiShopHelper.fetchCards(context, model) == 0) {
					for (SDICreditCard card : SDIApplication.getDbHelper().getCreditCards()) {
						if (card.getId() == cardId) {
							result.card = card;
						}
					}
				}
			} catch (Exception e) {
				JSALogUtil.logException("problem adding a card", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AddCardResult result) {
			onCardAdded(result);
		}
	}

	/** The host of the dialog: takes the new card, or hears that none was entered. */
	public interface FragmentListener {

		void onCardSelected(SDICreditCard card);

		void onPaymentCancelled();
	}
}

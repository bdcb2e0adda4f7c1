/*
 * Dialog that asks for a voucher code, applies it through a background job, and reports the
 * outcome to the host activity. The host must implement FragmentListener, because onAttach casts
 * it. onAttach injects mModel before onActivityCreated reads the checkout model. onCreateDialog
 * binds the views to the dialog's custom layout. Buttons do not close the dialog by themselves, so
 * the dialog stays open while a voucher is being applied.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.jsarx.android.observable.JRXBackgroundJobObservable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.job.SDIApplyVoucherJob;

public class SDIShopApplyVoucherDialogFragment extends DialogFragment {

	// Member Variables - Head
	@Inject SDIApplicationModel mModel;

	// Member Variables - Body
	@InjectView(R.id.progress_layout) protected ViewGroup mProgressLayout;
	/**
	 * Bound in onCreateDialog from the dialog's custom view, not from a fragment view.
	 */
	@InjectView(R.id.voucher_code_edit_text) protected EditText mVoucherCodeEditText;

	// Member Variables - Misc
	private FragmentListener listener;
	/**
	 * The running apply job, if any. onDestroyView unsubscribes it so that its callbacks no longer
	 * reach a destroyed view.
	 */
	private Subscription subscription;

	// Factory
	public static SDIShopApplyVoucherDialogFragment newInstance(){
		return new SDIShopApplyVoucherDialogFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		if (SDIApplication.isAppReady()){
			JSALogUtil.logMethodCall();
		}

		// Prefills a code already held by the checkout model and enables the apply button for it.
		final String advertisingText = mModel.getCheckoutModel().getVoucherCode();
		if (advertisingText != null){
			mVoucherCodeEditText.setText(advertisingText);
			final MDButton positiveButton = ((MaterialDialog) getDialog()).getActionButton(DialogAction.POSITIVE);
			positiveButton.setEnabled(true);
		}

		final Observable<TextViewTextChangeEvent> mVoucherCodeObservable = RxTextView.textChangeEvents(mVoucherCodeEditText);
		// Keeps the apply button enabled only while the field holds some text. For example,
		// clearing the field disables it.
		mVoucherCodeObservable.subscribe(new Action1<TextViewTextChangeEvent>() {
			@Override
			public void call(final TextViewTextChangeEvent textViewTextChangeEvent) {
				final MDButton positiveButton = ((MaterialDialog) getDialog()).getActionButton(DialogAction.POSITIVE);
				positiveButton.setEnabled(!TextUtils.isEmpty(textViewTextChangeEvent.text()));
			}
		});
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement FragmentListener.
		JDHInjectUtil.inject(activity, this);
		listener = (FragmentListener) activity;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface){
		super.onCancel(dialogInterface);
		// Cancelling, for example with back, is reported in the same way as pressing the negative
		// button.
		listener.onVoucherDialogCancelled();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// autoDismiss(false) keeps the dialog open after a button press, so dismissal is left to
		// the listener.
		final MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.shop_payment_panel_apply_voucher)
				.customView(R.layout.dialog_shop_apply_voucher, true)
				.positiveText(R.string.shop_apply_voucher_button_positive)
				.negativeText(R.string.shop_apply_voucher_button_negative)
				.positiveColor(getResources().getColor(JSAResourceUtil.resolveAttribute(getActivity(), R.attr.colorPrimary).resourceId))
				.negativeColor(getResources().getColor(JSAResourceUtil.resolveAttribute(getActivity(), R.attr.colorPrimary).resourceId))
				.callback(new MaterialDialog.ButtonCallback(){
					@Override
					public void onPositive(MaterialDialog dialog){
						applyVoucher();
					}

					@Override
					public void onNegative(MaterialDialog dialog){
						listener.onVoucherDialogCancelled();
					}
				})
				.autoDismiss(false)
				.build();

		// The custom view exists only after build(), so binding has to happen here, before
		// onActivityCreated uses the fields.
		ButterKnife.inject(this, materialDialog.getCustomView());

		return materialDialog;
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		if (subscription != null && !subscription.isUnsubscribed()){
			subscription.unsubscribe();
		}
	}

	/**
	 * Swaps the code field for the progress layout. The buttons and title are made INVISIBLE
	 * rather than GONE, so the dialog keeps its size.
	 */
	private void setLoading(final boolean isLoading){
		mProgressLayout.setVisibility((isLoading) ? View.VISIBLE : View.GONE);
		mVoucherCodeEditText.setVisibility((isLoading) ? View.GONE : View.VISIBLE);
		((MaterialDialog) getDialog()).getActionButton(DialogAction.POSITIVE).setVisibility((isLoading) ? View.INVISIBLE : View.VISIBLE);
		((MaterialDialog) getDialog()).getActionButton(DialogAction.NEGATIVE).setVisibility((isLoading) ? View.INVISIBLE : View.VISIBLE);
		((MaterialDialog) getDialog()).getTitleView().setVisibility((isLoading) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Sends the typed code to the job, which runs on the io scheduler while results arrive on the
	 * main thread. Either a result or an error restores the form and then notifies the listener.
	 */
	private void applyVoucher() {

		setLoading(true);

		final Bundle applyVoucherBundle = SDIApplyVoucherJob.createArguments(mVoucherCodeEditText.getText().toString());
		subscription = JRXBackgroundJobObservable.create(getActivity(), new SDIApplyVoucherJob(getActivity()), new JRXBackgroundJobObservable.BundleOnExecute(applyVoucherBundle))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Bundle>(){
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable throwable) {
						setLoading(false);
						listener.onVoucherApplicationFailed(throwable);
					}

					@Override
					public void onNext(Bundle bundle) {
						setLoading(false);
						listener.onVoucherApplied();
					}
				});
	}

	/**
	 * Callbacks to the host activity for cancel, success and failure. The failure callback
	 * receives the job's Throwable.
	 */
	public interface FragmentListener {

		void onVoucherDialogCancelled();

		void onVoucherApplied();

		void onVoucherApplicationFailed(Throwable throwable);
	}
}

/*
 * Sign-up screen that validates an email and password form, creates the account in the background
 * and returns the new credentials to the caller. submitForm checks the email format and a password
 * length of at least 6, then createAccount runs the account job. It shows a progress dialog tagged
 * "progress_dialog" while the job runs on the io scheduler, with results delivered on the main
 * thread. Success finishes with result code -11 and the email and password extras; a refusal or an
 * error shows a mapped message above the form. The subscription is dropped in onPause, and any
 * leftover progress dialog is dismissed in onDestroy.
 */
package uk.co.braratra.android.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pnikosis.materialishprogress.R;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.jsarx.android.observable.JRXBackgroundJobObservable;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.application.job.SDICreateAccountJob;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIProgressDialogFragment;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public class SDICreateAccountActivity extends SDIBaseActivity implements View.OnKeyListener, SDITermsOfUseDialogFragment.DialogListener
{
	@Inject SDIApplicationModel mModel;
	@Inject SDIRuntimeConfig    mRuntimeConfig;

	@InjectView(R.id.email_address_edit_text) protected EditText     mEmailAddressEditText;
	@InjectView(R.id.password_edit_text) protected EditText     mPasswordEditText;
	@InjectView(R.id.terms_and_conditions_text_view) protected TextView     mTermsAndConditionsTextView;
	@InjectView(R.id.error_text_view) protected TextView     mErrorTextView;
	@InjectView(R.id.newsletter_switch) protected SwitchCompat mNewsletterSwitch;
	@InjectView(R.id.scroll_view) protected ScrollView   mScrollView;

	/**
	 * Kept so onPause can unsubscribe the running job; each createAccount call replaces it.
	 */
	private Subscription subscription;

	/**
	 * Replaces the url spans of the text with spans that draw no underline.
	 */
	private void replaceUrlSpans(TextView textView)
	{
		// Works on a mutable copy so spans can be removed and added, then sets that copy back on
		// the view.
		SpannableString spanString = new SpannableString(textView.getText());
		Object[]        spans      = spanString.getSpans(0, spanString.length(), URLSpan.class);
		for (Object span : spans)
		{
			int start = spanString.getSpanStart(span);
			int end   = spanString.getSpanEnd(span);
			URLSpan urlSpan = (URLSpan) span;
			spanString.removeSpan(span);
			// The replacement keeps the same URL and text range, so the link stays clickable over
			// the same words.
			URLSpan noUnderlineSpan = new URLSpanNoUnderline(urlSpan.getURL());
			spanString.setSpan(noUnderlineSpan, start, end, 0);
		}
		textView.setText(spanString);
	}

	/**
	 * Shows why the store refused the account (the job's result code), scrolled into view.
	 */
	private void showError(final SDICreateAccountJob.Result result)
	{
		// A null result (from onError, or a null onNext) gets status 205, which matches none of
		// the checks below and so shows the generic message.
		final int status = result != null ? result.getStatus() : 205;
		// 102 is a stopped job: nothing to tell.
		if (status == 102)
			return;
		int messageResId = R.string.sdi_create_account_error;
		// Example: status 202 selects the password message; any status other than 102, 201, 202 or
		// 203 keeps the generic one.
		if (status == 201)
			messageResId = R.string.sdi_create_account_error_email;
		else if (status == 202)
			messageResId = R.string.sdi_create_account_error_password;
		else if (status == 203)
			messageResId = R.string.sdi_create_account_error_user_exists;
		mErrorTextView.setText(messageResId);
		mErrorTextView.setVisibility(View.VISIBLE);
		// Scrolls back to the top of the form.
		mScrollView.smoothScrollTo(0, 0);
	}

	private void dismissProgressDialog()
	{
		// Looks the dialog up by its tag rather than by a held reference; when no such fragment
		// exists, nothing happens.
		Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("progress_dialog");
		if (dialogFragment != null)
		{
			DialogFragment progress = (DialogFragment) dialogFragment;
			progress.dismiss();
		}
	}

	public void createAccount(final String email, final String password, final boolean newsletter)
	{
		// This tag must match the one dismissProgressDialog looks up.
		final SDIProgressDialogFragment progressDialog = SDIProgressDialogFragment.newInstance(getString(2131296435));
		progressDialog.show(getSupportFragmentManager(), "progress_dialog");
		Bundle jobBundle = SDICreateAccountJob.buildArguments(email, password, newsletter);
		// The job runs on the io scheduler and the callbacks on the main thread, so they can touch
		// views and finish the activity directly.
		subscription = JRXBackgroundJobObservable
		        .create(this,
		                new SDICreateAccountJob(this),
		                new JRXBackgroundJobObservable.BundleOnExecute(jobBundle))
		        .subscribeOn(Schedulers.io())
		        .observeOn(AndroidSchedulers.mainThread())
		        .subscribe(new Subscriber<SDICreateAccountJob.Result>()
		        {
			        @Override
			        public void onCompleted()
			        {
				        progressDialog.dismiss();
			        }

			        @Override
			        public void onError(final Throwable e)
			        {
				        // Uses the tag lookup instead of the captured dialog; the null passed to
				        // showError makes it fall back to the generic message.
				        dismissProgressDialog();
				        showError(null);
			        }

			        @Override
			        public void onNext(final SDICreateAccountJob.Result result)
			        {
				        progressDialog.dismiss();
				        // The store refused the account: its reason is shown and the form stays.
				        if (result == null || !result.isSuccess())
				        {
					        showError(result);
					        return;
				        }
				        // Copies the caller's extras, so whatever it passed in comes back with the
				        // result.
				        Intent intent = new Intent();
				        intent.putExtras(getIntent());
				        // The new account's credentials, so the sign-in screen signs in with them.
				        intent.putExtra("EMAIL_EXTRA", email);
				        intent.putExtra("PASSWORD_EXTRA", password);
				        // SDILoginActivity reacts to result code -11 only when a password extra is
				        // present, and then signs in with these values.
				        setResult(-11, intent);
				        finish();
			        }
		        });
	}

	@Override
	protected int getLayoutResId()
	{
		return 2130903075;
	}

	// region Listener
	@OnClick(R.id.submit) protected void onSubmitClicked()
	{
		submitForm();
	}

	public void submitForm()
	{
		// Hides any earlier server error before validating again.
		mErrorTextView.setVisibility(View.GONE);

		// Reset errors.
		mEmailAddressEditText.setError(null);
		mPasswordEditText.setError(null);

		// Store values at the time of the attempt.
		String emailStr    = mEmailAddressEditText.getText().toString().trim();
		// Both values are trimmed before they are sent.
		String passwordStr = mPasswordEditText.getText().toString().trim();

		if (!SDIHelper.isValidEmail(emailStr))
		{
			mEmailAddressEditText.setError(getString(2131296499));
			mEmailAddressEditText.requestFocus();
			return;
		}

		// Check the password length.
		int length = mPasswordEditText.getText().length();
		// Counts the untrimmed field: an empty field (0) gets one message, 1 to 5 characters get
		// another, and 6 or more go on to createAccount.
		if (length < 6)
		{
			mPasswordEditText.setError(length == 0 ? getString(2131296458) : getString(2131296546));
			mPasswordEditText.requestFocus();
			return;
		}

		// Show a progress spinner, and kick off a background task to
		// perform the account creation.
		createAccount(emailStr, passwordStr, mNewsletterSwitch.isChecked());
	}

	/**
	 * Skips both checks and sends the trimmed fields as they are.
	 */
	public void submitWithoutValidation()
	{
		// Show a progress spinner, and kick off a background task to
		// perform the account creation.
		createAccount(mEmailAddressEditText.getText().toString().trim(), mPasswordEditText.getText().toString().trim(), mNewsletterSwitch.isChecked());
	}

	@Override
	public void onTermsAccepted()
	{
		/* no-op */
	}
	// endregion Listeners

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Injection has to come before the views and the model are used below.
		JDHInjectUtil.inject(this, this);
		ButterKnife.inject(this);

		mEmailAddressEditText.setTransformationMethod(new SingleLineTransformationMethod());
		mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		mPasswordEditText.setOnKeyListener(this);

		// The terms link is built from the account's country code.
		String countryCode = mModel.getUserAccount().getCountryCode();
		String termsAndConditionsString = getString(2131296675, SDIUiShopUtil.getTermsUrl(getActivity(), countryCode), getString(2131296753), getString(R.string.app_name));

		mTermsAndConditionsTextView.setText(Html.fromHtml(termsAndConditionsString));
		// Has to run after setText, because it rewrites the spans of the text currently on the
		// view; LinkMovementMethod then makes those links respond to taps.
		replaceUrlSpans(mTermsAndConditionsTextView);
		mTermsAndConditionsTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Hiding the switch does not stop createAccount from reading isChecked.
		if (!mRuntimeConfig.isNewsletterEnabled())
			mNewsletterSwitch.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes a progress dialog still showing, for example when the job was unsubscribed in
		// onPause before it could dismiss the dialog itself.
		dismissProgressDialog();
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event)
	{
		// Only the key-down of Enter submits, so one press is not handled twice; returning false
		// still lets the field process the key.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				submitForm();
			}
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// After this, the job's callbacks no longer reach the activity once it leaves the
		// foreground.
		if (subscription != null && !subscription.isUnsubscribed())
			subscription.unsubscribe();
	}

	@Override
	protected void onStart()
	{
		// Records the screen on every start, including a return from the background.
		SDIApplication.getAnalyticsTracker().trackScreen("Sign up");
		super.onStart();
	}
}

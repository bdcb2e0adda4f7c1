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

/**
 * Sign-up screen. It validates the form, runs SDICreateAccountJob off the main thread with a
 * progress dialog, and on success returns the same -11 result as login.
 */
public class SDICreateAccountActivity extends SDIBaseActivity implements View.OnKeyListener, SDITermsOfUseDialogFragment.DialogListener
{
	@Inject SDIApplicationModel mModel;
	@Inject SDIRuntimeConfig    mRuntimeConfig;

	@InjectView protected EditText     mEmailAddressEditText;
	@InjectView protected EditText     mPasswordEditText;
	@InjectView protected TextView     mTermsAndConditionsTextView;
	@InjectView protected TextView     mErrorTextView;
	@InjectView protected SwitchCompat mNewsletterSwitch;
	@InjectView protected ScrollView   mScrollView;

	private Subscription subscription;

	/**
	 * Replaces the url spans of the text with spans that draw no underline.
	 */
	private void replaceUrlSpans(TextView textView)
	{
		SpannableString spanString = new SpannableString(textView.getText());
		Object[]        spans      = spanString.getSpans(0, spanString.length(), URLSpan.class);
		for (Object span : spans)
		{
			int start = spanString.getSpanStart(span);
			int end   = spanString.getSpanEnd(span);
			// Safe to cast because getSpans was filtered on URLSpan.class.
			URLSpan urlSpan = (URLSpan) span;
			spanString.removeSpan(span);
			URLSpan noUnderlineSpan = new URLSpanNoUnderline(urlSpan.getURL());
			spanString.setSpan(noUnderlineSpan, start, end, 0);
		}
		textView.setText(spanString);
	}

	private void dismissProgressDialog()
	{
		// Looked up by tag rather than through a held reference, so the dialog is still found
		// after the activity is recreated or when onError fires.
		Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("progress_dialog");
		if (dialogFragment != null)
		{
			DialogFragment progress = (DialogFragment) dialogFragment;
			progress.dismiss();
		}
	}

	public void createAccount(final String email, final String password, final boolean newsletter)
	{
		final SDIProgressDialogFragment progressDialog = SDIProgressDialogFragment.newInstance(getString(2131296435));
		progressDialog.show(getSupportFragmentManager(), "progress_dialog");
		Bundle jobBundle = SDICreateAccountJob.buildArguments(email, password, newsletter);
		// The job runs on a background scheduler and its callbacks come back on the main thread;
		// the subscription is kept so onPause can cancel it.
		subscription = JRXBackgroundJobObservable
		        .create(this,
		                new SDICreateAccountJob(this),
		                new JRXBackgroundJobObservable.BundleOnExecute(jobBundle))
		        .b(Schedulers.d())
		        .a(AndroidSchedulers.mainThread())
		        .b(new Subscriber<Object>()
		        {
			        @Override
			        public void onCompleted()
			        {
				        progressDialog.dismiss();
			        }

			        @Override
			        public void onError(final Throwable e)
			        {
				        dismissProgressDialog();
			        }

			        @Override
			        public void onNext(final Object result)
			        {
				        progressDialog.dismiss();
				        Intent intent = new Intent();
				        intent.putExtras(getIntent());
				        // -11 is the same success result code used by
				        // SDIBaseLoginActivity.finishLogin.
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
	@OnClick protected void onSubmitClicked()
	{
		submitForm();
	}

	public void submitForm()
	{
		mErrorTextView.setVisibility(View.GONE);

		// Reset errors.
		mEmailAddressEditText.setError(null);
		mPasswordEditText.setError(null);

		// Store values at the time of the attempt.
		String emailStr    = mEmailAddressEditText.getText().toString().trim();
		// The password is trimmed before it is sent, but the length check below counts the
		// untrimmed text, so "  abc  " passes the six-character minimum.
		String passwordStr = mPasswordEditText.getText().toString().trim();

		if (!SDIHelper.isValidEmail(emailStr))
		{
			mEmailAddressEditText.setError(getString(2131296499));
			mEmailAddressEditText.requestFocus();
			return;
		}

		// Check the password length.
		int length = mPasswordEditText.getText().length();
		// Fewer than six characters is rejected. An empty field gets the "required" message and
		// anything shorter than six gets the "too short" message.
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
	 * Sends the trimmed fields exactly as typed, with no email or length checks.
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

		// Injection must run before mModel and mRuntimeConfig are used further down in onCreate.
		JDHInjectUtil.inject(this, this);
		// Views must be bound before any of the mXxx widgets below are touched.
		ButterKnife.inject(this);

		mEmailAddressEditText.setTransformationMethod(new SingleLineTransformationMethod());
		mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		mPasswordEditText.setOnKeyListener(this);

		String countryCode = mModel.getUserAccount().getCountryCode();
		String termsAndConditionsString = getString(2131296675, SDIUiShopUtil.getTermsUrl(getActivity(), countryCode), getString(2131296753), getString(R.string.app_name));

		mTermsAndConditionsTextView.setText(Html.fromHtml(termsAndConditionsString));
		// Must run after setText, since it rewrites the spans that Html.fromHtml produced.
		replaceUrlSpans(mTermsAndConditionsTextView);
		mTermsAndConditionsTextView.setMovementMethod(LinkMovementMethod.getInstance());

		if (!mRuntimeConfig.isNewsletterEnabled())
			mNewsletterSwitch.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.d(true);
            actionBar.a(true);
            actionBar.b(true);
        }
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dismissProgressDialog();
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				submitForm();
			}
		}
		// Returning false lets the key event continue to the default handling even after it has
		// triggered a submit.
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Unsubscribing in onPause means a job that finishes while paused never dismisses the
		// dialog or sets the result; onDestroy removes any dialog still showing.
		if (subscription != null && !subscription.isUnsubscribed())
			subscription.unsubscribe();
	}

	@Override
	protected void onStart()
	{
		SDIApplication.getAnalyticsTracker().trackScreen("Sign up");
		super.onStart();
	}
}

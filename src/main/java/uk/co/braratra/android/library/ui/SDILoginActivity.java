package uk.co.braratra.android.library.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.Serializable;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAIntentUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

/**
 * Login form. An auto-login runs when credentials come in through the intent, and a login in
 * progress can be cancelled from dialog 1.
 */
public class SDILoginActivity extends SDIBaseLoginActivity implements JSADialog.DialogFragmentEventListener
{

	@InjectView protected MaterialEditText mEmailAddressEditText;
	@InjectView protected MaterialEditText mPasswordEditText;
	@InjectView protected Button           loginButton;
	@InjectView protected Button           mForgotPasswordButton;

	@Inject SDIApplicationModel mModel;
	@Inject SDIRuntimeConfig    mRuntimeConfig;

	private SDILoginActivity.LoginAsyncTask loginTask;

	/**
	 * Attempts to sign in with the account specified by the login form. If there are
	 * form errors (invalid email, missing fields, etc.), the errors are presented and no actual
	 * login attempt is made.
	 */
	private void attemptLogin()
	{
		// Reset errors.
		mEmailAddressEditText.setError(null);
		mPasswordEditText.setError(null);
		mForgotPasswordButton.setVisibility(View.GONE);

		// Store values at the time of the login attempt.
		String emailStr    = mEmailAddressEditText.getText().toString();
		// The email is checked first, and only one field error is shown per attempt.
		if (!SDIHelper.isValidEmail(emailStr))
		{
			mEmailAddressEditText.setError(getString(2131296499));
			mEmailAddressEditText.requestFocus();
			return;
		}

		// Unlike sign-up, the password is not trimmed and has no minimum length here.
		String passwordStr = mPasswordEditText.getText().toString();
		if (TextUtils.isEmpty(passwordStr))
		{
			mPasswordEditText.setError(getString(2131296458));
			mPasswordEditText.requestFocus();
			return;
		}
		// A new task replaces the field reference; a task still running from an earlier attempt is
		// not cancelled.
		loginTask = new SDILoginActivity.LoginAsyncTask(this, this, emailStr, passwordStr, null);
		loginTask.execute();
	}

	@Override
	public void onDialogResult(final int requestCode, final Serializable data, final JSADialog.DialogEvent dialogEvent)
	{
		switch (requestCode)
		{
			case 1:
				String result = dialogEvent.getResult();
				// Only "cancel" stops the task; other results leave it running.
				if (result.equals("cancel"))
				{
					if (loginTask != null)
						loginTask.cancel(true);
					loginTask = null;
				}
				break;
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return 2130903129;
	}

	// region Listener
	@OnClick void onForgotPasswordClicked()
	{
		SDIAnalyticsUtil.trackForgotPasswordClick();
		startActivity(JSAIntentUtil.createUrlIntent(this, SDIUiShopUtil.getForgotPasswordUrl(this, mModel.getUserAccount().getCountryCode())));
	}
	// endregion

	@Override
	protected boolean useJsaMenu()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ButterKnife.inject(this);

		mEmailAddressEditText.setTransformationMethod(new SingleLineTransformationMethod());
		mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

		// Set email and password
		String email = getEmail();
		// Credentials from the intent take priority; otherwise the stored email is used, or an
		// empty string if none is stored.
		mEmailAddressEditText.setText(email != null ? email : mModel.getStoredEmail(""));

		String password = getPassword();
		if (password != null)
			mPasswordEditText.setText(password);

		// Listeners
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				attemptLogin();
			}
		});
		mPasswordEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						attemptLogin();
					}
				}
				return false;
			}
		});

		// Attempt login if credentials are present
		if (hasCredentials())
		{
			attemptLogin();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(2131886082, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// The task is cancelled before super.onDestroy so it cannot report back to an activity
		// that is being torn down.
		if (loginTask != null)
			loginTask.cancel(true);
		loginTask = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case R.id.sdi_menuItem_shopAccess:
				SDIApplication.getRuntimeConfig().showShopAccess(this);
				return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		// An empty field never overwrites the stored email.
		if (mEmailAddressEditText.getText().toString() != null && mEmailAddressEditText.getText().toString().length() != 0)
			mModel.setEmail(mEmailAddressEditText.getText().toString());
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		SDIApplication.getAnalyticsTracker().trackScreen("Sign in");
		super.onStart();
	}

}

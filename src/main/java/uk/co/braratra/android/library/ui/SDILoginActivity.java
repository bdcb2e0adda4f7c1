/*
 * Sign-in screen that validates an email and password, then signs in in the background through
 * LoginAsyncTask. On success it stores the token pair and user id and hands over to finishLogin
 * from the base class. Credentials passed in by the caller, or returned by the sign-up screen,
 * fill the form and start a login at once. The task shows progress dialog 1, whose cancel button
 * reaches onDialogResult and cancels the task; onDestroy cancels it as well. Each pause saves a
 * non-empty typed email to the model, and the field is refilled from that stored email on the next
 * create.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAIntentUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;
import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

public class SDILoginActivity extends SDIBaseLoginActivity implements JSADialog.DialogFragmentEventListener
{

	@InjectView(R.id.email_address_edit_text) protected MaterialEditText mEmailAddressEditText;
	@InjectView(R.id.password_edit_text) protected MaterialEditText mPasswordEditText;
	@InjectView(R.id.login_button) protected Button           loginButton;
	@InjectView(R.id.forgot_password_button) protected Button           mForgotPasswordButton;

	@Inject SDIApplicationModel mModel;
	@Inject SDIRuntimeConfig    mRuntimeConfig;

	/**
	 * The running sign-in, or null; kept so the dialog's cancel and onDestroy can cancel it.
	 */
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
		// The forgot-password button appears only after a failed attempt, so a new attempt hides
		// it again.
		mForgotPasswordButton.setVisibility(View.GONE);

		// Store values at the time of the login attempt.
		String emailStr    = mEmailAddressEditText.getText().toString();
		if (!SDIHelper.isValidEmail(emailStr))
		{
			mEmailAddressEditText.setError(getString(2131296499));
			mEmailAddressEditText.requestFocus();
			return;
		}

		String passwordStr = mPasswordEditText.getText().toString();
		// Only emptiness is checked; no length rule is applied on this screen.
		if (TextUtils.isEmpty(passwordStr))
		{
			mPasswordEditText.setError(getString(2131296458));
			mPasswordEditText.requestFocus();
			return;
		}
		// This activity is also passed as the listener, so the progress dialog reports to
		// onDialogResult; the null username makes the task use the email as the store user name.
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
				// Only cancel stops the sign-in; any other button result leaves the task running.
				if (result.equals("cancel"))
				{
					if (loginTask != null)
						loginTask.cancel(true);
					// Cleared so that a later cancel or onDestroy does not act on the old task.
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
	@OnClick(R.id.forgot_password_button) void onForgotPasswordClicked()
	{
		SDIAnalyticsUtil.trackForgotPasswordClick();
		// The forgot-password page depends on the account's country code and opens through a URL
		// intent.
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
		// An email passed by the caller comes first; otherwise the email stored on an earlier
		// pause is used, or an empty string.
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
			// Credentials from startWithCredentials sign in without a tap; hasCredentials requires
			// both to be non-empty.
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
		// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so the dialog is
		// closed without the result reaching the destroyed activity.
		if (loginTask != null)
			loginTask.cancel(true);
		loginTask = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The base class gets the first chance at the item; only the shop-access item is handled
		// here.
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

	/**
	 * An account made on the sign-up screen (opened from the menu) comes back with its email and
	 * password, and is signed in at once.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Needs request 104, result -11 and a password extra, which is what
		// SDICreateAccountActivity returns on success; anything else is ignored.
		if (requestCode == 104 && resultCode == -11 && data != null && data.hasExtra("PASSWORD_EXTRA"))
		{
			mEmailAddressEditText.setText(data.getStringExtra("EMAIL_EXTRA"));
			mPasswordEditText.setText(data.getStringExtra("PASSWORD_EXTRA"));
			attemptLogin();
		}
	}

	@Override
	protected void onPause()
	{
		// An empty field leaves the stored email unchanged.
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
		// Records the screen on every start, including a return from the background.
		SDIApplication.getAnalyticsTracker().trackScreen("Sign in");
		super.onStart();
	}

	/**
	 * Signs in in the background: the store gives the user's access token for the email and
	 * password (OAuth xAuth, signed by the app's consumer), then the user's id is looked up with
	 * it (the SCM user-id job). A progress dialog (dialog 1) shows meanwhile, its "cancel" stops
	 * the task. Success stores the user and finishes the login; a refusal shows the store's error
	 * on the password field, with the forgot-password button.
	 */
	public static class LoginAsyncTask extends AsyncTask<Void, Void, LoginAsyncTask.Result>
	{
		/**
		 * Used on the main thread for the dialog and the result; the background work uses only
		 * mContext, the application context.
		 */
		private final SDILoginActivity                      mActivity;
		private final JSADialog.DialogFragmentEventListener mListener;
		private final String                                mEmail;
		private final String                                mPassword;
		private final String                                mUsername;
		private final Context                               mContext;
		/**
		 * Set in onPreExecute and cleared by dismissProgress.
		 */
		private       JSADialog.DialogFragment              mProgressDialog;

		/**
		 * @param listener told of the progress dialog's buttons
		 * @param username the store user name to sign in with, null for the email
		 */
		public LoginAsyncTask(final SDILoginActivity activity, final JSADialog.DialogFragmentEventListener listener, final String email, final String password, @Nullable final String username)
		{
			mActivity = activity;
			mListener = listener;
			mEmail = email;
			mPassword = password;
			mUsername = username;
			mContext = activity.getApplicationContext();
		}

		/** The outcome: the token, its secret and the user id; or the store's error message. */
		static class Result
		{
			/**
			 * Success leaves token, tokenSecret and userId set and error null; onPostExecute
			 * treats a null token as failure even when error is also null.
			 */
			String token;
			String tokenSecret;
			long   userId;
			String error;
		}

		/**
		 * Simple XML mapping of the store's reply, a status attribute with either an access token
		 * or an error node; strict = false skips anything not mapped here.
		 */
		@Root(name = "response", strict = false)
		static class AccessTokenResponse
		{
			@Attribute(required = false)
			String status;
			@Element(required = false)
			AccessToken accessToken;
			@Element(required = false)
			ErrorNode error;
		}

		@Root(strict = false)
		static class AccessToken
		{
			@Element
			String token;
			@Element
			String tokenSecret;
		}

		@Root(strict = false)
		static class ErrorNode
		{
			@Attribute(required = false)
			String code;
			@Element(required = false)
			String errorMessage;
		}

		@Override
		protected void onPreExecute()
		{
			mProgressDialog = JSATextDialog.DialogFragment.createWithText(mActivity.getString(R.string.sdi_signing_in_title), mActivity.getString(R.string.sdi_signing_in), new JSADialog.DecisionDialogConfigurator(mActivity.getString(R.string.sdi_hide), mActivity.getString(R.string.SDICancel)));
			mProgressDialog.setDialogId(1);
			// The dialog reports its buttons only when the activity itself is the listener; with
			// any other listener it is shown with no callback.
			if (mListener == mActivity)
				mProgressDialog.showWithCallback(mActivity);
			else
				mProgressDialog.showWithoutCallback(mActivity);
		}

		@Override
		protected Result doInBackground(final Void... params)
		{
			final Result result = new Result();
			try
			{
				final SCMServerUtil.OauthConsumer consumer = SDIApplication.getOauthConsumer();
				final String url = SDIRuntimeConfig.getStoreBaseUrl(mContext) + "/oauth/accesstoken";
				final List<JSATuple<String, String>> parameters = new ArrayList<>();
				// xAuth client_auth mode exchanges the user name and password directly for an
				// access token.
				parameters.add(new JSATuple<>("x_auth_mode", "client_auth"));
				parameters.add(new JSATuple<>("x_auth_username", mUsername != null ? mUsername : mEmail));
				parameters.add(new JSATuple<>("x_auth_password", mPassword));
				parameters.add(new JSATuple<>("oauth_consumer_key", consumer.getKey()));
				parameters.add(new JSATuple<>("oauth_nonce", SCMOauthHelper.createNonce()));
				parameters.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
				parameters.add(new JSATuple<>("oauth_timestamp", SCMOauthHelper.createTimestamp(null, SCMServerUtil.getCurrentTime(), consumer.getTimeOffset())));
				parameters.add(new JSATuple<>("oauth_version", "1.0"));
				// The signature covers the parameters added so far, so it has to be added last;
				// null is passed as the token secret because no user token exists yet.
				parameters.add(new JSATuple<>("oauth_signature", SCMOauthHelper.createPostSignature(url, parameters, consumer.getSecret(), null)));

				final HttpPost post = SDIServerUtil.createHttpPost(url, false, true);
				// All parameters, signature included, are sent as a UTF-8 form-encoded body.
				post.setEntity(new StringEntity(SCMServerUtil.buildQueryString(parameters), "UTF-8"));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				final HttpResponse response = SDIServerUtil.getHttpClient().execute(post);
				final String xml = SDIHelper.readStream(response.getEntity().getContent());
				final AccessTokenResponse answer = SDIApplication.getSerializer().read(AccessTokenResponse.class, xml);
				// Status is compared ignoring case, and a reply without a token counts as a
				// refusal. Example: status "OK" with an error node but no token yields that node's
				// message, or the generic one if the node has none.
				if (!"ok".equalsIgnoreCase(answer.status) || answer.accessToken == null)
				{
					result.error = answer.error != null && answer.error.errorMessage != null ? answer.error.errorMessage : mContext.getString(R.string.sdi_sign_in_failed);
					return result;
				}
				// Checked between the two requests, so a cancelled task skips the user-id lookup;
				// onCancelled runs instead of delivering this result.
				if (isCancelled())
					return result;

				// the user's id, looked up with the new token
				final SCMGetUserIdJob.Result userId = SCMGetUserIdJob.requestUserId(new SCMServerEndpointsImpl(mContext), SDIApplication.getSerializer(), consumer,
						new SCMServerUtil.ServerAccessToken(answer.accessToken.token, answer.accessToken.tokenSecret), mEmail);
				if (!userId.isSuccess())
				{
					result.error = mContext.getString(R.string.sdi_sign_in_failed);
					return result;
				}
				result.token = answer.accessToken.token;
				result.tokenSecret = answer.accessToken.tokenSecret;
				// The token is only set here, so a result counts as success only when both
				// requests succeeded.
				result.userId = userId.getUserId();
			}
			catch (Exception e)
			{
				// Network, parsing and other exceptions all end here with the generic message; the
				// exception's message goes to analytics.
				SDIAnalyticsUtil.signInError(e.getMessage());
				result.error = mContext.getString(R.string.sdi_sign_in_failed);
			}
			return result;
		}

		@Override
		protected void onCancelled()
		{
			// Runs in place of onPostExecute after a cancel, so the dialog still gets closed.
			dismissProgress();
		}

		@Override
		protected void onPostExecute(final Result result)
		{
			dismissProgress();
			if (result.error != null || result.token == null)
			{
				SDIAnalyticsUtil.signInFailed(true);
				mActivity.mPasswordEditText.setError(result.error != null ? result.error : mActivity.getString(R.string.sdi_sign_in_failed));
				mActivity.mPasswordEditText.requestFocus();
				mActivity.mForgotPasswordButton.setVisibility(View.VISIBLE);
				return;
			}
			// The token and its secret go into storeCredentials as the username and password, so
			// the model keeps the token pair rather than the typed password.
			mActivity.storeCredentials(mEmail, result.token, result.tokenSecret);
			mActivity.mModel.setLoggedInUserId(result.userId, mEmail);
			// Called only after the model holds the credentials and the user id, because
			// finishLogin broadcasts the login and finishes the activity.
			mActivity.finishLogin();
		}

		private void dismissProgress()
		{
			// isAdded skips a dialog that is not attached, and dismissAllowingStateLoss avoids the
			// exception a plain dismiss raises after the activity's state has been saved.
			if (mProgressDialog != null && mProgressDialog.isAdded())
				mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
	}

}

package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Most basic log in activity
 */
public abstract class SDIBaseLoginActivity extends SDIBaseActivity
{
	@Inject SDIApplicationModel mModel;
	@Inject SDIRuntimeConfig    mRuntimeConfig;

	/** Whether to proceed to the my music */
	private boolean openMyMusic = false;
	private boolean hasWishlist = false;
	private String  email;
	private String  password;

	public static void startForResult(@NonNull Activity activity, int requestId, @NonNull Class<? extends SDIBaseLoginActivity> activityClass)
	{
		Intent loginIntent = new Intent(activity, activityClass);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(loginIntent, requestId);
	}

	/**
	 * Open the login activity with the specified wishlist arguments
	 */
	public static void startWithWishlist(@NonNull Activity activity, @NonNull Bundle wishlistArguments, @NonNull Class<? extends SDIBaseLoginActivity> activityClass)
	{
		Intent loginIntent = new Intent(activity, activityClass);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("WISHLIST_EXTRA", wishlistArguments);
		activity.startActivity(loginIntent);
	}

	/**
	 * Start login automatically with the specified credentials
	 */
	public static void startWithCredentials(@NonNull Activity activity, @NonNull String email, @NonNull String password, @NonNull Class<? extends SDIBaseLoginActivity> activityClass)
	{
		Intent loginIntent = new Intent(activity, activityClass);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("EMAIL_EXTRA", email);
		loginIntent.putExtra("PASSWORD_EXTRA", password);
		activity.startActivity(loginIntent);
	}

	/**
	 * Start the login activity, optionally moving on to my music after login
	 */
	public static void startWithMyMusic(@NonNull Activity activity, boolean openMyMusic, @NonNull Class<? extends SDIBaseLoginActivity> activityClass)
	{
		Intent loginIntent = new Intent(activity, activityClass);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("MY_MUSIC_EXTRA", openMyMusic);
		activity.startActivity(loginIntent);
	}

	/**
	 * Start the login activity from a fragment
	 */
	public static void startFromFragment(@NonNull Fragment fragment, int requestId, @NonNull Class<? extends SDIBaseLoginActivity> activityClass)
	{
		Intent loginIntent = new Intent(fragment.getActivity(), activityClass);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("MY_MUSIC_EXTRA", false);
		fragment.startActivityForResult(loginIntent, requestId);
	}

	/**
	 * Called when login has succeeded; stores the credentials and finishes login
	 */
	public void onLoginSuccess(@NonNull final String email, @NonNull final String username, @NonNull final String password)
	{
		storeCredentials(email, username, password);
		finishLogin();
	}

	/**
	 * Store the credentials
	 */
	protected void storeCredentials(@NonNull final String email, @NonNull final String username, @NonNull final String password)
	{
		SDIAnalyticsUtil.trackLogin();
		mModel.setEmail(email);
		mModel.setCredentials(username, password);
	}

	/**
	 * Finish login: enqueue any pending wishlist, broadcast the login and then either
	 * open my music or return the result.
	 */
	protected void finishLogin()
	{
		// A wishlist item is pending, enqueue adding it.
		if (hasWishlist)
		{
			// Only read when onCreate found the key, so the bundle passed on here comes from
			// startWithWishlist.
			Bundle wishlistJobBundle = getIntent().getBundleExtra("WISHLIST_EXTRA");
			SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.enqueue(SDIApplication.getInstance().getApplicationContext(), wishlistJobBundle);
		}

		// Broadcast that the user has logged in
		JSABroadcastSender.sendAction(this, "user_login_successful");

		// If we've said to move on to the music page then start that activity afterwards
		if (openMyMusic)
		{
			Intent intent = new Intent();
			// Lets the music screen know it was opened straight after a login.
			intent.putExtra("HAS_JUST_LOGGED_IN_EXTRA", true);
			SDIMusicMainActivity.startWithExtras(this, intent);
			finish();
		}
		else
		{
			// Otherwise finish with relevent login extra intents
			Intent intent = new Intent();
			// Copies the launching extras into the result, so the caller gets back whatever it
			// passed in, wishlist and credentials included.
			intent.putExtras(getIntent());
			// -11 is the result code callers use to recognise a successful login; the same value
			// is set by SDICreateAccountActivity.
			setResult(-11, intent);
			finish();
		}
	}

	@Nullable
	public String getPassword()
	{
		return password;
	}

	@Nullable
	public String getEmail()
	{
		return email;
	}

	/**
	 * Determine whether or not the email and password bundle has been set.
	 */
	public boolean hasCredentials()
	{
		// Both values must be non-null and non-empty; an empty password counts as no credentials.
		return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the parameter bundle in its proper context
		Intent intent         = getIntent();
		// getIntent() or its extras may be null; an empty bundle is used instead so the defaults
		// below apply: no my music, no wishlist and null credentials.
		Bundle parameterBundle = (intent != null ? intent.getExtras() : null);
		if (parameterBundle == null)
			parameterBundle = new Bundle();
		openMyMusic = parameterBundle.getBoolean("MY_MUSIC_EXTRA", false);
		// Only the key's presence is checked here; finishLogin reads the bundle itself.
		hasWishlist = parameterBundle.containsKey("WISHLIST_EXTRA");
		email = parameterBundle.getString("EMAIL_EXTRA");
		password = parameterBundle.getString("PASSWORD_EXTRA");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}

/*
 * Runs the settings screen: a platform preference fragment, a menu whose sign-out item shows only
 * while someone is logged in, and the fragment's callback for choosing a country. Signing out
 * clears the access token at once and refreshes the menu. It then runs SDISignOutUserJob on an IO
 * thread and reports the outcome to analytics on the main thread, holding the subscription so
 * onDestroy can cancel it. Choosing a country derives the shop from resource arrays and stores
 * both in the settings.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

import javax.inject.Inject;

import nz.co.jsarx.android.observable.JRXBackgroundJobObservable;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.job.SDISignOutUserJob;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDICountryCodeUtil;

/**
 * The settings and account screen: hosts {@link SDIPreferenceFragment}, picks the shop's country
 * for it, and signs the user out from its menu ({@link SDISignOutUserJob}).
 */
public class SDIPreferenceActivity extends SDIBaseActivity implements SDIPreferenceFragment.FragmentListener
{
	@Inject SDIApplicationModel mModel;

	/**
	 * Set by signOut and cancelled in onDestroy; null until a sign-out starts.
	 */
	private Subscription signOutSubscription;

	/**
	 * Opens the settings for a result.
	 */
	public static void start(final Activity activity, final int requestCode)
	{
		activity.startActivityForResult(new Intent(activity, SDIPreferenceActivity.class), requestCode);
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.sdi_activity_preferences;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on a fresh start, because after a recreation the framework restores the fragment.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(R.id.sdi_preference_container, new SDIPreferenceFragment()).commit();
	}

	@Override
	protected void onDestroy()
	{
		// Unsubscribing stops the job's answer from reaching this activity after it is gone, so
		// that answer is then not reported to analytics.
		if (signOutSubscription != null && !signOutSubscription.isUnsubscribed())
			signOutSubscription.unsubscribe();
		super.onDestroy();
	}

	// region menu: sign out

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.sdi_menu_preferences, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem signOutItem = menu.findItem(R.id.sdi_menuItem_signOut);
		// Re-checked each time the menu is prepared, including after signOut invalidates it.
		if (signOutItem != null)
			signOutItem.setVisible(SDIShopHelper.isLoggedIn());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.sdi_menuItem_signOut)
		{
			confirmSignOut();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void confirmSignOut()
	{
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.sdi_sign_out_confirm, getString(R.string.app_name)))
				.setNegativeButton(R.string.SDICancel, null)
				.setPositiveButton(R.string.sdi_sign_out, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						signOut();
					}
				})
				.show();
	}

	/**
	 * Signs the user out: their access token and id are forgotten at once, then their data,
	 * playlists and downloads are cleared from the device in the background.
	 */
	public void signOut()
	{
		// The id and email are read before the token is cleared and then handed to the job. An id
		// of -1 means no logged-in user and becomes a null id, and a missing email becomes an
		// empty string.
		final long userId = mModel.getLoggedInUserId(-1L);
		final String email = mModel.getLoggedInUserEmail();
		mModel.setAccessToken(null, null);
		// Asks for the menu to be prepared again, so onPrepareOptionsMenu re-reads the login
		// state.
		supportInvalidateOptionsMenu();

		final Bundle arguments = SDISignOutUserJob.createArguments(userId != -1L ? userId : null, email != null ? email : "");
		// The job runs on an IO thread and its answer comes back on the main thread. onNext
		// reports true or false to analytics, and an error reports a failed sign-out.
		signOutSubscription = JRXBackgroundJobObservable
				.create(this, new SDISignOutUserJob(this), new JRXBackgroundJobObservable.BundleOnExecute(arguments))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>()
				{
					@Override
					public void onCompleted()
					{
					}

					@Override
					public void onError(final Throwable e)
					{
						SDIAnalyticsUtil.signOut(false);
					}

					@Override
					public void onNext(final Boolean signedOut)
					{
						SDIAnalyticsUtil.signOut(Boolean.TRUE.equals(signedOut));
					}
				});
	}

	// endregion

	// region SDIPreferenceFragment.FragmentListener

	/**
	 * Lets the user pick the shop's country; the choice sets the country and its shop.
	 */
	@Override
	public void onShowCountrySelection()
	{
		// The two arrays are read as parallel: a choice's index in displayNames picks the code at
		// the same index in countryCodes.
		final String[] countryCodes = getResources().getStringArray(R.array.country_codes);
		final String[] displayNames = getResources().getStringArray(R.array.display_names);
		final String current = mModel.getPreferencesModel().getCountryCode();
		// If the current code is not in the list, indexOf gives -1 and no item starts checked.
		new AlertDialog.Builder(this)
				.setTitle(R.string.sdi_country_title)
				.setSingleChoiceItems(displayNames, Arrays.asList(countryCodes).indexOf(current), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
						selectCountry(countryCodes[which], current);
					}
				})
				.setNegativeButton(R.string.SDICancel, null)
				.show();
	}

	private void selectCountry(final String countryCode, final String fromCountryCode)
	{
		// Picking the current country changes nothing and records nothing.
		if (countryCode.equals(fromCountryCode))
			return;
		try
		{
			// Throws for a code without a shop before analytics or settings are touched, so the
			// exception leaves everything as it was.
			final SDICountryCodeUtil.DerivedCountryCode derived = SDICountryCodeUtil.deriveCountryCode(getResources().getStringArray(R.array.country_array_values),
					getResources().getStringArray(R.array.country_shop_id_values), getResources().getStringArray(R.array.eu_country_array_values), new String[]{countryCode});
			SDIAnalyticsUtil.countrySelected(countryCode, fromCountryCode);
			// The shop id is stored before the country code, and both come from the derived result
			// rather than the picked code.
			mModel.getSettings().setShopId(derived.getShopId());
			mModel.getSettings().setCountryCode(derived.getCountryCode());
		}
		catch (SDICountryCodeUtil.IllegalCountryCodeException e)
		{
			// not a country with a shop: the country stays
		}
	}

	// endregion
}

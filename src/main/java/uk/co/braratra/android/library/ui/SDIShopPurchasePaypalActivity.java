/*
 * Runs the basket's PayPal checkout inside a retained fragment and reports the outcome to the
 * caller as a result code. onCreate reuses the tagged fragment or adds a new one, then gives it
 * the current basket. The fragment's callbacks each set a result and finish. Back first tells the
 * fragment that its progress was cancelled.
 */
package uk.co.braratra.android.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopPurchasePaypalFragment;

/**
 * Hosts the PayPal checkout of the basket. It ends with result {@link #RESULT_PURCHASED} when the
 * basket was bought, {@link #RESULT_ABORTED} when the user gave up (the purchase screen stays), or
 * {@link #RESULT_FAILED} when the purchase cannot go on.
 */
public class SDIShopPurchasePaypalActivity extends SDIBaseActivity implements SDIShopPurchasePaypalFragment.FragmentListener {

	/**
	 * None of these equals the default canceled result, which a plain back press leaves.
	 */
	public static final int RESULT_PURCHASED = 10;
	public static final int RESULT_ABORTED = 11;
	public static final int RESULT_FAILED = 12;

	private static final String TAG_PAYPAL = "paypal_fragment";

	/**
	 * Started from a fragment, so the result comes back to that fragment with the given request
	 * code.
	 */
	public static void startForResult(Fragment fragment, int requestCode) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), SDIShopPurchasePaypalActivity.class), requestCode);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_shop_purchase_paypal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the fragment is retained: a recreated activity finds it again
		SDIShopPurchasePaypalFragment fragment = (SDIShopPurchasePaypalFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAYPAL);
		if (fragment == null) {
			fragment = new SDIShopPurchasePaypalFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.paypal_container, fragment, TAG_PAYPAL).commit();
		}
		// Runs on every creation, so a reused fragment also gets the basket as it is now.
		fragment.setBasket(SDIUiApplication.getUiModel().getShopModel().getBasket());
	}

	@Override
	public void onBackPressed() {
		final SDIShopPurchasePaypalFragment fragment = (SDIShopPurchasePaypalFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAYPAL);
		if (fragment != null) {
			// The fragment is told before the default back handling finishes the activity.
			fragment.onProgressCancelled();
		}
		super.onBackPressed();
	}

	@Override
	public void onPurchaseError(String message, int code, boolean fatal) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		// fatal picks the code: true gives RESULT_FAILED (12), false gives RESULT_ABORTED (11).
		// The message is shown either way.
		setResult(fatal ? RESULT_FAILED : RESULT_ABORTED);
		finish();
	}

	@Override
	public void onPurchaseAborted(boolean cancelled) {
		// Both values of cancelled lead to the same RESULT_ABORTED.
		setResult(RESULT_ABORTED);
		finish();
	}

	@Override
	public void onRetryShown() {
		// the fragment shows the retry itself
	}

	@Override
	public void onPurchaseComplete() {
		setResult(RESULT_PURCHASED);
		finish();
	}
}

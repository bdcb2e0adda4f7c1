/*
 * Shows the store's recommended releases for one release, in a grid layout. start puts the
 * release's store id in the intent. onCreate sets the title and Up, and adds the list fragment
 * only when the container is empty.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopRecommendedReleaseListFragment;

/**
 * The releases the store recommends with a release: hosts an
 * {@link SDIShopRecommendedReleaseListFragment} for the release the intent names.
 */
public class SDIShopRecommendedReleaseListActivity extends SDIBaseActivity {

	/**
	 * Key of the release's store id that start writes.
	 */
	static final String EXTRA_RELEASE_SDIID = "EXTRA_RELEASE_SDIID";

	/**
	 * @param releaseSdiId the store id of the release the recommendations go with
	 */
	public static void start(@NonNull Context context, long releaseSdiId) {
		context.startActivity(new Intent(context, SDIShopRecommendedReleaseListActivity.class).putExtra(EXTRA_RELEASE_SDIID, releaseSdiId));
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.sdi_activity_shop_grid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.releaseList_recommended);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// the fragment is restored with the activity, else made for the release
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			// The fragment is created without arguments, so the release id reaches it only through
			// this activity's intent.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SDIShopRecommendedReleaseListFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up only finishes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

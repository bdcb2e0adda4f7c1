/*
 * Opens a full-screen grid for one editorial list of the shop. start puts the heading, path and
 * editorial key into the intent. onCreate reads the heading and key back to title the screen and
 * build the grid fragment's arguments. The fragment is created only on a first start, because
 * after a recreation the fragment manager restores the one already in the container. The up arrow
 * closes the screen.
 */
package uk.co.braratra.android.library.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.shop.fragment.SDIShopEditorialGridFragment;

/**
 * One editorial list of the shop's home in full: hosts an {@link SDIShopEditorialGridFragment} for
 * the list's key, under the list's heading.
 */
public class SDIShopEditorialGridActivity extends SDIBaseActivity {

	private static final String EXTRA_HEADING = "extra_heading";
	private static final String EXTRA_PATH = "extra_path";
	private static final String EXTRA_TYPE = "extra_type";

	/**
	 * @param heading The list's heading, the screen's title.
	 * @param path    The link of the list on the store.
	 * @param type    The list's editorial key.
	 */
	public static void start(@NonNull Context context, String heading, String path, String type) {
		final Intent intent = new Intent(context, SDIShopEditorialGridActivity.class);
		intent.putExtra(EXTRA_HEADING, heading);
		intent.putExtra(EXTRA_PATH, path);
		intent.putExtra(EXTRA_TYPE, type);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.sdi_activity_shop_grid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the layout's toolbar is the action bar (the screen's theme has none of its own)
		if (findToolbar() != null && getSupportActionBar() == null) {
			setSupportActionBar(findToolbar());
		}
		final String heading = getIntent().getStringExtra(EXTRA_HEADING);
		setTitle(heading);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// the fragment is restored with the activity, else made for the list's key
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			// The fragment takes a list of key groups; here there is one group holding the single
			// key, for example [[type]]. Both levels are ArrayLists, which are Serializable.
			final ArrayList<ArrayList<String>> editorialKeys = new ArrayList<>();
			editorialKeys.add(new ArrayList<>(Collections.singletonList(getIntent().getStringExtra(EXTRA_TYPE))));

			final Bundle arguments = new Bundle();
			arguments.putSerializable("editorial_keys", editorialKeys);
			// The heading is used as the title and under both analytics names.
			arguments.putString("title", heading);
			arguments.putString("page_view", heading);
			arguments.putString("title_analytics", heading);

			final SDIShopEditorialGridFragment fragment = new SDIShopEditorialGridFragment();
			fragment.setArguments(arguments);
			// replace leaves the container holding only this fragment.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes the activity and returns to the screen that started it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

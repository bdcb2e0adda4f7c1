/*
 * Opens a full-screen grid of one merchandising list. createIntent packs the heading and the
 * list's url or key, and start launches that intent. onCreate titles the screen and, on a first
 * start only, gives the grid fragment a url built by releasesUrl. After a recreation the fragment
 * manager restores the fragment that was already there. The up arrow closes the screen.
 */
package uk.co.braratra.android.library.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.shop.fragment.SDIShopMerchandisingGridFragment;

/**
 * One merchandising list of the shop's home in full: hosts an
 * {@link SDIShopMerchandisingGridFragment} that fetches the list's releases, under its heading.
 */
public class SDIShopMerchandisingGridActivity extends SDIBaseActivity {

	private static final String EXTRA_HEADING = "extra_heading";
	private static final String EXTRA_URI = "extra_uri";

	/**
	 * @param heading The list's heading, the screen's title.
	 * @param uri     The url of the list's releases, or the list's key on the store.
	 */
	public static void start(@NonNull Context context, String heading, String uri) {
		// start and createIntent build the same intent; createIntent lets a caller launch the
		// intent itself.
		context.startActivity(createIntent(context, heading, uri));
	}

	public static Intent createIntent(@NonNull Context context, String heading, String uri) {
		final Intent intent = new Intent(context, SDIShopMerchandisingGridActivity.class);
		intent.putExtra(EXTRA_HEADING, heading);
		intent.putExtra(EXTRA_URI, uri);
		return intent;
	}

	/** A list's key stands for the store's url of the list's releases. */
	static String releasesUrl(String uri) {
		// A null value or anything containing a slash passes through unchanged as a url. A bare
		// key is expanded; for example "top" becomes "/1.2/merchandising/list/top/releases".
		if (uri == null || uri.contains("/")) {
			return uri;
		}
		return "/1.2/merchandising/list/" + uri + "/releases";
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

		// the fragment is restored with the activity, else made for the list
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			final Bundle arguments = new Bundle();
			// The fragment always receives a url here and never a bare key.
			arguments.putString("merchandising_url", releasesUrl(getIntent().getStringExtra(EXTRA_URI)));
			arguments.putString("title", heading);

			final SDIShopMerchandisingGridFragment fragment = new SDIShopMerchandisingGridFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes the activity instead of opening a parent screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

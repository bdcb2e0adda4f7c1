/*
 * Builds intents for a shop release screen from three kinds of input. ActivityExtras spread their
 * fields over separate extras, a shop list item is stored whole under one key, and a wish-list
 * product becomes extras with a selected track. onCreate adds the release fragment once. The
 * fragment then calls back through getHeaderHelper to fill the header text and through
 * onNotification to redraw the menu. Up always finishes, whatever up mode the intent holds.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;

/**
 * The shop's screen of one release: hosts an {@link SDIShopReleaseFragment} for the release the
 * intent names (by its store id, with what the opening list already knows of it), under a header
 * the fragment binds.
 */
public class SDIShopReleaseActivity extends SDIBaseActivity implements SDIShopReleaseFragment.FragmentListener {

	/**
	 * Keys of the extras that putInto and createIntent write, package-private.
	 */
	static final String EXTRA_SHOP_ITEM = "extra_shop_item";
	static final String EXTRA_RELEASE_SDIID = "RELEASE_SDIID";
	static final String EXTRA_RELEASE_ARTIST_SDIID = "RELEASE_ARTIST_SDIID";
	static final String EXTRA_TRACK_SDIID = "EXTRA_TRACK_SDIID";
	static final String EXTRA_RELEASE_TITLE = "RELEASE_TITLE";
	static final String EXTRA_RELEASE_VERSION = "RELEASE_VERSION";
	static final String EXTRA_RELEASE_COVER_URL = "RELEASE_COVER_URL";
	static final String EXTRA_RELEASE_EXPLICIT = "RELEASE_EXPLICIT";
	static final String EXTRA_RELEASE_ARTIST_NAME = "RELEASE_ARTIST_NAME";
	static final String EXTRA_RELEASE_TYPE = "RELEASE_TYPE";
	/** How the up button leaves the screen: "up_home_finish" finishes it, back to where it opened from. */
	static final String EXTRA_UP_MODE = "EXTRA_UP_MODE";

	/**
	 * What the opening screen knows of the release: its store id at least.
	 */
	public static class ActivityExtras implements Serializable {

		/**
		 * Fixed so that serialized extras of this class keep their form.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * -1 means no id for this field, as for artistId and trackId.
		 */
		public long releaseId = -1L;
		public String releaseTitle;
		/** The same as releaseTitle, where a list calls it the title. */
		public String title;
		public String releaseVersion;
		public String releaseType;
		public String artistName;
		public long artistId = -1L;
		public String imageUrl;
		/**
		 * Boxed so that null can mean "not known" rather than false.
		 */
		public Boolean explicit;
		/** The track to show selected, -1 for none. */
		public long trackId = -1L;

		public ActivityExtras() {
		}

		/**
		 * Copies only the id, title, artist name and image. Every other field keeps its default:
		 * -1 for ids, null otherwise.
		 */
		public ActivityExtras(@NonNull SDIShopRelease release) {
			releaseId = release.getReleaseId();
			releaseTitle = release.getTitle();
			artistName = release.getArtistName();
			imageUrl = release.getImageUrl();
		}

		/** Puts the extras in the intent, as the release fragment reads them. */
		Intent putInto(Intent intent) {
			intent.putExtra(EXTRA_RELEASE_SDIID, releaseId);
			intent.putExtra(EXTRA_RELEASE_ARTIST_SDIID, artistId);
			intent.putExtra(EXTRA_TRACK_SDIID, trackId);
			// The title falls back to title when releaseTitle is null or empty: releaseTitle ""
			// with title "Abbey Road" writes "Abbey Road".
			intent.putExtra(EXTRA_RELEASE_TITLE, !TextUtils.isEmpty(releaseTitle) ? releaseTitle : title);
			intent.putExtra(EXTRA_RELEASE_VERSION, releaseVersion);
			intent.putExtra(EXTRA_RELEASE_COVER_URL, imageUrl);
			// explicit is a Boolean, so Java picks the Serializable overload of putExtra. A null
			// therefore stays null rather than becoming false.
			intent.putExtra(EXTRA_RELEASE_EXPLICIT, explicit);
			intent.putExtra(EXTRA_RELEASE_ARTIST_NAME, artistName);
			intent.putExtra(EXTRA_RELEASE_TYPE, releaseType);
			return intent;
		}
	}

	/**
	 * @param upMode how the up button leaves the screen ("up_home_finish")
	 */
	public static Intent createIntent(@NonNull Context context, @NonNull ActivityExtras extras, @Nullable String upMode) {
		// upMode is added after the release extras; a null mode is stored as a null extra.
		return extras.putInto(new Intent(context, SDIShopReleaseActivity.class)).putExtra(EXTRA_UP_MODE, upMode);
	}

	/**
	 * For a release of the shop's lists, which the screen shows until the store's answer comes.
	 */
	public static Intent createIntent(@NonNull Context context, @NonNull SDIReleaseShopItem shopItem, @Nullable String upMode) {
		// The item goes in whole under EXTRA_SHOP_ITEM; none of the separate release extras are
		// set.
		return new Intent(context, SDIShopReleaseActivity.class).putExtra(EXTRA_SHOP_ITEM, shopItem).putExtra(EXTRA_UP_MODE, upMode);
	}

	public static void start(@NonNull Context context, @NonNull ActivityExtras extras, @Nullable String upMode) {
		context.startActivity(createIntent(context, extras, upMode));
	}

	/** The same as {@link #start(Context, ActivityExtras, String)}. */
	public static void startWithExtras(@NonNull Activity activity, @NonNull ActivityExtras extras, @Nullable String upMode) {
		// Only passes through to start; the Activity parameter is used as a Context.
		start(activity, extras, upMode);
	}

	/**
	 * The release of a wish-list product (a track's release with the track selected), with the
	 * intent's flags.
	 */
	public static void start(@NonNull Context context, int flags, @NonNull SDIWishlistProduct product, @Nullable String upMode) {
		// Only the release and track ids are set; title, artist and image stay null until the
		// store's data arrives.
		final ActivityExtras extras = new ActivityExtras();
		extras.releaseId = product.getReleaseSdiId();
		extras.trackId = product.getTrackSdiId();
		// flags are added to the intent's flags, not put in place of them.
		context.startActivity(createIntent(context, extras, upMode).addFlags(flags));
	}

	private TextView headerTextView;

	@Override
	protected int getLayoutResId() {
		return R.layout.sdi_activity_shop_release;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null if the layout lacks the view; bind then does nothing.
		headerTextView = (TextView) findViewById(R.id.release_header_text_view);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// the fragment is restored with the activity, else made for the release
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			// replace with no arguments: the fragment gets the release only from this activity's
			// intent.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SDIShopReleaseFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes this screen in every up mode.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public SDIShopReleaseFragment.HeaderHelper getHeaderHelper() {
		// A new helper on every call, writing to this activity's header view.
		return new SDIShopReleaseFragment.HeaderHelper() {
			@Override
			public void bind(@Nullable String imageUrl, String title, View.OnClickListener onClickListener) {
				if (headerTextView == null) {
					return;
				}
				headerTextView.setText(title);
				// An empty or null title hides the header; any other title shows it with the given
				// click listener.
				headerTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
				headerTextView.setOnClickListener(onClickListener);
			}
		};
	}

	@Override
	public void onNotification() {
		// Redraws the options menu so its items reflect the fragment's new state.
		supportInvalidateOptionsMenu();
	}
}

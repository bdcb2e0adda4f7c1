/*
 * Opens a store artist from the id, name and image URL passed in the intent, and builds a header
 * above a two-tab ViewPager of fragments. The intent's name and image show at once. When the
 * details fragment reports the loaded artist, onArtistLoaded swaps in the store's name and image
 * and fills the genre line. Both pages get their own copy of one argument bundle made by the
 * details fragment's createArguments. The SDIViewPagerActivity scroll contract is answered with
 * fixed values: scrolling is suppressed, every page is treated as a tablet page, and one
 * BehaviorSubject holding 0 serves as both scroll subjects.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistSimilarArtistListFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * A store artist: a header with the artist's image, name and genres over two pages, the artist's
 * details (top tracks, albums, singles; {@link SDIShopArtistDetailsListFragment}) and similar
 * artists ({@link SDIShopArtistSimilarArtistListFragment}). The header stays in place; the pages
 * scroll on their own under it.
 */
public class SDIShopArtistDetailsActivity extends SDIBaseActivity implements SDIViewPagerActivity,
		SDIShopArtistDetailsListFragment.Listener, SDIShopArtistSimilarArtistListFragment.Listener {

	/**
	 * Keys of the extras that createIntent writes; onCreate reads the id, name and image URL back
	 * with the same keys.
	 */
	public static final String EXTRA_ARTIST_SDI_ID = "artist_sdiid";
	public static final String EXTRA_ARTIST_NAME = "artist_name";
	public static final String EXTRA_ARTIST_IMAGE_URL = "artist_image_url";
	public static final String EXTRA_UP_ACTION = "up_action";

	/**
	 * Starts at 0 and nothing in this class emits to it, so getScrollOffset always returns 0
	 * unless some holder of the subject emits.
	 */
	private final BehaviorSubject<Integer> scrollSubject = BehaviorSubject.create(0);
	/**
	 * Built once in onCreate; its page order fixes which fragment answers as details and which as
	 * similar artists.
	 */
	private SDISimpleFragmentPagerAdapter pagerAdapter;
	private SDIVolleyNetworkImageView artistImageView;
	private TextView artistNameTextView;
	private TextView artistGenresTextView;

	/**
	 * Opens the store artist.
	 *
	 * @param artistSdiId the artist's store id
	 * @param artistName  the artist's name, shown until the store's details come
	 * @param imageUrl    the artist's image, shown until the store's details come; may be null
	 * @param upAction    what Up does (the screen is finished in any case); may be null
	 */
	public static void start(@NonNull Context context, long artistSdiId, String artistName, String imageUrl, String upAction) {
		context.startActivity(createIntent(context, artistSdiId, artistName, imageUrl, upAction));
	}

	/**
	 * Builds the same intent that start sends. Null strings are stored as null extras, and
	 * onCreate copes with a null name and image.
	 */
	public static Intent createIntent(@NonNull Context context, long artistSdiId, String artistName, String imageUrl, String upAction) {
		final Intent intent = new Intent(context, SDIShopArtistDetailsActivity.class);
		intent.putExtra(EXTRA_ARTIST_SDI_ID, artistSdiId);
		intent.putExtra(EXTRA_ARTIST_NAME, artistName);
		intent.putExtra(EXTRA_ARTIST_IMAGE_URL, imageUrl);
		intent.putExtra(EXTRA_UP_ACTION, upAction);
		return intent;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.sdi_activity_shop_artist_details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the layout's toolbar is the action bar (the screen's theme has none of its own)
		if (findToolbar() != null && getSupportActionBar() == null) {
			setSupportActionBar(findToolbar());
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// -1 stands in when the extra is missing; it is passed on to the pages unchanged.
		final long artistSdiId = getIntent().getLongExtra(EXTRA_ARTIST_SDI_ID, -1L);
		final String artistName = getIntent().getStringExtra(EXTRA_ARTIST_NAME);
		// A missing name gives an empty title rather than null.
		setTitle(artistName != null ? artistName : "");

		artistImageView = (SDIVolleyNetworkImageView) findViewById(R.id.artist_image_view);
		artistNameTextView = (TextView) findViewById(R.id.artist_name_text_view);
		artistGenresTextView = (TextView) findViewById(R.id.artist_genres_text_view);
		artistNameTextView.setText(artistName);
		// The genre line stays hidden until onArtistLoaded reports at least one genre.
		artistGenresTextView.setVisibility(View.GONE);
		// A null or empty URL leaves the image view as it is.
		showImage(getIntent().getStringExtra(EXTRA_ARTIST_IMAGE_URL));

		// the two pages, each given the artist
		final Bundle arguments = SDIShopArtistDetailsListFragment.createArguments(artistSdiId, artistName);
		// Position 0 is the details page and position 1 the similar-artists page; titles below
		// must keep the same order.
		final List<String> pages = Arrays.asList(SDIShopArtistDetailsListFragment.class.getName(), SDIShopArtistSimilarArtistListFragment.class.getName());
		final int[] titles = {R.string.shop_artist_info_tab_title, R.string.sdi_shop_artist_related_artists};
		pagerAdapter = new SDISimpleFragmentPagerAdapter(this, getSupportFragmentManager(), pages) {
			@Override
			public Fragment getItem(int position) {
				final Fragment fragment = super.getItem(position);
				// Each fragment gets a fresh copy, so no two fragments share one Bundle object as
				// their arguments.
				fragment.setArguments(new Bundle(arguments));
				return fragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// position indexes titles, so 0 gives the info tab title and 1 the related-artists
				// title.
				return getString(titles[position]);
			}
		};
		final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);
		// The adapter is both the pager's adapter and its page-change listener, so it sees page
		// switches as well as serving the pages.
		viewPager.addOnPageChangeListener(pagerAdapter);
		((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
	}

	private void showImage(String imageUrl) {
		// Empty or null URLs are ignored, so a later empty URL from the store keeps the image
		// already shown.
		if (!TextUtils.isEmpty(imageUrl)) {
			artistImageView.setImageUrl(imageUrl, SDIApplication.getImageLoader());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up only finishes this screen; the upAction passed to start is not consulted here.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------------ the pages

	/** The store's details of the artist came: the header shows its name, image and genres. */
	@Override
	public void onArtistLoaded(SDIArtist artist, List<?> genres) {
		// The callback can arrive after finish has begun; the views are then left alone.
		if (isFinishing()) {
			return;
		}
		if (artist != null) {
			// An empty store name keeps the intent's name in both the header and the title.
			if (!TextUtils.isEmpty(artist.getName())) {
				artistNameTextView.setText(artist.getName());
				setTitle(artist.getName());
			}
			showImage(artist.getImageUrl());
		}
		// Null or empty genres hide the line. Otherwise each genre's toString is joined with ", ",
		// so two genres "Rock" and "Pop" show as "Rock, Pop".
		final boolean hasGenres = !JSAArrayUtil.isNullOrEmpty(genres);
		artistGenresTextView.setVisibility(hasGenres ? View.VISIBLE : View.GONE);
		if (hasGenres) {
			artistGenresTextView.setText(TextUtils.join(", ", genres));
		}
	}

	/** The header doesn't move with the pages, so no page is scrolled to match another. */
	@Override
	public boolean shouldSuppressScroll(Fragment fragment) {
		return true;
	}

	/** The pages scroll on their own under the fixed header, as on a tablet. */
	@Override
	public boolean isTablet(Fragment fragment) {
		return true;
	}

	/**
	 * Nothing to do: with no shared header movement, no scroll position is tracked.
	 */
	@Override
	public void onListScrolled() {
	}

	/** The pages share no scroll offset: it stays 0. */
	@Override
	public int getScrollOffset() {
		return scrollSubject.getValue();
	}

	@Override
	public BehaviorSubject<Integer> getScrollSubject() {
		// Both getters return the same subject, so a subscriber to either one sees the same 0.
		return scrollSubject;
	}

	@Override
	public BehaviorSubject<Integer> getScrollOffsetSubject() {
		return scrollSubject;
	}
}

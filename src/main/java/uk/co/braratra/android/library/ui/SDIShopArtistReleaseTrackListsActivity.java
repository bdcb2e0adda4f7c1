/*
 * Opens a store artist's track and release lists as two tabs, starting on the tab for the list
 * asked for. start packs the artist id, name and a Type into the intent. onCreate reads them back
 * and builds one argument bundle per page; the release page's bundle carries the type's release
 * type. The same release type picks the releases tab title. The starting tab is set only on first
 * creation; after a restore, the pager keeps the tab the user was on.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistTrackListFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * A store artist's full lists as two pages: the artist's tracks
 * ({@link SDIShopArtistTrackListFragment}) and the artist's releases
 * ({@link SDIShopArtistReleaseListFragment}: the albums, the singles, or all of them). It opens on
 * the page of the list the user asked for.
 */
public class SDIShopArtistReleaseTrackListsActivity extends SDIBaseActivity implements SDIViewPagerActivity {

	/**
	 * Keys of the extras that start writes; onCreate reads back the id, name and type.
	 */
	public static final String EXTRA_ARTIST_SDI_ID = "artist_sdiid";
	public static final String EXTRA_ARTIST_NAME = "artist_name";
	public static final String EXTRA_UP_ACTION = "up_action";
	/**
	 * Holds a Type, stored as a serializable extra because enums are Serializable.
	 */
	public static final String EXTRA_TYPE = "type";

	/** The list asked for. */
	public enum Type {
		/** The tracks page; the releases page lists releases of every type. */
		TOP_TRACKS(null),
		/** The releases page with the artist's albums. */
		ALBUMS("album"),
		/** The releases page with the artist's singles. */
		SINGLES("single");

		/**
		 * The release type string given to the releases page; null means no type filter.
		 */
		private final String releaseType;

		Type(String releaseType) {
			this.releaseType = releaseType;
		}

		/** The store's release type of the releases page, null for every type. */
		public String getReleaseType() {
			return releaseType;
		}
	}

	/**
	 * Pager positions; they must match the order of the pages list built in onCreate.
	 */
	private static final int PAGE_TRACKS = 0;
	private static final int PAGE_RELEASES = 1;

	/**
	 * Opens the artist's lists.
	 *
	 * @param artistSdiId the artist's store id
	 * @param artistName  the artist's name, the screen's title
	 * @param upAction    what Up does (the screen is finished in any case); may be null
	 * @param type        the list to open on; null for the tracks
	 */
	public static void start(@NonNull Context context, long artistSdiId, String artistName, String upAction, Type type) {
		final Intent intent = new Intent(context, SDIShopArtistReleaseTrackListsActivity.class);
		intent.putExtra(EXTRA_ARTIST_SDI_ID, artistSdiId);
		intent.putExtra(EXTRA_ARTIST_NAME, artistName);
		intent.putExtra(EXTRA_UP_ACTION, upAction);
		// A null type is stored as TOP_TRACKS, so onCreate always finds a non-null Type in intents
		// made here.
		intent.putExtra(EXTRA_TYPE, type != null ? type : Type.TOP_TRACKS);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.sdi_activity_shop_artist_release_track_lists;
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

		final long artistSdiId = getIntent().getLongExtra(EXTRA_ARTIST_SDI_ID, -1L);
		final String artistName = getIntent().getStringExtra(EXTRA_ARTIST_NAME);
		// An intent made without start may lack the type; it then falls back to TOP_TRACKS.
		final Type type = getIntent().hasExtra(EXTRA_TYPE) ? (Type) getIntent().getSerializableExtra(EXTRA_TYPE) : Type.TOP_TRACKS;
		setTitle(artistName != null ? artistName : "");

		// the pages, each given the artist (and the releases page the release type)
		final Bundle[] arguments = {
				SDIShopArtistTrackListFragment.createArguments(artistSdiId, artistName),
				SDIShopArtistReleaseListFragment.createArguments(artistSdiId, artistName, type.getReleaseType())};
		final List<String> pages = Arrays.asList(SDIShopArtistTrackListFragment.class.getName(), SDIShopArtistReleaseListFragment.class.getName());
		// The releases title follows the release type. "single" gives the single title, null
		// (TOP_TRACKS) gives the all-releases title, and anything else, such as "album", gives the
		// album title.
		final String[] titles = {getString(R.string.sdi_track_list),
				getString("single".equals(type.getReleaseType()) ? R.string.fragment_artist_title_single
						: type.getReleaseType() == null ? R.string.fragment_artist_title_releases : R.string.fragment_artist_title_album)};
		final SDISimpleFragmentPagerAdapter pagerAdapter = new SDISimpleFragmentPagerAdapter(this, getSupportFragmentManager(), pages) {
			@Override
			public Fragment getItem(int position) {
				final Fragment fragment = super.getItem(position);
				// position indexes both arrays: 0 is the tracks bundle, 1 the releases bundle.
				fragment.setArguments(arguments[position]);
				return fragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Titles are resolved once in onCreate, so this just indexes the prepared strings.
				return titles[position];
			}
		};
		final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);
		// The adapter also listens to page changes, besides serving the pages.
		viewPager.addOnPageChangeListener(pagerAdapter);
		((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
		// On a restore the pager keeps its saved tab, so the starting tab is chosen only on first
		// creation.
		if (savedInstanceState == null) {
			// TOP_TRACKS opens on the tracks tab; ALBUMS and SINGLES open on the releases tab.
			viewPager.setCurrentItem(type == Type.TOP_TRACKS ? PAGE_TRACKS : PAGE_RELEASES);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up only finishes this screen; the up action passed to start is not read here.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

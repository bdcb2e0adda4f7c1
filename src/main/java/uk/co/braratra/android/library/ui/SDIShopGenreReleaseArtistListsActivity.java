/*
 * Opens a store genre as two tabs, releases and artists, with the genre's name as the title. start
 * puts the tag code and name into the intent. onCreate reads only the name and builds a pager
 * whose adapter supplies nothing but the tab titles. The pages themselves get no arguments from
 * here.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

/**
 * A store genre as two pages: the genre's releases ({@link SDIShopGenreReleaseListFragment}) and
 * its artists ({@link SDIShopGenreArtistListFragment}); the pages read the genre's tag code from
 * this screen's intent.
 */
public class SDIShopGenreReleaseArtistListsActivity extends SDIBaseActivity implements SDIViewPagerActivity {

	/**
	 * Public so that the pages can read the tag code from this screen's intent with the same key.
	 */
	public static final String EXTRA_GENRE_TAG_CODE = "EXTRA_GENRE_TAG_CODE";
	public static final String EXTRA_GENRE_NAME = "EXTRA_GENRE_NAME";

	/**
	 * Opens the genre's pages.
	 *
	 * @param tagCode the genre's tag code
	 * @param name    the genre's name, the screen's title
	 */
	public static void start(@NonNull Context context, String tagCode, String name) {
		final Intent intent = new Intent(context, SDIShopGenreReleaseArtistListsActivity.class);
		intent.putExtra(EXTRA_GENRE_TAG_CODE, tagCode);
		intent.putExtra(EXTRA_GENRE_NAME, name);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.sdi_activity_shop_genre_release_artist_lists;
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
		final String name = getIntent().getStringExtra(EXTRA_GENRE_NAME);
		// A missing name gives an empty title rather than null.
		setTitle(name != null ? name : "");

		// Position 0 is the releases page and position 1 the artists page; titles must keep this
		// order.
		final List<String> pages = Arrays.asList(SDIShopGenreReleaseListFragment.class.getName(), SDIShopGenreArtistListFragment.class.getName());
		final String[] titles = {getString(R.string.genre_list_title), getString(R.string.artists)};
		// Only the titles are overridden; the base adapter makes the fragments, and no arguments
		// are set on them here.
		final SDISimpleFragmentPagerAdapter pagerAdapter = new SDISimpleFragmentPagerAdapter(this, getSupportFragmentManager(), pages) {
			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		};
		final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);
		// The adapter also listens to page changes, besides serving the pages.
		viewPager.addOnPageChangeListener(pagerAdapter);
		((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up only finishes this screen, back to where it was opened from.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

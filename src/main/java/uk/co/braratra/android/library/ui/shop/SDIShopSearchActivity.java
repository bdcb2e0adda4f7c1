/*
 * Runs a shop search screen whose query comes from a search intent or from saved state and is
 * handed to the embedded SDIShopSearchFragment. onNewIntent records any partner code, stores the
 * query and starts the fragment's search, and onCreate calls it directly for a non-empty first
 * query. On first creation a media "play from search" intent instead searches releases through the
 * data hub and starts playback from the result. The query survives recreation under "state_query".
 */
package uk.co.braratra.android.library.ui.shop;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;

import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSALogUtil;

import rx.functions.Action1;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIReleaseBase;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.shop.fragment.SDIShopSearchFragment;

public class SDIShopSearchActivity extends SDIBaseActivity implements SDISnackable, SDIShopSearchFragment.FragmentListener {

    private Bundle extras;

    private String searchQuery;

    @Inject
    @InjectPublicSharedPreferences
    SharedPreferences mPublicSharedPreferences;

    @Inject SDIDataHub mDataHub;
    @Inject SDIPlayerServiceLauncher mPlayerLauncher;

    /**
     * Uses ACTION_SEARCH, one of the two actions onCreate accepts for reading the query.
     */
    public static Intent createIntent(Context context, String query) {

        Intent intent = new Intent(context, SDIShopSearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);

        return intent;
    }

    /**
     * Acts only on the media play-from-search action; the callback plays several releases if more
     * than one is found, plays the single release if exactly one is found, and calls
     * playTracks(false) on a null or empty result, so two matches go to playReleases.
     */
    protected void handleVoiceSearch(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {

            this.extras = intent.getExtras();
            final String query = extras.getString(SearchManager.QUERY);
            JSALogUtil.logDebugValue("Starting from voice search query=", query);

            // Search errors are only logged, so a failed voice search starts no playback.
            mDataHub.searchReleases(query)
                    .subscribe(new Action1<List<? extends SDIReleaseBase>>() {
                        @Override
                        public void call(List<? extends SDIReleaseBase> releases) {

                            if (releases != null && !releases.isEmpty()) {
                                if (releases.size() > 1) {
                                    mPlayerLauncher.playReleases(releases);
                                } else {
                                    mPlayerLauncher.playRelease(releases.get(0));
                                }
                            } else {
                                mPlayerLauncher.playTracks(false);
                            }

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            JSALogUtil.logDebugValue("Voice search failed error=", throwable.getMessage());
                        }
                    });
        }
    }

    @Override
    protected int getLayoutResId() {

        return R.layout.activity_shop_search;
    }

    @Override
    public View getSnackbarView() {

        return findViewById(R.id.root);
    }

    @Override
    public String ensureTintHelper() {
        return this.searchQuery;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        Intent intent = getIntent();
        if (savedInstanceState != null) {

            // An empty string is restored when the key is absent, which happens whenever the query
            // was empty at save time.
            this.searchQuery = savedInstanceState.containsKey("state_query") ? savedInstanceState.getString("state_query") : "";
        } else if (intent != null && intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_SEARCH) || intent.getAction().equals("uk.co.braratra.android.intent.action.SEARCH"))) {

            // Only a non-empty query goes on to onNewIntent, which runs the search.
            this.searchQuery = intent.getStringExtra(SearchManager.QUERY);

            if(!TextUtils.isEmpty(this.searchQuery)) {

                onNewIntent(getIntent());
            }
        }

        // This runs only on the first creation, so a retained voice intent does not replay
        // its playback.
        if (savedInstanceState == null) {
            handleVoiceSearch(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // May be null when the intent carries no partner code; the value is passed on as it is.
        String partnerCode = intent.getStringExtra("uk.co.braratra.android.intent.extra.PARTNER_CODE");

        // initialize the partner reference code is passed
        SDIUiShopHelper.initPartnerCode(mPublicSharedPreferences, partnerCode);

        this.searchQuery = intent.getStringExtra(SearchManager.QUERY);

        // The fragment is found by its layout id, so it must exist in activity_shop_search or the
        // search call throws.
        SDIShopSearchFragment shopSearchFragment = (SDIShopSearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_shop_search);
        shopSearchFragment.search(this.searchQuery);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing image loader sends the user to the main music activity instead of staying
        // here.
        if(SDIUiApplication.getInstance().getImageLoader() == null) {
            SDIMusicMainActivity.launch(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Empty queries are not saved, so onCreate falls back to an empty string on restore.
        if (!TextUtils.isEmpty(this.searchQuery)) {
            outState.putString("state_query", searchQuery);
        }
    }
}

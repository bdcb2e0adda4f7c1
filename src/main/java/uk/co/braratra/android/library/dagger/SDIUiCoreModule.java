/*
 * Declares the Dagger 1 injection targets for the library's user interface, its background jobs,
 * and the adapters and async tasks that need graph objects. It also adds two small bindings that
 * these targets use. It provides only an activity container and a UI-typed view of the application
 * model. Everything else, including SDIApplicationModel, comes from another module such as
 * SDICoreModule, which is why it is marked incomplete. The UI model is obtained by casting the
 * application model that module supplies, so the two only work together when that model has the UI
 * type.
 */
package uk.co.braratra.android.library.dagger;

import dagger.Module;
import dagger.Provides;

import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.daggerdrawer.app.JDDReleaseActivityContainer;
import nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;

@Module(injects = {
        uk.co.braratra.android.library.eo.application.job.SDICreateAccountJob.class,
        uk.co.braratra.android.library.eo.application.job.SDIProcessPushNotificationJob.class,
        uk.co.braratra.android.library.eo.application.job.SDISignOutUserJob.class,
        uk.co.braratra.android.library.eo.application.job.SDISignUpToNewsletterJob.class,
        uk.co.braratra.android.library.eo.application.job.SDIUpdateChartArtistsJob.class,
        uk.co.braratra.android.library.eo.application.job.SDIUpdateCustomDownloadDirectoryJob.class,
        uk.co.braratra.android.library.eo.application.job.SDIUpdateLockerTrackFileFormatsJob.class,
        uk.co.braratra.android.library.eo.application.job.SDIUpdatePushNotificationTagsJob.class,
        uk.co.braratra.android.library.ui.SDIAboutActivity.class,
        uk.co.braratra.android.library.ui.SDIAutoUpgradeDialogActivity.class,
        uk.co.braratra.android.library.ui.SDICreateAccountActivity.class,
        uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity.class,
        uk.co.braratra.android.library.ui.SDILoginActivity.class,
        uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity.class,
        uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity.class,
        uk.co.braratra.android.library.ui.SDIMusicPlayerActivity.class,
        uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity.class,
        uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity.class,
        uk.co.braratra.android.library.ui.SDIPreferenceActivity.class,
        uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity.class,
        uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity.class,
        uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity.class,
        uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity.class,
        uk.co.braratra.android.library.ui.SDIShopHomeActivity.class,
        uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity.class,
        uk.co.braratra.android.library.ui.SDIShopPurchasePaypalActivity.class,
        uk.co.braratra.android.library.ui.SDIShopRecommendedReleaseListActivity.class,
        uk.co.braratra.android.library.ui.SDIShopReleaseActivity.class,
        uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment.class,
        uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment.class,
        uk.co.braratra.android.library.ui.core.SDIBaseFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIAboutPreferenceFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIMusicArtistDetailsFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIMusicWishlistListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopArtistSimilarArtistListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopArtistTrackListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopGenreListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopHomeSectionedListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopMerchandisingListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopPurchasePaypalFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopRecommendedReleaseListFragment.class,
        uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment.class,
        uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment.class,
        uk.co.braratra.android.library.ui.fragment.checkout.SDIShopPurchaseConfirmationDialogFragment.class,
        uk.co.braratra.android.library.ui.fragment.dialog.SDIDeleteMusicDialogFragment.class,
        uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment.class,
        uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment.class,
        uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment.RecyclerViewAdapter.class,
        uk.co.braratra.android.library.ui.helper.SDIDownloadQueueTrackAdapter.class,
        uk.co.braratra.android.library.ui.helper.SDIMusicTrackAdapter.class,
        uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter.class,
        uk.co.braratra.android.library.ui.helper.SDITrackListTrackAdapter.class,
        uk.co.braratra.android.library.ui.helper.adapter.SDIChartReleaseRecyclerAdapter.class,
        uk.co.braratra.android.library.ui.helper.adapter.music.SDITrackRecyclerAdapter.class,
        uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask.class,
        uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask.class,
        uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueSdiIdForPlayAsyncTask.class,
        uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask.class,
        uk.co.braratra.android.library.ui.music.SDIMusicMainActivity.class,
        uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainArtistListFragment.class,
        uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainReleaseListFragment.class,
        uk.co.braratra.android.library.ui.music.fragment.SDIMusicMainTrackListFragment.class,
        uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistFragment.class,
        uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment.class,
        uk.co.braratra.android.library.ui.music.fragment.SDIRenamePlaylistDialogFragment.class,
        uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment.class,
        uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment.class,
        uk.co.braratra.android.library.ui.shop.SDIShopEditorialGridActivity.class,
        uk.co.braratra.android.library.ui.shop.SDIShopMerchandisingGridActivity.class,
        uk.co.braratra.android.library.ui.shop.SDIShopSearchActivity.class,
        uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsArtistListFragment.class,
        uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsContainerFragment.class,
        uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsReleaseListFragment.class,
        uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment.class,
        uk.co.braratra.android.library.ui.shop.fragment.SDIShopEditorialGridFragment.class,
        uk.co.braratra.android.library.ui.shop.fragment.SDIShopMerchandisingGridFragment.class,
        uk.co.braratra.android.library.ui.shop.fragment.SDIShopSearchFragment.class},
        staticInjections = {uk.co.braratra.android.library.util.SDIDialogUtil.class, uk.co.braratra.android.library.util.SDIXmlUtil.class},
        complete = false, library = true)
public class SDIUiCoreModule {

    // This provider is unscoped, so each injection point qualified with @InjectActivityContainer
    // gets a new JDDReleaseActivityContainer rather than a shared one. The release container is
    // the only implementation bound here. Using a different one means changing this method or
    // overriding the binding in another module.
    @Provides @InjectActivityContainer JDDActivityContainer provideActivityContainer() {
        return new JDDReleaseActivityContainer();
    }

    // This provider is not scoped itself, but SDICoreModule binds SDIApplicationModel as a
    // singleton. Each call therefore returns that same instance cast to the UI type, and all UI
    // code shares one model. If the resolved model is not an SDIUiApplicationModel, the cast
    // throws ClassCastException when something is injected, not when the graph is created.
    @Provides SDIUiApplicationModel provideUiApplicationModel(SDIApplicationModel applicationModel) {
        return (SDIUiApplicationModel)applicationModel;
    }
}

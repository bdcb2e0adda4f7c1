/*
 * Lists the releases of one genre, named by the tag code in the host activity's intent, and lets
 * the user open a release or buy it. onActivityCreated builds the list adapter and, on first use,
 * starts RetrieveReleaseGenreList, which fetches XML from the store on a background thread and
 * turns each release element into a shop item. It hands the list to onPostExecute on the UI
 * thread. The releases list, hasLoaded and errorMessageRes keep the outcome, so when the same
 * instance builds its view again, the list is refilled without a fetch or the last message is
 * shown again. Buying stores the chosen release and picks a package, either directly or through a
 * dialog. It then starts the purchase with a basket holding only that item.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIGenreReleaseListAdapter;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIShopGenreReleaseListFragment
        extends SDIBaseDaggerListFragment
        implements
        ViewPager.OnPageChangeListener,
        SDIShopPackageSelectionDialogFragment.FragmentListener,
        SDIGenreReleaseListAdapter.OnBuyClickListener,
        SDISimpleFragmentPagerAdapter.FragmentTitle {

    /**
     * The list's empty view, looked up in onActivityCreated and reused for both the error message
     * and the no-results message.
     */
    private LinearLayout emptyLayout;
    private String genreTagCode = "";
    /**
     * Turns true once a fetch result reaches a live view, whether it succeeded or failed;
     * errorMessageRes keeps the message shown for that result, or -1 when releases were found.
     */
    private boolean hasLoaded = false;
    private int errorMessageRes = -1;
    private View headerView;
    private SDIGenreReleaseListAdapter adapter;

    /**
     * A synchronized list, replaced in onPostExecute, indexed by onListItemClick and copied with
     * copySynchronized for the adapter.
     */
    private final List<SDIReleaseShopItem> releases = Collections.synchronizedList(new ArrayList<SDIReleaseShopItem>());

    /**
     * Set by onBuyClick; addToBasket and getPackages both read it, so a purchase must go through
     * onBuyClick first.
     */
    private SDIReleaseShopItem selectedRelease;

    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    /**
     * Tracks the genre release list screen
     */
    private void trackScreenView() {
        // Tracking
        SDIApplication.getAnalyticsTracker().trackScreen("Shop genre releases");
    }

    /**
     * Shows the error text view and retry button
     */
    private void showError(Integer errorMessage) {

        // This layout is also the list's empty view, so making it visible and showing the empty
        // view below act on the same layout.
        emptyLayout.setVisibility(View.VISIBLE);

        // Hide the list and show the empty view
        if (isAdded()) {
            getListView().setVisibility(View.GONE);
        }
        if (isAdded()) {
            getListView().getEmptyView().setVisibility(View.VISIBLE);
        }
        final TextView textView = ((TextView) emptyLayout.findViewById(R.id.errorTextView));
        // The Integer is unboxed to a string resource id.
        textView.setText(errorMessage);
        textView.setVisibility(View.VISIBLE);

        // No retry button for the no-results message
        if (errorMessage != R.string.browse_albums_genre_list_no_results) {
            final Button errorButton = (Button) emptyLayout.findViewById(R.id.errorButton);
            errorButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Display loading text
                    textView.setText(R.string.loading_text);
                    errorButton.setVisibility(View.GONE);

                    // Starts a new background fetch for the same genre; its onPostExecute replaces
                    // the loading text with the list or a new message.
                    new RetrieveReleaseGenreList(genreTagCode).execute(new Bundle[]{});
                }
            });
            errorButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Each time this page becomes the selected page in the pager, the screen view is tracked
        // again.
        trackScreenView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.genre_list_title);
    }

    /**
     * Add a single item to basket
     */
    public void addToBasket(long idRef) {
        // Add the item to the basket
        final SDIBasketModel basketModel = SDIUiApplication.getInstance().getBasketModel();
        // Clearing first leaves the basket holding only this release with the chosen package when
        // the purchase screen opens.
        basketModel.clear();
        basketModel.addItem(selectedRelease.getReleaseId(), -1L, idRef);
        SDIUiShopHelper.startPurchaseActivity(this);
    }

    @Override
    public void onBuyClick(SDIReleaseShopItem item) {
        this.selectedRelease = item;
        SDIAnalyticsUtil.trackBuyClick("Genre album results");
        // Check available package size to display dialog
        if (getPackages().size() == 1) {
            addToBasket(getPackages().get(0).getPackageId()); // Automatically add the one item
        } else {
            // Display a dialog of package options
            final SDIShopPackageSelectionDialogFragment dialog = SDIShopPackageSelectionDialogFragment.newInstance();
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "package_selection_dialog_tag");
        }
    }

    @Override
    public void onPackageSelectionDismissed() {

    }

    @Override
    public void onPackageSelected(DialogFragment fragment, SDIPackage item) {
        // The dialog is dismissed before the basket is filled and the purchase screen is started.
        fragment.dismiss();
        addToBasket(item.getPackageId());
    }

    /**
     * @see uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment.FragmentListener#getPackages()
     */
    @Override
    public List<? extends SDIPackage> getPackages() {
        // Worked out again on each call from selectedRelease and the runtime config, so it relies
        // on a release having been chosen in onBuyClick.
        return SDIPackageUtil.getAvailablePackages(selectedRelease, mRuntimeConfig);
    }



    /**
     * @see SDIBaseDaggerListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isAppReady()) {
            JSALogUtil.logMethod();
        }

        if (getView() != null) {
            // The empty view is registered before the adapter is set, so the list shows it
            // whenever the adapter has no rows.
            headerView = getView().findViewById(R.id.header);
            getListView().setEmptyView(getView().findViewById(R.id.emptyView));
            emptyLayout = (LinearLayout) (getListView().getEmptyView());
        }

        // A missing intent or a missing EXTRA_GENRE_TAG_CODE extra stops the fragment with
        // IllegalArgumentException.
        if (getActivity().getIntent() == null) {
            throw new IllegalArgumentException("genre tag code must be supplied");
        }

        genreTagCode = getActivity().getIntent().getStringExtra("EXTRA_GENRE_TAG_CODE");

        if (genreTagCode == null) {
            throw new IllegalArgumentException("genre tag code must be supplied");
        }

        // Add scrollbar
        getListView().setFastScrollEnabled(true);

        // Adapter creation
        adapter = new SDIGenreReleaseListAdapter(
                getActivity(), R.layout.row_shop_release_list,
                !hasLoaded ? new ArrayList<SDIReleaseShopItem>() : JSAArrayUtil.copySynchronized(releases, true), this);
        // On the first build the adapter starts empty and the fetch fills it; once a result
        // exists, it starts from the releases kept by the earlier load. The recycler listener lets
        // the adapter react as rows are recycled.
        getListView().setAdapter(adapter);
        getListView().setRecyclerListener(adapter);
        adapter.setImageLoadingEnabled(true);

        // Only the first build fetches; later builds show the kept releases or, when
        // errorMessageRes is not -1, repeat the last error or no-results message.
        if (!hasLoaded) {
            new RetrieveReleaseGenreList(genreTagCode).execute(new Bundle[]{});
        } else if (errorMessageRes != -1) {
            showError(errorMessageRes);
        }
    }

    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     *      android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_shop_release_genre_list, container, false);
    }

    /**
     * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        final SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras();

        // The position is used directly as an index into releases, and the release's ids and
        // display fields are copied into the extras for the release screen.
        final SDIShopItem shopItem = releases.get(position);
        extras.releaseId = shopItem.getReleaseId();
        extras.title = shopItem.getTitle();
        extras.artistName = shopItem.getArtistName();
        extras.imageUrl = shopItem.getImageUrl();
        extras.artistId = shopItem.getArtistId();
        extras.releaseType = shopItem.getReleaseType();

        SDIShopReleaseActivity.start(getActivity(), extras, "up_home_finish");
    }

    /**
     * Asks the store for the genre's releases in the background; the releases fill the list, a
     * genre without releases shows the no-results text, and a failure the error with its retry.
     */
    private class RetrieveReleaseGenreList extends AsyncTask<Bundle, Void, List<SDIReleaseShopItem>> {

        private final String tagCode;
        private final Context context;

        RetrieveReleaseGenreList(String tagCode) {
            this.tagCode = tagCode;
            // Taken from the activity on the UI thread when the task is created, so the background
            // work uses the application context rather than the activity.
            this.context = getActivity().getApplicationContext();
        }

        @Override
        protected List<SDIReleaseShopItem> doInBackground(Bundle... params) {
            try {
                final List<JSATuple<String, String>> query = new ArrayList<>();
                query.add(new JSATuple<>("tags", tagCode));
                // Requests the tag release path with a tags parameter holding the tag code and
                // gets the response as an XML string, which is parsed from its UTF-8 bytes into a
                // DOM document.
                final String xml = SDIServerJobUtil.getSignedXml(context, "/1.2/tag/release", query);
                final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
                // A root status other than "ok" yields null, which onPostExecute shows as a
                // loading error, not as no results.
                if (!"ok".equals(document.getDocumentElement().getAttribute("status"))) {
                    return null;
                }
                final List<SDIReleaseShopItem> items = new ArrayList<>();
                final NodeList nodes = document.getElementsByTagName("release");
                // Each release element becomes one shop item, in document order; the release type
                // is read separately, from the text of the element's first type descendant.
                for (int i = 0; i < nodes.getLength(); i++) {
                    final SDIXmlUtil.XMLRelease release = SDIXmlUtil.parseRelease(nodes.item(i));
                    final SDIReleaseShopItem item = new SDIReleaseShopItem(release.getSdiId());
                    item.setTitle(release.getTitle());
                    item.setVersion(release.getReleaseVersion());
                    item.setImageUrl(release.getCoverUrl());
                    item.setArtistSdiId(release.getArtistSdiId());
                    item.setArtistName(release.getArtistName());
                    item.setReleaseDate(release.getReleaseDate());
                    item.setReleaseType(childText((Element) nodes.item(i), "type"));
                    item.setPackages(release.getPackages());
                    items.add(item);
                }
                return items;
            } catch (Exception e) {
                JSALogUtil.logException("releases of genre " + tagCode + " not fetched", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SDIReleaseShopItem> result) {
            // A result that arrives after the fragment has lost its view is dropped; hasLoaded
            // then stays false, so the next onActivityCreated fetches again.
            if (!isAdded() || getView() == null) {
                return;
            }
            hasLoaded = true;
            // A failed load also sets hasLoaded, so only the retry button fetches again; the
            // message id is kept so a rebuilt view can show it.
            if (result == null) {
                errorMessageRes = R.string.browse_albums_genre_list_loading_error;
                showError(errorMessageRes);
                return;
            }
            // Both the kept list and the adapter's contents are replaced, so a retry never adds
            // rows twice.
            releases.clear();
            releases.addAll(result);
            adapter.clear();
            adapter.addAll(JSAArrayUtil.copySynchronized(releases, true));
            // Zero releases shows the no-results message without a retry button; otherwise the
            // marker resets to -1 and the list is shown in place of the empty layout.
            if (releases.isEmpty()) {
                errorMessageRes = R.string.browse_albums_genre_list_no_results;
                showError(errorMessageRes);
            } else {
                errorMessageRes = -1;
                emptyLayout.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);
            }
        }

        private String childText(Element element, String name) {
            // getElementsByTagName searches all descendants, not only direct children; with no
            // match the type is null.
            final NodeList children = element.getElementsByTagName(name);
            return children.getLength() == 0 ? null : children.item(0).getTextContent();
        }
    }

}

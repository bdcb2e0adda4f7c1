/*
 * Base activity that inflates a subclass layout, binds optional views and, when the layout has a
 * sliding-up panel, drives the player bar and status-bar tint from it. onCreate inflates and
 * binds, finds the toolbar, and calls getSnackbarView to find the panel and fragments and set up
 * the tint helper. It then registers with the application model and event bus so onEvent gets
 * property changes. panelState, statusBarAlpha and tintHelper are shared by the slide listener,
 * the view-update methods and the lifecycle callbacks. Between onStart and onStop
 * SDIActivityManager counts the activity as visible, and key events go to a global callback before
 * the framework.
 */
package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.google.android.libraries.cast.companionlibrary.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import javax.inject.Inject;

import nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity;
import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.pioneer.SDIPioneerActivity;
import uk.co.braratra.android.library.pioneer.SDIPioneerUtil;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIActivityUtil;
import uk.co.braratra.android.library.util.SDIMediaRouteActionProxy;
import uk.co.braratra.android.library.util.SDIMediaRouteActionProxy.ProxyState;
import uk.co.braratra.android.library.util.SDITintHelper;

/**
 * Base activity providing the sliding player panel, status bar tinting and shared menu handling.
 */
public abstract class SDIBaseActivity extends JDDAppCompatActivity implements SDIPioneerActivity, SDIActivityManager.SDIVisibleActivity, SDIGlobalActivity, SDIPlayerBarFragment.FragmentListener, SDIMusicPlayerFragment.FragmentListener, SDIMediaRouteActionProxy.OnProxyStateChangedListener {

   // Constants
   private final String playerStateKey = "KEY_PLAYER_STATE";
   private final String initialStatusBarColorKey = "KEY_INITIAL_STATUS_BAR_COLOR";
   private final String initialStatusBarAlphaKey = "KEY_INITIAL_STATUS_BAR_ALPHA";

   // Member variables
   @Inject MediaRouteSelector mMediaRouteSelector;
   /**
    * Read by updatePlayerBar, updateLayoutMargins, updateOfflineIndicator and the menu code for
    * the play queue, the show-player-bar flag and the library and cast settings.
    */
   @Inject SDIApplicationModel mModel;

   @InjectView(R.id.offline_text_view) @Optional protected TextView mOfflineTextView;
   @InjectView(R.id.player_view) @Optional protected View mPlayerView;
   @InjectView(R.id.player_bar_view) @Optional protected View mPlayerBarView;
   @InjectView(R.id.player_bar_layout) @Optional protected View mPlayerBarLayout;

   private Handler handler;
   private PanelSlideListener panelSlideListener;
   private SlidingUpPanelLayout panelLayout;
   /**
    * Last resting panel state: null until one is known, HIDDEN after hidePlayerBar, and otherwise
    * the latest non-DRAGGING state the panel reported or showPlayerBar set.
    */
   private SlidingUpPanelLayout.PanelState panelState;
   private boolean panelRestored;
   /**
    * Resting status-bar alpha, reached when the panel is fully expanded; the slide listener
    * interpolates from it up to 1.0 at the collapsed end.
    */
   private float statusBarAlpha;
   private int statusBarColor;
   private SDIPlayerBarFragment playerBarFragment;
   private SDIMusicPlayerFragment musicPlayerFragment;
   /**
    * Set once findViews has run, so from then on a null panelLayout or fragment means the layout
    * lacks it, not that the lookup has not happened yet.
    */
   private boolean viewsBound;
   private Toolbar toolbar;
   private SDITintHelper tintHelper;


   // Abstract Methods

   @LayoutRes
   protected abstract int getLayoutResId();

   // Constructors
   public SDIBaseActivity() {
      super();

      this.panelSlideListener = new PanelSlideListener() {

         @Override
         public void onPanelSlide(View view, float slideOffset) {
            // DRAGGING is never stored, so a drag that starts from COLLAPSED leaves the alpha
            // alone, while a drag that starts from EXPANDED fades it.
            if (panelState != PanelState.COLLAPSED) {
               SDITintHelper tintHelper = getTintHelper();
               if (tintHelper != null) {
                  // Maps the offset linearly from statusBarAlpha at 1 (expanded) to 1.0 at 0
                  // (collapsed); with statusBarAlpha 0.4 and offset 0.5 the result is 0.4 + 0.5 *
                  // 0.6 = 0.7.
                  tintHelper.setStatusBarAlpha(statusBarAlpha + ((1 - slideOffset) * (1 - statusBarAlpha)));
               }
            }
         }

         @Override
         public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            // a drag in progress is no resting state
            if (newState == PanelState.DRAGGING) return;
            panelState = newState;

            // When the panel settles expanded and a player bar fragment is present, the alpha
            // snaps to the exact resting value, which the slide may only have approached.
            if (newState == PanelState.EXPANDED && playerBarFragment != null) {
               getTintHelper().setStatusBarAlpha(statusBarAlpha);
            }
         }
      };
   }

   // Private Methods
   private boolean addJsaMenuItems(Menu menu) {
      boolean result = super.onCreateOptionsMenu(menu);

      // Add extra items if MeldaVia menu logic is enabled
      if (useJsaMenu()) {
         // Dev mode comes from the JSAApplication instance when the application is one, and
         // otherwise from JSAApplicationUtil using the application context.
         boolean isDevMode = getApplication() instanceof JSAApplication ? ((JSAApplication) getApplication()).isDevMode() : JSAApplicationUtil.isDevMode(getApplicationContext());
         if (isDevMode) JSAActivityUtil.addDevMenuItems(getApplicationContext(), menu);
      }

      return result;
   }

   private boolean handleJsaMenuItem(MenuItem menuItem) {

      // Handle default option selection if MeldaVia menu logic is disabled
      if (!useJsaMenu()) return super.onOptionsItemSelected(menuItem);

      // Handle item selection
      boolean isDevMode = getApplication() instanceof JSAApplication ? ((JSAApplication) getApplication()).isDevMode() : JSAApplicationUtil.isDevMode(getApplicationContext());
      return isDevMode ? JSAActivityUtil.handleDevMenuItem(this, menuItem) : super.onOptionsItemSelected(menuItem);
   }

   /**
    * Does nothing unless the layout has a sliding_up panel; then it attaches the slide listener,
    * prepares the tint helper, fixes the resting alpha and brings the panel and offline indicator
    * in line with the model.
    */
   private void getSnackbarView() {

      findViews();
      if (panelLayout != null) {

         panelLayout.addPanelSlideListener(panelSlideListener);

         // Lay out behind the status bar and move the toolbar below it
         if (toolbar != null && JSADeviceUtil.supportsTranslucentBars()) {
            // These flags let content draw behind the status bar; the toolbar's top margin is then
            // set to the status bar height so it sits just below the bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            ensureTintHelper();
            ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin = tintHelper.getStatusBarHeight();
         }

         if (tintHelper == null) {
            ensureTintHelper();
         }

         // Setting 1.0 and reading it back makes the helper's own value the resting alpha the
         // slide listener interpolates from.
         tintHelper.setStatusBarAlpha(1.0f);
         statusBarAlpha = tintHelper.getStatusBarAlpha();

         // Set the panel to the current state
         if (panelState == PanelState.EXPANDED) {
            panelLayout.setPanelState(PanelState.EXPANDED);
         }
         else {
            updatePlayerBar();
         }

         updateOfflineIndicator();
      }
   }

   /**
    * Created once; whether it wraps the toolbar depends on toolbar being assigned before the first
    * call, so onCreate finds the toolbar before getSnackbarView runs.
    */
   private void ensureTintHelper() {
      if (tintHelper == null) {
         tintHelper = toolbar != null ? new SDITintHelper(this, toolbar) : new SDITintHelper(this);
      }
   }

   /**
    * Show or hide the player bar
    */
   private void updatePlayerBar() {
      // If the player is visible, show the bar. Otherwise, hide.

      SDIPlayableItem currentItem = mModel.getPlayQueue().getCurrentItem();
      boolean isPlayerBarShown = mModel.isShowPlayerBar();
      // The bar is wanted only when the queue has a current item and the model's show flag is set;
      // if either is missing the bar is hidden.
      boolean newPanelState = currentItem != null && isPlayerBarShown;

      // The bar is shown only from null, HIDDEN or COLLAPSED, so a track change while the panel is
      // EXPANDED leaves it open and only the margins are recomputed.
      if (newPanelState && (panelState == null || panelState == PanelState.HIDDEN || panelState == PanelState.COLLAPSED)) {
         showPlayerBar();
      }
      else if (!newPanelState) {
         hidePlayerBar();
      }

      updateLayoutMargins();
   }

   /**
    * Fragments are located through SDIActivityUtil; viewsBound is set even when every lookup
    * returns null.
    */
   private void findViews() {

      panelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_up);
      musicPlayerFragment = SDIActivityUtil.findMusicPlayerFragment(this);
      playerBarFragment = SDIActivityUtil.findPlayerBarFragment(this);
      viewsBound = true;
   }

   // Public Methods
   public SDIPlayerBarFragment getPlayerBarFragment() {
      if (playerBarFragment != null) return playerBarFragment;
      // Once views are bound a null fragment is final; before that, the lookup runs once here.
      if (viewsBound) return null;
      findViews();
      return playerBarFragment;
   }

   @Override
   public void expandPanel() {

      panelLayout.setPanelState(PanelState.EXPANDED);
   }

   public void showPlayerBar() {

      mPlayerBarView.setVisibility(View.VISIBLE);
      mPlayerView.setVisibility(View.VISIBLE);
      updateLayoutMargins();
      // Collapsed with touch enabled so the user can drag the bar open; hidePlayerBar also
      // collapses the layout but disables touch and records HIDDEN, which isPlayerVisible reads.
      panelLayout.setPanelState(PanelState.COLLAPSED);
      panelLayout.setTouchEnabled(true);
      panelState = PanelState.COLLAPSED;
   }

   public void hidePlayerBar() {

      mPlayerBarView.setVisibility(View.GONE);
      mPlayerView.setVisibility(View.GONE);
      updateLayoutMargins();
      panelLayout.setPanelState(PanelState.COLLAPSED);
      panelLayout.setTouchEnabled(false);
      panelState = PanelState.HIDDEN;
   }

   protected void updateOfflineIndicator() {

      // Visible only when the library is set to show on-device items only; margins are recomputed
      // because the sub bar height depends on the same setting.
      boolean isShown = mModel.getLibrarySettings().isShowOnDeviceOnly();
      mOfflineTextView.setVisibility(isShown ? View.VISIBLE : View.GONE);
      updateLayoutMargins();
   }

   public void refreshAdvancedMode() {

      SDIPioneerUtil.refreshActivity(this);
   }

   public void registerActivity() {

      SDIActivityManager.register(this);
   }

   public void unregisterActivity() {

      SDIActivityManager.unregister(this);
   }

   @NonNull
   @Override
   public SDITintHelper getTintHelper() {

      return tintHelper;
   }


   // Overridden Methods

   @Override
   public void onFragmentReady() {

      // Collapse the sliding panel
      if (panelLayout != null) {
         panelLayout.setPanelState(PanelState.COLLAPSED);
      }
      else {

         // No sliding panel in this layout: close the activity
         finish();
      }
   }

   protected void onGroupInflated(@NonNull ViewGroup root) {

      // Do nothing
   }

   @Override
   public void onProxyStateChanged(ProxyState state) {

      supportInvalidateOptionsMenu();
   }

   /**
    * Override in deriving class to handle custom logic when a model property change occurs.
    *
    * @param event This event.
    * @return {@code true}, if this property change was custom-handled. Otherwise, {@code false} and the base logic will attempt to deal with it.
    */
   protected boolean onPropertyChanged(JSAPropertyChangeEvent event) {

      // Do nothing.
      return false;
   }

   /**
    * Set whether the JSA menu should be used or not.
    *
    * @return {@code true}, If the JSA menu logic should be added. {@code false}, If the base implementation of {@link #onOptionsItemSelected(MenuItem)} should be used.
    */
   protected boolean useJsaMenu() {

      return false;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      SDIActivityUtil.setupActivity(this);

      // If we have a valid resource id, inflate the view
      ViewGroup v = null;
      Integer layoutId = getLayoutResId();
      // A layout id of -1 means the subclass supplies no layout: nothing is inflated, the hook is
      // skipped and no views are bound.
      if (layoutId != -1) {
         v = getActivityContainer().inflateContent(this, layoutId);
      }

      if (v != null) {

         onGroupInflated(v);
      }

      // Bind any field views
      if (v != null) {

         ButterKnife.inject(this, v);
      }

      // Found before getSnackbarView so the tint helper can be created around the toolbar and the
      // toolbar's top margin adjusted.
      toolbar = findToolbar();

      if (handler == null) {

         handler = new Handler();
      }

      if (toolbar != null) {

         onGroupInflated(toolbar);
      }

      getSnackbarView();
      // getSnackbarView creates the helper only when a panel exists, so this covers panel-less
      // layouts; onPrepareOptionsMenu calls tintMenu on it without a null check.
      if (tintHelper == null) {

         ensureTintHelper();
      }

      // Registering lets onEvent receive property changes; onDestroy undoes both in reverse order.
      SDIApplication.getApplicationModel().register(this);
      SDIUiApplication.getUiInstance().getEventBus().register(this);

      // These values are read after getSnackbarView has run; the restored alpha replaces the one
      // it read, and onPostCreate may read it from the helper again.
      if (savedInstanceState != null) {

         // Restore the panel state
         panelState = (PanelState) savedInstanceState.getSerializable(playerStateKey);
         statusBarColor = savedInstanceState.getInt(initialStatusBarColorKey);
         statusBarAlpha = savedInstanceState.getFloat(initialStatusBarAlphaKey);
      }
      else {

         // A fresh start has no known panel state, which updatePlayerBar treats like HIDDEN and
         // isPlayerVisible reports as visible.
         panelState = null;
      }
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // Inflate the menu; this adds items to the action bar if it is present.
      SDIActivityUtil.createOptionsMenu(mModel, this, menu);

      final MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
      if (mediaRouteMenuItem != null) {
         MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
         if (actionProvider != null) {
            actionProvider.setRouteSelector(mMediaRouteSelector);

            // Runs only while the cast settings say the notice has not been shown and the
            // provider's d() check returns true.
            if (!mModel.getCastSettings().isCastNoticeShown() && actionProvider.d()) {

               // Point out the cast button once a cast device is available
               Runnable showRunnable = new Runnable() {
                  @Override
                  public void run() {
                     // The action view only exists after onPrepareOptionsMenu(), hence the delay
                     View actionView = MenuItemCompat.getActionView(mediaRouteMenuItem);
                     if (actionView != null) {
                        actionView.performLongClick();
                     }
                  }
               };

               // Clearing every pending post first means repeated menu creation leaves a single
               // notice, due 3000 ms after the latest call.
               handler.removeCallbacksAndMessages(null);
               handler.postDelayed(showRunnable, 3000);
            }
         }
      }

      // Add extra items if MeldaVia menu logic is enabled
      addJsaMenuItems(menu);

      // Chain up and return
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {

      SDIUiApplication.getUiInstance().getEventBus().unregister(this);
      SDIApplication.getApplicationModel().unregister(this);
      super.onDestroy();
   }

   @Override
   public final void onEvent(JSAPropertyChangeEvent event) {

      // A subclass that returns true from onPropertyChanged takes over the event; otherwise at
      // most one branch below runs, and the player bar is updated only when the layout has a
      // panel.
      if (!onPropertyChanged(event)) {

         if (event.equals("current_play_queue_count")) {

            supportInvalidateOptionsMenu();
         }
         else if (event.equals("advanced_mode")) {
            refreshAdvancedMode();
         }
         else if (hasPlayerBar() && (event.equals("show_player_bar") || event.equals("current_track_item"))) {
            updatePlayerBar();
         }
         else if (event.equals("show_on_device_only")) {
            updateOfflineIndicator();
         }
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Each key handler offers the event to the application's global callback first; when that
      // returns true, the || short-circuits and the superclass never sees the event.
      boolean didHandle = false;

      // Call the global event callback.
      KeyEvent.Callback globalCallback = SDIApplication.getGlobalKeyEventCallback();
      if (globalCallback != null) {

         didHandle |= globalCallback.onKeyDown(keyCode, event);
      }

      // Chain up to the super-class unless the global callback handled the event.
      return didHandle || super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      boolean didHandle = false;

      // Call the global event callback.
      KeyEvent.Callback globalCallback = SDIApplication.getGlobalKeyEventCallback();
      if (globalCallback != null) {

         didHandle |= globalCallback.onKeyLongPress(keyCode, event);
      }

      // Chain up to the super-class unless the global callback handled the event.
      return didHandle || super.onKeyLongPress(keyCode, event);
   }

   @Override
   public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
      boolean didHandle = false;

      // Call the global event callback.
      KeyEvent.Callback globalCallback = SDIApplication.getGlobalKeyEventCallback();
      if (globalCallback != null) {

         didHandle |= globalCallback.onKeyMultiple(keyCode, count, event);
      }

      // Chain up to the super-class unless the global callback handled the event.
      return didHandle || super.onKeyMultiple(keyCode, count, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
      boolean didHandle = false;

      // Call the global event callback.
      KeyEvent.Callback globalCallback = SDIApplication.getGlobalKeyEventCallback();
      if (globalCallback != null) {

         didHandle |= globalCallback.onKeyUp(keyCode, event);
      }

      // Chain up to the super-class unless the global callback handled the event.
      return didHandle || super.onKeyUp(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Handle item selection
      if (!SDIActivityUtil.handleOptionsItem(this, mModel, item)) {

         CharSequence itemTitle = item.getTitle();
         // Items without a title skip the JSA handler and fall through to super; otherwise super
         // runs only if handleJsaMenuItem returns false.
         if (itemTitle == null || !handleJsaMenuItem(item)) {

            return super.onOptionsItemSelected(item);
         }
      }

      return true;
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);

      if (JSADeviceUtil.supportsTranslucentBars() && tintHelper != null) {
         // Reads the helper's alpha again once creation has finished, only where translucent bars
         // are supported.
         statusBarAlpha = tintHelper.getStatusBarAlpha();
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      SDIActivityUtil.prepareOptionsMenu(this, menu);

      MenuItem item = menu.findItem(R.id.media_route_menu_item);
      if (item != null) {

         MediaRouteActionProvider mMediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
         if (mMediaRouteActionProvider != null) mMediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
      }

      // Tinting runs on every prepare; tintHelper is non-null here because onCreate always makes
      // sure one exists.
      tintHelper.tintMenu(menu);
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onResume() {
      supportInvalidateOptionsMenu();
      super.onResume();
   }

   @Override
   protected void onResumeFragments() {
      super.onResumeFragments();

      // hasPlayerBar may trigger findViews here; the bar fragment is refreshed only for layouts
      // with a panel.
      if (hasPlayerBar()) {

         getPlayerBarFragment().refreshIfPlaying();
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putSerializable(playerStateKey, panelState);
      outState.putFloat(initialStatusBarAlphaKey, statusBarAlpha);
      outState.putInt(initialStatusBarColorKey, statusBarColor);
   }

   @Override
   protected void onStart() {
      registerActivity();
      refreshAdvancedMode();
      super.onStart();
   }

   @Override
   protected void onStop() {
      unregisterActivity();
      super.onStop();
   }

   @Nullable
   protected Toolbar findToolbar() {

      // Subclasses can override this lookup; it returns null when the layout has no view with the
      // toolbar id, which makes the tint helper use its toolbar-less form.
      return (Toolbar) findViewById(R.id.toolbar);
   }


   // Abstract Implementation

   @Override
   public Activity getActivity() {

      return this;
   }

   @Override
   public boolean hasPlayerBar() {

      // Views are looked up on first use; once they are bound, the answer is whether a panel was
      // found.
      if (panelLayout == null) {

         if (viewsBound) {

            return false;
         }
         else {

            // Views not yet found or bound: do this manually
            findViews();
            return panelLayout != null;
         }
      }
      else {

         return true;
      }
   }

   @Override
   public boolean isPlayerVisible() {

      return panelState != PanelState.HIDDEN;
   }

   protected void updateLayoutMargins() {

      // Player bar state
      boolean isCurrentTrackPresent = mModel.getPlayQueue().getCurrentItem() != null;
      boolean isPlayerShown = mModel.isShowPlayerBar();

      // Device only state
      boolean isDeviceOnly = mModel.getLibrarySettings().isShowOnDeviceOnly();

      // Example: with a current item, the bar flag set and device-only on, the offline text sits
      // one player-bar height down and the panel height is the bar height plus the sub-bar height;
      // with only device-only on, the margin is 0 and the panel height is the sub-bar height.
      int playerTopPlaceholderHeight = isPlayerShown && isCurrentTrackPresent ? getResources().getDimensionPixelSize(R.dimen.height_imperative_player_bar) : 0;
      int subBarSize = isDeviceOnly ? getResources().getDimensionPixelSize(R.dimen.height_imperative_sub_bar) : 0;

      // Push the offline message below the player bar
      FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) mOfflineTextView.getLayoutParams();
      textParams.setMargins(0, playerTopPlaceholderHeight, 0, 0);
      mOfflineTextView.setLayoutParams(textParams);

      // Update the sliding window panel to ensure it allows available nav and offline message space
      panelLayout.setPanelHeight(playerTopPlaceholderHeight + subBarSize);
   }
}

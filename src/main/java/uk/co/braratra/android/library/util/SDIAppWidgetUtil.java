/*
 * Keeps the home-screen widget in step with the player model. updateWidget gets a fresh set of
 * views from buildWidgetViews, which returns null when no widget instance exists, so nothing is
 * loaded or pushed in that case. It then starts a cover load for the current track and pushes the
 * views to AppWidgetManager, setting the default cover only when no load was started. When a load
 * finishes, the shared handler checks that the URL still matches the current track's cover and
 * calls updateWidgetWithBitmap, which rebuilds the views and sets the bitmap. WidgetUpdateListener
 * starts this cycle on changes to the three watched property names.
 */
package uk.co.braratra.android.library.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.appwidget.SDIAppWidget;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIAppWidgetUtil
{

    // ------------------------------------------------------------------------------------------ //
    // constants
    // ------------------------------------------------------------------------------------------ //

    private static final String[] WATCHED_PROPERTIES = new String[]
            {
                    "player_state",
                    "current_track_item",
                    "current_play_queue_count",
            };

    /**
     * One shared handler with no state, so every cover load reports back through it, and a load
     * for the current track's cover redraws the widget from the current model.
     */
    private static final SDIImageLoader.OnImageLoadCompleteHandler IMAGE_LOAD_HANDLER = new SDIAppWidgetUtil.CoverLoadCompleteHandler();

    // ------------------------------------------------------------------------------------------ //
    // static methods
    // ------------------------------------------------------------------------------------------ //

    public static void updateWidget(final Context context, final SDIApplicationModel applicationModel)
    {
        // The widget is built from scratch on every update, so the cover must be set again below
        // each time.
        final RemoteViews remoteViews = buildWidgetViews(context, applicationModel);
        if (remoteViews == null)
        {
            return;
        }

        // set up and run image loading
        final SDIPlayableItem playableItem = applicationModel.getPlayerModel().getCurrentTrackItem();
        // True only when the loader reports that it started a load; it is forced to false when
        // there is no current track, so the default cover is then used.
        final boolean isImageLoching;
        // CoverLoadCompleteHandler derives the limit with these same two calls and compares URLs
        // exactly, so the two places must stay identical or every completed load is dropped.
        final int maxSpaceDimensionInDp = (int) JSADimensionUtil.getMaxSpaceDimensionDp(context);
        final int limitDimensionInPx = SDICoverHelper.getLimitDimensionPx(context, maxSpaceDimensionInDp);
        final SDIImageLoader imageLoader = SDIApplication.getLegacyImageLoader();
        if (playableItem != null)
        {
            final String coverUrl = playableItem.getCoverUrl(limitDimensionInPx);
            // The loader needs a target view, so a throwaway one is made here; the completion
            // handler ignores it and draws into the widget instead.
            final ImageView targetImageView = new ImageView(context);
            final String resourceFileName = playableItem.getResourceFileName();
            final String resourcePath = playableItem.getResourcePath();
            final boolean isActionImmediate = true;
            isImageLoching = imageLoader.loadImage(
                    coverUrl, targetImageView, resourceFileName, resourcePath, limitDimensionInPx, isActionImmediate, IMAGE_LOAD_HANDLER
            );
        }
        else
        {
            isImageLoching = false;
        }

        // if not loading an image, use the empty image
        if (isImageLoching == false)
        {
            final int defaultImageResId = JSAResourceUtil.resolveAttribute(context, R.attr.cencAppWidgetDefaultCoverId).resourceId;
            remoteViews.setImageViewResource(R.id.cover_image_view, defaultImageResId);
        }

        final ComponentName componentName = new ComponentName(context, SDIAppWidget.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName applies the same views to every instance of the widget
        // provider at once.
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }

    /**
     * Builds every part of the widget except the cover image, and returns null when the provider
     * has no instances so that callers skip the load and the push.
     */
    private static RemoteViews buildWidgetViews(final Context context, final SDIApplicationModel applicationModel)
    {
        final SDIPlayerModel playerModel = applicationModel.getPlayerModel();
        final SDIPlayableItem playableItem = playerModel.getCurrentTrackItem();

        // get the app widget manager and the app widget ids
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // build the remote views
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.cenc_app_widget);

        // no need to update if no widgets in use
        final ComponentName appWidgetComponentName = new ComponentName(context, SDIAppWidget.class);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetComponentName);
        final boolean hasOneOrMoreAttachedWidgets = (appWidgetIds.length > 0);
        if (hasOneOrMoreAttachedWidgets == false)
        {
            return null;
        }

        // check if we have an active player or not
        final int trackQueueCount = playerModel.getPlayQueueCount();
        final boolean isTrackQueueEmpty = (trackQueueCount == 0);

        // set play/pause toggle button resource state
        final int playPauseButtonVisibility = isTrackQueueEmpty == true ? View.GONE : View.VISIBLE;
        remoteViews.setViewVisibility(R.id.toggle_play_pause_button, playPauseButtonVisibility);
        remoteViews.setViewVisibility(R.id.next_track_button, playPauseButtonVisibility);
        remoteViews.setViewVisibility(R.id.previous_track_button, playPauseButtonVisibility);

        // determine which play/pause button to display
        final boolean isPlaying = playerModel.getPlayerState().isPlaying();
        // These are theme attributes, not drawables, so they are resolved through the context's
        // theme to get the drawable id.
        final int playPauseDrawableResId = (isPlaying == true ? R.attr.cencTrackListItemPlayingDrawableId : R.attr.cencTrackListItemPausedDrawableId);
        final int playPauseImageResId = JSAResourceUtil.resolveAttribute(context, playPauseDrawableResId).resourceId;
        remoteViews.setImageViewResource(R.id.toggle_play_pause_button, playPauseImageResId);

        // get the selectable item background
        final TypedValue selectableItemBackgroundId = JSAResourceUtil.resolveAttribute(context, nz.co.jsarx.android.R.attr.selectableItemBackground);
        final int selectableItemBackgroundResId = selectableItemBackgroundId.resourceId;
        // setInt makes the host call the named View method with this int, which is how the
        // background is set on a remote view.
        remoteViews.setInt(R.id.toggle_play_pause_button, "setBackgroundResource", selectableItemBackgroundResId);

        // apply styles to next track button
        final int nextTrackImageResId = JSAResourceUtil.resolveAttribute(context, R.attr.cencPlayNextActiveDrawableId).resourceId;
        remoteViews.setInt(R.id.next_track_button, "setImageResource", nextTrackImageResId);
        remoteViews.setInt(R.id.next_track_button, "setBackgroundResource", selectableItemBackgroundResId);

        // apply styles to previous or replay track button
        final int previousOrReplayTrackImageResId = JSAResourceUtil.resolveAttribute(context, R.attr.cencPlayPreviousActiveDrawableId).resourceId;
        remoteViews.setInt(R.id.previous_track_button, "setImageResource", previousOrReplayTrackImageResId);
        remoteViews.setInt(R.id.previous_track_button, "setBackgroundResource", selectableItemBackgroundResId);

        // display info for track
        final CharSequence titleText = playableItem != null ? playableItem.getTitle() : context.getString(com.pnikosis.materialishprogress.R.string.app_name);
        remoteViews.setTextViewText(R.id.track_title_text_view, titleText);
        final CharSequence artistNameText = playableItem != null ? playableItem.getArtistName() : context.getString(R.string.misc_empty_string);
        remoteViews.setTextViewText(R.id.artist_name_text_view, artistNameText);
        // 0 is the value of View.VISIBLE, so the artist line shows only when there is a current
        // track.
        final int isPlayableItemValid = (playableItem != null ? 0 : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.artist_name_text_view, isPlayableItemValid);

        // add button press intents
        final PendingIntent togglePausePendingIntent = SDIPlayerService.getExternalActionPendingIntent(context, "external_toggle_start_pause_player", "home_screen_widget", 0);
        remoteViews.setOnClickPendingIntent(R.id.toggle_play_pause_button, togglePausePendingIntent);
        final PendingIntent nextTrackPendingIntent = SDIPlayerService.getExternalActionPendingIntent(context, "external_go_next_track", "home_screen_widget", 0);
        remoteViews.setOnClickPendingIntent(R.id.next_track_button, nextTrackPendingIntent);
        final PendingIntent previousTrackPendingIntent = SDIPlayerService.getExternalActionPendingIntent(context, "external_go_previous_or_restart_track", "home_screen_widget", 0);
        remoteViews.setOnClickPendingIntent(R.id.previous_track_button, previousTrackPendingIntent);

        // get the intent for the application launcher
        final Intent appIntent = SDIApplication.getRuntimeConfig().getLauncherIntent(context, false, null);

        // open the music player if the play queue is not empty
        final boolean isMusicPlayerActive = (trackQueueCount != 0);
        // A non-empty queue opens the music player; otherwise the launcher intent from the runtime
        // config is used.
        final Intent launchIntent = (isMusicPlayerActive == true ? SDIMusicPlayerActivity.createIntent(context, applicationModel) : appIntent);
        // setFlags replaces any flags already on the chosen intent rather than adding to them.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // button press intent
        final PendingIntent buttonPressIntent = PendingIntent.getActivity(context, 4, launchIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.app_logo_image_button, buttonPressIntent);
        remoteViews.setOnClickPendingIntent(R.id.track_title_text_view, buttonPressIntent);
        remoteViews.setOnClickPendingIntent(R.id.divider_horizontal_view, buttonPressIntent);
        remoteViews.setOnClickPendingIntent(R.id.artist_name_text_view, buttonPressIntent);

        return remoteViews;
    }

    /**
     * Called only from the cover-load handler; a null bitmap falls back to the theme's default
     * cover instead of leaving the cover unset.
     */
    private static void updateWidgetWithBitmap(final Context context, final SDIApplicationModel applicationModel, final Bitmap bitmap)
    {
        // build the remote views for the app widget
        final RemoteViews remoteViews = buildWidgetViews(context, applicationModel);
        if (remoteViews == null)
        {
            return;
        }

        final int defaultImageResId = JSAResourceUtil.resolveAttribute(context, R.attr.cencAppWidgetDefaultCoverId).resourceId;
        if (bitmap != null)
        {
            remoteViews.setImageViewBitmap(R.id.cover_image_view, bitmap);
        }
        else
        {
            remoteViews.setImageViewResource(R.id.cover_image_view, defaultImageResId);
        }

        // update the app widget using the component name
        final ComponentName componentName = new ComponentName(context, SDIAppWidget.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }

    // ------------------------------------------------------------------------------------------ //
    // inner classes
    // ------------------------------------------------------------------------------------------ //

    public static class WidgetUpdateListener implements JSAOnEventListener<JSAPropertyChangeEvent>
    {
        /**
         * The model is kept for the listener's lifetime, while the context is taken from the
         * application on each event.
         */
        private final SDIApplicationModel m_model;

        public WidgetUpdateListener(final SDIApplicationModel model)
        {
            m_model = model;
        }

        @Override
        public void onEvent(final JSAPropertyChangeEvent event)
        {
            final String propertyName = event.getPropertyName();

            // ignore unwatched properties
            final boolean isUnwatchedProperty = (false == JSAArrayUtil.containsItem(WATCHED_PROPERTIES, propertyName));
            if (isUnwatchedProperty)
            {
                return;
            }

            // The application instance serves as the context, so no activity is held by the
            // update.
            final Context context = SDIApplication.getInstance();
            SDIAppWidgetUtil.updateWidget(context, m_model);
        }
    }

    /**
     * The target view is ignored. The model is fetched again, and a load whose URL is not the
     * current track's cover is dropped, so the redraw shows the state at completion time.
     */
    private static class CoverLoadCompleteHandler implements SDIImageLoader.OnImageLoadCompleteHandler
    {
        @Override
        public void onImageLoadComplete(final String imageUrlString, final ImageView targetImageView, final Bitmap bitmap)
        {
            // The model is read from the application rather than passed in, because the handler is
            // one shared instance with no state.
            final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
            final Context context = SDIApplication.getInstance();
            final SDIPlayableItem playableItem = applicationModel.getPlayerModel().getCurrentTrackItem();
            // If playback has moved to no track while the load ran, the result is dropped and the
            // widget keeps its current cover.
            if (playableItem == null)
            {
                return;
            }
            final int maxSpaceDimensionInDp = (int) JSADimensionUtil.getMaxSpaceDimensionDp(context);
            final int limitDimensionInPx = SDICoverHelper.getLimitDimensionPx(context, maxSpaceDimensionInDp);
            // TextUtils.equals also treats two nulls as equal; a different URL means the track
            // changed during the load, so the stale cover is not drawn.
            if (TextUtils.equals(imageUrlString, playableItem.getCoverUrl(limitDimensionInPx)) == false)
            {
                return;
            }
            SDIAppWidgetUtil.updateWidgetWithBitmap(context, applicationModel, bitmap);
        }
    }
}

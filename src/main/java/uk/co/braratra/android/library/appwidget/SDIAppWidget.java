/*
 * Draws the home screen widget from the application model whenever the system asks for an update.
 */
package uk.co.braratra.android.library.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.util.SDIAppWidgetUtil;

/**
 * The home screen widget: the player's current track with play/pause, next and previous. Placed
 * or updated, it is drawn from the application model; later the model's player changes redraw
 * it (SDIAppWidgetUtil.WidgetUpdateListener).
 */
public class SDIAppWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The widget ids the system passes are not forwarded. updateWidget works from the context
		// and the model alone.
		SDIAppWidgetUtil.updateWidget(context, SDIApplication.getApplicationModel());
	}
}

/*
 * Subclasses the support media route action provider without changes and passes the context
 * straight through, so a menu can name this class as its action provider.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.support.v7.app.MediaRouteActionProvider;

/**
 * The cast button's action provider of the player's toolbar menu: the media route provider, named
 * in the menu so the player can theme it with the toolbar it sits on.
 */
public class ThemeableMediaRouteActionProvider extends MediaRouteActionProvider {

	public ThemeableMediaRouteActionProvider(Context context) {
		super(context);
	}
}

package uk.co.braratra.android.library.ui.core;

/**
 * A screen (or a screen's container fragment) whose content is the pages of a view pager with
 * a tab strip over them; the pages are its child fragments.
 */
public interface SDIViewPagerActivity {
}

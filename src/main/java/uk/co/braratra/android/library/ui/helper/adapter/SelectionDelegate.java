/*
 * Lets an adapter ask, by position, whether to show a row as selected.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

/**
 * Tells an adapter which of its rows are selected (in the screen's action mode), so it can show
 * them activated.
 */
public interface SelectionDelegate {

	boolean isSelected(int position);
}

/*
 * Lets a screen name the view that its snackbars attach to.
 */
package uk.co.braratra.android.library.ui;

import android.view.View;

public interface SDISnackable {

    View getSnackbarView();

}

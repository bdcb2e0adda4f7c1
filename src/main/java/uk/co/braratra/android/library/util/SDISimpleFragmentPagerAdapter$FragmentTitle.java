package uk.co.braratra.android.library.util;

import android.content.Context;

/**
 * Supplies a pager page title resolved with the given context.
 */
interface FragmentTitle {
    String getTitle(Context context);
}

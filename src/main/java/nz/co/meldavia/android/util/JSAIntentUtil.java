/*
 * Builds a view intent for a URL; the caller starts it, and starting it throws
 * ActivityNotFoundException when no app can handle it.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAIntentUtil {

    /** An intent that opens the URL in a browser. */
    public static Intent createUrlIntent(Context context, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}

package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resource helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAResourceUtil {

    /**
     * The value of the theme attribute, references resolved; an attribute the theme lacks gives a
     * value with resource id 0.
     */
    public static TypedValue resolveAttribute(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value;
    }
}

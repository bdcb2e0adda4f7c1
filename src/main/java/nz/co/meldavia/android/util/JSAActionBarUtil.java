/*
 * Forces the action bar overflow button to show by setting a private ViewConfiguration field to
 * false through reflection, on the configuration of the given application.
 */
package nz.co.meldavia.android.util;

import android.app.Application;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * Action bar helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAActionBarUtil {

    /**
     * Makes the action bars of the application show their overflow menu button also on devices
     * with a hardware menu key. Where the platform does not allow it, nothing changes.
     */
    public static void init(Application application) {
        try {
            ViewConfiguration configuration = ViewConfiguration.get(application);
            Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            field.setAccessible(true);
            field.setBoolean(configuration, false);
        } catch (Exception e) {
            // Any failure, such as the field not existing on a platform version, is logged at
            // debug level and otherwise ignored, so startup carries on.
            JSALogUtil.logDebug("overflow menu not forced: " + e, JSAActionBarUtil.class);
        }
    }
}

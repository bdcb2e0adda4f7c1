/*
 * Reads facts about the running application: the debuggable flag, the version from the package
 * manager and the device build values. It formats them as text and offers them through a send
 * chooser. It also finds SQLiteOpenHelper instances held in fields of the Application subclass by
 * reflection. Developer mode and the options menu switch both reduce to the debuggable flag.
 */
package nz.co.meldavia.android.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Application helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAApplicationUtil {

    /** True when the application is built debuggable. */
    public static boolean isDebuggable(Context context) {
        // Masks the flags with FLAG_DEBUGGABLE, so any other bits set do not affect the result.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Developer mode (the developer menu items) is on in debuggable builds. */
    public static boolean isDevMode(Context context) {
        return isDebuggable(context);
    }

    /** The JSA options menu is shown in developer mode. */
    public static boolean isOptionsMenuEnabled(Context context) {
        return isDevMode(context);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException becomes null, which the version getters below map to -1 and
            // null.
            return null;
        }
    }

    /** The version code of the application, or -1 when it cannot be read. */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : -1;
    }

    /** The version name of the application, or null when it cannot be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    /** A description of the application and the device, one item a line. */
    public static String getApplicationInfo(Context context) {
        // Each value sits on its own line; an unreadable version shows as "version name: null" and
        // "version code: -1".
        return "package: " + context.getPackageName() + "\n"
                + "version name: " + getVersionName(context) + "\n"
                + "version code: " + getVersionCode(context) + "\n"
                + "debuggable: " + isDebuggable(context) + "\n"
                + "device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n";
    }

    /** Lets the user send the application information by e-mail (or another app that sends text). */
    public static void emailApplicationInfo(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward mail apps; the chooser title is null,
        // so the platform's default title is shown.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " application info");
        intent.putExtra(Intent.EXTRA_TEXT, getApplicationInfo(context));
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK is required to start an activity from a context that is not an activity, such
        // as the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** The database helpers that the application holds in its fields, in field order. */
    public static List<SQLiteOpenHelper> getDatabaseHelpers(Application application) {
        List<SQLiteOpenHelper> helpers = new ArrayList<>();
        // Walks from the runtime class up through its superclasses and stops before Application.
        // For MyApp extends BaseApp extends Application, MyApp's fields come before BaseApp's;
        // within one class the order is whatever getDeclaredFields returns.
        for (Class<?> cls = application.getClass(); cls != null && cls != Application.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (!SQLiteOpenHelper.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Static fields are read with a null receiver, instance fields from the
                    // application object itself.
                    Object helper = field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : application);
                    // contains uses equals, so a helper held by two fields is listed once, at its
                    // first field.
                    if (helper != null && !helpers.contains(helper)) {
                        helpers.add((SQLiteOpenHelper) helper);
                    }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is logged and skipped; the other fields are
                    // still collected.
                    JSALogUtil.logError("error reading database helper " + field, e, JSAApplicationUtil.class);
                }
            }
        }
        return helpers;
    }
}

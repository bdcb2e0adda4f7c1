/*
 * Decides whether downloads may run, from the active network, the "wifi_only_pref" preference and
 * the free space under the download directory, and shows a Toast explaining a refusal. The Context
 * overloads read the active NetworkInfo themselves and apply the same rules as the boolean
 * overloads. Every warning method, whatever its name, ends in the five-argument
 * showDownloadWarning. That method picks one message by checking the connection, then Wi-Fi only,
 * then premium.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.io.File;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

/**
 * Whether downloads can run now (connection, the Wi-Fi only setting, free storage), and the
 * message that tells the user why they can't.
 */
public final class SDIDownloadUtil {

    /** Below this many free bytes in the download directory storage is low. */
    private static final long STORAGE_LOW_BYTES = 100L * 1024 * 1024;

    /** Below this many free bytes in the download directory storage is critical. */
    private static final long STORAGE_CRITICAL_BYTES = 20L * 1024 * 1024;

    private SDIDownloadUtil() {
    }

    /** Whether there is a connection and downloading over it is allowed. */
    public static boolean canDownload(final boolean connected, final boolean connectionAllowed) {
        return connected && connectionAllowed;
    }

    public static boolean canDownload(@NonNull final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Needs both a connected active network and the Wi-Fi only rule to pass; with no active
        // network, for example in airplane mode, the result is false.
        return networkInfo != null && networkInfo.isConnected() && canDownloadOnCurrentConnection(context);
    }

    /** False on a connection other than Wi-Fi while the Wi-Fi only setting is on. */
    public static boolean canDownloadOnCurrentConnection(@NonNull final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Only TYPE_WIFI counts as Wi-Fi, so Ethernet or any other type is treated like mobile
        // data here.
        final boolean onWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        return onWifi || !isWifiOnly();
    }

    public static boolean isDownloadAllowed(final boolean isWifi, final boolean isMobile) {
        // Unlike canDownloadOnCurrentConnection, a connection that is neither Wi-Fi nor mobile is
        // never allowed here, even with Wi-Fi only off.
        return isWifi || (isMobile && !isWifiOnly());
    }

    public static boolean isStorageLow(@NonNull final Context context) {
        // 100 MiB is 104,857,600 bytes. Storage at 50 MiB is low but still above the 20 MiB
        // critical limit, so hasSufficientStorage stays true.
        return getFreeBytes(context) < STORAGE_LOW_BYTES;
    }

    public static boolean hasSufficientStorage(@NonNull final Context context) {
        return getFreeBytes(context) >= STORAGE_CRITICAL_BYTES;
    }

    /**
     * Tells the user why a download can't start now: no connection, the Wi-Fi only setting, or no
     * premium subscription.
     */
    public static void showDownloadWarning(@NonNull final Context context, final boolean connected, final boolean onWifi,
                                           @NonNull final SDIApplicationModel model, final int duration) {
        final int message;
        // The checks run in priority order and only the first failing reason is shown. Being
        // offline while on mobile data shows the no-connection message, not the Wi-Fi only one.
        if (!connected) {
            message = R.string.sdi_download_warning_no_connection;
        } else if (!onWifi && isWifiOnly()) {
            message = R.string.sdi_download_warning_wifi_only;
        } else if (!model.isPremiumActive()) {
            message = R.string.sdi_download_warning_no_premium;
        } else {
            // Connected, allowed and premium: none of the listed reasons applies, so the generic
            // later message is shown.
            message = R.string.sdi_download_warning_later;
        }
        Toast.makeText(context, message, duration).show();
    }

    public static void showDownloadWarning(@NonNull final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Reads the current network and the app-wide model, and shows the message with the long
        // Toast duration.
        showDownloadWarning(context, networkInfo != null && networkInfo.isConnected(),
                networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI,
                SDIApplication.getApplicationModel(), Toast.LENGTH_LONG);
    }

    public static void showNetworkWarning(@NonNull final Context context, final boolean connected, final boolean onWifi,
                                          @NonNull final SDIApplicationModel model, final int duration) {
        // This and the show... methods below add no behaviour. Each passes straight to
        // showDownloadWarning, so they all show the same Toast, not a dialog.
        showDownloadWarning(context, connected, onWifi, model, duration);
    }

    public static void showNetworkWarning(@NonNull final Context context) {
        showDownloadWarning(context);
    }

    public static void showNoConnectionWarning(@NonNull final Context context) {
        showDownloadWarning(context);
    }

    public static void showConnectionWarning(@NonNull final Context context, final boolean connected, final boolean onWifi,
                                             @NonNull final SDIApplicationModel model, final int duration) {
        showDownloadWarning(context, connected, onWifi, model, duration);
    }

    public static void showDownloadUnavailableDialog(@NonNull final Context context, final boolean connected, final boolean onWifi,
                                                     @NonNull final SDIApplicationModel model, final int duration) {
        showDownloadWarning(context, connected, onWifi, model, duration);
    }

    public static void showDownloadRestrictedDialog(@NonNull final Context context, final boolean connected, final boolean onWifi,
                                                    @NonNull final SDIApplicationModel model, final int duration) {
        showDownloadWarning(context, connected, onWifi, model, duration);
    }

    public static void showDownloadSettingsDialog(@NonNull final Context context, final boolean connected, final boolean onWifi,
                                                  @NonNull final SDIApplicationModel model, final int duration) {
        showDownloadWarning(context, connected, onWifi, model, duration);
    }

    private static boolean isWifiOnly() {
        // A missing preference counts as Wi-Fi only, so downloads on mobile are refused until the
        // user turns the setting off.
        return SDIApplication.getPublicPreferences().getBoolean("wifi_only_pref", true);
    }

    private static NetworkInfo getActiveNetworkInfo(@NonNull final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which is then treated as no active network.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    private static long getFreeBytes(@NonNull final Context context) {
        // The download directory may not exist yet. The walk below measures its nearest existing
        // ancestor instead, since StatFs needs an existing path on the same file system.
        File directory = SDIDownloadTrackJob.getDownloadDirectory(context);
        while (directory != null && !directory.exists()) directory = directory.getParentFile();
        // With no existing ancestor at all, free space counts as zero bytes, which makes storage
        // both low and insufficient.
        if (directory == null) return 0;
        final StatFs statFs = new StatFs(directory.getPath());
        // getAvailableBytes counts only the bytes this app can use, not space reserved for the
        // system.
        return statFs.getAvailableBytes();
    }

}

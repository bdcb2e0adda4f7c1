/*
 * Gathers the decisions a track download needs: the folder, the file name and relative path, the
 * signed download URL, and the format. The folder is the user's choice from preferences, or else
 * the app's music folder. Formats come from the track's SDITrackFormat rows, sorted by SDIFormat's
 * natural order and filtered by connection, with builtInFormat as the fallback. findBackupFormat
 * walks the same sorted list but skips formats that already have a cache track, so repeated
 * failures step through the formats until none is left. The stream and preview helpers also use
 * builtInFormat.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.commons.module.core.SCMServerEndpointsImpl;
import uk.co.braratra.commons.util.SCMOauthHelper;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Where bought tracks are downloaded to, in which format, and from which URL.
 */
public final class SDIDownloadTrackJob {

    /**
     * MEDIUM_FORMAT_SDI_ID and SECOND_MEDIUM_FORMAT_SDI_ID equal the stream job's first two ids,
     * so those formats resolve to the same rows.
     */
    private static final long MEDIUM_FORMAT_SDI_ID = 17;
    private static final long SECOND_MEDIUM_FORMAT_SDI_ID = 26;
    private static final long THIRD_MEDIUM_FORMAT_SDI_ID = 33;
    private static final long HIGH_FORMAT_SDI_ID = 45;

    private SDIDownloadTrackJob() {
    }

    /** The folder downloads go to when the user has chosen none. */
    @NonNull
    public static File getDefaultDownloadFolder(@NonNull final Context context) {
        // getExternalFilesDir returns null when external storage is not available; in that case
        // the music folder under internal files is used.
        final File musicDirectory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return musicDirectory != null ? musicDirectory : new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
    }

    /** The folder downloads go to: the one the user has chosen, else the default one. */
    @NonNull
    public static File getDownloadDirectory(@NonNull final Context context) {
        // Read on every call, so a change in preferences applies to the next download.
        final File customDownloadDirectory = SDIApplication.getApplicationModel().getPreferencesModel().getCustomDownloadDirectory();
        return customDownloadDirectory != null ? customDownloadDirectory : getDefaultDownloadFolder(context);
    }

    @NonNull
    public static File getDownloadFolder(@NonNull final Context context) {
        // Returns the same folder as getDownloadDirectory.
        return getDownloadDirectory(context);
    }

    @NonNull
    public static String getDownloadDirectoryPath(@NonNull final Context context) {
        return getDownloadDirectory(context).getAbsolutePath();
    }

    /** The folder downloaded cache tracks are kept in. */
    @NonNull
    public static File getCacheDirectory(@NonNull final Context context) {
        // Cache tracks share the download folder, so changing one moves both.
        return getDownloadDirectory(context);
    }

    /** The file name of a downloaded track: its title made safe for a file system, and its id. */
    @NonNull
    public static String buildTrackFileName(@Nullable final String title, final long sdiId, @NonNull final String extension) {
        // Keeps letters, digits, spaces, underscores and hyphens in any script, then trims:
        // "AC/DC: Live!" becomes "ACDC Live".
        final String safeTitle = title == null ? "" : title.replaceAll("[^\\p{L}\\p{N} _-]", "").trim();
        // A null title, or one with nothing left after cleaning such as "!!!", gives "42.mp3"; the
        // title "Song" gives "Song - 42.mp3".
        return (safeTitle.length() == 0 ? "" : safeTitle + " - ") + sdiId + "." + extension;
    }

    /** The path of a track's file in the given format, relative to the cache directory. */
    @NonNull
    public static String getRelativeFilePath(final long trackId, @NonNull final SDIFormat format) {
        // Track 42 in a format with SDI id 17 and file format MP3 gives "42_17.mp3". The format's
        // id keeps files of different formats apart.
        return trackId + "_" + format.getSdiId() + "." + getExtension(format);
    }

    /**
     * The URL a track is downloaded from in the given format, signed (OAuth 1.0) for the config's
     * account now, so it is to be fetched at once.
     */
    @NonNull
    public static String getDownloadUrl(@NonNull final Context context, final long trackSdiId, final long formatSdiId,
                                        @NonNull final SDIDownloadQueue.CacheTrackConfig config) throws SignatureException {
        // The base URL is the system property when it is set, and the string resource otherwise.
        final String url = getServerBaseUrl(context) + "/media/download";
        final SCMServerUtil.OauthConsumer consumer = SDIApplication.getOauthConsumer();
        final List<JSATuple<String, String>> params = new ArrayList<>();
        params.add(new JSATuple<>("trackId", Long.toString(trackSdiId)));
        params.add(new JSATuple<>("formatId", Long.toString(formatSdiId)));
        // shopId and oauth_token are added only when the config has them, and only the parameters
        // actually added are signed.
        if (config.getShopId() != null) params.add(new JSATuple<>("shopId", config.getShopId()));
        params.add(new JSATuple<>("oauth_consumer_key", consumer.getKey()));
        params.add(new JSATuple<>("oauth_nonce", SCMOauthHelper.createNonce()));
        params.add(new JSATuple<>("oauth_signature_method", "HMAC-SHA1"));
        // OAuth timestamps are in seconds, so the millisecond time is divided by 1000.
        params.add(new JSATuple<>("oauth_timestamp", Long.toString(SCMServerUtil.getCurrentTime() / 1000L)));
        if (config.getToken() != null) params.add(new JSATuple<>("oauth_token", config.getToken()));
        // The signature is computed over the URL and every parameter added before this line, so
        // any parameter added after it would not be signed.
        params.add(new JSATuple<>("oauth_signature", SCMOauthHelper.createGetSignature(url, params, consumer.getSecret(), config.getTokenSecret())));
        // Each call gives a fresh nonce and timestamp, so every URL is different.
        return url + "?" + SCMServerUtil.buildQueryString(params);
    }

    /** The store server's base URL, the setting the server endpoints use. */
    @NonNull
    private static String getServerBaseUrl(@NonNull final Context context) {
        // The property overrides the endpoint; the string resource is the default.
        return System.getProperty(SCMServerEndpointsImpl.BASE_URL_PROPERTY, context.getString(R.string.scm_server_base_url));
    }

    /**
     * The format a track is downloaded or streamed in: among the formats it is sold in, the best
     * one, except that lossless formats are left out on a mobile connection unless the user allows
     * them there; the medium format when the track's formats are not known.
     */
    @NonNull
    public static SDIFormat getFormat(@NonNull final Context context, final boolean isWifiEnabled, final boolean playLosslessDownloadsOnMobile,
                                      @Nullable final SQLiteDatabase db, final long trackSdiId,
                                      @Nullable final SCMServerUtil.ServerAccessToken accessToken, @Nullable final String apiVersion) {
        // With no database the list is empty, so the medium format is returned.
        final List<SDIFormat> formats = db == null ? new ArrayList<SDIFormat>() : new ArrayList<>(SDITrackFormat.getFormats(db, trackSdiId));
        final boolean losslessAllowed = isWifiEnabled || playLosslessDownloadsOnMobile;
        // Sorted by SDIFormat's compareTo. The first entry that passes the filter is taken, so
        // that ordering decides which format counts as best.
        Collections.sort(formats);
        for (final SDIFormat format : formats) {
            // On Wi-Fi, or with the user's setting on, the first sorted format is taken whatever
            // it is; otherwise HD formats are skipped.
            if (losslessAllowed || !format.isHDFormat()) return format;
        }
        // Reached when the list is empty or when every format is HD on a mobile connection without
        // the setting.
        return getMediumFormat(db);
    }

    /**
     * A format to try after a download in another format failed: the best of the track's formats
     * that has not been tried yet (has no cache track), or null when all have.
     */
    @Nullable
    public static SDIFormat findBackupFormat(@NonNull final Context context, @NonNull final SDITrack track, @NonNull final SQLiteDatabase db,
                                             final long trackId, @Nullable final SCMServerUtil.ServerAccessToken accessToken, @Nullable final String shopId) {
        // Formats are looked up by the track's SDI id, while cache tracks are matched by the
        // trackId argument.
        final List<SDIFormat> formats = new ArrayList<>(SDITrackFormat.getFormats(db, track.getSdiId()));
        Collections.sort(formats);
        for (final SDIFormat format : formats) {
            // A format counts as tried once a cache track with it exists. With three formats of
            // which the first two were tried, the third is returned.
            if (!hasCacheTrack(db, trackId, format)) return format;
        }
        return null;
    }

    @NonNull
    public static SDIFormat getMediumFormat(@Nullable final SQLiteDatabase db) {
        return builtInFormat(db, MEDIUM_FORMAT_SDI_ID, 320, "MP3");
    }

    @NonNull
    public static SDIFormat getSecondMediumFormat(@Nullable final SQLiteDatabase db) {
        return builtInFormat(db, SECOND_MEDIUM_FORMAT_SDI_ID, 256, "AAC");
    }

    @NonNull
    public static SDIFormat getThirdMediumFormat(@Nullable final SQLiteDatabase db) {
        return builtInFormat(db, THIRD_MEDIUM_FORMAT_SDI_ID, 1411, "FLAC");
    }

    @NonNull
    public static SDIFormat getHighFormat(@Nullable final SQLiteDatabase db) {
        return builtInFormat(db, HIGH_FORMAT_SDI_ID, 1411, "FLAC");
    }

    /** The stored row of a built-in format, or (with no database or no row) a new one. */
    @NonNull
    static SDIFormat builtInFormat(@Nullable final SQLiteDatabase db, final long sdiId, final int bitrate, @NonNull final String fileFormat) {
        // A stored row takes precedence, so database values override the bitrate and file format
        // passed here.
        final SDIFormat stored = db == null ? null : SDIFormat.getBySdiId(sdiId, db);
        // When no row is stored, a new object is built on each call, so callers cannot rely on
        // object identity.
        return stored != null ? stored : new SDIFormat(sdiId, bitrate, fileFormat);
    }

    private static boolean hasCacheTrack(@NonNull final SQLiteDatabase db, final long trackId, @NonNull final SDIFormat format) {
        // A format with no stored row cannot have cache tracks, because cache tracks are matched
        // by the stored format's database id.
        final SDIFormat stored = SDIFormat.getBySdiId(format.getSdiId(), db);
        if (stored == null) return false;
        // Counts cache track rows for this track and format; any count above zero means the format
        // was tried.
        return android.database.DatabaseUtils.queryNumEntries(db, "sdicachetrack",
                "sdicachetrack_external_id = ? AND sdicachetrack_format_id = ?",
                new String[]{Long.toString(trackId), Long.toString(stored.getDbId())}) != 0;
    }

    @NonNull
    private static String getExtension(@NonNull final SDIFormat format) {
        // A null file format ends up as mp3. Matching is by substring in lower case, so "FLAC"
        // gives flac, "AAC", "ALAC" and "MP4" give m4a, and anything else gives mp3.
        final String fileFormat = format.getFileFormat() == null ? "" : format.getFileFormat().toLowerCase(Locale.US);
        // flac is checked first, which matters only for a name that contains several format names.
        if (fileFormat.contains("flac")) return "flac";
        if (fileFormat.contains("aac") || fileFormat.contains("alac") || fileFormat.contains("mp4")) return "m4a";
        return "mp3";
    }

}

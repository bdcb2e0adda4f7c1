/*
 * Decides what a click on a track row does, maps file formats to MIME types, opens downloaded
 * track files in other apps, and builds the message shown when a track cannot play. The
 * getRowClickAction overloads gather state from a track, the playback model and the runtime
 * config, reduce it to booleans, and all end in the eight-boolean version that holds the decision
 * order. Opening a file looks up the local file through SDITrackHelper, picks an intent by media
 * type, and shows a toast when no app can handle it.
 */
package uk.co.braratra.android.library.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDITrackUtil {

    /**
     * The match is exact and case-sensitive, so "Audio" gives false.
     */
    public static boolean isAudioFormat(String codec) {
        return JSAObjectUtil.equals(codec, "audio");
    }

    public static String getMimeTypeForFile(File file) {
        return getMimeTypeForFile(file, "mp3");
    }

    public static String getMimeTypeForFile(File file, String defaultFileFormat) {
        // The extension is the text after the last dot. A name with no dot yields the whole name,
        // so "track" is looked up as a format. For example, "song.flac" gives "flac", which gives
        // audio/flac. The default format is used only when splitting leaves no parts, as for a
        // name made only of dots.
        String[] parts = file.getName().split("\\.");

        if (parts.length == 0) {
            return getMimeType(defaultFileFormat);
        }

        return getMimeType(parts[parts.length - 1]);
    }

    /**
     * The listed formats are checked first and the check is case-sensitive, so "MP3" misses them
     * and goes to MimeTypeMap. Any extension MimeTypeMap does not know falls back to audio/mpeg
     * rather than null. A null format throws NullPointerException at the first equals call.
     */
    public static String getMimeType(String fileFormat) {
        if (fileFormat.equals("mp3")) {
            return "audio/mpeg";
        } else if (fileFormat.equals("m4a")) {
            return "audio/m4a";
        } else if (fileFormat.equals("pdf")) {
            return "application/pdf";
        } else if (fileFormat.equals("mp4")) {
            return "video/mp4";
        } else if (fileFormat.equals("flac")) {
            return "audio/flac";
        } else if (fileFormat.equals("aac")) {
            return "audio/aac";
        }

        String mimeType;

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        if (!mimeTypeMap.hasExtension(fileFormat)) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = mimeTypeMap.getMimeTypeFromExtension(fileFormat);
        }

        return mimeType;
    }

    public static String getMimeTypeForFormat(SDIFormat format) {
        if (format == null || format.getFileFormat() == null) {
            throw new IllegalArgumentException("format invalid");
        }

        // Lower-cased with an English locale so that a format such as "FLAC" matches the table
        // whatever the device's default locale is.
        return getMimeType(format.getFileFormat().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Returns (true, last disc number) when, in list order, the discs start at 0 or 1 and never go
     * down or skip a number. A null or empty list, or any break in the order, gives (false, 0).
     * For example, discs 1,1,2,3 give (true, 3); discs 1,3 fail because 3 is greater than 1+1; and
     * discs 2,2 fail because the first disc is 2.
     */
    public static JSATuple<Boolean, Integer> checkTaggedTrackOrder(List<? extends SDITrack.TaggedTrack> tracks) {
        if (tracks == null || tracks.size() == 0) {
            return new JSATuple<>(false, 0);
        }

        int currentMaxDiscNumber = tracks.get(0).getDiscNumber();

        if (currentMaxDiscNumber != 0 && currentMaxDiscNumber != 1) {
            return new JSATuple<>(false, 0);
        }

        for (SDITrack.TaggedTrack taggedTrack : tracks) {
            if (taggedTrack.getDiscNumber() != currentMaxDiscNumber) {
                if (taggedTrack.getDiscNumber() < currentMaxDiscNumber) {
                    return new JSATuple<>(false, 0);
                } else if (taggedTrack.getDiscNumber() > currentMaxDiscNumber + 1) {
                    return new JSATuple<>(false, 0);
                } else {
                    currentMaxDiscNumber = taggedTrack.getDiscNumber();
                }
            }
        }

        return new JSATuple<>(true, currentMaxDiscNumber);
    }

    public static TrackRowClickAction getRowClickAction(@NonNull Context context, @NonNull SDITrack.TaggedTrack track, boolean isNetworkAvailable, boolean isConnectedToWifi, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal) {
        if (context == null || track == null) {
            throw new IllegalArgumentException();
        }

        SDIPlayableItem currentPlaybackItem = SDIApplication.getApplicationModel().getPlaybackModel().getCurrentItem();
        // With nothing playing this is false. Otherwise SDIPlayableUtil.canPlay decides whether
        // the current item covers this track's type and id.
        boolean isTrackOrAlbumPlaying = currentPlaybackItem != null && SDIPlayableUtil.canPlay(currentPlaybackItem, track.getTrackType(), track.getSdiId(), false);

        boolean released = SDIRelease.isReleased(track.getReleasedDate());

        SDITrack.CacheState cacheState = track.resolveCacheState(SDITrack.CacheState.Default);
        boolean trackCanPlay = track.isPlayable(isNetworkAvailable, isConnectedToWifi, storageFolderStatePortal, false);
        boolean trackCachedOrOfflineMode = SDIPlayableUtil.canPlayCacheState(cacheState);
        // Zero or a negative number of remaining downloads counts as the limit being reached.
        boolean isDownloadLimitReached = track.getRemainingDownloads() <= 0;

        return getRowClickAction(context, released, track.isAudio(), track.isStreamable(), trackCanPlay, isTrackOrAlbumPlaying, trackCachedOrOfflineMode, isDownloadLimitReached);
    }

    public static TrackRowClickAction getRowClickAction(@NonNull Context context, boolean released, boolean audioTrack, boolean trackStreamable, boolean trackCanPlay, @NonNull SDITrack.CacheState cacheState, boolean isTrackOrAlbumPlaying, boolean isDownloadLimitReached) {
        if (context == null || cacheState == null) {
            throw new IllegalArgumentException();
        }

        // Reduces the cache state to whether it can play from cache, then defers to the boolean
        // overload.
        return getRowClickAction(context, released, audioTrack, trackStreamable, trackCanPlay, isTrackOrAlbumPlaying, SDIPlayableUtil.canPlayCacheState(cacheState), isDownloadLimitReached);
    }

    @Deprecated
    public static TrackRowClickAction getRowClickAction(@NonNull Context context, boolean released, boolean audioTrack, boolean trackStreamable, boolean trackCanPlay, boolean isTrackOrAlbumPlaying, boolean trackCachedOrOfflineMode, boolean isDownloadLimitReached) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        // The checks run in a fixed order and the first match wins. An unreleased track does
        // nothing, whatever its other flags say.
        if (!released) {
            return TrackRowClickAction.NoAction;
        }

        // For a non-audio file, a cached copy opens first, then a download is offered if allowed,
        // and otherwise the limit is reported. So a cached PDF still opens after the download
        // limit is reached.
        if (!audioTrack && trackCachedOrOfflineMode) {
            return TrackRowClickAction.OpenFile;
        } else if (!audioTrack && !isDownloadLimitReached) {
            return TrackRowClickAction.DownloadFile;
        } else if (!audioTrack) {
            return TrackRowClickAction.DownloadLimitReached;
        }

        // at this point we know the item is audio
        if (isTrackOrAlbumPlaying) {
            // This check comes before any cache or download test, so a track that is already
            // playing reports PlayingMedia even when it is not cached.
            return TrackRowClickAction.PlayingMedia;
        }

        // A streamable track counts as available without a local copy only while caching is
        // enabled in the runtime config.
        boolean shouldReUp = trackStreamable && SDIApplication.getRuntimeConfig().isCachingEnabled();

        // For example, a released audio track that is not playing, not cached and not streamable
        // gives DownloadTrack, or DownloadLimitReached when no downloads remain.
        if ((!trackCachedOrOfflineMode && !shouldReUp)) {
            if (isDownloadLimitReached) {
                return TrackRowClickAction.DownloadLimitReached;
            }

            return TrackRowClickAction.DownloadTrack;
        }

        // the track is cached or streamable
        if (!trackCanPlay) {
            // Reached only when the track is available from cache or stream, but trackCanPlay,
            // which comes from isPlayable in the track overload, is false.
            return TrackRowClickAction.CannotPlay;
        }

        return TrackRowClickAction.PlayMedia;
    }

    private static void openWithIntent(Context context, Intent intent, String fileType) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught. The toast naming the media type is handed
            // to SDIApplication.runOnUiThread.
            SDIApplication.runOnUiThread(new JSAShowToastRunnable(context, context.getString(R.string.no_app_found_to_open_file_type, fileType), Toast.LENGTH_LONG));
        }
    }

    private static void openVideoFile(Context context, File file, String fileType) {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        // A wildcard video type lets any video player match the file URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "video/*");

        openWithIntent(context, intent, fileType);
    }

    private static void openPdfFile(Context context, File file, String fileType) {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/pdf");

        openWithIntent(context, intent, fileType);
    }

    private static void openFileWithAnyApp(Context context, File file, String fileType) {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        // No MIME type is set, so the intent is matched on the file URI alone.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.fromFile(file));

        openWithIntent(context, intent, fileType);
    }

    public static void openTrackFile(Context context, SDITrackHelper.TrackFile trackFile) {
        if (context == null || trackFile == null) {
            throw new IllegalArgumentException();
        }

        String trackFileType = trackFile.getMediaType();

        // The file is found from the track's id and format, and a track with no local file is
        // skipped without any message.
        File file = SDITrackHelper.getTrackFile(context, trackFile.getSdiId(), trackFile.getFormat());

        if (file == null) {
            return;
        }

        // A media type of exactly "video" or "pdf" gets a typed intent; any other value, including
        // null, opens with any app.
        if (JSAObjectUtil.equals(trackFileType, "video")) {
            openVideoFile(context, file, trackFileType);
        } else if (JSAObjectUtil.equals(trackFileType, "pdf")) {
            openPdfFile(context, file, trackFileType);
        } else {
            openFileWithAnyApp(context, file, trackFileType);
        }
    }

    public static void showPlaybackToast(@NonNull Context context, @NonNull SDITrack.CacheState cacheState, boolean isNetworkAvailable, boolean isConnectedToWifi, boolean isExternalStorageAvailable, boolean isOfflineModeEnabled, int albumOrTrackCount, boolean show) {
        // The show flag is checked before the null checks, so when show is false even null
        // arguments return quietly.
        if (!show) {
            return;
        }

        if (context == null || cacheState == null) {
            throw new IllegalArgumentException();
        }

        // Only whether the state counts as cached is passed on.
        showPlaybackToast(context, cacheState.isCached(), isNetworkAvailable, isConnectedToWifi, isExternalStorageAvailable, isOfflineModeEnabled, albumOrTrackCount);
    }

    public static void showPlaybackToast(@NonNull Context context, boolean trackCachedOrOfflineMode, boolean isNetworkAvailable, boolean isConnectedToWifi, boolean isExternalStorageAvailable, boolean isOfflineModeEnabled, int albumOrTrackCount) {
        showPlaybackToast(context, trackCachedOrOfflineMode, isNetworkAvailable, isConnectedToWifi, isExternalStorageAvailable, isOfflineModeEnabled, albumOrTrackCount, true);
    }

    public static void showPlaybackToast(@NonNull Context context, boolean trackCachedOrOfflineMode, boolean isNetworkAvailable, boolean isConnectedToWifi, boolean isExternalStorageAvailable, boolean isOfflineModeEnabled, int albumOrTrackCount, boolean show) {
        if (!show) {
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException();
        }

        String cannotPlayMessage = getCannotPlayMessage(context, trackCachedOrOfflineMode, isNetworkAvailable, isConnectedToWifi, isExternalStorageAvailable, isOfflineModeEnabled, albumOrTrackCount);

        SDIApplication.showToast(cannotPlayMessage, Toast.LENGTH_LONG);
    }

    public static String getCannotPlayMessage(@NonNull Context context, boolean trackCachedOrOfflineMode, boolean isNetworkAvailable, boolean isConnectedToWifi, boolean isExternalStorageAvailable, boolean isOfflineModeEnabled, int albumOrTrackCount) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        int messageId;

        // Network and Wi-Fi problems are reported only for tracks that are not cached, and storage
        // problems are reported for any track. For example, an uncached track with no network gets
        // the no-network message even when Wi-Fi is also off, while a cached track with storage
        // unavailable gets the storage message.
        if (!isNetworkAvailable && !trackCachedOrOfflineMode) {
            messageId = R.plurals._toast_cannot_play_track_without_network_connection;
        } else if (!isConnectedToWifi && !trackCachedOrOfflineMode) {
            messageId = R.plurals._toast_cannot_play_track_no_wifi_connection;
        } else if (!isExternalStorageAvailable) {
            messageId = R.plurals._toast_cannot_play_track_external_storage_unavailable;
        } else {
            messageId = R.plurals._toast_cannot_play_track_unknown_problem;
        }

        // albumOrTrackCount chooses the plural form, for example a singular message for 1 and a
        // plural one for 3.
        return context.getResources().getQuantityString(messageId, albumOrTrackCount);
    }

    public static String getCannotPlayMessage(@NonNull Context context, @NonNull SDITrack.CacheState cacheState, boolean isNetworkAvailable, boolean isConnectedToWifi, boolean isExternalStorageAvailable, boolean isOfflineModeEnabled, int albumOrTrackCount) {
        if (context == null || cacheState == null) {
            throw new IllegalArgumentException();
        }

        return getCannotPlayMessage(context, cacheState.isCached(), isNetworkAvailable, isConnectedToWifi, isExternalStorageAvailable, isOfflineModeEnabled, albumOrTrackCount);
    }


    /**
     * What a click on a track row does.
     */
    public enum TrackRowClickAction {
        NoAction,
        OpenFile,
        DownloadFile,
        DownloadLimitReached,
        PlayingMedia,
        DownloadTrack,
        CannotPlay,
        PlayMedia
    }
}

/*
 * A background job that takes one path from its arguments and walks it recursively. It collects
 * every regular file underneath, or just the path if it is a file, and passes the whole list to
 * MediaScannerConnection in a single call. It returns how many paths it handed over.
 */
package uk.co.braratra.android.library.eo.service.job;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;

/**
 * Hands a file, or every file under a directory, to the media scanner, so the media store lists
 * the downloaded tracks. The result is the number of files handed on.
 */
public class SDIScanWithMediaScannerJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

    /**
     * The key under which createArgs stores the path and execute reads it back.
     */
    private static final String ARG_PATH = "path";

    @NonNull
    public static Bundle createArgs(@NonNull final String path) {
        final Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        return args;
    }

    @Override
    public Integer execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        final List<String> paths = new ArrayList<>();
        collectFiles(new File(params.getString(ARG_PATH)), paths);
        // The scanner is called only with at least one path, and with no mime types or completion
        // callback, so the job returns before scanning finishes.
        if (!paths.isEmpty()) MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
        return paths.size();
    }

    private static void collectFiles(@NonNull final File file, @NonNull final List<String> paths) {
        // listFiles returns null for anything that is not a readable directory. That case ends the
        // recursion.
        final File[] children = file.listFiles();
        if (children == null) {
            // Only regular files are added; a missing path adds nothing, so the job returns 0.
            if (file.isFile()) paths.add(file.getAbsolutePath());
            return;
        }
        // Recurses depth-first; an empty directory contributes nothing.
        for (final File child : children) collectFiles(child, paths);
    }

}

/*
 * Fetches the bytes of one image as a background job. execute reads a JobItem from the params
 * bundle and picks a source: an HTTP download when the item has a url, otherwise the picture
 * embedded in the media file at its resource path. Both paths return the raw bytes, which are
 * wrapped in a Result. A missing item, a non-200 response or a file with no embedded picture gives
 * a null result rather than an exception. JobItem's equals and hashCode cover all four of its
 * fields.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import nz.co.meldavia.android.background.JSABackgroundJob;

/**
 * The legacy image loader's job: fetches the bytes of one image, from its url or, for music on
 * the device, from the picture embedded in the audio file.
 */
public class SDIDownloadImageJob extends JSABackgroundJob.SimpleBackgroundJob<SDIDownloadImageJob.Result> {

    /** What to load; equal items share one load. */
    public static class JobItem implements Serializable {
        public final long mSdiId;
        public final String mUrl;
        public final String mResourcePath;
        /**
         * Counts in equals and hashCode but is not read by execute, so two sizes of one image are
         * separate items that load the same bytes.
         */
        public final int mSize;

        public JobItem(long sdiId, String url, String resourcePath, int size) {
            mSdiId = sdiId;
            mUrl = url;
            mResourcePath = resourcePath;
            mSize = size;
        }

        @Override
        public boolean equals(Object o) {
            // instanceof is false for null, so equals(null) returns false without a cast.
            if (!(o instanceof JobItem)) {
                return false;
            }
            final JobItem other = (JobItem) o;
            // TextUtils.equals treats two nulls as equal, so two items without a url compare on
            // their other fields.
            return mSdiId == other.mSdiId && mSize == other.mSize
                    && TextUtils.equals(mUrl, other.mUrl) && TextUtils.equals(mResourcePath, other.mResourcePath);
        }

        @Override
        public int hashCode() {
            // Sums the field hashes, for example sdiId 2, null url, null path and size 100 give
            // 2*31+0+0+100 = 162; every field used here is also compared in equals, so equal items
            // hash alike.
            return (int) mSdiId * 31 + (mUrl == null ? 0 : mUrl.hashCode()) + (mResourcePath == null ? 0 : mResourcePath.hashCode()) + mSize;
        }

        @Override
        public String toString() {
            return "JobItem{" + mSdiId + ", " + (mUrl != null ? mUrl : mResourcePath) + ", " + mSize + "}";
        }
    }

    /** The loaded image bytes. */
    public static class Result {
        public final byte[] mData;

        public Result(byte[] data) {
            mData = data;
        }
    }

    @Override
    public Result execute(Context context, Bundle params, Handler handler) throws Exception {
        // The caller must put the item under the key "item"; without it the job returns null
        // instead of failing.
        final JobItem item = (JobItem) params.getSerializable("item");
        if (item == null) {
            return null;
        }
        // TextUtils.isEmpty is true for both null and "", so either one sends the item to the
        // embedded picture.
        final byte[] data = !TextUtils.isEmpty(item.mUrl) ? download(item.mUrl) : embeddedPicture(item.mResourcePath);
        return data == null ? null : new Result(data);
    }

    private static byte[] download(String url) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 30000 ms, that is 30 seconds to connect and 30 seconds for each read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getInputStream()) {
            // Any status other than 200, even another success code such as 204, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            // read returns the count of bytes it filled, or -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                // Writes only the bytes read, since the last chunk is usually shorter than the
                // 8192-byte buffer.
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Runs after try-with-resources has closed the stream, on the null return path too.
            connection.disconnect();
        }
    }

    private static byte[] embeddedPicture(String path) throws Exception {
        // Returns before a retriever is made, so an item with neither url nor path yields null.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getEmbeddedPicture();
        } finally {
            // Frees the retriever in finally, also when setDataSource throws for an unreadable
            // file.
            retriever.release();
        }
    }
}

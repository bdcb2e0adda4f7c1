/*
 * Checks that the request queue built by SDIVolleyUtil answers an image request for a file: URL
 * from the file on the device. The test writes an 8 by 6 PNG into the cache directory, queues the
 * request and pumps the main looper until one of the two listeners fires, because Volley delivers
 * its responses on the main thread.
 */
package uk.co.braratra.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDIVolleyUtilTest {

    @Test
    public void aCoverOnTheDeviceIsAnsweredFromTheDeviceNotTheNetwork() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File cover = new File(context.getCacheDir(), "cover.png");
        final Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final RequestQueue queue = SDIVolleyUtil.createRequestQueue(context);
        final AtomicReference<Bitmap> loaded = new AtomicReference<>();
        final AtomicReference<VolleyError> failed = new AtomicReference<>();

        // the network stack can't fetch a file: url, so an answer can only come from the cache
        queue.add(new ImageRequest(Uri.fromFile(cover).toString(), loaded::set, 0, 0, Bitmap.Config.ARGB_8888, failed::set));
        // Up to 400 rounds of 5 ms, about two seconds. Each round idles the main looper so that
        // posted deliveries run, and the loop ends early once either reference is set.
        for (int i = 0; i < 400 && loaded.get() == null && failed.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Stopping the queue ends its dispatcher threads before the asserts run.
        queue.stop();

        assertNull(failed.get());
        // Max width and height of 0 ask for no scaling, so the decoded width stays at the 8 that
        // was written.
        assertEquals(8, loaded.get().getWidth());
    }
}

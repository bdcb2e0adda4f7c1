/*
 * Tests SDPoolDownloader with an in-memory Provider and a download function that uses no network.
 * The provider offers its waiting items and drops each one once it has finished, so later getItems
 * calls stop offering it. It also counts down a latch the test waits on. One test shows every item
 * finishing, with a thrown exception passed to onDownloadFinished. The other shows stopDownloading
 * cancelling a running download, which then ends unsuccessfully but with no exception.
 */
package uk.co.braratra.playback.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SDPoolDownloaderTest {

    private static final class Item implements SDDownloader.Item {
        final long id;
        Item(long id) { this.id = id; }
        @Override public long getId() { return id; }
    }

    /** Offers its waiting items until each has finished; records how each finished. */
    private static final class Provider implements SDDownloader.Provider<Item, Object> {
        /**
         * Synchronized because the downloader may call getItems and onDownloadFinished from
         * several threads at once.
         */
        final List<Item> waiting = Collections.synchronizedList(new ArrayList<Item>());
        final Map<Long, Object> finished = new ConcurrentHashMap<>(); // id: TRUE, FALSE or the exception
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Set in the constructor to the number of items, with one countdown for each finished
         * item.
         */
        CountDownLatch done;

        Provider(long... ids) {
            for (long id : ids) waiting.add(new Item(id));
            done = new CountDownLatch(ids.length);
        }

        @Override public List<? extends Item> getItems(int limit) {
            // Locks the list so the slice is taken from a stable list, and copies it because
            // subList is only a view that a later remove would invalidate. A limit of 2 out of
            // five items gives ids 1 and 2.
            synchronized (waiting) { return new ArrayList<>(waiting.subList(0, Math.min(limit, waiting.size()))); }
        }

        @Override public void onDownloadStarted(SDDownloader.ProgressItem<? extends Item, ?> progressItem) {
            started.countDown();
        }

        @Override public void onDownloadFinished(SDDownloader.ProgressItem<? extends Item, ?> progressItem, boolean success, Exception exception) {
            waiting.remove(progressItem.getItem());
            // An exception takes precedence over the success flag, so a failed item records the
            // exception itself.
            finished.put(progressItem.getItem().getId(), exception != null ? exception : success);
            done.countDown();
        }

        @Override public void onDownloadProgress(SDDownloader.ProgressItem<? extends Item, ?> progressItem) {
        }
    }

    @Test
    public void downloadsEveryWaitingItemThroughThePool() throws Exception {
        final Provider provider = new Provider(1, 2, 3, 4, 5);
        final SDPoolDownloader<Item, Object> downloader = new SDPoolDownloader<>(provider, new SDDownloader.Function<Item, Object>() {
            @Override public void download(SDDownloader.ProgressItem<Item, Object> progressItem) throws Exception {
                // Item 3 fails, to show that a thrown exception reaches onDownloadFinished while
                // the other items still complete.
                if (progressItem.getItem().getId() == 3) throw new IOException("refused");
                // Reports full progress, 10 of 10, and returns normally, which is recorded as
                // success.
                progressItem.setProgress(10, 10);
            }
        });

        downloader.startDownloading(true);

        // Waits for all five to finish; the 10-second limit keeps a stuck pool from hanging the
        // test.
        assertTrue(provider.done.await(10, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, provider.finished.get(1L));
        assertEquals(Boolean.TRUE, provider.finished.get(5L));
        assertTrue(provider.finished.get(3L) instanceof IOException);
    }

    @Test
    public void stoppingCancelsARunningDownloadWithoutAnError() throws Exception {
        final Provider provider = new Provider(7);
        final SDPoolDownloader<Item, Object> downloader = new SDPoolDownloader<>(provider, new SDDownloader.Function<Item, Object>() {
            @Override public void download(SDDownloader.ProgressItem<Item, Object> progressItem) throws Exception {
                while (!progressItem.isCancelled()) Thread.sleep(5);
            }
        });

        downloader.resumeDownloads();
        // Waits for the start first, so that the download is active when it is looked up and then
        // stopped.
        assertTrue(provider.started.await(10, TimeUnit.SECONDS));
        assertEquals(7, downloader.getActiveDownload(7).getItem().getId());
        downloader.stopDownloading();

        assertTrue(provider.done.await(10, TimeUnit.SECONDS));
        // FALSE, not an exception: cancelling ends the download as unsuccessful without reporting
        // an error.
        assertEquals(Boolean.FALSE, provider.finished.get(7L));
    }

}

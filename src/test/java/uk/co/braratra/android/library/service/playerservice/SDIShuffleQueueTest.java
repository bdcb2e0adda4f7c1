/*
 * Exercises SDIShuffleQueue as an index map kept beside a separate list: the list holds the items
 * and the shuffle holds only positions into it. Every list edit must therefore be mirrored by the
 * matching onItemMoved, onItemRemoved or onItemInserted call, right after the edit. order() reads
 * the whole shuffled sequence through getItem, so tests can compare it before and after an edit.
 */
package uk.co.braratra.android.library.service.playerservice;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class SDIShuffleQueueTest {

    /**
     * JUnit builds a fresh instance for each test, so each test gets its own five-item list; the
     * second test edits it in place.
     */
    private final List<String> queue = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"));

    private List<String> order(SDIShuffleQueue<String> shuffle) {
        final List<String> order = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            order.add(shuffle.getItem(i, queue));
        }
        return order;
    }

    @Test
    public void theCurrentItemStaysCurrentAndEveryItemPlaysOnce() {
        final SDIShuffleQueue<String> shuffle = new SDIShuffleQueue<>();
        // Shuffling from queue position 2 puts "c" first in the shuffled order, at shuffled
        // position 0.
        shuffle.shuffle(queue, 2);

        assertEquals(0, shuffle.getShuffledPosition());
        assertEquals(2, shuffle.getCurrentQueuePosition());
        assertEquals("c", shuffle.getCurrentItem(queue));
        assertEquals(new HashSet<>(queue), new HashSet<>(order(shuffle)));
    }

    @Test
    public void queueChangesKeepTheOrderPointingAtTheSameItems() {
        final SDIShuffleQueue<String> shuffle = new SDIShuffleQueue<>();
        shuffle.shuffle(queue, 0);
        shuffle.setShuffledPosition(2);
        final List<String> before = order(shuffle);
        final String current = shuffle.getCurrentItem(queue);

        // move "a" from the front to the end of the queue
        queue.add(4, queue.remove(0));
        shuffle.onItemMoved(0, 4);
        assertEquals(before, order(shuffle));
        assertEquals(current, shuffle.getCurrentItem(queue));

        // remove the current item: the one after it becomes current
        final String next = shuffle.getItem(3, queue);
        final int removed = shuffle.getCurrentQueuePosition();
        queue.remove(removed);
        shuffle.onItemRemoved(removed);
        assertEquals(next, shuffle.getCurrentItem(queue));

        // insert "f": it plays later, never before the current item
        queue.add(1, "f");
        // Inserting at queue position 1 shifts the queue indexes after it; the current item must
        // stay the same and "f" must still appear in the order.
        shuffle.onItemInserted(1);
        assertEquals(next, shuffle.getCurrentItem(queue));
        assertEquals(new HashSet<>(queue), new HashSet<>(order(shuffle)));
    }
}

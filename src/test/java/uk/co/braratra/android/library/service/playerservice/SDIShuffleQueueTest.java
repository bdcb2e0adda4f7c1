package uk.co.braratra.android.library.service.playerservice;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class SDIShuffleQueueTest {

    private final List<String> queue = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"));

    private List<String> order(SDIShuffleQueue<String> shuffle) {
        final List<String> order = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            order.add(shuffle.a(i, queue));
        }
        return order;
    }

    @Test
    public void theCurrentItemStaysCurrentAndEveryItemPlaysOnce() {
        final SDIShuffleQueue<String> shuffle = new SDIShuffleQueue<>();
        shuffle.a(queue, 2);

        assertEquals(0, shuffle.b());
        assertEquals(2, shuffle.c());
        assertEquals("c", shuffle.a(queue));
        assertEquals(new HashSet<>(queue), new HashSet<>(order(shuffle)));
    }

    @Test
    public void queueChangesKeepTheOrderPointingAtTheSameItems() {
        final SDIShuffleQueue<String> shuffle = new SDIShuffleQueue<>();
        shuffle.a(queue, 0);
        shuffle.c(2);
        final List<String> before = order(shuffle);
        final String current = shuffle.a(queue);

        // move "a" from the front to the end of the queue
        queue.add(4, queue.remove(0));
        shuffle.a(0, 4);
        assertEquals(before, order(shuffle));
        assertEquals(current, shuffle.a(queue));

        // remove the current item: the one after it becomes current
        final String next = shuffle.a(3, queue);
        final int removed = shuffle.c();
        queue.remove(removed);
        shuffle.b(removed);
        assertEquals(next, shuffle.a(queue));

        // insert "f": it plays later, never before the current item
        queue.add(1, "f");
        shuffle.a(1);
        assertEquals(next, shuffle.a(queue));
        assertEquals(new HashSet<>(queue), new HashSet<>(order(shuffle)));
    }
}

/*
 * Keeps a shuffled play order over a queue the caller owns, as a list of queue positions and a
 * cursor into that list. shuffle builds the order and keeps the current item first. The onItem
 * methods must be called for every move, insert and remove in the caller's list, so that the
 * stored positions still name the same items. Items are read by handing the same queue list in.
 */
package uk.co.braratra.android.library.service.playerservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The shuffled play order of a play queue: a permutation of the queue's positions, and the current
 * place in it. Shuffled positions index the permutation; queue positions index the queue. The
 * queue itself is held by the caller and handed in where items are read.
 *
 * @param <T> the queue item type
 */
public class SDIShuffleQueue<T> {

    /**
     * order.get(i) is the queue position played i-th; each queue position appears at most once.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * One generator serves both shuffle and the random placement of inserted items.
     */
    private final Random random = new Random();
    /**
     * An index into order, not into the queue; -1 while order is empty.
     */
    private int position = -1;

    /**
     * Shuffles a queue. The item at queuePosition (when there is one) stays current, first in the
     * new order.
     */
    public void shuffle(List<T> queue, int queuePosition) {
        // Rebuilds from scratch, so any earlier order is lost. Example: a queue of 4 with
        // queuePosition 2 collects [0, 1, 3], shuffles it to, say, [3, 0, 1], then puts 2 in front
        // to give [2, 3, 0, 1], with position 0.
        order.clear();
        for (int i = 0; i < queue.size(); i++) {
            if (i != queuePosition) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        // With queuePosition -1 or out of range, every position is shuffled and none is forced
        // first.
        if (queuePosition >= 0 && queuePosition < queue.size()) {
            order.add(0, queuePosition);
        }
        position = order.isEmpty() ? -1 : 0;
    }

    /** Forgets the order. */
    public void clear() {
        order.clear();
        position = -1;
    }

    /** @return the current shuffled position, -1 for none */
    public int getShuffledPosition() {
        return position;
    }

    /** Sets the current shuffled position. */
    public void setShuffledPosition(int shuffledPosition) {
        // Not range-checked; a value outside order makes getCurrentQueuePosition and
        // getCurrentItem report none.
        position = shuffledPosition;
    }

    /** @return the queue position of the current item, -1 for none */
    public int getCurrentQueuePosition() {
        return position >= 0 && position < order.size() ? order.get(position) : -1;
    }

    /** Makes the item at a queue position the current one. */
    public void setCurrentQueuePosition(int queuePosition) {
        // A queue position that is not in order leaves the current place unchanged.
        final int shuffledPosition = order.indexOf(queuePosition);
        if (shuffledPosition != -1) {
            position = shuffledPosition;
        }
    }

    /** @return the item at a shuffled position */
    public T getItem(int shuffledPosition, List<T> queue) {
        // The queue must be the list order was built from; a shuffled position outside order makes
        // List.get throw.
        return queue.get(order.get(shuffledPosition));
    }

    /** @return the current item, null for none */
    public T getCurrentItem(List<T> queue) {
        final int queuePosition = getCurrentQueuePosition();
        return queuePosition == -1 ? null : queue.get(queuePosition);
    }

    /** The item at queue position from has moved to queue position to. */
    public void onItemMoved(int from, int to) {
        // Renumbers entries to match a list after remove(from) then add(to): the moved entry takes
        // to, and entries in between shift one place toward from. Example: from 1 to 3 turns 1
        // into 3, 2 into 1 and 3 into 2, so the play order of the items is unchanged.
        for (int i = 0; i < order.size(); i++) {
            final int index = order.get(i);
            if (index == from) {
                order.set(i, to);
            } else if (from < to && index > from && index <= to) {
                order.set(i, index - 1);
            } else if (to < from && index >= to && index < from) {
                order.set(i, index + 1);
            }
        }
    }

    /** An item was inserted at a queue position: it is played at a random later place. */
    public void onItemInserted(int queuePosition) {
        // Every stored position at or after the inserted one moves up by one, which frees
        // queuePosition for the new entry.
        for (int i = 0; i < order.size(); i++) {
            final int index = order.get(i);
            if (index >= queuePosition) {
                order.set(i, index + 1);
            }
        }
        // Only places after the current one are drawn, so the new item never plays before the
        // current one. Example: position 2 in an order of 5 gives first = 3 and nextInt(3), so the
        // item lands at index 3, 4 or 5, where 5 is the end.
        final int first = position + 1;
        order.add(first + random.nextInt(order.size() - first + 1), queuePosition);
        // An insert into an empty order makes the new item current.
        if (position == -1) {
            position = 0;
        }
    }

    /** The item at a queue position was removed. */
    public void onItemRemoved(int queuePosition) {
        final int shuffledPosition = order.indexOf(queuePosition);
        if (shuffledPosition == -1) {
            return;
        }
        // Once the entry is gone, positions above the removed one move down by one to match the
        // shorter queue.
        order.remove(shuffledPosition);
        for (int i = 0; i < order.size(); i++) {
            final int index = order.get(i);
            if (index > queuePosition) {
                order.set(i, index - 1);
            }
        }
        // the item after a removed current one becomes current
        if (shuffledPosition < position) {
            position--;
        }
        // If the removed entry was both current and last, this falls back to the new last entry,
        // or to -1 once the order is empty.
        if (position >= order.size()) {
            position = order.size() - 1;
        }
    }
}

/*
 * Fans each event out to a list of listeners, each tagged with a delivery mode. The entries list
 * is both the shared state and the lock. Adds, removes and queries hold it, while onEvent holds it
 * only to copy the list, so listeners run unlocked and may change the list themselves. Synchronous
 * entries are called in turn on the dispatching thread; the others are posted as Runnables to a
 * main-looper Handler created on first need.
 */
package nz.co.meldavia.android.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * A listener that passes each event on to the listeners added to it, in the order they were
 * added. Synchronous listeners are called on the dispatching thread; the others are posted to the
 * UI thread. Listeners may be added or removed while an event is dispatched: the event goes to
 * the listeners present when it was dispatched.
 */
public class JSACompositeEventListener<E extends JSAEvent> implements JSAOnEventListener<E>, JSAICompositeEventListener<E> {

    /**
     * Pairs a listener with its delivery mode; both are fixed once the entry is added.
     */
    private static final class Entry<E extends JSAEvent> {
        final JSAOnEventListener<E> listener;
        final boolean synchronous;

        Entry(JSAOnEventListener<E> listener, boolean synchronous) {
            this.listener = listener;
            this.synchronous = synchronous;
        }
    }

    private final List<Entry<E>> entries = new ArrayList<>();
    private Handler uiHandler;

    @Override
    public boolean addListener(JSAOnEventListener<E> listener) {
        return addEventListener(listener, true);
    }

    /**
     * Adds a synchronous listener; with {@code replacePreviousListeners} every listener added
     * before is removed first.
     */
    public boolean addListener(JSAOnEventListener<E> listener, boolean replacePreviousListeners) {
        // Clearing and adding under one hold of the lock means a concurrent onEvent copies either
        // the old list or the new one, never the empty list in between.
        synchronized (entries) {
            if (replacePreviousListeners) {
                entries.clear();
            }
            return addEventListener(listener, true);
        }
    }

    @Override
    public boolean addEventListener(JSAOnEventListener<E> listener, boolean synchronous) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        synchronized (entries) {
            // Duplicates are found by identity, so adding the same object twice returns false and
            // keeps its first delivery mode.
            if (indexOf(listener) != -1) {
                return false;
            }
            entries.add(new Entry<>(listener, synchronous));
            return true;
        }
    }

    @Override
    public boolean removeListener(JSAOnEventListener<E> listener) {
        synchronized (entries) {
            int index = indexOf(listener);
            if (index == -1) {
                return false;
            }
            entries.remove(index);
            return true;
        }
    }

    public boolean hasListener(JSAOnEventListener<E> listener) {
        synchronized (entries) {
            return indexOf(listener) != -1;
        }
    }

    public int getListenerCount() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public void removeAllListeners() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * Callers must hold the entries lock; the linear scan compares with ==, not equals.
     */
    private int indexOf(JSAOnEventListener<E> listener) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).listener == listener) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onEvent(final E event) {
        final List<Entry<E>> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }
        for (Iterator<Entry<E>> iterator = snapshot.iterator(); iterator.hasNext(); ) {
            final Entry<E> entry = iterator.next();
            if (entry.synchronous) {
                // An exception thrown here leaves onEvent at once, so later listeners in the
                // snapshot do not receive this event.
                entry.listener.onEvent(event);
            } else {
                // A posted listener still runs after onEvent returns even if it was removed in
                // between, because the Runnable captured the entry.
                getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.listener.onEvent(event);
                    }
                });
            }
        }
    }

    private synchronized Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }
}

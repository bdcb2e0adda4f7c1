package nz.co.meldavia.android.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;

/**
 * Simple cursor wrapper that exposes a subset of a parent cursor based on a specified offset and total
 * count from the offset.
 */
public class JSASubsetCursor extends CursorWrapper {

    /** base offset in the source cursor */
    private int offset;

    /** length of the cursor from the offset */
    private int size;

    /**
     * Neither offset nor size is checked against the parent cursor; the caller must keep offset
     * plus size within its row count.
     */
    public JSASubsetCursor(Cursor cursor, int offset, int size) {
        super(cursor);
        this.offset = offset;
        this.size = size;
    }

    /** {@inheritDoc} */
    @Override
    public int getCount() {
        // Reports the subset length, not the parent's row count.
        return size;
    }

    /** {@inheritDoc} */
    @Override
    public int getPosition() {
        // Before the first row of the subset this gives -1. For example, a parent position of 9
        // with an offset of 10 gives -1.
        return Math.max(-1, super.getPosition() - offset);
    }

    @Override
    public boolean isAfterLast() {
        if (getCount() == 0) {
            return true;
        }

        // Position equal to the count is the one past the last row of the subset.
        if (getPosition() == getCount()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isBeforeFirst() {
        if (getCount() == 0) {
            return true;
        }

        if (getPosition() == -1) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isFirst() {
        if (getPosition() == 0 && getCount() != 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isLast() {
        int cursorCount = getCount();

        if (getPosition() == (cursorCount - 1) && cursorCount != 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean move(int offset) {
        // Moves relative to the subset position, so it passes through the same bounds check.
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(size - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToPosition(int position) {
        // Allows -1 (before first) and size (after last) as markers. The parent is moved there,
        // but only a row inside the subset reports success.
        if (position > size || position < -1) {
            // some implementations will use -1 as a marker to before first position.
            return false;
        }

        // Maps a subset position to a parent position; for example, position 2 with an offset of
        // 10 moves the parent to row 12.
        boolean moved = super.moveToPosition(offset + position);
        return moved && position >= 0 && position < size;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        try {
            // An IllegalStateException from the parent during registration is swallowed.
            super.registerContentObserver(observer);
        } catch (IllegalStateException ex) {
            // ignore.
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        try {
            super.registerDataSetObserver(observer);
        } catch (IllegalStateException ex) {
            // ignore.
        }
    }

    @Override
    @Deprecated
    public boolean requery() {
        // Requery would change the parent's rows out from under the fixed offset and size.
        throw new IllegalStateException(getClass().getSimpleName() + " can never be requested to requery");
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        try {
            super.unregisterContentObserver(observer);
        } catch (IllegalStateException ex) {
            // ignore.
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            super.unregisterDataSetObserver(observer);
        } catch (IllegalStateException ex) {
            // ignore.
        }
    }
}

/*
 * Holds two final values, readable through both first()/second() and getFirst()/getSecond(), with
 * value-based equals, hashCode and toString.
 */
package nz.co.meldavia.android.tuple;

import java.util.Arrays;

/**
 * An immutable pair of values; equal when both values are equal.
 */
public class JSATuple<S, T> {

    private final S first;
    private final T second;

    public JSATuple(S first, T second) {
        this.first = first;
        this.second = second;
    }

    public S first() {
        return first;
    }

    public T second() {
        return second;
    }

    public S getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        JSATuple<?, ?> other = (JSATuple<?, ?>) o;
        // deepEquals compares arrays by content, e.g. two tuples of ("a", new String[]{"x"}) are
        // equal; the exact-class check above keeps subclass instances unequal.
        return Arrays.deepEquals(new Object[]{first, second}, new Object[]{other.first, other.second});
    }

    @Override
    public int hashCode() {
        // deepHashCode hashes arrays by content as well, so equal tuples always get equal hashes.
        return Arrays.deepHashCode(new Object[]{first, second});
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

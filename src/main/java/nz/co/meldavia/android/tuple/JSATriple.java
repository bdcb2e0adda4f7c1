/*
 * Holds three final values with accessors, plus value-based equals, hashCode and toString.
 */
package nz.co.meldavia.android.tuple;

import java.util.Arrays;

/**
 * An immutable triple of values; equal when all three values are equal.
 */
public class JSATriple<S, T, U> {

    private final S first;
    private final T second;
    private final U third;

    public JSATriple(S first, T second, U third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public S first() {
        return first;
    }

    public T second() {
        return second;
    }

    public U third() {
        return third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a plain triple holding
        // the same values.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        JSATriple<?, ?, ?> other = (JSATriple<?, ?, ?>) o;
        // deepEquals compares arrays by content, so triples each holding a separate new int[]{1}
        // are equal; a null value equals only null.
        return Arrays.deepEquals(new Object[]{first, second, third}, new Object[]{other.first, other.second, other.third});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{first, second, third});
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}

/*
 * Wraps a possibly absent value. empty shares one instance, value wraps a non-null value, and
 * ofNullable chooses between the two.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A value that may be absent, for streams that must emit something when there is no value.
 */
public final class Optional<T> {

    /**
     * One shared empty instance serves every type, because it holds no value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable final T value) {
        this.value = value;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The unchecked cast works for any T, because EMPTY holds only null.
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> value(@NonNull final T value) {
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable final T value) {
        // For example, ofNullable(null) returns the shared EMPTY, and ofNullable("a") returns a
        // new wrapper.
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

}

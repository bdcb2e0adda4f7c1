/*
 * Lets several modules offer competing bindings of one type into a set, with getPrioritised
 * choosing the winner by comparing the stored priority ints.
 */
package nz.co.braranex.android.util;

import android.support.annotation.Nullable;

import java.util.Set;

/**
 * An object offered to the graph with a priority: modules each contribute one into a set, and the
 * one with the highest priority is used.
 *
 * @param <T> the type of the object
 */
public final class JDHPrioritisedObject<T> {
    private final int priority;
    private final T object;

    public JDHPrioritisedObject(int priority, T object) {
        this.priority = priority;
        this.object = object;
    }

    /**
     * Returns the object of the highest priority in the set; of equal priorities, the first one the
     * set iterates. An empty set gives null.
     *
     * @param prioritisedObjects the contributed objects
     * @return the object to use
     */
    @Nullable
    public static <T> T getPrioritised(Set<JDHPrioritisedObject<T>> prioritisedObjects) {
        JDHPrioritisedObject<T> result = null;
        for (JDHPrioritisedObject<T> prioritisedObject : prioritisedObjects) {
            // The strict comparison keeps the earlier of equal priorities: for priorities 1, 5, 5
            // in iteration order, the first 5 wins.
            if (result == null || prioritisedObject.priority > result.priority) {
                result = prioritisedObject;
            }
        }
        // A winning entry whose object is null also gives null.
        return result == null ? null : result.object;
    }
}

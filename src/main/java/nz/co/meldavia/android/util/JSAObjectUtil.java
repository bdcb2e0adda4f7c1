/*
 * Compares objects with arrays compared by content, and finds fields, methods and constructors by
 * reflection, climbing the superclass chain for fields and methods.
 */
package nz.co.meldavia.android.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Null-safe equality and reflection helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAObjectUtil {

    /**
     * True when both are null, or both are equal. Arrays (also of primitives, and nested) are
     * compared by their contents.
     */
    public static boolean areEqual(Object a, Object b) {
        // Wrapping each value in a one-element array lets deepEquals handle nulls, primitive
        // arrays and nested arrays in one call: two int arrays {1, 2} compare equal, where equals
        // would not.
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }

    /** Same as {@link #areEqual(Object, Object)}. */
    public static boolean isEqual(Object a, Object b) {
        return areEqual(a, b);
    }

    /** Same as {@link #areEqual(Object, Object)}. */
    public static boolean equals(Object a, Object b) {
        return areEqual(a, b);
    }

    /**
     * Returns the field declared by the class or one of its superclasses, made accessible when
     * {@code accessible} is set.
     */
    public static Field getField(Class<?> cls, String name, boolean accessible) throws NoSuchFieldException {
        // getDeclaredField sees private fields but only in one class, so the loop climbs
        // superclasses; interfaces are not searched, and the nearest declaring class wins.
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                if (accessible) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // The message names the class the search started from, not where it ended.
        throw new NoSuchFieldException(cls.getName() + "#" + name);
    }

    /**
     * Returns the accessible method declared by the class or one of its superclasses with the name
     * and parameter types.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                // Unlike getField, the method is always made accessible, so private methods can be
                // invoked.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "#" + name + Arrays.toString(parameterTypes));
    }

    /** Returns the constructor declared by the class with the parameter types, or null if none. */
    public static <T> Constructor<T> findDeclaredConstructor(Class<T> cls, Class<?>... parameterTypes) {
        try {
            // Only this class's own constructors are searched, private ones included, and a
            // missing one gives null instead of an exception.
            return cls.getDeclaredConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}

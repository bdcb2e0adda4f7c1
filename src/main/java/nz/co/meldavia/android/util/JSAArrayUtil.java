package nz.co.meldavia.android.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"WeakerAccess", "unchecked", "unused", "SameParameterValue", "SameReturnValue"})
public abstract class JSAArrayUtil {

    // region Idiom Conversions for modern Java

    /**
     * Returns the index of the item that matches the find function, or -1 if nothing matches.
     *
     * @param items    The items to search.
     * @param finder   The function used to find the item.
     * @param <T>      The class type.
     * @return Index of the first item found, or -1 if nothing found.
     */
    public static <T> int indexOfMatch(@NonNull final Collection<? extends T> items, @NonNull IndexOfFunction<T> finder) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (finder == null) {
            throw new IllegalArgumentException("index function cannot be null");
        }

        final List<? extends T> itemsList;
        // A List is indexed directly. Any other collection is first copied into an ArrayList, so
        // the returned index follows that collection's iteration order.
        if (items instanceof List) {
            //noinspection unchecked
            itemsList = (List<T>) items;
        } else {
            itemsList = new ArrayList<T>(items);
        }

        for (int index = 0; index < itemsList.size(); index++) {
            if (finder.matches(itemsList.get(index))) {
                return index;
            }
        }
        return -1;
    }


    /**
     * Finds an item in the collection that matches the find function, or null if none found.
     *
     * @param items    the items to search.
     * @param finder   the function used to find the item.
     * @param <T>      the class type.
     * @return First item found, or null if nothing found.
     */
    @Nullable
    public static <T> T findInCollection(@NonNull Collection<? extends T> items, @NonNull FindFunction<T> finder) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (finder == null) {
            throw new IllegalArgumentException("find cannot be null");
        }

        for (T item : items) {
            if (finder.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds an item in the array that matches the find function, or null if none found.
     *
     * @param items    the items to search.
     * @param finder   the function used to find the item.
     * @param <T>      the class type.
     * @return First item found, or null if nothing found.
     */
    @Nullable
    public static <T> T findInArray(@NonNull T[] items, @NonNull FindFunction<T> finder) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (finder == null) {
            throw new IllegalArgumentException("find cannot be null");
        }

        for (T item : items) {
            if (finder.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Joins a collection of objects together as a string.
     *
     * @param items     The objects to join.
     * @param separator The string used to separate the objects.
     * @return the joined string.
     */
    public static String joinCollection(@NonNull Collection<?> items, @NonNull String separator) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }

        final StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        for (Object i : items) {
            stringBuilder.append(i);
            // Puts the separator only between items, never after the last one. Example: [1, 2, 3]
            // with ", " gives "1, 2, 3". An empty collection gives "" and a null element is
            // appended as "null".
            if (index != items.size() - 1) {
                stringBuilder.append(separator);
            }
            index++;
        }
        return stringBuilder.toString();
    }

    /**
     * Joins an array of objects together as a string.
     *
     * @param items     The objects to join.
     * @param separator The string used to separate the objects.
     * @return the joined string.
     */
    public static String joinArray(@NonNull Object[] items, @NonNull String separator) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }

        final StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < items.length; index++) {
            stringBuilder.append(items[index]);
            // No trailing separator is added; a single item produces no separator at all.
            if (index != items.length - 1) {
                stringBuilder.append(separator);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Joins an array of objects together as a string.
     *
     * @param items     The objects to join.
     * @param separator The string used to separate the objects.
     * @param mapFunc   The function used to map objects to a string.
     * @param <T>       The class type.
     * @return the joined string.
     */
    @NonNull
    public static <T> String joinMapped(@NonNull T[] items, @NonNull String separator, @NonNull MapFunction<T, String> mapFunc) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }

        final StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < items.length; index++) {
            stringBuilder.append(mapFunc.apply(items[index]));
            if (index != items.length - 1) {
                stringBuilder.append(separator);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Generates an array of values based on array indexes.
     *
     * @param count    The number of elements to generate.
     * @param genFunc  The function used to generate the element values.
     * @param <T>      The class type.
     * @return The generated ArrayList.
     */
    @NonNull
    public static <T> ArrayList<T> generate(int count, @NonNull GenerationFunction<T> genFunc) {
        if (count < 0) {
            throw new NegativeArraySizeException(Integer.toString(count));
        }
        if (genFunc == null) {
            throw new IllegalArgumentException("generation cannot be null");
        }

        // Pre-sizes the list to count. The negative check above runs first because ArrayList would
        // otherwise throw IllegalArgumentException rather than NegativeArraySizeException.
        final ArrayList<T> items = new ArrayList<T>(count);
        for (int index = 0; index < count; index++) {
            items.add(genFunc.generate(index));
        }
        return items;
    }

    // endregion

    // region Idiom Conversions from modern Java

    /**
     * Copies a collection into a new array list. If a lock is given, the copy is made while
     * synchronized on it.
     *
     * @param base The collection to copy.
     * @param lock The object to synchronize on, or null to copy without synchronizing.
     * @return The copied list.
     */
    @Deprecated
    @NonNull
    public static <T> ArrayList<T> copySynchronized(@NonNull Collection<T> base, @Nullable Object lock) {
        if (base == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        // Without a lock the copy is not synchronized, so concurrent writers to base can make the
        // ArrayList copy throw or see partial state.
        if (lock == null) {
            return new ArrayList<T>(base);
        }

        else synchronized (lock) {
            return new ArrayList<T>(base);
        }
    }

    // endregion

    // region Idiom Conversions for Iterables

    /**
     * Returns a new array list with just the items that match the filter method.
     *
     * @param items        The collection to filter.
     * @param filterFunc   The function used to filter the collection.
     * @param <T>          The class type.
     * @return The newly filtered collection.
     */
    @NonNull
    public static <T> ArrayList<T> filterCollection(@NonNull Collection<? extends T> items, @NonNull FilterFunction<T> filterFunc) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filterFunc == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }

        final ArrayList<T> okItems = new ArrayList<T>();
        for (T item : items) {
            if (filterFunc.test(item)) {
                okItems.add(item);
            }
        }
        return okItems;
    }

    /**
     * Converts a collection to a collection of a different type by running the map function on
     * each element. Null results are skipped.
     *
     * @param source    The list to convert.
     * @param mapFunc   The function used to map an item from the old list to the new list.
     * @param <S>       The source class type.
     * @param <T>       The target or result class type.
     * @return The new list.
     */
    @NonNull
    public static <S,T> ArrayList<T> mapCollection(@NonNull Collection<? extends S> source, @NonNull MapFunction<S,T> mapFunc) {
        if (source == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }

        final ArrayList<T> mappedItems = new ArrayList<T>();
        for (S item : source) {
            // Unlike mapCollectionToList, null results are dropped, so the output can be shorter
            // than the source and indexes need not line up.
            T mapped = mapFunc.apply(item);
            if (mapped != null) {
                mappedItems.add(mapped);
            }
        }
        return mappedItems;
    }

    /**
     * Flattens any collection.
     *
     * @param source  The collection to convert.
     * @return The flattened collection.
     */
    @NonNull
    public static <T> ArrayList<T> flatten(@NonNull Collection<?> source) {
        if (source == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        final ArrayList<T> items = new ArrayList<T>();
        for (Object item : source) {
            // Recurses into nested collections at any depth. Arrays and maps are not Collections
            // and are added as single items. A collection that contains itself recurses until
            // StackOverflowError.
            if (item instanceof Collection) {
                items.addAll(flatten((Collection<?>) item));
            } else {
                // This cast is unchecked and erased, so a wrong element type only fails later at
                // the caller's use site.
                items.add((T) item);
            }
        }

        return items;
    }

    /**
     * Flattens any collection containing non-mixed objects (ie, Strings, Integers etc) into a new
     * list.
     *
     * @param source  The collection to convert.
     * @return The flattened collection.
     */
    @NonNull
    public static <T> ArrayList<T> flattenAs(@NonNull Collection<?> source, @NonNull Class<T> cls) {
        // cls is only used for type inference and is never checked against the elements.
        return flatten(source);
    }


    /**
     * Removes null from a Collection of Numbers, then sums them all.
     *
     * @param numbers  The numbers to sum together.
     * @param <T>      The class type.
     * @return The sum.
     */
    @NonNull
    public static <T extends Number> Number sum(Collection<? extends T> numbers) {
        if (numbers == null) {
            throw new IllegalArgumentException("numbers cannot be null");
        }

        double theSum = 0;
        // Nulls are removed first so that doubleValue is never called on null.
        Collection<Number> notNull = filterCollection(numbers, new JSAFilterUtil.NonNullFilterFunction<Number>());

        // An empty or all-null input returns the Integer 0; otherwise the result is a Double.
        if (notNull.size() == 0) {
            return 0;
        }

        for (Number t : notNull) {
            // Summing as doubles loses precision for longs above 2^53.
            theSum += t.doubleValue();
        }
        return theSum;
    }

    /**
     * Convert the contents of a collection to whatever type is required by converting using the map
     * function.
     *
     * @param source    The collection items to convert.
     * @param mapFunc   The function used to map old items to the new.
     * @param <S>       The source type.
     * @param <T>       The result type.
     * @return The mapped objects in a new array list.
     */
    @NonNull
    public static <S,T> ArrayList<T> mapCollectionToList(@NonNull Collection<? extends S> source, @NonNull MapFunction<S,T> mapFunc) {
        if (source == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }

        final ArrayList<T> mappedItems = new ArrayList<T>();
        for (S item : source) {
            // Keeps null results, so the output always has the same size and order as the source.
            mappedItems.add(mapFunc.apply(item));
        }
        return mappedItems;
    }

    public static <T> void removeRejected(@NonNull final Collection<? extends T> items, @NonNull FilterFunction<T> filterFunc) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filterFunc == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }

        // Uses the iterator's remove so the collection can be changed during iteration without
        // ConcurrentModificationException. Items the filter rejects are removed; kept items stay.
        for (Iterator<? extends T> iterator = items.iterator(); iterator.hasNext(); ) {
            T i = iterator.next();
            if (!filterFunc.test(i)) {
                iterator.remove();
            }
        }
    }

    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        //noinspection SimplifiableIfStatement
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        return false;
    }

    // endregion

    // region Idiom Conversions for Java arrays

    /**
     * Finds the index of a value in an array, or -1 if not found.
     *
     * @param item  the value to search for.
     * @param items the array to search in.
     * @return The index of the value, or -1 if not found.
     */
    public static int indexOfLong(long item, @NonNull long[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        for (int index = 0; index < items.length; index++) {
            if (items[index] == item) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Finds the index of an item in an array, or -1 if not found.
     *
     * @param item  The item to search for.
     * @param items The list to search in.
     * @param <T>   The class type.
     * @return The index of the item, or -1 if not found.
     */
    public static <T> int indexOf(@Nullable T item, @NonNull T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        for (int index = 0; index < items.length; index++) {
            // The identity check finds a null item; the equals check below covers equal
            // non-identical values. Example: searching for null in [a, null] returns 1.
            if (items[index] == item) {
                return index;
            }
            if (items[index] != null && items[index].equals(item)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Converts a collection of Integers into an int array.
     *
     * @param list  The list of Integers to convert.
     * @return The int array.
     */
    @NonNull
    public static int[] toIntArray(@NonNull Collection<Integer> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        final int[] listInts = new int[list.size()];
        int index = 0;
        // Auto-unboxing throws NullPointerException on a null element; null Integers are never
        // skipped.
        for (int i : list) {
            listInts[index] = i;
            index++;
        }
        return listInts;
    }

    /**
     * Converts an int[] into a Integer[].
     *
     * @param list  The list of ints to convert.
     * @return The Integer[].
     */
    @NonNull
    public static Integer[] toIntegerArray(@NonNull int[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        final Integer[] listInts = new Integer[list.length];
        for (int index = 0; index < list.length; index++) {
            listInts[index] = list[index];
        }
        return listInts;
    }

    /**
     * Converts a long[] into a Long[].
     *
     * @param list  The list of longs to convert.
     * @return The Long[].
     */
    @NonNull
    public static Long[] toLongArray(@NonNull long[] list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        final Long[] listInts = new Long[list.length];
        for (int index = 0; index < list.length; index++) {
            listInts[index] = list[index];
        }
        return listInts;
    }

    /**
     * Converts a collection into an array of any other class, via a map function.
     *
     * @param list      The list to convert.
     * @param mapFunc   The function used to convert each element.
     * @param returnCls The class the return array will hold.
     * @param <S>       The source class type.
     * @param <T>       The result class type.
     * @return The array of converted elements.
     */
    @NonNull
    public static <S,T> T[] toMappedArray(@NonNull Collection<? extends S> list, @NonNull MapFunction<S,T> mapFunc, @NonNull Class<T> returnCls) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        if (returnCls == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        //assumption: casting an Object[] array will not work, but this should
        final T[] newList = (T[]) Array.newInstance(returnCls, list.size());

        int index = 0;
        // The index is tracked by hand because a Collection has no positional access; the array
        // was sized from list.size(), so the collection must not change size during the call.
        for (S item : list) {
            newList[index] = mapFunc.apply(item);
            index++;
        }
        return newList;
    }

    /**
     * Converts a collection into an array of the given class.
     *
     * @param list      The list to convert.
     * @param returnCls The class the return array will hold.
     * @param <T>       The class type.
     * @return The array of converted elements.
     */
    @NonNull
    public static <T> T[] toTypedArray(@NonNull Collection<? extends T> list, @NonNull Class<T> returnCls) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (returnCls == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        // Passing a zero-length typed array lets toArray allocate a correctly sized array of
        // returnCls, rather than an Object[] that could not be cast to T[].
        return list.toArray((T[]) Array.newInstance(returnCls, 0));
    }

    /**
     * Copies the items of an array into a new array list.
     *
     * @param items The array to copy.
     * @param <T>   The class type.
     * @return The new array list.
     */
    @NonNull
    public static <T> ArrayList<T> toList(@NonNull T[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        final ArrayList<T> list = new ArrayList<T>();
        // The list is a copy, unlike Arrays.asList, so it can grow and changes to it never reach
        // the array.
        Collections.addAll(list, items);
        return list;
    }

    /**
     * Returns an array list with just the items that match the filter method.
     *
     * @param items       The collection to filter.
     * @param filterFunc  The function used to filter the collection.
     * @param <T>         The class type.
     * @return The newly filtered collection.
     */
    @NonNull
    public static <T> ArrayList<T> filterArray(@NonNull T[] items, @NonNull FilterFunction<T> filterFunc) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (filterFunc == null) {
            throw new IllegalArgumentException("filter cannot be null");
        }

        final ArrayList<T> okItems = new ArrayList<T>();
        for (T item : items) {
            if (filterFunc.test(item)) {
                okItems.add(item);
            }
        }
        return okItems;
    }

    /**
     * Maps an array to a new array of a different class type via the map function. Because Java
     * uses type erasure on generics at run time, we need to provide the class to build the return
     * array with.
     *
     * @param list      The items to convert.
     * @param mapFunc   The function used to convert the items.
     * @param returnCls The class type of the items in the new list.
     * @param <S>       The source class type.
     * @param <T>       The result class type.
     * @return The converted array of items.
     */
    @NonNull
    public static <S, T> T[] mapArrayToArray(@NonNull S[] list, @NonNull MapFunction<S, T> mapFunc, @NonNull Class<T> returnCls) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }
        if (returnCls == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        //assumption: casting an Object[] array will not work, but this should
        @SuppressWarnings("unchecked")
        final T[] newList = (T[]) Array.newInstance(returnCls, list.length);

        for (int index = 0; index < list.length; index++) {
            // Null results are stored as is, so the output array always matches the input length.
            newList[index] = mapFunc.apply(list[index]);
        }
        return newList;
    }

    /**
     * Maps an array to an array list of a different class type via the map function. Null
     * results are skipped.
     *
     * @param list      The items to convert.
     * @param mapFunc   The function used to convert the items.
     * @param <S>       The source class type.
     * @param <T>       The result class type.
     * @return The converted array list of items.
     */
    @NonNull
    public static <S, T> ArrayList<T> mapArray(@NonNull S[] list, @NonNull MapFunction<S, T> mapFunc) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }

        final ArrayList<T> newList = new ArrayList<T>();

        for (S item : list) {
            // Null results are dropped, so output positions can differ from input indexes.
            T mapped = mapFunc.apply(item);
            if (mapped != null) {
                newList.add(mapped);
            }
        }
        return newList;
    }

    /**
     * Maps an array to an array list of a different class type via the map function.
     *
     * @param list      The items to convert.
     * @param mapFunc   The function used to convert the items.
     * @param <S>       The source class type.
     * @param <T>       The result class type.
     * @return The converted array list of items.
     */
    @NonNull
    public static <S, T> ArrayList<T> mapArrayToList(@NonNull S[] list, @NonNull MapFunction<S, T> mapFunc) {
        if (list == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }

        final ArrayList<T> newList = new ArrayList<T>();

        for (S item : list) {
            newList.add(mapFunc.apply(item));
        }
        return newList;
    }

    /**
     * Maps an array to a new array via the map func but passes in the index of the original item.
     *
     * @param items    The items to convert.
     * @param mapFunc  The function used to convert the items.
     * @param <S>      The source class type.
     * @param <T>      The result class type.
     * @return The newly converted array list of items.
     */
    @NonNull
    public static <S, T> ArrayList<T> mapIndexedArray(@NonNull S[] items, @NonNull MapIndexedFunction<S, T> mapFunc) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }

        final ArrayList<T> mappedItems = new ArrayList<T>();
        for (int index = 0; index < items.length; index++) {
            // The index passed to the function is the source position; null results are kept, so
            // positions line up.
            mappedItems.add(mapFunc.apply(items[index], index));
        }
        return mappedItems;
    }

    /**
     * Copies a new list from the start of the old list up to the length specified. If longer
     * than the original list, then null will be used to fill any missing elements.
     *
     * @param original  The array to copy.
     * @param newLength The new length of the copy.
     * @return The copy.
     */
    @NonNull
    public static <T> T[] copyArray(@NonNull T[] original, int newLength) {
        // Throws NullPointerException here, where the other methods throw
        // IllegalArgumentException.
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        //noinspection unchecked
        T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
        // Math.min lets the same call both shrink and grow. Example: length 3 to 5 copies 3 items
        // and leaves 2 nulls; length 3 to 2 copies 2 items.
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Copies an array from the original list. If longer than the original list, then zero will be
     * used to fill missing elements.
     *
     * @param original  The array to copy.
     * @param newLength The new length of the copy.
     * @return The copy of the array.
     */
    @NonNull
    public static long[] copyLongArray(@NonNull long[] original, int newLength) {
        if (original == null) {
            throw new NullPointerException("original cannot be null");
        }
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        final long[] copy = new long[newLength];
        // Slots past the original length stay 0, the default for long.
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Copies the contents of source into a new array of class T. The target array is created and
     * initialised with the size of the source.
     *
     * @param source   The source array.
     * @param cls      The class to use to create the new array of T.
     * @param <T>      The class type for the returned array.
     * @return The new array of class type T.
     */
    @NonNull
    public static <T> T[] copyArrayAs(@NonNull T[] source, @NonNull Class<T> cls) {
        if (source == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        if (cls == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        T[] copy = (T[]) Array.newInstance(cls, source.length);
        // System.arraycopy throws ArrayStoreException if an element is not an instance of cls.
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    /**
     * Copies the contents of a section of source into a new array. The range of the copy is
     * indicated by the start and end indexes, the same as subString.
     *
     * @param source The source array.
     * @param start  The start index of the range to copy from.
     * @param end    The end index of the range to copy from (exclusive)
     * @param cls    The class of the return array.
     * @param <T>    The class type of the return array.
     * @return The new copy array.
     */
    public static <T> T[] copyRange(@NonNull T[] source, int start, int end, @NonNull Class<T> cls) {
        if (source == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        // Uses half-open bounds [start, end) like String.substring. start == end is allowed and
        // yields an empty array. Example: length 5, start 1, end 4 copies indexes 1 to 3 into a
        // length-3 array.
        if (start < 0 || start > source.length || start > end || end > source.length) {
            throw new IllegalArgumentException("invalid selection, start: " + start + ", end: " + end + ", length: " + source.length);
        }

        // cls is not null-checked here; Array.newInstance throws NullPointerException when it is
        // null.
        T[] selected = (T[]) Array.newInstance(cls, end-start);
        System.arraycopy(source, start, selected, 0, end-start);
        return selected;
    }

    @NonNull
    public static <T> T[] concatArrays(@NonNull T[] sourceA, @NonNull T[] sourceB, @NonNull Class<T> cls) {
        if (sourceA == null) {
            throw new IllegalArgumentException("a cannot be null");
        }
        if (sourceB == null) {
            throw new IllegalArgumentException("b cannot be null");
        }
        if (cls == null) {
            throw new IllegalArgumentException("class cannot be null");
        }

        // The combined length is an int sum; two very large arrays could overflow it into a
        // negative size, which Array.newInstance rejects.
        T[] merged = (T[]) Array.newInstance(cls, sourceA.length + sourceB.length);
        System.arraycopy(sourceA, 0, merged, 0, sourceA.length);
        System.arraycopy(sourceB, 0, merged, sourceA.length, sourceB.length);
        return merged;
    }

    /**
     * Converts a list of Longs into a long array.
     *
     * @param items The list of Longs to convert.
     * @return The long primative array.
     */
    @NonNull
    public static long[] toLongPrimitiveArray(@NonNull Collection<Long> items) {
        if (items == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        final long[] listLongs = new long[items.size()];
        int index = 0;
        // A null Long throws NullPointerException when unboxed.
        for (long i : items) {
            listLongs[index] = i;
            index++;
        }
        return listLongs;
    }

    @NonNull
    public static boolean[] toBooleanArray(@NonNull Collection<Boolean> items) {
        if (items == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        final boolean[] convertedValues = new boolean[items.size()];
        int index = 0;
        // A null Boolean throws NullPointerException when unboxed.
        for (boolean i : items) {
            convertedValues[index] = i;
            index++;
        }
        return convertedValues;
    }

    @NonNull
    public static <S> boolean[] toMappedBooleanArray(@NonNull Collection<? extends S> items, @NonNull MapFunction<S, Boolean> mapFunc) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (mapFunc == null) {
            throw new IllegalArgumentException("map cannot be null");
        }

        final boolean[] convertedValues = new boolean[items.size()];
        int index = 0;
        for (S i : items) {

            // The map function is annotated @Nullable, but a null result throws
            // NullPointerException on unboxing here.
            convertedValues[index] = mapFunc.apply(i);
            index++;
        }
        return convertedValues;
    }

    /**
     * Truncates a list to a specified number of items.
     *
     * @param items   The list to truncate.
     * @param howMany How many elements to get from the list.
     * @return The truncated list.
     */
    @NonNull
    public static <T> List<T> take(@NonNull List<T> items, int howMany) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        // When howMany covers the whole list, a fresh copy is returned instead of a view.
        if (howMany >= items.size()) {
            return new ArrayList<T>(items);
        }
        // subList returns a view backed by the argument, so later changes to either list show in
        // the other. Only the branch above returns an independent copy. A negative howMany makes
        // subList throw IndexOutOfBoundsException.
        return items.subList(0, howMany);
    }

    /**
     * Fills a portion of a list with copies of the value.
     *
     * @param items The list to fill.
     * @param value The value to fill the list with.
     * @param start The start index.
     * @param count The number of elements to add starting at start.
     * @param <T>   The class type of the list elements.
     * @return The list.
     */
    @NonNull
    public static <T> List<T> fill(@NonNull List<T> items, @Nullable T value, int start, int count) {
        if (items == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        if (start < 0) {
            throw new IllegalArgumentException("invalid start index: " + start);
        }
        // Zero is rejected as well as negatives, so an empty fill is never a valid call.
        if (count <= 0) {
            throw new IllegalArgumentException("invalid count:" + count);
        }

        for (int index = 0; index < count; index++) {
            // Inserts rather than overwrites, so existing elements from start onward shift right
            // by count and the list grows. Example: [a, b] with start 1, count 2 gives [a, v, v,
            // b]. A start beyond size() makes add throw IndexOutOfBoundsException.
            items.add(start + index, value);
        }
        return items;
    }

    // Modifies the collection in place through its iterator, so the collection must support
    // Iterator.remove; for unmodifiable collections that removal throws
    // UnsupportedOperationException.
    public static void removeDuplicates(@NonNull Collection<?> items, boolean keepFirstOccurrence) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }
        if (keepFirstOccurrence) {
            keepFirstOccurrences(items);
        } else {
            keepLastOccurrences(items);
        }
    }

    // Same as removeDuplicates with keepFirstOccurrence set to true.
    public static void removeDuplicatesInPlace(@NonNull Collection<?> items) {
        removeDuplicates(items, true);
    }

    // endregion

    // region Handy Shortcuts

    /**
     * Check if the array contains a specific value.
     *
     * @param items The array to check in.
     * @param item  The value to check for.
     * @param <T>   The array class type.
     * @return True if the array contains the value, otherwise false.
     */
    public static <T> boolean containsItem(@NonNull T[] items, @Nullable T item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        // The null check on items is repeated here only so the error message is raised before
        // indexOf is called.
        return (indexOf(item, items) != -1);
    }

    /**
     * Check if the array contains a specific value.
     *
     * @param items The array to check in.
     * @param item  The value to check for.
     * @return True if the array contains the value, otherwise false.
     */
    public static boolean containsInt(@NonNull int[] items, int item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        for (int i : items) {
            if (i == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the array contains a specific value.
     *
     * @param items The array to check in.
     * @param item  The value to check for.
     * @return True if the array contains the value, otherwise false.
     */
    public static boolean containsLong(@NonNull long[] items, long item) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        for (long i : items) {
            if (i == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverses the order of an int[]
     *
     * @param items The array to reverse.
     */
    public static void reverseInts(@NonNull int[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }

        final int len = items.length;
        // Swaps mirrored pairs up to the middle; an odd length leaves the centre item in place.
        // Example: [1,2,3] gives [3,2,1].
        for (int index = 0; index < len/2; index++) {
            final int temp = items[index];
            items[index] = items[len-1-index];
            items[len-1-index] = temp;
        }
    }

    // endregion

    /**
     * The items that are not among the removed ones, in order; duplicates of a kept item stay.
     */
    @NonNull
    public static <T> ArrayList<T> subtract(@NonNull Collection<? extends T> items, @NonNull Collection<?> removed) {
        final ArrayList<T> result = new ArrayList<T>(items.size());
        for (T item : items) {
            if (!removed.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    // region interfaces

    /**
     * An index-of function written as a match test: {@link #indexOfMatch} finds the first item that
     * isMatch accepts.
     */
    public static abstract class MatchCompare<T> implements IndexOfFunction<T> {
        public abstract boolean isMatch(T object);

        @Override
        public boolean matches(@Nullable T arg) {
            return isMatch(arg);
        }
    }

    public interface FindFunction<T> {
        boolean matches(@Nullable T arg);
    }

    public interface IndexOfFunction<T> {
        boolean matches(@Nullable T arg);
    }

    public interface MapFunction<S,T> {
        @Nullable
        T apply(@Nullable S arg);
    }

    public interface MapIndexedFunction<S,T> {
        @Nullable
        T apply(@Nullable S arg, int index);
    }

    public interface FilterFunction<T> {
        boolean test(@Nullable T arg);
    }

    public interface GenerationFunction<T> {
        @Nullable
        T generate(int index);
    }

    // endregion

    // region private methods

    /**
     * Remove all but the first occurrence of an item. Uses a temporary set to track items. See
     * keepLastOccurrences to keep the last occurrence instead.
     *
     * @param items the list to de-dupe.
     */
    private static void keepFirstOccurrences(@NonNull Collection<?> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }

        // Iteration order is never read, only membership; any Set with equals/hashCode semantics
        // gives the same result.
        final Set<Object> seen = new LinkedHashSet<>();
        for (Iterator<?> iterator = items.iterator(); iterator.hasNext();) {
            Object item = iterator.next();
            // Keeps the first occurrence because an item is only removed once it has already been
            // added to the set. Equality follows equals/hashCode, and a single null is kept just
            // like any other value.
            if (seen.contains(item)) {
                iterator.remove();
            }
            // Adding an item that is already present leaves the set unchanged, so this runs for
            // removed and kept items alike.
            seen.add(item);
        }
    }

    /**
     * Remove all but the last occurrence of an item. Uses a temporary HashMap to track
     * occurrences. See keepFirstOccurrences to keep the first occurrence instead.
     *
     * @param items the list to de-dupe.
     */
    private static void keepLastOccurrences(@NonNull Collection<?> items) {
        if (items == null) {
            throw new IllegalArgumentException("collection cannot be null");
        }

        // Counts every occurrence first so the second pass can tell whether a later copy still
        // follows. Example: [a, b, a, a] gives a=3, b=1; the pass removes the first two a's
        // (counts 3 and 2) and keeps the last one, leaving [b, a].
        final Map<Object, Integer> seen = new HashMap<>();
        for (Object item : items) {
            final int found = seen.containsKey(item) ? seen.get(item) + 1 : 1;
            seen.put(item, found);
        }
        for (Iterator<?> iterator = items.iterator(); iterator.hasNext();) {
            final Object item = iterator.next();
            // Safe to unbox because the first pass put every item in the collection into the map,
            // null included, since HashMap accepts a null key.
            final int found = seen.get(item);
            if (found > 1) {
                iterator.remove();
            }
            // Decrement after each visit, removed or not, so that exactly the final occurrence of
            // each item sees a count of 1.
            seen.put(item, found - 1);
        }
    }

    /**
     * Converts a long array into an ArrayList of Longs.
     *
     * @param items  The long array to convert.
     * @return The ArrayList of Longs.
     */
    @NonNull
    public static ArrayList<Long> toLongList(@NonNull long[] items) {
        if (items == null) {
            throw new IllegalArgumentException("list cannot be null");
        }

        // Pre-sized to the array length so adding elements never causes the list to grow and
        // reallocate.
        final ArrayList<Long> list = new ArrayList<>(items.length);
        for (long i : items) {
            list.add(i);
        }
        return list;
    }

    // endregion
}

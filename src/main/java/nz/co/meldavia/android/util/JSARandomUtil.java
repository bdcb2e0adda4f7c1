/*
 * Produces random integers in a range and random strings of lower case letters and digits, sharing
 * one generator that is locked during each use.
 */
package nz.co.meldavia.android.util;

import java.util.Random;

/**
 * Random values.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSARandomUtil {

    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    /** A whole number from {@code from} (included) to {@code to} (excluded). */
    public static int randomInt(int from, int to) {
        synchronized (random) {
            // nextInt gives 0 up to the bound minus 1, so randomInt(1, 7) gives 1 to 6; to must
            // exceed from, or nextInt throws IllegalArgumentException.
            return from + random.nextInt(to - from);
        }
    }

    /** {@code length} random lower case letters and digits. */
    public static String randomString(int length) {
        synchronized (random) {
            return randomString(length, random);
        }
    }

    /** {@code length} lower case letters and digits drawn from the generator. */
    public static String randomString(int length, Random generator) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly from the 36 available; a length of 0 gives an
            // empty string.
            builder.append(CHARACTERS.charAt(generator.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}

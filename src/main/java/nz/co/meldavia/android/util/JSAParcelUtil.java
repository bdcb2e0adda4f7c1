/*
 * Writes and reads a nullable CharSequence array as a length followed by the items, so the two
 * methods must be used as a pair at the same parcel position.
 */
package nz.co.meldavia.android.util;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * Parcel helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAParcelUtil {

    /** Writes the text array (null allowed), read back by {@link #readCharSequenceArray(Parcel)}. */
    public static void writeCharSequenceArray(Parcel dest, CharSequence[] items, int flags) {
        if (items == null) {
            // -1 marks a null array, which reading turns back into null; an empty array writes 0
            // and reads back empty.
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(items.length);
        for (CharSequence item : items) {
            TextUtils.writeToParcel(item, dest, flags);
        }
    }

    /** Reads a text array written by {@link #writeCharSequenceArray(Parcel, CharSequence[], int)}. */
    public static CharSequence[] readCharSequenceArray(Parcel in) {
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        CharSequence[] items = new CharSequence[length];
        for (int i = 0; i < length; i++) {
            // Items come back in the order they were written.
            items[i] = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        }
        return items;
    }
}

package nz.co.meldavia.android.util;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * Writes and reads values that Parcel has no method for.
 */
public final class JSAParcelUtil {

	private JSAParcelUtil() {}

	/**
	 * Writes a CharSequence array (null allowed), keeping any spans; read it back with
	 * {@link #e(Parcel)}.
	 */
	public static void a(Parcel dest, CharSequence[] values, int flags) {
		if (values == null) {
			dest.writeInt(-1);
			return;
		}

		dest.writeInt(values.length);

		for (CharSequence value : values) {
			TextUtils.writeToParcel(value, dest, flags);
		}
	}

	/**
	 * Reads a CharSequence array written by {@link #a(Parcel, CharSequence[], int)}.
	 */
	public static CharSequence[] e(Parcel in) {
		int length = in.readInt();

		if (length < 0) {
			return null;
		}

		CharSequence[] values = new CharSequence[length];

		for (int i = 0; i < length; i++) {
			values[i] = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		}

		return values;
	}

}

/*
 * Gathers small helpers the app shares: naming the preference files from the package name,
 * recording when the user was last active, checking e-mail addresses, and reading streams to text.
 * initialise sets the preferences that the activity time is written to. Until it has been called,
 * updateActivity falls back to the activity's own private preferences file.
 */
package uk.co.braratra.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Small helpers the app shares: preference file names, stream reading, e-mail checks and the
 * folders the app keeps files in.
 */
public final class SDIHelper {

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	private static final String LAST_ACTIVITY_KEY = "last_activity_timestamp";

	private static SharedPreferences sAppPreferences;

	private SDIHelper() {
	}

	/** Name of the private preferences file: the package name with "_private". */
	public static String getPrivatePreferencesName(Context context) {
		// For example, a package p.q gives "p.q_private".
		return context.getPackageName() + "_private";
	}

	/** Name of the default preferences file. */
	public static String getPreferencesName(Context context) {
		return context.getPackageName() + "_preferences";
	}

	/** Name of the app's folder on external storage. */
	public static String getExternalFolderName(Context context) {
		return context.getPackageName();
	}

	/** The folder for short-lived files: the app's cache folder. */
	public static File getCacheFolder(Context context) {
		return context.getCacheDir();
	}

	/** Keeps the preferences the activity timestamps are written to. */
	public static void initialise(Context context, SharedPreferences appPreferences) {
		// A null preferences argument means the private preferences file, opened in private mode.
		sAppPreferences = appPreferences != null ? appPreferences : context.getSharedPreferences(getPrivatePreferencesName(context), Context.MODE_PRIVATE);
	}

	/** Records that the user was active now. */
	public static void updateActivity(Activity activity) {
		final SharedPreferences preferences = sAppPreferences != null ? sAppPreferences
				: activity.getSharedPreferences(getPrivatePreferencesName(activity), Context.MODE_PRIVATE);
		// Stores the wall-clock time in milliseconds; apply writes it in the background without
		// blocking the caller.
		preferences.edit().putLong(LAST_ACTIVITY_KEY, System.currentTimeMillis()).apply();
	}

	public static void onActivityResumed(Activity activity) {
		// Every resume counts as activity.
		updateActivity(activity);
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/** Reads the stream to its end as UTF-8 text; the stream is left open. */
	public static String readStream(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in chunks of up to 8192 bytes until read returns -1.
		final byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Decodes only after everything is read, so a UTF-8 character split across two reads is
		// not broken.
		return new String(out.toByteArray(), Charset.forName("UTF-8"));
	}

	/**
	 * Identical to readStream.
	 */
	public static String readStreamToString(InputStream in) throws IOException {
		return readStream(in);
	}

	/**
	 * Identical to readStream.
	 */
	public static String readStreamAsString(InputStream in) throws IOException {
		return readStream(in);
	}
}

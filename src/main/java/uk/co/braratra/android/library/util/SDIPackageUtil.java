/*
 * Lists the packages of an item or release through order, which puts primary packages ahead of the
 * rest. For the available variants, order also drops packages without a raw price. The file also
 * holds app version helpers: the installed version name from the package manager, and a
 * part-by-part numeric comparison of version strings.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

/**
 * The packages an item of the shop is offered in, as the package selection lists them: the
 * primary (standard) package first, then the others in the store's order. "Available" packages are
 * those the store gives a price for, which are the ones that can be bought.
 */
public final class SDIPackageUtil {

	private SDIPackageUtil() {
	}

	@NonNull
	public static List<? extends SDIPackage> getPackages(@Nullable SDIPackaged item, @Nullable SDIRuntimeConfig runtimeConfig) {
		// A null item, or one with no packages, gives the immutable empty list.
		return order(item != null ? item.getPackages() : null, false);
	}

	@NonNull
	public static List<? extends SDIPackage> getPackages(@Nullable SDIPurchasableRelease release, @Nullable SDIRuntimeConfig runtimeConfig) {
		return order(release != null ? release.getPackages() : null, false);
	}

	@NonNull
	public static List<? extends SDIPackage> getAvailablePackages(@Nullable SDIPackaged item, @Nullable SDIRuntimeConfig runtimeConfig) {
		return order(item != null ? item.getPackages() : null, true);
	}

	@NonNull
	public static List<? extends SDIPackage> getAvailablePackages(@Nullable SDIPurchasableRelease release, @Nullable SDIRuntimeConfig runtimeConfig) {
		return order(release != null ? release.getPackages() : null, true);
	}

	private static List<SDIPackage> order(@Nullable List<? extends SDIPackage> packages, boolean pricedOnly) {
		if (packages == null || packages.isEmpty()) {
			// Collections.emptyList is immutable, while a non-empty input gives a new ArrayList,
			// so callers must not add to the result.
			return Collections.emptyList();
		}
		final List<SDIPackage> primary = new ArrayList<SDIPackage>();
		final List<SDIPackage> others = new ArrayList<SDIPackage>();
		for (SDIPackage aPackage : packages) {
			// getPrice must not return null here; a package is dropped only when its raw price is
			// null.
			if (pricedOnly && aPackage.getPrice().getRawPrice() == null) {
				continue;
			}
			(aPackage.getType().isPrimary() ? primary : others).add(aPackage);
		}
		// The split keeps the store's order within each group. With P a primary package and X and
		// Y others, [X, P, Y] becomes [P, X, Y].
		primary.addAll(others);
		return primary;
	}

	/** The installed app's version name, or null when the package manager does not know it. */
	@Nullable
	public static String getVersionName(Context context) {
		try {
			// Flag 0 asks for no extra package details. NameNotFoundException must still be
			// caught, even though the app is looking up its own package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Whether the other version is newer than the current one, by their dot-separated numbers. */
	public static boolean isNewerVersion(@Nullable String currentVersion, @Nullable String otherVersion) {
		if (currentVersion == null || otherVersion == null) {
			return false;
		}
		final String[] current = currentVersion.split("\\.");
		final String[] other = otherVersion.split("\\.");
		// Missing parts count as 0, so "2" and "2.0" are equal and neither is newer. Example:
		// current "1.9", other "1.10": part 1 gives 10 - 9 = 1, so the other version is newer,
		// unlike in a text comparison.
		for (int i = 0; i < Math.max(current.length, other.length); i++) {
			// Both parts are zero or more, so the subtraction can't overflow.
			final int difference = versionPart(other, i) - versionPart(current, i);
			if (difference != 0) {
				return difference > 0;
			}
		}
		return false;
	}

	private static int versionPart(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		try {
			// Everything from the first non-digit on is cut, so "3-beta" reads as 3. A part that
			// starts with a non-digit, such as "rc1", becomes empty and fails to parse.
			return Integer.parseInt(parts[index].replaceAll("\\D.*$", ""));
		} catch (NumberFormatException e) {
			// Parts that don't parse, including numbers too big for an int, count as 0.
			return 0;
		}
	}

	/** Whether this build looks for newer versions of itself. */
	public static boolean isUpdateCheckEnabled(Context context) {
		return SDIApplication.getUpdateManager().isEnabled();
	}
}

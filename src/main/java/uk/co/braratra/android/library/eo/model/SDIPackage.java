/*
 * Describes a sellable package and holds the helpers that screens use on packages. Type maps the
 * store's numeric package ids to constants. Util collects formats across an item's packages, picks
 * a label and tests a format list for file types. Util reads only through the SDIPackaged and
 * SDIFormat interfaces, so any implementation fits, including the single legacy package.
 */
package uk.co.braratra.android.library.eo.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.braratra.android.library.eo.SDIFormat;

/**
 * A package a release or track is sold in: a quality level with its price and the file formats
 * it brings.
 */
public interface SDIPackage {

	@NonNull
	Type getType();

	@NonNull
	String getDescription();

	@NonNull
	SDIPrice getPrice();

	@NonNull
	List<SDIFormat> getFormats();

	long getId();

	/** The package's id, as the basket takes it. */
	default long getPackageId() {
		// Hands back getId, so an implementation only needs to supply the one id.
		return getId();
	}

	/** The store's package types, by the store's package id. */
	enum Type {
		/**
		 * Each constant carries the store's package id and whether it is primary; only STANDARD is
		 * primary.
		 */
		STANDARD(2, true),
		HIGH_QUALITY(16, false),
		LOSSLESS(17, false),
		LOSSLESS_FLAC(18, false),
		LOSSLESS_ALAC(19, false),
		HI_RES(20, false),
		HI_RES_ALAC(21, false),
		UNKNOWN(-1, false);

		/** The standard package, which holds MP3 files. */
		public static final Type MP3 = STANDARD;

		private final long mId;
		private final boolean mPrimary;

		Type(long id, boolean primary) {
			mId = id;
			mPrimary = primary;
		}

		public long getId() {
			return mId;
		}

		/** The package offered first. */
		public boolean isPrimary() {
			return mPrimary;
		}

		/**
		 * Linear search over values(). An id that matches no constant, such as 3, gives UNKNOWN
		 * rather than null.
		 */
		public static Type fromId(long id) {
			for (Type type : values()) {
				if (type.mId == id) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}

	/** What the screens need to know about packages. */
	final class Util {

		private Util() {
		}

		/** Every format of the item's packages, each once, in package order. */
		@NonNull
		public static List<SDIFormat> getFormats(@NonNull SDIPackaged packaged) {
			final List<SDIFormat> formats = new ArrayList<SDIFormat>();
			// A null package list gives an empty result.
			final List<? extends SDIPackage> packages = packaged.getPackages();
			if (packages != null) {
				for (SDIPackage aPackage : packages) {
					for (SDIFormat format : aPackage.getFormats()) {
						// contains uses SDIFormat.equals, so duplicates are dropped by equality. A
						// format found in two packages keeps the position from its first package.
						if (!formats.contains(format)) {
							formats.add(format);
						}
					}
				}
			}
			return formats;
		}

		/** The package's description as the store gives it. */
		@NonNull
		public static String getDescription(@NonNull SDIPackage aPackage, @NonNull Type type) {
			return aPackage.getDescription();
		}

		/** The package's description, or the fallback when it has none. */
		@Nullable
		public static String getLabel(@NonNull SDIPackage aPackage, @Nullable String fallback) {
			final String description = aPackage.getDescription();
			// Only a zero-length description uses the fallback; a description made only of spaces
			// is returned as it is.
			return description.length() != 0 ? description : fallback;
		}

		public static boolean hasMp3(@NonNull List<SDIFormat> formats) {
			return hasFileFormat(formats, "mp3");
		}

		public static boolean hasAac(@NonNull List<SDIFormat> formats) {
			// Either file format name counts as AAC.
			return hasFileFormat(formats, "aac") || hasFileFormat(formats, "m4a");
		}

		public static boolean hasMp4Alac(@NonNull List<SDIFormat> formats) {
			return hasFileFormat(formats, "alac") || hasFileFormat(formats, "mp4");
		}

		private static boolean hasFileFormat(List<SDIFormat> formats, String fileFormat) {
			for (SDIFormat format : formats) {
				// Formats with no file format are skipped. The comparison lowercases in the
				// English locale, so the result does not depend on the device locale. The match
				// must be exact: "MP3" matches "mp3", but "mp3-320" does not.
				if (format.getFileFormat() != null && format.getFileFormat().toLowerCase(Locale.ENGLISH).equals(fileFormat)) {
					return true;
				}
			}
			return false;
		}
	}
}

/*
 * Maps the device's country codes to a shop. deriveCountryCode trims and upper-cases the first
 * non-blank candidate and looks it up case-insensitively in the shop countries. For EU members it
 * falls back to the shop listed under "EU", and otherwise it throws. The parallel arrays
 * countryCodes and shopIds are matched by index through indexOf.
 */
package uk.co.braratra.android.library.util;

import java.util.Locale;

/**
 * Picks the shop country from the country codes the device gives.
 */
public final class SDICountryCodeUtil {

	/** The code of an unknown country. */
	public static final String UNKNOWN_COUNTRY_CODE = "XW";
	/** The shop that EU countries without a shop of their own buy from. */
	public static final String EU_COUNTRY_CODE = "EU";

	private SDICountryCodeUtil() {
	}

	/** A country code and the id of the shop that serves it. */
	public static class DerivedCountryCode {

		private final String mCountryCode;
		private final String mShopId;

		public DerivedCountryCode(String countryCode, String shopId) {
			mCountryCode = countryCode;
			mShopId = shopId;
		}

		public String getCountryCode() {
			return mCountryCode;
		}

		public String getShopId() {
			return mShopId;
		}
	}

	/** A country no shop serves. */
	public static class IllegalCountryCodeException extends Exception {

		private final String mCountryCode;

		public IllegalCountryCodeException(String countryCode) {
			super("no shop for country code: " + countryCode);
			mCountryCode = countryCode;
		}

		public String getCountryCode() {
			return mCountryCode;
		}
	}

	/**
	 * The first candidate that is given (not null or empty) decides: a country with a shop gets
	 * that shop; an EU country without one gets the EU shop, when there is one.
	 *
	 * @param countryCodes   the countries with a shop
	 * @param shopIds        the shop of each of those countries, in the same order
	 * @param euCountryCodes the EU's countries
	 * @param candidates     the device's country codes, the most reliable first; may hold nulls
	 * @throws IllegalCountryCodeException when the deciding candidate has no shop, with
	 *                                     {@link #UNKNOWN_COUNTRY_CODE} when no candidate is given
	 */
	public static DerivedCountryCode deriveCountryCode(String[] countryCodes, String[] shopIds, String[] euCountryCodes, String[] candidates) throws IllegalCountryCodeException {
		// Candidates are tried in order, but only blank ones are skipped. The first non-blank one
		// always ends the loop, by returning or by throwing, so later candidates never count.
		// Example: {null, " de ", "GB"} is decided on "DE" alone.
		for (String candidate : candidates) {
			if (candidate == null || candidate.trim().length() == 0) {
				continue;
			}
			// Locale.ENGLISH keeps upper-casing the same whatever the device locale; a Turkish
			// locale, for example, would turn "i" into a dotted capital.
			final String code = candidate.trim().toUpperCase(Locale.ENGLISH);
			final int index = indexOf(countryCodes, code);
			if (index != -1) {
				// shopIds must be at least as long as countryCodes, or this index can run past its
				// end.
				return new DerivedCountryCode(code, shopIds[index]);
			}
			// The EU shop is found as an entry "EU" in countryCodes itself; without that entry, EU
			// members get no shop and the next line throws.
			final int euIndex = indexOf(countryCodes, EU_COUNTRY_CODE);
			if (euIndex != -1 && indexOf(euCountryCodes, code) != -1) {
				return new DerivedCountryCode(code, shopIds[euIndex]);
			}
			throw new IllegalCountryCodeException(code);
		}
		throw new IllegalCountryCodeException(UNKNOWN_COUNTRY_CODE);
	}

	/**
	 * Linear search comparing case-insensitively. Null entries in codes never match, and -1 means
	 * not found.
	 */
	private static int indexOf(String[] codes, String code) {
		for (int i = 0; i < codes.length; i++) {
			if (code.equalsIgnoreCase(codes[i])) {
				return i;
			}
		}
		return -1;
	}
}

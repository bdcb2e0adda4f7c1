/*
 * Computes a keyed HMAC-SHA1 over the UTF-8 bytes of the base string and returns it Base64
 * encoded; calculateSignature is the same call under another name.
 */
package uk.co.braratra.android.library.oauth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth 1.0 HMAC-SHA1 signature of a signature base string, Base64 encoded, under a key that
 * is already "encoded consumer secret&encoded token secret" (the same as {@code SCMOauthHelper#sign}).
 */
public final class SDIMD1HashCalculator {

	private static final String ALGORITHM = "HmacSHA1";

	private SDIMD1HashCalculator() {
	}

	public static String calculate(final String baseString, final String key) {
		try {
			final Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			// NO_WRAP keeps the result on one line with no trailing newline, as a header or query
			// value needs.
			return Base64.encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Java platforms must provide HmacSHA1, so a failure here is turned into an unchecked
			// exception rather than a checked one.
			throw new IllegalStateException(e);
		}
	}

	public static String calculateSignature(final String baseString, final String key) {
		return calculate(baseString, key);
	}
}

/*
 * Checks the OAuth 1.0 signing helpers: the HMAC-SHA1 signature over a request's URL and
 * parameters, and how parameters are ordered and encoded into a query string. The first test
 * passes its parameters out of order, so the expected signature holds only if createSignature
 * orders them itself.
 */
package uk.co.braratra.commons.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCMOauthHelperTest {

	private static JSATuple<String, String> p(final String name, final String value) {
		return new JSATuple<>(name, value);
	}

	/** The worked example of the OAuth 1.0 specification (appendix A.5), parameters given unsorted. */
	@Test
	public void signsTheSpecificationsExample() throws Exception {
		final List<JSATuple<String, String>> params = Arrays.asList(p("size", "original"), p("oauth_version", "1.0"),
				p("oauth_consumer_key", "dpx95u4j0o4d8s18"), p("oauth_token", "nnpp935s01sl7vtp"), p("oauth_nonce", "kltj2428dn5320fy"),
				p("oauth_timestamp", "1191242096"), p("oauth_signature_method", "HMAC-SHA1"), p("file", "vacation.jpg"));
		assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=",
				SCMOauthHelper.createSignature("http://photos.example.net/photos", params, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
	}

	/** Parameters sort by name, then value, and go out percent-encoded as RFC 3986 says. */
	@Test
	public void ordersAndEncodesParameters() {
		final List<JSATuple<String, String>> params = new ArrayList<>(Arrays.asList(p("b", "x y"), p("a", "2"), p("a", "1+~*")));
		Collections.sort(params, SCMServerUtil.PARAMETER_COMPARATOR);
		// Sorting by name and then value puts a=1+~* before a=2. Then + and * are escaped, ~ is
		// left as it is, and the space becomes %20, not +.
		assertEquals("a=1%2B~%2A&a=2&b=x%20y", SCMServerUtil.buildQueryString(params));
	}
}

/*
 * Exercises country-to-shop resolution against fixed tables. Candidates are tried in the order
 * given, and the first one that is set decides, upper-cased. A country with neither its own shop
 * nor an EU fallback is reported through IllegalCountryCodeException, which carries the code that
 * was chosen.
 */
package uk.co.braratra.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SDICountryCodeUtilTest {

    /**
     * Parallel with SHOPS by index: GB goes to 34, US to 10 and EU to 2000.
     */
    private static final String[] COUNTRIES = {"GB", "US", "EU"};
    private static final String[] SHOPS = {"34", "10", "2000"};
    private static final String[] EU = {"FR", "DE", "GB"};

    private static SDICountryCodeUtil.DerivedCountryCode derive(String... candidates) throws Exception {
        return SDICountryCodeUtil.deriveCountryCode(COUNTRIES, SHOPS, EU, candidates);
    }

    @Test
    public void theFirstGivenCandidateDecidesTheShop() throws Exception {
        // Lower-case us comes first, so it is used even though a later candidate is GB, and it
        // comes back upper-cased with shop 10.
        final SDICountryCodeUtil.DerivedCountryCode network = derive("us", null, "GB");
        assertEquals("US", network.getCountryCode());
        assertEquals("10", network.getShopId());

        final SDICountryCodeUtil.DerivedCountryCode ip = derive(null, null, "gb");
        assertEquals("GB", ip.getCountryCode());
        assertEquals("34", ip.getShopId());
    }

    @Test
    public void anEuCountryWithoutItsOwnShopBuysFromTheEuShop() throws Exception {
        final SDICountryCodeUtil.DerivedCountryCode derived = derive(null, null, "FR");
        assertEquals("FR", derived.getCountryCode());
        assertEquals("2000", derived.getShopId());
    }

    @Test
    public void aCountryWithoutAShopOrNoCountryAtAllIsIllegal() throws Exception {
        // JP is first and has no shop, so the GB later in the list does not rescue it.
        assertIllegal("JP", "JP", null, "GB");
        // With no usable candidate the exception carries XW.
        assertIllegal("XW", null, null, "");
    }

    private static void assertIllegal(String expectedCode, String... candidates) throws Exception {
        try {
            derive(candidates);
            fail("derived a shop for " + expectedCode);
        } catch (SDICountryCodeUtil.IllegalCountryCodeException e) {
            assertEquals(expectedCode, e.getCountryCode());
        }
    }
}

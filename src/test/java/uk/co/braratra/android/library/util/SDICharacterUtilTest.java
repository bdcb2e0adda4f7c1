/*
 * Pins down sort keys. Stripping drops accents, punctuation and case, and stripTitle also drops a
 * leading The, but keeps it when it is the whole title or only the start of a word.
 */
package uk.co.braratra.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SDICharacterUtilTest {

    @Test
    public void sortTitlesLoseAccentsPunctuationCaseAndALeadingArticle() {
        assertEquals("ete au cafe", SDICharacterUtil.stripSpecialCharacters("Été au café!"));
        assertEquals("wall", SDICharacterUtil.stripTitle("The Wall"));
        assertEquals("the", SDICharacterUtil.stripTitle("The"));
        assertEquals("theory", SDICharacterUtil.stripTitle("Theory"));
        assertNull(SDICharacterUtil.stripTitle(null));
    }
}

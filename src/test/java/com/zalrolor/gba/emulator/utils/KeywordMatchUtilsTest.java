/*
 * Checks KeywordMatchUtils.match, which gives -1 unless the keyword's characters appear in the
 * text in order, and otherwise a score that is higher when the match ends earlier.
 */
package com.zalrolor.gba.emulator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeywordMatchUtilsTest {
    @Test
    public void keywordCharactersMatchInOrderAndEarlierEndsRankHigher() {
        // "ab" found at the very start of "abcd" scores 50.5.
        assertEquals(50.5f, KeywordMatchUtils.match("ab", "abcd"), 0.001f);
        assertTrue(KeywordMatchUtils.match("ab", "abcd") > KeywordMatchUtils.match("ab", "acdb"));
        assertEquals(-1f, KeywordMatchUtils.match("ba", "abcd"), 0f);
        // A keyword longer than the text cannot match.
        assertEquals(-1f, KeywordMatchUtils.match("abcde", "abcd"), 0f);
        // An empty keyword also gives -1 rather than matching everything.
        assertEquals(-1f, KeywordMatchUtils.match("", "abcd"), 0f);
    }
}

/*
 * Checks VersionComparator.compareTo on string pairs and expects exactly -1, 0 or 1.
 */
package com.brivirel.appmessages.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparatorTest {

    private static int compare(String a, String b) {
        return new VersionComparator(a).compareTo(new VersionComparator(b));
    }

    @Test
    public void partsCompareAsNumbersAndMissingPartsAsZero() {
        // Parts compare as numbers, so 9 is below 10. A missing part counts as 0, so 1.2 reads as
        // 1.2.0, below 1.2.1. The -beta suffix changes nothing.
        assertEquals(-1, compare("1.9", "1.10"));
        assertEquals(1, compare("2", "1.9.9"));
        assertEquals(0, compare("1.0", "1"));
        assertEquals(-1, compare("1.2", "1.2.1"));
        assertEquals(0, compare("2.1-beta", "2.1"));
    }
}

/*
 * Splits a version at its dots and compares the parts' leading digits from left to right. Example:
 * "1.9" against "1.10" gives 9 < 10 at the second part, so -1; "1.2" against "1.2.0" reads the
 * missing third part as 0 and gives 0.
 */
package com.brivirel.appmessages.support;

/**
 * Orders version names such as "1.9" and "1.10" part by part, as numbers; a missing part counts as 0.
 */
public class VersionComparator implements Comparable<VersionComparator> {

    private final String[] parts;

    public VersionComparator(String version) {
        // The dot is escaped because split takes a regex.
        parts = version.split("\\.");
    }

    @Override
    public int compareTo(VersionComparator other) {

        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = number(parts, i);
            int b = number(other.parts, i);
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    // The leading digits of a part ("2-beta" is 2).
    private static int number(String[] parts, int index) {

        int value = 0;
        String part = index < parts.length ? parts[index] : "";
        // A part with no leading digit, such as "beta", counts as 0.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }
}

/*
 * Orders strings by cutting each into alternating runs of digits and non-digits with runEnd, then
 * comparing the runs pairwise from the left.
 */
package com.lansavel.hook;

import java.math.BigInteger;
import java.util.Comparator;

public class VersionLiteComparator {

    /**
     * Compares runs of digits by value and other runs case-insensitively, so "2.9" comes before
     * "2.19" and "repo2" before "Repo10". Strings equal that way fall back to plain order.
     */
    public static final Comparator<String> COMPARE_STRINGS = (s1, s2) -> {
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            int iEnd = runEnd(s1, i);
            int jEnd = runEnd(s2, j);
            String run1 = s1.substring(i, iEnd);
            String run2 = s2.substring(j, jEnd);
            // A run always holds at least one character, because runEnd advances past start, so
            // charAt(0) always has a character to read.
            boolean digits1 = Character.isDigit(run1.charAt(0));
            boolean digits2 = Character.isDigit(run2.charAt(0));
            int c;
            if (digits1 && digits2) {
                // BigInteger keeps digit runs of any length from overflowing. Leading zeros do not
                // count here, so "007" equals "7".
                c = new BigInteger(run1).compareTo(new BigInteger(run2));
            } else {
                c = run1.compareToIgnoreCase(run2);
            }
            if (c != 0) {
                return c;
            }
            i = iEnd;
            j = jEnd;
        }
        // When runs are equal until one string ends, the string with more text left sorts later:
        // "2.9" against "2.9.1" leaves 0 and 2 characters, so "2.9" comes first. For a full tie
        // such as "1.07" and "1.7", plain compareTo decides and "1.07" comes first.
        int c = Integer.compare(s1.length() - i, s2.length() - j);
        return c != 0 ? c : s1.compareTo(s2);
    };

    private static int runEnd(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }
}

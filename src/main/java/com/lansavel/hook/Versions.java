/*
 * Checks whether first ranks at or above second under VersionLiteComparator.
 */
package com.lansavel.hook;

public class Versions {

    public static boolean firstIsLargerOrSame(String first, String second) {
        return VersionLiteComparator.COMPARE_STRINGS.compare(first, second) >= 0;
    }

}

/*
 * Null-tolerant equality and ordering helpers. compareIgnoreCase and compareVersionNumbersLite
 * hand any case with a null to compare, and otherwise use the case-insensitive order or the
 * version-aware order.
 */
package com.lansavel.hook;

import java.util.Objects;

/**
 * Comparisons that accept null. A null sorts after every value.
 */
public class NullSafe {

    public static boolean equals(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    public static boolean anyObjectIsNull(Object... objects) {
        for (Object o : objects) {
            if (o == null) {
                return true;
            }
        }
        return false;
    }

    public static <T extends Comparable<? super T>> int compare(T o1, T o2) {
        if (o1 == null || o2 == null) {
            // For example, compare(null, "a") returns 1 and compare("a", null) returns -1, so
            // nulls sort last; two nulls compare as 0.
            return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
        }
        return o1.compareTo(o2);
    }

    public static int compareIgnoreCase(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return compare(s1, s2);
        }
        return s1.compareToIgnoreCase(s2);
    }

    /**
     * Natural order of version-like strings, so "2.9" comes before "2.19".
     */
    public static int compareVersionNumbersLite(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return compare(s1, s2);
        }
        return VersionLiteComparator.COMPARE_STRINGS.compare(s1, s2);
    }
}

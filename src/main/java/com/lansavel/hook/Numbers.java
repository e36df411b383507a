/*
 * Small parsing helpers for numbers written as text. toLong trims its input and returns null for
 * null, blank, non-numeric or out-of-range text. isBigInteger only checks the characters: an
 * optional leading '-' and then one or more digits of any length, so "-" alone and "+5" fail.
 */
package com.lansavel.hook;

public class Numbers {

    public static Long toLong(String s) {
        s = s != null ? s.trim() : "";
        if (!"".equals(s)) {
            try {
                return new Long(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return null;
    }

    public static boolean isEven(int i) {
        return i % 2 == 0;
    }

    public static boolean isLong(String s) {
        return toLong(s) != null;
    }

    public static boolean isBigInteger(String s) {
        s = s != null ? s.trim() : "";
        if (s.startsWith("-")) s = s.substring(1);
        if (!"".equals(s)) {
            for (char c : s.toCharArray()) {
                if ('0' > c || c > '9') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}

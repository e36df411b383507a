package com.lansavel.hook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Strings {

    /**
     * Orders case-insensitively, then case-sensitively, so "abc" and "ABC" stay distinct in a
     * sorted set.
     */
    public static final Comparator<String> CASE_SENSITIVE_SANE = (s1, s2) -> {
        int c = s1.compareToIgnoreCase(s2);
        return c != 0 ? c : s1.compareTo(s2);
    };

    /**
     * Settings store "yes"/"no"; JSON posts arrive as "true"/"false". Case and padding are
     * ignored, and null is neither.
     */
    public static boolean isYes(String s) {
        s = s != null ? s.trim() : "";
        return "yes".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
    }

    public static boolean isNo(String s) {
        s = s != null ? s.trim() : "";
        return "no".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
    }

    /**
     * Trimmed decimal text to Long; null or unparseable text gives the default.
     */
    public static Long parseLong(String s, Long defaultValue) {
        Long l = Numbers.toLong(s);
        return l != null ? l : defaultValue;
    }

    /**
     * Splits on "\n" or "\r\n"; null gives no lines.
     */
    public static List<String> intoLines(String s) {
        List<String> lines = new ArrayList<>();
        if (s != null && !s.isEmpty()) {
            for (String line : s.split("\r?\n", -1)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * "git version 2.39.5" gives "2.39.5".
     */
    public static String stripLeadingNonNumeric(String s) {
        s = s != null ? s.trim() : "";
        int i = 0;
        while (i < s.length() && !Character.isDigit(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }

    /**
     * Escapes the five characters HTML gives meaning to; null gives "".
     */
    public static String safeForHTML(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Shortens already-escaped HTML text to 100 characters plus an ellipsis, never cutting an
     * entity in half.
     */
    public static String truncateForHtml(String html) {
        final int max = 100;
        if (html == null || html.length() <= max) {
            return html != null ? html : "";
        }
        String s = html.substring(0, max);
        if (s.lastIndexOf('&') > s.lastIndexOf(';')) {
            s = s.substring(0, s.lastIndexOf('&'));
        }
        return s + "&hellip;";
    }
}

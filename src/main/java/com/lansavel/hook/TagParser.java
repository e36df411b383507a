/*
 * Parses raw annotated-tag text into a sorted map. Header lines before the first blank line are
 * matched case-insensitively against four keywords and stored under lowercase keys. Every later
 * line is joined into "msg".
 */
package com.lansavel.hook;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class TagParser {

    public static Map<String, String> parse(String raw) {
        final Map<String, String> tags = new TreeMap<>();
        boolean readingHeaders = true;
        StringBuilder commitMsg = new StringBuilder(raw.length());
        for (String line : Strings.intoLines(raw)) {
            // The uppercase copy is used only for matching prefixes; values are cut from the
            // original line, so their case is kept.
            final String LINE = line.toUpperCase(Locale.ENGLISH);
            String key = null;
            String val = "";
            if (readingHeaders) {
                if (LINE.startsWith("OBJECT ")) {
                    key = "object";
                    val = line.substring("OBJECT ".length()).trim();
                } else if (LINE.startsWith("TYPE ")) {
                    key = "type";
                    val = line.substring("TYPE ".length()).trim();
                } else if (LINE.startsWith("TAG ")) {
                    key = "tag";
                    val = line.substring("TAG ".length()).trim();
                } else if (LINE.startsWith("TAGGER ")) {
                    key = "tagger";
                    val = line.substring("TAGGER ".length()).trim();
                } else if ("".equals(LINE.trim())) {
                    readingHeaders = false;
                }

                if (key != null) {
                    // Duplicate header keywords overwrite, so the last occurrence wins.
                    tags.put(key, val);
                }
            } else {
                // A newline goes only between lines, so "a","b" gives "a\nb"; leading blank
                // message lines add nothing.
                if (commitMsg.length() > 0) {
                    commitMsg.append('\n');
                }
                commitMsg.append(line);
            }
        }
        // "msg" is always present, and is empty when no blank line was seen.
        tags.put("msg", commitMsg.toString());
        return tags;
    }

}

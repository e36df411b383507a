/*
 * Escapes text for JSON string literals and for HTML, and turns parallel key and value lists into
 * a JSON array of key/value objects. The array is rendered through Java2Json.format, and the HTML
 * escaping is handed to Strings.
 */
package com.lansavel.hook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONUtil {

    /**
     * Escapes text for use inside a JSON string literal; null gives "".
     */
    public static String safeForJSON(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': buf.append("\\\""); break;
                case '\\': buf.append("\\\\"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>') {
                        buf.append(String.format("\\u%04x", (int) c));
                    } else {
                        buf.append(c);
                    }
            }
        }
        return buf.toString();
    }

    public static String safeForHTML(String s) {
        return Strings.safeForHTML(s);
    }

    /**
     * Pairs keys[i] with vals[i] as a JSON array of {"key": k, "value": v} objects, leaving out
     * pairs where either side is blank.
     */
    public static String toValidKeyValueJSONArray(List<String> keys, List<String> vals) {
        List<Map<String, String>> pairs = new ArrayList<>();
        // Only indexes present in both lists are paired, so the extra entries of the longer list
        // are dropped. For example, three keys with two values give at most two pairs.
        for (int i = 0; i < Math.min(keys.size(), vals.size()); i++) {
            String k = keys.get(i) != null ? keys.get(i).trim() : "";
            String v = vals.get(i) != null ? vals.get(i).trim() : "";
            // Values are trimmed before this test, so a key or value made only of spaces counts as
            // blank and its pair is skipped.
            if (!k.isEmpty() && !v.isEmpty()) {
                Map<String, String> pair = new LinkedHashMap<>();
                pair.put("key", k);
                pair.put("value", v);
                pairs.add(pair);
            }
        }
        return Java2Json.format(pairs);
    }
}

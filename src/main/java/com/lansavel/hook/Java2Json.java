/*
 * Serializes Java values to JSON by recursive descent: write picks a form by type, and writeAll
 * lays out the members of maps, collections and arrays, calling back into write for each value.
 * Anything other than null, Boolean, Number, Map, Collection or an array is written as its
 * toString text, quoted and escaped with JSONUtil.safeForJSON. Parsing runs the other way through
 * org.json's JSONTokener, and toJava rebuilds plain LinkedHashMaps and ArrayLists from its objects
 * and arrays.
 */
package com.lansavel.hook;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Writes maps, collections, arrays, strings, numbers, booleans and null as JSON, and reads JSON
 * back into maps and lists. JSON integers come back as Long, decimals as Double.
 */
public class Java2Json {

    public static String format(Object o) {
        return format(false, o);
    }

    public static String format(boolean pretty, Object o) {
        StringBuilder buf = new StringBuilder(256);
        // A non-null indent turns on pretty output. Starting it at "\n" makes each nested member
        // begin on a new line, indented two more spaces per level.
        write(buf, o, pretty ? "\n" : null);
        return buf.toString();
    }

    /**
     * indent is null for compact output, otherwise the newline plus indentation of the current
     * level.
     */
    private static void write(StringBuilder buf, Object o, String indent) {
        if (o == null) {
            buf.append("null");
        } else if (o instanceof Boolean || o instanceof Number) {
            // Booleans and numbers are written unquoted, as their toString text.
            buf.append(o);
        } else if (o instanceof Map) {
            // Keys and values are taken in the map's own iteration order, and writeAll pairs them
            // by index.
            List<Object> keys = new ArrayList<>(((Map<?, ?>) o).keySet());
            List<Object> values = new ArrayList<>(((Map<?, ?>) o).values());
            writeAll(buf, '{', '}', keys, values, indent);
        } else if (o instanceof Collection) {
            writeAll(buf, '[', ']', null, new ArrayList<>((Collection<?>) o), indent);
        } else if (o.getClass().isArray()) {
            List<Object> values = new ArrayList<>();
            // Array.get boxes primitive elements, so an int[] takes the same path as an object
            // array.
            for (int i = 0; i < Array.getLength(o); i++) {
                values.add(Array.get(o, i));
            }
            writeAll(buf, '[', ']', null, values, indent);
        } else {
            buf.append('"').append(JSONUtil.safeForJSON(o.toString())).append('"');
        }
    }

    private static void writeAll(StringBuilder buf, char open, char close, List<Object> keys, List<Object> values, String indent) {
        String inner = indent != null ? indent + "  " : null;
        buf.append(open);
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                buf.append(',');
            }
            if (inner != null) {
                buf.append(inner);
            }
            if (keys != null) {
                // Keys always go through String.valueOf and the string branch, so they are quoted
                // and written compact even in pretty mode. A null key becomes the quoted text
                // "null".
                write(buf, String.valueOf(keys.get(i)), null);
                buf.append(inner != null ? ": " : ":");
            }
            write(buf, values.get(i), inner);
        }
        // The closing bracket gets its own line only when there were members, so empty containers
        // print as {} or [].
        if (indent != null && !values.isEmpty()) {
            buf.append(indent);
        }
        buf.append(close);
    }

    /**
     * Null or blank text gives an empty map.
     */
    public static Map parseToMap(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        // If the top-level value is not an object, for example "[1]", toJava returns a List and
        // this cast throws ClassCastException.
        return (Map) toJava(new JSONTokener(json).nextValue());
    }

    /**
     * Null or blank text gives an empty list.
     */
    public static List parseToList(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return (List) toJava(new JSONTokener(json).nextValue());
    }

    private static Object toJava(Object o) {
        if (o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String key : jo.keySet()) {
                m.put(key, toJava(jo.get(key)));
            }
            return m;
        } else if (o instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) o) {
                list.add(toJava(item));
            }
            return list;
        } else if (o == JSONObject.NULL) {
            return null;
        } else if (o instanceof Integer) {
            // Integer is widened to Long so callers see one integer type. Other values JSONTokener
            // gives, such as Long, String or Boolean, pass through unchanged.
            return ((Integer) o).longValue();
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).doubleValue();
        }
        return o;
    }
}

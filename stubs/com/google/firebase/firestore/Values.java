/* Stand-in support for the in-memory Firestore: field access, ordering and FieldValue resolution. */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {}

    static Object field(String id, Map<String, Object> data, String path) {
        if (path.equals(FieldPath.DOCUMENT_ID)) return id;
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    static boolean has(Map<String, Object> data, String path) {
        if (path.equals(FieldPath.DOCUMENT_ID)) return true;
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return false;
            value = ((Map<?, ?>) value).get(part);
        }
        return true;
    }

    /** Firestore's order across types: null, booleans, numbers, timestamps, strings, the rest. */
    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp || value instanceof Date) return 3;
        if (value instanceof String) return 4;
        // Arrays, maps, byte arrays, references and geo points all share this one rank and are
        // then ordered by their string text, unlike Firestore, which gives each of these types its
        // own rank and compares arrays and maps element by element.
        return 5;
    }

    static int compare(Object left, Object right) {
        int byRank = Integer.compare(rank(left), rank(right));
        if (byRank != 0 || left == null) return byRank;
        if (left instanceof Boolean) return ((Boolean) left).compareTo((Boolean) right);
        if (left instanceof Number) {
            Number a = (Number) left, b = (Number) right;
            if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer))
                return Long.compare(a.longValue(), b.longValue());
            // Double.compare puts NaN above every other number, unlike Firestore, which orders NaN
            // before all other numbers.
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        if (left instanceof Timestamp || left instanceof Date) return stamp(left).compareTo(stamp(right));
        if (left instanceof String) return ((String) left).compareTo((String) right);
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static Timestamp stamp(Object value) {
        return value instanceof Date ? new Timestamp((Date) value) : (Timestamp) value;
    }

    static Map<String, Object> copy(Map<String, Object> data) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) out.put(entry.getKey(), copyValue(entry.getValue()));
        return out;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) return copy((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copyValue(item));
            return list;
        }
        if (value instanceof Integer) return ((Integer) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        return value;
    }

    /** Writes data (which may hold FieldValues and dotted keys) over base. */
    static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> data, boolean dotted) {
        Map<String, Object> out = base == null ? new LinkedHashMap<>() : copy(base);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String[] parts = dotted ? entry.getKey().split("\\.") : new String[]{entry.getKey()};
            Map<String, Object> target = out;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = target.get(parts[i]);
                if (!(next instanceof Map)) { next = new LinkedHashMap<String, Object>(); target.put(parts[i], next); }
                target = (Map<String, Object>) next;
            }
            String last = parts[parts.length - 1];
            Object value = entry.getValue();
            if (value instanceof FieldValue) target.put(last, ((FieldValue) value).over(target.get(last)));
            else if (value instanceof Map && !dotted && target.get(last) instanceof Map)
                target.put(last, merge((Map<String, Object>) target.get(last), (Map<String, Object>) value, false));
            else target.put(last, copyValue(value));
        }
        return out;
    }

    /** Replaces pending server timestamps and drops deleted fields. */
    static Map<String, Object> resolve(Map<String, Object> data, Timestamp now) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value == FieldValue.DELETE) continue;
            if (value == FieldValue.SERVER_TIME) value = now;
            else if (value instanceof Map) value = resolve((Map<String, Object>) value, now);
            out.put(entry.getKey(), value);
        }
        return out;
    }
}

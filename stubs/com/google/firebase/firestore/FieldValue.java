/* Stand-in for Firestore's FieldValue: sentinels resolved when the in-memory database writes. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldValue {
    static final FieldValue SERVER_TIME = new FieldValue(), DELETE = new FieldValue();
    private Number increment;
    private List<Object> union;

    private FieldValue() {}

    public static FieldValue serverTimestamp() { return SERVER_TIME; }
    public static FieldValue delete() { return DELETE; }

    public static FieldValue increment(long value) {
        FieldValue out = new FieldValue();
        out.increment = value;
        return out;
    }

    public static FieldValue increment(double value) {
        FieldValue out = new FieldValue();
        out.increment = value;
        return out;
    }

    public static FieldValue arrayUnion(Object... values) {
        FieldValue out = new FieldValue();
        out.union = Arrays.asList(values);
        return out;
    }

    /** The value this sentinel leaves in a field that held old. */
    Object over(Object old) {
        if (increment != null) {
            Number base = old instanceof Number ? (Number) old : 0L;
            // Long sums wrap on overflow here, while Firestore clamps them to the largest positive
            // or negative long.
            if (increment instanceof Long && !(base instanceof Double)) return base.longValue() + increment.longValue();
            return base.doubleValue() + increment.doubleValue();
        }
        if (union != null) {
            List<Object> out = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
            for (Object value : union) if (!out.contains(value)) out.add(value);
            return out;
        }
        return this;
    }
}

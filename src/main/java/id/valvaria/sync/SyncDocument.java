/*
 * Holds one document as a path plus an unmodifiable copy of its field map, where a null map stands
 * for a document that does not exist. Instances come from a constructor or from a Firestore
 * snapshot. Every field accessor reads through get, so a missing document gives null for every
 * field instead of throwing.
 */
package id.valvaria.sync;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SyncDocument {
    private final String path;
    private final Map<String, Object> data;

    /**
     * The map is copied and then wrapped, so later changes to the caller's map never show here. A
     * null map is kept as null so that exists() can report a missing document.
     */
    public SyncDocument(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data == null
                ? null
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /**
     * A snapshot of a missing document gives null data, so the result keeps its path but exists()
     * is false.
     */
    public static SyncDocument of(DocumentSnapshot snapshot) {
        return new SyncDocument(
                snapshot.getReference().getPath(),
                snapshot.exists() ? snapshot.getData() : null);
    }

    /**
     * The id is the text after the last slash: "farms/a1/tx/t9" gives "t9". A path with no slash
     * gives the whole path, since lastIndexOf returns -1.
     */
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    /**
     * Any Number is accepted and narrowed with longValue, so a stored Double 2.9 reads as 2. A
     * value that is not a Number throws ClassCastException.
     */
    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }
}

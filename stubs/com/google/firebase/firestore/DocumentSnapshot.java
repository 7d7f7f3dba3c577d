/* Stand-in for Firestore's DocumentSnapshot: a copy of one document's data at read time. */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

/**
 * No equals is defined here, so two snapshots of the same data compare by identity, unlike
 * Firestore's DocumentSnapshot.
 */
public class DocumentSnapshot {
    private final DocumentReference reference;
    final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data, boolean fromCache) {
        this.reference = reference;
        this.data = data;
        this.metadata = new SnapshotMetadata(fromCache);
    }

    public String getId() { return reference.getId(); }
    public DocumentReference getReference() { return reference; }
    public SnapshotMetadata getMetadata() { return metadata; }
    public boolean exists() { return data != null; }
    public Map<String, Object> getData() { return data == null ? null : Values.copy(data); }
    public boolean contains(String field) { return data != null && Values.has(data, field); }
    public Object get(String field) { return data == null ? null : Values.field(getId(), data, field); }
    public String getString(String field) { return (String) get(field); }
    public Boolean getBoolean(String field) { return (Boolean) get(field); }
    public Timestamp getTimestamp(String field) { return (Timestamp) get(field); }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    public Date getDate(String field) {
        Timestamp value = getTimestamp(field);
        return value == null ? null : value.toDate();
    }
}

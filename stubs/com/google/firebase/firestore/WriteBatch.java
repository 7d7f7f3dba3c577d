/* Stand-in for Firestore's WriteBatch: writes gathered, checked and applied together. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final Map<String, Map<String, Object>> changes = new LinkedHashMap<>();
    private FirebaseFirestoreException failure;

    WriteBatch(FirebaseFirestore db) { this.db = db; }

    private Map<String, Object> current(String path) {
        return changes.containsKey(path) ? changes.get(path) : db.documents.get(path);
    }

    private void put(DocumentReference ref, Map<String, Object> data) {
        try {
            db.check(ref.path);
        } catch (FirebaseFirestoreException error) {
            if (failure == null) failure = error;
        }
        changes.put(ref.path, data);
    }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data) {
        put(ref, Values.merge(null, data, false));
        return this;
    }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data, SetOptions options) {
        put(ref, Values.merge(options.merge ? current(ref.path) : null, data, false));
        return this;
    }

    public WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        if (current(ref.path) == null && failure == null) failure = new FirebaseFirestoreException(
                "NOT_FOUND: No document to update: " + ref.path, FirebaseFirestoreException.Code.NOT_FOUND);
        put(ref, Values.merge(current(ref.path), data, true));
        return this;
    }

    public WriteBatch update(DocumentReference ref, String field, Object value, Object... more) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // An odd trailing field name with no value is silently skipped in this stub, unlike
        // Firestore, which rejects the call.
        for (int i = 0; i + 1 < more.length; i += 2) data.put((String) more[i], more[i + 1]);
        return update(ref, data);
    }

    public WriteBatch delete(DocumentReference ref) {
        put(ref, null);
        return this;
    }

    /**
     * This stub does not mark the batch as committed, so it can be committed again and its writes
     * reapplied, unlike Firestore, which throws on any use after commit.
     */
    public Task<Void> commit() {
        synchronized (db) {
            if (failure != null) return Tasks.forException(failure);
            db.apply(changes);
        }
        return Tasks.forResult(null);
    }
}

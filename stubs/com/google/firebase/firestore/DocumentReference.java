/* Stand-in for Firestore's DocumentReference on the in-memory database. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getPath() { return path; }
    public CollectionReference getParent() { return new CollectionReference(db, path.substring(0, path.lastIndexOf('/'))); }
    public CollectionReference collection(String name) { return new CollectionReference(db, path + "/" + name); }
    public FirebaseFirestore getFirestore() { return db; }

    public Task<DocumentSnapshot> get() { return get(Source.DEFAULT); }

    /**
     * Source.DEFAULT never falls back to the cache here, while Firestore does when the server
     * cannot be reached.
     */
    public Task<DocumentSnapshot> get(Source source) {
        try {
            return Tasks.forResult(read(source));
        } catch (FirebaseFirestoreException error) {
            return Tasks.forException(error);
        }
    }

    DocumentSnapshot read(Source source) throws FirebaseFirestoreException {
        synchronized (db) {
            if (source == Source.CACHE) {
                if (!db.cache.containsKey(path)) throw new FirebaseFirestoreException(
                        "Failed to get document from cache.", FirebaseFirestoreException.Code.UNAVAILABLE);
                Map<String, Object> data = db.cache.get(path);
                return new DocumentSnapshot(this, data, true);
            }
            db.check(path);
            Map<String, Object> data = db.documents.get(path);
            db.cache.put(path, data == null ? null : Values.copy(data));
            return new DocumentSnapshot(this, data == null ? null : Values.copy(data), false);
        }
    }

    public Task<Void> set(Map<String, Object> data) { return commit(batch -> batch.set(this, data)); }
    public Task<Void> set(Map<String, Object> data, SetOptions options) { return commit(batch -> batch.set(this, data, options)); }
    public Task<Void> update(Map<String, Object> data) { return commit(batch -> batch.update(this, data)); }
    public Task<Void> update(String field, Object value, Object... more) { return commit(batch -> batch.update(this, field, value, more)); }
    public Task<Void> delete() { return commit(batch -> batch.delete(this)); }

    private Task<Void> commit(java.util.function.Consumer<WriteBatch> write) {
        WriteBatch batch = new WriteBatch(db);
        try {
            write.accept(batch);
        } catch (RuntimeException error) {
            return Tasks.forException(error);
        }
        return batch.commit();
    }

    /**
     * Only the path is compared here, while Firestore's DocumentReference also requires the same
     * Firestore instance.
     */
    @Override public boolean equals(Object other) {
        return other instanceof DocumentReference && ((DocumentReference) other).path.equals(path);
    }

    @Override public int hashCode() { return path.hashCode(); }
}

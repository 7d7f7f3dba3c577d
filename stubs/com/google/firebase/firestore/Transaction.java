/* Stand-in for Firestore's Transaction: reads see the database, writes are applied at the end. */
package com.google.firebase.firestore;

import java.util.Map;

public class Transaction {
    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final WriteBatch writes;
    private final FirebaseFirestore db;

    Transaction(FirebaseFirestore db) {
        this.db = db;
        this.writes = new WriteBatch(db);
    }

    /**
     * Reads may come after writes here, while Firestore fails a transaction that reads after it
     * has written.
     */
    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        return ref.read(Source.SERVER);
    }

    public Transaction set(DocumentReference ref, Map<String, Object> data) { writes.set(ref, data); return this; }
    public Transaction set(DocumentReference ref, Map<String, Object> data, SetOptions options) { writes.set(ref, data, options); return this; }
    public Transaction update(DocumentReference ref, Map<String, Object> data) { writes.update(ref, data); return this; }
    public Transaction update(DocumentReference ref, String field, Object value, Object... more) { writes.update(ref, field, value, more); return this; }
    public Transaction delete(DocumentReference ref) { writes.delete(ref); return this; }
}

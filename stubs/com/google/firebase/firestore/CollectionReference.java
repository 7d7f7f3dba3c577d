/* Stand-in for Firestore's CollectionReference: a query over one collection's documents. */
package com.google.firebase.firestore;

import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path); }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getPath() { return path; }
    public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }
    /**
     * Ids here are 20 hex digits from a UUID, while Firestore's auto ids mix letters of both cases
     * with digits.
     */
    public DocumentReference document() { return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20)); }
}

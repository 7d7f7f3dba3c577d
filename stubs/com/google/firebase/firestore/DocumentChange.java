/* Stand-in for Firestore's DocumentChange. */
package com.google.firebase.firestore;

/**
 * This class has no old or new index and no equals, unlike Firestore's DocumentChange.
 */
public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final DocumentSnapshot document;

    DocumentChange(Type type, DocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() { return type; }
    public QueryDocumentSnapshot getDocument() {
        return document instanceof QueryDocumentSnapshot ? (QueryDocumentSnapshot) document
                : new QueryDocumentSnapshot(document.getReference(), document.data, document.getMetadata().isFromCache());
    }
}

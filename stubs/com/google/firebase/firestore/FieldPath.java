/* Stand-in for Firestore's FieldPath: only the document id path is called. */
package com.google.firebase.firestore;

public final class FieldPath {
    static final String DOCUMENT_ID = "__name__";
    final String path;

    private FieldPath(String path) { this.path = path; }

    public static FieldPath documentId() { return new FieldPath(DOCUMENT_ID); }
}

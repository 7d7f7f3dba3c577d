/* Stand-in for Firestore's QuerySnapshot: a query's documents and their changes since the last one. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * No equals is defined here, so snapshots compare by identity, unlike Firestore's QuerySnapshot.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes = new ArrayList<>();
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentSnapshot> previous, boolean fromCache) {
        this.documents = documents;
        this.metadata = new SnapshotMetadata(fromCache);
        Map<String, DocumentSnapshot> before = new HashMap<>();
        if (previous != null) for (DocumentSnapshot document : previous) before.put(document.getId(), document);
        for (DocumentSnapshot document : documents) {
            DocumentSnapshot old = before.remove(document.getId());
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            else if (!Objects.equals(old.data, document.data)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
        }
        for (DocumentSnapshot gone : before.values()) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, gone));
    }

    public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(documents); }
    public List<DocumentChange> getDocumentChanges() { return new ArrayList<>(changes); }
    public SnapshotMetadata getMetadata() { return metadata; }
    public int size() { return documents.size(); }
    public boolean isEmpty() { return documents.isEmpty(); }

    @Override public Iterator<QueryDocumentSnapshot> iterator() {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (DocumentSnapshot document : documents) out.add((QueryDocumentSnapshot) document);
        return out.iterator();
    }
}

/*
 * Holds a fixed, read-only list of SyncDocument rows, built from a given list or by converting
 * each document of a Firestore QuerySnapshot in its order.
 */
package id.valvaria.sync;

import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Immutable query result made of SyncDocument rows. */
public final class SyncSnapshot implements Iterable<SyncDocument> {
  private final List<SyncDocument> documents;

  public SyncSnapshot(List<SyncDocument> d) {
    // Copying first means later changes to the caller's list don't show through.
    this.documents = Collections.unmodifiableList(new ArrayList<>(d));
  }

  public static SyncSnapshot of(QuerySnapshot s) {
    List<SyncDocument> r = new ArrayList<>();
    s.getDocuments().forEach(d -> r.add(SyncDocument.of(d)));
    return new SyncSnapshot(r);
  }

  public List<SyncDocument> getDocuments() { return documents; }

  public int size() { return documents.size(); }

  public boolean isEmpty() { return documents.isEmpty(); }

  @Override
  public Iterator<SyncDocument> iterator() { return documents.iterator(); }
}

/*
 * A SyncQuery over a whole Firestore collection, keyed by its path, that also wraps documents by
 * id as SyncRef.
 */
package id.valvaria.sync;

import com.google.firebase.firestore.CollectionReference;

public final class SyncCollection extends SyncQuery {
  private final CollectionReference ref;
  public SyncCollection(CollectionReference ref) {
    super(ref, ref.getPath());
    this.ref = ref;
  }
  public SyncRef document(String id) { return new SyncRef(ref.document(id)); }
}

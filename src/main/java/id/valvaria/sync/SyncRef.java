/*
 * Wraps a Firestore DocumentReference so single-document reads are counted by SyncReadMetrics and
 * returned as SyncDocument.
 */
package id.valvaria.sync;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Source;

import java.util.concurrent.CancellationException;

public final class SyncRef {
  private final DocumentReference ref;

  public SyncRef(DocumentReference r) { this.ref = r; }

  public DocumentReference raw() { return ref; }

  public String getId() { return ref.getId(); }

  public String getPath() { return ref.getPath(); }

  public SyncCollection collection(String path) {
    return new SyncCollection(ref.collection(path));
  }

  public Task<SyncDocument> get(Source source) {
    return SyncReadMetrics.get(ref, source).continueWith(Runnable::run, t -> {
      // The continuation runs inline on the completing thread and rethrows cancellation or the
      // original failure, so the returned task ends the same way as the read.
      if (t.isCanceled()) throw new CancellationException();
      if (!t.isSuccessful()) throw t.getException();
      return SyncDocument.of(t.getResult());
    });
  }
}

/*
 * Stand-in for Cloud Firestore: a small working database in memory, filled from the seed file
 * (com.google.firebase.Seed). Reads, queries, writes, batches, transactions and snapshot
 * listeners work on its data. The server's access rule is applied to every read and write:
 * businesses/{id}/... only for that business's ownerUid, ownerProfiles/{uid} only for that uid,
 * anything else for any signed-in user. Source.CACHE answers from what was read before.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Seed;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    final Map<String, Map<String, Object>> documents = new TreeMap<>();
    final Map<String, Map<String, Object>> cache = new HashMap<>();
    final List<Query.Listener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            JSONObject seed = Seed.read().optJSONObject("documents");
            if (seed != null) for (String path : Seed.iterable(seed))
                instance.documents.put(path, (Map<String, Object>) Seed.value(seed.optJSONObject(path)));
        }
        return instance;
    }

    /** Drops the instance, so the next getInstance reads the seed again (a fresh server). */
    public static synchronized void reset() { instance = null; }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {}

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }
    public DocumentReference document(String path) { return new DocumentReference(this, path); }
    public WriteBatch batch() { return new WriteBatch(this); }

    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        Transaction transaction = new Transaction(this);
        try {
            T result;
            synchronized (this) {
                result = function.apply(transaction);
                Task<Void> written = transaction.writes.commit();
                if (!written.isSuccessful()) throw written.getException();
            }
            return Tasks.forResult(result);
        } catch (Exception error) {
            return Tasks.forException(error);
        }
    }

    void post(Runnable action) { main.post(action); }

    /** The server's own read, past the access rule, for the HTTPS stand-ins (stubs/cloud). */
    public synchronized Map<String, Object> serverRead(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new HashMap<>(data);
    }

    /** The documents directly in a collection, by id, read as the server reads them. */
    public synchronized Map<String, Map<String, Object>> serverList(String collection) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String rest = entry.getKey().startsWith(collection + "/") ? entry.getKey().substring(collection.length() + 1) : "/";
            if (!rest.contains("/")) found.put(rest, new HashMap<>(entry.getValue()));
        }
        return found;
    }

    /** Throws PERMISSION_DENIED unless the signed-in user may touch the document at path. */
    synchronized void check(String path) throws FirebaseFirestoreException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String[] parts = path.split("/");
        boolean allowed = user != null;
        if (allowed && parts[0].equals("businesses") && parts.length > 1) {
            Map<String, Object> business = documents.get("businesses/" + parts[1]);
            allowed = business == null && parts.length == 2 || business != null && user.getUid().equals(business.get("ownerUid"));
        } else if (allowed && parts[0].equals("ownerProfiles") && parts.length > 1) {
            allowed = user.getUid().equals(parts[1]);
        }
        if (!allowed) throw new FirebaseFirestoreException(
                "PERMISSION_DENIED: Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED);
    }

    /** Applies writes and tells every listener whose result changed. */
    synchronized void apply(Map<String, Map<String, Object>> changes) {
        Timestamp now = Timestamp.now();
        for (Map.Entry<String, Map<String, Object>> change : changes.entrySet()) {
            if (change.getValue() == null) documents.remove(change.getKey());
            else documents.put(change.getKey(), Values.resolve(change.getValue(), now));
        }
        for (Query.Listener listener : new ArrayList<>(listeners)) post(listener::refresh);
    }
}

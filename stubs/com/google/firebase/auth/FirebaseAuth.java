/*
 * Stand-in for Firebase Authentication: email and password sign-in against the accounts in the
 * seed file (com.google.firebase.Seed), the current user, auth-state listeners and sign-out.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Seed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private final JSONArray accounts;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FirebaseUser user;

    private FirebaseAuth(JSONArray accounts) { this.accounts = accounts; }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            JSONArray accounts = Seed.read().optJSONArray("accounts");
            instance = new FirebaseAuth(accounts == null ? new JSONArray() : accounts);
        }
        return instance;
    }

    /** Drops the instance, so the next getInstance reads the seed again with nobody signed in. */
    public static synchronized void reset() { instance = null; }

    public synchronized FirebaseUser getCurrentUser() { return user; }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account.optString("email").equalsIgnoreCase(email.trim())) {
                if (!account.optString("password").equals(password)) break;
                FirebaseUser next = new FirebaseUser(account.optString("uid"), account.optString("email"));
                change(next);
                // The task comes back already complete, with the current user set before
                // returning; Firebase's own sign-in contacts the server and completes its task
                // later.
                return Tasks.forResult(new AuthResult(next));
            }
        }
        return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                "The supplied auth credential is incorrect, malformed or has expired."));
    }

    public void signOut() { change(null); }

    private void change(FirebaseUser next) {
        List<AuthStateListener> current;
        synchronized (this) {
            user = next;
            current = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : current) main.post(() -> listener.onAuthStateChanged(this));
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }
}

/* Stand-in for Firestore's settings: accepted and kept, the in-memory database needs none. */
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    public static final class Builder {
        public Builder setLocalCacheSettings(PersistentCacheSettings settings) { return this; }
        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(); }
    }
}

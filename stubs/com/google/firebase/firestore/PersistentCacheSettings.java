/* Stand-in for Firestore's persistent cache settings. */
package com.google.firebase.firestore;

public final class PersistentCacheSettings {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * The size is dropped here, while Firestore keeps it as its disk cache limit.
         */
        public Builder setSizeBytes(long bytes) { return this; }
        public PersistentCacheSettings build() { return new PersistentCacheSettings(); }
    }
}

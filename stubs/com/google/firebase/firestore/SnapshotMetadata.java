/* Stand-in for Firestore's SnapshotMetadata. */
package com.google.firebase.firestore;

public final class SnapshotMetadata {
    private final boolean fromCache;

    SnapshotMetadata(boolean fromCache) { this.fromCache = fromCache; }

    public boolean isFromCache() { return fromCache; }
    /**
     * This is always false here, while Firestore reports true while local writes await the server.
     */
    public boolean hasPendingWrites() { return false; }
}

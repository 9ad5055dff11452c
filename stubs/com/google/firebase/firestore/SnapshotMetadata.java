// Stand-in for Firebase Firestore (not served here): the in-process store never serves from a cache.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    public boolean isFromCache() {
        return false;
    }
}

// Stand-in for Firebase Firestore (not served here): deletes committed together.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<String> deletes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        deletes.add(documentRef.path);
        return this;
    }

    public Task<Void> commit() {
        return db.deleteAll(deletes);
    }
}

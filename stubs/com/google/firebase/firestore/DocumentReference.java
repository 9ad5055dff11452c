// Stand-in for Firebase Firestore (not served here): the path of one document in the in-process store.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(db.snapshot(path));
    }

    public Task<Void> set(Object data) {
        Map<String, Object> map = Values.cast(Values.normalize(data));
        return db.write(path, current -> map);
    }

    public Task<Void> update(Map<String, Object> data) {
        return db.write(path, current -> {
            if (current == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                current = Values.with(current, e.getKey().split("\\."), 0, e.getValue());
            }
            return current;
        });
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // An odd trailing argument is silently dropped here, whereas Firestore throws when fields
        // and values are not paired.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        return db.write(path, current -> null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(path, null, listener, null);
    }

    /**
     * Only an activity that is a LifecycleOwner gets its listener removed on stop; Firestore
     * scopes the listener for any activity.
     */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return db.listen(path, null, listener, activity);
    }
}

// Stand-in for Firebase Firestore (not served here): a document's data at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    private final FirebaseFirestore db;
    final String path;
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) {
        this.db = db;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public DocumentReference getReference() {
        return new DocumentReference(db, path);
    }

    public Object get(String field) {
        return data == null ? null : Values.resolve(Values.get(data, field), null);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public Map<String, Object> getData() {
        return data == null ? null : Values.cast(Values.resolve(data, null));
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toBean(getData(), valueType, path.substring(path.lastIndexOf('/') + 1));
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && path.equals(((DocumentSnapshot) o).path)
                && Objects.equals(data, ((DocumentSnapshot) o).data);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}

// Stand-in for Firebase Firestore (not served here): write sentinels applied by the store.
// A stored serverTimestamp() marks a time still pending; the store turns it into Timestamp.now().
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue(false, null);

    private final boolean remove;
    private final Object[] elements;

    private FieldValue(boolean remove, Object[] elements) {
        this.remove = remove;
        this.elements = elements;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(false, elements);
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(true, elements);
    }

    Object applyTo(Object current) {
        if (elements == null) {
            return this;
        }
        List<Object> list = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object element : elements) {
            Object value = Values.normalize(element);
            if (remove) {
                list.removeIf(item -> Values.compare(item, value) == 0);
            } else if (list.stream().noneMatch(item -> Values.compare(item, value) == 0)) {
                list.add(value);
            }
        }
        return list;
    }
}

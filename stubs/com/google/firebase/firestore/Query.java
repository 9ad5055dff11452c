// Stand-in for Firebase Firestore (not served here): an immutable query over the in-process store.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final class Filter {
        final String field;
        final String op;
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    final FirebaseFirestore db;
    final String path;
    private final boolean group;
    private List<Filter> filters = new ArrayList<>();
    private List<String> orderFields = new ArrayList<>();
    private List<Boolean> descending = new ArrayList<>();
    private long limit = -1;
    private boolean limitToLast;
    private Object[] cursorValues;
    private DocumentSnapshot cursorDocument;
    private boolean cursorAfter;

    Query(FirebaseFirestore db, String path, boolean group) {
        this.db = db;
        this.path = path;
        this.group = group;
    }

    private Query copy() {
        Query q = new Query(db, path, group);
        q.filters = new ArrayList<>(filters);
        q.orderFields = new ArrayList<>(orderFields);
        q.descending = new ArrayList<>(descending);
        q.limit = limit;
        q.limitToLast = limitToLast;
        q.cursorValues = cursorValues;
        q.cursorDocument = cursorDocument;
        q.cursorAfter = cursorAfter;
        return q;
    }

    private Query where(String field, String op, Object value) {
        Query q = copy();
        q.filters.add(new Filter(field, op, Values.normalize(value)));
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    /**
     * The list is not checked here, whereas Firestore throws for an empty list or one over its
     * size limit.
     */
    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.descending.add(direction == Direction.DESCENDING);
        return q;
    }

    /**
     * Here zero gives an empty result and a negative number means no limit, whereas Firestore
     * throws unless the limit is positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        q.limitToLast = false;
        return q;
    }

    /**
     * No orderBy is required here, whereas Firestore refuses a limitToLast query that has no
     * order.
     */
    public Query limitToLast(long limit) {
        Query q = limit(limit);
        q.limitToLast = true;
        return q;
    }

    private Query cursor(Object[] values, DocumentSnapshot document, boolean after) {
        Query q = copy();
        q.cursorValues = values;
        q.cursorDocument = document;
        q.cursorAfter = after;
        return q;
    }

    /**
     * The snapshot's existence is not checked here, whereas Firestore throws for a cursor on a
     * missing document.
     */
    public Query startAfter(DocumentSnapshot snapshot) {
        return cursor(null, snapshot, true);
    }

    public Query startAfter(Object... fieldValues) {
        return cursor(fieldValues, null, true);
    }

    public Query startAt(Object... fieldValues) {
        return cursor(fieldValues, null, false);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot d : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
        }
        return Tasks.forResult(new QuerySnapshot(documents, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(null, this, listener, null);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<QuerySnapshot> listener) {
        return db.listen(null, this, listener, activity);
    }

    List<QueryDocumentSnapshot> run() {
        List<String> fields = new ArrayList<>(orderFields);
        List<Boolean> desc = new ArrayList<>(descending);
        for (Filter f : filters) {
            if (fields.isEmpty() && (f.op.equals(">") || f.op.equals("<"))) {
                fields.add(f.field);
                desc.add(false);
            }
        }
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
                if (inCollection(e.getKey()) && matches(e.getValue(), fields)) {
                    result.add(new QueryDocumentSnapshot(db, e.getKey(), e.getValue()));
                }
            }
        }
        result.sort((a, b) -> compare(a.data, a.path, b.data, b.path, fields, desc));
        if (cursorValues != null || cursorDocument != null) {
            result.removeIf(d -> {
                int c = cursorDocument != null
                        ? compare(d.data, d.path, cursorDocument.data, cursorDocument.path, fields, desc)
                        : compareToValues(d.data, fields, desc);
                return cursorAfter ? c <= 0 : c < 0;
            });
        }
        if (limit >= 0 && result.size() > limit) {
            int size = result.size();
            result = new ArrayList<>(limitToLast ? result.subList(size - (int) limit, size) : result.subList(0, (int) limit));
        }
        return result;
    }

    private boolean inCollection(String docPath) {
        String parent = docPath.substring(0, docPath.lastIndexOf('/'));
        return group ? parent.equals(path) || parent.endsWith("/" + path) : parent.equals(path);
    }

    private boolean matches(Map<String, Object> data, List<String> fields) {
        for (String field : fields) {
            if (Values.get(data, field) == null) {
                return false;
            }
        }
        for (Filter f : filters) {
            Object v = Values.get(data, f.field);
            boolean ok;
            switch (f.op) {
                case "==":
                    ok = v != null && Values.compare(v, f.value) == 0;
                    break;
                case "array-contains":
                    ok = v instanceof List && ((List<?>) v).stream().anyMatch(item -> Values.compare(item, f.value) == 0);
                    break;
                case "in":
                    ok = v != null && ((List<?>) f.value).stream().anyMatch(item -> Values.compare(v, item) == 0);
                    break;
                default:
                    int c = Values.compare(v, f.value);
                    ok = Values.rank(v) == Values.rank(f.value) && (f.op.equals(">") ? c > 0 : c < 0);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Map<String, Object> a, String pathA, Map<String, Object> b, String pathB,
                               List<String> fields, List<Boolean> desc) {
        for (int i = 0; i < fields.size(); i++) {
            int c = Values.compare(Values.get(a, fields.get(i)), Values.get(b, fields.get(i)));
            if (c != 0) {
                return desc.get(i) ? -c : c;
            }
        }
        int c = pathA.compareTo(pathB);
        return !desc.isEmpty() && desc.get(desc.size() - 1) ? -c : c;
    }

    private int compareToValues(Map<String, Object> data, List<String> fields, List<Boolean> desc) {
        // Cursor values beyond the ordered fields are ignored here, whereas Firestore throws when
        // more values than orderBy fields are given.
        for (int i = 0; i < cursorValues.length && i < fields.size(); i++) {
            int c = Values.compare(Values.get(data, fields.get(i)), Values.normalize(cursorValues[i]));
            if (c != 0) {
                return desc.get(i) ? -c : c;
            }
        }
        return 0;
    }
}

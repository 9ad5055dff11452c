// Stand-in for Firebase Firestore (not served here): an in-process document store.
// Documents are kept by path; snapshot listeners get their first event at once and one after each
// write that changes their result, on the main looper. A write holding serverTimestamp() is seen
// first with the time pending (read as null), then with Timestamp.now(), as on the writing device.
package com.google.firebase.firestore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final Map<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    interface Op {
        Map<String, Object> apply(Map<String, Object> current) throws FirebaseFirestoreException;
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * No path is checked here, unlike Firestore, which throws for a collection path with an even
     * number of segments.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public Query collectionGroup(String collectionId) {
        return new Query(this, collectionId, true);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Wipes every document and stops every listener. */
    public synchronized Task<Void> clearPersistence() {
        docs.clear();
        for (Watch watch : watches) {
            watch.active = false;
        }
        watches.clear();
        return Tasks.forResult(null);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(this, path, docs.get(path));
    }

    Task<Void> write(String path, Op op) {
        return write(Collections.singletonMap(path, op));
    }

    Task<Void> deleteAll(List<String> paths) {
        Map<String, Op> ops = new LinkedHashMap<>();
        for (String path : paths) {
            ops.put(path, current -> null);
        }
        return write(ops);
    }

    /**
     * Writes are never checked against security rules as in Firestore; only an op that throws,
     * such as an update of a missing document, fails the task.
     */
    private Task<Void> write(Map<String, Op> ops) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            Map<String, Map<String, Object>> next = new HashMap<>();
            try {
                for (Map.Entry<String, Op> e : ops.entrySet()) {
                    next.put(e.getKey(), e.getValue().apply(next.containsKey(e.getKey()) ? next.get(e.getKey()) : docs.get(e.getKey())));
                }
            } catch (FirebaseFirestoreException e) {
                source.setException(e);
                return source.getTask();
            }
            store(next);
            Timestamp now = Timestamp.now();
            Map<String, Map<String, Object>> resolved = new HashMap<>();
            for (Map.Entry<String, Map<String, Object>> e : next.entrySet()) {
                Object data = Values.resolve(e.getValue(), now);
                if (data != null && !data.equals(e.getValue())) {
                    resolved.put(e.getKey(), Values.cast(data));
                }
            }
            if (!resolved.isEmpty()) {
                store(resolved);
            }
        }
        source.setResult(null);
        return source.getTask();
    }

    private void store(Map<String, Map<String, Object>> changes) {
        for (Map.Entry<String, Map<String, Object>> e : changes.entrySet()) {
            if (e.getValue() == null) {
                docs.remove(e.getKey());
            } else {
                docs.put(e.getKey(), e.getValue());
            }
        }
        for (Watch watch : new ArrayList<>(watches)) {
            watch.refresh();
        }
    }

    @SuppressWarnings("unchecked")
    synchronized ListenerRegistration listen(String path, Query query, EventListener<?> listener, Activity activity) {
        Watch watch = new Watch(path, query, (EventListener<Object>) listener);
        watches.add(watch);
        watch.refresh();
        if (activity instanceof LifecycleOwner) {
            activity.runOnUiThread(() -> ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_STOP) {
                    watch.remove();
                }
            }));
        }
        return watch;
    }

    private final class Watch implements ListenerRegistration {
        final String path;
        final Query query;
        final EventListener<Object> listener;
        Object last;
        volatile boolean active = true;

        Watch(String path, Query query, EventListener<Object> listener) {
            this.path = path;
            this.query = query;
            this.listener = listener;
        }

        void refresh() {
            Object event;
            if (query == null) {
                DocumentSnapshot snapshot = snapshot(path);
                if (snapshot.equals(last)) {
                    return;
                }
                event = last = snapshot;
            } else {
                List<QueryDocumentSnapshot> documents = query.run();
                List<DocumentChange> changes = changes(documents);
                if (last != null && changes.isEmpty()) {
                    return;
                }
                last = documents;
                event = new QuerySnapshot(documents, changes);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) {
                    // Listeners here always get a null error, whereas Firestore can report errors
                    // such as a denied permission.
                    listener.onEvent(event, null);
                }
            });
        }

        @SuppressWarnings("unchecked")
        private List<DocumentChange> changes(List<QueryDocumentSnapshot> documents) {
            Map<String, QueryDocumentSnapshot> before = new HashMap<>();
            for (QueryDocumentSnapshot d : last == null ? new ArrayList<QueryDocumentSnapshot>() : (List<QueryDocumentSnapshot>) last) {
                before.put(d.path, d);
            }
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot d : documents) {
                QueryDocumentSnapshot old = before.remove(d.path);
                if (old == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
                } else if (!old.equals(d)) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
                }
            }
            for (QueryDocumentSnapshot d : before.values()) {
                changes.add(0, new DocumentChange(DocumentChange.Type.REMOVED, d));
            }
            return changes;
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                active = false;
                watches.remove(this);
            }
        }
    }
}

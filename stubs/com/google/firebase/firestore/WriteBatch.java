// Stand-in for com.google.firebase.firestore.WriteBatch (Cloud Firestore): the queued writes are
// applied together to the local store on commit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Queues writes and applies them together to the locally saved store on commit, under a lock on
 * FirebaseFirestore, so the returned task has already finished.
 */
public class WriteBatch {

    private final List<Write> writes = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        return put(documentRef, data, false);
    }

    /**
     * The data is converted now, so a value of an unsupported type throws here as in the SDK.
     */
    @SuppressWarnings("unchecked")
    WriteBatch put(DocumentReference documentRef, Object data, boolean merge) {
        // Only maps are accepted in this stub, unlike Firestore, which also stores plain Java
        // objects by their properties.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Only maps are stored as documents");
        }
        writes.add(new Write(documentRef.path, (HashMap<String, Object>) FirebaseFirestore.toStored(data), merge));
        return this;
    }

    public Task<Void> commit() {
        TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        try {
            synchronized (FirebaseFirestore.class) {
                TreeMap<String, HashMap<String, Object>> store = FirebaseFirestore.load();
                for (Write write : writes) {
                    HashMap<String, Object> current = store.get(write.path);
                    if (write.merge && current != null) {
                        FirebaseFirestore.merge(current, write.data);
                    } else {
                        store.put(write.path, write.data);
                    }
                }
                FirebaseFirestore.save(store);
            }
            completion.setResult(null);
        } catch (IOException e) {
            completion.setException(e);
        }
        return completion.getTask();
    }

    private static final class Write {
        final String path;
        final HashMap<String, Object> data;
        final boolean merge;

        Write(String path, HashMap<String, Object> data, boolean merge) {
            this.path = path;
            this.data = data;
            this.merge = merge;
        }
    }
}

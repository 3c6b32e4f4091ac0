// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore): a document of
// the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class DocumentReference {

    final String path;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.path = collectionPath + "/" + id;
        this.id = id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + FirebaseFirestore.checkSegment(collectionPath));
    }

    /**
     * SetOptions.merge() is the only option there is, so the fields are always merged into the
     * document; a missing document is created.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return new WriteBatch().put(this, data, true).commit();
    }

    /**
     * A missing document gives a snapshot whose fields all read as null, as in the SDK.
     */
    public Task<DocumentSnapshot> get(Source source) {
        TaskCompletionSource<DocumentSnapshot> completion = new TaskCompletionSource<>();
        try {
            completion.setResult(new DocumentSnapshot(id, FirebaseFirestore.load().get(path)));
        } catch (IOException e) {
            completion.setException(e);
        }
        return completion.getTask();
    }
}

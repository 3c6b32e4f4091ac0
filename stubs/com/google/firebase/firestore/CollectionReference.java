// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore): a collection
// of the local store.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path, Collections.<Query.Filter>emptyList(), Collections.<Query.Order>emptyList());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(collectionPath, FirebaseFirestore.checkSegment(documentPath));
    }
}

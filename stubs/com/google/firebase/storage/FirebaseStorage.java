// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage.FirebaseStorage): no
// bucket is reachable here, so objects are files under "firebase-storage" in the app's files folder.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private final Context context;

    private FirebaseStorage(Context context) {
        this.context = context;
    }

    /**
     * A new handle on every call, so each Robolectric test stores in its own files folder.
     */
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(FirebaseApp.getInstance().getApplicationContext());
    }

    public StorageReference getReference() {
        return new StorageReference(context, new File(context.getFilesDir(), "firebase-storage"), "");
    }
}

// Stand-in for com.google.firebase.FirebaseApp (Firebase SDK): no Firebase project is configured
// here, so it only hands the other Firebase stand-ins the running application's context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    /**
     * The application of this process as ActivityThread reports it, which also holds under
     * Robolectric. It is looked up on every call, so each Robolectric test gets its own.
     */
    public Context getApplicationContext() {
        Object application = null;
        try {
            application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Falls through to the exception below.
        }
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return (Context) application;
    }
}

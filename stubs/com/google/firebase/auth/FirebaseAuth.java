// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): no sign-in server
// is reachable here. The user that the stand-in sign-in screen (com.firebase.ui.auth.SignInActivity)
// signs in is kept in the app's shared preferences, so it stays signed in until signOut.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {

    private static final String PREFS_NAME = "firebase_auth";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Null while nobody is signed in.
     */
    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            return null;
        }
        return new FirebaseUser(uid, prefs.getString("email", null), prefs.getString("display_name", null));
    }

    public Task<Void> updateCurrentUser(FirebaseUser user) {
        prefs().edit()
                .putString("uid", user.getUid())
                .putString("email", user.getEmail())
                .putString("display_name", user.getDisplayName())
                .apply();
        return Tasks.forResult(null);
    }

    public void signOut() {
        prefs().edit().clear().apply();
    }

    private static SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

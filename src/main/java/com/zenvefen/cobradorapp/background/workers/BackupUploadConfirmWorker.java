/*
 * Runs first in the backup upload chain and decides whether the later steps may run. It checks, in
 * order, that a cloud device id is stored, that a Firebase user is signed in, that this user
 * matches the stored cloud user, and that the subscription expiry plus two days has not passed.
 * Each failed check records status, warning type and message in AppPrefs, writes an upload log
 * line and returns failure with the message under KEY_BACKUP_LOG; WorkManager then stops the
 * dependent requests. getCloudSubscription blocks the worker thread, polling a flag that the
 * Firestore listener sets. The expiry check sees the server value when the listener stored it in
 * time, otherwise the value already saved.
 */
package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import java.text.DateFormat;
import java.util.Date;

public class BackupUploadConfirmWorker extends Worker {

    private static final String TAG = BackupUploadConfirmWorker.class.getSimpleName();
    private AppPrefs appPrefs;
    private Context appContext;
    private FirebaseFirestore mFirestore;
    private FirebaseAuth mAuth;
    private CustomUtilities cu;

    /**
     * Filled by getUser; userId is an empty string rather than null when no one is signed in.
     */
    String cloudDeviceId;
    String userId;
    String userEmail;
    String userName;
    /**
     * Set by the Firestore listener in getCloudSubscription and polled on the worker thread to end
     * its wait.
     */
    boolean wasRetrieved = false;

    public BackupUploadConfirmWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
        appPrefs = new AppPrefs(appContext);
        cu = new CustomUtilities();
        mFirestore = FirebaseFirestore.getInstance();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Started");
        appPrefs.setLogs("Upload-Logs", TAG + ":" + "Started:", false);
        appPrefs.setBackupCurrentProcess("Confirmation Process : Started");
        // This start time is also what the worker returns on success under
        // KEY_BACKUP_FILE_REFERENCE.
        appPrefs.setBackupLastExecution(System.currentTimeMillis());
        appPrefs.setBackupCurrentStatus("Started");
        // Clear the warning left by an earlier run, so any warning shown afterwards belongs to
        // this run.
        appPrefs.setBackupWarningType(Constants.WARNING_NOAPPLY);
        appPrefs.setBackupWarningMsg("");

        try {
            // Confirmation of Devices
            appPrefs.setBackupCurrentProcess("Confirmation Process : Device Validation");
            appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupCurrentProcess(), false);
            cloudDeviceId = appPrefs.getBackupCloudDevice();
            // Fail before any Firebase call when no cloud device id is stored.
            if (cloudDeviceId.equals("")) {
                appPrefs.setBackupCurrentStatus("On Failure");
                appPrefs.setBackupWarningType(Constants.WARNING_DEVICE_INVALID);
                appPrefs.setBackupWarningMsg("Device is null or invalid");
                appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupWarningMsg(), false);
                return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
            }

            // Confirmation of User Login cloud signed in firebase
            appPrefs.setBackupCurrentProcess("Confirmation Process : User Validation");
            appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupCurrentProcess(), false);
            getUser();
            // getUser leaves an empty id when FirebaseAuth has no current user.
            if (userId.equals("")) {
                appPrefs.setBackupCurrentStatus("On Failure");
                appPrefs.setBackupWarningType(Constants.WARNING_USER_NULL);
                appPrefs.setBackupWarningMsg("Need a user");
                appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupWarningMsg(), false);
                return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
            }

            // The signed-in account must be the one stored as the backup's cloud user; signing in
            // with another account fails here.
            if(!userId.equals(appPrefs.getBackupCloudUser())) {
                appPrefs.setBackupCurrentStatus("On Failure");
                appPrefs.setBackupWarningType(Constants.WARNING_USER_INVALID);
                appPrefs.setBackupWarningMsg("User invalid or different");
                appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupWarningMsg(), false);
                return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
            }


            // Confirmation of Subscription
            appPrefs.setBackupCurrentProcess("Confirmation Process : Subscription Validation");
            appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupCurrentProcess(), false);
            // Refreshes the stored expiry from the server; the check below always reads it back
            // from AppPrefs.
            getCloudSubscription(userId);
            boolean expired = false;
            // Two days of grace after the expiry time
            if(System.currentTimeMillis() > (appPrefs.getBackupExpiryTimeMillis() + 172800000)) {
                // Example: for an expiry of 1,000,000,000,000 ms the run fails only once the clock
                // passes 1,000,172,800,000 ms.
                expired = true;
            }
            if (expired) {
                appPrefs.setBackupCurrentStatus("On Failure");
                appPrefs.setBackupWarningType(100);
                Date resultdate = new Date(appPrefs.getBackupExpiryTimeMillis());
                // The message holds both the raw millis and the same instant as a locale-formatted
                // date.
                appPrefs.setBackupWarningMsg("Subscription Expired Date : " + appPrefs.getBackupExpiryTimeMillis() + "  " + DateFormat.getDateTimeInstance().format(resultdate));
                appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupWarningMsg(), false);
                return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
            }

            appPrefs.setBackupCurrentProcess("Confirmation Process : Completed");
            appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupCurrentProcess(), false);
            // WorkManager hands a finished request's output to the next request in the chain as
            // input.
            return Worker.Result.success(new Data.Builder().putLong("KEY_BACKUP_FILE_REFERENCE", appPrefs.getBackupLastExecution()).build());

        } catch (Throwable throwable) {
            // Any throwable from the steps above is reported as WARNING_OTHERS with its message.
            Log.e(TAG, "Error to upload file", throwable);
            appPrefs.setBackupCurrentStatus("On Failure");
            appPrefs.setBackupWarningType(Constants.WARNING_OTHERS);
            appPrefs.setBackupWarningMsg("Error during initial validation : " + throwable.getMessage());
            appPrefs.setLogs("Upload-Logs", TAG + ":" + appPrefs.getBackupWarningMsg(), false);
            return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
        }
    }

    /**
     * Reads uBackups/{userId} from the server only, skipping the local cache, and stores its
     * expiryTimeMillis string as a long in AppPrefs. A missing document or field, or a failed
     * read, leaves the stored value as it was. The loop below then waits with up to 91 calls to
     * cu.sleep(1).
     */
    public void getCloudSubscription(final String userId) {
        wasRetrieved = false;
        mFirestore.collection("uBackups").document(userId).get(Source.SERVER).addOnCompleteListener(
                new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        wasRetrieved = true;
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            String expiryTimeMillis = "";
                            if (document.getString("expiryTimeMillis") != null) {
                                expiryTimeMillis = document.getString("expiryTimeMillis");
                            }

                            if (!expiryTimeMillis.equals(""))
                                appPrefs.setBackupExpiryTimeMillis(Long.parseLong(expiryTimeMillis));

                        } else {
                            Log.d(TAG, "Cached get failed: ", task.getException());
                        }
                    }
                });

        // Wait for the server answer before going on
        for (int x=0;x<=90;x++) {
            if (!wasRetrieved) {
                cu.sleep(1);
            } else {
                // Any value past the bound ends the loop as soon as the listener has run.
                x=91;
            }
        }
    }

    /**
     * Copies uid, email and display name of the current Firebase user into fields, or empty
     * strings when none is signed in, so doWork can use equals without a null check.
     */
    private void getUser() {
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            // User id, email address and display name
            userId = currentUser.getUid();
            userEmail = currentUser.getEmail();
            userName = currentUser.getDisplayName();
        } else {
            userId = "";
            userEmail = "";
            userName = "";
        }
    }
}

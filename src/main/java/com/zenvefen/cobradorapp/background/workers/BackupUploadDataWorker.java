/*
 * Uploads the CSV backup file named in its input to Firebase Storage, unless its content matches
 * the last upload the server has confirmed for this user and device. First, when the last
 * attempted reference differs from the confirmed one, it refreshes the confirmed reference from
 * the Firestore device document. It uploads straight away when nothing is confirmed yet, the
 * references are far enough apart, or the upload is forced; otherwise it compares the current CSV
 * with the previous one byte for byte. After a successful upload it records the new reference as
 * the last attempted one, deletes the previous file when it differed, and reads the server
 * reference again. getLastBackupUpload and includesForUploadFiles start Firebase tasks, then block
 * the worker thread, polling a flag or the shared PairValue status until listeners report or the
 * wait runs out.
 */
package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.PairValue;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class BackupUploadDataWorker extends Worker {

    private static final String TAG = BackupUploadDataWorker.class.getSimpleName();
    private AppPrefs appPrefs;
    private FirebaseAuth mAuth;
    private Context appContext;
    private CustomUtilities cu;
    private FirebaseFirestore mFirestore;

    /**
     * Read from AppPrefs at the start of doWork; used for the Firestore path and the upload
     * metadata.
     */
    private String cloudUserId;
    private String cloudDeviceId;
    /**
     * Written by the Firestore listener and read by the polling loop on the worker thread;
     * volatile makes the listener's write visible to that loop.
     */
    volatile boolean wasRetrieved = false;

    public BackupUploadDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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
        appPrefs.setLogs("Upload-Logs", "Started:" + TAG, false);
        appPrefs.setBackupCurrentProcess("CVS File Upload : Started");
        appPrefs.setEnableBackupReminder(false);

        // Input data includes the output of the request before this one in the chain, merged with
        // FORCE_UPLOAD from the coordinator.
        String urlRouteFile = getInputData().getString("KEY_BACKUP_FILE_URI");
        // A missing reference reads as 0; it is kept boxed because its toString builds the current
        // file name below.
        Long fileReferenceDate = getInputData().getLong("KEY_BACKUP_FILE_REFERENCE", 0);
        boolean forceUpload = getInputData().getBoolean("FORCE_UPLOAD", false);

        cloudUserId = appPrefs.getBackupCloudUser();
        cloudDeviceId = appPrefs.getBackupCloudDevice();

        appPrefs.setBackupCurrentProcess("CVS File Upload : URI Validation");
        // TextUtils.isEmpty covers both null and empty, and nothing has been read from the server
        // yet at this point.
        if (TextUtils.isEmpty(urlRouteFile)) {
            appPrefs.setBackupCurrentStatus("On Failure");
            appPrefs.setBackupWarningType(Constants.WARNING_OTHERS);
            appPrefs.setBackupWarningMsg("Error during uploading : Empty uri");
            Log.e(TAG, "HERE Error1");
            return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
        }

        try {
            boolean skipUpload = false;
            boolean deleteFile = false;
            File deleteComparativeFile = null;

            appPrefs.setBackupCurrentProcess("CVS File Upload : Confirming last upload");
            // Refresh the completed upload reference when it differs from the last attempted one
            if (appPrefs.getBackupLastUpload() != appPrefs.getBackupCompleteUpload()) {
                // Get the last upload completed
                getLastBackupUpload(cloudUserId, cloudDeviceId);
            }

            // A confirmed reference of 0 means no upload has been confirmed yet, so the file is
            // uploaded without comparison.
            if (appPrefs.getBackupCompleteUpload() != 0) {
                // Within 24 hrs of the last completed upload, compare contents unless the upload is forced
                if (fileReferenceDate - appPrefs.getBackupCompleteUpload() > Constants.BACKUP_TIME_COMPARE_FILE || forceUpload) {
                    // Keep upload the file
                    appPrefs.setLogs("Upload-Logs", TAG + ":" + "doWork() Continue with Upload file", false);
                } else {
                    appPrefs.setLogs("Upload-Logs", TAG + ":" + "doWork() Make File Comparative", false);
                    // Check if is necessary to upload the file based on content against the lastone
                    String lastestuploadfile = "capp_upload_v{version}.csv".replace("{version}", appPrefs.getBackupCompleteUpload().toString());
                    // Example: a confirmed reference of 123 and a current one of 456 compare
                    // capp_upload_v123.csv with capp_upload_v456.csv, both in the BackupsAutomatic
                    // folder.
                    File csvFileLastVersion = new File(cu.getAppPath(appContext, "BackupsAutomatic"), lastestuploadfile);
                    String filename = "capp_upload_v{version}.csv".replace("{version}", fileReferenceDate.toString());
                    File csvFileCurrentVersion = new File(cu.getAppPath(appContext, "BackupsAutomatic"), filename);
                    // isEqual is true when both files are missing and false when only one exists
                    // or reading fails, so a missing previous file leads to an upload.
                    if (isEqual(csvFileLastVersion, csvFileCurrentVersion)) {
                        appPrefs.setLogs("Upload-Logs", TAG + ":" + "doWork() File EQUAL last one", false);
                        skipUpload = true;
                        deleteFile = false;
                    } else {
                        // The previous version is kept until the new upload succeeds and removed
                        // only then.
                        deleteFile = true;
                        deleteComparativeFile = csvFileLastVersion;
                    }
                }
            }

            // Nothing changed against the last completed upload
            if (skipUpload) {
                // Returns success, so the image step after it still runs, and leaves the last
                // upload references untouched.
                appPrefs.setBackupCurrentProcess("CVS File Upload : Finished because no change against last upload");
                appPrefs.setBackupCurrentStatus("Completed");
                return Worker.Result.success(new Data.Builder().putString("KEY_BACKUP_FILE_UPLOAD", "File without change against last backup").build());
            } else {
                appPrefs.setBackupCurrentProcess("CVS File Upload : Uploading File");
                // Blocks until the upload succeeds or the wait inside includesForUploadFiles ends.
                PairValue result = includesForUploadFiles(Uri.parse(urlRouteFile));
                // The upload's final status is stored first and replaced with On Failure below
                // when it is not success.
                appPrefs.setBackupCurrentStatus(result.getStatus());
                // An upload still in progress or paused when the wait ends counts as a failure.
                if (result.getStatus() == "On Success") {
                    // Until the server's confirmed reference matches this value, the next run
                    // finds the two references different and reads the device document again.
                    appPrefs.setBackupLastUpload(fileReferenceDate);
                    // Remove the previous version's file now that the new one is uploaded
                    if (deleteFile) {
                        try {
                            // deleteComparativeFile is always set whenever deleteFile is true, and
                            // only a plain existing file is removed.
                            if (deleteComparativeFile.exists()) {
                                if (!deleteComparativeFile.isDirectory()) {
                                    deleteComparativeFile.delete();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error when remove the last file", e);
                        }
                    }

                    // Pauses via cu.sleep(10) before reading the device document again for the new
                    // confirmed reference.
                    cu.sleep(10);
                    // Get the last upload completed
                    getLastBackupUpload(cloudUserId, cloudDeviceId);

                    appPrefs.setBackupCurrentProcess("CVS File Upload : Completed successfully");
                    return Worker.Result.success(new Data.Builder().putString("KEY_BACKUP_FILE_UPLOAD", result.getMessage()).build());
                } else {
                    // The message is whatever the last listener wrote, such as a progress
                    // percentage when the wait ran out mid-upload, or Started when no listener
                    // fired.
                    appPrefs.setBackupCurrentStatus("On Failure");
                    appPrefs.setBackupWarningType(Constants.WARNING_OTHERS);
                    appPrefs.setBackupWarningMsg("Error during uploading : " + result.getMessage());
                    Log.e(TAG, "HERE Error2");
                    return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
                }
            }
        } catch (Throwable throwable) {
            // Exceptions from the comparison, deletion or refresh steps end here and are reported
            // as WARNING_OTHERS.
            Log.e(TAG, "Error to upload file", throwable);
            appPrefs.setBackupCurrentStatus("On Failure");
            appPrefs.setBackupWarningType(Constants.WARNING_OTHERS);
            appPrefs.setBackupWarningMsg("Error during uploading : " + throwable.getMessage());
            Log.e(TAG, "HERE Error3");
            return Worker.Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());
        }
    }

    /**
     * Reads uBackups/{userId}/devices/{deviceId} from the server only. When its
     * last_upload_reference string is present and non-empty, it stores that value as the confirmed
     * reference and sets the last backup date to today. A missing document or field, a failed
     * read, or a read slower than the wait leaves both values unchanged.
     */
    public void getLastBackupUpload(final String userId, String deviceId) {
        appPrefs.setLogs("Upload-Logs", TAG + ":" + "getLastBackupUpload() Start", false);
        wasRetrieved = false;
        mFirestore.collection("uBackups").document(userId)
                .collection("devices").document(deviceId)
                .get(Source.SERVER)
                .addOnCompleteListener(
                        new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    appPrefs.setLogs("Upload-Logs", TAG + ":" + "getLastBackupUpload() Success", false);
                                    DocumentSnapshot document = task.getResult();
                                    String last_upload_reference = "";
                                    if (document.getString("last_upload_reference") != null) {
                                        last_upload_reference = document.getString("last_upload_reference");
                                    }

                                    if (!last_upload_reference.equals("")) {
                                        // A non-numeric reference makes parseLong throw here, so
                                        // the flag below is never set and the caller waits the
                                        // full loop.
                                        appPrefs.setBackupCompleteUpload(Long.parseLong(last_upload_reference));
                                        appPrefs.setLastBackup(cu.todayLongFormat());
                                    }

                                } else {
                                    Log.d(TAG, "Cached get failed: ", task.getException());
                                    appPrefs.setLogs("Upload-Logs", TAG + ":" + "getLastBackupUpload() Failed", false);
                                }
                                // Set last, so the wait below ends only after the reference is stored
                                wasRetrieved = true;
                            }
                        });

        // Wait for the server answer before going on
        for (int x = 0; x <= 30; x++) {
            // At most 31 passes, each calling cu.sleep(1), until the listener sets the flag; 91 is
            // just past the bound and exits at once.
            if (!wasRetrieved) {
                cu.sleep(1);
            } else {
                x = 91;
            }
        }

        appPrefs.setLogs("Upload-Logs", TAG + ":" + "getLastBackupUpload() Finish", false);

    }

    /**
     * Starts a Firebase Storage upload of the given URI and returns a PairValue whose status and
     * message the task listeners overwrite as events arrive; it starts as Started/Started.
     */
    public PairValue includesForUploadFiles(Uri file) throws FileNotFoundException {
        appPrefs.setLogs("Upload-Logs", TAG + ":" + "includesForUploadFiles() Start", false);
        final PairValue result = new PairValue("Started", "Started");
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        try {
            // The custom metadata tags the object with the cloud user, device, action and the
            // input reference as strings; a missing reference becomes "0".
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("text/csv")
                    .setCustomMetadata("capp-userid", cloudUserId)
                    .setCustomMetadata("capp-deviceid", cloudDeviceId)
                    .setCustomMetadata("capp-action", "action-backup_csv")
                    .setCustomMetadata("capp-reference", Long.toString(getInputData().getLong("KEY_BACKUP_FILE_REFERENCE", 0)))
                    .build();

            // Example: user u1, device d1 and a URI ending in capp_upload_v456.csv give
            // files_backups/u1/devices/d1/data/capp_upload_v456.csv.
            StorageReference fileRef = storageRef.child("files_backups/" + appPrefs.getBackupCloudUser() + "/devices/" + appPrefs.getBackupCloudDevice() + "/data" + "/" + file.getLastPathSegment());

            UploadTask uploadTask = fileRef.putFile(file, metadata);

            // Listen for state changes, errors, and completion of the upload.
            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Example: 512 of 2048 bytes gives 25.0; with a total of 0 bytes the double
                    // division yields NaN instead of throwing.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    result.setStatus("On Progress");
                    result.setMessage("Upload is " + progress + "% done");
                    Log.d(TAG, "Upload is " + progress + "% done");
                }
            }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                    result.setStatus("On Paused");
                    result.setMessage("Upload was paused");
                    Log.d(TAG, "Upload was paused");
                    appPrefs.setLogs("Upload-Logs", TAG + ":" + "includesForUploadFiles() Pause Upload", false);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle unsuccessful uploads
                    result.setStatus("On Failure");
                    result.setMessage("Error : " + exception.getMessage());
                    Log.d(TAG, "Error : " + exception.getMessage());
                    appPrefs.setLogs("Upload-Logs", TAG + ":" + "includesForUploadFiles() Error Upload", false);
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    result.setStatus("On Success");
                    result.setMessage("Upload completed");
                    Log.d(TAG, "Upload completed");
                    appPrefs.setLogs("Upload-Logs", TAG + ":" + "includesForUploadFiles() Success Upload", false);
                }
            });

            // Wait for the upload to finish before returning
            for (int x = 0; x <= 30; x++) {
                // Only On Success ends the wait early, so a failed upload still sleeps through all
                // 31 passes before its failure status is returned.
                if (result.getStatus() != "On Success") {
                    cu.sleep(1);
                } else {
                    x = 91;
                }
            }

            appPrefs.setLogs("Upload-Logs", TAG + ":" + "includesForUploadFiles() Finish", false);
            // The upload task is not cancelled here when the wait runs out; its listeners may
            // still write to result afterwards.
            return result;
        } catch (Throwable throwable) {
            // Covers errors while building the metadata or reference, or starting the upload task.
            result.setStatus("On Failure");
            result.setMessage(throwable.getMessage());
            Log.d(TAG, "Error : " + throwable.getMessage());
            appPrefs.setLogs("Upload-Logs", TAG + ":" + "includesForUploadFiles() Error Catch", false);
            return result;
        }

    }

    /**
     * Compares the two files byte for byte with commons-io; an IOException, as when either path is
     * a directory, is printed and read as not equal.
     */
    private static boolean isEqual(File firstFile, File secondFile) {
        try {
            return FileUtils.contentEquals(firstFile, secondFile);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Builds and enqueues the backup upload chain: the confirm, file, data and images workers run one
 * after another under the unique name upload_work. Each step waits for a connected network, and an
 * image download worker is appended while download attempts remain. REPLACE cancels any unfinished
 * chain of that name, and a failing step stops the steps after it. The worker returns success once
 * the chain is enqueued, not when it finishes. It passes its FORCE_UPLOAD input on to the data
 * worker only.
 */
package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;

public class BackupUploadCoordinatorWorker extends Worker {

    private static final String TAG = BackupUploadCoordinatorWorker.class.getSimpleName();
    private WorkManager mWorkManager;
    private AppPrefs appPrefs;
    private Context appContext;

    public BackupUploadCoordinatorWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
        appPrefs = new AppPrefs(appContext);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Started");
        appPrefs.setLogs("Upload-Logs", TAG + ":" + "Started:", false);
        CustomUtilities cu = new CustomUtilities();
        mWorkManager = WorkManager.getInstance(appContext);
        // Reads as false when the request was scheduled without this input.
        boolean forceUpload = getInputData().getBoolean("FORCE_UPLOAD", false);

        try {
            // Create initial working constraints.
            Constraints uploadConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            /* ORDER TASK used to set the Schedule task for backups */
            WorkContinuation uploadWork = mWorkManager.beginUniqueWork("upload_work", ExistingWorkPolicy.REPLACE,new OneTimeWorkRequest.Builder(BackupUploadConfirmWorker.class)
                            .setConstraints(uploadConstraints)
                            .build())
                    .then(new OneTimeWorkRequest.Builder(BackupUploadFileWorker.class)
                            .setConstraints(uploadConstraints)
                            .build())
                    .then(new OneTimeWorkRequest.Builder(BackupUploadDataWorker.class)
                            .setInputData(createInputs(forceUpload))
                            .setConstraints(uploadConstraints)
                            .build())
                    .then(new OneTimeWorkRequest.Builder(BackupUploadImagesWorker.class)
                            .setConstraints(uploadConstraints)
                            .build());

            /* Append a download of the pending image files when there are download attempts left */
            appPrefs = new AppPrefs(appContext);
            // Chained after the image upload, so the download runs only when every upload step
            // before it succeeded.
            if(appPrefs.getDownloadImagesAttempts() > 0) {
                appPrefs.setLogs("Download-Logs", TAG + ":" + "Schedule a Download Image Worker, Count : " + appPrefs.getDownloadImagesAttempts(), false);
                OneTimeWorkRequest downloadImages = new OneTimeWorkRequest.Builder(BackupDownloadImagesWorker.class)
                        .setConstraints(uploadConstraints)
                        .build();

                // then returns a new continuation; keeping the result is what puts the download
                // into what enqueue submits.
                uploadWork = uploadWork.then(downloadImages);
            }

            // Nothing runs before this call; after it, the constraints hold each step until a
            // network is connected.
            uploadWork.enqueue();

            // Turns the backup reminder off as soon as a chain is queued, whatever its later
            // outcome.
            appPrefs.setEnableBackupReminder(false);

            Log.e(TAG, "Backup Coordinator : Success ");
            return Result.success(new Data.Builder().putString("KEY_BACKUP_INFO", "Executed").build());

        } catch (Throwable throwable) {
            // Failures while building or enqueuing appear only in this worker's output; no
            // AppPrefs status is written.
            Log.e(TAG, "Error Backup Coordinator  : ", throwable);
            return Result.failure(new Data.Builder().putString("KEY_BACKUP_INFO", "Failure : " + throwable.getMessage()).build());
        }
    }

    /**
     * WorkManager merges the previous step's output into this input, so only FORCE_UPLOAD has to
     * be set here.
     */
    private Data createInputs(boolean forceUpload) {
            Data.Builder builder = new Data.Builder();
            builder.putBoolean("FORCE_UPLOAD", forceUpload);

        return builder.build();
    }

}

/*
 * Builds and enqueues WorkManager requests for backup upload, backup download and notification
 * work, and cancels them by unique work name. The constructor gets the WorkManager instance and
 * two tag-filtered LiveData feeds, which screens read through the two getters to follow a manual
 * upload and the first step of a download. Every enqueue uses a unique name with a REPLACE policy,
 * so calling a method again swaps any pending request under that name for the new one. Names and
 * tags come from Constants, and a cancel only reaches work enqueued under the same name.
 */
package com.zenvefen.cobradorapp.background;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenvefen.cobradorapp.background.workers.BackupDownloadDataWorker;
import com.zenvefen.cobradorapp.background.workers.BackupDownloadDatabaseWorker;
import com.zenvefen.cobradorapp.background.workers.BackupDownloadImagesWorker;
import com.zenvefen.cobradorapp.background.workers.BackupUploadCoordinatorWorker;
import com.zenvefen.cobradorapp.background.workers.NotificationsWorker;
import com.zenvefen.cobradorapp.bl.AppPrefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the application context rather than the Application passed in, and uses it later to build
 * AppPrefs and fetch WorkManager.
 */
public class BackgroundModel extends ViewModel {
    private static final String TAG = "BackgroundModel";

    private final Context applicationContext;
    private WorkManager mWorkManager;
    /**
     * Follows only work tagged DOWNLOAD_WORK_TAG_DATA, the first request of the download chain;
     * the restore and image steps carry other tags and never show up here.
     */
    private LiveData<List<WorkInfo>> downloadWork;

    /**
     * Follows the manual upload from uploadWork; the periodic upload carries a different tag, so
     * scheduled runs are not reported through this feed.
     */
    private LiveData<List<WorkInfo>> uploadWork;

    public LiveData<List<WorkInfo>> getOutputDownloadInfo() {
        return downloadWork;
    }

    public LiveData<List<WorkInfo>> getOutputUploadInfo() {
        return uploadWork;
    }

    public BackgroundModel(@NonNull Application application) {
        super();
        applicationContext = application.getApplicationContext();
        mWorkManager = WorkManager.getInstance(application);
        // Both feeds are created once here; WorkManager keeps them updated as matching work
        // changes state, so observers need no new query after an enqueue.
        downloadWork = mWorkManager.getWorkInfosByTagLiveData(Constants.DOWNLOAD_WORK_TAG_DATA);
        uploadWork = mWorkManager.getWorkInfosByTagLiveData(Constants.UPLOAD_WORK_TAG_COORDINATOR);
    }

    /**
     * Uses the stored backup frequency as the repeat interval in hours; for example a stored value
     * of 2 repeats the coordinator about every two hours, first running at least 10 minutes after
     * scheduling and only while a network is connected.
     */
    public void scheduleUploadWork() {
        AppPrefs localSettings = new AppPrefs(applicationContext);
        // Writes a start entry to the upload log before scheduling, so each reschedule is logged
        // even if the worker never runs.
        localSettings.setLogs(Constants.UPLOAD_LOGS, TAG + ":Started:", false);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Input force=false lets the coordinator tell a scheduled run from a manual one started by
        // uploadWork.
        PeriodicWorkRequest scheduledRequest = new PeriodicWorkRequest.Builder(BackupUploadCoordinatorWorker.class,
                localSettings.getBackupAutomaticFrequency(), TimeUnit.HOURS)
                .setInitialDelay(Constants.BACKUP_UPLOAD_DELAY_MINUTES, TimeUnit.MINUTES)
                .setInputData(createInputs(false))
                .setConstraints(constraints)
                .addTag(Constants.UPLOAD_WORK_TAG_COORDINATOR_SCHEDULE)
                .build();

        // REPLACE cancels the current periodic upload and starts a new period, which is how a
        // changed frequency takes effect; each call also restarts the 10 minute initial delay.
        mWorkManager.enqueueUniquePeriodicWork(Constants.UPLOAD_WORK_NAME_COORDINATOR_SCHEDULE, ExistingPeriodicWorkPolicy.REPLACE, scheduledRequest);
    }

    public void scheduleNotificationsWork() {
        Constraints constraints = new Constraints.Builder()
                .build();

        // Repeats every 4 hours after a 10 minute delay, with no network requirement.
        PeriodicWorkRequest scheduledRequest = new PeriodicWorkRequest
                .Builder(NotificationsWorker.class, Constants.BACKUP_REPEAT_INTERVALS_HOURS, TimeUnit.HOURS)
                .setInitialDelay(Constants.BACKUP_UPLOAD_DELAY_MINUTES, TimeUnit.MINUTES)
                .addTag(Constants.NOTIFICATIONS_WORK_TAG_SCHEDULE)
                .build();

        mWorkManager.enqueueUniquePeriodicWork(Constants.NOTIFICATIONS_WORK_NAME_SCHEDULE, ExistingPeriodicWorkPolicy.REPLACE, scheduledRequest);
    }

    /**
     * A second call before the first run starts replaces it, so at most one such run is pending.
     */
    public void notificationsWork() {
        WorkManager workManager = WorkManager.getInstance(applicationContext);

        Constraints constraints = new Constraints.Builder()
                .build();

        OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationsWorker.class)
                .addTag(Constants.NOTIFICATIONS_WORK_TAG)
                .setConstraints(constraints)
                .build();

        workManager.beginUniqueWork(Constants.NOTIFICATIONS_WORK_NAME,
                ExistingWorkPolicy.REPLACE, notificationWork)
                .enqueue();
    }

    /**
     * Starts a forced upload (force=true) that waits for a network connection; the coordinator tag
     * makes its progress visible through getOutputUploadInfo.
     */
    public void uploadWork() {
        WorkManager workManager = WorkManager.getInstance(applicationContext);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupUploadCoordinatorWorker.class)
                .setInputData(createInputs(true))
                .addTag(Constants.UPLOAD_WORK_TAG_COORDINATOR)
                .setConstraints(constraints)
                .build();

        // REPLACE cancels an upload still pending or running under this name, so repeated calls
        // leave a single request.
        workManager.beginUniqueWork(Constants.UPLOAD_WORK_NAME_COORDINATOR,
                ExistingWorkPolicy.REPLACE, request)
                .enqueue();
    }

    /**
     * File and device ids go only to the first step; WorkManager passes each step's output data on
     * as the next step's input, and if a step fails the steps after it do not run.
     */
    public void downloadWork(String deviceId, String fileStored, String uniqueDownloadWorkCode) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data downloadData = new Data.Builder()
                .putString(Constants.KEY_INPUT_DOWNLOAD_FILE, fileStored)
                .putString(Constants.KEY_INPUT_DOWNLOAD_DEVICE, deviceId)
                .build();

        OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(BackupDownloadDataWorker.class)
                .setConstraints(constraints)
                .setInputData(downloadData)
                .addTag(Constants.DOWNLOAD_WORK_TAG_DATA)
                .build();

        OneTimeWorkRequest restoreTables = new OneTimeWorkRequest.Builder(BackupDownloadDatabaseWorker.class)
                .setConstraints(constraints)
                .addTag(Constants.DOWNLOAD_WORK_TAG_DATABASE)
                .build();

        OneTimeWorkRequest downloadImages = new OneTimeWorkRequest.Builder(BackupDownloadImagesWorker.class)
                .setConstraints(constraints)
                .addTag(Constants.DOWNLOAD_WORK_TAG_IMAGES)
                .build();

        // Data download, then database restore, then image download, run in sequence
        mWorkManager.beginUniqueWork(uniqueDownloadWorkCode,
                ExistingWorkPolicy.REPLACE, downloadRequest)
                .then(restoreTables)
                .then(downloadImages)
                .enqueue();
    }

    /**
     * Cancels the scheduled and manual upload names, UPLOAD_WORK_NAME, and a download chain under
     * DOWNLOAD_WORK_NAME_COORDINATOR; names with nothing enqueued are ignored, and notification
     * work keeps running.
     */
    public void cancelWorks() {
        Log.i(TAG, "#HERE cancelWorks() Started");

        mWorkManager.cancelUniqueWork(Constants.UPLOAD_WORK_NAME_COORDINATOR_SCHEDULE);
        mWorkManager.cancelUniqueWork(Constants.UPLOAD_WORK_NAME_COORDINATOR);
        mWorkManager.cancelUniqueWork(Constants.UPLOAD_WORK_NAME);

        mWorkManager.cancelUniqueWork(Constants.DOWNLOAD_WORK_NAME_COORDINATOR);
    }

    public void cancelDownloadWork() {
        Log.i(TAG, "#HERE cancelDownloadWork Started");
        // Stops a chain only if its caller passed DOWNLOAD_WORK_NAME_COORDINATOR as
        // uniqueDownloadWorkCode; a chain under any other name is unaffected.
        mWorkManager.cancelUniqueWork(Constants.DOWNLOAD_WORK_NAME_COORDINATOR);
    }

    public void cancelScheduleUploadWork() {
        Log.i(TAG, "#HERE cancelNotificationsWork Started");
        // Stops future scheduled uploads while leaving a manual upload under its own name running.
        mWorkManager.cancelUniqueWork(Constants.UPLOAD_WORK_NAME_COORDINATOR_SCHEDULE);
    }

    public void cancelScheduleNotificationsWork() {
        Log.i(TAG, "#HERE cancelNotificationsWork Started");
        mWorkManager.cancelUniqueWork(Constants.NOTIFICATIONS_WORK_NAME_SCHEDULE);
    }


    /**
     * Create the input data bundle for the upload coordinator
     *
     * @return Data which contains the force upload flag
     */
    private Data createInputs(boolean isForce) {
        // Called with true from uploadWork and false from scheduleUploadWork; the coordinator
        // reads the flag under INPUT_FORCE_UPLOAD.
        Data.Builder builder = new Data.Builder();
        builder.putBoolean(Constants.INPUT_FORCE_UPLOAD, isForce);
        return builder.build();
    }
}

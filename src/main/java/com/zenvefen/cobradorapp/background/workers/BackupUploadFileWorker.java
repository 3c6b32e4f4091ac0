/*
 * Exports app data to a CSV file named after the backup reference, then hands on a content Uri for
 * it. The reference comes from the input data. FileGeneratorUtils.exportData writes the file into
 * the "BackupsAutomatic" folder. On success the worker returns the file's Uri and the same
 * reference as output data. A false export result or any thrown error returns failure with a log
 * message. Each step records its progress through AppPrefs.
 */
package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.R;
import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.FileGeneratorUtils;

import java.io.File;

/**
 * Worker Class to prepare CSV File before uploading to Firebase Storage
 */
public class BackupUploadFileWorker extends Worker {
    private static final String TAG = "BackupUploadFileWorker";

    private AppPrefs appPrefs;
    private CustomUtilities cu;
    private Context appContext;


    public BackupUploadFileWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.appContext = context;
        this.appPrefs =  new AppPrefs(appContext);
        this.cu =  new CustomUtilities();

    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Started");
        appPrefs.setLogs("Upload-Logs", TAG + ":Started:", false);
        Data filesData;
        // A missing reference reads as 0. For example, reference 17 gives the file name
        // capp_upload_v17.csv, and a missing one gives capp_upload_v0.csv.
        long fileReference = getInputData().getLong("KEY_BACKUP_FILE_REFERENCE", 0);
        Long backupFileRef = Long.valueOf(fileReference);
        appPrefs.setBackupCurrentProcess("CVS File Preparation : Started");
        try {
            String fileName = "capp_upload_v{version}.csv".replace("{version}", backupFileRef.toString());
            boolean result = FileGeneratorUtils.exportData(appContext, "Export", fileName, "BackupsAutomatic");
            if (result) {
                // The path is rebuilt from the same folder label and file name that were passed to
                // exportData.
                File internalFile = new File(cu.getAppPath(appContext, "BackupsAutomatic"), fileName);
                // FileProvider throws IllegalArgumentException when the file lies outside the
                // provider's configured paths, and the catch below turns that into a failure.
                Uri uri = FileProvider.getUriForFile(appContext, "com.zenvefen.cobradorapp.provider", internalFile);
                // Output - Pass the File Uri created above and the File Reference.
                filesData = new Data.Builder().putString("KEY_BACKUP_FILE_URI", uri.toString()).putLong("KEY_BACKUP_FILE_REFERENCE", fileReference).build();
                appPrefs.setBackupCurrentProcess("CVS File Preparation : Completed");
                return ListenableWorker.Result.success(filesData);

            } else {
                // A false export result only updates the process text, leaving the backup status
                // and warning fields unchanged.
                appPrefs.setBackupCurrentProcess("CVS File Preparation : Data Error");
                filesData = new Data.Builder().putString("KEY_BACKUP_LOG", appContext.getString(R.string.wd_export_fail)).build();
                return Result.failure(filesData);
            }
        } catch (Throwable th) { // This Catch Block is for any exception thrown by the above code
            Log.e(TAG, "Error to create backup file", th);
            // Status, warning type and message are written only on this path. The message is read
            // back so the output log matches the stored warning.
            appPrefs.setBackupCurrentStatus("On Failure");
            appPrefs.setBackupWarningType(Constants.WARNING_OTHERS);
            appPrefs.setBackupWarningMsg("Error during File creation : "+th.getMessage());
            filesData = new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build();
            return Result.failure(filesData);
        }

    }


}

/*
 * Downloads one backup CSV from Firebase Storage into local app storage and passes its content URI
 * on as work output. doWork reads the file name and the device from its input data. It resets the
 * image-download counters in AppPrefs, turns template downloads off, and then calls
 * processDownloadFiles. That method starts an asynchronous Storage download whose listeners fill a
 * shared PairValue, while the worker thread polls that object until a final status appears or the
 * loop runs out. On success the URI goes out under KEY_BACKUP_FILE_URI, the key
 * BackupDownloadDatabaseWorker reads as input; on failure a notification is posted and the message
 * goes out under KEY_BACKUP_LOG.
 */
package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.R;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.PairValue;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupDownloadDataWorker extends Worker {
    private static final String TAG = "BackupDownloadDataWorker";

    boolean wasRetrieved = false;
    private String cloudUserId;
    private String cloudDeviceId;
    private Context appContext;
    private AppPrefs appPrefs;
    private CustomUtilities cu;

    public BackupDownloadDataWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.appContext = context;
        appPrefs = new AppPrefs(context);
        cu = new CustomUtilities();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "#HERE doWork() Started");
        cloudUserId = appPrefs.getBackupCloudUser();
        cloudDeviceId = appPrefs.getBackupCloudDevice();
        // Both values come from the work request; the device used in the Storage path is this
        // input value, not the device stored in preferences.
        String downloadFile = getInputData().getString("KEY_INPUT_DOWNLOAD_FILE");
        String downloadDevice = getInputData().getString("KEY_INPUT_DOWNLOAD_DEVICE");
        // Zero attempts makes BackupDownloadImagesWorker return at once, and disabled templates
        // make it skip the template query. BackupDownloadDatabaseWorker restores both only after a
        // successful import, so images and templates wait until the restored data is in place.
        appPrefs.setDownloadImagesAttempts(0);
        appPrefs.setDownloadImagesLastExecution(0);
        appPrefs.setDownloadTemplatesEnabled(false);
        appPrefs.setBackupCurrentProcess("URI Validation");
        try {
            PairValue pv = processDownloadFiles(cloudUserId, downloadDevice, downloadFile);
            // Any status other than On Success counts as a failure, including On Progress left
            // over when the wait loop ends before either listener has run.
            if(pv.getStatus()!="On Success") {
                Log.e(TAG, "#HEREX2 doWork Download Error : "+pv.getMessage());
                String errorMsg = pv.getMessage();
                cu.sendNotification(appContext, BackupDownloadDatabaseWorker.NOTIFICATION_COBRADORAPP,
                        appContext.getString(R.string.set_capp_autobackup_restore)+":"+appContext.getString(R.string.set_download_error_title), "",
                        appContext.getString(R.string.set_download_error_msg).replace("{MessageError}",errorMsg));
                // Failure output carries the message under KEY_BACKUP_LOG, while success output
                // uses KEY_BACKUP_FILE_URI, so only successful runs supply the URI.
                return Result.failure(new Data.Builder()
                        .putString("KEY_BACKUP_LOG", pv.getMessage())
                        .build());
            }else{
                Log.e(TAG, "#HEREX2 doWork Download Success : "+pv.getMessage());
                return Result.success(new Data.Builder()
                        .putString("KEY_BACKUP_FILE_URI", pv.getMessage())
                        .build());

            }
        } catch (Throwable error) {
            // Reached only for errors thrown outside processDownloadFiles' own catch, such as
            // reading input or preferences or building the notification text.
            Log.e(TAG, "Error to Download file", error);
            cu.sendNotification(appContext, BackupDownloadDatabaseWorker.NOTIFICATION_COBRADORAPP,
                    appContext.getString(R.string.set_capp_autobackup_restore)+":"+appContext.getString(R.string.set_download_error_title), "",
                    appContext.getString(R.string.set_download_error_msg).replace("{MessageError}",error.getMessage()));
            return Result.failure(new Data.Builder()
                    .putString("KEY_BACKUP_LOG", error.getMessage())
                    .build());
        }
    }


    /**
     * Returns a PairValue whose status ends as On Success with the local content URI as its
     * message, On Failure with the error text, or On Progress if the wait runs out first.
     */
    public PairValue processDownloadFiles(final String uid, final String deviceId, final String fileStored) throws FileNotFoundException {

        Log.e(TAG, "#HEREX2 processDownloadFiles() ");
        // Shared with the download listeners, which run on another thread and overwrite both
        // fields; it is final so the anonymous classes can capture it.
        final PairValue pv = new PairValue("On Progress","Process Download from FB Stored started");

       try {

            // Remote layout is files_backups/<uid>/devices/<deviceId>/data/<fileStored>; for
            // example, uid u1, device d1 and file b.csv give
            // files_backups/u1/devices/d1/data/b.csv.
            StorageReference  storageReference = FirebaseStorage.getInstance().getReference()
                    .child("files_backups/" + uid + "/devices/"+deviceId+"/data/" + fileStored);

           Log.e(TAG, "#HEREX2 FileStored : files_backups/" + uid + "/devices/"+deviceId+"/data/" + fileStored);

            // create a template file, where will be place the downloaded data
            String mFileName = "capp_download_v{version}.csv";
            // The timestamp gives each download its own name, so an earlier download in the same
            // folder is not overwritten unless two downloads start within the same second.
            mFileName = mFileName.replace("{version}", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));

            Log.e(TAG, "#HEREX2 FileName : " + mFileName);
            final File mFile = new File(cu.getAppPath(appContext, "BackupsAutomatic"), mFileName);
            // Built before the download starts, so an authority or path that FileProvider rejects
            // throws here and the catch below turns it into On Failure before any remote work
            // begins.
            final Uri localFileUri = FileProvider.getUriForFile(appContext, "com.zenvefen.cobradorapp.provider", mFile);
            // getFile returns immediately and the listeners fire later, once the file is written,
            // which is why the loop below has to wait.
            storageReference.getFile(mFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                            // The message first: the worker reads it as soon as it sees the status
                            pv.setMessage(localFileUri.toString());
                            pv.setStatus("On Success");
                            Log.e(TAG, "#HEREX2 processDownloadFiles() : STATUS_ONSUCCESS  URI:"+localFileUri.toString());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            pv.setMessage(exception.getMessage());
                            pv.setStatus("On Failure");
                            Log.d(TAG, "#HEREX2 Error : " + exception.getMessage());
                        }
                    });

            // At most 61 passes; the loop leaves as soon as either listener has set a final
            // status.
            for(int x=0;x<=60;x++){
                if(pv.getStatus()=="On Success" || pv.getStatus()=="On Failure"){
                  break;
                }
                cu.sleep(3);
            }

           return pv;
        } catch (Throwable error) {
           // Errors thrown while setting up the download end here and are reported in the same
           // form as a listener failure.
           pv.setStatus("On Failure");
           pv.setMessage(error.getMessage());
           Log.d(TAG, "#HEREX2 Error : " + error.getMessage());
           return pv;
       }
    }

}

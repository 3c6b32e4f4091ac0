/*
 * Replaces the local database with the contents of a downloaded backup file, then arms the later
 * image and template downloads. doWork takes the file URI from its input under
 * KEY_BACKUP_FILE_URI, opens the shared DataSource and runs processDownloadInsertDB. It closes the
 * DataSource on both the result path and the exception path. The import runs
 * FileProviderUtils.importData twice on the same URI: once with true before anything is dropped,
 * and again with false after the tables have been recreated. The outcome is reported both as a
 * notification and as KEY_BACKUP_LOG output.
 */
package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.R;
import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FileProviderUtils;
import com.zenvefen.cobradorapp.bl.PairValue;
import com.google.firebase.firestore.FirebaseFirestore;

public class BackupDownloadDatabaseWorker extends Worker {

    public static final String CHANNEL_ID = "CAPP-NOTIFICATION";
    /**
     * The same value is passed by this worker and by BackupDownloadDataWorker with each
     * notification they send.
     */
    public static final int NOTIFICATION_COBRADORAPP = 10;

    private static final String TAG = "BackupDownloadDatabaseWorker";
    /**
     * Static, so it is shared by all instances of this worker; doWork creates and opens a new one
     * each run, and processDownloadInsertDB uses it without opening it again.
     */
    private static DataSource datasource;
    private final AppPrefs appPrefs;
    private final CustomUtilities cu;
    private String cloudUserId;
    private String cloudDeviceId;
    private FirebaseFirestore mFirestore;
        private Context appContext;


        public BackupDownloadDatabaseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
            appPrefs = new AppPrefs(context);
            cu = new CustomUtilities();
            this.appContext = context;
        }

        @NonNull
        @Override
        public Result doWork() {

            Log.e(TAG, "Started");

            mFirestore = FirebaseFirestore.getInstance();
            cloudUserId = appPrefs.getBackupCloudUser();
            cloudDeviceId = appPrefs.getBackupCloudDevice();
            // A missing key yields null here; processDownloadInsertDB then throws at its equals
            // check, and the catch below reports the failure.
            String fileUri = getInputData().getString("KEY_BACKUP_FILE_URI");

            appPrefs.setBackupCurrentProcess("Starting Insert data in Download");
            try {
                // Opened before the import because processDownloadInsertDB drops and recreates the
                // tables through this same field.
                datasource = new DataSource(appContext);
                datasource.open();

                PairValue pv = processDownloadInsertDB(fileUri);
                // Closed before the status is checked, so the database is released for both
                // outcomes; the catch closes it for exceptions.
                datasource.close();
                if (pv.getStatus() == "On Success") {
                    cu.sendNotification(appContext, BackupDownloadDatabaseWorker.NOTIFICATION_COBRADORAPP,
                            appContext.getString(R.string.set_capp_autobackup_restore) + ":" + appContext.getString(R.string.set_download_finished_title)
                            , appContext.getString(R.string.set_download_finished_msg), "");
                    return Result.success(new Data.Builder()
                            .putString("KEY_BACKUP_LOG", "Execution was Completed")
                            .build());
                } else {
                    Log.e(TAG, "Error during the Insert in Download : " + pv.getMessage());
                    String errorMsg = pv.getMessage();
                    cu.sendNotification(appContext, BackupDownloadDatabaseWorker.NOTIFICATION_COBRADORAPP,
                            appContext.getString(R.string.set_capp_autobackup_restore) + ":" + appContext.getString(R.string.set_download_error_title)
                            , "", appContext.getString(R.string.set_download_error_msg).replace("{MessageError}", errorMsg));
                    return Result.failure(new Data.Builder()
                            .putString("KEY_BACKUP_LOG", pv.getMessage())
                            .build());
                }

            } catch (Throwable error) {
                // Exceptions from the import or from building the notification end here; the
                // message text replaces {MessageError} in the error notification, as in the branch
                // above.
                Log.e(TAG, "Error during the Insert in Download e : ", error);
                datasource.close();
                cu.sendNotification(appContext, BackupDownloadDatabaseWorker.NOTIFICATION_COBRADORAPP,
                        appContext.getString(R.string.set_capp_autobackup_restore) + ":" + appContext.getString(R.string.set_download_error_title)
                        , "", appContext.getString(R.string.set_download_error_msg).replace("{MessageError}", error.getMessage()));
                return Result.failure(new Data.Builder()
                        .putString("KEY_BACKUP_LOG", error.getMessage())
                        .build());
            }
        }


    /**
     * Follows a fixed order: reject an empty URI, check the file, drop and recreate the tables,
     * import, then arm the image and template downloads. The first step that fails returns On
     * Failure with its own message and skips all later steps.
     */
    public PairValue processDownloadInsertDB(final String fileDownload) {

        final PairValue pv = new PairValue("On Progress","Process started for inserting on Database");

        if(fileDownload.equals("")){
            pv.setStatus("On Failure");
            pv.setMessage("Error Downloaded file is invalid");
            return pv;
        }
        Uri uriToDownloadedFile = Uri.parse(fileDownload);

        boolean isSourceDataValid = false;
        // Validate for a good structure of data Downloaded
        try {
            // This is the first pass, with true. Only a true result lets the method go on to drop
            // anything, so a file rejected here leaves the current tables in place.
            isSourceDataValid = FileProviderUtils.importData(appContext, true, uriToDownloadedFile, appPrefs.getDefaultCurrency());
        }catch (Throwable error){
            pv.setStatus("On Failure");
            pv.setMessage("Error during execution for data validation : "+error.getMessage());
            return pv;
        }

        if (!isSourceDataValid) {
            pv.setStatus("On Failure");
            pv.setMessage("Error with data structure");
            return pv;
        }

        // From here on the old data is dropped; any failure below returns On Failure after the
        // previous tables are already gone.
        datasource.dropTables();
        // The ready flag is cleared and then set only from the result of createTables, so the
        // check below fails the run when table creation returns false; the customer group
        // preference is cleared along with it.
        appPrefs.setIsDBReady(false);
        appPrefs.setCustomerGroup("");
        if (!appPrefs.getIsDBReady()) {
            if (datasource.createTables()) appPrefs.setIsDBReady(true);
            else appPrefs.setIsDBReady(false);
        }

        if (!appPrefs.getIsDBReady()) {
            pv.setStatus("On Failure");
            pv.setMessage("Database was not created, please close the App and try again.");
            return pv;
        }

        boolean isDataImported = false;
        // If the backup was valid, import data to datasource (previously drop/recreate all tables)
        try {
            // Second pass, with false, on the same URI, now against the freshly created tables.
            isDataImported = FileProviderUtils.importData(appContext, false, uriToDownloadedFile, appPrefs.getDefaultCurrency());
        }catch (Throwable error){
            pv.setStatus("On Failure");
            pv.setMessage("Error during execution for data insertion : "+error.getMessage());
            return pv;
        }

        if (!isDataImported) {
            pv.setStatus("On Failure");
            pv.setMessage("Error when data structure during insertion");
            return pv;
        }

        appPrefs.setLogs("Download-Logs",TAG+": Set Images Download Max Attempts 5",false);
        // Arms BackupDownloadImagesWorker: a positive attempt count and enabled templates are what
        // let its runs get past their early exits.
        appPrefs.setDownloadImagesAttempts(Constants.IMAGES_DOWNLOAD_MAX_ATTEMPTS);
        appPrefs.setDownloadTemplatesEnabled(true);

        pv.setStatus("On Success");
        pv.setMessage("Data downloaded was inserted in Local database");
        return pv;
    }
}

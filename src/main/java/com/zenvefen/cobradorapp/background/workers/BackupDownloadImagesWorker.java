/*
 * Fetches templates from Firestore and profile and customer images from Firebase Storage after a
 * restore, within a limited number of spaced-out attempts kept in AppPrefs. doWork ends with
 * success and does nothing when no attempts are left or when too little time has passed since the
 * last run. Otherwise it stamps the time, spends one attempt, and calls downloadTemplates and then
 * downloadImages. Those methods report problems by appending to errorMsg, and any text there turns
 * the result into a failure. Templates are merged into the local table by cloud uid, and an image
 * is fetched only when no local file of that name exists.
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
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Profile;
import com.zenvefen.cobradorapp.bl.Template;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupDownloadImagesWorker extends Worker {
    private static final String TAG = "BackupDownloadImagesWorker";
    private final AppPrefs appPrefs;
    private final CustomUtilities cu;
    /**
     * Static and shared by all instances; doWork replaces it each run, and the template listener
     * writes through it from another thread.
     */
    private static DataSource datasource;
    private Context appContext;
    private FirebaseFirestore mFirestore;
    private String cloudUserId;
    private String cloudDeviceId;
    // Set by the template query's listener on another thread while the worker polls them
    private volatile boolean wasRetrieved = false;
    private volatile boolean wasProcessed = false;
    private volatile String errorMsg = "";

    public BackupDownloadImagesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.appContext = context;
        appPrefs = new AppPrefs(context);
        cu = new CustomUtilities();
        this.appContext = context;
    }


    @NonNull
        @Override
        public Result doWork() {

            Log.e(TAG, "Started");
            appPrefs.setLogs("Download-Logs",TAG+":Started:",false);
            mFirestore = FirebaseFirestore.getInstance();
            cloudUserId = appPrefs.getBackupCloudUser();
            cloudDeviceId = appPrefs.getBackupCloudDevice();

            datasource = new DataSource(appContext);
            // Starts empty so that only problems from this run decide the Result.
            errorMsg = "";

            // if attemps was reset or exceeded then we finalized
            if(appPrefs.getDownloadImagesAttempts()<=0){
                // Returning success here means an exhausted or never-armed counter ends the work
                // quietly. BackupDownloadDataWorker sets the counter to 0, and
                // BackupDownloadDatabaseWorker raises it only after a successful import.
                Data outputData = new Data.Builder()
                        .putString("KEY_BACKUP_LOG", "Closed because attempts were completed")
                        .build();
                appPrefs.setLogs("Download-Logs",TAG+":Closed because attempts were completed",false);
                return Result.success(outputData);
            }

            // If a gap time since last execution and now less than 3600000 milliseconds (1 hour)
            if(System.currentTimeMillis() - appPrefs.getDownloadImagesLastExecution()<Constants.IMAGES_DOWNLOAD_GAP_EXECUTION){
                // The gap is measured from the stamp set below; a stamp of 0, as
                // BackupDownloadDataWorker writes, makes the difference equal to the current epoch
                // time.
                Data outputData = new Data.Builder()
                        .putString("KEY_BACKUP_LOG", "Closed because GAP execution")
                        .build();
                appPrefs.setLogs("Download-Logs",TAG+":Closed because GAP execution",false);
                return Result.success(outputData);
            }

            // Stamp and decrement happen before any download, so a run that throws or is stopped
            // still uses up an attempt. For example, with 3 attempts left this run stores 2, and
            // once the count reaches 0 later runs exit at the first check.
            appPrefs.setDownloadImagesLastExecution(System.currentTimeMillis());
            appPrefs.setDownloadImagesAttempts(appPrefs.getDownloadImagesAttempts()-1);
            appPrefs.setLogs("Download-Logs",TAG+":Decrease Download Images Attempts to : "+appPrefs.getDownloadImagesAttempts(),false);

            // download templates in background level
            downloadTemplates();

            // download images in background level
            downloadImages();

            // Only template errors and errors while listing images reach errorMsg. Individual
            // image downloads are started without being awaited and their failures are only
            // logged, so they never turn this result into a failure.
            if(!errorMsg.equals("")){
                Data outputData = new Data.Builder()
                        .putString("KEY_BACKUP_LOG", errorMsg)
                        .build();
                return Result.failure(outputData);
            }else{
                Data outputData = new Data.Builder()
                        .putString("KEY_BACKUP_LOG", "Execution was completed")
                        .build();
                return Result.success(outputData);
            }
        }

        /**
         * Opens the DataSource, passes the profile image and then each customer image from
         * getCustomersListUploadImage(true) to downloadFileImage, and closes the DataSource on
         * both the normal path and the error path.
         */
        public void downloadImages(){
            appPrefs.setBackupCurrentProcess("Starting Download Images");
            appPrefs.setLogs("Download-Logs",TAG+":Starting Download Images",false);
            try {

                datasource.open();

                // download the profile picture when its name is marked as uploaded (prefix up_)
                Profile objProfile = datasource.getProfile();
                if(objProfile.getImage().startsWith("up_")) {
                    appPrefs.setLogs("Download-Logs",TAG+":Downloading Profile Picture",false);
                    downloadFileImage(objProfile.getImage());
                }


                List<Customer> listCustomers = datasource.getCustomersListUploadImage(true);
                appPrefs.setLogs("Download-Logs",TAG+":Reading Customer with Image, Count "+listCustomers.size(),false);
                for (Customer mCustomer : listCustomers) {
                        downloadFileImage(mCustomer.getImage());
                }

                datasource.close();

            } catch (Throwable error) {
                // An exception at any step skips the remaining images and is appended to errorMsg
                // with a newline prefix, which fails the whole run.
                Log.e(TAG, "Error to Download file", error);
                errorMsg += "\nError during Download Images : "+error.getMessage();
                datasource.close();
            }
        }

    /**
     * Merges the cloud templates of this user and device into the local table, waiting for the
     * asynchronous query. It turns the template flag off only once at least one document was
     * processed; an empty or failed query leaves the flag on, so a later run with attempts left
     * tries again.
     */
    public void downloadTemplates(){

        Log.e(TAG, "#HERE processGetLastUpload() userId:"+cloudUserId);

        // if the templates is not enable to download, skip the process
        if(!appPrefs.getDownloadTemplatesEnabled())
            return;

        // Reset on every call so that values left over from an earlier call cannot end the wait
        // early.
        wasRetrieved = false;
        wasProcessed = false;

        // Read once before the query; the listener captures this list to match incoming documents
        // by cloud uid.
        ArrayList<Template> localTemplates = datasource.getTemplates(appContext,2);

        // Asks only for documents with is_deleted false under
        // uBackups/<user>/devices/<device>/templates. Source.SERVER makes the query fail, rather
        // than fall back to cached results, when the server cannot be reached.
        mFirestore.collection("uBackups")
                .document(cloudUserId)
                .collection("devices")
                .document(cloudDeviceId)
                .collection("templates")
                .whereEqualTo("is_deleted",false)
                .get(Source.SERVER)
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // Runs on the listener's thread, not the worker's; the worker learns of
                        // completion only through wasRetrieved, which is set after both branches.
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, " Adding Template to array Uid : "+document.getString("uid"));
                                Template mTemplate = new Template(document.getDouble("id"),document.getString("name"), document.getString("title"), document.getString("body")
                                        ,document.getBoolean("enable_edit"),document.getBoolean("is_deleted"),document.getString("uid"), document.getLong("last_modified_date"),"U");

                                // Matching uses the cloud uid alone: the first local template with
                                // an equal uid is updated, and a document with no match is
                                // inserted as a new row.
                                boolean exist = false;
                                for(Template localTemplate :localTemplates){
                                    if(localTemplate.getCloudUid().equals(mTemplate.getCloudUid())){
                                        // if is there is because was previously created, so i need to update
                                        mTemplate.setId(localTemplate.getId());
                                        datasource.updateTemplate(appContext, mTemplate);
                                        exist = true;
                                        break;
                                    }
                                }
                                if(!exist)
                                    datasource.createTemplate(appContext,mTemplate);
                                // Set inside the loop, so it becomes true exactly when the query
                                // returned at least one document.
                                wasProcessed= true;
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                            // The exception object itself is appended, so errorMsg gets its string
                            // form, and doWork then reports failure.
                            errorMsg += "\nError when Download Templates : "+task.getException();
                        }
                        wasRetrieved= true;
                    }
                });

        // At most 181 passes, ending early once wasRetrieved is set. If it is never set, the
        // method goes on with wasProcessed still false, so the template flag stays on.
        for(int x=0;x<=180;x++){
            if(wasRetrieved){
                break;
            }
            cu.sleep(1);
        }

        if(wasProcessed)
            appPrefs.setDownloadTemplatesEnabled(false);
    }


    /**
     * Saves one image from files_backups/<user>/image/<name> into the local Images folder under
     * the same name; unlike the data backup path, this path has no device part.
     */
    public void downloadFileImage(final String fileStored){
        appPrefs.setLogs("Download-Logs",TAG+":Downloading fileStored : "+fileStored,false);
        final File mFile = new File(cu.getAppPath(appContext, "Images"), fileStored);

        // let validate if the file was already download
        if(mFile.exists()){
            // An existing local file of that name is kept and no download starts, so reruns fetch
            // only the images still missing.
            Log.i(TAG,  "File already exist in local device : " + fileStored);
            appPrefs.setLogs("Download-Logs",TAG+":File already exist in local device",false);
        }else {
            Log.i(TAG,  "File will be downloaded : " + fileStored);
            appPrefs.setLogs("Download-Logs",TAG+":File will be downloaded",false);
            try {
                StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                StorageReference fileRef = storageRef.child("files_backups/"+ appPrefs.getBackupCloudUser()+"/image/" + fileStored);
                appPrefs.setLogs("Download-Logs",TAG+":Firebase Path : files_backups/"+ appPrefs.getBackupCloudUser()+"/image/" + fileStored,false);

                // getFile only starts the download; this method returns at once and the listeners
                // only log, so the outcome never reaches errorMsg or the caller.
                fileRef.getFile(mFile)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                Log.e(TAG, "#HERE onSuccess Process Download Image : "+fileStored);
                                appPrefs.setLogs("Download-Logs",TAG+":onSuccess Process Download Image",false);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                Log.e(TAG, "#HERE onFailure Process Download Image : "+fileStored+" , Error : "+exception.getMessage());
                                appPrefs.setLogs("Download-Logs",TAG+":onFailure Process Download Image",false);
                            }
                        });
            } catch (Throwable error) {
                // Only errors thrown while starting the download end here. They are logged and not
                // rethrown, so the loop in downloadImages goes on with the next image.
                Log.i(TAG,  "Error : " + error.getMessage());
                appPrefs.setLogs("Download-Logs",TAG+":Error : "+error.getMessage(),false);
            }
        }
    }

}

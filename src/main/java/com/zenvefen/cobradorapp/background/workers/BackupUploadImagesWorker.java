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

import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.PairValue;
import com.zenvefen.cobradorapp.bl.Profile;
import com.zenvefen.cobradorapp.bl.Template;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Worker Class to upload Templates and Images to Firebase
 */
public class BackupUploadImagesWorker extends Worker {


    /**
     * Sends pending templates first and images second. A throwable from either ends the run as a
     * failure, yet the status is still set to Completed.
     */
    private static final String TAG = "BackupUploadImagesWorker";
    private AppPrefs appPrefs;
    private Context appContext;
    private CustomUtilities cu;
    private static DataSource datasource;
    private String cloudCompanyId;
    private String cloudDeviceId;
    private String cloudUserId;

    // Firestore Cloud Database
    private FirebaseFirestore mFirestore;


    public BackupUploadImagesWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.appContext = context;
        appPrefs =  new AppPrefs(appContext);
        cu =  new CustomUtilities();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Started");
        appPrefs.setLogs("Upload-Logs", TAG + ":Started:", false);

        // Cloud ids are read from prefs on every run. They become Firestore document ids and
        // storage metadata.
        cloudCompanyId = appPrefs.getBackupCloudCompany();
        cloudUserId = appPrefs.getBackupCloudUser();
        cloudDeviceId = appPrefs.getBackupCloudDevice();


        try {
            // The DataSource is a static field, so every run replaces it.
            datasource = new DataSource(appContext);

            uploadTemplates();

            uploadImages();

            appPrefs.setBackupCurrentStatus("Completed");
            appPrefs.setBackupCurrentProcess("Images and Templates Upload : Completed");

            Data outputData = new Data.Builder()
                    .putString("KEY_BACKUP_FILE_UPLOAD", "Images and Templates were uploaded")
                    .build();
            return ListenableWorker.Result.success(outputData);

        } catch (Throwable th) {
            Log.i(TAG, "Error to upload images", th);
            appPrefs.setBackupCurrentStatus("Completed");
            appPrefs.setBackupWarningType(Constants.WARNING_OTHERS);
            appPrefs.setBackupWarningMsg("Warning when uploading images : "+th.getMessage());
            return Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());

        }


    }


    /**
     * Each uploaded image gets an "up_" prefix, on disk and in its record, and that prefix marks
     * the file as already sent.
     */
    public void uploadImages() {
        Log.d(TAG, "HERE uploadImages()");

        appPrefs.setBackupCurrentProcess("Images Upload : Start");

        datasource.open();

        // Profile Image
        Profile myProfile = datasource.getProfile();
        Log.i(TAG, "Checking Profile image");
        // Skips an empty image name and a name already prefixed "up_", so the profile image is
        // sent only once.
        if (!myProfile.getImage().equals("") && !myProfile.getImage().startsWith("up_")) {
            Log.i(TAG, "Uploading Profile ");

            appPrefs.setBackupCurrentProcess("Images Upload : File Profile "+myProfile.getImage());
            File file = new File(cu.getAppPath(appContext, "Images"), myProfile.getImage());
            // The rename happens on disk and in the database before the upload starts, so the
            // stored name always matches the file on disk. A missing file or a failed rename leaves
            // the record as it was.
            myProfile.setImage("up_" + myProfile.getImage());
            File file2 = new File(cu.getAppPath(appContext, "Images"), myProfile.getImage());
            if (file.renameTo(file2)) {
                Log.i(TAG, "Uploading Profile, renamed : " + myProfile.getImage());
                datasource.updateProfile(myProfile);
                Uri fileUri = FileProvider.getUriForFile(appContext, "com.zenvefen.cobradorapp.provider", file2);
                // A failed upload takes the prefix back, so the image is sent again on the next run
                if (!uploadFileImage(fileUri)) {
                    file2.renameTo(file);
                    myProfile.setImage(file.getName());
                    datasource.updateProfile(myProfile);
                }
            }


        }

        // Counts the images whose upload was tried. Customers whose file is missing do not count
        // toward the limit of 20.
        int imageCount = 0;
        List<Customer> customers = datasource.getCustomersListUploadImage(false);
        Log.i(TAG, "Starting Upload customer image cnt : " + customers.size());
        for (Customer customer : customers) {
            Log.i(TAG, "Uploading Customer Image ");

            appPrefs.setBackupCurrentProcess("Images Upload : File Customer Image "+customer.getImage());
            File file = new File(cu.getAppPath(appContext, "Images"), customer.getImage());
            if (file.exists()) {
                customer.setImage("up_" + customer.getImage());
                File file2 = new File(cu.getAppPath(appContext, "Images"), customer.getImage());
                file.renameTo(file2);
                datasource.updateCustomer(appContext, customer);
                Uri fileUri = FileProvider.getUriForFile(appContext, "com.zenvefen.cobradorapp.provider", file2);
                // A failed upload takes the prefix back, so the image is sent again on the next run
                if (!uploadFileImage(fileUri)) {
                    file2.renameTo(file);
                    customer.setImage(file.getName());
                    datasource.updateCustomer(appContext, customer);
                }
                imageCount = imageCount + 1;

            } else {
                // A missing file clears the image name, so the record no longer points to a file
                // that does not exist.
                customer.setImage("");
                datasource.updateCustomer(appContext, customer);
            }
            if (imageCount >= Constants.IMAGES_UPLOAD_MAX_FILES) { // we will upload only 20 images on each automatic backup process
                break;
            }
        }

        datasource.close();
        // For example: "Total of images 20 of 35 customers" when the limit stopped the loop.
        appPrefs.setBackupCurrentProcess("Images Upload : Total of images "+imageCount+" of "+Integer.toString(customers.size())+" customers");
    }


    /**
     * Queues at most 300 pending templates in one Firestore batch, which stays below the 500-write
     * batch limit. A failed or unanswered commit throws, and the templates stay pending.
     */
    public void uploadTemplates() throws Exception {

       Log.d(TAG, "HERE uploadTemplates()");
        appPrefs.setBackupCurrentProcess("Templates Upload : Start");

        mFirestore = FirebaseFirestore.getInstance();
        WriteBatch batch = mFirestore.batch();

        // Templates Push
        int dataCount = 0;
        List<Template> templates = datasource.getTemplates(appContext, 2);
        List<Template> queued = new ArrayList<>();

        for (Template template : templates) {
            if(dataCount >= Constants.TEMPLATES_UPLOAD_MAX_DOCUMENTS) {
                break;
            }
            Log.d(TAG, "Templates Name : " + template.getName() + " , sync : " + template.getCloudSync());
            // Only templates in state P with a non-empty cloud uid are sent. That uid becomes the
            // document id.
            if (template.getCloudSync().equals("P") && !template.getCloudUid().equals("")) {
                // Add to Send to Firebase DB

                dataCount++;

                Map<String, Object> templateCV = new HashMap<>();
                templateCV.put("id", template.getId());
                templateCV.put("name", template.getName());
                templateCV.put("title", template.getTitle());
                templateCV.put("body", template.getBody());
                templateCV.put("enable_edit", template.getEnableEdit());
                templateCV.put("is_deleted", template.getIsDeleted());
                templateCV.put("uid", template.getCloudUid());
                templateCV.put("last_modified_date", template.getLastModifiedDate());
                templateCV.put("cloud_sync", template.getCloudSync());

                batch.set(mFirestore.collection("uBackups").document(cloudUserId).collection("devices")
                        .document(cloudDeviceId).collection("templates").document(template.getCloudUid()), templateCV);

                // The data is already was sent to Firebase, we will update to Unchanged
                template.setCloudSync("U");
                // Local state is saved as U only after the commit below succeeds.
                queued.add(template);
                Log.d(TAG, "Template to be uploaded :  " + template.getName() + " Uid: " + template.getCloudUid());

            }
        }

        if(dataCount > 0) {
            final int dataCountFinal = dataCount;
            // The worker waits for the commit. The listener only logs, and it runs on success
            // and on failure alike.
            Tasks.await(batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                public void onComplete(@NonNull Task<Void> task) {
                    Log.d(TAG, "Templates were uploaded, Total : " + String.valueOf(dataCountFinal));
                }
            }), 30, TimeUnit.SECONDS);
            for (Template template : queued) {
                datasource.updateTemplate(appContext, template);
            }
        }

        appPrefs.setBackupCurrentProcess("Templates Upload : Total of templates "+dataCount);


    }



    /**
     * The object path is files_backups/<user>/image/<last URI segment>, so a file name maps to
     * exactly one object. Returns true once the upload has succeeded.
     */
    public boolean uploadFileImage(Uri fileUri) {
        final PairValue result = new PairValue("Started", "Started");

        FirebaseStorage storage = FirebaseStorage.getInstance();

        // Create a storage reference from our app
        StorageReference storageRef = storage.getReference();

        // Upload to  files_backups/{user_uid}/image/{file_name}
        try {

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/png")
                    .setCustomMetadata("capp-userid", cloudUserId)
                    .setCustomMetadata("capp-deviceid", cloudDeviceId)
                    .setCustomMetadata("capp-action", "action-backup_image")
                    .setCustomMetadata("capp-reference", Long.toString(getInputData().getLong("KEY_BACKUP_FILE_REFERENCE", 0)))
                    .build();

            // putFile starts a background upload. Errors it reports later never reach this catch,
            // which only sees exceptions thrown while starting it; the listeners report them.
            storageRef.child("files_backups/" + appPrefs.getBackupCloudUser()
                    + "/image/" + fileUri.getLastPathSegment()).putFile(fileUri, metadata)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            result.setStatus("On Success");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            result.setStatus("On Failure");
                        }
                    });

            // Wait for the upload to finish before returning
            for (int x = 0; x <= 30 && result.getStatus() == "Started"; x++) {
                cu.sleep(1);
            }

        } catch (Throwable th) {
            Log.i(TAG, "Error : "+th.getMessage());
        }
        return result.getStatus() == "On Success";
    }



}

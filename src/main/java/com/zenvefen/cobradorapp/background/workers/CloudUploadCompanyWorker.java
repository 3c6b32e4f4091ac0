package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.background.Constants;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;
import com.zenvefen.cobradorapp.bl.Template;
import com.zenvefen.cobradorapp.bl.Transaction;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Worker Class to upload Customers, with its Transactions and Notes, and the pending Templates
 */
public class CloudUploadCompanyWorker extends Worker {


    /**
     * Copies every local customer, with its transactions and notes, plus pending templates, into
     * the company's Firestore collections.
     */
    private static final String TAG = "CloudUploadCompanyWorker";
    private AppPrefs appPrefs;
    private Context appContext;
    private CustomUtilities cu;
    private static DataSource datasource;
    private String cloudCompanyId;
    private String cloudDeviceId;
    private String cloudUserId;

    // Firestore Cloud Database
    private FirebaseFirestore mFirestore;


    public CloudUploadCompanyWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.appContext = context;
        appPrefs =  new AppPrefs(appContext);
        cu =  new CustomUtilities();
    }

    /**
     * The company id comes from getCloudCompanyId, not from the backup company read below. Any
     * throwable ends as a failure with the status set to Completed.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Started");
        appPrefs.setLogs("Upload-Logs", TAG + ":Started:", false);

        cloudCompanyId = appPrefs.getBackupCloudCompany();
        cloudUserId = appPrefs.getBackupCloudUser();
        cloudDeviceId = appPrefs.getBackupCloudDevice();


        try {
            datasource = new DataSource(appContext);

            syncCompany(appPrefs.getCloudCompanyId());

            appPrefs.setBackupCurrentStatus("Completed");
            appPrefs.setBackupCurrentProcess("Images and Templates Upload : Completed");

            Data outputData = new Data.Builder()
                    .putString("KEY_BACKUP_FILE_UPLOAD", "Images and Templates were uploaded")
                    .build();
            return ListenableWorker.Result.success(outputData);

        } catch (Throwable th) {
            Log.i(TAG, "Error to upload images", th);
            datasource.close();
            appPrefs.setBackupCurrentStatus("Completed");
            appPrefs.setBackupWarningType(Constants.WARNING_OTHERS);
            appPrefs.setBackupWarningMsg("Warning when uploading images : "+th.getMessage());
            return Result.failure(new Data.Builder().putString("KEY_BACKUP_LOG", appPrefs.getBackupWarningMsg()).build());

        }


    }




    /**
     * This function is preparing the cloud data to upload to Firestore Database
     * The General flow is:
     * 1. A new UUID is assigned
     * 2. Update Local Customer with: Cloud Sync, Cloud UUID, if is included in Cloud or not.
     * 3. Prepare Customer bulk to upload to Firestore
     * 4. Loop for Transactions; repeat starting from #1.
     * 5. Loop for Notes; repeat starting from #1.
     * 6. Loop for Templates; regarding templates we only add local data once, we do not send again for the same company.
     *
     * @param cloudCompanyId cloud company document id
     * @return true if at least one customer was processed
     * @throws Exception when a commit fails or does not finish in time
     */
    public boolean syncCompany(String cloudCompanyId) throws Exception {
        Log.i(TAG, "synchronizeCompany() #HERE");

        // Replaces the DataSource created in doWork and opens it. It is closed after the customer
        // loop ends, or by doWork when an exception ends the loop.
        datasource = new DataSource(getApplicationContext());
        datasource.open();

        List<Customer> customers = datasource.getCustomersList();
        int tempCounter = customers.size();
        Log.i(TAG, "refreshToCloud() Adding customers count : " + customers.size());
        // Stays false when there are no customers, and then nothing is committed.
        boolean success = false;

        mFirestore = FirebaseFirestore.getInstance();
        // One batch is reused. After every commit a fresh batch replaces it, so a committed batch
        // is never written to again.
        WriteBatch batch = mFirestore.batch();
        int dataCount = 0;

        for (Customer customer : customers) {

            // Sync status
            // I - Include Insert , not in cloud yet
            // U - Unchanged  - Update is not required
            // P - Pending - Update is required
                String cloudUid = UUID.randomUUID().toString();
                // Every customer gets a new UUID on each run, so a repeated run writes new
                // documents instead of overwriting earlier ones.
                customer.setCloudUid(cloudUid);
                customer.setCloudSync("I");
                datasource.updateCustomerSync(appContext, customer);

            Log.i(TAG, "Sync Cloud | Customer : " + customer.getName() + " ,  uuid:" + cloudUid);

            // Add to Send to Firebase DB
            Map<String, Object> customerCV = new HashMap<>();
            customerCV.put("uid", customer.getCloudUid());
            customerCV.put("name", customer.getName());
            customerCV.put("address", customer.getAddress());
            customerCV.put("map_latitude", customer.getMapLatitude());
            customerCV.put("map_longitude", customer.getMapLongitude());
            customerCV.put("mobile", customer.getMobile());
            customerCV.put("mail", customer.getMail());
            // Numbers are sent as strings. For example, a balance of 150.5 becomes "150.5".
            customerCV.put("credit_balance", Double.toString(customer.getCreditBalance()));
            customerCV.put("payment_method", customer.getPaymentMethod());
            customerCV.put("payment_day", Integer.toString(customer.getPaymentDay()));
            customerCV.put("scheduled_payment", Double.toString(customer.getScheduledPayment()));
            customerCV.put("quantity_hits", Integer.toString(customer.getQuantityHits()));
            customerCV.put("status", customer.getStatus());
            customerCV.put("scheduled_date", customer.getScheduledDate());
            customerCV.put("rescheduled_date", customer.getRescheduledDate());
            customerCV.put("last_transaction", customer.getLastTransaction());
            customerCV.put("currency", customer.getCurrency());
            customerCV.put("group_name", customer.getGroup());
            customerCV.put("sort_number", Integer.toString(customer.getSort()));

            // Customer documents live at uCompanies/<company>/customers/<uid>, and transactions
            // and notes nest under that uid.
            DocumentReference customerRef = mFirestore.collection("uCompanies").document(cloudCompanyId)
                    .collection("customers").document(customer.getCloudUid());

            batch.set(customerRef, customerCV);

            dataCount++;
            dataCount++;

            // Commits at 400 counted writes, below Firestore's 500-write batch limit. Each commit is
            // awaited, and a failed one throws.
            if (dataCount >= Constants.COLLECTION_BATCH_SIZE) {
                Tasks.await(batch.commit(), 30, TimeUnit.SECONDS);
                batch = mFirestore.batch();
                dataCount = 0;
            }


            // Transactions
            List<Transaction> customerTransactions = datasource.getAllTransactions(customer, false, false);

            // About transactions, maybe should filter by modified date not only for animation purpose.
            // Also Transactions in insert state, and selected ones.

            if (customerTransactions.size() > 0) {
                // Each transaction also gets a fresh uid and state I, saved locally before its
                // write is queued.
                for (Transaction transaction : customerTransactions) {

                    // Add to Send to Firebase DB
                    String cloudTransactionUid = UUID.randomUUID().toString();
                        transaction.setCloudUid(cloudTransactionUid);
                        transaction.setCloudSync("I");
                        datasource.updateTransactionSync(appContext, transaction);

                    Map<String, Object> transactionCV = new HashMap<>();
                    Log.i(TAG, "Sync Cloud |   > Transaction : " + transaction.getConcept() + " , uuid:" + cloudTransactionUid);

                    transactionCV.put("uid", transaction.getCloudUid());
                    transactionCV.put("transaction_date", transaction.getDate());
                    transactionCV.put("creation_date", transaction.getCreation());
                    transactionCV.put("concept", transaction.getConcept());
                    transactionCV.put("end_balance", Double.toString(transaction.getBalance()));
                    transactionCV.put("amount", Double.toString(transaction.getAmount()));
                    transactionCV.put("hit_flag", transaction.getHit());
                    transactionCV.put("transaction_type", transaction.getType());
                    transactionCV.put("reschedule_payment", transaction.getReschedulePayment());
                    transactionCV.put("note_number", transaction.getNoteNumber());

                    DocumentReference transactionRef = mFirestore.collection("uCompanies").document(cloudCompanyId)
                            .collection("customers").document(customer.getCloudUid())
                            .collection("transactions").document(transaction.getCloudUid());
                    batch.set(transactionRef, transactionCV);


                    dataCount++;
                    if (dataCount >= Constants.COLLECTION_BATCH_SIZE) {
                        Tasks.await(batch.commit(), 30, TimeUnit.SECONDS);
                        batch = mFirestore.batch();
                        dataCount = 0;
                    }

                }

            }

            // Notes
            List<Note> myNotes = datasource.getNotes("note.customer_id = "+ customer.getId(), "note._id desc", false);

            // Notes are selected by a filter on the customer's local id, newest first.
            if (myNotes.size() > 0) {
                for (Note note : myNotes) {
                    // Add to Send to Firebase DB
                    String cloudNoteUid = UUID.randomUUID().toString();
                        note.setCloudUid(cloudNoteUid);
                        note.setCloudSync("I");
                        datasource.updateNoteSync(appContext, note);

                    Map<String, Object> noteCV = new HashMap<>();
                    Log.i(TAG, "Sync Cloud |  > Note : " + note.getNoteNumber() + " , uuid:" + cloudNoteUid);

                    noteCV.put("uid", note.getCloudUid());
                    noteCV.put("number", note.getNoteNumber());
                    noteCV.put("creation_date", note.getCreation());
                    noteCV.put("alarm_date", note.getAlarmDate());
                    noteCV.put("concept", note.getConcept());
                    noteCV.put("type", note.getType());
                    noteCV.put("amount", Double.toString(note.getAmount()));
                    noteCV.put("images", note.getImages());
                    noteCV.put("status", note.getStatus());

                    DocumentReference noteRef = mFirestore.collection("uCompanies").document(cloudCompanyId)
                            .collection("customers").document(customer.getCloudUid())
                            .collection("notes").document(note.getCloudUid());
                    batch.set(noteRef, noteCV);

                    dataCount++;
                    if (dataCount >= Constants.COLLECTION_BATCH_SIZE) {
                        Tasks.await(batch.commit(), 30, TimeUnit.SECONDS);
                        batch = mFirestore.batch();
                        dataCount = 0;
                    }
                }

            }



            // Templates Push
            List<Template> templates = datasource.getTemplates(appContext, 2);
            List<Template> sentTemplates = new ArrayList<>();

            for (Template template : templates) {
                // Only templates in state P with a cloud uid are sent, and each is marked U
                // before its write is queued and saved as U once its batch is committed. Templates
                // go to the company's templates collection, not under a customer.
                if ( template.getCloudSync().equals("P") && !template.getCloudUid().equals("")) {
                    // Add to Send to Firebase DB
                    // The data is already was sent to Firebase, we will update to Unchanged
                    template.setCloudSync("U");
                    sentTemplates.add(template);

                    Map<String, Object> templateCV = new HashMap<>();
                    Log.i(TAG, "Sync Cloud | Template : " + template.getName() + " ,  uuid:" + template.getCloudUid());

                    templateCV.put("id", template.getId());
                    templateCV.put("name", template.getName());
                    templateCV.put("title", template.getTitle());
                    templateCV.put("body", template.getBody());
                    templateCV.put("enable_edit", template.getEnableEdit());
                    templateCV.put("is_deleted", template.getIsDeleted());
                    templateCV.put("uid", template.getCloudUid());
                    templateCV.put("last_modified_date", template.getLastModifiedDate());
                    templateCV.put("cloud_sync", template.getCloudSync());

                    batch.set(mFirestore.collection("uCompanies").document(cloudCompanyId)
                            .collection("templates").document(template.getCloudUid()), templateCV);

                    dataCount++;
                    if (dataCount >= Constants.COLLECTION_BATCH_SIZE) {
                        Tasks.await(batch.commit(), 30, TimeUnit.SECONDS);
                        batch = mFirestore.batch();
                        dataCount = 0;
                    }

                }
            }


            // Flushes the rest at the end of each customer, so one customer's writes never share a
            // batch with the next customer's.
            if (dataCount > 0) {
                Tasks.await(batch.commit(), 30, TimeUnit.SECONDS);
                batch = mFirestore.batch();
                dataCount = 0;
            }
            for (Template template : sentTemplates) {
                datasource.updateTemplate(appContext, template);
            }


            // Set as soon as any customer completes its iteration.
            success = true;

        } // ends for customer


        // Reached only when no exception was thrown. Returns true when at least one customer was
        // processed.
        datasource.close();
        return success;


    }






}

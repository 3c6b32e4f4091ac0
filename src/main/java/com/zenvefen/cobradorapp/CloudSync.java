/*
 * Pushes locally stored customers, their transactions and their notes to Firestore under
 * companies/{company}/customers, then watches the written documents to confirm the server holds
 * them. Each record carries a cloud uid, filled with a random UUID the first time it is sent, and
 * a cloud_sync code that moves to "I" once a write is issued and to "U" once a server snapshot of
 * that document arrives. Sync opens the shared static DataSource, reads the signed-in Firebase
 * user, then runs the upload, download and confirm steps in that order. CustomerSync fans out to
 * TransactionSync and NoteSync, which call the matching upload methods; writes finish
 * asynchronously, so "I" only means a write was started.
 */
package com.zenvefen.cobradorapp;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;
import com.zenvefen.cobradorapp.bl.Transaction;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudSync {
    public static final String TAG = "CloudSync";
    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    /**
     * Holds whichever document reference confirmUploadSync built last; each listener keeps its own
     * registration rather than reading this field.
     */
    private DocumentReference mDocRef;
    /**
     * Set by CustomerSync and read by the three upload methods to build the document path, so
     * CustomerSync must assign it before any of them runs.
     */
    String companyId;
    String uidUser;
    String emailUser;
    public static int FALSE = 0;
    public static int TRUE = 1;
    /**
     * Static, so every CloudSync instance shares one DataSource; Sync and CustomerSync each put a
     * freshly opened one here and close it when they finish.
     */
    private static DataSource datasource;
    public static int ENTITY_STAGE = 1;
    Customer customer;
    /**
     * Assigned only in CustomerSync; NoteSync, TransactionSync and the confirm listeners pass it
     * to the datasource update calls.
     */
    Context context;
    private AppPrefs appPrefs;
    String uuidCustomer;
    String uuidTransaction;
    String uuidNote;
    /**
     * Set to the number of customers in a pass; cntConfirmed restarts at zero alongside it and
     * counts customer writes the server reported as successful.
     */
    int cntSource;
    int cntConfirmed;

    public CloudSync() {
    }

    /**
     * The option argument is not read. getUser runs before the steps so the uid and email fields
     * are filled, and the datasource is opened first because the upload and confirm steps query
     * it.
     */
    public void Sync( Context context, String option){

        datasource = new DataSource(context);
        datasource.open();

        mFirestore = FirebaseFirestore.getInstance();
        getUser();

        uploadPendingSync();
        downloadPendingSync();
        confirmUploadSync("");
        datasource.close();
    }

    /**
     * With nobody signed in, both email and uid become empty strings rather than null.
     */
    private void getUser (){
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser current_user = mAuth.getCurrentUser();
        if (current_user != null ) {
            emailUser = current_user.getEmail();
            uidUser = current_user.getUid();
        } else {
            emailUser = "";
            uidUser = "";
        }
    }

    /**
     * Sends every customer returned for the "al" filter through CustomerSync with option "All", so
     * each customer's transactions and notes go too.
     */
    private void fullUploadSync( Context context, String companyId) {
        List<Customer> customerList  = datasource.getCustomersList( "al" );
        cntSource = customerList.size();
        cntConfirmed = 0;
        for(Customer customerRegistered:customerList){
            CustomerSync(context, companyId,"All",customerRegistered.getId(),0.0);
        }

    }

    private void uploadPendingSync() {
        datasource.getCustomersList( );


    }

    /**
     * option selects what is sent: "All" sends the customer's transactions, then notes, then the
     * customer; "onlyTransaction" or "onlyNote" send the one record found by recordId;
     * "onlyCustomer" sends just the customer. Any other value sends nothing except the first
     * upload of a never-synced customer.
     */
    private void CustomerSync(Context context, String companyId, String option, double customerId, double recordId){
        boolean isProcessed;
        boolean isNew = false;
        boolean isUploaded = false;

        this.context = context;
        this.companyId = companyId;

        // Opens a new DataSource in the shared static field, so the transaction and note helpers
        // called below write through this one.
        datasource =new DataSource( context );
        datasource.open();

        customer = datasource.getCustomer( customerId );
        // An empty cloud uid marks a customer never sent: it gets a new UUID and is uploaded at
        // once, before its transactions and notes are written under that uid; isNew is passed on
        // to TransactionSync.
        if ( customer.getCloudUid().equals( "" )) {
            isNew = true;
            uuidCustomer = UUID.randomUUID().toString();
            customer.setCloudUid( uuidCustomer );
            isProcessed= CustomerUploadSync( customer ,true );
            if ( isProcessed ){
                customer.setCloudSync("I");
                datasource.updateCustomerSync(context, customer);
                isUploaded = true;
            }
        }

        if ( option.equals( "All" ) ) {
            List<Transaction> transList = datasource.getAllTransactions( customer, false, true);
            for(Transaction transaction:transList) {
                TransactionSync( customer, transaction ,isNew);
            }
            List<Note> noteList = datasource.getNotes( "note.customer_id = " + String.valueOf( customer.getId() ), "note._id desc", true );
            for(Note note:noteList) {
                NoteSync( customer, note );
            }
        }
        if ( option.equals( "onlyTransaction" ) ) {
            Transaction transaction = datasource.getTransaction( recordId );
            TransactionSync( customer, transaction ,isNew);
        }
        if ( option.equals( "onlyNote" ) ) {
            Note note = datasource.getNote( recordId );
            NoteSync( customer, note );
        }
        // For "All", the customer write comes after its transactions and notes have been sent.
        if ( ( option.equals( "All" ) ) || ( option.equals( "onlyCustomer" ) ) ) {
            if (! isUploaded) {  //a new customer already uploaded above is not sent again
                    isProcessed = CustomerUploadSync( customer, isNew );
                if ( isProcessed ) {
                    customer.setCloudSync("I");  //as to be Uploading
                    datasource.updateCustomerSync( context, customer );
                }
            }
        }

        datasource.close();
    }

    /**
     * A note without a cloud uid gets a fresh UUID. It is marked "I" and saved only if the write
     * call did not throw.
     */
    private void NoteSync( Customer customer, Note note ) {
        if (note.getCloudUid().equals( "" )) {
            uuidNote = UUID.randomUUID().toString();
            note.setCloudUid( uuidNote );
        }
        Boolean isProcessed = NoteUploadSync( customer, note );
        if ( isProcessed ) {
            note.setCloudSync("I");  //as to be Uploading
            datasource.updateNoteSync( context, note );
        }

    }

    /**
     * Same steps as NoteSync. isNew is only forwarded, and TransactionUploadSync does not read it.
     */
    private void TransactionSync( Customer customer, Transaction transaction, boolean isNew ) {
        boolean isProcessed = false;
        if (transaction.getCloudUid().equals( "" )) {
            uuidTransaction = UUID.randomUUID().toString();
            transaction.setCloudUid( uuidTransaction );
        }
        isProcessed = TransactionUploadSync( customer, transaction, isNew );
        if ( isProcessed ) {
            transaction.setCloudSync("I");  //as to be Uploading
            datasource.updateTransactionSync( context,transaction );
        }
    }

    /**
     * Builds SQL that selects each customer whose own cloud_sync equals syncCode, or that has a
     * note or transaction with that code, ordered by cloud uid. The columns are _id, uid and
     * cloud_sync, then the counts of matching notes and transactions; confirmUploadSync reads them
     * by index. Example: with "I", a customer at "U" that has one "I" note is returned with
     * notes_pend 1 and trans_pend 0.
     */
    public String queryCustomerSync( String syncCode ){
        return "Select c._id, c.uid, c.cloud_sync," +
                "( Select count(n._id) " +
                "    From notes n " +
                "    Where n.customer_id = c._id " +
                "     And n.cloud_sync = '" + syncCode + "' " +
                " ) notes_pend ," +
                "( Select count(t._id) " +
                "    From transactions t " +
                "    Where t.customer_id = c._id " +
                "     And t.cloud_sync = '" + syncCode + "' " +
                " ) trans_pend " +
                "  From customers c " +
                " Where c.cloud_sync = '" + syncCode + "' " +
                "  Or exists " +
                " ( Select 1 " +
                "     From notes n " +
                "    Where n.customer_id = c._id " +
                "     And n.cloud_sync = '" + syncCode + "'" +
                " )  " +
                "  Or exists " +
                " ( Select 1 " +
                "     From transactions t " +
                "    Where t.customer_id = c._id " +
                "     And t.cloud_sync = '" + syncCode + "'" +
                " ) " +
                " Order by c.uid";


    }

    /**
     * Each check is a snapshot listener. Results arrive asynchronously, after this method has
     * returned, and each listener is removed once the server shows its document.
     */
    public void confirmUploadSync (String companyId){
        // Records uploaded ("I") are marked "U" once the server holds them

/*       * confirm Uploading Customer Sync */

        String sql = queryCustomerSync( "I" ) ;
        // Column 2 is c.cloud_sync, so rows returned only because of pending notes or transactions
        // fail the check below and get no customer listener.
        final Cursor cursorCus = datasource.execQuery( sql );
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursorCus.moveToFirst();
        while (!cursorCus.isAfterLast()) {
            if ( cursorCus.getString( 2 ).equals( "I" )) {
                // The row's own customer, not the field that only CustomerSync sets.
                final Customer customerRow = datasource.getCustomer( cursorCus.getDouble( 0 ) );
                // A one-element array lets the listener remove its own registration, which is
                // assigned only after addSnapshotListener returns; a local variable captured by
                // the anonymous class would have to be final and assigned before that call.
                final ListenerRegistration[] registration = new ListenerRegistration[1];
                mDocRef = mFirestore.collection("companies").document(companyId)
                        .collection("customers")
                        .document( customerRow.getCloudUid() );
                registration[0] = mDocRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }
                        // A snapshot with pending local writes comes from the device cache, so
                        // only one that exists and has none counts as server-confirmed. A null
                        // snapshot is labelled "Server" but fails the test below, so its listener
                        // stays registered.
                        String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                                ? "Local" : "Server";
                        if (snapshot != null && snapshot.exists() && (source.equals("Server") ) ) {
                            customerRow.setCloudSync( "U" );
                            datasource.updateCustomerSync( context, customerRow );
                            // Removing the listener after the first server snapshot stops later
                            // changes to the document from rewriting the row again.
                            registration[0].remove();
                        }
                        else {
                            Log.d(TAG, source + " data: null");
                        }
                    }
                });

            }
            cursorCus.moveToNext();

        }
        cursorCus.close();


        // A second pass over customers still at "I" attaches the same kind of listener to each of
        // them and resets the counters for this pass.
        List<Customer> customerList  = datasource.getCustomersList( "", "", "",
                0,"", "c.cloud_sync = 'I'", true );
        cntSource = customerList.size();
        cntConfirmed = 0;
        for(Customer customerPendingU:customerList) {
            final ListenerRegistration[] registration = new ListenerRegistration[1];
            mDocRef = mFirestore.collection( "companies" ).document( companyId )
                    .collection( "customers" )
                    .document( customerPendingU.getCloudUid() );
            registration[0] = mDocRef.addSnapshotListener( new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent( DocumentSnapshot snapshot,
                                     FirebaseFirestoreException e) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e);
                        return;
                    }
                    String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                            ? "Local" : "Server";
                    if (snapshot != null && snapshot.exists() && (source.equals( "Server" ) ) ) {
                        customerPendingU.setCloudSync( "U" );
                        datasource.updateCustomerSync( context, customerPendingU );
                        registration[0].remove();
                    }
                    else {
                        Log.d(TAG, source + " data: null");
                    }
                }
            } );

        }

        // Note paths need the parent customer's cloud uid, which is taken from the note itself.
        List<Note> noteList  = datasource.getNotes( "cloud_sync = 'I'", "", true );
        for(Note notePending:noteList) {
            final ListenerRegistration[] registration = new ListenerRegistration[1];
            mDocRef = mFirestore.collection( "companies" ).document( companyId )
                    .collection( "customers" ).document( notePending.getCustomerCloudUid() )
                    .collection( "notes" )
                    .document( notePending.getCloudUid() );
            registration[0] = mDocRef.addSnapshotListener( new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent( DocumentSnapshot snapshot,
                                     FirebaseFirestoreException e) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e);
                        return;
                    }
                    String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                            ? "Local" : "Server";
                    if (snapshot != null && snapshot.exists() && (source.equals( "Server" ) ) ) {
                        notePending.setCloudSync( "U" );
                        datasource.updateNoteSync( context, notePending );
                        registration[0].remove();
                    }
                    else {
                        Log.d(TAG, source + " data: null");
                    }
                }
            } );

        }

    }

    private Boolean FBUpdateCustomer( String companyId, Customer customer ) {
        if( customer.getCloudUid().equals( "" )){
            return true;
        }
        else {
            return true;
        }
    }

    /**
     * isConfirmed is not read. Every value is stored as a string, with numbers converted by
     * toString; for example, a credit balance of 150.0 becomes "150.0". The return value only
     * reports that set() was issued without throwing. Success or failure arrives later: success
     * increments cntConfirmed, and failure is only logged.
     */
    public boolean CustomerUploadSync( Customer customer, boolean isConfirmed  ) {
        boolean isProcessed;
        try {
            Map<String, String> customerMap = new HashMap<>();
            customerMap.clear();
            customerMap.put("name", customer.getName());
            customerMap.put("address", customer.getAddress());
            customerMap.put("map_latitude", customer.getMapLatitude());
            customerMap.put("map_longitude", customer.getMapLongitude());
            customerMap.put("mobile", customer.getMobile());
            customerMap.put("mail", customer.getMail());
            customerMap.put("credit_balance", Double.toString(customer.getCreditBalance()));
            customerMap.put("payment_method", customer.getPaymentMethod());
            customerMap.put("payment_day", Integer.toString(customer.getPaymentDay()));
            customerMap.put("scheduled_payment", Double.toString(customer.getScheduledPayment()));
            customerMap.put("quantity_hits", Integer.toString(customer.getQuantityHits()));
            customerMap.put("status", customer.getStatus());
            customerMap.put("scheduled_date", customer.getScheduledDate());
            customerMap.put("rescheduled_date", customer.getRescheduledDate());
            customerMap.put("last_transaction", customer.getLastTransaction());
            customerMap.put("currency", customer.getCurrency());

            customerMap.put("group_name", customer.getGroup());
            customerMap.put("sort_number", Integer.toString(customer.getSort()));



            Log.i(TAG, "refreshToCloud() Step3 Firestore add Customer : " + customer.getName());

            // Re-enables Firestore network access. The task it returns is not awaited, so the
            // write below is issued either way.
            mFirestore.enableNetwork();

            // set() without merge options replaces the whole document at this uid, so any field
            // missing from the map is dropped on each upload.
            mFirestore.collection("companies").document(companyId).collection("customers")
                    .document(customer.getCloudUid())
                    .set(customerMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "**CLOUD CUSTOMER written!");
                            cntConfirmed++;

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "**CLOUD CUSTOMER error! e:" + e.getMessage());
                        }
                    });
            isProcessed = true;
        } catch (Exception e) {
            String error = e.getMessage();
            isProcessed = false;
        }
        return isProcessed;
    }

    /**
     * Written under the parent customer's document. Unlike the customer upload, a successful write
     * here changes no counter.
     */
    public boolean NoteUploadSync( Customer customer , Note note) {
        boolean isProcessed;
        try {
            Map<String, String> noteMap = new HashMap<>();
            noteMap.clear();
            noteMap.put("number",note.getNoteNumber() );
            noteMap.put("creation_date", note.getCreation());
            noteMap.put("alarm_date", note.getAlarmDate());
            noteMap.put("concept", note.getConcept());
            noteMap.put("type", note.getType());
            noteMap.put("amount", Double.toString(note.getAmount()));
            noteMap.put("images", note.getImages());
            noteMap.put("status", note.getStatus());

            Log.i(TAG, "refreshToCloud() Step5 Firestore add Note : " + note.getNoteNumber());

            mFirestore.collection("companies").document(companyId).collection("customers")
                    .document(customer.getCloudUid())
                    .collection("notes").document(note.getCloudUid())
                    .set(noteMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "**CLOUD NOTE written!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "**CLOUD NOTE error! e:" + e.getMessage());
                        }
                    });
            isProcessed = true;
        } catch (Exception e) {
            String error = e.getMessage();
            isProcessed = false;
        }
        return isProcessed;
    }


    /**
     * isNew is not read. The balance and amount are sent as Double.toString text, and the other
     * fields are sent as stored.
     */
    public boolean TransactionUploadSync( Customer customer, Transaction transaction  , boolean isNew) {
        boolean isProcessed;
        try {
            Map<String, String> transMap = new HashMap<>();
            transMap.clear();
            transMap.put("transaction_date",transaction.getDate() );
            transMap.put("creation_date",transaction.getCreation() );
            transMap.put("concept",transaction.getConcept() );
            transMap.put("end_balance",Double.toString(transaction.getBalance()) );
            transMap.put("amount",Double.toString(transaction.getAmount()) );
            transMap.put("hit_flag",transaction.getHit() );
            transMap.put("transaction_type",transaction.getType());
            transMap.put("reschedule_payment",transaction.getReschedulePayment());
            transMap.put("note_number",transaction.getNoteNumber());

            mFirestore.collection("companies").document(companyId).collection("customers")
                    .document(customer.getCloudUid())
                    .collection("transactions")
                    .document(transaction.getCloudUid())
                    .set(transMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "**CLOUD TRANSACTION written!");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "**CLOUD TRANSACTION error! e:" + e.getMessage());
                        }
                    });
            isProcessed = true;

        } catch (Exception e) {
            String error = e.getMessage();
            isProcessed = false;
        }
        return isProcessed;
    }


    private void downloadPendingSync() {
    }


}

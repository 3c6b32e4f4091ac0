/*
 * Exports the data held by DataSource to CSV files in a folder resolved by CustomUtilities. Its
 * one static method, exportData, opens one DataSource and reads the profile and the customer list,
 * then each customer's transactions and notes, and writes every row as it is built through opencsv
 * writers. The backup file has a version row, four tag-led header rows and then tagged data rows,
 * with each customer followed by its own transactions and notes. The two readable files have
 * localized column titles and one row per customer or per transaction. The writers are checked and
 * closed in finally, and only then is the data source closed.
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.util.Log;

import com.zenvefen.cobradorapp.R;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class FileGeneratorUtils {

    private static final String LOG_TAG = FileGeneratorUtils.class.getSimpleName();

    /**
     * Each tag is the first cell of a backup row, so a reader can tell header rows from data rows
     * and one kind of record from another.
     */
    public static final String LABEL_CUSTOMER_DATA = "{Customer}";
    public static final String LABEL_CUSTOMER_HEADER = "{Customer:Header}";
    public static final String LABEL_NOTE_DATA = "{Notes}";
    public static final String LABEL_NOTE_HEADER = "{Note:Header}";
    public static final String LABEL_PROFILE_DATA = "{Profile}";
    public static final String LABEL_PROFILE_HEADER = "{Profile:Header}";
    public static final String LABEL_TRANSACTION_DATA = "{Transactions}";
    public static final String LABEL_TRANSACTION_HEADER = "{Transaction:Header}";

    /**
     * The version row is LABEL_VERSION followed by LABEL_VERSION_NUMBER, and it is the first row
     * written to every backup file.
     */
    public static final String LABEL_VERSION = "{Version}";
    public static final String LABEL_VERSION_NUMBER = "4.0";

    public static final String COL_DESCRIPTION = "Description";

    public static final String FILE_NAME_CSV = "cobradorapp.csv";
    public static final String FILE_NAME_CUST_CSV = "customers.csv";
    public static final String FILE_NAME_TRAN_CSV = "transactions.csv";

    Customer customer;

    /**
     * Writes one export, according to exportType: "Export" writes the tagged backup file, "Data"
     * writes the readable customers.csv and transactions.csv, and "All" writes all three. With any
     * other value no file is opened, but customers, transactions and notes are still read. Returns
     * true only if at least one customer is processed and no read, write or close fails. Rows go
     * out as they are built, so a failure can leave partly written files behind.
     */
    public static boolean exportData(Context context, String exportType, String userFileName, String userFilePath) {

        // This is set true only inside the customer loop, so an export with zero customers returns
        // false even when every header row was written.
        boolean response = false;

        // Each writer stays null unless its export type opens it, and every later write is guarded
        // by the same exportType test, so a null writer is never written to.
        CSVWriter csvWriter = null;
        CSVWriter csvDataWriter = null;
        CSVWriter csvLabelTransactionWriter = null;

        // get the export folder
        CustomUtilities customUtilities = new CustomUtilities();
        // The empty child name makes this the folder returned by getAppPath itself.
        File folder = new File(customUtilities.getAppPath(context, userFilePath), "");

        // If the folder can't be created, the method returns before the data source is opened, so
        // nothing needs closing on this path.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.e(LOG_TAG, "Directory can't be created");
                return false;
            }
        }

        File file;
        // userFileName must not be null because equals is called on it. An empty string falls back
        // to FILE_NAME_CSV, so "" gives cobradorapp.csv in the folder.
        file = new File(folder, userFileName.equals("") ? FILE_NAME_CSV : userFileName);

        // The readable files ignore userFileName and always sit beside the backup under fixed
        // names, so each Data or All export replaces them.
        File fileLabels = new File(folder, FILE_NAME_CUST_CSV);
        File fileLabelTransactions = new File(folder, FILE_NAME_TRAN_CSV);

        // One data source per call, so exports running at the same time don't close each other's.
        DataSource datasource = new DataSource(context);
        // The source must be open before the customer list is read, and it stays open until after
        // the finally block.
        datasource.open();

        // get customers
        List<Customer> customerList = datasource.getCustomersList();

        // Table Header
        String[] profileHeader = new String[]{
                LABEL_PROFILE_HEADER,
                "_id", "mail", "default_report", "entity", "currency", "preferences",
                "image", "address", "slogan", "created_date", "is_deleted",
                "uid", "cloud_last_modified_date", "cloud_company", "cloud_sync"
        };

        // Each backup array is used twice: once as the header row, with the header tag in cell 0
        // and column names after it, then as the row buffer, with cell 0 switched to the data tag.
        // Every row of a kind therefore has the same width: profile 16 cells, customer 28,
        // transaction 18 and note 17.
        String[] customerHeader = new String[]{
                LABEL_CUSTOMER_HEADER,
                "_id", "name", "address", "map_latitude", "map_longitude", "mobile", "mail",
                "credit_balance", "payment_method", "payment_day", "scheduled_payment",
                "quantity_hits", "status", "scheduled_date", "rescheduled_date",
                "last_transaction", "currency", "group_name", "sort_number", "image",
                "reference", "created_date", "is_deleted",
                "uid", "cloud_last_modified_date", "cloud_company", "cloud_sync"
        };

        // Column titles for customers.csv come from string resources, so they follow the device
        // locale. There is no tag cell, and the same 19-cell array is later refilled for each
        // customer.
        String[] labelsHeader = new String[]{
                context.getString(R.string.label_cust_id),
                context.getString(R.string.label_cust_name),
                context.getString(R.string.label_cust_status),
                context.getString(R.string.label_cust_group),
                context.getString(R.string.label_cust_address),
                context.getString(R.string.label_cust_mobile),
                context.getString(R.string.label_cust_mail),
                context.getString(R.string.label_cust_method),
                context.getString(R.string.label_cust_payment),
                context.getString(R.string.label_cust_hits),
                context.getString(R.string.label_cust_last),
                context.getString(R.string.label_cust_schedule),
                context.getString(R.string.label_cust_level),
                context.getString(R.string.label_cust_due_days),
                context.getString(R.string.label_cust_currency),
                context.getString(R.string.label_cust_balance),
                context.getString(R.string.label_cust_sort),
                context.getString(R.string.label_cust_reference),
                context.getString(R.string.label_generic_created_date)
        };

        String[] transactionHeader = new String[]{
                LABEL_TRANSACTION_HEADER,
                "_id", "customer_id", "transaction_date", "creation_date", "concept", "end_balance",
                "amount", "hit_flag", "transaction_type", "reschedule_payment",
                "note_number", "created_date", "is_deleted",
                "uid", "cloud_last_modified_date", "cloud_company", "cloud_sync"
        };

        // These are the titles for transactions.csv, 10 cells, and the same array is later reused
        // as the row buffer for every transaction.
        String[] labelsTranHeader = new String[]{
                context.getString(R.string.label_tran_cust_id),
                context.getString(R.string.label_tran_cust_name),
                context.getString(R.string.label_tran_date),
                context.getString(R.string.label_tran_concept),
                context.getString(R.string.label_tran_type),
                context.getString(R.string.label_tran_hit),
                context.getString(R.string.label_tran_note_number),
                context.getString(R.string.label_tran_amount),
                context.getString(R.string.label_tran_balance),
                context.getString(R.string.label_generic_created_date),
        };

        String[] noteHeader = new String[]{
                LABEL_NOTE_HEADER,
                "_id", "number", "customer_id", "creation_date", "alarm_date", "concept", "type",
                "amount", "images", "status", "created_date", "is_deleted",
                "uid", "cloud_last_modified_date", "cloud_company", "cloud_sync"
        };

        try {
            // createNewFile only makes sure the file exists. FileWriter without append then
            // truncates it, so an earlier export with the same name is replaced.
            if (exportType.equals("All") || exportType.equals("Export")) {
                file.createNewFile();
                csvWriter = new CSVWriter(new FileWriter(file));
            }

            // Data and All open both readable files together, one after the other.
            if (exportType.equals("All") || exportType.equals("Data")) {
                // Data files
                fileLabels.createNewFile();
                csvDataWriter = new CSVWriter(new FileWriter(fileLabels));

                fileLabelTransactions.createNewFile();
                csvLabelTransactionWriter = new CSVWriter(new FileWriter(fileLabelTransactions));
            }

            // After the version row, the four tagged header rows come in the order profile,
            // customer, transaction, note, ahead of any data row.
            if (exportType.equals("All") || exportType.equals("Export")) {
                // #1: version
                csvWriter.writeNext(new String[]{LABEL_VERSION, LABEL_VERSION_NUMBER});

                // #2: Header
                csvWriter.writeNext(profileHeader);
                csvWriter.writeNext(customerHeader);
                csvWriter.writeNext(transactionHeader);
                csvWriter.writeNext(noteHeader);
            }

            if (exportType.equals("All") || exportType.equals("Data")) {
                // #3: Labels
                csvDataWriter.writeNext(labelsHeader);
                // Each title row is written once, before any customer, so each readable file
                // starts with its localized header.
                csvLabelTransactionWriter.writeNext(labelsTranHeader);
            }

            // #3: Profile
            profileHeader[0] = LABEL_PROFILE_DATA;
            // From here on the arrays are row buffers. Only cell 0 changes to the data tag, and
            // the column names in the other cells are overwritten by values row by row.
            customerHeader[0] = LABEL_CUSTOMER_DATA;
            transactionHeader[0] = LABEL_TRANSACTION_DATA;
            noteHeader[0] = LABEL_NOTE_DATA;

            // The profile is read and written only for the backup, as a single row placed before
            // every customer row.
            if (exportType.equals("All") || exportType.equals("Export")) {
                // Exporting
                Profile cProfile = datasource.getProfile();

                // Numbers pass through Double.toString, so an id of 5 is written as 5.0, and the
                // same holds for every id and amount cell below.
                profileHeader[1] = Double.toString(cProfile.getId());
                profileHeader[2] = cProfile.getMail();
                profileHeader[3] = cProfile.getDefaultReport();
                profileHeader[4] = cProfile.getEntity();
                profileHeader[5] = cProfile.getCurrency();
                profileHeader[6] = cProfile.getPreferences();
                profileHeader[7] = cProfile.getImage();
                profileHeader[8] = cProfile.getAddress();
                profileHeader[9] = cProfile.getSlogan();
                profileHeader[10] = cProfile.getCreatedDate();
                profileHeader[11] = Integer.toString(cProfile.getIsDeleted());
                profileHeader[12] = cProfile.getCloudUid();
                profileHeader[13] = cProfile.getCloudLastModifiedDate();
                profileHeader[14] = cProfile.getCloudCompany();
                profileHeader[15] = cProfile.getCloudSync();

                csvWriter.writeNext(profileHeader);
            }

            // Exporting customers
            for (Customer customerItem : customerList) {

                // #4: Customers
                customerHeader[1] = Double.toString(customerItem.getId());
                customerHeader[2] = customerItem.getName();
                customerHeader[3] = customerItem.getAddress();
                customerHeader[4] = customerItem.getMapLatitude();
                customerHeader[5] = customerItem.getMapLongitude();
                customerHeader[6] = customerItem.getMobile();
                customerHeader[7] = customerItem.getMail();
                customerHeader[8] = Double.toString(customerItem.getCreditBalance());
                customerHeader[9] = customerItem.getPaymentMethod();
                customerHeader[10] = Integer.toString(customerItem.getPaymentDay());
                customerHeader[11] = Double.toString(customerItem.getScheduledPayment());
                customerHeader[12] = Integer.toString(customerItem.getQuantityHits());
                customerHeader[13] = customerItem.getStatus();
                customerHeader[14] = customerItem.getScheduledDate();
                customerHeader[15] = customerItem.getRescheduledDate();
                customerHeader[16] = customerItem.getLastTransaction();
                customerHeader[17] = customerItem.getCurrency();
                customerHeader[18] = customerItem.getGroup();
                customerHeader[19] = Integer.toString(customerItem.getSort());
                customerHeader[20] = customerItem.getImage();
                customerHeader[21] = customerItem.getReference();
                customerHeader[22] = customerItem.getCreatedDate();
                customerHeader[23] = Integer.toString(customerItem.getIsDeleted());
                customerHeader[24] = customerItem.getCloudUid();
                customerHeader[25] = customerItem.getCloudLastModifiedDate();
                customerHeader[26] = customerItem.getCloudCompany();
                customerHeader[27] = customerItem.getCloudSync();

                // In the backup each customer row is followed by that customer's transaction rows
                // and then its note rows, so one customer's records stay together.
                if (exportType.equals("All") || exportType.equals("Export")) {
                    // exporting customer record
                    csvWriter.writeNext(customerHeader);
                }

                // The readable row holds descriptions looked up through DataValues for status,
                // payment method and level instead of the stored codes. It takes
                // getNextScheduledDate where the backup stores scheduled_date.
                if (exportType.equals("All") || exportType.equals("Data")) {
                    // exporting customer labels
                    labelsHeader[0] = Double.toString(customerItem.getId());
                    labelsHeader[1] = customerItem.getName();
                    labelsHeader[2] = DataValues.getDescription(context, "Customer Status", customerItem.getStatus());
                    labelsHeader[3] = customerItem.getGroup();
                    labelsHeader[4] = customerItem.getAddress();
                    labelsHeader[5] = customerItem.getMobile();
                    labelsHeader[6] = customerItem.getMail();
                    labelsHeader[7] = DataValues.getDescription(context, "Payment Method", customerItem.getPaymentMethod());
                    labelsHeader[8] = Double.toString(customerItem.getScheduledPayment());
                    labelsHeader[9] = Integer.toString(customerItem.getQuantityHits());
                    labelsHeader[10] = customerItem.getLastTransaction();
                    labelsHeader[11] = customerItem.getNextScheduledDate();
                    labelsHeader[12] = DataValues.getDescription(context, "Customer Level", Integer.toString(customerItem.getAlert().level));
                    // A value of -999 from getDueDays becomes an empty cell, and any other value
                    // is written as a double, so 3 becomes 3.0.
                    labelsHeader[13] = customerItem.getDueDays() != -999 ? Double.toString(customerItem.getDueDays()) : "";
                    labelsHeader[14] = customerItem.getCurrency();
                    labelsHeader[15] = Double.toString(customerItem.getCreditBalance());
                    labelsHeader[16] = Integer.toString(customerItem.getSort());
                    labelsHeader[17] = customerItem.getReference();
                    labelsHeader[18] = customerItem.getCreatedDate();

                    csvDataWriter.writeNext(labelsHeader);
                }

                // exporting Transactions
                for (Transaction transactionItem : datasource.getAllTransactions(customerItem, false, false)) {
                    // #5: Transactions
                    transactionHeader[1] = Double.toString(transactionItem.getId());
                    // Cells 1 to 17 are all refilled for every transaction, so no value from the
                    // previous transaction is carried into this row.
                    transactionHeader[2] = Double.toString(transactionItem.getCustomerId());
                    transactionHeader[3] = transactionItem.getDate();
                    transactionHeader[4] = transactionItem.getCreation();
                    transactionHeader[5] = transactionItem.getConcept();
                    transactionHeader[6] = Double.toString(transactionItem.getBalance());
                    transactionHeader[7] = Double.toString(transactionItem.getAmount());
                    transactionHeader[8] = transactionItem.getHit();
                    transactionHeader[9] = transactionItem.getType();
                    transactionHeader[10] = transactionItem.getReschedulePayment();
                    transactionHeader[11] = transactionItem.getNoteNumber();
                    transactionHeader[12] = transactionItem.getCreatedDate();
                    transactionHeader[13] = Integer.toString(transactionItem.getIsDeleted());
                    transactionHeader[14] = transactionItem.getCloudUid();
                    transactionHeader[15] = transactionItem.getCloudLastModifiedDate();
                    transactionHeader[16] = transactionItem.getCloudCompany();
                    transactionHeader[17] = transactionItem.getCloudSync();

                    if (exportType.equals("All") || exportType.equals("Export")) {
                        // exporting transaction record
                        csvWriter.writeNext(transactionHeader);
                    }

                    if (exportType.equals("All") || exportType.equals("Data")) {
                        // transactions labels
                        labelsTranHeader[0] = Double.toString(transactionItem.getCustomerId());
                        // The name comes from the outer loop's customer, not from the transaction,
                        // so each row of transactions.csv names the customer whose list it was
                        // read from.
                        labelsTranHeader[1] = customerItem.getName();
                        labelsTranHeader[2] = transactionItem.getDate();
                        labelsTranHeader[3] = transactionItem.getConcept();
                        labelsTranHeader[4] = DataValues.getDescription(context, "Transaction Type", transactionItem.getType());
                        labelsTranHeader[5] = transactionItem.getHit();
                        labelsTranHeader[6] = transactionItem.getNoteNumber();
                        labelsTranHeader[7] = Double.toString(transactionItem.getAmount());
                        labelsTranHeader[8] = Double.toString(transactionItem.getBalance());
                        labelsTranHeader[9] = transactionItem.getCreatedDate();

                        csvLabelTransactionWriter.writeNext(labelsTranHeader);
                    }
                }

                // exporting Notes
                for (Note note : datasource.getNotes("note.customer_id = " + customerItem.getId(), "note._id desc", false)) {
                    // #6: Notes
                    noteHeader[1] = Double.toString(note.getId());
                    // Notes are chosen by a filter built from the customer id and ordered by
                    // note._id descending. They go only to the backup file, since neither readable
                    // file has a note section.
                    noteHeader[2] = note.getNoteNumber();
                    noteHeader[3] = Double.toString(note.getCustomerId());
                    noteHeader[4] = note.getCreation();
                    noteHeader[5] = note.getAlarmDate();
                    noteHeader[6] = note.getConcept();
                    noteHeader[7] = note.getType();
                    noteHeader[8] = Double.toString(note.getAmount());
                    noteHeader[9] = note.getImages();
                    noteHeader[10] = note.getStatus();
                    noteHeader[11] = note.getCreatedDate();
                    noteHeader[12] = Integer.toString(note.getIsDeleted());
                    noteHeader[13] = note.getCloudUid();
                    noteHeader[14] = note.getCloudLastModifiedDate();
                    noteHeader[15] = note.getCloudCompany();
                    noteHeader[16] = note.getCloudSync();

                    if (exportType.equals("All") || exportType.equals("Export")) {
                        // exporting note record
                        csvWriter.writeNext(noteHeader);
                    }
                }

                // success is reported once at least one customer has been exported
                response = true;
            }
        } catch (Exception e) {
            // The stack trace is logged, and the loop is left at the failing step, so later
            // customers are not exported.
            Log.e(LOG_TAG, "exportData", e);
            // A file cut short after the first customer is no backup.
            response = false;
        } finally {
            // A writer is null when its export type was not selected or when opening it threw.
            // Only writers that were actually opened get closed, each on its own. CSVWriter keeps
            // write and flush errors (a full disk) to itself, so checkError fails the export.
            for (CSVWriter writer : new CSVWriter[]{csvWriter, csvDataWriter, csvLabelTransactionWriter}) {
                try {
                    if (writer != null) {
                        if (writer.checkError()) {
                            response = false;
                        }
                        // close also flushes buffered rows, so an error here marks the export as
                        // failed as well.
                        writer.close();
                    }
                } catch (Exception finEx) {
                    Log.e(LOG_TAG, "exportData", finEx);
                    response = false;
                }
            }
        }

        // Since exceptions are caught above, this runs after the writers are closed on both the
        // success and the failure path. Only the early return for a missing folder skips it, and
        // there the source was never opened.
        datasource.close();

        return response;
    }

}

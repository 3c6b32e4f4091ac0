/*
 * Backs up customers, with their transactions and notes, to CSV files in external storage, and
 * restores them from such a backup. exportData opens the shared DataSource and walks the given
 * customers, fetching each one's transactions and notes. Depending on arg, it writes tagged rows
 * to cobradorapp.csv and readable tables to customers.csv and transactions.csv. importData reads a
 * tagged file in the order exportData writes it: a version row, header rows, then each customer
 * row followed by that customer's transaction and note rows, which it links to the customer
 * through the id stored in the file. Both methods assign the static datasource field, open it and
 * close it before returning, so calls must not overlap.
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zenvefen.cobradorapp.R;
import com.zenvefen.cobradorapp.opencsv.CSVReader;
import com.zenvefen.cobradorapp.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class FileUtils {
    /**
     * Tagged backup file that importData reads back; exportData writes it when arg is "All" or
     * "Export".
     */
    public static final String FILE_NAME_CSV = "cobradorapp.csv";
    /**
     * customers.csv and transactions.csv hold localized, human-readable tables; exportData writes
     * them for "All" or "Data", and importData never reads them.
     */
    public static final String FILE_NAME_CUST_CSV = "customers.csv";
    public static final String FILE_NAME_TRAN_CSV = "transactions.csv";

    public static final String COL_DESCRIPTION = "Description";

    public static final String LOG_TAG = "FileUtils";

    /**
     * Tags in the first cell of each row of the tagged file, which importData uses to tell the
     * version row, header rows and data rows apart.
     */
    public static final String LABEL_VERSION = "{Version}";

    public static final String LABEL_CUSTOMER_HEADER = "{Customer:Header}";
    public static final String LABEL_CUSTOMER_DATA = "{Customer}";

    public static final String LABEL_TRANSACTION_HEADER = "{Transaction:Header}";
    public static final String LABEL_TRANSACTION_DATA = "{Transactions}";

    public static final String LABEL_NOTE_HEADER = "{Note:Header}";
    public static final String LABEL_NOTE_DATA = "{Notes}";

    /**
     * Shared by both methods; each call replaces it, opens it and closes it at the end.
     */
    private static DataSource datasource;

    Customer customer;


    /**
     * arg picks the output: "All" writes all three files, "Export" only the tagged file, "Data"
     * only the two tables. Any other value opens no file, yet the customers are still walked.
     * Returns true only if at least one customer was processed and every write and close
     * succeeded, so an empty list returns false.
     */
    public static boolean exportData(Context context, List<Customer> customers, String arg) {
        boolean result = false;

        CSVWriter writer =null;
        CSVWriter writer_customer =null;
        CSVWriter writer_transaction =null;

        // The files sit directly in the external storage root; the directory is created only when
        // it is missing.
        File fileDir = new File(Environment.getExternalStorageDirectory(), "");
        if(!fileDir.exists() && !fileDir.mkdirs()) {
            Log.e(LOG_TAG, "Directory can't be created");
            return false;
        }
        File myFile = new File(fileDir,FILE_NAME_CSV);
        File file_customer = new File(fileDir,FILE_NAME_CUST_CSV);
        File file_transaction = new File(fileDir,FILE_NAME_TRAN_CSV);

        datasource = new DataSource(context);
        datasource.open();

        // Header row of the tagged file. Once the headers are written, the same array is reused as
        // the buffer for every customer data row, with cell 0 switched to LABEL_CUSTOMER_DATA.
        // Cells 1 to 19 keep the order in which importData reads them back.
        String[] firstLine = { LABEL_CUSTOMER_HEADER, "_id", "name",
                "address", "map_latitude", "map_longitude",
                "mobile", "mail", "credit_balance",
                "payment_method", "payment_day", "scheduled_payment",
                "quantity_hits", "status", "scheduled_date",
                "rescheduled_date", "last_transaction", "currency",
                "group_name", "sort_number"
        } ;
        // Localized captions written as the header of customers.csv, then overwritten for each
        // customer. Their order differs from firstLine: status, for example, is cell 2 here but
        // cell 13 there.
        String labels[] = { context.getString(R.string.label_cust_id), context.getString(R.string.label_cust_name), context.getString(R.string.label_cust_status),
                context.getString(R.string.label_cust_group), context.getString(R.string.label_cust_address), context.getString(R.string.label_cust_mobile),
                context.getString(R.string.label_cust_mail), context.getString(R.string.label_cust_method), context.getString(R.string.label_cust_payment),
                context.getString(R.string.label_cust_hits), context.getString(R.string.label_cust_last), context.getString(R.string.label_cust_schedule),
                context.getString(R.string.label_cust_level), context.getString(R.string.label_cust_due_days), context.getString(R.string.label_cust_currency),
                context.getString(R.string.label_cust_balance), context.getString(R.string.label_cust_sort) };

        // Transaction header and row buffer; cell 2 holds the customer id that importData compares
        // with the preceding customer row.
        String[] tran_firstLine = { LABEL_TRANSACTION_HEADER, "_id", "customer_id",
                "transaction_date", "creation_date", "concept",
                "end_balance", "amount", "hit_flag",
                "transaction_type", "reschedule_payment", "note_number"
        } ;

        String[] tran_labels = { context.getString(R.string.label_tran_cust_id), context.getString(R.string.label_tran_cust_name), context.getString(R.string.label_tran_date),
                context.getString(R.string.label_tran_concept), context.getString(R.string.label_tran_type), context.getString(R.string.label_tran_hit),
                context.getString(R.string.label_tran_note_number), context.getString(R.string.label_tran_amount), context.getString(R.string.label_tran_balance) };


        // Note header and row buffer; note rows go only to the tagged file, with the customer id
        // in cell 3.
        String[] note_firstLine = {LABEL_NOTE_HEADER, "_id", "number", "customer_id", "creation_date",
                "alarm_date", "concept", "type", "amount",
                "images", "status"
        } ;

        try {
            // All writers are opened before any row is written, so an exception here leaves the
            // remaining writers null, and the finally block skips them.
            if(arg.equals("All") || arg.equals("Export")) {
                myFile.createNewFile();
                writer = new CSVWriter(new FileWriter(myFile));
            }

            if(arg.equals("All") || arg.equals("Data")) {
                file_customer.createNewFile();
                writer_customer = new CSVWriter(new FileWriter(file_customer));
                file_transaction.createNewFile();
                writer_transaction = new CSVWriter(new FileWriter(file_transaction));

            }

            if(arg.equals("All") || arg.equals("Export")) {
                // The version written here, 3.0, makes importData read the currency, group and
                // sort cells.
                writer.writeNext(new String[]{LABEL_VERSION, "3.0"});
                writer.writeNext(firstLine);
                writer.writeNext(tran_firstLine);
                writer.writeNext(note_firstLine);
            }

            if(arg.equals("All") || arg.equals("Data")) {
                writer_customer.writeNext(labels);
                writer_transaction.writeNext(tran_labels);
            }
            // The headers are already written, so the arrays can now serve as data rows; only cell
            // 0 changes here, and the other cells are refilled for each record.
            firstLine[0] = LABEL_CUSTOMER_DATA;
            tran_firstLine[0] = LABEL_TRANSACTION_DATA;
            note_firstLine[0] = LABEL_NOTE_DATA;

            // Write All the Customers.
            for(Customer customer : customers) {
                // Ids are written with Double.toString, so 5 becomes "5.0"; importData parses them
                // back with Double.parseDouble and compares them as numbers.
                firstLine[1] = Double.toString(customer.getId());
                firstLine[2] = customer.getName();
                firstLine[3] = customer.getAddress();
                firstLine[4] = customer.getMapLatitude();
                firstLine[5] = customer.getMapLongitude();
                firstLine[6] = customer.getMobile();
                firstLine[7] = customer.getMail();
                firstLine[8] = Double.toString(customer.getCreditBalance());
                firstLine[9] = customer.getPaymentMethod();
                firstLine[10] = Integer.toString(customer.getPaymentDay());
                firstLine[11] = Double.toString(customer.getScheduledPayment());
                firstLine[12] = Integer.toString(customer.getQuantityHits());
                firstLine[13] = customer.getStatus();
                firstLine[14] = customer.getScheduledDate();
                firstLine[15] = customer.getRescheduledDate();
                firstLine[16] = customer.getLastTransaction();
                firstLine[17] = customer.getCurrency();
                firstLine[18] = customer.getGroup();
                firstLine[19] = Integer.toString(customer.getSort());

                if(arg.equals("All") || arg.equals("Export")) {
                    writer.writeNext(firstLine);
                }

                if(arg.equals("All") || arg.equals("Data")) {
                    labels[0] = Double.toString(customer.getId());
                    labels[1] = customer.getName();
                    // Coded values such as status, payment method, level and transaction type go
                    // through DataValues.getDescription, so the table shows descriptions rather
                    // than codes.
                    labels[2] = DataValues.getDescription(context,"Customer Status",customer.getStatus());
                    labels[3] = customer.getGroup();
                    labels[4] = customer.getAddress();
                    labels[5] = customer.getMobile();
                    labels[6] = customer.getMail();
                    labels[7] = DataValues.getDescription(context,"Payment Method",customer.getPaymentMethod());
                    labels[8] = Double.toString(customer.getScheduledPayment());
                    labels[9] = Integer.toString(customer.getQuantityHits());
                    labels[10] = customer.getLastTransaction();
                    labels[11] = customer.getNextScheduledDate();
                    labels[12] = DataValues.getDescription(context,"Customer Level",Integer.toString(customer.getAlert().level));
                    // When getDueDays returns -999, the cell is left empty instead of showing that
                    // number.
                    labels[13] = customer.getDueDays() != -999?Double.toString(customer.getDueDays()):"";

                    labels[14] = customer.getCurrency();
                    labels[15] = Double.toString(customer.getCreditBalance());
                    labels[16] = Integer.toString(customer.getSort());

                    writer_customer.writeNext(labels);
                }
                // Transaction and note rows are written right after their customer row; importData
                // relies on this order to attach them to the right customer.
                List<Transaction> transactions = datasource.getAllTransactions(customer, false);
                for (Transaction transaction : transactions) {
                    tran_firstLine[1] = Double.toString(transaction.getId());
                    tran_firstLine[2] = Double.toString(transaction.getCustomerId());
                    tran_firstLine[3] = transaction.getDate();
                    tran_firstLine[4] = transaction.getCreation();
                    tran_firstLine[5] = transaction.getConcept();
                    tran_firstLine[6] = Double.toString(transaction.getBalance());
                    tran_firstLine[7] = Double.toString(transaction.getAmount());
                    tran_firstLine[8] = transaction.getHit();
                    tran_firstLine[9] = transaction.getType();
                    tran_firstLine[10] = transaction.getReschedulePayment();
                    tran_firstLine[11] = transaction.getNoteNumber();

                    if(arg.equals("All") || arg.equals("Export")) {
                        writer.writeNext(tran_firstLine);
                    }

                    if(arg.equals("All") || arg.equals("Data")) {
                        tran_labels[0] = Double.toString(transaction.getCustomerId());
                        tran_labels[1] = customer.getName();
                        tran_labels[2] = transaction.getDate();
                        tran_labels[3] = transaction.getConcept();
                        tran_labels[4] = DataValues.getDescription(context,"Transaction Type",transaction.getType());
                        tran_labels[5] = transaction.getHit();
                        tran_labels[6] = transaction.getNoteNumber();
                        tran_labels[7] = Double.toString(transaction.getAmount());
                        tran_labels[8] = Double.toString(transaction.getBalance());

                        writer_transaction.writeNext(tran_labels);
                    }

                }
                // The filter is built from the id as a double, for example "note.customer_id =
                // 5.0", and the notes come back newest id first.
                List<Note> notes = datasource.getNotes("note.customer_id = " + customer.getId(), "note._id desc");
                for (Note note : notes) {
                    note_firstLine[1] = Double.toString(note.getId());
                    note_firstLine[2] = note.getNoteNumber();
                    note_firstLine[3] = Double.toString(note.getCustomerId());
                    note_firstLine[4] = note.getCreation();
                    note_firstLine[5] = note.getAlarmDate();
                    note_firstLine[6] = note.getConcept();
                    note_firstLine[7] = note.getType();
                    note_firstLine[8] = Double.toString(note.getAmount());
                    note_firstLine[9] = note.getImages();
                    note_firstLine[10] = note.getStatus();

                    if(arg.equals("All") || arg.equals("Export")) {
                        writer.writeNext(note_firstLine);
                    }
                }
                // Set inside the customer loop, so it becomes true only once a customer has been
                // processed; an exception for a later customer still resets it to false in the
                // catch.
                result =  true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG , "exportData", e);
            // A backup cut short after the first customer is no backup.
            result = false;
        }
        finally {
            // The writers are closed in turn; if one close throws, the ones after it in this block
            // are not closed.
            try {
                if (writer != null) {
                    writer.close();
                }

                if (writer_customer != null) {
                    writer_customer.close();
                }
                if (writer_transaction != null) {
                    writer_transaction.close();
                }
            }catch (Exception e ) {
                Log.e(LOG_TAG, "exportData",e);
                // The last rows are flushed on close, so a failed close leaves the backup incomplete.
                result = false;
            }
        }
        // Runs after the finally block, so the datasource is closed whether or not an error
        // occurred.
        datasource.close();
        return result;
    }
    /**
     * Imports customers, transactions and notes from a csv file.
     *
     * @return true if the file has the expected structure and was read without errors
     */
    public static boolean importData (Context context, boolean change_id, String pathFile, String default_currency ) {
        // Starts true and is cleared only by errors or by a missing version or customer header, so
        // a well-formed file with no data rows still returns true.
        boolean result = true;
        boolean version_zero = false;
        String nextLine[] = {};
        // id_cust is the database id of the customer just created, or -1 after a failed customer
        // row; transaction and note rows are inserted only while it is positive.
        double id_cust = -1;
        Customer customer = new Customer();
        // last_customer and id_insert_customer let each customer be updated once, after all of its
        // following rows are in; id_insert_customer stays -1 until the first insert.
        Customer last_customer = new Customer();
        double id_insert_customer = -1;
        // Id from the csv customer row, used to check that the following transaction and note rows
        // name that same customer.
        double id_csv_customer = -1;

        // One Transaction object and one Note object are reused for every row, with each row
        // setting their fields again.
        Transaction transaction = new Transaction();
        Note note = new Note();

        CustomUtilities utilities = new CustomUtilities();

        File fileDir = new File(Environment.getExternalStorageDirectory(), "");
        File myFile;

        Log.i(LOG_TAG, "pathFile = " + pathFile);
        // An empty path falls back to cobradorapp.csv in the external storage root, where
        // exportData writes it.
        if (pathFile.equals("")) myFile = new File(fileDir,FILE_NAME_CSV);
        else myFile = new File(pathFile);

        CSVReader reader = null;

        double actual_version = 0;

        if (!myFile.exists()) {
            Log.e(LOG_TAG, "File not exists");
            return false;
        }

        datasource = new DataSource(context);
        datasource.open();

        try {
            reader = new CSVReader(new FileReader(myFile));
            // readNext returns null at the end of the file, so each header check is skipped when
            // the file is shorter than that.
            nextLine = reader.readNext();
            if (nextLine != null) {
                // A first row without the version tag marks the file as version zero; nothing is
                // then imported, and the method returns false.
                if (!nextLine[0].equals(LABEL_VERSION)) {
                    version_zero = true;
                } else {
                    version_zero = false;
                    Log.i(LOG_TAG, "Version:" + nextLine[1]);
                    // actual_version decides which optional columns are read: 2 or above adds the
                    // currency, group and transaction note number, and 3 or above adds the sort.
                    actual_version = utilities.convertToDouble(nextLine[1], 0);
                }
            }
            nextLine = reader.readNext();
            if (nextLine != null) {
                // The customer header must be the second row; otherwise the file is also treated
                // as version zero.
                if (nextLine[0].equals(LABEL_CUSTOMER_HEADER)) {
                    Log.i(LOG_TAG, "Header:" + nextLine[1]);
                } else {
                    version_zero = true;
                }
            }

            // The third row is consumed here. In a file written by exportData it is the
            // transaction header, and the note header after it matches no data tag below, so it is
            // skipped.
            nextLine = reader.readNext();

            if (nextLine != null) {
                if (nextLine[0].equals(LABEL_TRANSACTION_DATA)) {
                    Log.i(LOG_TAG, "Header:" + nextLine[1]);
                }
            }

            // Rows are only read from a file with version header when change_id is false
            if (!version_zero && !change_id) {
                // Each row runs the customer branch in the try and the transaction and note checks
                // in the finally, so every row is tested against all three data tags.
                while ((nextLine = reader.readNext()) != null) {
                    try {
                        if(nextLine[0].equals(LABEL_CUSTOMER_DATA)) {
                            // Save the previous customer before reading the next one
                            if(id_insert_customer >= 0) datasource.updateCustomer (context, last_customer);
                            // A new object for each row, so a row that fails midway leaves the
                            // previous customer, still kept in last_customer, as it was.
                            customer = new Customer();
                            // Customer id in the csv file
                            id_csv_customer = Double.parseDouble(nextLine[1]);
                            customer.setName(nextLine[2]);
                            customer.setAddress(nextLine[3]);
                            customer.setMapLatitude(nextLine[4]);
                            customer.setMapLongitude(nextLine[5]);
                            customer.setMobile(nextLine[6]);
                            customer.setMail(nextLine[7]);
                            // A parse failure in any cell of this row jumps to the catch and
                            // counts as a failed customer.
                            customer.setCreditBalance(Double.parseDouble(nextLine[8]));
                            customer.setPaymentMethod(nextLine[9]);
                            customer.setPaymentDay(Integer.parseInt(nextLine[10]));
                            customer.setScheduledPayment(Double.parseDouble(nextLine[11]));
                            customer.setQuantityHits(Integer.parseInt(nextLine[12]));
                            customer.setStatus(nextLine[13]);
                            customer.setScheduledDate(nextLine[14]);
                            customer.setRescheduledDate(nextLine[15]);
                            customer.setLastTransaction(nextLine[16]);
                            // Files below version 2 have no currency or group cells, so those
                            // fields keep whatever the new Customer holds.
                            if (actual_version >= 2) {
                                customer.setCurrency(nextLine[17]);
                                customer.setGroup(nextLine[18]);
                            }
                            //Add Sort Field
                            customer.setSort(0);
                            if (actual_version >= 3) {
                                // An empty sort cell becomes 0 rather than failing in
                                // Integer.parseInt.
                                customer.setSort(Integer.parseInt(nextLine[19].equals("")?"0":nextLine[19]));
                            }
                            if (customer.getCurrency().equals("")) customer.setCurrency(default_currency);
                            // The new database id replaces the csv id, so imported customers do
                            // not keep their old ids.
                            id_cust = datasource.createCustomer(context, customer);
                            customer.setId(id_cust);
                            // Keep the last inserted customer to update it later
                            last_customer = customer;
                            // True only for the first customer inserted, so id_insert_customer is
                            // set once.
                            if (id_insert_customer < 0) {
                                id_insert_customer = id_cust;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error:Insert Customer", e);
                        // Resetting id_cust makes the finally block skip this customer's
                        // transaction and note rows; without it, rows carrying the new csv id
                        // would attach to the previous customer's database id.
                        id_cust = -1;
                        result = false;
                    } finally {
                        try {
                            // Transactions and notes belonging to the customer just inserted
                            if(nextLine[0].equals(LABEL_TRANSACTION_DATA) && id_cust > 0 && id_csv_customer == Double.parseDouble(nextLine[2])) {
                                // Example: customer row "5.0" was inserted as id 12. A following
                                // transaction row with "5.0" in cell 2 is saved with customer id
                                // 12, while one with "7.0" is skipped.
                                transaction.setCustomerId(id_cust);
                                transaction.setDate(nextLine[3]);
                                transaction.setCreation(nextLine[4]);
                                transaction.setConcept(nextLine[5]);
                                transaction.setBalance(Double.parseDouble(nextLine[6]));
                                transaction.setAmount(Double.parseDouble(nextLine[7]));
                                transaction.setHit(nextLine[8]);
                                transaction.setType(nextLine[9]);
                                transaction.setReschedulePayment(nextLine[10]);

                                // For files below version 2, setNoteNumber is not called, so the
                                // reused object keeps whatever note number it already held.
                                if (actual_version >= 2)
                                    transaction.setNoteNumber(nextLine[11]);
                                datasource.createTransaction(context, transaction);
                            }
                            // Note rows carry the customer id in cell 3, not in cell 2 as
                            // transaction rows do.
                            if (nextLine[0].equals(LABEL_NOTE_DATA) && id_cust > 0 && id_csv_customer == Double.parseDouble(nextLine[3])) {
                                note.setCustomerId(id_cust);
                                note.setNoteNumber(nextLine[2]);
                                note.setCreation(nextLine[4]);
                                note.setAlarmDate(nextLine[5]);
                                note.setConcept(nextLine[6]);
                                note.setType(nextLine[7]);
                                note.setAmount(Double.parseDouble(nextLine[8]));
                                note.setImages(nextLine[9]);
                                note.setStatus(nextLine[10]);
                                datasource.createNote(context, note);
                            }
                        } catch (Exception e) {
                            // A bad transaction or note row is skipped, and the rows after it
                            // are still imported.
                            Log.e(LOG_TAG, "Error:Insert Transaction or Note", e);
                            result = false;
                        }
                    }
                    // Logs the tag and the second cell of every row, whatever its kind.
                    Log.i(LOG_TAG, "Data: Id=" + nextLine[0] + ", Name=" + nextLine[1]);
                }
                // Save the last customer
                if(id_insert_customer >= 0) {
                    datasource.updateCustomer(context, last_customer);
                }
            } else {
                // With change_id true no rows are read; the result is then true for a file with
                // both headers and false otherwise.
                result = !version_zero;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "importData", e);
            result = false;
        }
        finally
        {
            if(reader!=null) {
                try
                {
                    // A failure while closing the reader is ignored and does not change the
                    // result.
                    reader.close();
                }catch(IOException e){}
            }

        }
        // Closed after the reader on every path past the existence check; the early return for a
        // missing file happens before the datasource is opened.
        datasource.close();
        return result;
    }

}

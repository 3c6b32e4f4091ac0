package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Currency;
import java.util.Locale;

/**
 * Helper class to import from csv an entire database stored.
 *
 * It works as follows:
 * 1. Have already selected a valid and readable csv file.
 * 2. First validates the version identification and the headers stored.
 * 3. If just validation is requested, it does not update the data and
 *    returns a boolean (valid or not).
 * 4. Otherwise it restores profile, customers, transactions and notes
 *    to persistent storage and returns the process result.
 */
public class FileProviderUtils {
    // Constants
    private static final String LOG_TAG = "FileProviderUtils";
    // Comma separated file name
    public static final String FILE_NAME_CSV   = "cobradorapp.csv";
    // Prefix for Multiple Languages
    public static final String COL_DESCRIPTION = "Description";
    // Formats, labels and columns
    public static final String LABEL_VERSION_NUMBER     = "4.0";
    public static final String LABEL_VERSION            = "{Version}";
    public static final String LABEL_PROFILE_HEADER     = "{Profile:Header}";
    public static final String LABEL_CUSTOMER_HEADER    = "{Customer:Header}";
    public static final String LABEL_TRANSACTION_HEADER = "{Transaction:Header}";
    public static final String LABEL_NOTE_HEADER        = "{Note:Header}";
    // Data to identify the next row
    public static final String LABEL_PROFILE_DATA       = "{Profile}";
    public static final String LABEL_CUSTOMER_DATA      = "{Customer}";
    public static final String LABEL_TRANSACTION_DATA   = "{Transactions}";
    public static final String LABEL_NOTE_DATA          = "{Notes}";

    Customer customer;

    /**
     * Get a import from a CSV file and try to interpret to restore the data stored in the database
     * and return a boolean result
     *
     * Validating only check: Format (headers), version validation
     * Restoring check: Implies validating plus the format of data, in each field
     *
     */
    public static boolean importData(
            Context context,
            boolean isValidatingOnly,
            Uri uriFile,
            String defaultCurrency
    ) {
        // Common variables
        double cid;
        // Set from the first created customer's id and never changed after, so values of 0 or more
        // only mean that a customer still needs its final update.
        double processCustomerId;
        // Customer id as written in the file. Transaction rows match it in column 2 and note rows
        // in column 3; the new database id is not used for matching.
        double fileCustomerId;
        String[] data;
        CustomUtilities cu;
        AppPrefs appPrefs;
        boolean isCustomerOK;

        boolean isFileOK = true;
        InputStream is = null;
        BufferedReader br = null;
        CSVReader csvReader = null;
        double version = 0.0;
        Profile profile;
        // Initializing
        cu = new CustomUtilities();
        appPrefs = new AppPrefs(context);
        // One data source per call, so imports running at the same time don't close each other's.
        DataSource datasource = new DataSource(context);
        // create or open the database
        datasource.open();

        // Overall result. It turns false when any row fails or the import throws, even if later
        // rows are restored.
        boolean isImportOK = true;
        try {
            // Try to get the csv content
            is = context.getContentResolver().openInputStream(uriFile);
            // Try to process with opencsv over a buffered reader
            br = new BufferedReader(new InputStreamReader(is));
            csvReader = new CSVReader(br);

            // For the version and header, the format should be exactly to compare
            // If this format content changes, remember to match:
            // Labels, Content of them and number and type columns of each.
            data = csvReader.readNext();
            // An empty file is no backup.
            isFileOK = data != null;
            if (data != null) {
                if (data[0].equals(LABEL_VERSION)) {
                    Log.i(LOG_TAG, "Version:" + data[1]);
                    // The version decides which optional columns are read: 2.0 adds currency and
                    // group, 3.0 adds sort, and 4.0 adds the profile header plus image, reference,
                    // created date, deleted and sync.
                    version = cu.convertToDouble(data[1], 0.0);
                } else {
                    isFileOK = false;
                }
            }
            // Profile header exists since version 4.0
            if (isFileOK && version >= 4.0) {
                // Files older than 4.0 have no profile header row, so the customer header must
                // come next.
                data = csvReader.readNext();
                if (data != null) {
                    if (data[0].equals(LABEL_PROFILE_HEADER)) {
                        Log.i(LOG_TAG, "Header:" + data[1]);
                    } else {
                        isFileOK = false;
                    }
                }
            }
            data = csvReader.readNext();
            if (data != null) {
                if (data[0].equals(LABEL_CUSTOMER_HEADER)) {
                    Log.i(LOG_TAG, "Header:" + data[1]);
                } else {
                    isFileOK = false;
                }
            }
            data = csvReader.readNext();
            if (data != null) {
                if (data[0].equals(LABEL_TRANSACTION_HEADER)) {
                    Log.i(LOG_TAG, "Header:" + data[1]);
                } else {
                    isFileOK = false;
                }
            }

            /**
             * validating or restoring:
             * Certainly the format of the file is valid and also the version
             * but, this implies that the data could be corrupted anyway
             */
            if (!isFileOK || isValidatingOnly) {
                // Return whether the format was valid
                datasource.close();
                return isFileOK;
            }

            /**
             * Process
             */
            processCustomerId = -1.0;
            fileCustomerId = -1.0;
            cid = -1.0;
            // Create structures
            Transaction trans = new Transaction();
            Note note = new Note();
            Customer customer = new Customer();
            Customer customerAtProcess = new Customer();
            // Create a Profile from what is stored in the db
            profile = datasource.getProfile();
            datasource.updateProfile(profile);
            while ((data = csvReader.readNext()) != null) {
                // Field 0 is the identifier of the row type: Profile, Customer, Transaction,
                // so, a next part of the whole data to be processed
                isCustomerOK = true;
                try {
                    if (data[0].equals(LABEL_PROFILE_DATA)) {
                        // Profile: 1 = Profile Id, 2 = Email, 3 = Default Report, 4 = Entity,
                        // 5 = Currency, 6 = Preferences, 7 = Logo, 8 = Address, 9 = Slogan,
                        // 10 = Creation Date, 11 = Deleted, 15 = Cloud Sync
                        // Validate the profile id
                        Double.parseDouble(data[1]);
                        profile.setMail(data[2]);
                        profile.setDefaultReport(data[3]);
                        profile.setEntity(data[4]);
                        // 5: Currency
                        // When importing data from old versions, currency was not considered.
                        // It could have a valid value to use or not at all.
                        String cur = defaultCurrency;
                        // The caller's currency wins. The file's column 5 is used only when the
                        // caller passed an empty one.
                        if (defaultCurrency.equals("") && !data[5].equals("")) {
                            cur = data[5];
                        }
                        if (cur.equals("")) {
                            // Try to get
                            Currency currency;
                            try {
                                // Currency.getInstance throws for a locale without a supported
                                // country. US dollars are then the last fallback.
                                currency = Currency.getInstance(Locale.getDefault());
                            } catch (Exception e) {
                                currency = Currency.getInstance(Locale.US);
                            }
                            cur = currency.getCurrencyCode();
                        }
                        appPrefs.setDefaultCurrency(cur);
                        profile.setCurrency(cur);
                        profile.setPreferences(data[6]); // Prefs
                        profile.setImage(data[7]); // Logo
                        profile.setAddress(data[8]); // Address
                        profile.setSlogan(data[9]); // Slogan
                        profile.setCreatedDate(data[10]); // Creation date
                        // An empty deleted field counts as 0. Columns 12 to 14 are not read.
                        profile.setIsDeleted(Integer.parseInt(data[11].equals("") ? "0" : data[11])); // Deleted
                        profile.setCloudSync(data[15]); // Cloud synchronization current state

                        appPrefs.setDefaultCurrency(profile.getCurrency());
                        appPrefs.setBizName(profile.getEntity());
                        appPrefs.setBizLogo(profile.getImage());

                        // Profile, there is only one per device/user
                        datasource.updateProfile(profile);
                    }
                    // Get internal id and parse data to restore
                    if (data[0].equals(LABEL_CUSTOMER_DATA)) {
                        // Before continuing, update the previously processed customer
                        if (processCustomerId >= 0) {
                            datasource.updateCustomer(context, customerAtProcess, "restore");
                        }
                        // A new object for each row, so a row that fails midway leaves the
                        // previous customer, still kept in customerAtProcess, as it was.
                        customer = new Customer();
                        // Customer [0] is type of row (Customer, Transaction, Notes)
                        // Set the next Customer id to process the transactions and notes
                        // in order to index correctly the data when validate and insert in DB
                        fileCustomerId = Double.parseDouble(data[1]);
                        customer.setName(data[2]);
                        customer.setAddress(data[3]);
                        customer.setMapLatitude(data[4]);
                        customer.setMapLongitude(data[5]);
                        customer.setMobile(data[6]);
                        customer.setMail(data[7]);
                        customer.setCreditBalance(Double.parseDouble(data[8]));
                        customer.setPaymentMethod(data[9]);
                        customer.setPaymentDay(Integer.parseInt(data[10]));
                        customer.setScheduledPayment(Double.parseDouble(data[11]));
                        customer.setQuantityHits(Integer.parseInt(data[12]));
                        customer.setStatus(data[13]);
                        customer.setScheduledDate(data[14]);
                        customer.setRescheduledDate(data[15]);
                        customer.setLastTransaction(data[16]);
                        // Implemented initially in version 2.0
                        customer.setCurrency("");
                        customer.setGroup("");
                        if (version >= 2.0) {
                            // then has the new fields
                            customer.setCurrency(data[17]);
                            customer.setGroup(data[18]);
                        }
                        // Implemented initially in version 3.0
                        customer.setSort(0);
                        if (version >= 3.0) {
                            // then has the new fields
                            customer.setSort(Integer.parseInt(data[19].equals("") ? "0" : data[19]));
                        }
                        customer.setImage("");
                        customer.setReference("");
                        customer.setCreatedDate("");
                        customer.setIsDeleted(0);
                        customer.setCloudSync("");
                        if (version >= 4.0) {
                            // then has the new fields
                            customer.setImage(data[20]);
                            customer.setReference(data[21]);
                            customer.setCreatedDate(data[22]);
                            customer.setIsDeleted(Integer.parseInt(data[23].equals("") ? "0" : data[23]));
                            // Columns 24 to 26 are not read.
                            customer.setCloudSync(data[27]);
                        }
                        // Fall back to the default currency when none was given
                        if (customer.getCurrency().equals("")) {
                            customer.setCurrency(appPrefs.getDefaultCurrency());
                        }
                        // The new database id. Every following transaction and note row is
                        // attached to it until the next customer row.
                        cid = datasource.createCustomer(context, customer);
                        customer.setId(cid);
                        // Keep the last inserted customer to update it later
                        customerAtProcess = customer;
                        // Mark that a customer has been processed
                        if (processCustomerId < 0) {
                            processCustomerId = cid;
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error:Insert Customer", e);
                    isCustomerOK = false;
                }
                if (isCustomerOK) {
                    try {
                        // Transactions, insert data for the customer
                        if (data[0].equals(LABEL_TRANSACTION_DATA) && (cid > 0) && (fileCustomerId == Double.parseDouble(data[2]))) {
                            // Use the customer created according to restore algorithm
                            trans.setCustomerId(cid);
                            // 0 = Row type; 2 = Customer Id; 3 = Date; 4 = Creation; 5 = Concept;
                            // 6 = Balance; 7 = Amount; 8 = Hit; 9 = Type; 10 = Rescheduled Date; 11 = Note number
                            trans.setDate(data[3]);
                            trans.setCreation(data[4]);
                            trans.setConcept(data[5]);
                            trans.setBalance(Double.parseDouble(data[6]));
                            trans.setAmount(Double.parseDouble(data[7]));
                            trans.setHit(data[8]);
                            trans.setType(data[9]);
                            trans.setReschedulePayment(data[10]);
                            // Before version 2.0 this field did not exist
                            trans.setNoteNumber("");
                            if (version >= 2.0) {
                                trans.setNoteNumber(data[11]);
                            }
                            trans.setCreatedDate("");
                            trans.setIsDeleted(0);
                            trans.setCloudSync("");
                            if (version >= 4.0) {
                                // then has the new fields
                                trans.setCreatedDate(data[12]);
                                trans.setIsDeleted(Integer.parseInt(data[13].equals("") ? "0" : data[13]));
                                // Columns 14 to 16 are not read.
                                trans.setCloudSync(data[17]);
                            }
                            datasource.createTransaction(context, trans, "restore");
                        }
                        // Notes, insert data for the customer
                        if (data[0].equals(LABEL_NOTE_DATA) && (cid > 0) && (fileCustomerId  == Double.parseDouble(data[3])))  {
                            // Use the customer created according to restore algorithm
                            note.setCustomerId(cid);
                            note.setNoteNumber(data[2]);
                            note.setCreation(data[4]);
                            note.setAlarmDate(data[5]);
                            note.setConcept(data[6]);
                            note.setType(data[7]);
                            note.setAmount(Double.parseDouble(data[8]));
                            note.setImages(data[9]);
                            note.setStatus(data[10]);
                            note.setCreatedDate("");
                            note.setIsDeleted(0);
                            note.setCloudSync("");
                            if (version >= 4.0) {
                                // then has the new fields
                                note.setCreatedDate(data[11]);
                                note.setIsDeleted(Integer.parseInt(data[12].equals("") ? "0" : data[12]));
                                // Columns 13 to 15 are not read.
                                note.setCloudSync(data[16]);
                            }
                            datasource.createNote(context, note, "restore");
                        }
                    } catch (Exception e) {
                        // A bad transaction or note row is skipped, and the rows after it are
                        // still restored.
                        Log.e(LOG_TAG, "Error:Insert Transaction or Note", e);
                        isImportOK = false;
                    }
                } else {
                    // The row could not be restored: skip its transactions and notes
                    cid = -1;
                    isImportOK = false;
                }
                // Just informational after processing
                Log.i(LOG_TAG, "Data: Id=" + data[0] + ", Name=" + (data.length > 1 ? data[1] : ""));
            }
            // Update the last customer processed
            if (processCustomerId >= 0) {
                // The loop only updates a customer when the next one starts, so the last one needs
                // this update.
                datasource.updateCustomer(context, customerAtProcess, "restore");
            }
        } catch (Exception e) {
            // Rows stored before the failure remain in the database. Only the return value reports
            // the error.
            Log.e(LOG_TAG, "importData", e);
            isImportOK = false;
        } finally {
            // Close the file csv, buffering and input stream, also after validating only or an error
            try {
                if (br != null) br.close();
                if (is != null) is.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "importData", e);
            }
        }
        // Close the database even when the import threw an exception.
        datasource.close();
        // When no error was committed, the process was OK.
        return isImportOK;
    }
}

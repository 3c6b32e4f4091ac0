package com.zenvefen.cobradorapp.bl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Spinner;

import com.zenvefen.cobradorapp.MyApplication;
import com.zenvefen.cobradorapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;

public class DataSource {

        /**
         * Log tag used by the count, transaction listing and scorecard tracing below.
         */
        private String TAG = "DataSource";

    /**
     * Integer flags written to is_deleted; a row counts as deleted only when the column equals
     * TRUE, and most list readers compare against it in Java after the query has run.
     */
    public static int TRUE = 1;
    public static int FALSE = 0;
    /**
     * Option codes read by addNonPayment: 1 only sets a rescheduled date, 2 moves the scheduled
     * date and clears the reschedule, 3 does the same as 2 but first validates and afterwards
     * writes the customer's payment schedule.
     */
    public static int RESCHEDULE_OPTION = 1;
    public static int MOVE_OPTION = 2;
    public static int SCHEMA_OPTION = 3;

    // Database fields
    private SQLiteDatabase database;
    /**
     * Helper that opens, builds and drops the schema; the database field next to it stays null
     * until open() runs, so no query method can be called before that.
     */
    private MySQLiteHelper dbHelper;
    // Preferences
    private AppPrefs appPrefs;

    /**
     * Column order is a contract with cursorToProfile, which reads positions 0 to 14 by number;
     * moving or inserting a name here needs the same change there.
     */
    private static String[] allProfileColumns = { "_id",
            "mail",
            "default_report",
            "entity",
            "currency",
            "preferences",
            "image",
            "address",
            "slogan",
            "created_date",
            "is_deleted",
            "uid",
            "cloud_last_modified_date",
            "cloud_company",
            "cloud_sync"
    };

    /**
     * cursorToCustomer reads positions 0 to 26 with a running index in exactly this order;
     * getCustomersSearchNew appends sort-only columns after the last entry, so a new column must
     * be mirrored at the same position in cursorToCustomer.
     */
    private static String[] allCustomerColumns = { "_id",
            "name",
            "address",
            "map_latitude",
            "map_longitude",
            "mobile",
            "mail",
            "credit_balance",
            "payment_method",
            "payment_day",
            "scheduled_payment",
            "quantity_hits",
            "status",
            "scheduled_date",
            "rescheduled_date",
            "last_transaction",
            "currency",
            "group_name",
            "sort_number",
            "image",
            "reference",
            "created_date",
            "is_deleted",
            "uid",
            "cloud_last_modified_date",
            "cloud_company",
            "cloud_sync"
    };

    /**
     * cursorToTransaction reads positions 0 to 16 by number, so this order and that method must
     * change together.
     */
    private static String[] allTransactionColumns = { "_id",
            "customer_id",
            "transaction_date",
            "creation_date",
            "concept",
            "end_balance",
            "amount",
            "hit_flag",
            "transaction_type",
            "reschedule_payment",
            "note_number",
            "created_date",
            "is_deleted",
            "uid",
            "cloud_last_modified_date",
            "cloud_company",
            "cloud_sync"
    };

    // Notes joined with their (not deleted) customer
    private static String queryNoteCust = "Select " +
                                                    " note._id,note.number,note.customer_id,note.creation_date,note.alarm_date,note.concept,note.type,note.amount,note.images,note.status," +
                                                    " note.created_date,note.is_deleted,note.uid,note.cloud_last_modified_date,note.cloud_company,note.cloud_sync," +
                                                    " cust.name ,cust.currency ,cust.uid " +
                                                    "From notes note " +
                                                             "left outer join customers cust on " +
                                                             " note.customer_id =  cust._id and ifnull(cust.is_deleted,0) = " + DataSource.FALSE + " ";

    /**
     * Date helper used for UTC timestamps, parsing stored dates, and building today and the period
     * boundaries for filters and scorecards.
     */
    private CustomUtilities cu = new CustomUtilities();

    /**
     * Only creates the helper; no database is opened until open() is called.
     */
    public DataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Must be called before any other database method; the single writable handle it stores is
     * shared by every query and write in this class.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the handle it handed out; the database field keeps that closed
     * instance, so isOpen reports false afterwards.
     */
    public void close() {
        dbHelper.close();

    }

    /**
     * Dereferences the database field directly, so it needs open() to have been called at least
     * once.
     */
    public boolean isOpen() {
        return database.isOpen();
    }

    public int getDatabaseVersion() {
        return database.getVersion();
    }

    /* For installation step only  */
        public String dropTables() {
            // Returns a status message rather than a flag; removalSchema's boolean decides which
            // of the two texts the caller gets.
            if (dbHelper.removalSchema(database)) {
                return "drop tables was successful";
            } else {
                return "drop Tables with error (see log file)";
            }

        }

    /* For installation step only  */
        public boolean createTables() {
            // Builds the schema on the already opened handle and passes the helper's result
            // through.
            return dbHelper.buildSchema(database);
        }


    /* ----------------------------------------------------------------------
        Routines for Profile Maintenance
        ---------------------------------------------------------------------*/

        /* Updates the profile record(s) */
        public int updateProfile(Profile profile) {

            // Every update restamps created_date with the current UTC time and sets cloud_sync to
            // 'P', so each profile save is queued for sync again.
            ContentValues values = new ContentValues();
            values.put("mail", profile.getMail());
            values.put("default_report", profile.getDefaultReport());
            values.put("entity", profile.getEntity());
            values.put("currency", profile.getCurrency());
            values.put("preferences", profile.getPreferences());
            values.put("image", profile.getImage());
            values.put("address", profile.getAddress());
            values.put("slogan", profile.getSlogan());
            values.put("is_deleted", FALSE);
            values.put("cloud_sync", "P");
            values.put("created_date", cu.getDatetimeUTC());

            values.put("uid",  profile.getCloudUid());

            values.put("cloud_last_modified_date",  profile.getCloudLastModifiedDate());
            values.put("cloud_company", profile.getCloudCompany());

            // There is no where clause, so every row in the profile table receives these values;
            // getProfile trims the table to one row, which normally makes this the single profile.
            // The return value is the number of rows changed.
            return database.update("profile",values, null, null);

        }

        /* Returns the most recent profile record */
        public Profile getProfile() {
            Profile profile = null;

            // Sorting by _id descending puts the row with the highest id first, and that row is
            // the one kept.
            Cursor cursor = database.query("profile",
                    allProfileColumns, null, null, null, null, "_id desc");

            // The count is read before the cursor is closed because it decides whether the cleanup
            // below runs.
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                profile = cursorToProfile(cursor);
            }

            cursor.close();


            // Delete the other records, leaving the last one
            if (count > 1 && profile != null) {
                // Example: rows with _id 3, 5 and 8 leave only row 8 after this delete; an empty
                // table returns null and deletes nothing.
                String where =   "_id" + " <> " + profile.getId();
                database.delete("profile", where, null);

            }


            return profile;

        }

        /**
         * Reads by fixed position, so the indexes must match allProfileColumns.
         */
        private Profile cursorToProfile(Cursor cursor) {

            Profile profile = new Profile();

            profile.setId(cursor.getLong(0));
            profile.setMail(cursor.getString(1));
            profile.setDefaultReport(cursor.getString(2));
            profile.setEntity(cursor.getString(3));
            profile.setCurrency(cursor.getString(4));
            profile.setPreferences(cursor.getString(5));
            profile.setImage(cursor.getString(6));
            profile.setAddress(cursor.getString(7));
            profile.setSlogan(cursor.getString(8));
            profile.setCreatedDate(cursor.getString(9));
            profile.setIsDeleted(cursor.getInt(10));
            profile.setCloudUid(cursor.getString(11));
            profile.setCloudLastModifiedDate(cursor.getString(12));
            profile.setCloudCompany(cursor.getString(13));
            profile.setCloudSync(cursor.getString(14));


            return profile;
        }

    /* ----------------------------------------------------------------------
        Routines for Customer Maintenance
       ---------------------------------------------------------------------*/

        public double createCustomer(Context context, Customer customer) {

            /* Adds a new Customer and returns the ID created or -1 (error) */

            ContentValues values = new ContentValues();

            values.put("name", customer.getName());
            values.put("address", customer.getAddress());
            values.put("map_latitude", customer.getMapLatitude());
            values.put("map_longitude", customer.getMapLongitude());
            values.put("mobile", customer.getMobile());
            values.put("mail", customer.getMail());

            // With no scheduled date the payment day and method both come from the default string
            // resources and any method set on the customer is ignored; otherwise the day is
            // derived from the scheduled date according to the method.
            if ( customer.getScheduledDate().isEmpty() || customer.getScheduledDate().equals("") ) {
                values.put("payment_day",    context.getString(R.string.ncust_day_default));
                values.put("payment_method", context.getString(R.string.ncust_method_default));
            } else {

                String paymentMethod = customer.getPaymentMethod();
                // An empty method falls back to the same default resource before the day is
                // computed, so the rules below always see some method.
                if ( paymentMethod.isEmpty() || paymentMethod.equals("") ) paymentMethod = context.getString(R.string.ncust_method_default);
                values.put("payment_method", paymentMethod);

                Calendar cal = Calendar.getInstance();
                // The scheduled date is reformatted as yyyy-MM-dd and parsed back into a Date so
                // the calendar fields below can be read from it.
                cal.setTime(cu.convertToDate(cu.getDateFormat(customer.getScheduledDate(), "yyyy-MM-dd" )));

                // Payment day derived from the scheduled date; 1 when the method does not define it
                int paymentDay = 1;

                // O, W and K all store the Calendar weekday number from 1 to 7; a scheduled date
                // on a Wednesday stores 4.
                if ( paymentMethod.equals("O") ) paymentDay = cal.get(Calendar.DAY_OF_WEEK); // 1=Sunday
                if ( paymentMethod.equals("W") ) paymentDay = cal.get(Calendar.DAY_OF_WEEK);
                if ( paymentMethod.equals("K") ) paymentDay = cal.get(Calendar.DAY_OF_WEEK);

                if (   paymentMethod.equals("M")
                    || paymentMethod.equals("Q")
                    || paymentMethod.equals("B")
                    || paymentMethod.equals("Y")
                   ) {
                    // M, Q, B and Y keep the day of the month but cap it at 30: day 31 becomes 30,
                    // day 29 in February also becomes 30, and day 15 stays 15.
                    paymentDay = cal.get(Calendar.DAY_OF_MONTH);
                    // paymentDay from 1:Month day to 30
                    if ( paymentDay > 30 ||
                        (cal.get(Calendar.MONTH) == Calendar.FEBRUARY && paymentDay > 28) )
                        paymentDay = 30;
                }


                // T folds the day into 1 to 15: days 1 to 15 are kept, days 16 to 30 lose 15 (day
                // 20 becomes 5), and day 31 or day 29 in February becomes 15.
                if ( paymentMethod.equals("T") ) {
                    paymentDay = cal.get(Calendar.DAY_OF_MONTH);
                    // paymentDay from 16:Month day to 30 => subtract 15
                    // paymentDay from 1:Month day to 15 => do not subtract 15
                    if ( paymentDay > 15 ) {
                        if ( paymentDay > 30 ||
                            (cal.get(Calendar.MONTH) == Calendar.FEBRUARY && paymentDay > 28) )
                            paymentDay = 15;
                        else paymentDay = paymentDay - 15;
                    }
                }

                // A method with no rule above stores payment_day 1.
                values.put("payment_day", paymentDay );


            }

            // Balance, hits and scheduled payment are stored exactly as supplied; this method
            // creates no transaction for an opening balance.
            values.put("credit_balance", Double.valueOf(customer.getCreditBalance()));
            values.put("quantity_hits", Integer.valueOf(customer.getQuantityHits()));
            values.put("status",  customer.getStatus());
            values.put("scheduled_payment",  Double.valueOf(customer.getScheduledPayment()));
            values.put("scheduled_date", customer.getScheduledDate()); // DB date format: yyyy-MM-dd
            // Empty rescheduled and last-transaction values are left out of the insert instead of
            // being written as empty strings, so those columns get the table default.
            if ( !customer.getRescheduledDate().equals("") )
                values.put("rescheduled_date", customer.getRescheduledDate());
            if ( !customer.getLastTransaction().equals("") )
                values.put("last_transaction", customer.getLastTransaction());
            values.put("currency", customer.getCurrency());
            values.put("group_name", customer.getGroup());
            values.put("sort_number", Integer.valueOf(customer.getSort()));
            values.put("image", customer.getImage());
            values.put("reference", customer.getReference());


            // Validation of mandatories
                String errors = "";
                // Validation runs after the values are gathered but before any write, so a blank
                // name or empty currency throws IllegalArgumentException and inserts nothing; the
                // message is the err_cust_00 header followed by one line per error.
                if (customer.getName().trim().equals("") ) errors = errors + context.getString(R.string.err_cust_01) + "\n";
                if (customer.getCurrency().equals("")) errors = errors + context.getString(R.string.err_cust_06) + "\n";

                if (!errors.isEmpty()) throw new IllegalArgumentException(context.getString(R.string.err_cust_00) + errors);


            // A new customer always starts undeleted and pending sync, stamped with the current
            // UTC time; the cloud fields are copied from the object as they are.
            values.put("is_deleted", FALSE);
            values.put("cloud_sync", "P");
            values.put("created_date", cu.getDatetimeUTC());

            values.put("uid",  customer.getCloudUid());

            values.put("cloud_last_modified_date",  customer.getCloudLastModifiedDate());
            values.put("cloud_company", customer.getCloudCompany());


        // SQLiteDatabase.insert returns the new row id or -1 on failure; the value is widened to
        // double like the other ids in this class.
        return database.insert("customers", null, values);
    }

        /**
         * Writes only the deletion flag, creation time and sync metadata, taking cloud_sync from
         * the object instead of forcing 'P', so the caller decides the stored sync state.
         */
        public int updateCustomerSync(Context context, Customer customer) {

            ContentValues values = new ContentValues();

                values.put("is_deleted", Integer.valueOf(customer.getIsDeleted()));
                values.put("cloud_sync", customer.getCloudSync());
                values.put("created_date", customer.getCreatedDate());

                values.put("uid",  customer.getCloudUid());

                values.put("cloud_last_modified_date",  customer.getCloudLastModifiedDate());
                values.put("cloud_company", customer.getCloudCompany());



                // Returns the number of rows changed, 0 when no customer has that id.
                return database.update("customers", values, "_id=" + customer.getId(), null);
        }

        public int updateCustomer(Context context, Customer customer) {

            // The default type 'all' writes both the information group and the balance group of
            // columns.
            return updateCustomer(context, customer, "all");
        }

        public int updateCustomer(Context context, Customer customer, String updateType) {

            /* Updates a specific Customer, if exists, based on Id.
               "schedule-validation" only validates and returns 0 */

            ContentValues values = new ContentValues();

            // Column groups by updateType: all, restore and info write the contact and
            // classification fields; all, restore and balance write the balance and date fields;
            // schedule and schedule-validation write the payment schedule. Any other value reaches
            // the write with only the sync metadata set.
            if ( updateType.equals("all") ||
                 updateType.equals("restore") ||
                 updateType.equals("info") ) {

                values.put("name", customer.getName());
                values.put("address", customer.getAddress());
                values.put("map_latitude", customer.getMapLatitude());
                values.put("map_longitude", customer.getMapLongitude());
                values.put("mobile", customer.getMobile());
                values.put("mail", customer.getMail());
                values.put("payment_method", customer.getPaymentMethod());
                values.put("payment_day", customer.getPaymentDay());
                values.put("status", customer.getStatus());
                values.put("currency", customer.getCurrency());
                values.put("group_name", customer.getGroup());
                values.put("sort_number", Integer.valueOf(customer.getSort()));
                values.put("image", customer.getImage());
                values.put("reference", customer.getReference());
            }

            if ( updateType.equals("all") ||
                 updateType.equals("restore") ||
                 updateType.equals("balance") ) {

                values.put("credit_balance", Double.valueOf(customer.getCreditBalance()));
                values.put("quantity_hits", Integer.valueOf(customer.getQuantityHits()));
                values.put("scheduled_payment", Double.valueOf(customer.getScheduledPayment()));
                values.put("scheduled_date", customer.getScheduledDate()); // Format: yyyy-MM-dd
                values.put("rescheduled_date", customer.getRescheduledDate()); // Format: yyyy-MM-dd
                values.put("last_transaction", customer.getLastTransaction()); // Format: yyyy-MM-dd

            }

            // Validation of mandatories
            String errors = "";

                // The two schedule types add three checks on top of the common ones: a non-blank
                // method, a scheduled payment above zero and a non-empty scheduled date.
                if ( updateType.equals("schedule") ||
                     updateType.equals("schedule-validation") ) {

                     values.put("payment_method", customer.getPaymentMethod());
                     values.put("payment_day", customer.getPaymentDay());

                     values.put("scheduled_payment", Double.valueOf(customer.getScheduledPayment()));
                     values.put("scheduled_date", customer.getScheduledDate()); // DB date format: yyyy-MM-dd

                     if (customer.getPaymentMethod().trim().equals("")) errors = errors + context.getString(R.string.err_cust_03) + "\n";
                     if (customer.getScheduledPayment() <= 0) errors = errors + context.getString(R.string.err_cust_04) + "\n";
                     if (customer.getScheduledDate().isEmpty()) errors = errors + context.getString(R.string.err_cust_05) + "\n";
                }

                // Name and currency are checked for every updateType, balance-only updates
                // included, so a customer object lacking either cannot be written through this
                // method; unlike createCustomer, the message carries no err_cust_00 header.
                if (customer.getName().trim().equals("") ) errors = errors + context.getString(R.string.err_cust_01) + "\n";
                if (customer.getCurrency().equals("") )     errors = errors + context.getString(R.string.err_cust_06) + "\n";
                if (!errors.isEmpty()) throw new IllegalArgumentException( errors);


            // schedule-validation stops here once validation has passed: it writes nothing and
            // returns 0, which lets addNonPayment and addDebit use this method as a check that
            // throws on error.
            if ( !updateType.equals("schedule-validation") ) {

                // restore keeps the deletion flag, sync state and creation time from the object,
                // filling an empty sync state with 'P' and an empty creation time with now; every
                // other type only marks the row pending.
                if (updateType.equals("restore")) {
                    values.put("is_deleted", customer.getIsDeleted());
                    values.put("cloud_sync", customer.getCloudSync().equals("") ? "P" : customer.getCloudSync());
                    values.put("created_date", customer.getCreatedDate().equals("") ? cu.getDatetimeUTC() : customer.getCreatedDate());
                } else {
                    values.put("cloud_sync", "P");
                }

                values.put("uid", customer.getCloudUid());

                values.put("cloud_last_modified_date", customer.getCloudLastModifiedDate());
                values.put("cloud_company", customer.getCloudCompany());

                // The id is bound as a query argument; the result is the number of rows updated.
                return database.update("customers",
                        values,
                        "_id" + " = ? ",
                        new String[]{String.valueOf(customer.getId())});

            } else {
            return 0;
            }

        }

        public int updateCustomerBalance(Customer customer) {


            /* Updates the Balance info of a specific Customer, if exists, based on Id
                Called by the routines that add and delete transactions
            */

            ContentValues values = new ContentValues();
            // Writes the six balance and schedule columns unconditionally and without validation,
            // so empty date strings on the object are stored as empty dates.
            values.put("credit_balance", Double.valueOf(customer.getCreditBalance()));
            values.put("quantity_hits", Integer.valueOf(customer.getQuantityHits()));
            values.put("scheduled_payment", Double.valueOf(customer.getScheduledPayment()));
            values.put("scheduled_date", customer.getScheduledDate()); // Format: yyyy-MM-dd
            values.put("rescheduled_date", customer.getRescheduledDate()); // Format: yyyy-MM-dd
            values.put("last_transaction", customer.getLastTransaction()); // Format: yyyy-MM-dd
            values.put("cloud_sync", "P");

            // Returns rows changed; addTransaction and deleteTransactions(double) call this and do
            // not look at the result.
            return database.update("customers", values, "_id" + "=" + customer.getId(), null);

        }

        public int updateCustomerSort(Customer customer, int newSortNumber) {


            ContentValues values = new ContentValues();
            // Only sort_number and the sync marker change; the new number is stored as given, with
            // no shifting of other customers' numbers.
            values.put("sort_number", Integer.valueOf(newSortNumber));

            values.put("cloud_sync", "P");

            return database.update("customers", values, "_id" + "=" + customer.getId(), null);

        }

        public int updateUndefinedCurrencies(String currency) {

            ContentValues values = new ContentValues();
            values.put("currency", currency);
            values.put("cloud_sync", "P");

            // Matches null and empty currencies alike and has no is_deleted condition, so
            // customers flagged deleted are filled too; returns how many rows changed.
            return database.update("customers", values, "ifnull(currency,'') = ''", null );

        }

        public void deleteCustomer(Customer customer) {


            // The row is flagged rather than removed, so it remains for sync and restore while
            // readers drop it by checking is_deleted.
            double id = customer.getId();

            // Logical deletion
            ContentValues values = new ContentValues();
            values.put("is_deleted", TRUE);
            values.put("cloud_sync", "P");
            database.update("customers",
                    values,
                    "_id" + "=" + id,
                    null);


        // The customer's transactions and notes are deleted as well
            deleteTransactions(customer);

            // Transactions and notes get the same logical deletion; the customer's balance is left
            // as it is.
            deleteNotes(customer);


        }

        public ArrayList<Currency> getMyCurrenciesList(String filterByCurrency) {


            List<Currency> myCurrenciesList = new ArrayList();

            // Currency in Customers - an empty value is grouped as '---' and returned as null
            String queryCurrency =
                    "Select " +
                            " ( case when ifnull(currency,'') = '' then '---' else currency end ) as GroupCurrency, " +
                            " count(*) Qty " +
                            "From customers " +
                            " Group by ( case when ifnull(currency,'') = '' then '---' else currency end ) " +
                            " Order by 2 desc, 1 ";

            // One row per currency, ordered by customer count descending and then by code; the
            // count covers every customer row, including rows flagged deleted.
            Cursor cursor = database.rawQuery(queryCurrency, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    // The '---' group and any code that Currency.getInstance rejects both become
                    // null entries, so the list can hold several nulls and callers must allow for
                    // them.
                    myCurrenciesList.add((cursor.getString(0).equals("---") ? null : Currency.getInstance(cursor.getString(0))));
                } catch (Exception e) {
                    myCurrenciesList.add(null);
                }

                cursor.moveToNext();
            }
            cursor.close();

            // The working list is copied into a new ArrayList to match the declared return type.
            return new ArrayList<>(myCurrenciesList);
        }

        public ArrayList<FilterOrderBy> getFilterOrderByList(Context context) {

            String option;
            String description;
            String[] statementExtraColumns;
            String statementOrderBy;

            // order starts at -1 so that the first option gets 0; the nine options end up numbered
            // 0 to 8 in the order they are added here.
            double order = -1 ;

            ArrayList<FilterOrderBy> filterOrderByArrayList = new ArrayList<>();

            order++;
            option = "CNA";
            description = context.getString(R.string.filter_order_by_CNA);
            statementExtraColumns = null;
            // statementOrderBy is placed in the ORDER BY by getCustomersSearchNew, which adds
            // UPPER(name) after it as the last tiebreaker.
            statementOrderBy = "UPPER(name)";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "CND";
            description = context.getString(R.string.filter_order_by_CND);
            statementExtraColumns = null;
            statementOrderBy = "UPPER(name) Desc";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "CSA";
            description = context.getString(R.string.filter_order_by_CSA);
            statementExtraColumns = null;
            statementOrderBy = "sort_number";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "CSD";
            description = context.getString(R.string.filter_order_by_CSD);
            statementExtraColumns = null;
            statementOrderBy = "sort_number Desc";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "RLH";
            description = context.getString(R.string.filter_order_by_RLH);
            // The extra columns are appended to the select list only so that ORDER BY can use
            // their aliases; cursorToCustomer never reads them. Column1 puts positive balances
            // first, and Column2 picks the later of the two dates compared as yyyy-MM-dd text; a
            // null or empty rescheduled date falls through to scheduled_date because neither
            // comparison is true for it.
            statementExtraColumns = new String[]{
                        "Case When credit_balance > 0 Then 'A' Else 'B' End as Column1",
                        "Case When rescheduled_date='' Then scheduled_date When rescheduled_date > scheduled_date Then rescheduled_date Else scheduled_date End as Column2",
                        "quantity_hits as Column3",
                        "credit_balance as Column4"};
            // RLH: most recent due date first, then fewer hits and smaller balance first.
            statementOrderBy = "Column1, Column2 Desc, Column3, Column4";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "RHL";
            description = context.getString(R.string.filter_order_by_RHL);
            statementExtraColumns = new String[]{
                        "Case When credit_balance > 0 Then 'A' Else 'B' End as Column1",
                        "Case When rescheduled_date='' Then scheduled_date When rescheduled_date > scheduled_date Then rescheduled_date Else scheduled_date End as Column2",
                        "quantity_hits as Column3",
                        "credit_balance as Column4"};
            // RHL: earliest due date first, then more hits and larger balance first.
            statementOrderBy = "Column1, Column2, Column3 Desc, Column4 Desc";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "BLH";
            description = context.getString(R.string.filter_order_by_BLH);
            statementExtraColumns = null;
            statementOrderBy = "credit_balance";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "BHL";
            description = context.getString(R.string.filter_order_by_BHL);
            statementExtraColumns = null;
            statementOrderBy = "credit_balance Desc";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

            order++;
            option = "MRT";
            description = context.getString(R.string.filter_order_by_MRT);
            statementExtraColumns = null;
            // Dates are stored as text in yyyy-MM-dd form, so sorting the strings descending puts
            // the most recent last transaction first.
            statementOrderBy = "last_transaction Desc";
            filterOrderByArrayList.add(new FilterOrderBy(order, option, description, statementExtraColumns, statementOrderBy));

        return filterOrderByArrayList;
    }
        public ArrayList<FilterCriteria> getFilterCriteriaList(Context context) {


            // Preferences are reloaded on each call, so the PC ranges always reflect the latest
            // saved settings; the field is replaced rather than reused.
            appPrefs = new AppPrefs(context);

            // Criteria Default
            double id = -1;
            String option;
            String description;
            String statementWhere;
            // delayDays carries over between entries: 0 for the LV options, 100 for PC1 to PC3,
            // then set back to 0 at WPB and kept at 0 for every later option.
            int delayDays = 0;

            // Today is taken from the first ten characters of todayLongFormat and wrapped in
            // SQLite's date(), so every day count below is a whole number of days.
            String todayDate = "date('" + cu.todayLongFormat().substring(0, 10) + "')";
            // Days between the (re)scheduled date and today -- using julianday for Days
            String DaysByAge = " Case When ifnull(rescheduled_date,'') <> '' Then julianday(" + todayDate + ") - julianday(substr(rescheduled_date,1,10)) " +
                    "When ifnull(scheduled_date,'') <> '' Then julianday(" + todayDate + ") - julianday(substr(scheduled_date,1,10)) Else -9999 End ";
            // Days between the last transaction and today
            String DaysByActive = " Case When ifnull(last_transaction,'') <> '' Then julianday(" + todayDate + ") - julianday(substr(last_transaction,1,10)) Else 9999 End ";
            // Days between the alarm date of the note and today
            String DaysByAlarm = " Case When ifnull(alarm_date,'') <> '' Then julianday(" + todayDate + ") - julianday(substr(alarm_date,1,10)) Else -9999 End ";

            // Positive day counts mean today is past the date and negative ones mean the date is
            // still ahead. The -9999 fallback of DaysByAge places customers with neither date in
            // LV1, the 9999 of DaysByActive treats a customer with no transaction as inactive for
            // any discard threshold, and the -9999 of DaysByAlarm keeps notes without an alarm out
            // of WON.
            ArrayList<FilterCriteria> filterCriteriaArrayList = new ArrayList<>();


            // More than 4 days before the scheduled date
            id++;
            option = "LV1";
            description = context.getString(R.string.filter_criteria_LV1);
            // Every LV band requires a non-zero balance, so settled customers never appear.
            // Example: a scheduled date three days ahead gives -3 and lands in LV2; the five
            // bands, below -4, -4 to -1, 0 to 4, 5 to 10 and above 10, cover every whole-day value
            // once.
            statementWhere = "credit_balance <> 0.0 and " + DaysByAge + " < -4 ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // 1 to 4 days before the scheduled date
            id++;
            option = "LV2";
            description = context.getString(R.string.filter_criteria_LV2);
            statementWhere = "credit_balance <> 0.0 and " + DaysByAge + " between -4 and -1 ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // 0 to 4 days past the scheduled date
            id++;
            option = "LV3";
            description = context.getString(R.string.filter_criteria_LV3);
            statementWhere = "credit_balance <> 0.0 and " + DaysByAge + " between 0 and 4 ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // 5 to 10 days past the scheduled date
            id++;
            option = "LV4";
            description = context.getString(R.string.filter_criteria_LV4);
            statementWhere = "credit_balance <> 0.0 and " + DaysByAge + " between 5 and 10 ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // More than 10 days past the scheduled date
            id++;
            option = "LV5";
            description = context.getString(R.string.filter_criteria_LV5);
            statementWhere = "credit_balance <> 0.0 and " + DaysByAge + " > 10 ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // Days range from preferences, optionally without recent transactions
            id++;
            option = "PC1";
            description = context.getString(R.string.filter_criteria_PC1);
            // The range bounds and discard days are inserted as text from preferences, each
            // defaulting to 0. With discard set to Y, a customer whose last transaction is at most
            // the discard days old is left out: discard days 7 and a transaction 3 days ago give 3
            // > 7, which is false.
            statementWhere =
                    "credit_balance <> 0.0 and " +
                            DaysByAge + " between " + appPrefs.getSharedString("filter_criteria_parameter_PC1_start", "0") +
                            " and " + appPrefs.getSharedString("filter_criteria_parameter_PC1_end", "0") +
                            (appPrefs.getSharedString("filter_criteria_parameter_PC1_discard", "N").equals("Y") ?
                                    " and " + DaysByActive + " > " + appPrefs.getSharedString("filter_criteria_parameter_PC1_discard_days", "0")
                                    :
                                    "");
            // The three PC options are the only ones built with delayDays 100.
            delayDays = 100;
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // Days range from preferences, optionally without recent transactions
            id++;
            option = "PC2";
            description = context.getString(R.string.filter_criteria_PC2);
            statementWhere =
                    "credit_balance <> 0.0 and " +
                            DaysByAge + " between " + appPrefs.getSharedString("filter_criteria_parameter_PC2_start", "0") +
                            " and " + appPrefs.getSharedString("filter_criteria_parameter_PC2_end", "0") +
                            (appPrefs.getSharedString("filter_criteria_parameter_PC2_discard", "N").equals("Y") ?
                                    " and " + DaysByActive + " > " + appPrefs.getSharedString("filter_criteria_parameter_PC2_discard_days", "0")
                                    :
                                    "");
            delayDays = 100;
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // Days range from preferences, optionally without recent transactions
            id++;
            option = "PC3";
            description = context.getString(R.string.filter_criteria_PC3);
            statementWhere =
                    "credit_balance <> 0.0 and " +
                            DaysByAge + " between " + appPrefs.getSharedString("filter_criteria_parameter_PC3_start", "0") +
                            " and " + appPrefs.getSharedString("filter_criteria_parameter_PC3_end", "0") +
                            (appPrefs.getSharedString("filter_criteria_parameter_PC3_discard", "N").equals("Y") ?
                                    " and " + DaysByActive + " > " + appPrefs.getSharedString("filter_criteria_parameter_PC3_discard_days", "0")
                                    :
                                    "");
            delayDays = 100;
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // With pending balance
            id++;
            option = "WPB";
            description = context.getString(R.string.filter_criteria_WPB);
            statementWhere = "credit_balance <> 0.0";
            // Reset here so that WPB and every option after it carry 0 again.
            delayDays = 0;
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // Status = Blacklist
            id++;
            option = "STB";
            description = context.getString(R.string.filter_criteria_STB);
            statementWhere = "status = 'B' ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // Status = Inactive
            id++;
            option = "STX";
            description = context.getString(R.string.filter_criteria_STX);
            statementWhere = "status = 'X' ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // Rescheduled Payment
            id++;
            option = "RSH";
            description = context.getString(R.string.filter_criteria_RSH);
            statementWhere = "rescheduled_date <> '' ";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // With pending notes
            id++;
            option = "WPN";
            description = context.getString(R.string.filter_criteria_WPN);
            // A note counts as pending when its status is anything other than D and it is not
            // flagged deleted; the subquery ties it to the outer customers row through
            // customers._id.
            statementWhere = "( Exists ( Select 1 from notes " +
                    " Where customer_id = customers._id and notes.status not in ('D') and notes.is_deleted <> 1 ) )";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // With notes whose alarm date is reached
            id++;
            option = "WON";
            description = context.getString(R.string.filter_criteria_WON);
            // Same conditions as WPN plus an alarm date of today or earlier, which makes the day
            // count zero or more; notes without an alarm get -9999 and never match.
            statementWhere = "( Exists ( Select 1 from notes " +
                    " Where customer_id = customers._id and notes.status not in ('D') and notes.is_deleted <> 1 and " + DaysByAlarm + " >= 0 ) )";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            // By payment method
            id++;
            option = "CSO";
            description = context.getString(R.string.filter_criteria_CSO);
            // One criterion per payment method code, each matched exactly against payment_method.
            statementWhere = "payment_method = 'O'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            id++;
            option = "CSW";
            description = context.getString(R.string.filter_criteria_CSW);
            statementWhere = "payment_method = 'W'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            id++;
            option = "CSK";
            description = context.getString(R.string.filter_criteria_CSK);
            statementWhere = "payment_method = 'K'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            id++;
            option = "CST";
            description = context.getString(R.string.filter_criteria_CST);
            statementWhere = "payment_method = 'T'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            id++;
            option = "CSM";
            description = context.getString(R.string.filter_criteria_CSM);
            statementWhere = "payment_method = 'M'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            id++;
            option = "CSD";
            description = context.getString(R.string.filter_criteria_CSD);
            statementWhere = "payment_method = 'D'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            id++;
            option = "CSI";
            description = context.getString(R.string.filter_criteria_CSI);
            statementWhere = "payment_method = 'I'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            id++;
            option = "CSS";
            description = context.getString(R.string.filter_criteria_CSS);
            statementWhere = "payment_method = 'S'";
            filterCriteriaArrayList.add(new FilterCriteria(id, option, description, statementWhere, delayDays));

            return filterCriteriaArrayList;
        }

        /**
         * Builds the where clause, select list and ORDER BY from the filters, runs one query on
         * customers, drops deleted rows in Java, and reports whether lastCustomerId is among the
         * rows kept.
         */
        public SearchCustomers getCustomersSearchNew(String filterByName,
                                                     String filterByGroup,
                                                     FilterCriteria filterByCriteria,
                                                     FilterOrderBy filterByOrderBy,
                                                     boolean byPreference_show_reference,
                                                     boolean byPreference_hide_inactive_custom,
                                                     boolean byPreference_hide_blacklist,
                                                     double lastCustomerId) {

            ArrayList<Customer> customers = new ArrayList<>();

            String where = "";

            // ---------------------------------------------------------
            // Building the where conditions for query
            // ---------------------------------------------------------
            if (!filterByName.trim().equals("")) {
                // Single quotes are doubled so the text stays inside the SQL literal; with
                // show-reference on, the text may match either the name or the reference.
                if (byPreference_show_reference) {
                    // When show reference is active, then search criteria apply also in this field
                    where = where +  "( lower(name) like '%" + filterByName.toLowerCase().replace("'", "''") + "%' "
                            + " or "
                            +             "lower(reference) like '%" + filterByName.toLowerCase().replace("'", "''") + "%' " + " )";
                } else where = where + "lower(name) like '%" + filterByName.toLowerCase().replace("'", "''") + "%' ";
            }

            // Each later condition is joined with ' and ' only when the where string already holds
            // something.
            if ( byPreference_hide_blacklist == true ) {
                where = where + (where.equals("") ? "" : " and ") + "status != 'B' ";
            }

            if ( byPreference_hide_inactive_custom == true ) {
                where = where + (where.equals("") ? "" : " and ") + "status != 'X' ";
            }

            if ( !filterByGroup.trim().equals("")) {
                where = where
                        + (where.equals("") ? "" : " and ")
                        + " lower(group_name) = '" + filterByGroup.toLowerCase().replace("'", "''") + "'";
            }

            // The criterion is wrapped in parentheses when joined to earlier conditions, keeping
            // any OR inside it grouped; when it is the only condition it is used without them.
            if (filterByCriteria != null) {
                where = where
                        + (where.equals("") ? filterByCriteria.getStatementWhere()
                                            : " and ( " + filterByCriteria.getStatementWhere() + ")");
            }

            // ---------------------------------------------------------
            // Building the columns and order by for query
            // ---------------------------------------------------------

            int totalExtraColumns = 0;
            String chosenOrderBy = "";
            // A non-empty order from the chosen option is followed by UPPER(name), so names always
            // break ties; with no option or an empty order, the list is sorted by name alone.
            if ( filterByOrderBy != null ) {
                if (filterByOrderBy.getStatementExtraColumns() != null) totalExtraColumns = filterByOrderBy.getStatementExtraColumns().length;
                if ( !filterByOrderBy.getStatementOrderBy().equals("")) chosenOrderBy = filterByOrderBy.getStatementOrderBy() + ", ";
            }
            String Orderby = chosenOrderBy + "UPPER(name)";

            // When the option has extra columns, the select list is the standard customer columns
            // followed by them: Arrays.copyOf pads the copy with nulls and arraycopy fills the
            // tail.
            String[] selectColumns = new String[allCustomerColumns.length + totalExtraColumns];
            if ( totalExtraColumns > 0) {
                selectColumns = Arrays.copyOf(allCustomerColumns, allCustomerColumns.length + totalExtraColumns);
                System.arraycopy(filterByOrderBy.getStatementExtraColumns(), 0, selectColumns, allCustomerColumns.length, totalExtraColumns);
            }



            // ---------------------------------------------------------
            // Application of query
            // ---------------------------------------------------------
            Cursor cursor = database.query("customers",
                    (totalExtraColumns > 0 ? selectColumns : allCustomerColumns), where, null, null, null, Orderby);
            cursor.moveToFirst();
            int codeResult = 0;
            boolean lastCustomerFound = false;
            // Deleted rows are filtered here in Java, not in the where clause.
            while (!cursor.isAfterLast()) {
                Customer customer = cursorToCustomer(cursor);
                if ( customer.getIsDeleted() != DataSource.TRUE ) {
                    customers.add(customer);
                    // The id is compared only against rows that survive every filter, so a deleted
                    // or filtered-out customer reports as not found.
                    if (lastCustomerId == customer.getId()) lastCustomerFound = true;
                }
                cursor.moveToNext();
            }

            // codeResult is 0 when lastCustomerId is among the results, LAST_UPDATED_CUSTOMER_NOT_FOUND otherwise.
            if (!lastCustomerFound) codeResult = MyApplication.LAST_UPDATED_CUSTOMER_NOT_FOUND;
            cursor.close();

            return new SearchCustomers(customers, codeResult);
        }



        public ArrayList<Customer> getCustomersList(String filterByName, String filterByGroup, String filterByCurrency, int filterByAlert, String criteria, String criteriaWhere, boolean includeDeleted) {

            List<Customer> customers = new ArrayList<>();

            String where = "";
            if (!filterByName.trim().equals("")) {
                where = "lower(name) like '%" + filterByName.toLowerCase().replace("'", "''") + "%' ";
            }

            if ( !filterByGroup.trim().equals("")) {
                where = where + (where.equals("") ? "" : " and ")
                        + " lower(group_name) = '" + filterByGroup.toLowerCase().replace("'", "''") + "'";
            }

            // Empty currencies compare as '---', the same label getMyCurrenciesList groups them
            // under, so passing '---' selects customers without a currency.
            if (!filterByCurrency.equals("")) {
                where = where + (where.equals("") ? "" : " and ")
                + " lower( case when ifnull(currency,'') = '' then '---' else currency end ) = lower('" + filterByCurrency.replace("'", "''") + "')";
            }

            // criteriaWhere is wrapped in parentheses so any OR inside it stays grouped against
            // the earlier conditions.
            if (!criteriaWhere.equals("")) {
                where = where + (where.equals("") ? " ( " : " and ( ")
                        + criteriaWhere
                        + " )";
            }

            // criteria is the ORDER BY text, not a filter; empty means sort by upper-cased name.
            if (criteria.equals("")) criteria = "UPPER(name)";

            Cursor cursor = database.query("customers", allCustomerColumns, where, null, null, null, criteria);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Customer customer = cursorToCustomer(cursor);
                // filterByAlert 0 keeps every row; any other value keeps only customers whose
                // alert level, computed in Java for each row, equals it.
                if ( includeDeleted || customer.getIsDeleted() != DataSource.TRUE ) {
                    if(filterByAlert == 0) {
                        customers.add(customer);
                    } else if(filterByAlert == customer.getAlert().level) {
                        customers.add(customer);
                    }
                }
                cursor.moveToNext();
            }

            cursor.close();

            return (ArrayList<Customer>) customers;
        }
        /**
         * The shorter forms fill the missing arguments with empty filters, alert 0, name ordering,
         * no extra condition and deleted rows excluded.
         */
        public ArrayList<Customer> getCustomersList(String filterByName, String filterByGroup, String filterByCurrency, int filterByAlert, String criteria) {
            return getCustomersList(filterByName, filterByGroup, filterByCurrency, filterByAlert, criteria, "" , false);
        }
        public ArrayList<Customer> getCustomersList(String filterByName, String filterByGroup, String filterByCurrency) {
            return getCustomersList(filterByName, filterByGroup, filterByCurrency, 0, "");
        }
        public ArrayList<Customer> getCustomersList(String filterByName, String filterByGroup) {
            return getCustomersList(filterByName, filterByGroup, "", 0, "");
        }
        public ArrayList<Customer> getCustomersList(String filterByName) {
            return getCustomersList(filterByName, "", "", 0, "");
        }
        public ArrayList<Customer> getCustomersList() {
            return getCustomersList("", "", "", 0, "");
        }
        public ArrayList<Customer> getCustomersListUploadImage(boolean onlyUpload) {

            if ( onlyUpload == true ){
                // Both branches sort by the image column; onlyUpload selects images matching
                // 'up_%', the other branch selects non-empty images that do not match it.
                return getCustomersList("","","",0, "image", "image like 'up_%' ", false);
            } else {
                return getCustomersList("","","",0, "image", "image not like 'up_%' "
                        + "AND ifNull(image,'') <> '' ", false
                );
            }



        }
        public ArrayList<Customer> getActiveCustomers() {

            List<Customer> customers = new ArrayList<>();

            // Only status X is excluded, so blacklisted B customers are returned too; rows with a
            // null status also drop out because a comparison with null is not true.
            String where = "status <> 'X' "; // exclusion

            Cursor cursor = database.query("customers", allCustomerColumns, where, null, null, null,  "UPPER(name)");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Customer customer = cursorToCustomer(cursor);
                if ( customer.getIsDeleted() != DataSource.TRUE ) {
                    customers.add(customer);
                }
                cursor.moveToNext();
            }

            cursor.close();

            return (ArrayList<Customer>) customers;
        }
        public int getCustomersCount(boolean onlyActive) {

            String[] count = new String[] { "COUNT(*) as customersCount" };
            int countOfClients = 0;

            Log.i(TAG, "getCustomersCount() ");

            // onlyActive counts status A only, otherwise A, B and X; other statuses are never
            // counted, and here deleted rows are excluded in SQL instead of in Java.
            Cursor cursor = database.query("customers", count, "status in (" + (onlyActive ? "'A'" : "'A','B','X'")
                                                                            + ")"
                                                                            + " " + " and ifnull( is_deleted,0) = " + FALSE,null,null,null,null);
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){
                countOfClients = cursor.getInt(0);
                Log.i(TAG, "getCustomersCount() WHILE : " + countOfClients);
            }

            cursor.close();
            return countOfClients;
        }

        public ArrayList<Transaction> getTransactionsList(String where, String orderBy, boolean isRestore) {

            return getAllTransactions(where, orderBy, isRestore);
        }

        public Customer getCustomer(double id) {

            Cursor cursor = database.query("customers", allCustomerColumns, "_id = " + id, null, null, null, null);
            Customer newCustomer = new Customer();

            // Returns null unless exactly one row matches, so an unknown id gives null; the
            // Customer created beforehand is simply replaced.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                newCustomer = cursorToCustomer(cursor);
            } else newCustomer = null;

            cursor.close();

            return newCustomer;
        }

        private Customer cursorToCustomer(Cursor cursor) {

            // The running index must follow allCustomerColumns exactly; sort-only columns appended
            // by getCustomersSearchNew sit after index 26 and are never read.
            int i = 0;

            Customer customer = new Customer();

            customer.setId(cursor.getLong(i++));
                            customer.setName(cursor.getString(i++));
                            customer.setAddress(cursor.getString(i++));
                            customer.setMapLatitude(cursor.getString(i++));
                            customer.setMapLongitude(cursor.getString(i++));
                            customer.setMobile(cursor.getString(i++));
                            customer.setMail(cursor.getString(i++));
                            customer.setCreditBalance(cursor.getDouble(i++));
                            customer.setPaymentMethod(cursor.getString(i++));
                            customer.setPaymentDay(cursor.getInt(i++));
                            customer.setScheduledPayment(cursor.getDouble(i++));
                            customer.setQuantityHits(cursor.getInt(i++));
                            customer.setStatus(cursor.getString(i++));
                            customer.setScheduledDate(cursor.getString(i++));
                            customer.setRescheduledDate(cursor.getString(i++));
                            customer.setLastTransaction(cursor.getString(i++));
                            customer.setCurrency(cursor.getString(i++));
                            customer.setGroup(cursor.getString(i++));
                            customer.setSort(cursor.getInt(i++));
                            customer.setImage(cursor.getString(i++));
                            customer.setReference(cursor.getString(i++));

                            customer.setCreatedDate(cursor.getString(i++));
                            customer.setIsDeleted(cursor.getInt(i++));
                            customer.setCloudUid(cursor.getString(i++));
                            customer.setCloudLastModifiedDate(cursor.getString(i++));
                            customer.setCloudCompany(cursor.getString(i++));
                            customer.setCloudSync(cursor.getString(i++));

            return customer;
        }

        public String[] getCustomerGroup() {

            /* Feature to get groups from available customers */

            ArrayList<String> groups = new ArrayList<String>();

            // Returns each distinct non-empty group name once, sorted; null group names drop out
            // as well, since null <> '' is not true, and groups of deleted customers are included.
            String selectQuery = "Select " +
                                        "group_name as GroupName" +
                                 " From customers" +
                                 " Where group_name<> '' " +
                                "Group by group_name" +
                                " Order by 1 ";

            Cursor cursor = database.rawQuery(selectQuery, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

             groups.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();

            // The list is copied into a plain array, which is empty when no customer has a group.
            int size = groups.size();
            String[] groupsOutput = new String[size];
            for (int i = 0; i < size; i++) {
                groupsOutput[i] = groups.get(i).toString();
            }


            return groupsOutput;
        }

        /**
         * Returns the cursor without reading it; the caller owns it and has to close it.
         */
        public Cursor execQuery(String query) {

            return database.rawQuery(query, null);

        }


    /* ---
       Routines Transaction Related to Customers
     --- */
        public Transaction addTransaction(final Context context,
                                          double customerId,
                                          String date,
                                          String concept,
                                          double amount,
                                          String hit,
                                          String type,
                                          double scheduledPayment,
                                          String scheduledDate,
                                          String rescheduledDate,
                                          String noteNumber,
                                          boolean onlyValidation) {

            /* Adds a new Transaction to the Customer, updates the Customer balance information and
               returns the new Transaction record. With onlyValidation it only validates and returns null.
            */

            // Load information from Customer
            Customer customer = getCustomer(customerId);

            // Set Values
            double newBalance = customer.getCreditBalance() + amount;

            // Build the transaction to apply in the data base
            Transaction transaction = new Transaction();
            // The customer is read fresh from the database, so the arithmetic uses the stored
            // balance: with 100 stored and an amount of -30, newBalance and the row's end_balance
            // are both 70.
            transaction.setCustomerId(customerId);
            transaction.setDate(date);
            transaction.setConcept(concept);
            transaction.setBalance(newBalance);
            transaction.setAmount(amount);
            transaction.setHit(hit);
            transaction.setType(type);
            // Only the rescheduled date is stored on the transaction row; the scheduled date and
            // scheduled payment are applied to the customer only.
            transaction.setReschedulePayment(rescheduledDate);
            transaction.setNoteNumber(noteNumber);

            // Validation
            String errors = "";

            // All checks run before any write: an empty date, an empty concept, or a date earlier
            // than the customer's last transaction throws IllegalArgumentException with the
            // messages joined by newlines.
            if (date.isEmpty())    {errors = errors + context.getString(R.string.err_tran_01) + "\n";}
            if (concept.isEmpty()) {errors = errors + context.getString(R.string.err_tran_02) + "\n";}

            // The date can not be earlier than the last transaction
            if ( !customer.getLastTransaction().equals("") && cu.convertToDate(date).compareTo(cu.convertToDate(customer.getLastTransaction())) < 0 )
                errors = errors + context.getString(R.string.err_tran_03) + "\n";

        if (!errors.isEmpty()) throw new IllegalArgumentException(errors);

        // onlyValidation ends the call after the checks with null, which addDebit uses to test
        // both of its transactions before writing either.
        if (onlyValidation) return null;


            // Call function to create transaction an to bring it back from the data base
            double newTransactionId = createTransaction(context, transaction, "");

            // The row is read back by its new id so the returned object carries what was actually
            // stored, including the id, creation_date and sync fields.
            Cursor cursor = database.query("transactions", allTransactionColumns, "_id = " + newTransactionId, null, null, null,  null);
            cursor.moveToFirst();
            Transaction dbTransaction = cursorToTransaction(cursor);
            cursor.close();

            // Update Customer fields related to Transactions
            customer.setCreditBalance(customer.getCreditBalance() + amount);
            // A hit only counts when hit is 'Y'; a non-zero scheduledPayment replaces the stored
            // amount, while 0 keeps it.
            if (hit.equals("Y")) customer.setQuantityHits(customer.getQuantityHits() + 1);
        if (scheduledPayment != 0) customer.setScheduledPayment(scheduledPayment);

        // Same scheduled and rescheduled date: the schedule is moved and the rescheduled date cleared
        if (!scheduledDate.equals("") && scheduledDate.equals(rescheduledDate)){
            customer.setScheduledDate(scheduledDate);
            customer.setRescheduledDate("");
        } else {
            // Otherwise each non-empty date is applied on its own: a rescheduled date alone only
            // sets rescheduled_date, as RESCHEDULE_OPTION does, and a scheduled date alone also
            // clears any rescheduled date, as addApply does.
            if (!scheduledDate.equals(""))
                customer.setScheduledDate(scheduledDate);
            if (!rescheduledDate.equals(""))
                customer.setRescheduledDate(rescheduledDate);
            else if (!scheduledDate.equals(""))
                customer.setRescheduledDate("");
        }

            // The transaction date becomes last_transaction, which the earlier-date check of the
            // next call compares against.
            customer.setLastTransaction(date);

            // Update in the data base the Customer record with his balance information
            customer.setCreditBalance(newBalance);
            // The new balance, hits and dates are written through updateCustomerBalance, which
            // also marks the customer pending sync.
            updateCustomerBalance(customer);

            return dbTransaction;
        }

        public double createTransaction(Context context, Transaction transaction, String isRestore) {

            /* Inserts the transaction as it is - Customer fields related to Transactions are not updated here */

            ContentValues values = new ContentValues();

            // The row is stored exactly as the caller built it, end_balance included; no balance
            // arithmetic and no customer update happen here.
            values.put("customer_id",         Double.valueOf(transaction.getCustomerId()));
            values.put("transaction_date",    transaction.getDate());
            values.put("concept",             transaction.getConcept());
            values.put("amount",              Double.valueOf(transaction.getAmount()));
            values.put("hit_flag",            transaction.getHit());
            values.put("transaction_type",    transaction.getType());
            values.put("end_balance",         Double.valueOf(transaction.getBalance()));
            values.put("reschedule_payment",  (transaction.getReschedulePayment()));
            values.put("note_number",         transaction.getNoteNumber());

            // restore keeps the object's deletion flag, sync state and creation time, filling
            // blanks with 'P' and the current time; any other value of isRestore stores a new,
            // undeleted, pending row.
            if (isRestore.equals("restore")) {
                    values.put("is_deleted", transaction.getIsDeleted());
                    values.put("cloud_sync", transaction.getCloudSync().equals("") ? "P" : transaction.getCloudSync());
                    values.put("created_date", transaction.getCreatedDate().equals("") ? cu.getDatetimeUTC() : transaction.getCreatedDate());

            } else {
                    values.put("is_deleted", DataSource.FALSE);
                    values.put("cloud_sync", "P");
                    values.put("created_date", cu.getDatetimeUTC());
            }

            values.put("uid",  transaction.getCloudUid());

            values.put("cloud_last_modified_date",  transaction.getCloudLastModifiedDate());
            values.put("cloud_company", transaction.getCloudCompany());

            // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
            return database.insert("transactions", null, values);

            }

        public double updateTransaction(Context context, Transaction transaction) {


            ContentValues values = new ContentValues();

            // Every column, sync fields included, is written from the object without validation
            // and without touching the customer's balance.
            values.put("customer_id",         Double.valueOf(transaction.getCustomerId()));
            values.put("transaction_date",    transaction.getDate());
            values.put("concept",             transaction.getConcept());
            values.put("amount",              Double.valueOf(transaction.getAmount()));
            values.put("hit_flag",            transaction.getHit());
            values.put("transaction_type",    transaction.getType());
            values.put("end_balance",         Double.valueOf(transaction.getBalance()));
            values.put("reschedule_payment",  (transaction.getReschedulePayment()));
            values.put("note_number",         transaction.getNoteNumber());
            values.put("is_deleted",          transaction.getIsDeleted());
            values.put("cloud_sync",          transaction.getCloudSync());
            values.put("created_date",        transaction.getCreatedDate());

            values.put("uid",  transaction.getCloudUid());

            values.put("cloud_last_modified_date",  transaction.getCloudLastModifiedDate());
            values.put("cloud_company", transaction.getCloudCompany());

            // Returns the number of rows changed, widened to double.
            return database.update("transactions", values, "_id=" + transaction.getId(), null);

        }

        public int deleteTransactions(double id) {

            /* Logically deletes the transaction and reverts its effect on the customer balance */

            Transaction transaction = getTransaction(id);

            int result = 0;

            // The row is flagged before the last transaction is looked up, so getLastTransactions
            // no longer sees it.
            ContentValues values = new ContentValues();
            values.put("is_deleted", TRUE);
            values.put("cloud_sync", "P");
            result = database.update("transactions", values, "_id" + "=" + id, null);

            if( result >= 0 ) {

                // The customer is reloaded so the reversal starts from the stored balance.
                Customer customer = getCustomer(transaction.getCustomerId());

                String lastTransaction = "";
                // getLastTransactions() receives [false] by parameter to ignore results marked as deleted.
                        Transaction dbTransaction = getLastTransactions(customer, false);
                        // 'Last' here means the remaining row with the highest _id, not the latest
                        // transaction_date; when none is left, last_transaction becomes empty.
                        if (dbTransaction == null) {
                            lastTransaction = "";
                        } else {
                            lastTransaction = dbTransaction.getDate();
                        }
                        customer.setLastTransaction(lastTransaction);

                // The amount is subtracted to undo it: deleting a -30 payment from a balance of 70
                // brings it back to 100. Hits drop by one for a 'Y' row but never below 0.
                customer.setCreditBalance(customer.getCreditBalance() - transaction.getAmount());
                if (transaction.getHit().equals("Y") && customer.getQuantityHits() > 0) {
                    customer.setQuantityHits(customer.getQuantityHits() - 1);
                }
                updateCustomerBalance(customer);

            }

            return result;
        }

        public void deleteTransactions(Customer customer) {

            double id = customer.getId();

            // Flags every transaction of the customer, already deleted ones included, without
            // adjusting any balance; deleteCustomer calls this after flagging the customer itself.
            ContentValues values = new ContentValues();
            values.put("is_deleted", TRUE);
            values.put("cloud_sync", "P");
            database.update("transactions",
                    values,
                    "customer_id" + "=" + id,
                    null);

        }


        public Transaction getTransaction(double transactionId) {

            Cursor cursor = database.query("transactions", allTransactionColumns, "_id = " + transactionId, null, null, null, null);
            Transaction dbTransaction = null;

            // null unless exactly one row has this id; rows flagged deleted are returned as well,
            // since no is_deleted check is made.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                dbTransaction = cursorToTransaction(cursor);
            }

        /* Close cursor + return */

            cursor.close();
            return dbTransaction;
        }

        public int updateTransactionSync(Context context, Transaction transaction) {

            ContentValues values = new ContentValues();

            // Only the deletion flag, creation time and sync metadata are written, using the
            // object's own cloud_sync value.
            values.put("is_deleted", Integer.valueOf(transaction.getIsDeleted()));
            values.put("cloud_sync", transaction.getCloudSync());
            values.put("created_date", transaction.getCreatedDate());

            values.put("uid",  transaction.getCloudUid());

            values.put("cloud_last_modified_date",  transaction.getCloudLastModifiedDate());
            values.put("cloud_company", transaction.getCloudCompany());


            return database.update("transactions", values, "_id=" + transaction.getId(), null);

        }


    /* ---
            Routines for Payments, Non-payments and Debts
     --- */

        public void addApply(Context context, Customer customer, String date, String concept, double amount, String scheduledDate) {

            // Payment: the amount is stored with negative sign
            addTransaction(context, customer.getId(), date, concept, -amount, "N", "P", 0, scheduledDate, "", "", false);

        }

        public void addNonPayment(Context context, Customer customer, String date, String concept, boolean hit, String scheduledDate, int option) {

            // Each option adds a zero-amount 'N' transaction, so the balance stays the same and
            // only hits and dates can change; hit true adds one hit.
            if (option == RESCHEDULE_OPTION) {
                // Only the rescheduled date is passed, so addTransaction keeps scheduled_date and
                // sets rescheduled_date.
                addTransaction(context, customer.getId(), date, concept, 0, (hit ? "Y" : "N"), "N", 0, "", scheduledDate, "", false);
            }
            if (option == MOVE_OPTION) {
                // The same date is passed twice, which makes addTransaction set scheduled_date and
                // clear rescheduled_date.
                addTransaction(context, customer.getId(), date, concept, 0, (hit ? "Y" : "N"), "N", 0, scheduledDate, scheduledDate, "", false);
            }

            // Any option value other than 1, 2 or 3 does nothing at all.
            if (option == SCHEMA_OPTION) {
            // Validation of Schedule
                boolean flagError = true;
                String errors = "";
                try {
                    // schedule-validation throws on a blank method, a scheduled payment of zero or
                    // less, an empty scheduled date, a blank name or an empty currency, and writes
                    // nothing.
                    updateCustomer(context, customer, "schedule-validation");
                    flagError = false;
                }
                catch (IllegalArgumentException iae) {
                    errors = iae.getMessage();
                    flagError = true;
                }
                catch (Exception ex) {
                    errors = ex.getMessage();
                    flagError = true;
                }


            // Add informative Transaction
                if ( flagError == false ) {
                    // Reached only when the schedule passed; addTransaction's own checks can still
                    // fail here, and their messages are appended to the collected errors.
                    try {
                        addTransaction(context, customer.getId(), date, concept, 0, (hit ? "Y" : "N"), "N", 0, scheduledDate, scheduledDate, "", false);
                        flagError = false;
                    } catch (IllegalArgumentException iae) {
                        errors = errors + iae.getMessage();
                        flagError = true;
                    } catch (Exception ex) {
                        errors = errors + ex.getMessage();
                        flagError = true;
                    }
                }


            // Schedule
                if ( flagError == true ) {
                    // Errors from either step come back to the caller as one
                    // IllegalArgumentException.
                    throw new IllegalArgumentException(errors);
                } else {
                    // The schedule is written last, so the customer object's method, day, payment
                    // and scheduled date override the scheduled_date that addTransaction has just
                    // stored.
                    updateCustomer(context, customer, "schedule");
                }

            }

        }

        public void addDebit(Context context, Customer customer, String date, String concept, double debtAmount, double prepaymentAmount, double scheduledPayment, String scheduledDate, String rescheduledDate, String noteNumber) {

            /* Applies a Debt and, when informed, its prepayment / cash payment.
               Everything is validated first; nothing is saved if a validation fails.
            */

            // Short validation before process
                boolean flagError = true;
                String errors = "";
                // The customer's schedule is checked first; schedule-validation throws without
                // writing anything.
                try {
                    updateCustomer(context, customer, "schedule-validation");
                    flagError = false;
                }
                catch (IllegalArgumentException iae) {
                    errors = iae.getMessage();
                    flagError = true;
                }
                catch (Exception ex) {
                    errors = ex.getMessage();
                    flagError = true;
                }

            // Validation of the transactions
                if ( flagError == false ) {
                    try {

                            // Both transactions are dry runs with onlyValidation true, so the
                            // date, concept and last-transaction checks fail here before anything
                            // is stored.
                            addTransaction(context, customer.getId(), date, concept, debtAmount, "N", "D", scheduledPayment, scheduledDate, rescheduledDate, noteNumber, true);

                            if (prepaymentAmount != 0) {
                                // The label is the cash-payment string when the prepayment equals
                                // the debt and the prepayment string otherwise, then '/' and the
                                // concept: a debt of 500 with 100 prepaid uses the prepayment
                                // label, 500 with 500 uses the cash-payment label.
                                String description = context
                                        .getString(prepaymentAmount != debtAmount ? R.string.tran_concept_prepayment : R.string.tran_concept_cash_payment)
                                        + "/"
                                        + concept;

                                // The prepayment is stored negated as a 'P' payment with no date
                                // changes and the debt's note number.
                                addTransaction(context, customer.getId(), date, description, -prepaymentAmount, "N", "P", 0, "", "", noteNumber, true);
                            }

                            flagError = false;

                    } catch (IllegalArgumentException iae) {
                            errors = errors + iae.getMessage();
                            flagError = true;
                    } catch (Exception ex) {
                            errors = errors + ex.getMessage();
                            flagError = true;
                    }
                }


        // Signal process result
            if ( flagError == true ) {
                throw new IllegalArgumentException(errors);
            } else {

                // The schedule is written before the debt transaction; addTransaction then reloads
                // the customer and applies its own scheduledPayment and dates on top, so those
                // arguments win whenever they are non-zero or non-empty.
                updateCustomer(context, customer, "schedule");

                // Starting from a balance of 0, a debt of 500 leaves 500.
                addTransaction(context, customer.getId(), date, concept, debtAmount, "N", "D", scheduledPayment, scheduledDate, rescheduledDate, noteNumber, false);

                if (prepaymentAmount != 0) {
                    String description = context
                            .getString(prepaymentAmount != debtAmount ? R.string.tran_concept_prepayment : R.string.tran_concept_cash_payment)
                            + "/"
                            + concept;

                    // This call reloads the customer once more, so a prepayment of 100 starts from
                    // 500 and leaves 400.
                    addTransaction(context, customer.getId(), date, description, -prepaymentAmount, "N", "P", 0, "", "", noteNumber, false);
                }

            }

    }


    /* ---
        Retrieve Transactions (All) type for a single Customer
    --- */
        public ArrayList<Transaction> getAllTransactions(Customer customer, boolean lastTransactionFIRST, boolean isRestore) {


            ArrayList<Transaction> transactions = new ArrayList<>();

            // Rows are ordered by _id rather than by transaction_date; lastTransactionFIRST flips
            // the order so the highest id comes first.
            Cursor cursor = database.query(
                    "transactions",
                    allTransactionColumns,
                    "customer_id = " + customer.getId(),
                    null,
                    null,
                    null,
                    "_id" + (lastTransactionFIRST ? " desc" : " asc"));

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Transaction transaction = cursorToTransaction(cursor);

                // isRestore keeps rows flagged deleted; otherwise they are dropped here in Java.
                if (isRestore || transaction.getIsDeleted() != DataSource.TRUE) {
                    transactions.add(transaction);
                }

                cursor.moveToNext();
            }

            cursor.close();
            return transactions;
        }

        public ArrayList<Transaction> getSyncTransactions(Customer customer) {

            ArrayList<Transaction> transactions = new ArrayList<>();

            // Selects every pending row of the customer with no is_deleted condition, so logically
            // deleted transactions, which were also marked 'P', are returned for sync.
            Cursor cursor = database.query(
                    "transactions",
                    allTransactionColumns,
                    "customer_id = " + customer.getId()  + " and cloud_sync = 'P'",
                    null,
                    null,
                    null,
                    "_id asc");


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // Current record
                transactions.add(cursorToTransaction(cursor));

            cursor.moveToNext();
            }

            cursor.close();
            return transactions;
        }


    /* ---
        Retrieve the last Transaction for a single Customer
    --- */
        private Transaction getLastTransactions(Customer customer, boolean isRestore) {

            // Because the list is sorted by _id descending, the first element is the kept row with
            // the highest id.
            ArrayList<Transaction> transactions = getAllTransactions(customer, true, isRestore);     // true for Sort _id DESC
            if ( transactions.size() > 0)
                return transactions.get(0);
            else
                return null;
        }

    /* ---
        Retrieve Transactions (All) type for All Customer base on Criteria
    --- */
        public ArrayList<Transaction> getAllTransactions(String where, String sort, boolean isRestore) {


            ArrayList<Transaction> transactions = new ArrayList<>();

            // where and sort are used as given by the caller; deleted rows are dropped afterwards
            // unless isRestore is set.
            Cursor cursor = database.query("transactions",
                    allTransactionColumns,
                    where,
                    null,
                    null,
                    null,
                    sort);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Transaction transaction = cursorToTransaction(cursor);

                if (isRestore || transaction.getIsDeleted() != DataSource.TRUE) {

                    transactions.add(transaction);
                }

                cursor.moveToNext();
            }

            // getCount still works after the loop and reports every row read, including deleted
            // ones left out of the list.
            Log.i(TAG, "Transactions record(s) "+cursor.getCount());

            cursor.close();
            return transactions;
        }

        private Transaction cursorToTransaction(Cursor cursor) {

            Transaction transaction = new Transaction();

            // Positions follow allTransactionColumns; index 3 is creation_date, which is separate
            // from created_date at index 11.
            transaction.setId(cursor.getLong(0));
            transaction.setCustomerId(cursor.getLong(1));
            transaction.setDate(cursor.getString(2));
            transaction.setCreation(cursor.getString(3));
            transaction.setConcept(cursor.getString(4));
            transaction.setBalance(cursor.getDouble(5));
            transaction.setAmount(cursor.getDouble(6));
            transaction.setHit(cursor.getString(7));
            transaction.setType(cursor.getString(8));
            transaction.setReschedulePayment(cursor.getString(9));
            transaction.setNoteNumber(cursor.getString(10));

            transaction.setCreatedDate(cursor.getString(11));
            transaction.setIsDeleted(cursor.getInt(12));
            transaction.setCloudUid(cursor.getString(13));
            transaction.setCloudLastModifiedDate(cursor.getString(14));
            transaction.setCloudCompany(cursor.getString(15));
            transaction.setCloudSync(cursor.getString(16));

            return transaction;
        }


    /* ---
        Routines for Note Maintenance
    --- */
        public double createNote(Context context, Note note, String isRestore) {


            ContentValues values = new ContentValues();

            // An empty number is replaced by the next one in this month's sequence and written
            // back onto the note object, so the caller sees it. creation_date is written only when
            // the caller supplied its own number and a non-empty creation value; otherwise the
            // column is left to the table.
            if (note.getNoteNumber().equals("")) {
                note.setNoteNumber(getNextNoteNumber());
            } else if ( !note.getCreation().equals("")){
                values.put("creation_date", note.getCreation());
            }

            values.put("number", note.getNoteNumber());
            values.put("customer_id", Double.valueOf(note.getCustomerId()));
            values.put("alarm_date", note.getAlarmDate());
            values.put("concept", note.getConcept());
            values.put("type", note.getType());
            values.put("amount", Double.valueOf(note.getAmount()));
            values.put("images", note.getImages());
            values.put("status",  note.getStatus());

            // Validation of mandatories
                String errors = "";
                // The checks run after number generation, so a generated number always passes,
                // while a number made only of spaces is not replaced and fails here; the messages
                // follow the err_note_00 header without separators.
                if (note.getNoteNumber().trim() == null || note.getNoteNumber().trim().isEmpty() ) {
                    errors = errors + context.getString(R.string.err_note_01);
                }
                if (note.getConcept().trim() == null || note.getConcept().trim().isEmpty() )       {
                    errors = errors + context.getString(R.string.err_note_02);
                }
                if (!errors.isEmpty()) throw new IllegalArgumentException(context.getString(R.string.err_note_00) + errors);


            // restore keeps the note's deletion flag, sync state and creation time, filling blanks
            // with 'P' and now; other calls store an undeleted, pending note.
            if (isRestore.equals("restore")) {
                values.put("is_deleted", note.getIsDeleted());
                values.put("cloud_sync", note.getCloudSync().equals("") ? "P" : note.getCloudSync());
                values.put("created_date", note.getCreatedDate().equals("") ? cu.getDatetimeUTC() : note.getCreatedDate());
            } else {
                values.put("is_deleted", Integer.valueOf(DataSource.FALSE));
                values.put("cloud_sync", "P");
                values.put("created_date", cu.getDatetimeUTC());
            }


            values.put("uid",  note.getCloudUid());

            values.put("cloud_last_modified_date",  note.getCloudLastModifiedDate());
            values.put("cloud_company", note.getCloudCompany());


            // Returns the new row id, or -1 when the insert fails.
            return database.insert("notes", null, values);
        }

        public int updateNote(Context context, Note note) {
            /* The note number and the customer are not updated by this routine */

            ContentValues values = new ContentValues();

            // Number and customer are not in this list, so they keep their stored values whatever
            // the object holds.
            values.put("alarm_date", note.getAlarmDate());
            values.put("concept", note.getConcept());
            values.put("type", note.getType());
            values.put("amount", Double.valueOf(note.getAmount()));
            values.put("images", note.getImages());
            values.put("status",  note.getStatus());

            // Validation of mandatories
                String errors = "";
                // The number is validated even though it is not written, so a note object with a
                // blank number cannot be updated.
                if (note.getNoteNumber().trim() == null || note.getNoteNumber().trim().isEmpty() ) {
                    errors = errors + context.getString(R.string.err_note_01);
                }
                if (note.getConcept().trim() == null || note.getConcept().trim().isEmpty() )       {
                    errors = errors + context.getString(R.string.err_note_02);
                }
                if (!errors.isEmpty()) throw new IllegalArgumentException(context.getString(R.string.err_note_00) + errors);


            // Marks the note pending but leaves is_deleted and created_date as they are.
            values.put("cloud_sync", "P");

            values.put("uid",  note.getCloudUid());

            values.put("cloud_last_modified_date",  note.getCloudLastModifiedDate());
            values.put("cloud_company", note.getCloudCompany());

            // Executing update
            return database.update("notes", values, "_id=" + note.getId(), null);
        }

        public int deleteNote(Note note) {

            /* Logical deletion of the note */

            ContentValues values = new ContentValues();
            // Logical delete; returns the number of rows changed.
            values.put("is_deleted", TRUE);
            values.put("cloud_sync", "P");
            return database.update("notes", values, "_id" + "=" + note.getId(), null);
        }

        public void deleteNotes(Customer customer) {

            double customerId = customer.getId();


            // Flags every note of the customer, including ones already deleted.
            ContentValues values = new ContentValues();
            values.put("is_deleted", TRUE);
            values.put("cloud_sync", "P");
            database.update("notes",
                    values,
                    "customer_id" + "=" + customerId,
                    null);


        }

        public Note getNote(double id) {

            Note dbNote = null;

            // Uses the joined query, so the customer name, currency and uid are filled, or null
            // when the customer row is missing or flagged deleted; null is returned unless exactly
            // one note matches.
            Cursor cursor = database.rawQuery(queryNoteCust + " Where note._id = " + id, null);

            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                dbNote = cursorToNote(cursor);
            }

            cursor.close();

            return dbNote;

        }

        public String getNextNoteNumber() {
            // Note number format: Y<yy>M<mm>-<nnnn>, sequence restarting every month

                // Year YY
                int todayYear = cu.getYear(cu.today());
                // substring(2) keeps the last two digits of a four-digit year.
                String yearStr   = Integer.toString(todayYear).substring(2);

                // Month MM
                int todayMonth = cu.getMonth(cu.today());
                // One is added to the month value before padding to two digits, so a value of 2
                // gives 03.
                String monthStr   = String.format("%02d", todayMonth + 1);

                String partialNumber = "Y" + yearStr
                                     + "M" + monthStr;

                String lastNumber = "";
                // max compares text; with the fixed prefix and four-digit zero padding the largest
                // string holds the highest sequence, and notes of every status and deletion state
                // count.
                String selectQuery = "Select " +
                        "max(number) as last_note_number" +
                        " From notes" +
                        " Where number like '" + partialNumber + "%'";

                Cursor cursor = database.rawQuery(selectQuery, null);
                // An aggregate query returns one row even when nothing matches, carrying null,
                // which the check below turns into an empty string.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    lastNumber = cursor.getString(0);
                }

                cursor.close();

                if ( lastNumber == null ) lastNumber = "";

                // Everything after the first '-' is parsed: a last number ending in -0041 gives 41
                // and the next one ends in -0042; with no earlier note in the month the sequence
                // starts at -0001.
                Integer autonumeric =
                        (lastNumber.equals("") || lastNumber.indexOf("-") < 0) ?
                         0  :  Integer.parseInt(lastNumber.substring(lastNumber.indexOf("-") + 1));

                String nextNoteNumberStr = String.format("%04d", autonumeric + 1);



        return partialNumber + "-" + nextNoteNumberStr;
    }

        private Note cursorToNote(Cursor cursor) {

            Note note = new Note();

            // Positions 0 to 15 are the note columns of queryNoteCust and 16 to 18 the joined
            // customer name, currency and uid.
            note.setId(cursor.getLong(0));
            note.setNoteNumber(cursor.getString(1));
            note.setCustomerId(cursor.getLong(2));
            note.setCreation(cursor.getString(3));
            note.setAlarmDate(cursor.getString(4));
            note.setConcept(cursor.getString(5));
            note.setType(cursor.getString(6));
            note.setAmount(cursor.getDouble(7));
            note.setImages(cursor.getString(8));
            note.setStatus(cursor.getString(9));

            note.setCreatedDate(cursor.getString(10));
            note.setIsDeleted(cursor.getInt(11));
            note.setCloudUid(cursor.getString(12));
            note.setCloudLastModifiedDate(cursor.getString(13));
            note.setCloudCompany(cursor.getString(14));
            note.setCloudSync(cursor.getString(15));

            note.setCustomerName(cursor.getString(16));
            note.setCustomerCurrency(cursor.getString(17));
            note.setCustomerCloudUid(cursor.getString(18));

            return note;
        }

        public ArrayList<Note> getNotes(final String where, final String sort, final boolean includeDeleted) {

            // where and sort are appended after the join; the customer-deleted condition sits in
            // the ON clause, so notes of deleted customers still come back, with null customer
            // fields.
            String selectQuery = queryNoteCust + (where.equals("") ? "" : " Where " + where) + (sort.equals("") ? "" : " Order by " + sort);

            ArrayList<Note> notes = new ArrayList<>();

            Cursor cursor = database.rawQuery(selectQuery, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note note = cursorToNote(cursor);

                if (includeDeleted || note.getIsDeleted() != DataSource.TRUE ) {
                    notes.add(note);
                }

                cursor.moveToNext();
            }

            cursor.close();

            return notes;
        }

        public ArrayList<Note> getSyncNotes(Customer customer, boolean isRestore) {

            // The filter is on cust._id, which the outer join leaves null when the customer row is
            // flagged deleted, so those notes are not returned here; isRestore decides whether
            // notes flagged deleted stay in the list.
            String where = " Where cust._id = " + customer.getId()
                    + " and note.cloud_sync = 'P' "
                    + " Order by note._id asc ";

            ArrayList<Note> notes = new ArrayList<>();

            Cursor cursor = database.rawQuery(queryNoteCust + where, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note note = cursorToNote(cursor);

                if (isRestore || note.getIsDeleted() != DataSource.TRUE ) {
                    notes.add(note);
                }

                cursor.moveToNext();
            }

            cursor.close();

            return notes;
        }


        public ArrayList<Note> getNoteSearch(String filter, String group, double customerId, boolean isRestore) {

            String filterTrim = filter.trim().toLowerCase();
            group = group.trim().toLowerCase();
            String where = "";

            // -1 means no restriction to a single customer.
            if (customerId != -1) {
                where = " note.customer_id = " + customerId ;
            }

            if (!filterTrim.equals("")) {
                // Matches customer name, concept or note number; the trimmed text only decides
                // whether to filter, while the pattern uses the lower-cased text with quotes
                // doubled.
                String search = filter.toLowerCase().replace("'", "''");
                where = where
                        + (where.equals("") ? "" : " and ")
                        + " ( lower(cust.name) like '%" + search + "%' or "
                        + "lower(note.concept) like '%" + search + "%' or "
                        + "lower(note.number) like '%" + search + "%' )";
            }

            if (!group.equals("")) {
                where = where
                        + (where.equals("") ? "" : " and ")
                        + " lower(cust.group_name) = '" + group.replace("'", "''") + "' ";
            }



            // Sorted by status descending, then newest creation first; isRestore is passed on as
            // includeDeleted.
            return getNotes(where, "note.status desc, note.creation_date desc", isRestore);
        }

        public int getQtyOpenNotes(double customerId) {

            Cursor cursor;
            String query;

            int qtyOpenNotes = 0;

            // Counts status O notes not flagged deleted; COUNT gives 0 when none match, so one row
            // always comes back.
            query = "Select " +
                                "ifnull(count(*),0) as qtyOpenNotes " +
                    "From " +
                           "notes note " +
                      "Where " +
                            "note.customer_id = " + customerId +
                        " and note.status = 'O'" +
                        " and note.is_deleted <> 1 ";

            cursor = database.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                qtyOpenNotes = cursor.getInt(0);
            }

            cursor.close();

            return qtyOpenNotes;
        }

        public Note getNoteOldestAlert(double customerId) {

            Cursor cursor;
            String query;

            double noteId = -1;

            // days is how long ago the alarm date was relative to the current moment, so sorting
            // it descending puts the earliest alarm first and the first row is the oldest alert.
            query = "Select " +
                             "_id , julianday('now') - julianday(alarm_date) as days " +
                    "From " +
                             "notes note " +
                    "Where " +
                            "note.customer_id = " + customerId +
                        " and note.status = 'O'" +
                        "  and  note.alarm_date <> ''" +
                        "  and  note.is_deleted <> 1 " +
                "  Order by 2 desc";

            cursor = database.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                noteId = cursor.getDouble(0);
            }

            cursor.close();

            // -1 means no open note with an alarm and gives null; otherwise the note is reloaded
            // through getNote to get the joined customer fields.
            return ( noteId != -1 ? getNote(noteId) : null );
        }

        public int updateNoteSync(Context context, Note note) {


            ContentValues values = new ContentValues();

            // Only the deletion flag, creation time and sync metadata are written, using the
            // note's own cloud_sync value.
            values.put("is_deleted", Integer.valueOf(note.getIsDeleted()));
            values.put("cloud_sync", note.getCloudSync());
            values.put("created_date", note.getCreatedDate());

            values.put("uid",  note.getCloudUid());

            values.put("cloud_last_modified_date",  note.getCloudLastModifiedDate());
            values.put("cloud_company", note.getCloudCompany());

        // Executing update
            return database.update("notes", values, "_id=" + note.getId(), null);
        }

    /// Routines for Smart Share Template Maintenance

        public double createTemplate(Context context, Template newTemplate) {

            // Templates are kept in AppPrefs, not in SQLite; the id returned is whatever
            // getSmartshareLastId reports after setSmartshareNextId has stored the new template.
            appPrefs = new AppPrefs(context);
            appPrefs.setSmartshareNextId(newTemplate);

            return appPrefs.getSmartshareLastId();
        }

        public int updateTemplate(Context context, Template template) {
            appPrefs = new AppPrefs(context);
            // Always returns 1; the outcome of the store is not reported.
            appPrefs.setSmartshareTemplate(template);
            return 1;
        }

        public int deleteTemplate(Context context, Template template) {
            appPrefs = new AppPrefs(context);
            // Deletion only sets the flag and stores the template again, so its id stays inside
            // the 1 to last-id range that getTemplates walks.
            template.setIsDeleted(true);
            appPrefs.setSmartshareTemplate(template);
            return 1;
        }

        public ArrayList<Template> getTemplates(Context context, int option) {

            appPrefs = new AppPrefs(context);

            ArrayList<Template> templates = new ArrayList<>();

            double smartlastId = appPrefs.getSmartshareLastId();

            // Ids are walked from 1 up to the last id, with one lookup per id.
            for(double smartId = 1d; smartId <= smartlastId; smartId++) {

                Template dbTemplate = appPrefs.getSmartshareTemplate(smartId);

                // 2: all, 0: not deleted, 1: not deleted and with body
                if (option == 2) {
                    templates.add(dbTemplate);
                } else if (!dbTemplate.getIsDeleted()) {
                    if(option == 0)                          templates.add(dbTemplate);
                    else if(option == 1 && !dbTemplate.getBody().equals("")) templates.add(dbTemplate);
                }
            }

            return templates;
        }

    /*-----
        Routines for Scorecard
    ----*/

        public int getScorecardId(ArrayList<Scorecard> scorecards, String scorecardKey) {

            // Linear search by key; returns the list position, or -1 when the key is absent.
            for (int iScorecard = 0; iScorecard < scorecards.size(); iScorecard++) {
                if (scorecards.get(iScorecard).getKey().equals(scorecardKey)) {
                      return iScorecard;
                }
            }

            return -1;
        }

        public ArrayList<Scorecard> getScorecardList(boolean byDate, String filterByGroup, String filterByCurrency) {

            // Prepare Scorecard array
            ArrayList<Scorecard> scorecards = new ArrayList<>();

            // Get all customers to make statistics based on it instead on open SQL statements
            ArrayList<Customer> customers = getCustomersList("", filterByGroup, filterByCurrency, 0, "");

            // The nine fixed entries occupy positions 0 to 8; the code below finds them by key
            // through getScorecardId.
            scorecards.add(new Scorecard("L1", "Level1", "", 0.0, 0d, 0, 0d));    // 0
            scorecards.add(new Scorecard("L2", "Level2", "", 0.0, 0d, 0, 0d));    // 1
            scorecards.add(new Scorecard("L3", "Level3", "", 0.0, 0d, 0, 0d));    // 2
            scorecards.add(new Scorecard("L4", "Level4", "", 0.0, 0d, 0, 0d));    // 3
            scorecards.add(new Scorecard("L5", "Level5", "", 0.0, 0d, 0, 0d));    // 4
            scorecards.add(new Scorecard("LT", "Total Pending", "", 0.0, 0d, 0, 0d)); // 5
            scorecards.add(new Scorecard("LR", "Records", "", 0.0, 0d, 0, 0d));//6
            scorecards.add(new Scorecard("SC-T", "Total", "", 0.0, 0d, 0, 0d));//7
            scorecards.add(new Scorecard("SC-B", "Blacklist", "", 0.0, 0d, 0, 0d));//8

            int totalPendingRecords = 0;
            double totalPendingAmount =  0d;
            double totalGeneralAmount =  0d;
            int totalGeneralRecords = 0;
            int totalBlackListRecords = 0;
            int scorecardId = 0;
            double totalBlackListAmount =  0d;

            // Calculations in app side
            for (int iCustomers = 0; iCustomers < customers.size(); iCustomers++) {
                // Only customers with a non-zero pending amount feed the five alert levels and the
                // pending totals, while every listed customer feeds the general total and status B
                // customers the blacklist total, both by credit balance.
                if( customers.get(iCustomers).getPendingAmount() != 0 ) {

                    // Determine where to apply the values process
                    if (customers.get(iCustomers).getAlert().level == 1) scorecardId = getScorecardId(scorecards, "L1");
                    if (customers.get(iCustomers).getAlert().level == 2) scorecardId = getScorecardId(scorecards, "L2");
                    if (customers.get(iCustomers).getAlert().level == 3) scorecardId = getScorecardId(scorecards, "L3");
                    if (customers.get(iCustomers).getAlert().level == 4) scorecardId = getScorecardId(scorecards, "L4");
                    if (customers.get(iCustomers).getAlert().level == 5) scorecardId = getScorecardId(scorecards, "L5");

                    // Adding values
                    scorecards.get(scorecardId).setRecords( scorecards.get(scorecardId).getRecords() + 1 );
                    scorecards.get(scorecardId).setAmount( scorecards.get(scorecardId).getAmount() + customers.get(iCustomers).getPendingAmount() );
                    totalPendingRecords++;
                    totalPendingAmount += customers.get(iCustomers).getPendingAmount();
                }
                totalGeneralAmount += customers.get(iCustomers).getCreditBalance();
                totalGeneralRecords++;
                if(customers.get(iCustomers).getStatus().equals("B")) {
                    totalBlackListAmount += customers.get(iCustomers).getCreditBalance();
                    totalBlackListRecords++;
                }
            }

            // Updating quotas by level
            if( totalPendingAmount != 0 ) {
                       // Each level's share of the pending amount in percent: 250 out of 1000
                       // gives 25; skipped when the pending total is 0, to avoid dividing by it.
                       scorecardId = getScorecardId(scorecards, "L1");
                scorecards.get(scorecardId).setAmountPct( scorecards.get(scorecardId).getAmount() /  totalPendingAmount * 100);
                       scorecardId = getScorecardId(scorecards, "L2");
                scorecards.get(scorecardId).setAmountPct( scorecards.get(scorecardId).getAmount() /  totalPendingAmount * 100);
                       scorecardId = getScorecardId(scorecards, "L3");
                scorecards.get(scorecardId).setAmountPct( scorecards.get(scorecardId).getAmount() /  totalPendingAmount * 100);
                       scorecardId = getScorecardId(scorecards, "L4");
                scorecards.get(scorecardId).setAmountPct( scorecards.get(scorecardId).getAmount() /  totalPendingAmount * 100);
                       scorecardId = getScorecardId(scorecards, "L5");
                scorecards.get(scorecardId).setAmountPct( scorecards.get(scorecardId).getAmount() /  totalPendingAmount * 100);
            }

            // Calculating % of records
            if(totalPendingRecords > 0) {
                // Record shares are rounded to whole percents: 3 out of 8 records is 37.5, rounded
                // to 38, so the five shares need not add up to exactly 100.
                scorecardId = getScorecardId(scorecards, "L1");
                scorecards.get(scorecardId).setRecordsPct(Math.round((scorecards.get(scorecardId).getRecords()) /  (double)totalPendingRecords * 100));

                scorecardId = getScorecardId(scorecards, "L2");
                scorecards.get(scorecardId).setRecordsPct(Math.round((scorecards.get(scorecardId).getRecords()) /  (double)totalPendingRecords * 100));

                scorecardId = getScorecardId(scorecards, "L3");
                scorecards.get(scorecardId).setRecordsPct(Math.round((scorecards.get(scorecardId).getRecords()) /  (double)totalPendingRecords * 100));

                scorecardId = getScorecardId(scorecards, "L4");
                scorecards.get(scorecardId).setRecordsPct(Math.round((scorecards.get(scorecardId).getRecords()) /  (double)totalPendingRecords * 100));

                scorecardId = getScorecardId(scorecards, "L5");
                scorecards.get(scorecardId).setRecordsPct(Math.round((scorecards.get(scorecardId).getRecords()) /  (double)totalPendingRecords * 100));
            }

            // Updating pending totals
                       scorecardId = getScorecardId(scorecards, "LT");
            scorecards.get(scorecardId).setAmount(totalPendingAmount);

                       scorecardId = getScorecardId(scorecards, "LR");
            // LR carries the count of pending customers in its amount field.
            scorecards.get(scorecardId).setAmount(totalPendingRecords);

                       scorecardId = getScorecardId(scorecards, "SC-T");
            scorecards.get(scorecardId).setAmount(totalGeneralAmount);
            scorecards.get(scorecardId).setRecords(totalGeneralRecords);

                       scorecardId = getScorecardId(scorecards, "SC-B");
            scorecards.get(scorecardId).setAmount(totalBlackListAmount);
            scorecards.get(scorecardId).setRecords(totalBlackListRecords);



            // Transactions by period: credits (C) and payments (P)
            if (byDate) {

                // Today at midnight
                Calendar calToday = Calendar.getInstance();
                // All period boundaries are built from today at midnight, so a transaction dated
                // today at any time compares as on or after today.
                calToday.setTime(cu.today());
                calToday.set(Calendar.HOUR_OF_DAY, 0);
                calToday.set(Calendar.MINUTE, 0);
                calToday.set(Calendar.SECOND, 0);
                calToday.set(Calendar.MILLISECOND, 0);

                Calendar calYesterday = Calendar.getInstance();
                calYesterday.setTime(calToday.getTime());
                calYesterday.add(Calendar.DATE, -1);

                // Start of the current, last and two weeks ago weeks (1=Sunday ... 7=Saturday)
                Calendar calWeek0 = Calendar.getInstance();
                calWeek0.setTime(calToday.getTime());
                // Weeks start on Monday: on a Wednesday (day 4) the shift is -(4-1)+1 = -2, which
                // reaches Monday; on a Sunday it is -7+1 = -6, back to the Monday before it.
                calWeek0.add(Calendar.DATE, -(calWeek0.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : calWeek0.get(Calendar.DAY_OF_WEEK) - 1) + 1);

                Calendar calWeek1 = Calendar.getInstance();
                calWeek1.setTime(calToday.getTime());
                // The Monday one week earlier: on a Wednesday the shift is -3-6 = -9.
                calWeek1.add(Calendar.DATE, -(calWeek1.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : calWeek1.get(Calendar.DAY_OF_WEEK) - 1) - 6);

                Calendar calWeek2 = Calendar.getInstance();
                calWeek2.setTime(calToday.getTime());
                // The Monday two weeks earlier: on a Wednesday the shift is -3-13 = -16.
                calWeek2.add(Calendar.DATE, -(calWeek2.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? calWeek2.get(Calendar.DAY_OF_WEEK) - 1 : 7) - 13);

                // First day of the current month and of the 4 previous months
                Calendar calMonth0 = Calendar.getInstance();
                calMonth0.setTime(calToday.getTime());
                calMonth0.add(Calendar.MONTH, 0);
                // Each month boundary is moved back n months and then set to the first day of that
                // month.
                calMonth0.set(Calendar.DATE, calMonth0.getActualMinimum(Calendar.DAY_OF_MONTH));

                Calendar calMonth1 = Calendar.getInstance();
                calMonth1.setTime(calToday.getTime());
                calMonth1.add(Calendar.MONTH, -1);
                calMonth1.set(Calendar.DATE, calMonth1.getActualMinimum(Calendar.DAY_OF_MONTH));

                Calendar calMonth2 = Calendar.getInstance();
                calMonth2.setTime(calToday.getTime());
                calMonth2.add(Calendar.MONTH, -2);
                calMonth2.set(Calendar.DATE, calMonth2.getActualMinimum(Calendar.DAY_OF_MONTH));

                Calendar calMonth3 = Calendar.getInstance();
                calMonth3.setTime(calToday.getTime());
                calMonth3.add(Calendar.MONTH, -3);
                calMonth3.set(Calendar.DATE, calMonth3.getActualMinimum(Calendar.DAY_OF_MONTH));

                Calendar calMonth4 = Calendar.getInstance();
                calMonth4.setTime(calToday.getTime());
                calMonth4.add(Calendar.MONTH, -4);
                calMonth4.set(Calendar.DATE, calMonth4.getActualMinimum(Calendar.DAY_OF_MONTH));

                // The period entries are appended after the nine fixed ones, each period with a C
                // entry for positive amounts and a P entry for negative ones; month labels are the
                // month start formatted as MMM-yyyy.
                scorecards.add(new Scorecard("TR-D0-C", "Today", "", 0.0, 0d, 0, 0d));
                int scDay0C = getScorecardId(scorecards, "TR-D0-C");
                scorecards.add(new Scorecard("TR-D1-C", "Yesterday", "", 0.0, 0d, 0, 0d));
                int scDay1C = getScorecardId(scorecards, "TR-D1-C");
                scorecards.add(new Scorecard("TR-D0-P", "Today", "", 0.0, 0d, 0, 0d));
                int scDay0P = getScorecardId(scorecards, "TR-D0-P");
                scorecards.add(new Scorecard("TR-D1-P", "Yesterday", "", 0.0, 0d, 0, 0d));
                int scDay1P = getScorecardId(scorecards, "TR-D1-P");
                scorecards.add(new Scorecard("TR-W0-C", "Current week", "", 0.0, 0d, 0, 0d));
                int scWeek0C = getScorecardId(scorecards, "TR-W0-C");
                scorecards.add(new Scorecard("TR-W1-C", "Last week", "", 0.0, 0d, 0, 0d));
                int scWeek1C = getScorecardId(scorecards, "TR-W1-C");
                scorecards.add(new Scorecard("TR-W2-C", "Two weeks ago", "", 0.0, 0d, 0, 0d));
                int scWeek2C = getScorecardId(scorecards, "TR-W2-C");
                scorecards.add(new Scorecard("TR-W0-P", "Current week", "", 0.0, 0d, 0, 0d));
                int scWeek0P = getScorecardId(scorecards, "TR-W0-P");
                scorecards.add(new Scorecard("TR-W1-P", "Last week", "", 0.0, 0d, 0, 0d));
                int scWeek1P = getScorecardId(scorecards, "TR-W1-P");
                scorecards.add(new Scorecard("TR-W2-P", "Two weeks ago", "", 0.0, 0d, 0, 0d));
                int scWeek2P = getScorecardId(scorecards, "TR-W2-P");
                scorecards.add(new Scorecard("TR-M0-C", cu.getDateFormat(calMonth0.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth0C = getScorecardId(scorecards, "TR-M0-C");
                scorecards.add(new Scorecard("TR-M1-C", cu.getDateFormat(calMonth1.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth1C = getScorecardId(scorecards, "TR-M1-C");
                scorecards.add(new Scorecard("TR-M2-C", cu.getDateFormat(calMonth2.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth2C = getScorecardId(scorecards, "TR-M2-C");
                scorecards.add(new Scorecard("TR-M3-C", cu.getDateFormat(calMonth3.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth3C = getScorecardId(scorecards, "TR-M3-C");
                scorecards.add(new Scorecard("TR-M4-C", cu.getDateFormat(calMonth4.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth4C = getScorecardId(scorecards, "TR-M4-C");
                scorecards.add(new Scorecard("TR-M0-P", cu.getDateFormat(calMonth0.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth0P = getScorecardId(scorecards, "TR-M0-P");
                scorecards.add(new Scorecard("TR-M1-P", cu.getDateFormat(calMonth1.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth1P = getScorecardId(scorecards, "TR-M1-P");
                scorecards.add(new Scorecard("TR-M2-P", cu.getDateFormat(calMonth2.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth2P = getScorecardId(scorecards, "TR-M2-P");
                scorecards.add(new Scorecard("TR-M3-P", cu.getDateFormat(calMonth3.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth3P = getScorecardId(scorecards, "TR-M3-P");
                scorecards.add(new Scorecard("TR-M4-P", cu.getDateFormat(calMonth4.getTime(), "MMM-yyyy"), "", 0.0, 0d, 0, 0d));
                int scMonth4P = getScorecardId(scorecards, "TR-M4-P");



                // Loop data
                // Query to calculate values
                String queryWhere =
                        "transaction_date between " + "'" + cu.getDateLongFormat(calMonth4.getTime()) + "'" + " and " + "'" + cu.todayLongFormat() + "'" +
                                " " + " and amount <>  0.0" + " ";

                // The query covers the first day four months back through now and skips zero
                // amounts; currency and group filters go through a customer subquery, with empty
                // currencies again treated as '---'.
                if (!filterByCurrency.equals("") || !filterByGroup.equals("")) {
                    queryWhere = queryWhere
                            + " and customer_id in ( Select cust._id from customers cust Where ";

                    String queryConditions = "";
                    if (!filterByCurrency.equals("")) {
                        queryConditions = queryConditions
                                + " lower( case when ifnull(cust.currency,'') = '' then '---' else currency end ) = lower('" + filterByCurrency.replace("'", "''") + "') ";
                    }
                    if (!filterByGroup.equals("")) {
                        queryConditions = queryConditions
                                + (queryConditions.equals("") ? "" : " and ")
                                + " lower(cust.group_name) = lower('" + filterByGroup.replace("'", "''") + "')";
                    }

                    queryWhere = queryWhere + queryConditions + " ) ";
                }

                // Read through getTransactionsList with isRestore false, so transactions flagged
                // deleted are left out.
                ArrayList<Transaction> transactions = getTransactionsList(queryWhere, "transaction_date asc", false);

                Calendar calTransaction = Calendar.getInstance();

                Log.i(TAG, "today = " + calToday.getTime());
                Log.i(TAG, "yesterday = " + calYesterday.getTime());
                Log.i(TAG, "week0 = " + calWeek0.getTime());
                Log.i(TAG, "week1 = " + calWeek1.getTime());
                Log.i(TAG, "month0 = " + calMonth0.getTime());
                Log.i(TAG, "month1 = " + calMonth1.getTime());

                for (int iTransaction = 0; iTransaction < transactions.size(); iTransaction++) {

                    // Each date is parsed with cu.convertToDate and compared against the midnight
                    // boundaries with before, after and equals.
                    calTransaction.setTime(cu.convertToDate(transactions.get(iTransaction).getDate()));
                    double amount = transactions.get(iTransaction).getAmount();

                    if (amount != 0 ) {

                        // Today
                        if ( calTransaction.equals(calToday) || calTransaction.after(calToday) ) {
                            Log.i(TAG, "transDate = " + calTransaction.getTime());
                            Log.i(TAG, "transactions.get(i).getAmount() = " + amount);
                            Log.i(TAG, "transDate.equals(today) = " + calTransaction.equals(calToday));
                            Log.i(TAG, "transDate.after(today) = " + calTransaction.after(calToday));
                            // Periods of different lengths overlap, so one transaction can count
                            // in today, the current week and the current month at once; within one
                            // length the ranges do not overlap. Payments are negative and are
                            // turned into positive totals by subtracting them.
                            if (amount > 0) {
                                scorecards.get(scDay0C).setRecords(scorecards.get(scDay0C).getRecords() + 1);
                                scorecards.get(scDay0C).setAmount(scorecards.get(scDay0C).getAmount() + amount);
                            } else {
                                scorecards.get(scDay0P).setRecords(scorecards.get(scDay0P).getRecords() + 1);
                                scorecards.get(scDay0P).setAmount(scorecards.get(scDay0P).getAmount() - amount);
                            }
                        }

                        // Yesterday
                        if ( (calTransaction.equals(calYesterday) || calTransaction.after(calYesterday)) && calTransaction.before(calToday) ) {
                            if (amount > 0) {
                                scorecards.get(scDay1C).setRecords(scorecards.get(scDay1C).getRecords() + 1);
                                scorecards.get(scDay1C).setAmount(scorecards.get(scDay1C).getAmount() + amount);
                            } else {
                                scorecards.get(scDay1P).setRecords(scorecards.get(scDay1P).getRecords() + 1);
                                scorecards.get(scDay1P).setAmount(scorecards.get(scDay1P).getAmount() - amount);
                            }
                        }

                        // Current week
                        if ( calTransaction.equals(calWeek0) || calTransaction.after(calWeek0) ) {
                            // Like today, the current week and current month have no upper bound,
                            // so everything on or after their start counts.
                            if (amount > 0) {
                                scorecards.get(scWeek0C).setRecords(scorecards.get(scWeek0C).getRecords() + 1);
                                scorecards.get(scWeek0C).setAmount(scorecards.get(scWeek0C).getAmount() + amount);
                            } else {
                                scorecards.get(scWeek0P).setRecords(scorecards.get(scWeek0P).getRecords() + 1);
                                scorecards.get(scWeek0P).setAmount(scorecards.get(scWeek0P).getAmount() - amount);
                            }
                        }

                        // Last week
                        if ( (calTransaction.equals(calWeek1) || calTransaction.after(calWeek1)) && calTransaction.before(calWeek0) ) {
                            if (amount > 0) {
                                scorecards.get(scWeek1C).setRecords(scorecards.get(scWeek1C).getRecords() + 1);
                                scorecards.get(scWeek1C).setAmount(scorecards.get(scWeek1C).getAmount() + amount);
                            } else {
                                scorecards.get(scWeek1P).setRecords(scorecards.get(scWeek1P).getRecords() + 1);
                                scorecards.get(scWeek1P).setAmount(scorecards.get(scWeek1P).getAmount() - amount);
                            }
                        }

                        // Two weeks ago
                        if ( (calTransaction.equals(calWeek2) || calTransaction.after(calWeek2)) && calTransaction.before(calWeek1) ) {
                            if (amount > 0) {
                                scorecards.get(scWeek2C).setRecords(scorecards.get(scWeek2C).getRecords() + 1);
                                scorecards.get(scWeek2C).setAmount(scorecards.get(scWeek2C).getAmount() + amount);
                            } else {
                                scorecards.get(scWeek2P).setRecords(scorecards.get(scWeek2P).getRecords() + 1);
                                scorecards.get(scWeek2P).setAmount(scorecards.get(scWeek2P).getAmount() - amount);
                            }
                        }

                        // Current month
                        if ( calTransaction.equals(calMonth0) || calTransaction.after(calMonth0) ) {
                            if (amount > 0) {
                                scorecards.get(scMonth0C).setRecords(scorecards.get(scMonth0C).getRecords() + 1);
                                scorecards.get(scMonth0C).setAmount(scorecards.get(scMonth0C).getAmount() + amount);
                            } else {
                                scorecards.get(scMonth0P).setRecords(scorecards.get(scMonth0P).getRecords() + 1);
                                scorecards.get(scMonth0P).setAmount(scorecards.get(scMonth0P).getAmount() - amount);
                            }
                        }

                        // Previous month
                        if ( (calTransaction.equals(calMonth1) || calTransaction.after(calMonth1)) && calTransaction.before(calMonth0) ) {
                            if (amount > 0) {
                                scorecards.get(scMonth1C).setRecords(scorecards.get(scMonth1C).getRecords() + 1);
                                scorecards.get(scMonth1C).setAmount(scorecards.get(scMonth1C).getAmount() + amount);
                            } else {
                                scorecards.get(scMonth1P).setRecords(scorecards.get(scMonth1P).getRecords() + 1);
                                scorecards.get(scMonth1P).setAmount(scorecards.get(scMonth1P).getAmount() - amount);
                            }
                        }

                        // Minus 2 months
                        if ( (calTransaction.equals(calMonth2) || calTransaction.after(calMonth2)) && calTransaction.before(calMonth1) ) {
                            if (amount > 0) {
                                scorecards.get(scMonth2C).setRecords(scorecards.get(scMonth2C).getRecords() + 1);
                                scorecards.get(scMonth2C).setAmount(scorecards.get(scMonth2C).getAmount() + amount);
                            } else {
                                scorecards.get(scMonth2P).setRecords(scorecards.get(scMonth2P).getRecords() + 1);
                                scorecards.get(scMonth2P).setAmount(scorecards.get(scMonth2P).getAmount() - amount);
                            }
                        }

                        // Minus 3 months
                        if ( (calTransaction.equals(calMonth3) || calTransaction.after(calMonth3)) && calTransaction.before(calMonth2) ) {
                            if (amount > 0) {
                                scorecards.get(scMonth3C).setRecords(scorecards.get(scMonth3C).getRecords() + 1);
                                scorecards.get(scMonth3C).setAmount(scorecards.get(scMonth3C).getAmount() + amount);
                            } else {
                                scorecards.get(scMonth3P).setRecords(scorecards.get(scMonth3P).getRecords() + 1);
                                scorecards.get(scMonth3P).setAmount(scorecards.get(scMonth3P).getAmount() - amount);
                            }
                        }

                        // Minus 4 months
                        if ( (calTransaction.equals(calMonth4) || calTransaction.after(calMonth4)) && calTransaction.before(calMonth3) ) {
                            if (amount > 0) {
                                scorecards.get(scMonth4C).setRecords(scorecards.get(scMonth4C).getRecords() + 1);
                                scorecards.get(scMonth4C).setAmount(scorecards.get(scMonth4C).getAmount() + amount);
                            } else {
                                scorecards.get(scMonth4P).setRecords(scorecards.get(scMonth4P).getRecords() + 1);
                                scorecards.get(scMonth4P).setAmount(scorecards.get(scMonth4P).getAmount() - amount);
                            }
                        }

                    }

                }


            }

            return scorecards;

        }



    /*---------
        Routines for Array List
     ---------*/
       public LinkedList<ListDescription> populateListArray(final String[] items) {
            // Each item's index, starting at 0, becomes its key; the LinkedList and ArrayList
            // variants differ only in the list type returned.
            LinkedList<ListDescription> listArray = new LinkedList<>();
            for (int keyId = 0; keyId < items.length; keyId++) {
                listArray.add(new ListDescription(keyId, items[keyId]));
            }
            return listArray;
        }
        public ArrayList<ListDescription> populateArrayItems(final String[] items) {
            // Same keying as populateListArray: the array index is the key.
            ArrayList<ListDescription> arrayItems = new ArrayList();
            for (int i = 0; i < items.length; i++) {
                arrayItems.add(new ListDescription(i, items[i]));
            }
            return arrayItems;
        }
        public int getValuePosition(Spinner spinner, final String valueToFind) {
            for (int valuePosition = 0; valuePosition < spinner.getCount(); valuePosition++) {
                // Every spinner item must be a ListDescription, or the cast fails; a match at
                // position 0 and no match both give 0, so callers cannot tell them apart.
                if (valueToFind.equals(((ListDescription)spinner.getItemAtPosition(valuePosition)).getValue()) ) return valuePosition;
            }
            return 0;                      // return 0 - if no equal value found
        }





}

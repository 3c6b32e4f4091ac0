/*
 * Defines the app's SQLite database: the names of four tables (customers, transactions, notes,
 * profile), their columns, and each table's column definitions as name/type pairs. On first open,
 * onCreate calls buildSchema, which turns each pair array into a CREATE TABLE script with
 * getScriptTable, adds the indexes that are set, and inserts a profile row holding a version
 * marker. On a version change, onUpgrade runs the step methods in ascending order (3to4, then
 * 4to5, then 5to6), joined with && so the first failing step stops the chain. Each step catches
 * its SQLException, logs it, and returns false, and onUpgrade turns that false into a thrown
 * exception. The static key arrays and index strings are shared by buildSchema and
 * rebuildSchemaFrom3to4.
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Callers use the public column and table constants to build their queries, so renaming a
 * constant's value also changes the column name a fresh build creates.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Log tag for every message this class writes. It is an instance field, so each helper
     * instance holds its own copy.
     */
    private String TAG = MySQLiteHelper.class.getSimpleName();

    /**
     * Information to create the database.
     */
    private static final String DATABASE_NAME = "dbForConAppV2.db";
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the database file
     * and calls onCreate or onUpgrade. The same value is written into the profile marker by
     * buildSchema and rebuildSchemaFrom5to6. onUpgrade only has branches whose target is 4, 5 or
     * 6, so a higher value reaches no step until a matching branch is added.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Customers
     */
    public static final String CUSTOMER_TABLE_NAME = "customers";

    /**
     * BaseColumns._ID is "_id", the column name Android's CursorAdapter expects. All four tables
     * use it as their key.
     */
    public static final String CUST_ID = BaseColumns._ID;
    public static final String CUST_NAME = "name";
    public static final String CUST_ADDRESS = "address";
    public static final String CUST_LATITUDE = "map_latitude";
    public static final String CUST_LONGITUDE = "map_longitude";
    public static final String CUST_MOBILE = "mobile";
    public static final String CUST_MAIL = "mail";
    public static final String CUST_METHOD = "payment_method";
    public static final String CUST_DAY = "payment_day";
    public static final String CUST_BALANCE = "credit_balance";
    public static final String CUST_STATUS = "status";
    public static final String CUST_SCHEDULE = "scheduled_date";
    public static final String CUST_RESCHEDULE = "rescheduled_date";
    public static final String CUST_LAST = "last_transaction";
    public static final String CUST_HITS = "quantity_hits";
    public static final String CUST_CURRENCY = "currency";
    public static final String CUST_GROUP = "group_name";
    public static final String CUST_SORT = "sort_number";
    public static final String CUST_PAYMENT = "scheduled_payment";
    public static final String CUST_IMAGE = "image";
    public static final String CUST_REFERENCE = "reference";

    /**
     * Transactions
     */
    public static final String TRANSACTION_TABLE_NAME = "transactions";

    public static final String TRAN_ID = BaseColumns._ID;
    public static final String TRAN_DATE = "transaction_date";
    /**
     * Holds a customers _id by value. None of the key arrays declare a REFERENCES clause, so
     * SQLite does not check that the customer exists.
     */
    public static final String TRAN_CUSTOMER_ID = "customer_id";
    public static final String TRAN_CREATION = "creation_date";
    public static final String TRAN_CONCEPT = "concept";
    public static final String TRAN_BALANCE = "end_balance";
    public static final String TRAN_AMOUNT = "amount";
    public static final String TRAN_HIT = "hit_flag";
    public static final String TRAN_TYPE = "transaction_type";
    public static final String TRAN_RESCHEDULE = "reschedule_payment";
    public static final String TRAN_NOTE_NUMBER = "note_number";

    /**
     * Notes
     */
    public static final String NOTE_TABLE_NAME = "notes";

    public static final String NOTE_ID = BaseColumns._ID;
    public static final String NOTE_NUMBER = "number";
    /**
     * Same by-value link to customers._id as the transaction column, also with no declared
     * constraint.
     */
    public static final String NOTE_CUSTOMER_ID = "customer_id";
    public static final String NOTE_CREATION = "creation_date";
    public static final String NOTE_ALARM_DATE = "alarm_date";
    public static final String NOTE_CONCEPT = "concept";
    public static final String NOTE_TYPE = "type";
    public static final String NOTE_AMOUNT = "amount";
    public static final String NOTE_IMAGES = "images";
    public static final String NOTE_STATUS = "status";

    /**
     * Profile
     */
    public static final String PROFILE_TABLE_NAME = "profile";

    public static final String PROF_ID = BaseColumns._ID;
    public static final String PROF_MAIL = "mail";
    public static final String PROF_REPORT = "default_report";
    public static final String PROF_ENTITY = "entity";
    public static final String PROF_CURRENCY = "currency";
    public static final String PROF_PREFERENCES = "preferences";
    public static final String PROF_ADDRESS = "address";
    public static final String PROF_SLOGAN = "slogan";
    public static final String PROF_IMAGE = "image";

    /**
     * Generic columns shared by all tables
     */
    public static final String GENERIC_CREATED_DATE = "created_date";
    public static final String GENERIC_IS_DELETED = "is_deleted";
    public static final String GENERIC_CLOUD_UID = "uid";
    public static final String GENERIC_CLOUD_LAST_MODIFIED_DATE = "cloud_last_modified_date";
    public static final String GENERIC_CLOUD_COMPANY = "cloud_company";
    public static final String GENERIC_CLOUD_SYNC = "cloud_sync";

    /**
     * Creation SQL for Customers
     */
    public static final String[][] CUSTOMER_KEYS = {  {CUST_ID,         "INTEGER PRIMARY KEY AUTOINCREMENT"},
                                                      {CUST_NAME,       "TEXT NOT NULL"},
                                                      {CUST_ADDRESS,    "TEXT"},
                                                      {CUST_LATITUDE,   "TEXT"},
                                                      {CUST_LONGITUDE,  "TEXT"},
                                                      {CUST_MOBILE,     "TEXT"},
                                                      {CUST_MAIL,       "TEXT"},
                                                      {CUST_METHOD,     "CHAR NOT NULL"},
                                                      {CUST_DAY,        "INTEGER NOT NULL DEFAULT 0"},
                                                      {CUST_BALANCE,    "REAL DEFAULT 0"},
                                                      {CUST_HITS,       "INTEGER"},
                                                      {CUST_STATUS,     "CHAR"},
                                                      {CUST_PAYMENT,    "REAL DEFAULT 0"},
                                                      {CUST_SCHEDULE,   "TEXT"},
                                                      {CUST_RESCHEDULE, "TEXT"},
                                                      {CUST_LAST,       "TEXT"},
                                                      {CUST_CURRENCY,   "TEXT"},
                                                      {CUST_GROUP,      "TEXT"},
                                                      {CUST_SORT,       "INTEGER DEFAULT 0"},
                                                      {CUST_IMAGE,      "TEXT"},
                                                      {CUST_REFERENCE,  "TEXT"},
                                                      {GENERIC_CREATED_DATE, "TEXT"},
                                                      {GENERIC_IS_DELETED, "INTEGER DEFAULT 0"},
                                                      {GENERIC_CLOUD_UID, "TEXT"},
                                                      {GENERIC_CLOUD_LAST_MODIFIED_DATE, "TEXT"},
                                                      {GENERIC_CLOUD_COMPANY, "TEXT"},
                                                      {GENERIC_CLOUD_SYNC, "CHAR"}  };
    /**
     * Null means buildSchema skips the index step for customers; buildSchema checks each index for
     * null before running it.
     */
    private static final String CUSTOMER_INDEX = null;

    /**
     * Creation SQL for Transactions
     */
    public static final String[][] TRANSACTION_KEYS = { {TRAN_ID,           "INTEGER PRIMARY KEY AUTOINCREMENT"},
                                                        {TRAN_CUSTOMER_ID,  "INTEGER NOT NULL"},
                                                        {TRAN_DATE,         "TEXT NOT NULL"},
                                                        {TRAN_CREATION,     "TEXT DEFAULT CURRENT_TIMESTAMP"},
                                                        {TRAN_CONCEPT,      "TEXT"},
                                                        {TRAN_BALANCE,      "REAL DEFAULT 0"},
                                                        {TRAN_AMOUNT,       "REAL DEFAULT 0"},
                                                        {TRAN_HIT,          "CHAR DEFAULT 'N'"},
                                                        {TRAN_TYPE,         "CHAR NOT NULL"},
                                                        {TRAN_RESCHEDULE,   "TEXT"},
                                                        {TRAN_NOTE_NUMBER,  "TEXT"},
                                                        {GENERIC_CREATED_DATE, "TEXT"},
                                                        {GENERIC_IS_DELETED, "INTEGER DEFAULT 0"},
                                                        {GENERIC_CLOUD_UID, "TEXT"},
                                                        {GENERIC_CLOUD_LAST_MODIFIED_DATE, "TEXT"},
                                                        {GENERIC_CLOUD_COMPANY, "TEXT"},
                                                        {GENERIC_CLOUD_SYNC, "CHAR"}};
    /**
     * Composite index named transactions_idx with transaction_date as the leading column. A lookup
     * by date alone, or by date and customer, can use it; a lookup by customer_id alone cannot use
     * it as a leading key. IF NOT EXISTS lets the statement run again without error.
     */
    private static String TRANSACTION_INDEX = "CREATE INDEX IF NOT EXISTS " + TRANSACTION_TABLE_NAME + "_idx on " +
                                              TRANSACTION_TABLE_NAME + " ( " + TRAN_DATE + ", " + TRAN_CUSTOMER_ID + " ); ";

    /**
     * Creation SQL for Notes
     */
    public static final String[][] NOTE_KEYS = { {NOTE_ID,          "INTEGER PRIMARY KEY AUTOINCREMENT"},
                                                 {NOTE_NUMBER,      "TEXT NOT NULL"},
                                                 {NOTE_CUSTOMER_ID, "INTEGER NOT NULL"},
                                                 {NOTE_CREATION,    "TEXT DEFAULT CURRENT_TIMESTAMP"},
                                                 {NOTE_ALARM_DATE,  "TEXT NOT NULL"},
                                                 {NOTE_CONCEPT,     "TEXT"},
                                                 {NOTE_TYPE,        "CHAR DEFAULT 'N'"},
                                                 {NOTE_AMOUNT,      "REAL DEFAULT 0"},
                                                 {NOTE_IMAGES,      "TEXT"},
                                                 {NOTE_STATUS,      "TEXT"},
                                                 {GENERIC_CREATED_DATE, "TEXT"},
                                                 {GENERIC_IS_DELETED, "INTEGER DEFAULT 0"},
                                                 {GENERIC_CLOUD_UID, "TEXT"},
                                                 {GENERIC_CLOUD_LAST_MODIFIED_DATE, "TEXT"},
                                                 {GENERIC_CLOUD_COMPANY, "TEXT"},
                                                 {GENERIC_CLOUD_SYNC, "CHAR"}  };
    /**
     * Index notes_idx on customer_id. Both buildSchema and rebuildSchemaFrom3to4 run it, and IF
     * NOT EXISTS keeps the second run harmless.
     */
    private static String NOTE_INDEX = "CREATE INDEX IF NOT EXISTS " + NOTE_TABLE_NAME + "_idx on " +
                                       NOTE_TABLE_NAME + " ( " + NOTE_CUSTOMER_ID + " ); ";
    /**
     * Second notes index (notes_idx2), on the note number column.
     */
    private static String NOTE_INDEX2 = "CREATE INDEX IF NOT EXISTS " + NOTE_TABLE_NAME + "_idx2 on " +
                                        NOTE_TABLE_NAME + " ( " + NOTE_NUMBER + " ); ";

    /**
     * Creation SQL for Profile
     */
    public static final String[][] PROFILE_KEYS = { {PROF_ID,      "INTEGER PRIMARY KEY AUTOINCREMENT"},
                                                    {PROF_MAIL,    "TEXT"},
                                                    {PROF_REPORT,  "TEXT"},
                                                    {PROF_ENTITY,  "TEXT"},
                                                    {PROF_CURRENCY,"TEXT"},
                                                    {PROF_PREFERENCES,"TEXT"},
                                                    {PROF_IMAGE,   "TEXT"},
                                                    {PROF_ADDRESS, "TEXT"},
                                                    {PROF_SLOGAN,  "TEXT"},
                                                    {GENERIC_CREATED_DATE, "TEXT"},
                                                    {GENERIC_IS_DELETED, "INTEGER DEFAULT 0"},
                                                    {GENERIC_CLOUD_UID, "TEXT"},
                                                    {GENERIC_CLOUD_LAST_MODIFIED_DATE, "TEXT"},
                                                    {GENERIC_CLOUD_COMPANY, "TEXT"},
                                                    {GENERIC_CLOUD_SYNC, "CHAR"} };
    /**
     * Null, so buildSchema creates no index for profile.
     */
    private static final String PROFILE_INDEX = null;


    public MySQLiteHelper(Context context)
    {
        // Passing null as the cursor factory makes SQLiteOpenHelper use its default cursors. The
        // database file itself is opened lazily, on the first getReadableDatabase or
        // getWritableDatabase call, and that is when onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.i(TAG, "Database Version:" + DATABASE_VERSION);
    }

    /**
     * Create the database when it does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SQLiteOpenHelper runs onCreate inside a transaction, so all statements from buildSchema
        // commit together once this returns.
        buildSchema(db);
    }

    /**
     * Upgrade the database if the database Version changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        /* Version validations to rebuild the schemas */
        Log.i(TAG, "Database Old version:" + oldVersion + " , New version:" + newVersion);
        // Starts true, so a version pair with no matching branch runs no step and returns without
        // throwing.
        boolean upgraded = true;
        // Each branch lists the steps from the old version up to the new one. For example, 3 to 6
        // runs 3to4, 4to5 and 5to6 in that order. Because && short-circuits, a false from one step
        // leaves the later steps unrun.
        if ( oldVersion == 3 && newVersion == 4 )
        {
            upgraded = rebuildSchemaFrom3to4(db);
        }
        else if ( oldVersion == 3 && newVersion == 5 )
        {
            // The order matters because 4to5 and 5to6 alter columns and tables that the earlier
            // steps create or expect.
            upgraded = rebuildSchemaFrom3to4(db) && rebuildSchemaFrom4to5(db);
        }
        else if ( oldVersion == 3 && newVersion == 6 )
        {
            upgraded = rebuildSchemaFrom3to4(db) && rebuildSchemaFrom4to5(db) && rebuildSchemaFrom5to6(db);
        }
        else if ( oldVersion == 4 && newVersion == 5 )
        {
            upgraded = rebuildSchemaFrom4to5(db);
        }
        else if ( oldVersion == 4 && newVersion == 6 )
        {
            upgraded = rebuildSchemaFrom4to5(db) && rebuildSchemaFrom5to6(db);
        }
        else if ( oldVersion == 5 && newVersion == 6 )
        {
            upgraded = rebuildSchemaFrom5to6(db);
        }
        // Throwing makes SQLiteOpenHelper roll the upgrade back and keep the old version, so a
        // failed step is not marked done.
        if ( !upgraded )
            throw new SQLException("Database upgrade from version " + oldVersion + " to " + newVersion + " failed");
    }


    /**
     * Build the database schema.
     * @param db SQLiteDatabase Instance
     */
    public boolean buildSchema(SQLiteDatabase db)
    {
        // Logs the target version before any table is created.
        Log.i(TAG, "##HERE##:   Database Version : " + DATABASE_VERSION);
        try
        {
            // Builds the script once for the log and again for execSQL on the next line, so
            // getScriptTable's own log prints each script twice.
            Log.i(TAG, CUSTOMER_TABLE_NAME + ":" + getScriptTable(CUSTOMER_TABLE_NAME, CUSTOMER_KEYS));
            // Tables are created in a fixed order: customers, transactions, notes, profile. With
            // IF NOT EXISTS, a table that already exists keeps its current columns, even if they
            // differ from the key array.
            db.execSQL(getScriptTable(CUSTOMER_TABLE_NAME, CUSTOMER_KEYS ));
            if ( CUSTOMER_INDEX != null ) {
                 db.execSQL(CUSTOMER_INDEX );
            }

            Log.i(TAG, TRANSACTION_TABLE_NAME + ":" + getScriptTable(TRANSACTION_TABLE_NAME, TRANSACTION_KEYS));
            db.execSQL(getScriptTable(TRANSACTION_TABLE_NAME, TRANSACTION_KEYS ));
            if ( TRANSACTION_INDEX != null ) {
                 db.execSQL(TRANSACTION_INDEX );
            }

            Log.i(TAG, NOTE_TABLE_NAME + ":" + getScriptTable(NOTE_TABLE_NAME, NOTE_KEYS));
            db.execSQL(getScriptTable(NOTE_TABLE_NAME, NOTE_KEYS));
            if ( NOTE_INDEX != null ) {
                 db.execSQL(NOTE_INDEX );
            }
            if ( NOTE_INDEX2 != null ) {
                 db.execSQL(NOTE_INDEX2 );
            }

            Log.i(TAG, PROFILE_TABLE_NAME + ":" + getScriptTable(PROFILE_TABLE_NAME, PROFILE_KEYS));
            db.execSQL(getScriptTable(PROFILE_TABLE_NAME, PROFILE_KEYS ));
            if ( PROFILE_INDEX != null ) {
                 db.execSQL(PROFILE_INDEX );
            }

            Log.i(TAG, "INSERT INTO " + PROFILE_TABLE_NAME + " (" + PROF_REPORT + ") values ('{database.version="+DATABASE_VERSION+"}');");
            // Inserts the one profile row with only default_report set, holding the version
            // marker. With version 6 the stored text is {database.version=6}. The other profile
            // columns take their declared defaults or null.
            db.execSQL("INSERT INTO " + PROFILE_TABLE_NAME + " (" + PROF_REPORT + ") values ('{database.version="+DATABASE_VERSION+"}');");

            // Reached only when every statement succeeded.
            return true;

        }
        catch ( SQLException se )
        {   Log.i(TAG, "Error when tries to build the schema : " + se.getMessage());}
        // Returned after any SQLException. Statements run before the failure are not undone here;
        // they stay inside whatever transaction the caller holds.
        return false;
    }


    /**
     * Rebuild the schema from version 3 to 4.
     * @param db SQLiteDatabase Instance
     */
    public boolean rebuildSchemaFrom3to4(SQLiteDatabase db)
    {
        // Expects the version 3 layout. Every ALTER ADD COLUMN throws if the column already
        // exists, which makes this step return false.
        Log.i(TAG, "rebuildSchemaFrom3to4()");
        try
        {
            Log.i(TAG, CUSTOMER_TABLE_NAME + " {Alter table} ");
            // New columns go into existing rows as null, because no default is given.
            String sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + CUST_CURRENCY + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + CUST_GROUP + " TEXT";
            db.execSQL(sql );

            Log.i(TAG, TRANSACTION_TABLE_NAME + " {Alter table} ");
            // The transactions table gains the note number column, but no index is added for it.
            sql = "ALTER TABLE " + TRANSACTION_TABLE_NAME + " ADD COLUMN " + TRAN_NOTE_NUMBER + " TEXT";
            db.execSQL(sql );

            // Notes as version 4 had them; rebuildSchemaFrom5to6 adds the generic columns.
            Log.i(TAG, NOTE_TABLE_NAME + ":" + getScriptTable(NOTE_TABLE_NAME, MySQLiteHelperOldVer5.NOTE_KEYS));
            // If a notes table already exists, CREATE TABLE IF NOT EXISTS leaves it as it is. The
            // index statements that follow still run.
            db.execSQL(getScriptTable(NOTE_TABLE_NAME, MySQLiteHelperOldVer5.NOTE_KEYS));
            if ( NOTE_INDEX != null ) {
                 db.execSQL(NOTE_INDEX );
            }
            if ( NOTE_INDEX2 != null ) {
                 db.execSQL(NOTE_INDEX2 );
            }

            Log.i(TAG, PROFILE_TABLE_NAME + " {Alter table} ");
            // The three profile columns are added one statement at a time, because SQLite's ALTER
            // TABLE adds one column per statement.
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + PROF_ENTITY + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + PROF_CURRENCY + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + PROF_PREFERENCES + " TEXT";
            db.execSQL(sql );

            Log.i(TAG, "Update " + PROFILE_TABLE_NAME + " set " + PROF_REPORT + " = '{database.version="+4+"}' ");
            // No WHERE clause, so every profile row gets the version 4 marker, replacing whatever
            // default_report held.
            sql = "Update " + PROFILE_TABLE_NAME + " set " + PROF_REPORT + " = '{database.version="+4+"}' ";
            db.execSQL(sql );

            return true;
        }
        catch ( SQLException se )
        {   Log.i(TAG, "Error when tries to rebuild the schema from version 3 to 4 : " + se.getMessage());}
        // Returned after any SQLException; onUpgrade then throws.
        return false;
    }


    /**
     * Rebuild the schema from version 4 to 5.
     * @param db SQLiteDatabase Instance
     */
    public boolean rebuildSchemaFrom4to5(SQLiteDatabase db)
    {
        // Only adds sort_number and rewrites the marker, so it assumes the 3to4 columns are
        // already present.
        Log.i(TAG, "rebuildSchemaFrom4to5()");
        try
        {
            Log.i(TAG, CUSTOMER_TABLE_NAME + " {Alter table} ");
            // With DEFAULT 0, SQLite gives existing customer rows 0 for the new column, so sorting
            // by it places all old rows together.
            String sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + CUST_SORT + " INTEGER DEFAULT 0";
            db.execSQL(sql );

            Log.i(TAG, "Update " + PROFILE_TABLE_NAME + " set " + PROF_REPORT + " = '{database.version="+5+"}' ");
            // Like the version 4 update, this rewrites default_report on every profile row, here
            // to the version 5 marker.
            sql = "Update " + PROFILE_TABLE_NAME + " set " + PROF_REPORT + " = '{database.version="+5+"}' ";
            db.execSQL(sql );
            return true;

        }
        catch ( SQLException se )
        {   Log.i(TAG, "Error when tried to rebuild the schema from version 4 to 5 : " + se.getMessage());}
        // Returned after any SQLException; onUpgrade then throws.
        return false;
    }


    /**
     * Rebuild the schema from version 5 to 6.
     * @param db SQLiteDatabase Instance
     */
    public boolean rebuildSchemaFrom5to6(SQLiteDatabase db)
    {
        // Adds the image and reference columns plus the six generic columns to each of the four
        // tables, 26 ALTER statements in total. It then resets is_deleted and writes the marker.
        Log.i(TAG, "##HERE## rebuildSchemaFrom5to6()");
        try
        {
            Log.i(TAG, CUSTOMER_TABLE_NAME + " {Alter table} ");
            // ADD COLUMN appends at the end of the table, so column positions in an upgraded table
            // can differ from the CUSTOMER_KEYS order of a fresh build. Reads that look columns up
            // by name are unaffected.
            String sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + CUST_IMAGE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + CUST_REFERENCE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + GENERIC_CREATED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + GENERIC_IS_DELETED + " INTEGER DEFAULT 0";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_UID + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_LAST_MODIFIED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_COMPANY + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + CUSTOMER_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_SYNC + " CHAR";
            db.execSQL(sql );

            Log.i(TAG, TRANSACTION_TABLE_NAME + " {Alter table} ");
            // Same six generic columns, same types and defaults as in TRANSACTION_KEYS, so an
            // upgraded table accepts the same inserts as a fresh one.
            sql = "ALTER TABLE " + TRANSACTION_TABLE_NAME + " ADD COLUMN " + GENERIC_CREATED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + TRANSACTION_TABLE_NAME + " ADD COLUMN " + GENERIC_IS_DELETED + " INTEGER DEFAULT 0";
            db.execSQL(sql );
            sql = "ALTER TABLE " + TRANSACTION_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_UID + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + TRANSACTION_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_LAST_MODIFIED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + TRANSACTION_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_COMPANY + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + TRANSACTION_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_SYNC + " CHAR";
            db.execSQL(sql );

            Log.i(TAG, NOTE_TABLE_NAME + " {Alter table} ");
            // Notes receive only the generic columns; their own columns came from the table
            // created in 3to4.
            sql = "ALTER TABLE " + NOTE_TABLE_NAME + " ADD COLUMN " + GENERIC_CREATED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + NOTE_TABLE_NAME + " ADD COLUMN " + GENERIC_IS_DELETED + " INTEGER DEFAULT 0";
            db.execSQL(sql );
            sql = "ALTER TABLE " + NOTE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_UID + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + NOTE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_LAST_MODIFIED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + NOTE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_COMPANY + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + NOTE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_SYNC + " CHAR";
            db.execSQL(sql );

            Log.i(TAG, PROFILE_TABLE_NAME + " {Alter table} ");
            // Profile gets three table-specific columns before the six generic ones.
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + PROF_IMAGE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + PROF_ADDRESS + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + PROF_SLOGAN + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + GENERIC_CREATED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + GENERIC_IS_DELETED + " INTEGER DEFAULT 0";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_UID + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_LAST_MODIFIED_DATE + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_COMPANY + " TEXT";
            db.execSQL(sql );
            sql = "ALTER TABLE " + PROFILE_TABLE_NAME + " ADD COLUMN " + GENERIC_CLOUD_SYNC + " CHAR";
            db.execSQL(sql );

            // Explicitly sets is_deleted to 0 on every row of customers, transactions and notes.
            // Profile rows are not included in this update.
            db.execSQL("Update " + CUSTOMER_TABLE_NAME + " set " + GENERIC_IS_DELETED + " = 0 " );
            db.execSQL("Update " + TRANSACTION_TABLE_NAME + " set " + GENERIC_IS_DELETED + " = 0 " );
            db.execSQL("Update " + NOTE_TABLE_NAME + " set " + GENERIC_IS_DELETED + " = 0 " );

            Log.i(TAG, "Update " + PROFILE_TABLE_NAME + " set " + PROF_REPORT + " = '{database.version="+DATABASE_VERSION+"}' ");
            // Uses DATABASE_VERSION instead of a literal, so the marker this step writes follows
            // whatever value the constant holds.
            sql = "Update " + PROFILE_TABLE_NAME + " set " + PROF_REPORT + " = '{database.version="+DATABASE_VERSION+"}' ";
            db.execSQL(sql );

            return true;
        }
        catch ( SQLException se )
        {   Log.i(TAG, "Error when tried to rebuild the schema from version 4 to 5 : " + se.getMessage());}
        // Returned after any SQLException from the 26 ALTERs or the updates; onUpgrade then
        // throws.
        return false;
    }





    /**
     * Remove the database tables.
     * @param db SQLiteDatabase
     */
    public boolean removalSchema(SQLiteDatabase db) {
        // Drops the four tables in the same order they are created. IF EXISTS makes a missing
        // table no error. In SQLite, dropping a table also removes its indexes, so the index names
        // are free for a later buildSchema.
        try {
            Log.i(TAG, "removalSchema()");
            db.execSQL("DROP TABLE IF EXISTS " + CUSTOMER_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TRANSACTION_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NOTE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PROFILE_TABLE_NAME);

        }
        catch ( SQLException se ) {
            // A failure stops the remaining drops, so tables later in the list may still exist
            // when this returns false.
            Log.i(TAG, "removalSchema()-Exception : " + se.getMessage());
            return false;
        }
        Log.i(TAG, "removalSchema():Starting");

        // Reached only after all four drops ran without an SQLException.
        return true;
    }


    /**
     * The script to create a table is formed dynamically with this function.
     * @return  A String value with the SQL Script
     */
    public String getScriptTable(String tableName, String[][] pair)
    {
        // Assembles the statement by string concatenation, with no quoting of names or types. Each
        // inner array must hold at least two entries, the name at index 0 and the definition at
        // index 1; a shorter entry throws ArrayIndexOutOfBoundsException.
        String script = "CREATE TABLE IF NOT EXISTS " + tableName + " ( ";
        for ( int i = 0; i < pair.length; i++ )
        {
            // Example: table profile with pairs {_id, INTEGER PRIMARY KEY AUTOINCREMENT} and
            // {mail, TEXT} gives CREATE TABLE IF NOT EXISTS profile ( _id INTEGER PRIMARY KEY
            // AUTOINCREMENT, mail TEXT );
            script += pair[i][0] + " " + pair[i][1];
            // Adds the comma only when another pair follows, so the last column has no trailing
            // separator. An empty array gives a table with no columns, which SQLite rejects when
            // the script runs.
            if ( i + 1 < pair.length )
                 script += ", ";
        }
        script += " );";
        // Logs every script it builds, including the ones built only for buildSchema's own log
        // lines.
        Log.i(TAG, "getScriptTable:" + script);
        return script;
    }

}

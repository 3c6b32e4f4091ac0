/*
 * Defines and migrates the on-device SQLite schema, at version 5, with four tables: customers,
 * transactions, notes and profile. Each table's columns are kept as name/type pairs, and
 * getScriptTable turns them into CREATE TABLE statements. On a fresh install onCreate runs
 * buildSchema, which creates every table and index and inserts one profile row that records the
 * version. On an upgrade onUpgrade runs the ALTER steps for 3→4 or 4→5, or both in order for 3→5.
 * Each step catches SQLException, logs it and returns false, and onUpgrade does not look at that
 * result.
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelperOldVer5 extends SQLiteOpenHelper {

    /**
     * Table names are used by the CREATE scripts and by removalSchema, but the index and ALTER
     * statements below spell the same names as literals, so a rename has to change both.
     */
    public static final String CUSTOMER_TABLE_NAME = "customers";
    public static final String TRANSACTION_TABLE_NAME = "transactions";
    public static final String NOTE_TABLE_NAME = "notes";
    public static final String PROFILE_TABLE_NAME = "profile";

    // Common column names for the tables
    public static final String CUST_ID = "_id";
    /**
     * Every table uses "_id" as its key column, which is the name Android cursor adapters expect.
     */
    public static final String TRAN_ID = "_id";
    public static final String NOTE_ID = "_id";
    public static final String PROF_ID = "_id";

    // Customer's table columns
    public static final String CUST_NAME = "name";
    public static final String CUST_ADDRESS = "address";
    public static final String CUST_LATITUDE = "map_latitude";
    public static final String CUST_LONGITUDE = "map_longitude";
    public static final String CUST_MOBILE = "mobile";
    public static final String CUST_MAIL = "mail";
    public static final String CUST_METHOD = "payment_method";
    public static final String CUST_DAY = "payment_day";
    public static final String CUST_BALANCE = "credit_balance";
    public static final String CUST_HITS = "quantity_hits";
    public static final String CUST_STATUS = "status";
    public static final String CUST_PAYMENT = "scheduled_payment";
    public static final String CUST_SCHEDULE = "scheduled_date";
    public static final String CUST_RESCHEDULE = "rescheduled_date";
    public static final String CUST_LAST = "last_transaction";
    public static final String CUST_CURRENCY = "currency";
    public static final String CUST_GROUP = "group_name";
    public static final String CUST_SORT = "sort_number";

    // Transaction's table columns
    public static final String TRAN_CUSTOMER_ID = "customer_id";
    public static final String TRAN_DATE = "transaction_date";
    public static final String TRAN_CREATION = "creation_date";
    public static final String TRAN_CONCEPT = "concept";
    public static final String TRAN_AMOUNT = "amount";
    public static final String TRAN_BALANCE = "end_balance";
    public static final String TRAN_HIT = "hit_flag";
    public static final String TRAN_TYPE = "transaction_type";
    public static final String TRAN_RESCHEDULE = "reschedule_payment";
    public static final String TRAN_NOTE_NUMBER = "note_number";

    // Notes's table columns
    public static final String NOTE_NUMBER = "number";
    public static final String NOTE_CUSTOMER_ID = "customer_id";
    public static final String NOTE_CREATION = "creation_date";
    public static final String NOTE_ALARM_DATE = "alarm_date";
    public static final String NOTE_CONCEPT = "concept";
    public static final String NOTE_TYPE = "type";
    public static final String NOTE_AMOUNT = "amount";
    public static final String NOTE_IMAGES = "images";
    public static final String NOTE_STATUS = "status";

    // Profile's table columns
    public static final String PROF_MAIL = "mail";
    public static final String PROF_REPORT = "default_report";
    public static final String PROF_ENTITY = "entity";
    public static final String PROF_CURRENCY = "currency";
    public static final String PROF_PREFERENCES = "preferences";

    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file, so raising
     * this number makes onUpgrade run with the stored value as oldVersion.
     */
    private static final String DATABASE_NAME = "dbForConAppV2.db";
    private static final int DATABASE_VERSION = 5;

    /**
     * Each row is {column name, type and constraints}, and row order becomes column order, so the
     * first two rows give "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL".
     */
    public static final String[][] CUSTOMER_KEYS  = new String[][]{{CUST_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {CUST_NAME, "TEXT NOT NULL"},
            {CUST_ADDRESS, "TEXT"},
            {CUST_LATITUDE, "TEXT"},
            {CUST_LONGITUDE, "TEXT"},
            {CUST_MOBILE, "TEXT"},
            {CUST_MAIL, "TEXT"},
            {CUST_METHOD, "CHAR NOT NULL"},
            {CUST_DAY, "INTEGER NOT NULL DEFAULT 0"},
            {CUST_BALANCE, "REAL DEFAULT 0"},
            {CUST_HITS, "INTEGER"},
            {CUST_STATUS, "CHAR"},
            {CUST_PAYMENT, "REAL DEFAULT 0"},
            {CUST_SCHEDULE, "TEXT"},
            {CUST_RESCHEDULE, "TEXT"},
            {CUST_LAST, "TEXT"},
            {CUST_CURRENCY, "TEXT"},
            {CUST_GROUP, "TEXT"},
            {CUST_SORT, "INTEGER DEFAULT 0"}};

    /**
     * end_balance is listed before amount, so the created table puts them in that order even
     * though the constants are declared the other way round.
     */
    public static final String[][] TRANSACTION_KEYS  = new String[][]{{TRAN_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {TRAN_CUSTOMER_ID, "INTEGER NOT NULL"},
            {TRAN_DATE, "TEXT NOT NULL"},
            {TRAN_CREATION, "TEXT DEFAULT CURRENT_TIMESTAMP"},
            {TRAN_CONCEPT, "TEXT"},
            {TRAN_BALANCE, "REAL DEFAULT 0"},
            {TRAN_AMOUNT, "REAL DEFAULT 0"},
            {TRAN_HIT, "CHAR DEFAULT 'N'"},
            {TRAN_TYPE, "CHAR NOT NULL"},
            {TRAN_RESCHEDULE, "TEXT"},
            {TRAN_NOTE_NUMBER, "TEXT"}};

    /**
     * The same array creates notes both on a fresh install and in the 3→4 step, so an edit here
     * changes what both paths produce.
     */
    public static final String[][] NOTE_KEYS  = new String[][]{{NOTE_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {NOTE_NUMBER, "TEXT NOT NULL"},
            {NOTE_CUSTOMER_ID, "INTEGER NOT NULL"},
            {NOTE_CREATION, "TEXT DEFAULT CURRENT_TIMESTAMP"},
            {NOTE_ALARM_DATE, "TEXT NOT NULL"},
            {NOTE_CONCEPT, "TEXT"},
            {NOTE_TYPE, "CHAR DEFAULT 'N'"},
            {NOTE_AMOUNT, "REAL DEFAULT 0"},
            {NOTE_IMAGES, "TEXT"},
            {NOTE_STATUS, "TEXT"}};

    public static final String[][] PROFILE_KEYS  = new String[][]{{PROF_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {PROF_MAIL, "TEXT"},
            {PROF_REPORT, "TEXT"},
            {PROF_ENTITY, "TEXT"},
            {PROF_CURRENCY, "TEXT"},
            {PROF_PREFERENCES, "TEXT"}};

    /**
     * A null index constant is skipped by the null checks in buildSchema; any index set here runs
     * only when the schema is first created, not on upgrade.
     */
    private static final String CUSTOMER_INDEX = null;
    /**
     * IF NOT EXISTS lets the statement run again without error; the index covers the pair
     * (transaction_date, customer_id).
     */
    private static String TRANSACTION_INDEX = "CREATE INDEX IF NOT EXISTS transactions_idx on transactions ( transaction_date, customer_id ); ";
    private static String NOTE_INDEX = "CREATE INDEX IF NOT EXISTS notes_idx on notes ( customer_id ); ";
    private static String NOTE_INDEX2 = "CREATE INDEX IF NOT EXISTS notes_idx2 on notes ( number ); ";
    private static final String PROFILE_INDEX = null;

    private String TAG = "MySQLiteHelperOld";

    /**
     * SQLiteOpenHelper defers opening the file, so onCreate or onUpgrade runs only when a readable
     * or writable database is first requested.
     */
    public MySQLiteHelperOldVer5(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.i(TAG, "Database Version:" + DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The boolean from buildSchema is discarded, so a failed build is seen only in the log.
        buildSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Database Old version:"+ oldVersion + " , New version:" + newVersion);

        // Only the exact pairs 3→4, 4→5 and 3→5 are handled, and any other pair of versions leaves
        // the database unchanged. For 3→5 the order matters: 3→4 writes version 4 into the profile
        // and 4→5 then overwrites it with 5.
        if ( oldVersion == 3 && newVersion == 4 )
            rebuildSchemaFrom3to4(db);
        else if ( oldVersion == 4 && newVersion == 5 )
            rebuildSchemaFrom4to5(db);
        else if ( oldVersion == 3 && newVersion == 5 )
        {
            rebuildSchemaFrom3to4(db);
            rebuildSchemaFrom4to5(db);
        }
    }

    /**
     * Creates each table, then that table's indices, then inserts one profile row whose
     * default_report is "{database.version=5}". CREATE uses IF NOT EXISTS, but the INSERT has no
     * such guard, so running this on an existing schema adds another profile row.
     */
    public boolean buildSchema(SQLiteDatabase db){
        Log.i(TAG, "##HERE##:   Database Version : " + DATABASE_VERSION );

        try {
            Log.i(TAG, "customers:" + getScriptTable(CUSTOMER_TABLE_NAME, CUSTOMER_KEYS));
            db.execSQL(getScriptTable(CUSTOMER_TABLE_NAME, CUSTOMER_KEYS));
            if (CUSTOMER_INDEX != null) db.execSQL(CUSTOMER_INDEX);

            Log.i(TAG, "transactions:" + getScriptTable(TRANSACTION_TABLE_NAME, TRANSACTION_KEYS));
            db.execSQL(getScriptTable(TRANSACTION_TABLE_NAME, TRANSACTION_KEYS));
            if (TRANSACTION_INDEX != null) db.execSQL(TRANSACTION_INDEX);

            Log.i(TAG, "notes:" + getScriptTable(NOTE_TABLE_NAME, NOTE_KEYS));
            db.execSQL(getScriptTable(NOTE_TABLE_NAME, NOTE_KEYS));
            if (NOTE_INDEX != null) db.execSQL(NOTE_INDEX);
            if (NOTE_INDEX2 != null) db.execSQL(NOTE_INDEX2);

            Log.i(TAG, "profile:" + getScriptTable(PROFILE_TABLE_NAME, PROFILE_KEYS));
            db.execSQL(getScriptTable(PROFILE_TABLE_NAME, PROFILE_KEYS));
            if (PROFILE_INDEX != null) db.execSQL(PROFILE_INDEX);

            Log.i(TAG, "INSERT INTO profile (default_report) values ('{database.version="+DATABASE_VERSION+"}');");
            db.execSQL("INSERT INTO profile (default_report) values ('{database.version="+DATABASE_VERSION+"}');");
        } catch (SQLException ex) {
            Log.i(TAG,"Error when tries to build the schema : " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Adds currency and group_name to customers and note_number to transactions, creates notes
     * with its two indices, adds three profile columns and stamps version 4. ALTER TABLE ADD
     * COLUMN fails when the column already exists, so a second run stops at the first ALTER and
     * returns false.
     */
    public boolean rebuildSchemaFrom3to4(SQLiteDatabase db){
        Log.i(TAG, "rebuildSchemaFrom3to4()");

        try {
            Log.i(TAG, "customers {Alter table} ");
            db.execSQL("ALTER TABLE customers ADD COLUMN currency TEXT");
            db.execSQL("ALTER TABLE customers ADD COLUMN group_name TEXT");

            Log.i(TAG, "transactions {Alter table} ");
            db.execSQL("ALTER TABLE transactions ADD COLUMN note_number TEXT");

            Log.i(TAG, "notes:" + getScriptTable(NOTE_TABLE_NAME, NOTE_KEYS));
            // Notes did not exist at version 3, so it is built whole from the current NOTE_KEYS.
            db.execSQL(getScriptTable(NOTE_TABLE_NAME, NOTE_KEYS));
            if (NOTE_INDEX != null) db.execSQL(NOTE_INDEX);
            if (NOTE_INDEX2 != null) db.execSQL(NOTE_INDEX2);

            Log.i(TAG, "profile {Alter table} ");
            db.execSQL("ALTER TABLE profile ADD COLUMN entity TEXT");
            db.execSQL("ALTER TABLE profile ADD COLUMN currency TEXT");
            db.execSQL("ALTER TABLE profile ADD COLUMN preferences TEXT");

            Log.i(TAG, "Update profile set default_report = '{database.version=4}' ");
            // The UPDATE has no WHERE clause, so every profile row gets the version 4 tag.
            db.execSQL("Update profile set default_report = '{database.version=4}' ");

        } catch (SQLException ex) {
            Log.i(TAG,"Error when tries to rebuild the schema from version 3 to 4 : " +  ex.getMessage());
            return false;
        }
        return true;
    }

    public boolean rebuildSchemaFrom4to5(SQLiteDatabase db){
        Log.i(TAG, "rebuildSchemaFrom4to5()");

        try {
            Log.i(TAG, "customers {Alter table} ");
            // The default of 0 matches CUSTOMER_KEYS, so rows in an upgraded database and in a
            // fresh one read the same sort_number.
            db.execSQL("ALTER TABLE customers ADD COLUMN sort_number INTEGER DEFAULT 0");

            Log.i(TAG, "Update profile set default_report = '{database.version="+DATABASE_VERSION+"}' ");
            // The tag is built from DATABASE_VERSION instead of a literal 5, so it follows that
            // constant.
            db.execSQL("Update profile set default_report = '{database.version="+DATABASE_VERSION+"}' ");

        } catch (SQLException ex) {
            Log.i(TAG,"Error when tried to rebuild the schema from version 4 to 5 : " +  ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Drops all four tables, and IF EXISTS makes a table that is already gone no error. Nothing is
     * recreated, so buildSchema has to run afterward to get an empty schema.
     */
    public boolean removalSchema(SQLiteDatabase db){
        try {
            Log.i(TAG, "removalSchema()");
            db.execSQL("DROP TABLE IF EXISTS " + CUSTOMER_TABLE_NAME + "");
            db.execSQL("DROP TABLE IF EXISTS " + TRANSACTION_TABLE_NAME + "");
            db.execSQL("DROP TABLE IF EXISTS " + NOTE_TABLE_NAME + "");
            db.execSQL("DROP TABLE IF EXISTS " + PROFILE_TABLE_NAME + "");
        } catch (SQLException ex) {
            Log.i(TAG, "removalSchema()-Exception : " + ex.getMessage());
            return false;
        }
        Log.i(TAG, "removalSchema():Starting");
        return true;
    }

    /**
     * Joins each pair as "name type", with ", " only between pairs. For example, profile with its
     * first two keys gives "CREATE TABLE IF NOT EXISTS profile ( _id INTEGER PRIMARY KEY
     * AUTOINCREMENT, mail TEXT );". An empty keys array gives a statement with no columns, which
     * SQLite rejects.
     */
    public String getScriptTable(String tblName, String[][] keys) {
        String script = "CREATE TABLE IF NOT EXISTS " + tblName + " ( ";

        for (int i = 0; i < keys.length; i++)
            script += keys[i][0] + " " + keys[i][1] + ((i+1) < keys.length? ", ": "");

        script += " );";

        Log.i(TAG, "getScriptTable:" + script);
        return script;
    }

}

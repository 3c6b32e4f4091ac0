/*
 * Defines the three tables of the app's SQLite database (customers, transactions and profile),
 * creates them, and rebuilds them whenever the stored version differs. Each table is kept as an
 * array of column name and column type pairs. getScriptTable turns each array into a CREATE TABLE
 * statement. buildSchema runs these statements in a fixed order, adds any index that is non-null,
 * seeds one profile row and records the version. onUpgrade runs removalSchema and then
 * buildSchema, so every stored row is lost on a version change. Both schema methods catch
 * SQLException, log it and return false instead of throwing.
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelperOld extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dbForConAppV2.db";
    /**
     * Changing this value makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and recreates all three tables.
     */
    private static final int    DATABASE_VERSION = 3;

    private String TAG = "MySQLiteHelperOld";

    public MySQLiteHelperOld(Context context) {
        // Passing null for the cursor factory makes queries use the default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The boolean result is discarded, so a failed statement is only logged and onCreate still
        // returns normally.
        buildSchema(database);
    }


    // Any version change drops the tables and recreates the schema
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The drop has to come first because buildSchema uses CREATE TABLE IF NOT EXISTS; if the
        // old tables remained, their old column sets would be kept unchanged.
        removalSchema(db);
        buildSchema(db);
    }

    /**
     * A null index makes buildSchema skip the index step for that table.
     */
    private static final String CUSTOMER_INDEX = null;

    private static final String PROFILE_INDEX = null;

    /**
     * The composite index leads with transaction_date, so it serves lookups by date, or by date
     * and customer, but not by customer alone.
     */
    private static String TRANSACTION_INDEX =
            "CREATE INDEX IF NOT EXISTS transactions_idx on transactions ( " +
            "transaction_date, customer_id ); ";

    public static final String CUSTOMER_TABLE_NAME     = "customers";
    /**
     * Android's cursor adapters require a column named "_id", which is why every table's key uses
     * this name.
     */
    public static final String CUST_ID                 = "_id";
    public static final String CUST_NAME               = "name";
    public static final String CUST_ADDRESS            = "address";
    public static final String CUST_MOBILE             = "mobile";
    public static final String CUST_MAIL               = "mail";
    public static final String CUST_METHOD             = "payment_method";
    public static final String CUST_DAY                = "payment_day";
    public static final String CUST_BALANCE            = "credit_balance";
    public static final String CUST_HITS               = "quantity_hits";
    public static final String CUST_STATUS             = "status";
    public static final String CUST_PAYMENT            = "scheduled_payment";
    public static final String CUST_SCHEDULE           = "scheduled_date";
    public static final String CUST_RESCHEDULE         = "rescheduled_date";
    public static final String CUST_LAST               = "last_transaction";
    public static final String CUST_LATITUDE           = "map_latitude";
    public static final String CUST_LONGITUDE          = "map_longitude";

    /**
     * Each row is {column name, SQL type and constraints}, and the row order becomes the column
     * order in the generated CREATE TABLE.
     */
    public static final String[][] CUSTOMER_KEYS = {
                                   {CUST_ID,       "INTEGER PRIMARY KEY AUTOINCREMENT"},
                                   {CUST_NAME,     "TEXT NOT NULL"},
                                   {CUST_ADDRESS,  "TEXT"},
                                   {CUST_LATITUDE, "TEXT"},
                                   {CUST_LONGITUDE,"TEXT"},
                                   {CUST_MOBILE,   "TEXT"},
                                   {CUST_MAIL,     "TEXT"},
                                   {CUST_METHOD,   "CHAR NOT NULL"},
                                   {CUST_DAY,      "INTEGER NOT NULL DEFAULT 0"},
                                   {CUST_BALANCE,  "REAL DEFAULT 0"},
                                   {CUST_HITS,     "INTEGER"},
                                   {CUST_STATUS,   "CHAR"},
                                   {CUST_PAYMENT,  "REAL DEFAULT 0"},
                                   {CUST_SCHEDULE, "TEXT"},
                                   {CUST_RESCHEDULE,"TEXT"},
                                   {CUST_LAST,     "TEXT"}
                                  };


    public static final String TRANSACTION_TABLE_NAME  = "transactions";

    public static final String TRAN_ID                 = "_id";
    public static final String TRAN_CUSTOMER_ID        = "customer_id";
    public static final String TRAN_DATE               = "transaction_date";
    public static final String TRAN_CREATION           = "creation_date";
    public static final String TRAN_CONCEPT            = "concept";        // general description of the transaction
    public static final String TRAN_BALANCE            = "end_balance";
    public static final String TRAN_AMOUNT             = "amount";
    public static final String TRAN_HIT                = "hit_flag";
    public static final String TRAN_TYPE               = "transaction_type";
    public static final String TRAN_RESCHEDULE         = "reschedule_payment";

    /**
     * If an insert omits them, SQLite fills creation_date with the current timestamp and hit_flag
     * with 'N'.
     */
    public static final String[][] TRANSACTION_KEYS = {
                                   {TRAN_ID,         "INTEGER PRIMARY KEY AUTOINCREMENT"},
                                   {TRAN_CUSTOMER_ID,"INTEGER NOT NULL"},
                                   {TRAN_DATE,       "TEXT NOT NULL"},
                                   {TRAN_CREATION,   "TEXT DEFAULT CURRENT_TIMESTAMP"},
                                   {TRAN_CONCEPT,    "TEXT"},
                                   {TRAN_BALANCE,    "REAL DEFAULT 0"},
                                   {TRAN_AMOUNT,     "REAL DEFAULT 0"},
                                   {TRAN_HIT,        "CHAR DEFAULT 'N'"},
                                   {TRAN_TYPE,       "CHAR NOT NULL"},
                                   {TRAN_RESCHEDULE, "TEXT"}
                                  };

    public static final String PROFILE_TABLE_NAME      = "profile";

    public static final String PROF_ID                 = "_id";
    public static final String PROF_MAIL               = "mail";
    public static final String PROF_REPORT             = "default_report";

    public static final String[][] PROFILE_KEYS = {
                                   {PROF_ID,     "INTEGER PRIMARY KEY AUTOINCREMENT"},
                                   {PROF_MAIL,   "TEXT"},
                                   {PROF_REPORT, "TEXT" }
                                  };

    /**
     * If any statement fails, the later statements are skipped and false is returned, but any
     * table already created stays in place.
     */
    public boolean buildSchema(SQLiteDatabase database) {
        try {
            Log.i(TAG, "Creating an OLD Database version " + DATABASE_VERSION);
            // The script is built separately for the log and for execSQL, and getScriptTable also
            // logs it itself.
            Log.i(TAG, CUSTOMER_TABLE_NAME + ":" + getScriptTable(CUSTOMER_TABLE_NAME, CUSTOMER_KEYS));
            database.execSQL(getScriptTable(CUSTOMER_TABLE_NAME, CUSTOMER_KEYS));
            if ( CUSTOMER_INDEX != null )
                database.execSQL(CUSTOMER_INDEX);

            Log.i(TAG, TRANSACTION_TABLE_NAME + ":" + getScriptTable(TRANSACTION_TABLE_NAME, TRANSACTION_KEYS));
            database.execSQL(getScriptTable(TRANSACTION_TABLE_NAME, TRANSACTION_KEYS));
            if ( TRANSACTION_INDEX != null )
                database.execSQL(TRANSACTION_INDEX);

            Log.i(TAG, PROFILE_TABLE_NAME + ":" + getScriptTable(PROFILE_TABLE_NAME, PROFILE_KEYS));
            database.execSQL(getScriptTable(PROFILE_TABLE_NAME, PROFILE_KEYS));
            if ( PROFILE_INDEX != null )
                database.execSQL(PROFILE_INDEX);

            // The insert is unconditional, so calling buildSchema on a database that already has a
            // profile row adds a second row.
            String insert = "INSERT INTO profile (default_report) values ('PendingCurrentWeek');";
            Log.i(TAG, insert);
            database.execSQL(insert);

            database.setVersion(DATABASE_VERSION);

        }
        catch(SQLException e) {
            Log.i(TAG, "ERROR : " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Because of IF EXISTS, a table that is already missing is not an error, and dropping the
     * transactions table also removes its index.
     */
    public boolean removalSchema(SQLiteDatabase db) {
        // Drop OLD table (if it already exists)
        try {
            Log.i(TAG, "removalSchema()");
            db.execSQL("DROP TABLE IF EXISTS " + CUSTOMER_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TRANSACTION_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PROFILE_TABLE_NAME);
        }
        catch(SQLException e) {
            Log.i(TAG, "removalSchema()-Exception : " + e.getMessage());
            return false;
        }
        Log.i(TAG, "removalSchema()-Customer, Transaction and Profile tables were dropped");
        return true;
    }

    /**
     * For example, PROFILE_KEYS produces "CREATE TABLE IF NOT EXISTS profile ( _id INTEGER PRIMARY
     * KEY AUTOINCREMENT, mail TEXT, default_report TEXT );". An empty def produces "CREATE TABLE
     * IF NOT EXISTS t (  );", which SQLite rejects.
     */
    public String getScriptTable(String table, String[][] def) {

        String myScript = "CREATE TABLE IF NOT EXISTS " + table + " ( ";
        for(int sfield=0; sfield<def.length; sfield++) {
            // Only the first two entries of each row are read, and a row with fewer than two
            // entries throws ArrayIndexOutOfBoundsException.
            myScript += def[sfield][0] + " " +             //name of field
                        def[sfield][1];                    //type of field
            // The comma separator is added only when another pair follows, so the last column has
            // no trailing comma before the closing parenthesis.
            myScript += ((sfield+1) < def.length)?", ":"";
        }
        myScript += " );";
        Log.i(TAG, "getScriptTable:" + myScript);

        return (myScript);
    }
}

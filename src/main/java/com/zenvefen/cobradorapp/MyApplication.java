/*
 * Holds the app-wide values that the rest of the app shares: activity request and result codes,
 * storage folder names, cloud sync status letters, filter, plan and API keys, subscription values,
 * template placeholders and smart share codes. Besides these it is the Application subclass
 * itself. Its only instance state is MAX_WAIT_LOCK and mLastPause, reached through the Application
 * object, and onCreate sets mLastPause to 0 each time the process starts. Everything else is
 * static, and this class itself does no lookup or checking of these values.
 */
package com.zenvefen.cobradorapp;

import android.app.Application;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class MyApplication extends Application {
    public static final String VERSION_NAME = "3.20";

    // An instance field, not static, and not final, so code must reach it through the Application
    // object and may change it at runtime. 120000 is the only value given to it here.
    public long MAX_WAIT_LOCK = 120000;
    // Static but not final, so unlike the constants around it this is one shared mutable value for
    // the whole process. It starts at -1201.
    public static int EXIT_APP = -1201;

    // onCreate sets this to 0, and nothing in this class writes it afterwards.
    public long mLastPause;

    // Bare folder names with no path separators, so a caller must join them under a base directory
    // itself.
    public static final String APP_FOLDER = "CobradorApp";
    public static final String FOLDER_BACKUPS = "BackupsAutomatic";
    public static final String FOLDER_IMAGES = "Images";
    public static final String FOLDER_DOCUMENTS = "Documents";
    public static final String FOLDER_WORK = "WorkFolder";
    // Sync states are single distinct letters, none of them empty, so each fits a one-character
    // status value and compares with a plain string check.
    public static final String CLOUD_SYNC_UPLOADED = "U";
    public static final String CLOUD_SYNC_UPLOAD_PENDING = "P";
    public static final String CLOUD_SYNC_UPLOAD_IN_PROCESS = "I";

    // The filter keys share no values with each other, so they can sit side by side in one
    // key-value store.
    public static final String FILTER_CRITERIA_PC_PREFIX_KEY = "PC";
    public static final String FILTER_CRITERIA_PARAMETER = "filter_criteria_parameter";
    public static final String FILTER_CRITERIA_PARAMETER_PC_DISCARD = "discard";
    public static final String FILTER_CRITERIA_PARAMETER_PC_DISCARD_DAYS = "discard_days";
    public static final String FILTER_CRITERIA_PARAMETER_PC_START = "start";
    public static final String FILTER_CRITERIA_PARAMETER_PC_END = "end";
    public static final String FILTER_CRITERIA_PARAMETER_PC_STATUS = "status";

    public static final int FILTER_MIN_CUSTOMERS = 10;

    public static final int NOTIFICATION_APP = 10;
    public static final String APPLICATION_IDX = "com.zenvefen.cobradorapp";

    // Activity request codes
    public static final int SEARCH_CODE = 10;
    // Request codes step by 10, and the file access codes 112, 113 and 114 fill the gap between
    // 110 and 120.
    public static final int CUSTOMER_DETAIL_CODE = 20;
    public static final int CUSTOMER_LIST_CODE = 30;
    public static final int BALANCE_CODE = 40;
    public static final int APPLY_CODE = 50;
    public static final int ADD_DEBIT_CODE = 60;
    public static final int RESCHEDULE_CODE = 70;
    public static final int REPORTS_CODE = 80;
    public static final int REPORT_SCORECARD_CODE = 90;
    public static final int SETTING_CODE = 100;
    public static final int FILTER_CRITERIA_PC_CODE = 100;
    public static final int FILE_CHOOSER_CODE = 110;
    public static final int READ_REQUEST_CODE = 112;
    public static final int GET_REQUEST_CODE = 113;
    public static final int WRITE_REQUEST_CODE = 114;
    public static final int NOTES_CODE = 120;
    public static final int NOTE_DETAIL_CODE = 130;

    // Activity result codes
    public static final int CUSTOMER_DELETED = 200;
    // Result codes are compared against the result returned by a finished activity, so each one a
    // caller checks must differ from the codes that caller also expects.
    public static final int NOTE_DELETED = 210;
    public static final int LAST_UPDATED_CUSTOMER_NOT_FOUND = 100;
    // Millisecond spans computed in int arithmetic: 14 × 86400 × 1000 = 1,209,600,000, which still
    // fits under the int maximum of 2,147,483,647. A span over about 24.8 days written the same
    // way would overflow before any widening to long.
    public static final int CAPP_OFFER_INITIAL = 14 * 86400 * 1000;
    // 7 × 86400 × 1000 = 604,800,000 ms, one week.
    public static final int CAPP_OFFER_INTERVALS = 7 * 86400 * 1000;
    public static final int CAPP_OFFER_CUSTOMERS_COUNT = 90;

    public static final boolean CAPP_OFFER_ACTIVE = true;

    public static final int CREATE_ACCOUNT = 200;
    // The base has no trailing slash and each API path starts with one, so joining base and path
    // gives exactly one separator.
    public static final String API_BACKEND_URL = "https://us-central1-cobradorapp.cloudfunctions.net";
    public static final String API_PATH_PREVIEW = "/api/v1/prices/preview";
    public static final String API_PATH_INIT_COMPANY = "/api/v1/sync/initCompany";

    // API keys are snake_case, while the PLAN_ keys below are CamelCase. The two sets share no
    // values, for example plan_name against PlanName.
    public static final String API_KEY_PLAN_NAME = "plan_name";
    public static final String API_KEY_PLAN_AGENTS = "agents";
    public static final String API_KEY_PLAN_MONTHS = "months";
    public static final String API_KEY_PLAN_TIMEZONE = "plan_timezone";
    public static final String API_KEY_CUSTOMERS = "customers";

    public static final String API_KEY_COMPANY_NAME = "company_name";
    public static final String API_KEY_COMPANY_ID = "company_id";
    public static final String API_KEY_USER_ID = "user_id";
    public static final String API_KEY_QUOTE_ID = "quote_id";

    // Plan keys
    public static final String PLAN_NAME = "PlanName";
    public static final String PLAN_CUSTOMERS = "PlanCustomers";
    public static final String PLAN_AGENTS = "PlanAgents";
    public static final String PLAN_MONTHS = "PlanMonths";
    public static final String PLAN_PRICE = "PlanPrice";
    public static final String PLAN_COMPANY_NAME = "CompanyName";
    public static final String PLAN_MONTHLY_PRICE = "PlanMonthlyPrice";

    public static final int CUSTOMER_SCHEDULE_OFFSET_DAYS = 3;

    // Analytics events
    public static final String ANALYTICS_EVENT_USER_INFO = "UserInfo";
    public static final String ANALYTICS_EVENT_USER_DEV = "UserDev";

    // Subscription values
    public static final String SUB_PLAN_DEFAULT = "P1M";

    public static final String SUB_SKU_PREFIX = "sub.v1";

    // Plan sizes and agent counts are held as text, and the agent set includes NA, so these values
    // must be compared as strings rather than parsed as numbers.
    public static final String SUB_PLAN_300 = "300";
    public static final String SUB_PLAN_600 = "600";
    public static final String SUB_PLAN_1000 = "1000";

    public static final String SUB_AGENTS_3 = "3";
    public static final String SUB_AGENTS_6 = "6";
    public static final String SUB_AGENTS_10 = "10";
    public static final String SUB_AGENTS_NA = "NA";

    public static final int REMINDER_DAYS = 7;
    public static final int REMINDER_CUSTOMERS_COUNT = 15;
    public static final int REMINDER_CUSTOMERS_COUNT_HIGH = 50;

    public static final int RECOMMEND_LATER_DAYS_SHORT = 37;
    // Derived from the short value, so it follows any change to it: 37 × 5 = 185 days.
    public static final int RECOMMEND_LATER_DAYS_LONG = RECOMMEND_LATER_DAYS_SHORT * 5;

    // Milliseconds in one day.
    public static final int DAY_MILLIS = 86400000;

    // Template tags
    public static final String TEMPLATE_TAG_BIZ_NAME = "#BIZ-NAME#";
    // Every tag starts and ends with '#' and has no '#' inside. So no tag occurs inside another,
    // and #NAME# cannot match within #BIZ-NAME#, nor #TODAY# within #TODAY-TIME#. Substituting
    // them one at a time in any order never cuts into another tag.
    public static final String TEMPLATE_TAG_BIZ_SLOGAN = "#BIZ-SLOGAN#";
    public static final String TEMPLATE_TAG_BIZ_ADDRESS = "#BIZ-ADDRESS#";
    public static final String TEMPLATE_TAG_BIZ_LOGO = "#BIZ-LOGO#";
    public static final String TEMPLATE_TAG_CUST_CURRENCY = "#CUST-CURRENCY#";
    public static final String TEMPLATE_TAG_CUST_ADDRESS = "#CUST-ADDRESS#";
    public static final String TEMPLATE_TAG_CUST_EMAIL = "#CUST-EMAIL#";
    public static final String TEMPLATE_TAG_CUST_REFERENCE = "#CUST-REFERENCE#";
    public static final String TEMPLATE_TAG_CUST_WARNINGS = "#CUST-WARNINGS#";
    public static final String TEMPLATE_TAG_CUST_STATUS = "#CUST-STATUS#";
    public static final String TEMPLATE_TAG_CUST_MOBILE = "#CUST-MOBILE#";
    public static final String TEMPLATE_TAG_CUST_PHOTO = "#CUST-PHOTO#";
    public static final String TEMPLATE_TAG_CUST_GROUP = "#CUST-GROUP#";
    public static final String TEMPLATE_TAG_NAME = "#NAME#";
    public static final String TEMPLATE_TAG_AMOUNT = "#AMOUNT#";
    public static final String TEMPLATE_TAG_BALANCE = "#BALANCE#";
    public static final String TEMPLATE_TAG_LAST_PAY = "#LAST-PAY#";
    public static final String TEMPLATE_TAG_PAY_METHOD = "#PAY-METHOD#";
    public static final String TEMPLATE_TAG_INTERVALS = "#INTERVALS#";
    public static final String TEMPLATE_TAG_DATE = "#DATE#";
    public static final String TEMPLATE_TAG_LAST_DAY = "#LAST-DAY#";
    public static final String TEMPLATE_TAG_TODAY = "#TODAY#";
    public static final String TEMPLATE_TAG_TODAY_TIME = "#TODAY-TIME#";
    public static final String TEMPLATE_TAG_ROW_LEFT = "#LEFT#";
    public static final String TEMPLATE_TAG_ROW_CENTER = "#CENTER#";
    public static final String TEMPLATE_TAG_ROW_RIGHT = "#RIGHT#";
    public static final String TEMPLATE_TAG_TR_LAST = "#TR-LAST#";
    public static final String TEMPLATE_TAG_TR_CURRENT = "#TR-CURRENT#";
    public static final String TEMPLATE_TAG_TR_PREVIOUS = "#TR-PREVIOUS#";
    public static final String TEMPLATE_TAG_TR_HISTORY = "#TR-HISTORY#";
    public static final String TEMPLATE_TAG_TR_6_MONTHS = "#TR-6-MONTHS#";
    public static final String TEMPLATE_TAG_TR_12_MONTHS = "#TR-12-MONTHS#";
    public static final String TEMPLATE_TAG_TR_TICKET_BALANCE = "#TR-TICKET-BALANCE#";
    public static final String TEMPLATE_TAG_TR_TICKET = "#TR-TICKET#";

    // File names
    public static final String FILE_NAME_CSV = "cobradorapp.csv";
    // Three distinct names, so an export that writes more than one of these files into the same
    // folder does not overwrite one with another.
    public static final String FILE_NAME_CUST_CSV = "customers.csv";
    public static final String FILE_NAME_TRAN_CSV = "transactions.csv";

    // Smart share options modes
    public static final int SMARTSHARE_MODE_SHARE = 0;
    // Modes count from 0, while the message types below count from 1.
    public static final int SMARTSHARE_MODE_PRINT = 1;
    public static final int SMARTSHARE_MODE_ALL = 2;

    // Smart share message types
    public static final int SMARTSHARE_MESSAGE_NONE = 1;
    public static final int SMARTSHARE_MESSAGE_BALANCE = 2;
    public static final int SMARTSHARE_MESSAGE_SUMMARY = 3;
    public static final int SMARTSHARE_MESSAGE_CUSTOM1 = 4;
    public static final int SMARTSHARE_MESSAGE_CUSTOM2 = 5;
    public static final int SMARTSHARE_MESSAGE_CUSTOM3 = 6;
    public static final int SMARTSHARE_MESSAGE_CUSTOM4 = 7;

    // Smart share options nav codes
    public static final int SMARTSHARE_OPTION_WHATSAPP = 10;
    // Option codes step by 10 from 10 to 90, so each share target has its own code.
    public static final int SMARTSHARE_OPTION_SMS = 20;
    public static final int SMARTSHARE_OPTION_SHARE_TEXT = 30;
    public static final int SMARTSHARE_OPTION_SHARE_PDF = 40;
    public static final int SMARTSHARE_OPTION_GMAIL = 50;
    public static final int SMARTSHARE_OPTION_PRINT = 60;
    public static final int SMARTSHARE_OPTION_OPEN_PDF = 70;
    public static final int SMARTSHARE_OPTION_COPY = 80;
    public static final int SMARTSHARE_OPTION_PREVIEW = 90;

    // Smart share template editor activity request codes
    public static final int SMARTSHARE_TEMPLATE_EDIT = 0;
    public static final int SMARTSHARE_TEMPLATE_NEW = 1;

    // Smart share template editor activity result codes
    public static final int SMARTSHARE_TEMPLATE = 210;
    // The edited, created and deleted results (10, 20, 33) are distinct, so a caller can tell
    // which change the editor made.
    public static final int SMARTSHARE_RESULT_EDITED = 10;
    public static final int SMARTSHARE_RESULT_CREATED = 20;
    public static final int SMARTSHARE_RESULT_DELETED = 33;

    @Override
    public void onCreate(){
        // The framework requires super.onCreate() to run before the app's own setup.
        super.onCreate();
        // Sets the last pause back to 0 whenever the process starts.
        mLastPause = 0;
    }
}

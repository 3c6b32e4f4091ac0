/*
 * Holds string keys, WorkManager names and tags, Firestore collection names, limits and time spans
 * shared by the background scheduling code and its workers. A work name has to match between the
 * enqueue and cancel calls, and a tag between a request and the LiveData that observes it, so
 * changing a value here changes both sides together. Time spans are milliseconds stored as int;
 * the largest, ten days, is 864,000,000, below the int limit of 2,147,483,647 (about 24.8 days),
 * so any span over that would overflow.
 */
package com.zenvefen.cobradorapp.background;

/**
 * Final with a private constructor, so it is only a holder of static values and is never
 * instantiated.
 */
public final class Constants {
    public static final String CUSTOM_TYPE_COMPANY = "capp-companyid";
    public static final String CUSTOM_TYPE_DEVICE = "capp-deviceid";
    public static final String CUSTOM_TYPE_ACTION = "capp-action";
    public static final String CUSTOM_TYPE_USER = "capp-userid";
    public static final String CUSTOM_TYPE_REFERENCE = "capp-reference";

    //region For BackupsFragment
    public static final String KEY_BACKUP_INFO = "KEY_BACKUP_INFO";
    public static final String KEY_BACKGROUND_INFO = "KEY_BACKGROUND_INFO";
    //endregion

    //region For Images Upload
    public static final int IMAGES_UPLOAD_MAX_FILES = 20;
    public static final int TEMPLATES_UPLOAD_MAX_DOCUMENTS = 300;
    //endregion

    //region For Local Storage
    public static final String KEY_STORAGE_DATA = "data";
    public static final String KEY_STORAGE_IMAGE = "image";
    public static final String KEY_STORAGE_DEVICES = "devices";
    public static final String KEY_STORAGE_FOLDER = "files_backups";
    //endregion

    //region For backups, uploads and download
    public static final String KEY_BACKUP_FILE_NAME = "capp_upload_v{version}.csv";
    public static final String KEY_BACKUP_LOG = "KEY_BACKUP_LOG";
    public static final String KEY_BACKUP_FILE_URI = "KEY_BACKUP_FILE_URI";
    public static final String KEY_BACKUP_FILE_ERROR = "KEY_BACKUP_FILE_ERROR";
    public static final String KEY_BACKUP_FILE_REFERENCE = "KEY_BACKUP_FILE_REFERENCE";
    public static final String KEY_BACKUP_FILE_UPLOAD = "KEY_BACKUP_FILE_UPLOAD";
    public static final String KEY_BACKGROUND_LOG = "KEY_BACKGROUND_LOG";
    public static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";
    /**
     * BackgroundModel.downloadWork puts the stored file and the device id into the first download
     * request under these two keys, so the worker has to read back the same keys.
     */
    public static final String KEY_INPUT_DOWNLOAD_FILE = "KEY_INPUT_DOWNLOAD_FILE";
    public static final String KEY_INPUT_DOWNLOAD_DEVICE = "KEY_INPUT_DOWNLOAD_DEVICE";

    public static final String KEY_DOWNLOAD_FILE_NAME = "capp_download_v{version}.csv";

    //endregion

    //region For FireStore
    public static final String COLLECTION_COMPANY = "uCompanies";
    public static final String COLLECTION_DEVICE = "devices";

    //region Collection to find backup files
    public static final String COLLECTION_BACKUP = "uBackups";
    public static final String UPLOAD_ACTION_BACKUP_DATA = "action-backup_csv";
    public static final String UPLOAD_ACTION_BACKUP_IMAGE = "action-backup_image";
    //endregion

    //region Collections to manage orders, customers, etc...
    public static final String COLLECTION_ORDER = "uOrders";
    public static final String COLLECTION_CUSTOMER = "customers";
    public static final String COLLECTION_HISTORY = "history";
    public static final String COLLECTION_NOTE = "notes";
    public static final String COLLECTION_TEMPLATE = "templates";
    public static final String COLLECTION_TRANSACTION = "transactions";
    /**
     * At most 400 documents go into one batch.
     */
    public static final int COLLECTION_BATCH_SIZE = 400;
    //endregion

    //region Collections to identify the Download data
    public static final String DOWNLOAD_OPTION_HISTORY = "OPTION-HISTORY";
    //endregion
    //endregion

    //region For upload and download configuration
    //2 days (= 1000 * 60 * 60 * 24 * 2)
    public static final int BACKUP_EXTRA_TIME_ALLOWED = 172800000;
    /**
     * 86,400,000 ms is one day; BACKUP_TIME_DISABLE_SCHEDULE is ten of these, 864,000,000 ms.
     */
    public static final int BACKUP_TIME_COMPARE_FILE = 86400000;
    /**
     * Two days in milliseconds, the same value as BACKUP_EXTRA_TIME_ALLOWED.
     */
    public static final int BACKUP_TIME_WARNING_POPUP_START = 172800000;
    public static final int BACKUP_TIME_DISABLE_SCHEDULE = 10 * BACKUP_TIME_COMPARE_FILE;
    public static final String BACKUP_WARNING_POPUP_TURNOFF = "TURNOFF";
    /**
     * The value grows as the named frequency drops: high is 1, medium 2, low 4.
     */
    public static final int BACKUP_FREQUENCY_HIGH = 1;
    public static final int BACKUP_FREQUENCY_MEDIUM = 2;
    public static final int BACKUP_FREQUENCY_LOW = 4;
    public static final int BACKUP_REPEAT_INTERVALS_HOURS_SHORT = 1;
    /**
     * BackgroundModel uses this as the notification repeat interval in hours; even the short value
     * of 1 hour is above WorkManager's 15 minute minimum period.
     */
    public static final int BACKUP_REPEAT_INTERVALS_HOURS = 4;
    /**
     * Initial delay in minutes for both periodic requests in BackgroundModel.
     */
    public static final int BACKUP_UPLOAD_DELAY_MINUTES = 10;
    public static final int IMAGES_DOWNLOAD_MAX_ATTEMPTS = 5;
    public static final int IMAGES_DOWNLOAD_GAP_EXECUTION = 3600000; //1 hour
    //endregion

    //region for Task Status Message
    public static final String STATUS_STARTED = "Started";
    public static final String STATUS_ONPROGRESS = "On Progress";
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_ONPAUSED = "On Paused";
    public static final String STATUS_ONSUCCESS = "On Success";
    public static final String STATUS_ONFAILURE = "On Failure";
    /**
     * BackgroundModel passes this log key to AppPrefs.setLogs each time it schedules uploads.
     */
    public static final String UPLOAD_LOGS = "Upload-Logs";
    public static final String DOWNLOAD_LOGS = "Download-Logs";
    //endregion

    //region for Upload and Download
    //region for Upload Collection & Work Names
    public static final String UPLOAD_WORK_NAME = "upload_work";
    /**
     * Names identify unique work for REPLACE and cancel calls, while tags select work for
     * LiveData; the scheduled and manual coordinators have separate names, so cancelling one
     * leaves the other running.
     */
    public static final String UPLOAD_WORK_NAME_COORDINATOR = "upload_work_coordinator";
    public static final String UPLOAD_WORK_NAME_COORDINATOR_SCHEDULE = "upload_work_coordinator_schedule";
    public static final String UPLOAD_WORK_TAG_COORDINATOR = "upload_tag_coordinator";
    public static final String UPLOAD_WORK_TAG_COORDINATOR_SCHEDULE = "upload_tag_coordinator_schedule";
    //endregion

    //region for Download WorkNames
    public static final String DOWNLOAD_WORK_NAME_COORDINATOR = "download_work_coordinator";
    /**
     * Each step of the download chain has its own tag, and only this data tag is observed by
     * BackgroundModel.
     */
    public static final String DOWNLOAD_WORK_TAG_DATA = "download_tag_data";
    public static final String DOWNLOAD_WORK_TAG_DATABASE = "download_tag_database";
    public static final String DOWNLOAD_WORK_TAG_IMAGES = "download_tag_images";
    //endregion

    public static final String INPUT_FORCE_UPLOAD = "FORCE_UPLOAD";
    //endregion

    //region for Notification Task
    public static final String NOTIFICATIONS_WORK_NAME = "notification_work";
    /**
     * The one-time and periodic notification work have separate names and tags, so cancelling the
     * schedule leaves a one-time run alone.
     */
    public static final String NOTIFICATIONS_WORK_NAME_SCHEDULE = "notification_work_schedule";
    public static final String NOTIFICATIONS_WORK_TAG = "notification_tag";
    public static final String NOTIFICATIONS_WORK_TAG_SCHEDULE = "notification_tag_schedule";
    //endregion

    //region For logs and warnings
    public static final String TAG_OUTPUT = "OUTPUT";
    /**
     * The warning codes are distinct ints but are not listed in numeric order (15 follows 30), and
     * WARNING_SCHEDULED is the only negative one, so list position says nothing about a code's
     * value.
     */
    public static final int WARNING_NOAPPLY = 0;
    public static final int WARNING_OLD_BACKUP = 10;
    public static final int WARNING_USER_NULL = 20;
    public static final int WARNING_USER_INVALID = 30;
    public static final int WARNING_DEVICE_INVALID = 15;
    public static final int WARNING_STOPPED = 40;
    public static final int WARNING_EXPIRED = 100;
    public static final int WARNING_SCHEDULED = -1;
    public static final int WARNING_OTHERS = 90;
    //endregion

    //region For Notifications
    public static final CharSequence NOTIFICATION_TITLE = "WorkRequest Starting";
    public static final int NOTIFICATION_ID = 1;
    public static final CharSequence VERBOSE_NOTIFICATION_CHANNEL_NAME = "Verbose WorkManager Notifications";
    public static String VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION = "Shows notifications whenever work starts";
    /**
     * 3000 ms is three seconds.
     */
    public static final long DELAY_TIME_MILLIS = 3000;
    public static final String CHANNEL_ID = "VERBOSE_NOTIFICATION";
    //endregion

    //region For Image Processing
    public static final String OUTPUT_PATH = "blur_filter_outputs";
    //endregion

    private Constants() {
    }
}

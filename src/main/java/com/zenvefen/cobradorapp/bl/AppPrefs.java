/*
 * Persists the app's settings and running state as key/value pairs in one private
 * SharedPreferences file. Each getter reads a fixed key and falls back to a hard-coded default
 * when the key is absent. Each setter writes through a single editor created in the constructor
 * and commits at once, so the value is stored before the setter returns. Besides plain flags,
 * strings, ints and longs, the class offers accessors that take caller-chosen keys, a per-process
 * log that keeps the newest entry first, and storage of Template objects spread over several keys
 * per id.
 */
package com.zenvefen.cobradorapp.bl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvefen.cobradorapp.background.Constants;

import java.text.DateFormat;
import java.util.Date;

/**
 * Holds no values of its own beyond the key names and the preferences handles. Several instances
 * built from the same context read and write the same entries.
 */
public class AppPrefs {

    /**
     * Name of the preferences file passed to getSharedPreferences. Changing it points at a
     * different, empty file, and every getter would then return its default until values are
     * written again.
     */
    private static final String USER_PREFS = "USER_PREFS";
    private SharedPreferences appSharedPrefs = null;
    /**
     * One editor shared by every setter. Each setter commits right after its put, so no pending
     * edit is carried from one call into the next.
     */
    private SharedPreferences.Editor prefsEditor = null;

    /**
     * Prefix only: the full key is this plus the dir argument. For example, dir "images" gives the
     * key "app_dir_files_images".
     */
    private String appDirPathKey = "app_dir_files_";
    private String userNameKey = "user_name_prefs";
    private String userIdKey = "user_id_prefs";
    private String isFirstTimeKey = "first_time";
    private String isDBReadyKey = "db_ready";
    private String pinEnableKey = "pin_enable";
    private String pinPasswordKey = "pin_password";
    private String pinQuestionKey = "pin_question";
    private String pinAnswerKey = "pin_answer";

    private String customerGroup = "customer_group";
    private String searchFilterKey = "search_filter_key";
    private String searchOrderKey = "search_order_key";
    private String initialAppDate = "initial_app_date";
    private String lastNotification = "last_notification";
    private String lastBackup = "last_backup";
    private String lastBackupReminder = "last_backup_reminder";
    private String enableBackupReminder = "enable_backup_reminder";
    private String customersCount ="customers_count";
    private String offerNextDate = "offer_next_date";
    private String defaultCurrency = "default_currency";
    private String bizName = "biz_name";
    private String bizLogo = "biz_logo";
    private String appVersion = "app_version";
    private String enableFilterKey = "enable_filter";
    private String lastUpdatedCustomerIdKey = "last_updated_customer_id";
    private String lastUpdatedCustomerNameKey = "last_updated_customer_name";
    /**
     * Prefix for per-process logs. getLogs and setLogs add "-" and the process name, so process
     * "sync" uses the key "logs-sync".
     */
    private String Logs = "logs";
    private String enableInputTrans = "enable_input_trans";
    private String enableWhatsAppBusiness = "enable_whatsapp_business";
    private String enableSearchByReference = "enable_search_by_reference";
    private String enableHideInactive = "enable_hide_inactive";
    private String enableHideBlacklist = "enable_hide_Blacklist";
    private String enableNotifications = "enable_notifications_new";
    private String notificationsLastExecution = "notifications_last_execution";

    private String smartshareLastOptionShare = "smart_share_last_message";
    private String smartshareLastOptionPrint = "smart_share_last_message_print";
    private String smartshareOnlyClipboard = "smart_share_only_clipboard";
    private String smartshareTaskVersion2 = "smart_share_task_version2";
    private String smartshareTaskVersion3 = "smart_share_task_version3";
    private String smartshareCustom1Title = "smart_share_custom1_title";
    private String smartshareCustom1Template = "smart_share_custom1_template";
    private String smartshareCustom2Title = "smart_share_custom2_title";
    private String smartshareCustom2Template = "smart_share_custom2_template";
    /**
     * Stores the highest template id handed out by setSmartshareNextId. It is held as an int, even
     * though the accessors expose it as a double.
     */
    private String smartshareLastId = "todo_smartshare_last_id";
    private String smartshareTemplatePrefix = "todo_smartshare_template";

    private String recommendAppNext = "recommend_app_next";
    private String recommendAppSharedCounter = "recommend_app_shared_counter";
    private String alarmIntent = "alarm_Intent";
    private String sessionEntityId = "session_entity_id";
    private String sessionPlan = "session_plan";
    private String sessionUID = "session_uid";
    private String sessionLastLogin = "session_last_login";
    private String cloudPlanCompanyName = "cloud_plan_company_name";
    private String cloudCompanyName = "cloud_company_name";
    private String cloudCompanyId = "cloud_company_id";

    private String downloadImagesAttempts = "download_images_attempts";
    private String downloadTemplatesEnabled = "download_templates_enabled";
    private String downloadImagesLastExecution = "download_images_last_execution";

    private String backupAutomaticEnable = "backup_automatic_enable";
    private String backupAutomaticFrequency = "backup_automatic_frequency";
    private String backupHasSubscription = "backup_has_subscription";
    private String backupCloudSubscription = "backup_cloud_subscription";
    private String backupCloudSubscriptionPlan = "backup_cloud_subscription_plan";
    private String backupExpiryTimeMillis = "backup_expiry_time_millis";
    private String backupCloudCompany = "backup_cloud_company";
    private String backupCloudStatus = "backup_cloud_status";
    private String backupCloudOrder = "backup_cloud_order";
    private String backupCloudUser = "backup_cloud_user";
    private String backupCloudDevice = "backup_cloud_device";
    private String backupCloudDeviceName = "backup_cloud_device_name";
    private String backupCloudDeviceDate = "backup_cloud_device_date";
    private String backupCloudEmail = "backup_cloud_email";
    private String backupCurrentStatus = "backup_current_status";
    private String backupCurrentProcess = "backup_current_process";
    /**
     * get/setBackupLastExecution read and write the key held here, "backup_current_execution". The
     * key named by backupLastExecution belongs to get/setBackupLastUpload instead.
     */
    private String backupCurrentExecution = "backup_current_execution";
    private String backupLastExecution = "backup_last_execution";
    private String backupCompleteUpload = "backup_complete_execution";
    private String backupWarningType = "backup_warning_type";
    private String backupWarningMsg = "backup_warning_message";
    private String backupWarningPopup = "backup_warning_popup";

    private String TAG = "AppPrefs";

    /**
     * Opens the file in MODE_PRIVATE and creates the shared editor. Every setter depends on
     * prefsEditor being non-null, so the constructor must finish before any setter runs.
     */
    public AppPrefs(Context applicationContext) {
        this.appSharedPrefs = applicationContext.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }

    /**
     * Looks up the path stored for one directory name. It returns "" when nothing has been stored
     * for dir, so callers have to treat an empty string as "no path saved".
     */
    public String getAppDirPath(String dir) {
        return appSharedPrefs.getString(appDirPathKey + dir, "");
    }

    /**
     * Stores the path under the prefixed key for dir. A second call with the same dir overwrites
     * the first value.
     */
    public void setAppDirPath(String dir, String folderPath) {
        prefsEditor.putString(appDirPathKey + dir, folderPath).commit();
    }

    /**
     * Returns 0 when no user id has been stored yet.
     */
    public int getUserId() {
        return appSharedPrefs.getInt(userIdKey, 0);
    }

    public void setUserId(int userId) {
        prefsEditor.putInt(userIdKey, userId).commit();
    }

    /**
     * Falls back to the literal "unkown" rather than "" when no name is stored, so an emptiness
     * check will not detect a missing name.
     */
    public String getUserName() {
        return appSharedPrefs.getString(userNameKey, "unkown");
    }

    public void setUserName(String userName) {
        prefsEditor.putString(userNameKey, userName).commit();
    }

    /**
     * Defaults to true, so a fresh install reports a first run until setIsFirstTime(false) has
     * been called.
     */
    public boolean getIsFirstTime() {
        return appSharedPrefs.getBoolean(isFirstTimeKey, true);
    }

    public void setIsFirstTime(boolean isFirstTime) {
        prefsEditor.putBoolean(isFirstTimeKey, isFirstTime).commit();
    }

    /**
     * Defaults to false until setIsDBReady(true) is stored.
     */
    public boolean getIsDBReady() {
        return appSharedPrefs.getBoolean(isDBReadyKey, false);
    }

    public void setIsDBReady(boolean isDBReady) {
        prefsEditor.putBoolean(isDBReadyKey, isDBReady).commit();
    }

    /**
     * Defaults to false, meaning no PIN is required until it is switched on.
     */
    public boolean getPinEnable() {
        return appSharedPrefs.getBoolean(pinEnableKey, false);
    }

    public void setPinEnable(boolean pinEnable) {
        prefsEditor.putBoolean(pinEnableKey, pinEnable).commit();
    }

    /**
     * Returns "" when no PIN has been stored.
     */
    public String getPinPassword() {
        return appSharedPrefs.getString(pinPasswordKey, "");
    }

    public void setPinPassword(String pinPassword) {
        prefsEditor.putString(pinPasswordKey, pinPassword).commit();
    }

    public String getPinQuestion() {
        return appSharedPrefs.getString(pinQuestionKey, "");
    }

    public void setPinQuestion(String pinQuestion) {
        prefsEditor.putString(pinQuestionKey, pinQuestion).commit();
    }

    public String getPinAnswer() {
        return appSharedPrefs.getString(pinAnswerKey, "");
    }

    public void setPinAnswer(String pinAnswer) {
        prefsEditor.putString(pinAnswerKey, pinAnswer).commit();
    }

    /**
     * Uses a key chosen by the caller and defaults to true, so a tip counts as enabled until it is
     * explicitly turned off. These keys share the file with every named key here. Reading a key
     * that holds a non-boolean value makes SharedPreferences throw ClassCastException.
     */
    public boolean getIsTipEnable(String key) {
        return appSharedPrefs.getBoolean(key, true);
    }

    public void setTipsEnable(String key, boolean enable) {
        prefsEditor.putBoolean(key, enable).commit();
    }

    /**
     * Same storage as getIsTipEnable, but an absent key reads as false. The same key can therefore
     * give opposite answers depending on which getter reads it before anything is written.
     */
    public boolean getFlagKey(String key) {
        return appSharedPrefs.getBoolean(key, false);
    }

    /**
     * Writes a boolean under any caller key. Reusing a key that holds another type here changes
     * its type, and later typed reads of that key will fail.
     */
    public void setFlagKey(String key, boolean value) {
        prefsEditor.putBoolean(key, value).commit();
    }

    public boolean getEnableInputTrans() {
        return appSharedPrefs.getBoolean(enableInputTrans, false);
    }

    public void setEnableInputTrans(boolean enableInputTrans) {
        prefsEditor.putBoolean(this.enableInputTrans, enableInputTrans).commit();
    }

    public boolean getEnableWhatsAppBusiness() {
        return appSharedPrefs.getBoolean(enableWhatsAppBusiness, false);
    }

    public void setEnableWhatsAppBusiness(boolean enableWhatsAppBusiness) {
        prefsEditor.putBoolean(this.enableWhatsAppBusiness, enableWhatsAppBusiness).commit();
    }

    public boolean getEnableSearchByReference() {
        return appSharedPrefs.getBoolean(enableSearchByReference, false);
    }

    public void setEnableSearchByReference(boolean enableSearchByReference) {
        prefsEditor.putBoolean(this.enableSearchByReference, enableSearchByReference).commit();
    }

    /**
     * Defaults to false, so inactive entries are shown until this is set.
     */
    public boolean getHideInactive() {
        return appSharedPrefs.getBoolean(enableHideInactive, false);
    }

    public void setHideInactive(boolean value) {
        prefsEditor.putBoolean(this.enableHideInactive, value).commit();
    }

    public boolean getHideBlacklist() {
        return appSharedPrefs.getBoolean(enableHideBlacklist, false);
    }

    public void setHideBlacklist(boolean value) {
        prefsEditor.putBoolean(this.enableHideBlacklist, value).commit();
    }

    /**
     * Returns the whole stored log text for one process, or "" if none has been written.
     */
    public String getLogs(String process) {
        return appSharedPrefs.getString(Logs + "-" + process, "");
    }

    /**
     * With replaceFlag set, the stored log becomes just the new timestamped entry. Otherwise the
     * new entry is put in front of the existing text, so the newest entry always comes first.
     */
    public void setLogs(String process, String logs, boolean replaceFlag) {
        // The time is read once, so the entry's timestamp is the moment of the call. It is
        // formatted with the default locale's date-time style.
        Date date = new Date(System.currentTimeMillis());
        if (replaceFlag) {
            prefsEditor.putString(Logs + "-" + process, DateFormat.getDateTimeInstance().format(date) + ": " + logs).commit();
        } else {
            String logsPrev = getLogs(process);    // keep at most the first 100000 characters of the previous logs
            // Example: if the previous log is 150000 characters, only its first 100000 (the newest
            // part) are kept after the new line. The stored value can therefore stay slightly over
            // 100000 characters, because the new entry is added on top of the cap.
            logs = DateFormat.getDateTimeInstance().format(date) + ": " + logs + "\n" + logsPrev.substring(0, Math.min(100000, logsPrev.length()));
            prefsEditor.putString(Logs + "-" + process, logs).commit();
        }
    }

    public boolean getEnableNotifications() {
        return appSharedPrefs.getBoolean(enableNotifications, false);
    }

    public void setEnableNotifications(boolean enableNotifications) {
        prefsEditor.putBoolean(this.enableNotifications, enableNotifications).commit();
    }

    /**
     * Boxes the primitive from getLong, so it never returns null. A value of 0 means no run has
     * been recorded.
     */
    public Long getNotificationsLastExecution() {
        return appSharedPrefs.getLong(notificationsLastExecution, 0);
    }

    public void setNotificationsLastExecution(long notificationsLastExecution) {
        prefsEditor.putLong(this.notificationsLastExecution, notificationsLastExecution).commit();
    }

    public String getCustomerGroup() {
        return appSharedPrefs.getString(customerGroup, "");
    }

    public void setCustomerGroup(String cusGroup) {
        prefsEditor.putString(customerGroup, cusGroup).commit();
    }

    public String getSearchFilterKey() {
        return appSharedPrefs.getString(searchFilterKey, "");
    }

    public void setSearchFilterKey(String searchKey) {
        prefsEditor.putString(searchFilterKey, searchKey).commit();
    }

    public String getSearchOrderKey() {
        return appSharedPrefs.getString(searchOrderKey, "");
    }

    public void setSearchOrderKey(String orderKey) {
        prefsEditor.putString(searchOrderKey, orderKey).commit();
    }

    public String getInitialAppDate() {
        return appSharedPrefs.getString(initialAppDate, "");
    }

    public void setInitialAppDate(String initialAppDate) {
        prefsEditor.putString(this.initialAppDate, initialAppDate).commit();
    }

    /**
     * Returns 0 when no notification time has been stored.
     */
    public Long getLastNotification() {
        return appSharedPrefs.getLong(lastNotification, 0);
    }

    public void setLastNotification(long lastNotification) {
        prefsEditor.putLong(this.lastNotification, lastNotification).commit();
    }

    public String getDefaultCurrency() {
        return appSharedPrefs.getString(defaultCurrency, "");
    }

    public void setDefaultCurrency(String defaultCurrency) {
        prefsEditor.putString(this.defaultCurrency, defaultCurrency).commit();
    }

    public String getBizName() {
        return appSharedPrefs.getString(bizName, "");
    }

    public void setBizName(String bizName) {
        prefsEditor.putString(this.bizName, bizName).commit();
    }

    public String getBizLogo() {
        return appSharedPrefs.getString(bizLogo, "");
    }

    public void setBizLogo(String bizLogo) {
        prefsEditor.putString(this.bizLogo, bizLogo).commit();
    }

    public String getLastBackup() {
        return appSharedPrefs.getString(lastBackup, "");
    }

    public void setLastBackup(String lastBackup) {
        prefsEditor.putString(this.lastBackup, lastBackup).commit();
    }

    public String getLastBackupReminder() {
        return appSharedPrefs.getString(lastBackupReminder, "");
    }

    public void setLastBackupReminder(String lastBackupReminder) {
        prefsEditor.putString(this.lastBackupReminder, lastBackupReminder).commit();
    }

    /**
     * Defaults to true, so backup reminders stay on unless setEnableBackupReminder(false) has been
     * stored.
     */
    public boolean getEnableBackupReminder() {
        return appSharedPrefs.getBoolean(enableBackupReminder, true);
    }

    public void setEnableBackupReminder(boolean enableBackupReminder) {
        prefsEditor.putBoolean(this.enableBackupReminder, enableBackupReminder).commit();
    }

    public int getCustomersCount() {
        return appSharedPrefs.getInt(customersCount, 0);
    }

    public void setCustomersCount(int customersCount) {
        prefsEditor.putInt(this.customersCount, customersCount).commit();
    }

    /**
     * Returns 0 when no next offer date has been stored.
     */
    public Long getOfferNextDate() {
        return appSharedPrefs.getLong(offerNextDate, 0);
    }

    public void setOfferNextDate(long offerNextDate) {
        prefsEditor.putLong(this.offerNextDate, offerNextDate).commit();
    }

    public String getAppVersion() {
        return appSharedPrefs.getString(appVersion, "");
    }

    public void setAppVersion(String appVersion) {
        prefsEditor.putString(this.appVersion, appVersion).commit();
    }

    /**
     * Falls back to 2 when no choice has been saved yet.
     */
    public int getSmartshareLastOptionShare() {
        return appSharedPrefs.getInt(smartshareLastOptionShare, 2);
    }

    public void setSmartshareLastOptionShare(int value) {
        prefsEditor.putInt(smartshareLastOptionShare, value).commit();
    }

    /**
     * Falls back to 6 when no choice has been saved yet.
     */
    public int getSmartshareLastOptionPrint() {
        return appSharedPrefs.getInt(smartshareLastOptionPrint, 6);
    }

    public void setSmartshareLastOptionPrint(int value) {
        prefsEditor.putInt(smartshareLastOptionPrint, value).commit();
    }

    public boolean getSmartshareOnlyClipboard() {
        return appSharedPrefs.getBoolean(smartshareOnlyClipboard, false);
    }

    public void setSmartshareOnlyClipboard(boolean value) {
        prefsEditor.putBoolean(smartshareOnlyClipboard, value).commit();
    }

    /**
     * Both task-version flags default to true until a setter stores false.
     */
    public boolean getSmartshareTaskVersion2() {
        return appSharedPrefs.getBoolean(smartshareTaskVersion2, true);
    }

    public void setSmartshareTaskVersion2(boolean value) {
        prefsEditor.putBoolean(smartshareTaskVersion2, value).commit();
    }

    public boolean getSmartshareTaskVersion3() {
        return appSharedPrefs.getBoolean(smartshareTaskVersion3, true);
    }

    public void setSmartshareTaskVersion3(boolean value) {
        prefsEditor.putBoolean(smartshareTaskVersion3, value).commit();
    }

    public String getSmartshareCustom1Title() {
        return appSharedPrefs.getString(smartshareCustom1Title, "");
    }

    public void setSmartshareCustom1Title(String value) {
        prefsEditor.putString(smartshareCustom1Title, value).commit();
    }

    public String getSmartshareCustom2Title() {
        return appSharedPrefs.getString(smartshareCustom2Title, "");
    }

    public void setSmartshareCustom2Title(String value) {
        prefsEditor.putString(smartshareCustom2Title, value).commit();
    }

    public String getSmartshareCustom1Template() {
        return appSharedPrefs.getString(smartshareCustom1Template, "");
    }

    public void setSmartshareCustom1Template(String value) {
        prefsEditor.putString(smartshareCustom1Template, value).commit();
    }

    public String getSmartshareCustom2Template() {
        return appSharedPrefs.getString(smartshareCustom2Template, "");
    }

    public void setSmartshareCustom2Template(String value) {
        prefsEditor.putString(smartshareCustom2Template, value).commit();
    }

    /**
     * The stored int is widened to a double. It returns 0 when no template id has ever been
     * assigned.
     */
    public double getSmartshareLastId() {
        return appSharedPrefs.getInt(smartshareLastId, 0);
    }

    public double setSmartshareNextId(Template t) {
        double nextId = getSmartshareLastId() + 1;
        // Truncates to int for storage. The counter is committed before the template is written,
        // so the id is taken even if saving the template afterwards fails.
        prefsEditor.putInt(smartshareLastId, (int) nextId).commit();
        // Reads the committed counter back, so t's id matches exactly what was stored.
        t.setId(getSmartshareLastId());
        // Must run after setId, because setSmartshareTemplate builds its keys from t.getId().
        setSmartshareTemplate(t);
        return nextId;
    }

    /**
     * Rebuilds a Template from the keys for id. A fractional id is truncated, so 3.9 reads the
     * entry for 3.
     */
    public Template getSmartshareTemplate(double id) {
        String smartshareId = smartshareTemplatePrefix + "_" + (int) id;
        // Every absent key falls back to a blank value. An id that was never saved therefore gives
        // a Template with id 0, empty strings, false flags and date 0, rather than null.
        return new Template(
                appSharedPrefs.getInt(smartshareId + "_id", 0),
                appSharedPrefs.getString(smartshareId + "_name", ""),
                appSharedPrefs.getString(smartshareId + "_title", ""),
                appSharedPrefs.getString(smartshareId + "_body", ""),
                appSharedPrefs.getBoolean(smartshareId + "_enable_edit", false),
                appSharedPrefs.getBoolean(smartshareId + "_is_deleted", false),
                appSharedPrefs.getString(smartshareId + "_uid", ""),
                appSharedPrefs.getLong(smartshareId + "_last_modified_date", 0),
                appSharedPrefs.getString(smartshareId + "_cloud_sync", ""));
    }

    /**
     * Flattens t into nine keys under its truncated id. Saving again with the same id overwrites
     * all nine.
     */
    public void setSmartshareTemplate(Template t) {
        String smartshareId = smartshareTemplatePrefix + "_" + (int) t.getId();
        // Each put is followed by its own commit, so the nine fields are written one after another
        // through the shared editor.
        prefsEditor.putInt(smartshareId + "_id", (int) t.getId()).commit();
        prefsEditor.putString(smartshareId + "_name", t.getName()).commit();
        prefsEditor.putString(smartshareId + "_title", t.getTitle()).commit();
        prefsEditor.putString(smartshareId + "_body", t.getBody()).commit();
        prefsEditor.putBoolean(smartshareId + "_enable_edit", t.getEnableEdit()).commit();
        prefsEditor.putBoolean(smartshareId + "_is_deleted", t.getIsDeleted()).commit();
        prefsEditor.putString(smartshareId + "_uid", t.getCloudUid()).commit();
        prefsEditor.putLong(smartshareId + "_last_modified_date", t.getLastModifiedDate()).commit();
        prefsEditor.putString(smartshareId + "_cloud_sync", t.getCloudSync()).commit();
    }

    /**
     * Generic string read with a caller-supplied default. It returns that default when the key is
     * absent.
     */
    public String getSharedString(String key, String defaultValue) {
        return appSharedPrefs.getString(key, defaultValue);
    }

    /**
     * Generic string write under any key. It shares the namespace with the named keys above, so a
     * colliding key replaces that setting.
     */
    public void setSharedString(String key, String value) {
        prefsEditor.putString(key, value).commit();
    }

    public String getLastUpdatedCustomerName() {
        return appSharedPrefs.getString(lastUpdatedCustomerNameKey, "");
    }

    public void setLastUpdatedCustomerName(String customerName) {
        prefsEditor.putString(lastUpdatedCustomerNameKey, customerName).commit();
    }

    /**
     * The id is stored as an int and widened to Double. It returns -1.0 when none is stored, so -1
     * marks "no customer yet".
     */
    public Double getLastUpdatedCustomerId() {
        return (double) appSharedPrefs.getInt(lastUpdatedCustomerIdKey, -1);
    }

    /**
     * The cast truncates: 12.7 is stored as 12 and later read back as 12.0. Following Java's cast
     * rules, NaN becomes 0 and values beyond the int range clamp to the int limits.
     */
    public void setLastUpdatedCustomerId(double customerId) {
        prefsEditor.putInt(lastUpdatedCustomerIdKey, (int) customerId).commit();
    }

    public boolean getEnableFilter() {
        return appSharedPrefs.getBoolean(enableFilterKey, false);
    }

    public void setEnableFilter(boolean enableFilter) {
        prefsEditor.putBoolean(enableFilterKey, enableFilter).commit();
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public int getRecommendAppNext() {
        return appSharedPrefs.getInt(recommendAppNext, 0);
    }

    public void setRecommendAppNext(int value) {
        prefsEditor.putInt(recommendAppNext, value).commit();
    }

    public int getRecommendAppSharedCounter() {
        return appSharedPrefs.getInt(recommendAppSharedCounter, 0);
    }

    public void setRecommendAppSharedCounter(int value) {
        prefsEditor.putInt(recommendAppSharedCounter, value).commit();
    }

    public String getSessionEntityId() {
        return appSharedPrefs.getString(sessionEntityId, "");
    }

    public void setSessionEntityId(String entityId) {
        prefsEditor.putString(sessionEntityId, entityId).commit();
    }

    public String getSessionPlan() {
        return appSharedPrefs.getString(sessionPlan, "");
    }

    public void setSessionPlan(String plan) {
        prefsEditor.putString(sessionPlan, plan).commit();
    }

    public String getSessionUID() {
        return appSharedPrefs.getString(sessionUID, "");
    }

    public void setSessionUID(String uid) {
        prefsEditor.putString(sessionUID, uid).commit();
    }

    public String getCloudPlanCompanyName() {
        return appSharedPrefs.getString(cloudPlanCompanyName, "");
    }

    public void setCloudPlanCompanyName(String companyName) {
        prefsEditor.putString(cloudPlanCompanyName, companyName).commit();
    }

    public String getCloudCompanyName() {
        return appSharedPrefs.getString(cloudCompanyName, "");
    }

    public void setCloudCompanyName(String companyName) {
        prefsEditor.putString(cloudCompanyName, companyName).commit();
    }

    public String getCloudCompanyId() {
        return appSharedPrefs.getString(cloudCompanyId, "");
    }

    public void setCloudCompanyId(String companyId) {
        prefsEditor.putString(cloudCompanyId, companyId).commit();
    }

    /**
     * Returns 0 when no attempts have been recorded.
     */
    public int getDownloadImagesAttempts() {
        return appSharedPrefs.getInt(downloadImagesAttempts, 0);
    }

    public void setDownloadImagesAttempts(int value) {
        prefsEditor.putInt(downloadImagesAttempts, value).commit();
    }

    public boolean getDownloadTemplatesEnabled() {
        return appSharedPrefs.getBoolean(downloadTemplatesEnabled, false);
    }

    public void setDownloadTemplatesEnabled(boolean value) {
        prefsEditor.putBoolean(downloadTemplatesEnabled, value).commit();
    }

    /**
     * Returns 0 when no image download run has been recorded.
     */
    public Long getDownloadImagesLastExecution() {
        return appSharedPrefs.getLong(downloadImagesLastExecution, 0);
    }
    public void setDownloadImagesLastExecution(long downloadImagesLastExecution) {
        prefsEditor.putLong(this.downloadImagesLastExecution, downloadImagesLastExecution).commit();
    }

    public boolean getBackupAutomaticEnable() {
        return appSharedPrefs.getBoolean(backupAutomaticEnable,false);
    }
    public void setBackupAutomaticEnable(boolean backupEnable) {
        prefsEditor.putBoolean(this.backupAutomaticEnable, backupEnable).commit();
    }

    public int getBackupAutomaticFrequency() {
        // When no frequency is stored, it falls back to Constants.BACKUP_FREQUENCY_LOW, not to 0.
        return appSharedPrefs.getInt(backupAutomaticFrequency, Constants.BACKUP_FREQUENCY_LOW);
    }
    public void setBackupAutomaticFrequency(int frequency) {
        prefsEditor.putInt(this.backupAutomaticFrequency, frequency).commit();
    }

    public String getBackupCloudCompany() {
        return appSharedPrefs.getString(backupCloudCompany, "");
    }
    public void setBackupCloudCompany(String backupCloudCompany) {
        prefsEditor.putString(this.backupCloudCompany, backupCloudCompany).commit();
    }

    public String getBackupCloudDevice() {
        return appSharedPrefs.getString(backupCloudDevice, "");
    }
    public void setBackupCloudDevice(String backupCloudDevice) {
        prefsEditor.putString(this.backupCloudDevice, backupCloudDevice).commit();
    }

    public String getBackupCloudDeviceName() {
        return appSharedPrefs.getString(backupCloudDeviceName, "");
    }
    public void setBackupCloudDeviceName(String backupCloudDeviceName) {
        prefsEditor.putString(this.backupCloudDeviceName, backupCloudDeviceName).commit();
    }

    /**
     * Returns a primitive long, unlike most time getters here, and 0 when nothing is stored.
     */
    public long getBackupCloudDeviceDate() {
        return appSharedPrefs.getLong(backupCloudDeviceDate,0);
    }
    public void setBackupCloudDeviceDate(long backupCloudDeviceDate) {
        prefsEditor.putLong(this.backupCloudDeviceDate, backupCloudDeviceDate).commit();
    }

    public String getBackupCloudSubscription() {
        return appSharedPrefs.getString(backupCloudSubscription, "");
    }
    public void setBackupCloudSubscription(String backupCloudSubscription) {
        prefsEditor.putString(this.backupCloudSubscription, backupCloudSubscription).commit();
    }

    public String getBackupCloudSubscriptionPlan() {
        return appSharedPrefs.getString(backupCloudSubscriptionPlan, "P1M"); // by default 1 month
    }
    public void setBackupCloudSubscriptionPlan(String backupCloudSubscriptionPlan) {
        prefsEditor.putString(this.backupCloudSubscriptionPlan, backupCloudSubscriptionPlan).commit();
    }

    /**
     * Defaults to false until a subscription state has been stored.
     */
    public boolean getBackupHasSubscription() {
        return appSharedPrefs.getBoolean(backupHasSubscription, false);
    }
    public void setBackupHasSubscription(boolean backupHasSubscription) {
        prefsEditor.putBoolean(this.backupHasSubscription, backupHasSubscription).commit();
    }

    /**
     * Returns 0 when no expiry has been stored, which callers see as a time already in the past.
     */
    public Long getBackupExpiryTimeMillis() {
        return appSharedPrefs.getLong(backupExpiryTimeMillis, 0L);
    }
    public void setBackupExpiryTimeMillis(long backupExpiryTimeMillis) {
        prefsEditor.putLong(this.backupExpiryTimeMillis, backupExpiryTimeMillis).commit();
    }

    public String getBackupCloudStatus() {
        return appSharedPrefs.getString(backupCloudStatus, "");
    }
    public void setBackupCloudStatus(String backupCloudStatus) {
        prefsEditor.putString(this.backupCloudStatus, backupCloudStatus).commit();
    }

    public String getBackupCloudOrder() {
        return appSharedPrefs.getString(backupCloudOrder, "");
    }
    public void setBackupCloudOrder(String backupCloudOrder) {
        prefsEditor.putString(this.backupCloudOrder, backupCloudOrder).commit();
    }

    public String getBackupCloudUser() {
        return appSharedPrefs.getString(backupCloudUser, "");
    }
    public void setBackupCloudUser(String backupCloudUser) {
        prefsEditor.putString(this.backupCloudUser, backupCloudUser).commit();
    }

    public String getBackupCloudEmail() {
        return appSharedPrefs.getString(backupCloudEmail, "");
    }
    public void setBackupCloudEmail(String backupCloudEmail) {
        prefsEditor.putString(this.backupCloudEmail, backupCloudEmail).commit();
    }

    public String getBackupCurrentStatus() {
        return appSharedPrefs.getString(backupCurrentStatus, "");
    }
    public void setBackupCurrentStatus(String backupCurrentStatus) {
        prefsEditor.putString(this.backupCurrentStatus, backupCurrentStatus).commit();
    }

    public String getBackupCurrentProcess() {
        return appSharedPrefs.getString(backupCurrentProcess, "");
    }
    public void setBackupCurrentProcess(String backupCurrentProcess) {
        prefsEditor.putString(this.backupCurrentProcess, backupCurrentProcess).commit();
    }

    /**
     * Reads the key held by backupCurrentExecution, not the one held by backupLastExecution. It
     * returns 0 if that key has never been written.
     */
    public Long getBackupLastExecution() {
        return appSharedPrefs.getLong(backupCurrentExecution, 0);
    }
    public void setBackupLastExecution(long backupLastExecution) {
        prefsEditor.putLong(this.backupCurrentExecution, backupLastExecution).commit();
    }

    /**
     * Reads the "backup_last_execution" key, which is separate from the value returned by
     * getBackupLastExecution. It returns 0 if never written.
     */
    public Long getBackupLastUpload(){
        return appSharedPrefs.getLong(backupLastExecution,0);
    }

    public void setBackupLastUpload(long value) {
        prefsEditor.putLong(this.backupLastExecution, value).commit();
    }

    /**
     * Returns 0 until setBackupCompleteUpload stores a value.
     */
    public Long getBackupCompleteUpload() {
        return appSharedPrefs.getLong(backupCompleteUpload, 0);
    }
    public void setBackupCompleteUpload(long backupCompleteUpload){
        prefsEditor.putLong(this.backupCompleteUpload, backupCompleteUpload).commit();
    }

    /**
     * Returns 0 when no warning type has been stored.
     */
    public int getBackupWarningType() {
        return appSharedPrefs.getInt(backupWarningType, 0);
    }
    public void setBackupWarningType(int backupWarningType){
        prefsEditor.putInt(this.backupWarningType, backupWarningType).commit();
    }

    /**
     * Returns "" when no warning message has been stored.
     */
    public String getBackupWarningMsg() {
        return appSharedPrefs.getString(backupWarningMsg, "");
    }
    public void setBackupWarningMsg(String backupWarningMsg){
        prefsEditor.putString(this.backupWarningMsg, backupWarningMsg).commit();
    }

    /**
     * Returns "" when no popup text is stored, so callers can use an empty string as "nothing to
     * show".
     */
    public String getBackupWarningPopup() {
        return appSharedPrefs.getString(backupWarningPopup, "");
    }
    public void setBackupWarningPopup(String backupWarningPopup){
        prefsEditor.putString(this.backupWarningPopup, backupWarningPopup).commit();
    }
}

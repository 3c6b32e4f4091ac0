/*
 * Runs a background job that, at most once per calendar day and not before 06:00, counts today's
 * and overdue amounts for customers with status "A" and open notes, then posts up to two
 * notifications. doWork decides whether to run from the last-execution time kept in AppPrefs,
 * stores the new time, and only then calls createNotifications. createNotifications reads
 * customers and notes from one DataSource, which it opens first and closes last. Each pass builds
 * a body from a string template and a detail text with one line per item due today.
 */
package com.zenvefen.cobradorapp.background.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvefen.cobradorapp.R;
import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationsWorker extends Worker {

    private final Context applicationContext;
    private final AppPrefs appPrefs;
    private final CustomUtilities cu;
    private static final String TAG = "NotificationsWorker";
    /**
     * Status value for notes, used in the query criteria in createNotifications.
     */
    private static final String STATUS_OPEN = "O";
    /**
     * Separate ids passed to sendNotification for the note and customer notifications.
     */
    public static final int NOTIFICATION_NOTE = 1;
    public static final int NOTIFICATION_CUSTOMER = 2;
    public NotificationsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        applicationContext = context;
        appPrefs = new AppPrefs(applicationContext);
        cu = new CustomUtilities();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Started");
        appPrefs.setLogs(TAG, "Started", true);

        long currentMillis = System.currentTimeMillis();
        Date currentDate = new Date(currentMillis);
        boolean canExecute = false;
        // A stored value of 0 means no run has been recorded, so the job runs at once. Otherwise
        // it needs both a non-zero daysBetween from the last run and an hour of 6 or later.
        // Example: last run yesterday at 22:00 and this attempt at 05:30 gives a different day but
        // hour 5, so it is canceled; an attempt at 07:00 runs.
        if (appPrefs.getNotificationsLastExecution()!=0) {
            long lastMillis = appPrefs.getNotificationsLastExecution();
            Date lastDate = new Date(lastMillis);
            // "HH" gives the 24-hour hour of day in the device's default time zone, 00 to 23.
            SimpleDateFormat df = new SimpleDateFormat("HH");
            int currentHours = Integer.parseInt(df.format(currentDate));
            canExecute = (cu.daysBetween(lastDate, currentDate)!=0);
            if (canExecute) {
                appPrefs.setLogs(TAG, "Pass different dates", false);
                canExecute = (currentHours >= 6);
                if (canExecute) {
                    appPrefs.setLogs(TAG, "Pass hours", false);
                }
            }
        }
        else {
            // First recorded run: no date or hour check.
            canExecute = true;
        }
        if(!canExecute){
            appPrefs.setLogs(TAG, "Canceled", false);
            // A skipped run is reported as success, with a log string in the output Data rather
            // than a failure.
            return Result.success(
                    new Data.Builder()
                            .putString("KEY_BACKGROUND_LOG", "Notifications Execution Canceled")
                            .build());
        }
        // The time is stored before the work starts, so a run that throws still counts as today's
        // run, and later attempts that day are canceled.
        appPrefs.setNotificationsLastExecution(System.currentTimeMillis());

        try {
            appPrefs.setLogs(TAG, "Executing", false);
            createNotifications();
            return Result.success(
                    new Data.Builder()
                            .putString("KEY_BACKGROUND_LOG", "Notifications Execution Completed")
                            .build());
        }
        catch (Throwable throwable) {
            // Any Throwable from createNotifications ends as a failure result carrying the
            // exception message.
            Log.i(TAG, "Error Notifications work : ", throwable);
            appPrefs.setLogs(TAG, "Error " + throwable.getMessage(), false);
            return Result.failure(
                    new Data.Builder()
                            .putString("KEY_BACKGROUND_LOG","Notifications Execution Error : " + throwable.getMessage())
                            .build());
        }
    }
    private void createNotifications() {
        DataSource dbCust = new DataSource(applicationContext);
        dbCust.open();
        ArrayList<Customer> customersList = dbCust.getCustomersList();
        //------------------------------------------------------------------------------------------
        int totalCustomerToday = 0;
        int totalCustomerDue = 0;
        String customerText = "";
        for (Customer customer : customersList) {
            // getStatus maps null to "", so equals cannot throw here. Customers with any other
            // status are skipped.
            if (customer.getStatus().equals("A")) {
                // Only exactly 0 due days counts as today and gets a detail line. The -999 that
                // getDueDays returns when nothing is pending matches neither test.
                if (customer.getDueDays() == 0){
                    totalCustomerToday ++;
                    // A newline is added only before the second and later entries, so the text has
                    // no leading blank line.
                    customerText += (customerText.equals("") ? "" : "\n" )
                            + " - " + customer.getName() + "   " + cu.getFormatAmount(customer.getPendingAmount());
                }
                if (customer.getDueDays() > 0) totalCustomerDue ++;
            }
        }
        //------------------------------------------------------------------------------------------
        String notificationContent = "";
        // If both counts are zero the content stays empty and no customer notification is sent.
        // Otherwise the {TotalToday} and {TotalDue} placeholders of the template are filled in.
        notificationContent = (totalCustomerToday == 0 && totalCustomerDue == 0) ? "" :
                applicationContext.getString(R.string.notification_cust_body)
                        .replace("{TotalToday}", String.valueOf(totalCustomerToday))
                        .replace("{TotalDue}", String.valueOf(totalCustomerDue));
        if (!notificationContent.equals("")) {
            cu.sendNotification(applicationContext, NOTIFICATION_CUSTOMER
                    , applicationContext.getString(R.string.notification_cust_title)
                    , notificationContent, customerText);
        }
        //------------------------------------------------------------------------------------------
        String noteCriteria = "note.status = '" + STATUS_OPEN + "' and cust.status = 'A' ";
        String noteSortOrder = "note._id desc";
        boolean noteIsTabActive = false;
        // The criteria keep only notes with the open status whose customer has status "A", newest
        // first, so the loop below needs no customer check.
        ArrayList<Note> notesList = dbCust.getNotes(noteCriteria, noteSortOrder, noteIsTabActive);
        //------------------------------------------------------------------------------------------
        int totalNoteToday = 0;
        int totalNoteDue = 0;
        String noteText = "";
        // Same counting as for customers: 0 due days adds a "customer : concept" line, and more
        // than 0 counts as overdue.
        for (Note note : notesList) {
            if (note.getDueDays() == 0){
                totalNoteToday ++;
                noteText += (noteText.equals("") ? "" : "\n" )
                        + " - " + note.getCustomerName() + " : " + note.getConcept();
            }
            if (note.getDueDays() > 0) totalNoteDue ++;
        }
        //------------------------------------------------------------------------------------------
        String noteNotificationContent = "";
        noteNotificationContent = (totalNoteToday == 0 && totalNoteDue == 0) ? "" :
                applicationContext.getString(R.string.notification_note_body)
                        .replace("{TotalToday}", String.valueOf(totalNoteToday))
                        .replace("{TotalDue}", String.valueOf(totalNoteDue));
        if (!noteNotificationContent.equals("")) {
            cu.sendNotification(applicationContext, NOTIFICATION_NOTE
                    , applicationContext.getString(R.string.notification_note_title)
                    , noteNotificationContent, noteText);
        }
        // Closed only after both the customer and the note reads are done.
        dbCust.close();
    }

}

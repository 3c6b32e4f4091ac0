/*
 * Counts active customers and the open notes of active customers that are due today or overdue,
 * then posts up to two summary notifications that open the Initiation screen when tapped. As an
 * IntentService, each start intent is handled on a worker thread: onHandleIntent runs
 * createNotifications, which opens the DataSource, builds the customer summary, then the note
 * summary, closes the database and releases the wake lock taken when NotificationsReceiver called
 * startWakefulService. Only after that does it store the current time as the last notification
 * time in AppPrefs.
 */
package com.zenvefen.cobradorapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;

import java.util.List;

public class NotificationsScheduling extends IntentService {
    public final static String LOG_TAG = "NotificationsScheduling";
    /**
     * A fixed id per kind means each run replaces the earlier notification of that kind instead of
     * adding another.
     */
    public final static int NOTIFICATION_NOTE = 1;
    public final static int NOTIFICATION_CUSTOMER = 2;
    private NotificationManager mNotificationManager;

    NotificationCompat.Builder builder;
    /**
     * Static, but reassigned to a new DataSource on every createNotifications call.
     */
    private static  DataSource datasource;
    static final String STATUS_OPEN ="O";
    static final String STATUS_DONE = "D";
    private AppPrefs appPrefs;

    public NotificationsScheduling() {
        // The name given to IntentService labels its worker thread.
        super("SchedulingService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            createNotifications(intent);
            // Reached only if createNotifications finished without throwing, so a failed run
            // leaves the last notification time unchanged.
            appPrefs = new AppPrefs(this);
            appPrefs.setLastNotification(System.currentTimeMillis());
        } catch(Exception ex){
            Log.i(LOG_TAG, "Error when tried to create Notifications \n" + ex.getMessage()); }
    }


    private void createNotifications(Intent intent) {
        String body = "";
        int today = 0;
        int due = 0;
        String total = "";
        String totalDue ="";
        datasource = new DataSource(this);
        // open the database
        datasource.open();

        List<Customer> customerList = datasource.getCustomersList();

        for (Customer cust : customerList) {
            // Only customers with status "A" count. A dueDays of 0 means due today, a positive
            // value means overdue, and a negative value is ignored; for example, values 0, 3 and
            // -2 give today=1 and due=1.
            if (cust.getStatus().equals("A")) {
                if (cust.getDueDays() == 0)
                    today++;
                if (cust.getDueDays() > 0)
                    due++;
            }
        }
        // When both counts are zero, body stays empty and no customer notification is posted.
        if (today != 0 || due != 0) {
            total = String.valueOf(today);
            totalDue = String.valueOf(due);
            // The two placeholders in the string resource are filled with the counts.
            body = getString(R.string.notification_cust_body).replace("{TotalToday}", total).replace("{TotalDue}", totalDue);
        }

        if (!body.equals(""))
            sendNotification(NOTIFICATION_CUSTOMER, getString(R.string.notification_cust_title), body);

        // Resetting the counters and body keeps the customer totals out of the note summary.
        int dueDays = -1;
        today = 0;
        due = 0;
        total = "";
        totalDue ="";
        body = "";

        // STATUS_OPEN is spliced into the where clause, which keeps only open notes whose customer
        // is active, ordered by newest id first.
        List<Note> list = datasource.getNotes("note.status = '"+ STATUS_OPEN +"' and cust.status = 'A' ", "note._id desc", false);
        for (Note note :  list) {
                dueDays = note.getDueDays();
                if (dueDays == 0)
                    today++;
                if (dueDays > 0)
                    due++;

        }

        if (today != 0 || due != 0) {
            total = String.valueOf(today);
            totalDue = String.valueOf(due);
            body = getString(R.string.notification_note_body).replace("{TotalToday}", total).replace("{TotalDue}", totalDue);
        }

        if (!body.equals(""))
            sendNotification(NOTIFICATION_NOTE, getString(R.string.notification_note_title), body);

        // close the database
        datasource.close();

        // Releases the wake lock held since startWakefulService, so it has to stay after the
        // database work.
        NotificationsReceiver.completeWakefulIntent(intent);
    }


    private void sendNotification(int id, String title, String body) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);


        Intent intent = new Intent(this, Initiation.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with no flags, so both notifications carry the same intent, which starts
        // Initiation the way the launcher does.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, 0);

        // BigTextStyle lets the notification expand to show the whole body when it is longer than
        // one line.
        NotificationCompat.Builder builder= new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cobrador_app2)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setContentText(body);

        // Set the intent that will fire when the user taps the notification
        builder.setContentIntent(pintent);

        // Send the notification
        mNotificationManager.notify(id, builder.build());

    }
}

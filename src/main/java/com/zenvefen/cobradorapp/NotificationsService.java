/*
 * Builds the same two due-today and overdue summaries as NotificationsScheduling, but as a plain
 * Service. Because onStartCommand and onBind run on the main thread, the database queries run
 * there too. Each path calls createNotifications, which reads customers and open notes through a
 * freshly opened DataSource, posts a notification for each non-empty summary and closes the
 * database. After a run that does not throw, it records the time in AppPrefs. Notifications here
 * use the framework Notification.Builder, and no wake lock is released.
 */
package com.zenvefen.cobradorapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;

import java.util.List;

public class NotificationsService extends Service {
    public final static String LOG_TAG = "NotificationsService";
    public final static int NOTIFICATION_NOTE = 1;
    public final static int NOTIFICATION_CUSTOMER = 2;
    private NotificationManager mNotificationManager;

    NotificationCompat.Builder builder;
    /**
     * Static, but replaced by a new DataSource on every createNotifications call.
     */
    private static  DataSource datasource;
    static final String STATUS_OPEN ="O";
    static final String STATUS_DONE = "D";
    private AppPrefs appPrefs;
    private String TAG = "NotificationsService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            createNotifications(intent);
            appPrefs = new AppPrefs(this);
            // Stored only when createNotifications completes; on an exception, only the message is
            // logged.
            appPrefs.setLastNotification(System.currentTimeMillis());
        } catch(Exception ex){
            Log.i(LOG_TAG, "Error when tried to create Notifications \n" + ex.getMessage()); }

        // START_NOT_STICKY: if the process is killed after this returns, the system does not
        // recreate the service until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            createNotifications(intent);
            appPrefs = new AppPrefs(this);
            appPrefs.setLastNotification(System.currentTimeMillis());
        } catch(Exception ex){
            Log.i(LOG_TAG, "Error when tried to create Notifications \n" + ex.getMessage()); }

        return null;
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
        Log.i(TAG, "createNotifications()");

        List<Customer> customerList = datasource.getCustomersList();


        for (Customer cust : customerList) {
            // Only status "A" customers count: 0 due days means today, a positive value means
            // overdue, and a negative value is skipped, so 0, 5 and -1 give today=1 and due=1.
            if (cust.getStatus().equals("A")) {
                if (cust.getDueDays() == 0)
                    today++;
                if (cust.getDueDays() > 0)
                    due++;
            }
        }


        // If both counts are zero, body stays empty and the customer notification is skipped.
        if (today != 0 || due != 0) {
            total = String.valueOf(today);
            totalDue = String.valueOf(due);
            body = getString(R.string.notification_cust_body).replace("{TotalToday}", total).replace("{TotalDue}", totalDue);
        }

        if (!body.equals(""))
            sendNotification(NOTIFICATION_CUSTOMER, getString(R.string.notification_cust_title), body);

        // The reset keeps the customer counts from leaking into the note summary.
        int dueDays = -1;
        today = 0;
        due = 0;
        total = "";
        totalDue ="";
        body = "";

        // Filters to open notes of active customers, newest id first, with STATUS_OPEN inserted
        // into the clause text.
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

    }

    private void sendNotification(int id, String title, String body) {
        Log.i(TAG, "sendNotification()");
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);


        Intent intent = new Intent(this, Initiation.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and no flags, so both notifications share one intent that launches
        // Initiation like the launcher entry.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, 0);

        // Without a BigTextStyle, the body appears only as the single collapsed content text.
        Notification.Builder builder= new Notification.Builder(this).setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.ic_cobrador_app2);

        // Set the intent that will fire when the user taps the notification
        builder.setContentIntent(pintent);

        // Send the notification
        mNotificationManager.notify(id, builder.build());

    }
}

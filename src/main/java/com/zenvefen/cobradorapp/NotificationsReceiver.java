package com.zenvefen.cobradorapp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zenvefen.cobradorapp.bl.AppPrefs;

import java.util.Calendar;

/**
 * Target of the daily alarm broadcast. On API 25 and below it starts NotificationsScheduling while
 * holding a wake lock.
 */
public class NotificationsReceiver extends WakefulBroadcastReceiver {
    private String TAG = "NotificationsReceiver0";

    private AlarmManager alarmMgr;
    private AppPrefs appPrefs;
    private PendingIntent alarmIntent;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        // On API 26 (Android 8.0) and later, nothing is started and the broadcast is only logged.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Log.i(TAG, "Notification was temporally stopped in Version 8 or later");
        } else {
            try {
                // Start the service, keeping the device awake while it is launching.
                startWakefulService(context, new Intent(context, NotificationsScheduling.class));
            } catch (Exception e) {
                Log.e(TAG, "Error ", e);
            }
        }

    }


    /**
     * Schedules a daily inexact wake-up alarm near 8:30 local time and marks notifications as
     * enabled in preferences.
     */
    public void setAlarm(Context context) {
        appPrefs = new AppPrefs(context);
        appPrefs.setEnableNotifications(true);
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationsReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Set the alarm to start at 8:30 a.m.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Seconds and milliseconds keep their current values. If 8:30 has already passed today,
        // the trigger time is in the past and the first alarm fires right away.
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 30);

        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_DAY.
        Log.i("NotificationsReceiver", "setAlarm");
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
        // Enable {@code NotificationsBootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, NotificationsBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the app process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }

    /**
     * The alarm is cancelled only when this same instance ran setAlarm, since alarmMgr and
     * alarmIntent are set there. The preference and boot receiver are updated either way.
     */
    public void cancelAlarm(Context context) {
        Log.i("NotificationsReceiver", "cancelAlarm");
        appPrefs = new AppPrefs(context);
        appPrefs.setEnableNotifications(false);

        // If the alarm has been set, cancel it.
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }

        // Disable {@code NotificationsBootReceiver} so that it doesn't automatically restart the
        // alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, NotificationsBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}

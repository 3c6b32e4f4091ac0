package com.zenvefen.cobradorapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the daily notifications alarm after a reboot. NotificationsReceiver enables this
 * receiver in setAlarm and disables it in cancelAlarm.
 */
public class NotificationsBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new NotificationsReceiver().setAlarm(context);
        }
    }
}

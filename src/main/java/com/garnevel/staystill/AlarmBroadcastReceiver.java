/*
 * Schedules and handles the daily rotation lock and unlock alarms. setAlarm registers a repeating
 * broadcast back to this receiver that carries a lock flag and a rotation value. When it fires,
 * onReceive writes that rotation to system settings through SettingControl, turns auto-rotate off
 * or on, and posts a status notification. Lock and unlock use separate request codes, so each has
 * its own pending intent: rescheduling one replaces only that alarm, and cancelAlarms removes
 * both.
 */
package com.garnevel.staystill;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    public static final String KEY_ISLOCKING = "com.garnevel.islocking";
    public static final String KEY_ROTATION_ID = "com.andrew.giang.rotation_id";
    /**
     * The request codes are what keep the lock and unlock pending intents apart, since both
     * intents target this class with the same action and data.
     */
    public static final int LOCK_REQS = 100;
    public static final int UNLOCK_REQS = 101;
    public static final int DEFAULT_ROTATION = 0;


    @Override
    public void onReceive(Context context, Intent intent) {
        SettingControl settingControl = new SettingControl(context);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing keys read as false and 0, so a broadcast without them takes the unlock
            // branch with rotation 0.
            boolean isLocking = extras.getBoolean(KEY_ISLOCKING);
            int rotation_id = extras.getInt(KEY_ROTATION_ID);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (intent != null) {
                if (isLocking) {
                    settingControl.setUserRotation(rotation_id);
                    settingControl.setAutoRotate(SettingControl.DISABLE_ROTATE);
                    notificationManager.notify(R.string.rotation_notification_lock, Util.buildLockNotification(context));
                } else {
                    settingControl.setUserRotation(rotation_id);
                    settingControl.setAutoRotate(SettingControl.AUTO_ROTATE);
                    // Both notifications share one id, so the unlock notice replaces the ongoing
                    // lock notice instead of appearing beside it.
                    notificationManager.notify(R.string.rotation_notification_lock, Util.buildUnLockNotification(context));
                }
            }
        }
    }

    /**
     * Set a repeating alarm at a certain time every 24hrs
     * @param context
     * @param alarmTime
     * @param isLock
     * @param rotation_id
     */
    public void setAlarm(Context context, Calendar alarmTime, boolean isLock, int rotation_id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra(KEY_ISLOCKING, isLock);
        intent.putExtra(KEY_ROTATION_ID, rotation_id);

        int requestCode = (isLock) ?  LOCK_REQS : UNLOCK_REQS;

        // Only the unlock time is moved forward. For example, picking 06:00 at 14:00 gives today's
        // 06:00, which has already passed, so the first trigger becomes tomorrow at 06:00.
        if (!isLock) {
            Calendar currentTime = Calendar.getInstance();
            if (alarmTime.getTimeInMillis() < currentTime.getTimeInMillis()) {
                // Add 24hrs
                alarmTime.add(Calendar.HOUR, 24);
            }
        }

        // FLAG_UPDATE_CURRENT keeps the existing pending intent for this request code but replaces
        // its extras, so a changed rotation reaches the next broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    @Deprecated
    public void setAlarm(Context context, Calendar calendar, boolean isLock) {
        setAlarm(context, calendar, isLock, DEFAULT_ROTATION);
    }

    public void cancelAlarms(Context context) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // Extras are ignored when pending intents are matched, so a bare intent with the same
        // request codes finds the alarms that setAlarm set.
        PendingIntent unlockSender = PendingIntent.getBroadcast(context, UNLOCK_REQS, intent, 0);
        PendingIntent lockSender = PendingIntent.getBroadcast(context, LOCK_REQS, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(unlockSender);
        alarmManager.cancel(lockSender);
    }
}

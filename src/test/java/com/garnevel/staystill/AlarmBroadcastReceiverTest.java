/*
 * Drives the alarm receiver through the real scheduling path under Robolectric. Each test sets the
 * system rotation settings, lets the screen schedule alarms with landscape chosen, fires one
 * scheduled alarm by its request code, then reads back the System settings and the posted
 * notification. The helpers and LOCK_NOTIFICATION come from MainActivityTest through static
 * imports, so both classes work against the same application, resolver and shadow services.
 */
package com.garnevel.staystill;

import static com.garnevel.staystill.MainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmBroadcastReceiverTest {

    /**
     * Spinner position 1 is landscape, so the fired alarm carries ROTATION_90. The choice must
     * come before the toggle tap so the alarms are scheduled with it, and idle() lets the receiver
     * run on the main looper before anything is asserted.
     */
    private static void landscapeScheduleArrives(int requestCode) {
        MainActivity activity = launch();
        chooseOrientation(activity, 1);
        tapScheduleToggle(activity);
        // alarm() returns null when no alarm has this request code, so this call throws if
        // scheduling did not happen.
        shadowOf(alarmManager()).fireAlarm(alarm(requestCode));
        idle();
    }

    @Test
    public void lockAlarmWritesTheRotationLocksAndPostsTheOngoingNotification() throws Exception {
        Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        landscapeScheduleArrives(AlarmBroadcastReceiver.LOCK_REQS);

        assertEquals(Surface.ROTATION_90, setting(Settings.System.USER_ROTATION));
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        Notification lock = shadowOf(notifications()).getNotification(LOCK_NOTIFICATION);
        assertTrue((lock.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Sending the content intent and draining the looper shows that tapping the notification
        // starts MainActivity.
        lock.contentIntent.send();
        idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockAlarmWritesTheRotationUnlocksAndReplacesTheNotification() {
        Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(resolver(), Settings.System.USER_ROTATION, Surface.ROTATION_0);
        // A lock notification is posted first, so the later count of 1 proves the unlock
        // notification replaced it under the same id rather than being added beside it.
        notifications().notify(LOCK_NOTIFICATION, Util.buildLockNotification(app()));
        landscapeScheduleArrives(AlarmBroadcastReceiver.UNLOCK_REQS);

        assertEquals(Surface.ROTATION_90, setting(Settings.System.USER_ROTATION));
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(1, shadowOf(notifications()).size());
        Notification unlock = shadowOf(notifications()).getNotification(LOCK_NOTIFICATION);
        assertEquals(0, unlock.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue((unlock.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void broadcastWithoutExtrasChangesNothing() {
        Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        app().sendBroadcast(new Intent(app(), AlarmBroadcastReceiver.class));
        idle();

        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        // setting() returns -1 for a key that was never written, so this proves USER_ROTATION was
        // left untouched.
        assertEquals(-1, setting(Settings.System.USER_ROTATION));
        assertEquals(0, shadowOf(notifications()).size());
    }
}

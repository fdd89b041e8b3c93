/*
 * Specifies MainActivity's behaviour under Robolectric and supplies the static helpers that
 * AlarmBroadcastReceiverTest and Start reuse. Helpers launch the activity from the package's
 * launch intent, click widgets, and then drain the main looper with idle(). Results are read back
 * from the "PREFS_MAIN" preferences, System settings, and the shadow AlarmManager and
 * NotificationManager. Alarms are found by their PendingIntent request code, and expected times
 * are built from today's clock so they match whatever time the tests run.
 */
package com.garnevel.staystill;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.Surface;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The lock notification is posted with this string resource id as its notification id, so
     * tests look it up by the same value.
     */
    static final int LOCK_NOTIFICATION = R.string.rotation_notification_lock;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ContentResolver resolver() {
        return app().getContentResolver();
    }

    /**
     * setup() drives the activity through create, start, resume and visible. The returned
     * controller can later be paused, stopped and destroyed to simulate leaving the screen.
     */
    static ActivityController<MainActivity> open() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static MainActivity launch() {
        return open().get();
    }

    /**
     * Clicks, broadcasts and setting changes queue work on the paused main looper. Running that
     * work here makes its effects visible to the next assertion.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static Button button(MainActivity activity, int id) {
        return (Button) activity.findViewById(id);
    }

    static void tapScheduleToggle(MainActivity activity) {
        ((ToggleButton) activity.findViewById(R.id.toggleKeepOrientation)).performClick();
        idle();
    }

    /**
     * Position 0 is PORTRAIT and position 1 is LANDSCAPE, as the preference checks after each
     * choice show.
     */
    static void chooseOrientation(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.orientation_spinner)).setSelection(position);
        idle();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("PREFS_MAIN", Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when the setting was never written, which lets tests tell an untouched key from a
     * written 0.
     */
    static int setting(String name) {
        return Settings.System.getInt(resolver(), name, -1);
    }

    /**
     * Searches the scheduled alarms linearly and returns the first whose PendingIntent has this
     * request code, or null. Callers that dereference the result without a check fail with a
     * NullPointerException when nothing is scheduled.
     */
    static ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    static AlarmManager alarmManager() {
        return app().getSystemService(AlarmManager.class);
    }

    /**
     * Reads the rotation extra from the intent the alarm will broadcast, giving -1 when the extra
     * is absent.
     */
    static int rotationOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmBroadcastReceiver.KEY_ROTATION_ID, -1);
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /**
     * Keeps today's date and sets the given wall-clock time with seconds and milliseconds zeroed.
     * For example, today(22, 0) is 22:00:00.000 today even if that moment has already passed.
     */
    static long today(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Formats through the device's own 12- or 24-hour time format, so the expected string matches
     * the button text under either setting.
     */
    static String shown(int hourOfDay, int minute) {
        return android.text.format.DateFormat.getTimeFormat(app()).format(today(hourOfDay, minute));
    }

    /**
     * Compares whole seconds only. For example, 1000 ms and 1999 ms both reduce to 1 and count as
     * equal.
     */
    static void assertSameSecond(long expected, long actual) {
        assertEquals(expected / 1000, actual / 1000);
    }

    /**
     * Clicking a time button opens a dialog, and the picker is found inside the most recent dialog
     * by the library's layout id.
     */
    static RadialPickerLayout openPicker(MainActivity activity, int buttonId) {
        button(activity, buttonId).performClick();
        idle();
        return ShadowDialog.getLatestDialog().findViewById(com.doomonafireball.betterpickers.R.id.time_picker);
    }

    /**
     * setTime only moves the picker; clicking the done button is what hands the time to the
     * activity.
     */
    static void pickTime(RadialPickerLayout picker, int hourOfDay, int minute) {
        picker.setTime(hourOfDay, minute);
        ShadowDialog.getLatestDialog().findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();
        idle();
    }

    /**
     * Checks the left compound drawable (index 0) by the resource id it was created from.
     */
    static void assertLockButton(MainActivity activity, String label, int icon) {
        Button button = button(activity, R.id.lock_unlock_btn);
        assertEquals(label, button.getText().toString());
        assertEquals(icon, shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void freshInstallShowsTheDefaults() {
        MainActivity activity = launch();

        assertEquals(shown(22, 0), button(activity, R.id.lock_time_btn).getText().toString());
        assertEquals(shown(6, 0), button(activity, R.id.unlock_time_btn).getText().toString());
        assertEquals(MainActivity.PORTRAIT, ((Spinner) activity.findViewById(R.id.orientation_spinner)).getSelectedItem());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleKeepOrientation)).isChecked());
        // The host has no auto-rotate setting yet: that reads as locked.
        assertLockButton(activity, "Unlock Now", R.drawable.ic_action_lock_open);
    }

    @Test
    public void pickedLockTimeIsShownSavedAndReplacesOnlyTheLockAlarm() {
        MainActivity activity = launch();
        tapScheduleToggle(activity);
        // The unlock alarm is captured before picking. assertSame then shows that this exact
        // object survives while only the lock alarm is replaced, and the count of 2 rules out a
        // duplicate.
        ScheduledAlarm unlock = alarm(AlarmBroadcastReceiver.UNLOCK_REQS);

        RadialPickerLayout picker = openPicker(activity, R.id.lock_time_btn);
        assertEquals(22, picker.getHours());
        assertEquals(0, picker.getMinutes());
        pickTime(picker, 23, 59);

        assertEquals(shown(23, 59), button(activity, R.id.lock_time_btn).getText().toString());
        assertEquals(23, prefs().getInt(MainActivity.PREF_LOCK_HOUR_OF_DAY, -1));
        assertEquals(59, prefs().getInt(MainActivity.PREF_LOCK_MINUTE, -1));
        assertSameSecond(today(23, 59), alarm(AlarmBroadcastReceiver.LOCK_REQS).getTriggerAtMs());
        assertSame(unlock, alarm(AlarmBroadcastReceiver.UNLOCK_REQS));
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void pastUnlockTimeGoesToTomorrowButPastLockTimeStaysToday() {
        MainActivity activity = launch();
        tapScheduleToggle(activity);
        ScheduledAlarm lock = alarm(AlarmBroadcastReceiver.LOCK_REQS);

        RadialPickerLayout picker = openPicker(activity, R.id.unlock_time_btn);
        assertEquals(6, picker.getHours());
        // 00:00 has already passed today, so the unlock alarm moves one INTERVAL_DAY ahead.
        pickTime(picker, 0, 0);

        assertEquals(shown(0, 0), button(activity, R.id.unlock_time_btn).getText().toString());
        assertEquals(0, prefs().getInt(MainActivity.PREF_UNLOCK_HOUR_OF_DAY, -1));
        assertSameSecond(today(0, 0) + AlarmManager.INTERVAL_DAY, alarm(AlarmBroadcastReceiver.UNLOCK_REQS).getTriggerAtMs());
        assertSame(lock, alarm(AlarmBroadcastReceiver.LOCK_REQS));

        // The same 00:00 picked for the lock alarm keeps today's date, so the two alarms handle a
        // past time differently.
        pickTime(openPicker(activity, R.id.lock_time_btn), 0, 0);
        assertSameSecond(today(0, 0), alarm(AlarmBroadcastReceiver.LOCK_REQS).getTriggerAtMs());
    }

    @Test
    public void chosenOrientationIsSavedAndCarriedByBothAlarms() {
        MainActivity activity = launch();
        tapScheduleToggle(activity);
        // Before any choice, the alarms carry ROTATION_0, the portrait default.
        assertEquals(Surface.ROTATION_0, rotationOf(alarm(AlarmBroadcastReceiver.LOCK_REQS)));

        // Changing the spinner while the schedule is on reschedules both alarms with the new
        // rotation.
        chooseOrientation(activity, 1);
        assertEquals(MainActivity.LANDSCAPE, prefs().getString(MainActivity.PREF_ORIENTATION, null));
        assertEquals(Surface.ROTATION_90, rotationOf(alarm(AlarmBroadcastReceiver.LOCK_REQS)));
        assertEquals(Surface.ROTATION_90, rotationOf(alarm(AlarmBroadcastReceiver.UNLOCK_REQS)));

        chooseOrientation(activity, 0);
        assertEquals(MainActivity.PORTRAIT, prefs().getString(MainActivity.PREF_ORIENTATION, null));
        assertEquals(Surface.ROTATION_0, rotationOf(alarm(AlarmBroadcastReceiver.LOCK_REQS)));
        assertEquals(Surface.ROTATION_0, rotationOf(alarm(AlarmBroadcastReceiver.UNLOCK_REQS)));
    }

    @Test
    public void savedChoicesAreShownAndKeptWhenTheScreenOpensAgain() {
        ActivityController<MainActivity> first = open();
        chooseOrientation(first.get(), 1);
        tapScheduleToggle(first.get());
        // The first activity is taken through its full lifecycle. The second launch must therefore
        // rebuild the spinner and toggle from saved preferences.
        first.pause().stop().destroy();

        MainActivity activity = launch();
        // The extra idle lets any work queued during startup run before the widgets are checked.
        idle();
        assertEquals(MainActivity.LANDSCAPE, ((Spinner) activity.findViewById(R.id.orientation_spinner)).getSelectedItem());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleKeepOrientation)).isChecked());
        assertEquals(MainActivity.LANDSCAPE, prefs().getString(MainActivity.PREF_ORIENTATION, null));
        assertEquals(Surface.ROTATION_90, rotationOf(alarm(AlarmBroadcastReceiver.LOCK_REQS)));
    }

    @Test
    public void scheduleSetsBothDailyAlarmsAndCancelsThem() {
        MainActivity activity = launch();
        tapScheduleToggle(activity);

        assertTrue(prefs().getBoolean(MainActivity.PREF_IS_ALARM_ON, false));
        ScheduledAlarm lock = alarm(AlarmBroadcastReceiver.LOCK_REQS);
        ScheduledAlarm unlock = alarm(AlarmBroadcastReceiver.UNLOCK_REQS);
        assertSameSecond(today(22, 0), lock.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, lock.getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_DAY, unlock.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, unlock.getType());
        // The two KEY_ISLOCKING reads use opposite defaults, so each assertion fails if its extra
        // is missing rather than passing on the default.
        assertTrue(shadowOf(lock.operation).getSavedIntent().getBooleanExtra(AlarmBroadcastReceiver.KEY_ISLOCKING, false));
        assertFalse(shadowOf(unlock.operation).getSavedIntent().getBooleanExtra(AlarmBroadcastReceiver.KEY_ISLOCKING, true));

        // A second tap clears the flag and cancels both alarms, leaving none scheduled.
        tapScheduleToggle(activity);
        assertFalse(prefs().getBoolean(MainActivity.PREF_IS_ALARM_ON, true));
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void lockNowAndUnlockNowFlipAutoRotateAndTheNotification() {
        // With auto-rotate on (1), the screen starts out unlocked and offers "Lock Now".
        Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        MainActivity activity = launch();
        assertLockButton(activity, "Lock Now", R.drawable.ic_action_lock_closed);

        // Lock Now writes 0 and posts an ongoing notification. Unlock Now then writes 1 and
        // cancels that notification.
        button(activity, R.id.lock_unlock_btn).performClick();
        idle();
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        Notification posted = shadowOf(notifications()).getNotification(LOCK_NOTIFICATION);
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertLockButton(activity, "Unlock Now", R.drawable.ic_action_lock_open);

        button(activity, R.id.lock_unlock_btn).performClick();
        idle();
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertNull(shadowOf(notifications()).getNotification(LOCK_NOTIFICATION));
        assertLockButton(activity, "Lock Now", R.drawable.ic_action_lock_closed);
    }

    @Test
    public void autoRotateChangedOutsideTheAppUpdatesTheButton() {
        Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        MainActivity activity = launch();
        assertLockButton(activity, "Unlock Now", R.drawable.ic_action_lock_open);

        // Nothing is clicked here. The button follows the setting change alone once idle()
        // delivers it.
        Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        idle();
        assertLockButton(activity, "Lock Now", R.drawable.ic_action_lock_closed);
    }
}

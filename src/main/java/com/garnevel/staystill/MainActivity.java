/*
 * Main screen for choosing the lock and unlock times, the orientation to hold, and whether the
 * daily alarms are active. Saved preferences are read first into fields, and the spinner, the two
 * time-picker dialogs and the toggle are seeded from them. Each user change writes its preference
 * back and, when the alarms are on, reschedules through AlarmBroadcastReceiver. A lock-now button
 * flips auto-rotate directly through SettingControl. A RotationContentObserver, registered in
 * onCreate and unregistered in onDestroy, refreshes that button whenever system settings change.
 */
package com.garnevel.staystill;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import java.text.DateFormat;
import java.util.Calendar;

public class MainActivity extends ActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    public static final String TAG = "com.garnevel.MainActivity";

    private static final String PREFS_NAME = "PREFS_MAIN";
    public static final String PREF_IS_ALARM_ON = "isAlarmSet";
    public static final String PREF_ORIENTATION = "orientation";
    public static final String PREF_UNLOCK_HOUR_OF_DAY = "unlock_hourOfDay";
    public static final String PREF_UNLOCK_MINUTE = "unlock_min";
    public static final String PREF_LOCK_HOUR_OF_DAY = "lock_hourOfDay";
    public static final String PREF_LOCK_MINUTE = "lock_minute";
    public static final String PREF_IS_24 = "is24";


    /**
     * These are the spinner values stored under PREF_ORIENTATION; getOrientationId turns them into
     * Surface rotation constants.
     */
    public static final String PORTRAIT = "Portrait";
    public static final String LANDSCAPE = "Landscape";

    private Spinner mOrientationSpinner;
    private String mOrientation;
    private boolean mIsAlarmOn;
    private ToggleButton mToggleBtn;
    private Button mLockTimeBtn;
    private Button mUnlockTimeBtn;
    private int mLockHourOfDay;
    private int mLockMinute;
    private int mUnlockHourOfDay;
    private int mUnlockMinute;
    private AlarmBroadcastReceiver mAlarmReceiver;
    private RadialTimePickerDialog mLockTimePickerDialog;
    private RadialTimePickerDialog mUnlockTimePickerDialog;
    private SettingControl mSettingControl;
    private DateFormat mTimeFormatter;
    private boolean mIs24Hr;
    private Button mLockUnlockBtn;
    private RotationContentObserver mRotationContentObserver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler is created on the main thread here, so the observer's onChange runs there
        // and can touch the button directly. Observing all of Settings.System, descendants
        // included, leaves the observer to filter for the auto-rotate key itself.
        mRotationContentObserver = new RotationContentObserver(new Handler(), this );
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mRotationContentObserver);

        mAlarmReceiver = new AlarmBroadcastReceiver();
        mTimeFormatter = android.text.format.DateFormat.getTimeFormat(this);

        mSettingControl = new SettingControl(this);

        // Preferences must load before the views are set up, because the spinner selection, picker
        // start times, button labels and toggle state all read these fields.
        initPreferences();

        setContentView(R.layout.activity_main);
        injectViews();
        // Needs injectViews and mSettingControl to be in place already.
        setupLockUnlockButton();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.orientation_array,
                R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOrientationSpinner.setAdapter(adapter);
        // Selects the saved orientation; getPosition matches the stored string against the array
        // entries.
        mOrientationSpinner.setSelection(adapter.getPosition(mOrientation));

        mLockTimeBtn.setOnClickListener(this);
        mUnlockTimeBtn.setOnClickListener(this);
        mOrientationSpinner.setOnItemSelectedListener(this);

        mLockTimePickerDialog = RadialTimePickerDialog.newInstance(getLockTimePickListener(),
                mLockHourOfDay, mLockMinute, mIs24Hr);

        mUnlockTimePickerDialog = RadialTimePickerDialog.newInstance(getUnlockTimePickListener(),
                mUnlockHourOfDay, mUnlockMinute, mIs24Hr);

        setTimeButtonText(mLockTimeBtn, mLockHourOfDay, mLockMinute);
        setTimeButtonText(mUnlockTimeBtn, mUnlockHourOfDay, mUnlockMinute);

        // The saved state is set before the listener is attached, so restoring it neither
        // reschedules nor cancels any alarm.
        mToggleBtn.setChecked(mIsAlarmOn);
        mToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences preferences = getSharedPreferences();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean(PREF_IS_ALARM_ON, isChecked);
                mIsAlarmOn = isChecked;
                edit.commit();

                // Turning on schedules both alarms with the current times and orientation; turning
                // off cancels both.
                if (isChecked) {
                    setBothAlarms();
                } else {
                    cancelRepeatingTimer();
                }
            }
        });
    }

    private void injectViews() {
        mOrientationSpinner = (Spinner) findViewById(R.id.orientation_spinner);
        mLockTimeBtn = (Button) findViewById(R.id.lock_time_btn);
        mUnlockTimeBtn = (Button) findViewById(R.id.unlock_time_btn);
        mToggleBtn = (ToggleButton) findViewById(R.id.toggleKeepOrientation);
        mLockUnlockBtn = (Button) findViewById(R.id.lock_unlock_btn);
    }

    /**
     * Labels the button by the current auto-rotate state and wires it to flip that state. With
     * auto-rotate on, the button reads Lock Now and a click disables rotation and posts the
     * ongoing lock notification. Otherwise a click re-enables rotation and removes that
     * notification.
     */
    private void setupLockUnlockButton() {
        updateLockButton();
        final Drawable drawable = getResources().getDrawable(R.drawable.ic_action_lock_closed);
        final Drawable unlockedDrawable = getResources().getDrawable(R.drawable.ic_action_lock_open);

        if (mSettingControl != null) {
            mLockUnlockBtn.setText(mSettingControl.isAutoRotate()? "Lock Now": "Unlock Now");
            mLockUnlockBtn.setCompoundDrawablesWithIntrinsicBounds(((mSettingControl.isAutoRotate())? drawable : unlockedDrawable), null, null, null);

            mLockUnlockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (mSettingControl.isAutoRotate()) {
                        notificationManager.notify(R.string.rotation_notification_lock, Util.buildLockNotification(MainActivity.this));
                        mSettingControl.setAutoRotate(SettingControl.DISABLE_ROTATE);
                        updateLockButton();
                    } else {
                        notificationManager.cancel(R.string.rotation_notification_lock);
                        mSettingControl.setAutoRotate(SettingControl.AUTO_ROTATE);
                        updateLockButton();
                    }
                }
            });
        } else {
            Log.e(TAG, "SettingControl is null this should not happen!");
        }

        Util.setTypeFace(mLockTimeBtn, getAssets());
        Util.setTypeFace(mUnlockTimeBtn, getAssets());
    }

    private void setBothAlarms() {
        // Both alarms take the same rotation from the current orientation, so an orientation
        // change has to reschedule both.
        startRepeatingTimer(getCalendar(mLockHourOfDay, mLockMinute), true, getOrientationId(mOrientation));
        startRepeatingTimer(getCalendar(mUnlockHourOfDay, mUnlockMinute), false, getOrientationId(mOrientation));
    }

    /**
     * Only hour and minute matter; the date is today's. The context's time format chooses 12- or
     * 24-hour text, so 22:00 may show as 10:00 PM.
     */
    private void setTimeButtonText(Button button, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);

        button.setText(mTimeFormatter.format(cal.getTime()));
    }

    /**
     * Defaults when nothing is saved: Portrait, alarms off, lock at 22:00, unlock at 06:00, and
     * the 24-hour flag from the system setting.
     */
    private void initPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        mOrientation = sharedPreferences.getString(PREF_ORIENTATION, PORTRAIT);
        mIsAlarmOn = sharedPreferences.getBoolean(PREF_IS_ALARM_ON, false);
        mLockHourOfDay = sharedPreferences.getInt(PREF_LOCK_HOUR_OF_DAY, 22);
        mLockMinute = sharedPreferences.getInt(PREF_LOCK_MINUTE, 0);
        mUnlockHourOfDay = sharedPreferences.getInt(PREF_UNLOCK_HOUR_OF_DAY, 6);
        mUnlockMinute = sharedPreferences.getInt(PREF_UNLOCK_MINUTE, 0);
        mIs24Hr = sharedPreferences.getBoolean(PREF_IS_24, (android.text.format.DateFormat.is24HourFormat(this)));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Delegates to the receiver; calling it again with the same lock flag replaces the earlier
     * alarm of that kind.
     */
    public void startRepeatingTimer(Calendar cal, boolean isLocking, int rotation_id) {
        if (mAlarmReceiver != null) {
            mAlarmReceiver.setAlarm(this, cal, isLocking, rotation_id);
        } else {
            Toast.makeText(this, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels the lock and unlock alarms together.
     */
    public void cancelRepeatingTimer() {
        if (mAlarmReceiver != null) {
            mAlarmReceiver.cancelAlarms(this);
        }else{
            Toast.makeText(this, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.lock_time_btn:
                mLockTimePickerDialog.show(getSupportFragmentManager(),
                        "LockTimePicker");
                break;
            case R.id.unlock_time_btn:
                mUnlockTimePickerDialog.show(getSupportFragmentManager(),
                        "UnlockTimePicker");
                break;
            default:
                break;
        }
    }

    /**
     * When a new lock time is picked, this updates the dialog's start time, the button label and
     * the saved preference. It reschedules only the lock alarm, and only while alarms are on.
     */
    private RadialTimePickerDialog.OnTimeSetListener getLockTimePickListener() {
        return new RadialTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
                final Calendar cal =
                        getCalendar(hourOfDay, minute);
                // Keeps the reused dialog opening at the last chosen time.
                mLockTimePickerDialog.setStartTime(hourOfDay, minute);

                setTimeButtonText(mLockTimeBtn, hourOfDay, minute);

                SharedPreferences settings = getSharedPreferences();
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(PREF_LOCK_HOUR_OF_DAY, hourOfDay);
                editor.putInt(PREF_LOCK_MINUTE, minute);
                editor.commit();

                if (mIsAlarmOn) {
                    startRepeatingTimer(cal, true, getOrientationId(mOrientation));
                }
            }
        };
    }

    /**
     * Returns today's date at the given hour and minute with seconds zeroed; whether that time has
     * already passed is left to AlarmBroadcastReceiver.setAlarm.
     */
    private Calendar getCalendar(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    /**
     * Same flow as the lock listener, but for the unlock alarm, whose time setAlarm moves to the
     * next day when today's has passed.
     */
    private RadialTimePickerDialog.OnTimeSetListener getUnlockTimePickListener() {
        return new RadialTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
                final Calendar cal = getCalendar(hourOfDay, minute);
                mUnlockTimePickerDialog.setStartTime(hourOfDay, minute);

                setTimeButtonText(mUnlockTimeBtn, hourOfDay, minute);

                SharedPreferences settings = getSharedPreferences();
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(PREF_UNLOCK_HOUR_OF_DAY, hourOfDay);
                editor.putInt(PREF_UNLOCK_MINUTE, minute);
                editor.commit();

                if (mIsAlarmOn) {
                    startRepeatingTimer(cal, false, getOrientationId(mOrientation));
                }
            }
        };
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    public SettingControl getSettingControl() {
        return mSettingControl;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Position 0 is stored as Portrait and 1 as Landscape; any other position changes nothing.
        switch (position) {
            case 0:
                // The field is set before rescheduling so that setBothAlarms reads the new
                // rotation.
                mOrientation = PORTRAIT;
                if (mIsAlarmOn) {
                    setBothAlarms();
                }
                edit.putString(PREF_ORIENTATION, PORTRAIT);
                edit.commit();
                break;
            case 1:
                mOrientation = LANDSCAPE;
                if (mIsAlarmOn) {
                    setBothAlarms();
                }
                edit.putString(PREF_ORIENTATION, LANDSCAPE);
                edit.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Only Landscape maps to ROTATION_90; Portrait and any other string give ROTATION_0. For
     * example, choosing Landscape schedules both alarms with ROTATION_90.
     */
    public int getOrientationId(String orientation) {
        return (!orientation.contentEquals(PORTRAIT) && orientation.contentEquals(LANDSCAPE)) ?
                Surface.ROTATION_90 : Surface.ROTATION_0;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the observer from updating this activity's views after it is
        // destroyed.
        getApplicationContext().getContentResolver().unregisterContentObserver(mRotationContentObserver);
    }

    /**
     * Called from the lock button's click handler and from RotationContentObserver, so the label
     * also follows changes made outside this screen, such as by the alarms.
     */
    public void updateLockButton() {
        final Drawable drawable = getResources().getDrawable(R.drawable.ic_action_lock_closed);
        final Drawable unlockedDrawable = getResources().getDrawable(R.drawable.ic_action_lock_open);

        if (mSettingControl.isAutoRotate()) {
            mLockUnlockBtn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            mLockUnlockBtn.setText("Lock Now");
        } else {
            mLockUnlockBtn.setCompoundDrawablesWithIntrinsicBounds(unlockedDrawable, null, null, null);
            mLockUnlockBtn.setText("Unlock Now");
        }
    }
}

/*
 * Thin wrapper that reads and writes the system auto-rotate and fixed-rotation settings for a
 * given context.
 */
package com.garnevel.staystill;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class SettingControl {
    /**
     * Values written to ACCELEROMETER_ROTATION: 0 holds the screen at USER_ROTATION, and 1 lets
     * the sensor rotate it.
     */
    public static final int DISABLE_ROTATE = 0;
    public static final int AUTO_ROTATE = 1;
    private final Context context;
    private static final String TAG = SettingControl.class.getName();

    public SettingControl(Context c) {
        context = c;
    }

    public void setAutoRotate(int autoRotate){
        android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, autoRotate);
    }

    /**
     * The stored rotation applies while auto-rotate is off, which is why the receiver writes it
     * before disabling rotation.
     */
    public void setUserRotation(int rotation_id) {
        android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.USER_ROTATION, rotation_id);
    }

    /**
     * Only the value 1 counts as enabled; a missing setting is logged and reported as disabled.
     */
    public boolean isAutoRotate() {
        boolean result;
        try {
            result = (AUTO_ROTATE == android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION));
        } catch (Settings.SettingNotFoundException e) {
            result = false;
            Log.w(TAG, "Setting not found android.provider.Settings.System.ACCELEROMETER_ROTATION");
        }

        return result;
    }
}

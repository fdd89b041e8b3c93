/*
 * Watches system settings and refreshes MainActivity's lock button when auto-rotate may have
 * changed.
 */
package com.garnevel.staystill;

import android.annotation.TargetApi;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

public class RotationContentObserver extends  ContentObserver {
    /**
     * Compared against the changed URI so that changes to other system settings are ignored.
     */
    Uri mRotationUri = Uri.parse("content://settings/system/accelerometer_rotation");
    private String TAG = this.getClass().getName();
    private final MainActivity mActivity;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public RotationContentObserver(Handler handler, MainActivity activity) {
        super(handler);
        mActivity = activity;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Older callbacks that carry no URI are forwarded with null, which the check below treats
        // as a match, so the button is refreshed on any settings change.
        this.onChange(selfChange, null);
    }

    @TargetApi(16)
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (uri == null || mRotationUri.compareTo(uri) == 0) {
            Log.v(TAG, "Settings change detected " + uri);
            mActivity.updateLockButton();
        }
    }
}

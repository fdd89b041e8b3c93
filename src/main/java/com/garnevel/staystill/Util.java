/*
 * Helpers for the clock font on buttons and for the two rotation-status notifications. Both
 * notifications start from getSimpleBuilder with a shared title. The lock notice is ongoing and
 * opens MainActivity when tapped, while the unlock notice is dismissible and marked auto-cancel.
 */
package com.garnevel.staystill;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;

public class Util {
    /**
     * Creates the typeface from assets on every call; the font path is relative to the assets
     * folder.
     */
    public static void setTypeFace(Button btn, AssetManager assets) {
        Typeface fontsStyle = Typeface.createFromAsset(assets, "fonts/AndroidClockMono-Light.ttf");
        btn.setTypeface(fontsStyle);
    }

    /**
     * @deprecated use {@link #getSimpleBuilder(Context, int)} instead
     */
    @Deprecated
    public static NotificationCompat.Builder getSimpleBuilder(Context context) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Rotation Lock Status");
    }

    public static NotificationCompat.Builder getSimpleBuilder(Context context, int resId) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(resId)
                .setContentTitle("Rotation Lock Status");
    }

    public static Notification buildLockNotification(Context context) {
        Intent intent = getMainIntent(context);
        NotificationCompat.Builder builder = getSimpleBuilder(context, R.drawable.ic_stat_screen_locked_to_portrait);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across lock
        // notifications.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentText("Locked Orientation");
        builder.setContentIntent(pendingIntent);
        // Ongoing keeps the lock notice from being swiped away until it is replaced or cancelled.
        builder.setOngoing(true);
        return builder.build();
    }

    public static Notification buildUnLockNotification(Context context) {
        NotificationCompat.Builder builder = getSimpleBuilder(context, R.drawable.ic_stat_screen_rotation);
        builder.setContentText("Unlocked Orientation");
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        return builder.build();
    }

    /**
     * MAIN with LAUNCHER matches the intent the home screen uses to start MainActivity.
     */
    private static Intent getMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }
}

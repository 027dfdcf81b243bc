/*
 * Builds and posts the notification that tells the user a rest period is over. fire creates the
 * rest-alert channel the first time it is needed on Android O and later. It takes the title and
 * body from the intent's extras, falling back to fixed English texts when either is missing or
 * empty. It attaches a tap action that brings MainActivity to the front, and because every alert
 * uses the same notification id, a new alert replaces the last one instead of stacking.
 */
package app.lanleren.opengym;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Posts the rest-over alert that {@link RestAlertReceiver} is sent when a rest ends. */
final class RestAlert {
    static final String CHANNEL_ID = "rest-alert";
    static final int NOTIFICATION_ID = 3002;

    private RestAlert() {}

    static void fire(Context ctx, Intent intent) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager nothing is posted, and the call returns quietly.
        if (nm == null) return;
        // Channels exist only from API 26; the channel is created only when it is missing, so
        // later alerts reuse it as it stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                ctx.getString(R.string.rest_channel_name), NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(ctx.getString(R.string.rest_channel_desc));
            nm.createNotificationChannel(ch);
        }
        // The alarm that sends this broadcast may give its own texts; the defaults stand in.
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        if (title == null || title.isEmpty()) title = "Rest is over";
        if (body == null || body.isEmpty()) body = "Time for your next set";
        Intent open = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using NOTIFICATION_ID as the request code with FLAG_UPDATE_CURRENT keeps one
        // PendingIntent slot for every alert; Android 12 and later require a mutability flag,
        // hence FLAG_IMMUTABLE.
        PendingIntent tap = PendingIntent.getActivity(ctx, NOTIFICATION_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before O the builder takes no channel id, so the plain constructor is used there.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CHANNEL_ID)
            : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_dumbbell)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(tap);
        // The fixed id replaces an earlier rest alert.
        nm.notify(NOTIFICATION_ID, b.build());
    }
}

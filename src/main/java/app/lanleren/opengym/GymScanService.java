/*
 * Runs one time-capped foreground location scan and decides from its fixes whether the user
 * reached a gym. onStartCommand enters the foreground, starts a handler thread, picks a provider
 * and asks for updates every SCAN_INTERVAL_MS, with a timeout of SCAN_MAX_MS. Each fix first asks
 * GymReminder.skipNow whether to stop. Otherwise it measures the distance to each stored gym and
 * passes the distances and radii to GymReminderRules. finish is the single exit: guarded by
 * running, it removes updates, logs a summary note, quits the thread and stops the service, and
 * onDestroy routes through it too.
 */
package app.lanleren.opengym;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A short foreground location scan: it asks for precise fixes until one
 * lands inside a gym's radius, the fix is away from every gym, the rules
 * say to skip, or the time cap runs out.
 */
public class GymScanService extends Service implements LocationListener {
    /**
     * The channel whose name follows the stored scan label; the notification ID stays fixed for
     * the whole scan.
     */
    static final String CHANNEL_ID = "gym-reminder-check";
    static final int NOTIFICATION_ID = 3001;

    private LocationManager lm;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Set when a scan begins and cleared by finish, so a second start or a second finish does
     * nothing.
     */
    private boolean running;
    private long startedAt;
    /**
     * Counts delivered fixes, for the note written by finish.
     */
    private int fixes;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * startForeground runs on every start command, before the running check, so a repeated start
     * while a scan is active still posts the notification and then returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context ctx = getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification(ctx),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification(ctx));
            }
        } catch (Exception e) {
            /* The foreground start was refused: note it and stop. */
            GymReminder.note(ctx, "check: could not start (" +
                e.getClass().getSimpleName() + ")");
            // When the start is refused, running is still false and no thread exists, so stopping
            // is all that is needed.
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start leaves the running scan and its original time cap in place.
        if (running) return START_NOT_STICKY;
        running = true;
        startedAt = System.currentTimeMillis();

        // Location callbacks and the time cap both run on this thread, off the main thread.
        thread = new HandlerThread("opengym-gym-scan");
        thread.start();
        handler = new Handler(thread.getLooper());

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = provider(lm);
        if (provider == null || !GymReminder.hasFine(ctx)) {
            /* No enabled provider, or no fine location permission. */
            finish("no location");
            return START_NOT_STICKY;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The duration limit makes the platform end delivery after SCAN_MAX_MS even apart
                // from the timeout below. The executor hands each callback to the scan thread.
                LocationRequest request =
                    new LocationRequest.Builder(
                        GymReminderRules.SCAN_INTERVAL_MS)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(5000)
                        .setDurationMillis(GymReminderRules.SCAN_MAX_MS)
                        .build();
                lm.requestLocationUpdates(provider, request,
                    command -> handler.post(command), this);
            } else {
                // A minimum distance of 0 means updates are limited only by the interval.
                lm.requestLocationUpdates(provider, GymReminderRules.SCAN_INTERVAL_MS, 0,
                    this, thread.getLooper());
            }
        } catch (Exception e) {
            finish("no location (" + e.getClass().getSimpleName() + ")");
            return START_NOT_STICKY;
        }
        // The time cap starts counting from here; finish removes it when the scan ends earlier.
        handler.postDelayed(() -> finish("time up"), GymReminderRules.SCAN_MAX_MS);
        GymReminder.note(ctx, "check: watching with " + provider);
        return START_NOT_STICKY;
    }

    /** The first enabled provider in order of preference, or null. */
    private static String provider(LocationManager lm) {
        // Uses the same preference order as GymReminderPlugin.currentPosition; a provider whose
        // check throws is skipped.
        if (lm == null) return null;
        for (String p : new String[] {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? LocationManager.FUSED_PROVIDER : null,
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER }) {
            try {
                if (p != null && lm.getAllProviders().contains(p)
                        && lm.isProviderEnabled(p)) return p;
            } catch (Exception ignored) {}
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignores fixes that arrive after finish.
        if (!running || location == null) return;
        fixes++;
        Context ctx = getApplicationContext();
        Calendar now = Calendar.getInstance();
        /* Stop as soon as the rules say to skip. */
        String stop = GymReminder.skipNow(ctx, now);
        if (stop != null) {
            finish("settled (" + stop + ")");
            return;
        }
        JSONObject config = GymReminder.config(ctx);
        JSONArray gyms = config == null ? null : config.optJSONArray("gyms");
        // At most the first MAX_GYMS gyms are checked.
        int count = gyms == null ? 0 : Math.min(gyms.length(), GymReminder.MAX_GYMS);
        double[] distances = new double[count];
        double[] radii = new double[count];
        String[] gymIds = new String[count];
        float[] result = new float[1];
        for (int i = 0; i < count; i++) {
            JSONObject g = gyms.optJSONObject(i);
            // A non-object entry gets distance MAX_VALUE and radius 0. It can never hold the fix,
            // and because MAX_VALUE exceeds its 1050 m away limit (800 + 250) it never keeps the
            // scan alive.
            if (g == null) { distances[i] = Double.MAX_VALUE; continue; }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                g.optDouble("lat"), g.optDouble("lng"), result);
            distances[i] = result[0];
            // Radius is clamped to 50..500 m, default 100; 30 becomes 50, and 800 becomes 500.
            radii[i] = Math.max(50, Math.min(500, g.optDouble("radius", 100)));
            gymIds[i] = g.optString("id", "");
        }
        int inside = GymReminderRules.insideOf(distances, radii,
            location.hasAccuracy() ? location.getAccuracy() : 1000);
        if (inside >= 0) {
            GymReminder.arrive(ctx, gymIds[inside], now);
            finish("inside after " + (System.currentTimeMillis() - startedAt) / 1000 + " s");
        } else if (count == 0 || GymReminderRules.awayFromAll(distances, radii)) {
            /* No gyms, or far from all of them. */
            finish("left the area");
        }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    /**
     * Synchronized because it is reached from the scan thread (fixes and timeout) and from
     * onDestroy on the main thread. stopSelf leads to onDestroy, whose call returns early on the
     * running guard.
     */
    private synchronized void finish(String reason) {
        if (!running) return;
        running = false;
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        GymReminder.note(getApplicationContext(), "check: ended, " + reason +
            ", " + fixes + " fixes in " + (System.currentTimeMillis() - startedAt) / 1000 + " s");
        // Drops the pending time cap and any queued callbacks before the thread quits.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        finish("stopped");
        super.onDestroy();
    }

    /* ── Notification ────────────────────────────────────────────────── */
    private static Notification notification(Context ctx) {
        /* The label comes from the stored status, with an English default. */
        String label = GymReminder.status(ctx).optString("scan", "");
        // Used when the stored status has no scan label.
        if (label.isEmpty()) label = "Checking if you made it to the gym";
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
            // Recreated whenever the label differs, so the channel's name tracks the current
            // stored label.
            if (existing == null || !label.contentEquals(existing.getName())) {
                /* Quiet channel without a badge, named after the label. */
                NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_MIN);
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }
        Notification.Builder builder =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID)
                : new Notification.Builder(ctx);
        builder.setSmallIcon(R.drawable.ic_stat_dumbbell)
            .setContentTitle(label)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE);
        // Before Android 8 there are no channels, so the minimum priority is set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }
        return builder.build();
    }
}

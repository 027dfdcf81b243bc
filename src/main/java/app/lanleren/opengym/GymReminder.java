package app.lanleren.opengym;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers/tears down proximity alerts around the configured gyms and
 * decides, when one fires, whether to post the gym nudge notification.
 *
 * Decisions use the stored config and status, the gyms window, the
 * server-confirmed "already trained" flag, and a fired-once-per-day marker.
 */
final class GymReminder {

  static final String PREFS = "opengym_gym_reminder";
  static final String CHANNEL_ID = "gym-reminder";
  static final int NOTIFICATION_ID = 3000;
  static final int MAX_GYMS = 20;
  static final String TAG = "OpenGymGym";
  static final long ARM_GRACE_MS = 90_000;

  static String actionEnter(Context ctx) { return ctx.getPackageName() + ".GYM_ENTER"; }
  static String actionCheck(Context ctx) { return ctx.getPackageName() + ".GYM_CHECK"; }
  static String actionOpen(Context ctx)  { return ctx.getPackageName() + ".GYM_REMINDER_OPEN"; }

  // Connect/read timeout and wait limit of the server check.
  static final long SERVER_CHECK_MS = 3_000;

  /**
   * The check alarm uses base+40, just past the 2*MAX_GYMS alert slots (46300–46339); raising
   * MAX_GYMS above 20 would make near slots collide with it.
   */
  private static final int REQUEST_BASE = 46300; // outer gym N = base+N, near N = base+20+N

  private GymReminder() {}

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // ── config / status mirror ─────────────────────────────────────────────────

  static void saveConfig(Context ctx, JSONObject c) {
    prefs(ctx).edit().putString("config", c.toString()).apply();
  }

  static JSONObject config(Context ctx) {
    try {
      String s = prefs(ctx).getString("config", null);
      return s == null ? null : new JSONObject(s);
    } catch (Exception e) { return null; }
  }

  static void saveStatus(Context ctx, JSONObject s) {
    prefs(ctx).edit().putString("status", s.toString()).apply();
  }

  static JSONObject status(Context ctx) {
    try {
      String s = prefs(ctx).getString("status", null);
      // Callers read status with opt defaults, so an absent or unreadable status behaves like an
      // empty one. A null config, by contrast, means off.
      return s == null ? new JSONObject() : new JSONObject(s);
    } catch (Exception e) { return new JSONObject(); }
  }

  /** The server credentials, sealed with NudgeCheck; removed when there is no server. */
  static void saveServer(Context ctx, JSONObject server) {
    SharedPreferences.Editor e = prefs(ctx).edit();
    // A config without a server URL removes the stored credentials.
    String[] sealed = (server == null || server.optString("server", "").isEmpty())
        ? null : NudgeCheck.seal(server.toString());
    if (sealed == null) e.remove("authIv").remove("auth");
    else e.putString("authIv", sealed[0]).putString("auth", sealed[1]);
    e.apply();
  }

  static JSONObject server(Context ctx) {
    SharedPreferences p = prefs(ctx);
    String json = NudgeCheck.open(p.getString("authIv", null), p.getString("auth", null));
    if (json == null) return null;
    try { return new JSONObject(json); } catch (Exception e) { return null; }
  }

  // ── diagnostics ────────────────────────────────────────────────────────────

  /**
   * Records a decision in logcat (adb logcat -s OpenGymGym) and keeps the
   * latest one in prefs as "lastNote".
   */
  static void note(Context ctx, String event) {
    Log.i(TAG, event);
    prefs(ctx).edit().putString("lastNote", event).apply();
  }

  // ── permissions ────────────────────────────────────────────────────────────

  static boolean hasFine(Context ctx) {
    return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  static boolean hasBackground(Context ctx) {
    // Before Android 10, fine location also covers background access.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasFine(ctx);
    return ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  // ── proximity alerts ───────────────────────────────────────────────────────
  //
  // The system reports region crossings to our receiver; each gym gets an
  // outer alert and a wider "near" alert.

  /** The broadcast for one alert slot: slots from MAX_GYMS up are the near
   *  alerts and carry the "near" extra. */
  private static PendingIntent alertIntent(Context ctx, int slot, String gymId,
                                           int flags) {
    Intent intent = new Intent(ctx, GymReminderReceiver.class)
        .setAction(actionEnter(ctx));
    if (gymId != null) intent.putExtra("gym", gymId);
    if (slot >= MAX_GYMS) intent.putExtra("near", true);
    // On Android 12+ the alert intent must be mutable: the system adds the KEY_PROXIMITY_ENTERING
    // extra when it fires, and onAlert treats a missing extra as an exit and ignores it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
    return PendingIntent.getBroadcast(ctx, REQUEST_BASE + slot, intent, flags);
  }

  /** Tear down every registered proximity alert. */
  static void unregister(Context ctx) {
    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    for (int i = 0; i < MAX_GYMS * 2; i++) {
      // Extras are not part of PendingIntent matching, so a null gym id still finds each slot's
      // intent; FLAG_NO_CREATE returns null for slots never armed.
      PendingIntent pi = alertIntent(ctx, i, null, PendingIntent.FLAG_NO_CREATE);
      if (pi == null) continue;
      try {
        if (lm != null) lm.removeProximityAlert(pi);
      } catch (Exception ignored) { /* already gone */ }
      // Cancelling makes the next FLAG_NO_CREATE lookup return null, so a later unregister skips
      // this slot.
      pi.cancel();
    }
    prefs(ctx).edit().putInt("watching", 0).apply();
  }

  /**
   * (Re)arm a proximity alert around every configured gym (radius clamped to
   * 50–500 m) plus a wider early-check alert.
   *
   * @return how many gyms are now armed
   */
  static int register(Context ctx) {
    // Clears every slot first, so gyms dropped from the config lose their alerts. The early
    // returns below leave nothing armed and watching at 0.
    unregister(ctx);
    JSONObject c = config(ctx);
    if (c == null || !c.optBoolean("on", false) || !hasFine(ctx)) return 0;
    LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) return 0;
    JSONArray gyms = c.optJSONArray("gyms");
    int armed = 0;
    // Only the first MAX_GYMS entries are used; the slot is the array index, so skipped entries
    // leave unused slots.
    for (int i = 0; gyms != null && i < gyms.length()
        && i < MAX_GYMS; i++) {
      JSONObject g = gyms.optJSONObject(i);
      if (g == null) continue;
      double lat = g.optDouble("lat", Double.NaN), lng = g.optDouble("lng", Double.NaN);
      // Missing radius gives 100 m; 20 becomes 50, 1000 becomes 500.
      float radius = (float) Math.max(50, Math.min(500, g.optDouble("radius", 100)));
      if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
      try {
        lm.addProximityAlert(lat, lng, radius, -1,
            alertIntent(ctx, i, g.optString("id", ""), PendingIntent.FLAG_UPDATE_CURRENT));
        // The near alert sits in slot i+MAX_GYMS, which is what marks it "near" in alertIntent.
        lm.addProximityAlert(lat, lng,
            (float) GymReminderRules.approachOf(radius), -1,
            alertIntent(ctx, i + MAX_GYMS, g.optString("id", ""),
                PendingIntent.FLAG_UPDATE_CURRENT));
        armed++;
      } catch (SecurityException e) {
        // Gyms armed before the revocation stay armed and are counted.
        break; // permission revoked mid-loop: stop arming
      }
    }
    // Arming time: onAlert ignores fires inside a short grace window after
    // registration (see ARM_GRACE_MS).
    prefs(ctx).edit().putInt("watching", armed).putLong("armedAt", System.currentTimeMillis()).apply();
    return armed;
  }

  /** How many gym regions are currently armed. */
  static int watching(Context ctx) {
    return prefs(ctx).getInt("watching", 0);
  }

  // ── fire handling (called from the receiver) ───────────────────────────────

  /** Dispatch a proximity alert: only entering counts; a near alert starts
   *  the check, an outer alert is an arrival. */
  static void onAlert(Context ctx, Intent intent) {
    // Proximity alerts also fire on exit; only entering is handled.
    if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) return;
    // Fires right after arming are ignored.
    SharedPreferences p = prefs(ctx);
    // A missing armedAt reads as 0, so the grace check passes. For example, armed at 10:00:00, an
    // enter at 10:01:00 (60 s) is dropped and one at 10:01:31 counts. Re-registering restarts the
    // window.
    if (System.currentTimeMillis() - p.getLong("armedAt", 0) < ARM_GRACE_MS) return;
    if (intent.getBooleanExtra("near", false)) {
      startCheck(ctx, intent.getStringExtra("gym"), Calendar.getInstance());
    } else {
      arrive(ctx, intent.getStringExtra("gym"), Calendar.getInstance());
    }
  }

  /**
   * The last gate before the check machinery starts: skips when the reminder
   * would be quiet anyway or the daily scan quota is spent, and counts only
   * scans that were actually launched.
   */
  static void startCheck(Context ctx, String gymId, Calendar now) {
    String skip = skipNow(ctx, now);
    if (skip != null) { note(ctx, "near " + gymId + ": no check (" + skip + ")"); return; }
    SharedPreferences p = prefs(ctx);
    String today = GymReminderRules.isoOf(now);
    // The scan count only carries over while the stored day is today.
    String scanDay = p.getString("scanDay", "");
    // A count from another day is discarded, e.g. scanDay yesterday with scans 3 reads as 0.
    int scans = today.equals(scanDay) ? p.getInt("scans", 0) : 0;
    if (!GymReminderRules.mayScan(scanDay, scans, today)) {
      note(ctx, "near " + gymId + ": no check (3 today)");
      return;
    }
    String via = launchCheck(ctx);
    if (via == null) {
      note(ctx, "near " + gymId + ": check refused (background start not allowed)");
      return;
    }
    // Counted only after a launch succeeded, so refused launches do not use up the quota.
    p.edit().putString("scanDay", today).putInt("scans", scans + 1).apply();
    note(ctx, "near " + gymId + ": check started (" + via + ")");
  }

  /**
   * Whether launching the background check can be relied on: always before
   * Android 12, otherwise when battery optimisation is ignored or exact
   * alarms may be scheduled.
   */
  static boolean quickCheckAllowed(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    if (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return true;
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    return am != null && am.canScheduleExactAlarms();
  }

  /**
   * Starts the background check service, reporting which road carried it
   * (logged by the caller) or null on refusal.
   *
   *   direct  the service was started right away.
   *   alarm   on 12+, an exact alarm (request id 46340) fires the receiver
   *           about 500 ms later to start it.
   */
  static String launchCheck(Context ctx) {
    if (startScan(ctx)) return "direct";
    // Before Android 12 there is no alarm fallback.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null || !am.canScheduleExactAlarms()) return null;
    Intent i = new Intent(ctx, GymReminderReceiver.class).setAction(actionCheck(ctx));
    // FLAG_UPDATE_CURRENT on a fixed request code means a second launch replaces the pending alarm
    // rather than adding one.
    PendingIntent pi = PendingIntent.getBroadcast(ctx, REQUEST_BASE + 2 * MAX_GYMS, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
          System.currentTimeMillis() + 500, pi);
      return "alarm";
    } catch (SecurityException e) {
      return null;
    }
  }

  /**
   * Starts the background check service (as a foreground service on 8+).
   * Returns false when the start was refused.
   */
  static boolean startScan(Context ctx) {
    try {
      Intent i = new Intent(ctx, GymScanService.class);
      // A service started this way must call startForeground within the system time limit, or the
      // app is stopped.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
      else ctx.startService(i);
      return true;
    } catch (Exception e) {
      // One grep-able line a tester can act on (never the exception message).
      Log.i(TAG, "check: start refused (" + e.getClass().getSimpleName() + ")");
      return false;
    }
  }

  // ── the decision ───────────────────────────────────────────────────────────

  /** Why the reminder should stay quiet now, or null when it may fire. */
  static String skipNow(Context ctx, Calendar now) {
    JSONObject c = config(ctx);
    if (c == null) return "off";
    JSONObject st = status(ctx);
    JSONObject win = c.optJSONObject("window");
    JSONArray gyms = c.optJSONArray("gyms");
    return GymReminderRules.skipReason(
        c.optBoolean("on", false),
        gyms == null ? 0 : gyms.length(),
        win == null ? null : win.optString("from", null),
        win == null ? null : win.optString("to", null),
        st.optString("trainedOn", ""),
        st.optString("quietOn", ""),
        st.optLong("activeSince", 0),
        prefs(ctx).getString("lastFired", ""),
        now);
  }

  /**
   * An outer alert fired: arrival at the gym. Posts the nudge unless a skip
   * reason applies or the server says today's training is already done.
   */
  static boolean arrive(Context ctx, String gymId, Calendar now) {
    // Serialises arrivals so two outer alerts handled together cannot both pass the lastFired
    // check and post twice.
    synchronized (GymReminder.class) {
      JSONObject c = config(ctx);
      if (c == null) return false;
      JSONObject st = status(ctx);
      JSONArray gyms = c.optJSONArray("gyms");
      SharedPreferences p = prefs(ctx);
      String skip = skipNow(ctx, now);
      if (skip != null) {
        note(ctx, "at " + gymId + ": quiet (" + skip + ")");
        return false;
      }
      String iso = GymReminderRules.isoOf(now);
      // Training completed on another device, as reported by the server,
      // is remembered as trained today.
      if (trainedElsewhere(ctx, iso)) {
        // A failed write is ignored; it only affects later skip checks.
        try { saveStatus(ctx, status(ctx).put("trainedOn", iso)); } catch (Exception ignored) {}
        note(ctx, "at " + gymId + ": quiet (trained on another device)");
        return false;
      }
      JSONObject gym = null;
      for (int i = 0; gyms != null && i < gyms.length(); i++) {
        JSONObject g = gyms.optJSONObject(i);
        // There is no break, so the last gym with the id wins. A missing id is stored as "", so
        // gyms without an id match each other.
        if (g != null && g.optString("id", "").equals(gymId)) gym = g;
      }
      // A gym's own text replaces the status body.
      String title = st.optString("title", ""), body = st.optString("body", "");
      // Text that is only whitespace is ignored; otherwise it is used untrimmed.
      if (gym != null && !gym.optString("text", "").trim().isEmpty()) body = gym.optString("text");
      if (title.isEmpty()) title = "Gym spotted";
      if (body.isEmpty()) body = "Ready for your workout? \uD83D\uDCAA";
      // lastFired is written only after a successful post, so a failed post leaves the day open
      // for a later alert.
      if (!post(ctx, title, body, st.optString("channel", ""))) return false;
      p.edit().putString("lastFired", iso).apply();
      note(ctx, "at " + gymId + ": posted");
      return true;
    }
  }

  /** Whether the active network reports internet capability. */
  private static boolean online(Context ctx) {
    try {
      ConnectivityManager cm = (ConnectivityManager)
          ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return false;
      Network n = cm.getActiveNetwork();
      NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
      return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) { return false; }
  }

  /**
   * Server-confirmed "already trained" for the given day. Any failure — no
   * server, offline, non-200, no answer in time — is "not done".
   */
  static boolean trainedElsewhere(Context ctx, String today) {
    JSONObject server = server(ctx);
    // Trailing slashes are stripped so the path is not doubled, e.g. "host//" becomes "host".
    String base = server == null ? "" : server.optString("server", "").replaceAll("/+$", "");
    if (base.isEmpty()) return false;
    if (!online(ctx)) { note(ctx, "server check skipped (offline)"); return false; }
    JSONObject headers = server.optJSONObject("headers");
    // Daemon thread, so a hung request cannot keep the process alive; the executor is per call and
    // shut down in the finally block.
    ExecutorService ex = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "opengym-gym-check"); t.setDaemon(true); return t;
    });
    long t0 = System.currentTimeMillis();
    Future<Boolean> future = ex.submit(() -> {
      HttpURLConnection c = (HttpURLConnection)
          new URL(base + "/api/nudge-check?date="
              + URLEncoder.encode(today, "UTF-8")).openConnection();
      try {
        c.setConnectTimeout((int) SERVER_CHECK_MS);
        c.setReadTimeout((int) SERVER_CHECK_MS);
        // A redirect is not followed; its 3xx code is not 200, so it reads as "not done".
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        if (headers != null) {
          Iterator<String> it = headers.keys();
          while (it.hasNext()) { String k = it.next(); c.setRequestProperty(k, headers.optString(k)); }
        }
        if (c.getResponseCode() != 200) return false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
          // Stops reading once 8192 bytes are buffered. The last chunk can push it to at most
          // 9215; with full 1024-byte reads it stops at 8192.
          byte[] buf = new byte[1024]; int n; while ((n = in.read(buf)) > 0 && out.size() < 8192) out.write(buf, 0, n);
        }
        // A body cut off at the cap fails to parse, and the exception surfaces from future.get
        // below as "not done". Only a JSON boolean true for "done" counts; the string "true" does
        // not.
        JSONObject a = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        // Only a reply for the day we asked about counts.
        return today.equals(a.optString("date", null)) && Boolean.TRUE.equals(a.opt("done"));
      } finally {
        c.disconnect();
      }
    });
    boolean done;
    try {
      // Bounds the whole exchange to SERVER_CHECK_MS, although connect and read timeouts together
      // could take twice that.
      done = future.get(SERVER_CHECK_MS, TimeUnit.MILLISECONDS);
      note(ctx, "server check: " + (done ? "done" : "not done") + " in "
          + (System.currentTimeMillis() - t0) + " ms");
    } catch (Exception e) {
      future.cancel(true);
      note(ctx, "server check: no answer (" + e.getClass().getSimpleName() + ") after "
          + (System.currentTimeMillis() - t0) + " ms");
      return false;
    } finally {
      ex.shutdownNow();
    }
    return done;
  }

  /** Post the gym nudge; false when notifications are off or posting fails
   *  (the caller then does not mark the day fired). */
  static boolean post(Context ctx, String title, String body, String channelName) {
    NotificationManager nm = (NotificationManager)
        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null || !nm.areNotificationsEnabled()) return false;
    // The channel is created once; a different channelName later has no effect on the existing
    // channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && nm.getNotificationChannel(CHANNEL_ID) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
          channelName.isEmpty() ? "Gym reminder" : channelName,
          NotificationManager.IMPORTANCE_DEFAULT);
      nm.createNotificationChannel(ch);
    }
    Intent open = new Intent(ctx, MainActivity.class).setAction(actionOpen(ctx));
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent tap = PendingIntent.getActivity(ctx, NOTIFICATION_ID, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(ctx, CHANNEL_ID)
        : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_dumbbell)
     .setContentTitle(title)
     .setContentText(body)
     .setStyle(new Notification.BigTextStyle().bigText(body))
     .setAutoCancel(true)
     .setShowWhen(true)
     .setWhen(System.currentTimeMillis())
     .setCategory(Notification.CATEGORY_REMINDER)
     .setContentIntent(tap);
    try {
      // The fixed id replaces an earlier nudge instead of stacking another.
      nm.notify(NOTIFICATION_ID, b.build());
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}

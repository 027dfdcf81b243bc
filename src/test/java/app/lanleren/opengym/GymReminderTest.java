/*
 * Runs the gym reminder through the bridge and its Android entry points under Robolectric.
 * configure arms proximity alerts for each gym, and alerts from the location manager either post a
 * nudge or start GymScanService. A local HTTP server plays the sync server that can report the day
 * as already trained. Tests read the shared GymReminder preferences file, especially the lastNote
 * left after each decision, along with the notification and location shadows. Setup enables GPS,
 * reports a metered internet connection and launches the app.
 */
package app.lanleren.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GymReminderTest {
    /**
     * Position of the first gym; the second sits one degree of latitude further north, far beyond
     * any radius.
     */
    private static final double LAT = 59.9139, LNG = 10.7522;
    private AppStart.Web web;
    private Application app;
    private NotificationManager nm;
    private LocationManager lm;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        web = AppStart.Web.launch(null);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestHost.network(app, NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(GymReminder.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The first gym has its own radius and nudge text, and the second uses the defaults.
     */
    private static JSONObject config(boolean on) throws Exception {
        JSONArray gyms = new JSONArray()
            .put(new JSONObject().put("id", "sats").put("lat", LAT).put("lng", LNG).put("radius", 80).put("text", "Leg day"))
            .put(new JSONObject().put("id", "far").put("lat", LAT + 1).put("lng", LNG));
        return new JSONObject().put("on", on).put("gyms", gyms);
    }

    /** Grants fine location and configures the reminder through the bridge, past the grace window. */
    private JSONObject configure() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject reply = web.call("GymReminder", "configure", new JSONObject().put("config", config(true)));
        // Moves armedAt to just past ARM_GRACE_MS ago, because alerts that arrive sooner after
        // arming are ignored.
        prefs().edit().putLong("armedAt", System.currentTimeMillis() - GymReminder.ARM_GRACE_MS - 1).commit();
        return reply;
    }

    /** Fires the proximity alert that register armed in this slot, as the location manager does,
     *  and waits until the receiver's thread has decided. */
    private void alert(int slot, boolean entering) throws Exception {
        // Clears lastNote so each alert's decision can be read on its own.
        prefs().edit().putString("lastNote", "").commit();
        // FLAG_NO_CREATE only looks up an existing PendingIntent at request code 46300 + slot, so
        // null means that slot was never armed; the component and action must match the armed
        // intent.
        PendingIntent pi = PendingIntent.getBroadcast(app, 46300 + slot,
            new Intent(app, GymReminderReceiver.class).setAction(GymReminder.actionEnter(app)),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("slot " + slot + " is armed", pi);
        // The extra tells whether the fix entered or left the region, as the location manager
        // reports it.
        pi.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
        // The receiver does its work on a thread named opengym-gym; once no such thread is alive,
        // the decision and its note are written.
        assertTrue(TestHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getName().equals("opengym-gym"))));
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void configureArmsTheGymsAndGetReportsAndRearms() throws Exception {
        // configure with no config fails.
        assertFalse(web.call("GymReminder", "configure", null).getBoolean("success"));
        JSONObject data = configure().getJSONObject("data");
        assertEquals(2, data.getInt("watching"));
        assertEquals("granted", data.getJSONObject("permission").getString("location"));

        GymReminder.unregister(app); // the alerts are gone, as after a reboot
        // get rearms from the stored config, so it still reports two gyms and returns the config
        // as saved.
        data = web.call("GymReminder", "get", null).getJSONObject("data");
        assertEquals(2, data.getInt("watching"));
        assertEquals("sats", data.getJSONObject("config").getJSONArray("gyms").getJSONObject(0).getString("id"));
    }

    @Test
    public void statusAndServerAreStoredAndServerIsSealed() throws Exception {
        web.call("GymReminder", "status", new JSONObject().put("trainedOn", "2026-12-01")
            .put("activeSince", 1_700_000_000_000L).put("title", "Gym?"));
        // GymReminder.status reads back exactly the fields the status call stored.
        JSONObject status = GymReminder.status(app);
        assertEquals("2026-12-01", status.getString("trainedOn"));
        assertEquals(1_700_000_000_000L, status.getLong("activeSince"));
        assertEquals("Gym?", status.getString("title"));

        web.call("GymReminder", "server", new JSONObject().put("server", "http://127.0.0.1:9")
            .put("headers", new JSONObject().put("Authorization", "Bearer secret")));
        // The headers come back intact through server, yet the stored auth preference never
        // contains the token in plain form.
        assertEquals("Bearer secret", GymReminder.server(app).getJSONObject("headers").getString("Authorization"));
        assertFalse(prefs().getString("auth", "").contains("secret"));
        // An empty server clears the setting, after which server returns null.
        web.call("GymReminder", "server", new JSONObject().put("server", ""));
        assertNull(GymReminder.server(app));
    }

    @Test
    public void permissionRequestsRunTheirFlows() throws Exception {
        // With no grant, location reads prompt, while notifications already read granted.
        JSONObject p = web.call("GymReminder", "permission", null).getJSONObject("data");
        assertEquals("prompt", p.getString("location"));
        assertEquals("granted", p.getString("notifications"));

        JSONObject message = new JSONObject().put("pluginId", "GymReminder").put("methodName", "requestBackground");
        web.post(message);
        ShadowActivity activity = shadowOf(web.activity);
        // Foreground is asked first; the user grants it, and background with it, so the chained
        // background request is answered at once.
        assertTrue(TestHost.waitFor(() -> activity.getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // new int[2] is two zeros, and zero is PERMISSION_GRANTED, so both results report a grant.
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        p = web.await(message.getString("callbackId"), 5000).getJSONObject("data");
        assertEquals("granted", p.getString("location"));
        assertEquals("granted", p.getString("background"));
    }

    @Test
    public void openSettingsOpensTheAppsDetails() throws Exception {
        // openSettings starts the system's app-details screen for this package.
        web.call("GymReminder", "openSettings", null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
    }

    @Test
    public void currentPositionAnswersWithAFixOrRejects() throws Exception {
        // Without location permission the call rejects before asking for a fix.
        assertEquals("location not allowed", web.call("GymReminder", "currentPosition", null)
            .getJSONObject("error").getString("message"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject message = new JSONObject().put("pluginId", "GymReminder").put("methodName", "currentPosition");
        web.post(message);
        // The fix is only simulated once a request is registered; before that the location manager
        // has no listener to deliver it to.
        assertTrue(TestHost.waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        shadowOf(lm).simulateLocation(fix(LAT, LNG, 12));
        JSONObject data = web.await(message.getString("callbackId"), 5000).getJSONObject("data");
        assertEquals(LAT, data.getDouble("lat"), 1e-9);
        assertEquals(12, data.getDouble("accuracy"), 1e-9);

        // Below API 30, a request with no fix in 25 s is removed when the call falls back.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT reads 29 only while this call is posted, so it takes the pre-30 path; the value
        // is restored before the clock moves.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        web.post(message.put("callbackId", "old"));
        assertTrue(TestHost.waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Advancing the main looper 25 s passes the timeout: a reply must arrive under old, and
        // the GPS request must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertNotNull(web.await("old", 5000));
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void openEventFiresForTheNudgesLaunchAndNewIntent() throws Exception {
        // The nudge's own tap intent opens the app.
        assertTrue(GymReminder.post(app, "Gym spotted", "Ready?", ""));
        Intent tap = shadowOf(shadowOf(nm).getNotification(GymReminder.NOTIFICATION_ID).contentIntent).getSavedIntent();
        // Launching with a copy of that intent plays a tap on the nudge.
        web = AppStart.Web.launch(new Intent(tap));
        JSONObject listen = new JSONObject().put("pluginId", "GymReminder").put("methodName", "addListener")
            .put("options", new JSONObject().put("eventName", "open"));
        web.post(listen);
        // A reply must arrive under the listener's callbackId; take then marks everything so far
        // as read, so the next await only sees what the new intent causes.
        assertNotNull(web.await(listen.getString("callbackId"), 5000));
        web.take();
        // newIntent delivers the open action to the running activity, which must send a fresh
        // event.
        web.controller.newIntent(new Intent(app, MainActivity.class).setAction(GymReminder.actionOpen(app)));
        assertNotNull(web.await(listen.getString("callbackId"), 5000));
    }

    @Test
    public void outerAlertPostsTheNudgeOncePerDayAndNearAlertStartsTheCheck() throws Exception {
        configure();
        web.call("GymReminder", "status", new JSONObject().put("title", "At the gym"));
        // An exit alert posts nothing.
        alert(0, false); // an exit
        assertNull(shadowOf(nm).getNotification(GymReminder.NOTIFICATION_ID));
        // An entry alert at slot 0, the first gym, posts the nudge with that gym's own text.
        alert(0, true);
        assertEquals("at sats: posted", prefs().getString("lastNote", ""));
        assertEquals("Leg day", shadowOf(nm).getNotification(GymReminder.NOTIFICATION_ID)
            .extras.getString("android.text"));
        // A second entry on the same day stays quiet, because the nudge has already fired.
        alert(0, true);
        assertEquals("at sats: quiet (fired)", prefs().getString("lastNote", ""));

        // Removing lastFired reopens the day for the next alert.
        prefs().edit().remove("lastFired").commit();
        // Slot MAX_GYMS follows the outer slots 0 to MAX_GYMS − 1; an entry there starts
        // GymScanService instead of posting.
        alert(GymReminder.MAX_GYMS, true);
        assertEquals(GymScanService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The check alarm starts the scan too.
        app.sendBroadcast(new Intent(app, GymReminderReceiver.class).setAction(GymReminder.actionCheck(app)));
        // The receiver decides on its own thread, so the started service is awaited.
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null));
    }

    @Test
    public void alertsInsideTheArmingGraceWindowAreIgnored() throws Exception {
        configure();
        // An armedAt one minute ago lies inside the grace window, so the entry alert is dropped
        // and nothing is posted.
        prefs().edit().putLong("armedAt", System.currentTimeMillis() - 60_000).commit();
        alert(0, true);
        assertNull(shadowOf(nm).getNotification(GymReminder.NOTIFICATION_ID));
    }

    @Test
    public void serverSaysWhetherTheDayIsDoneBeforeTheNudge() throws Exception {
        String today = GymReminderRules.isoOf(Calendar.getInstance());
        // The server answers with a body marking today as done, and refuses any request without
        // the given header.
        try (TestHost.Server server = new TestHost.Server("{\"" + today + "\":{\"done\":true}}", "Authorization: Bearer t")) {
            configure();
            // Trailing slashes on the saved URL must not break the request.
            web.call("GymReminder", "server", new JSONObject().put("server", server.url + "//")
                .put("headers", new JSONObject().put("Authorization", "Bearer t")));
            alert(0, true);
            // The done answer silences the nudge and records today as trained.
            assertEquals("at sats: quiet (trained on another device)", prefs().getString("lastNote", ""));
            assertEquals(today, GymReminder.status(app).getString("trainedOn"));
            // Without the right header the server refuses, which reads as not done.
            GymReminder.saveServer(app, new JSONObject().put("server", server.url));
            assertFalse(GymReminder.trainedElsewhere(app, today));
        }
    }

    @Test
    public void serverCheckCountsOnlyADoneForTheDayAskedAnsweredInTime() throws Exception {
        // reply holds the status, or slow, and then the body; the handler reads both on each
        // request, so every case can change them.
        String[] reply = new String[2];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/nudge-check", exchange -> {
            try {
                // slow sleeps for SERVER_CHECK_MS + 500 before answering, so the client's time
                // limit passes first.
                if (reply[0].equals("slow")) Thread.sleep(GymReminder.SERVER_CHECK_MS + 500);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply[0].equals("slow") ? 200 : Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Port 0 lets the system pick a free port; the three trailing slashes must still reach
        // /api/nudge-check.
        GymReminder.saveServer(app, new JSONObject().put("server", "http://127.0.0.1:" + http.getAddress().getPort() + "///"));
        String done = "{\"date\":\"2026-12-16\",\"done\":true}";
        // Only an in-time 200 whose date is the day asked and whose done is the boolean true
        // counts; a string true, another date, a 500 or a late answer all read as not done.
        Object[][] cases = {
            {"200", done, true}, {"200", "{\"date\":\"2026-12-16\",\"done\":false}", false},
            {"200", "{\"date\":\"2026-12-15\",\"done\":true}", false},
            {"200", "{\"date\":\"2026-12-16\",\"done\":\"true\"}", false}, {"500", done, false},
            {"slow", done, false}};
        try {
            for (Object[] c : cases) {
                reply[0] = (String) c[0];
                reply[1] = (String) c[1];
                assertEquals(c[0] + " " + c[1], c[2], GymReminder.trainedElsewhere(app, "2026-12-16"));
            }
        } finally {
            // stop(0) frees the port at once, even when an assertion failed.
            http.stop(0);
        }
    }

    @Test
    public void scanEndsOnArrivalAwayOrSkip() throws Exception {
        configure();
        // Each run starts a fresh scan and feeds one fix: 0.2 degrees north is far away, 0.0003
        // degrees (about 33 m) is inside the 80 m radius, and the gym's own point settles and
        // fires.
        for (Object[] run : new Object[][] {
                {fix(LAT + 0.2, LNG, 20), "left the area"}, {fix(LAT + 0.0003, LNG, 20), "inside"},
                {fix(LAT, LNG, 20), "settled (fired)"}}) {
            Robolectric.buildService(GymScanService.class).create().startCommand(0, 1);
            shadowOf(lm).simulateLocation((Location) run[0]);
            // The scan decides off the main thread, so the note is awaited before it is asserted.
            TestHost.waitFor(() -> prefs().getString("lastNote", "").startsWith("check: ended, " + run[1]));
            assertTrue(prefs().getString("lastNote", ""), prefs().getString("lastNote", "").startsWith("check: ended, " + run[1]));
        }
        // The last run leaves the nudge posted.
        assertNotNull(shadowOf(nm).getNotification(GymReminder.NOTIFICATION_ID));
    }

    @Test
    public void dailyScanQuotaCountsLaunchedChecks() throws Exception {
        configure();
        Calendar now = Calendar.getInstance();
        // A count of 3 from an old day is reset by the first check; checks then launch at counts
        // 0, 1 and 2, so three run and the fourth is refused.
        prefs().edit().putString("scanDay", "2000-01-01").putInt("scans", 3).commit();
        for (int i = 0; i < 4; i++) GymReminder.startCheck(app, "sats", now);
        assertEquals(3, prefs().getInt("scans", 0));
        assertEquals("near sats: no check (3 today)", prefs().getString("lastNote", ""));
    }

    @Test
    public void aFailedPostLeavesTheDayOpen() throws Exception {
        configure();
        // With notifications off, arrive returns false and leaves the day unmarked, so the next
        // arrive posts and returns true.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(GymReminder.arrive(app, "sats", Calendar.getInstance()));
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(GymReminder.arrive(app, "sats", Calendar.getInstance()));
    }
}

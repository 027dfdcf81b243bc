/*
 * Tests the nudge check end to end and piece by piece. Arming NudgeCheck through the web bridge
 * with days, reminder and nudge ids and a server stores a config and a persisted JobScheduler job.
 * Running NudgeCheckJob then asks a local node server about each day and cancels
 * LocalNotifications ids by its answers, and disarm clears the config and the job. The other tests
 * cover upcoming, the job timing in schedule, idsToCancel and seal/open, each on a freshly
 * launched web host.
 */
package app.lanleren.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NudgeCheckTest {
    private static final long MINUTE = 60_000L;
    private AppStart.Web web;
    private Context ctx;
    private JobScheduler js;

    @Before
    public void launch() {
        web = AppStart.Web.launch(null);
        ctx = web.activity.getApplicationContext();
        js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * One day in the shape arm takes: its date, its time in ms, and one reminder id and one nudge
     * id, each in an array.
     */
    private static JSONObject entry(String date, long at, int reminder, int nudge) throws Exception {
        return new JSONObject().put("date", date).put("at", at)
            .put("reminder", new JSONArray().put(reminder)).put("nudge", new JSONArray().put(nudge));
    }

    /** Whether LocalNotifications still has this id's alarm and stored notification. */
    private boolean scheduled(int id) {
        // FLAG_NO_CREATE returns null instead of making an intent, so this lookup never adds an
        // alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(ctx, id, new Intent(ctx, TimedNotificationPublisher.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        boolean stored = new NotificationStorage(ctx).getSavedNotificationIds().contains(String.valueOf(id));
        // The alarm and the stored notification must agree, so an id that is only half cancelled
        // fails here.
        assertEquals("alarm and stored notification of " + id + " go together", alarm != null, stored);
        return stored;
    }

    @Test
    public void armDisarmAndTheJobCancelDoneAndNudgeOffDays() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray entries = new JSONArray().put(entry("2030-01-01", now + 60 * MINUTE, 101, 102))
            .put(entry("2030-01-02", now + 120 * MINUTE, 201, 202))
            .put(entry("2030-01-03", now + 180 * MINUTE, 301, 302))
            .put(entry("2030-01-04", now + 20 * 60 * MINUTE, 401, 402));
        // The reminders and nudges, scheduled through LocalNotifications as the web code does.
        SimpleDateFormat js8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        JSONArray notifications = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            for (String kind : new String[] {"reminder", "nudge"}) {
                // Each notification fires five minutes after its day's time, and its id comes from
                // the entry.
                notifications.put(new JSONObject().put("id", e.getJSONArray(kind).getInt(0)).put("title", kind)
                    .put("body", e.getString("date")).put("schedule", new JSONObject()
                        .put("at", js8601.format(new Date(e.getLong("at") + 5 * MINUTE)))));
            }
        }
        assertTrue(web.call("LocalNotifications", "schedule", new JSONObject().put("notifications", notifications))
            .getBoolean("success"));
        assertTrue(scheduled(102));

        // Arming without a server is refused.
        assertFalse(web.call("NudgeCheck", "arm", new JSONObject().put("entries", entries)).getBoolean("success"));
        // The server answers day 1 done, day 2 nudge off and day 4 done, and says nothing of day
        // 3.
        try (TestHost.Server server = new TestHost.Server(
                "{\"2030-01-01\":{\"done\":true},\"2030-01-02\":{\"nudge\":false},\"2030-01-04\":{\"done\":true}}",
                "X-Key: nudge-secret")) {
            assertTrue(web.call("NudgeCheck", "arm", new JSONObject().put("server", server.url)
                .put("headers", new JSONObject().put("X-Key", "nudge-secret")).put("entries", entries)).getBoolean("success"));
            // The header value must not appear in plain text in the stored preferences.
            assertFalse(ctx.getSharedPreferences("opengym_nudge_check", 0).getString("config", "").contains("nudge-secret"));
            assertNotNull(js.getPendingJob(NudgeCheck.JOB_ID));

            // JobScheduler runs the job.
            NudgeCheckJob job = Robolectric.buildService(NudgeCheckJob.class).create().get();
            // onStartJob returning true means the work goes on in the background; waitFor pumps
            // the main looper until the job reports it has finished.
            assertTrue(job.onStartJob(null));
            assertTrue(TestHost.waitFor(() -> shadowOf(job).getIsJobFinished()));
        }
        // Day 1 (done) loses both ids, day 2 (nudge off) loses only its nudge, and day 3 (no
        // answer) loses neither. Day 4 keeps both although the server says done, because its
        // entry, twenty hours away, is left alone in this run.
        assertFalse(scheduled(101));
        assertFalse(scheduled(102));
        assertTrue(scheduled(201));
        assertFalse(scheduled(202));
        assertTrue(scheduled(301) && scheduled(302) && scheduled(401) && scheduled(402));
        // Day 1 is dropped from the stored entries while days 2 to 4 stay, with day 2 first, and a
        // job is still pending for them.
        JSONArray left = NudgeCheck.load(ctx).getJSONArray("entries");
        assertEquals(3, left.length());
        assertEquals("2030-01-02", left.getJSONObject(0).getString("date"));
        assertNotNull(js.getPendingJob(NudgeCheck.JOB_ID));

        web.call("NudgeCheck", "disarm", null);
        assertNull(NudgeCheck.load(ctx));
        assertNull(js.getPendingJob(NudgeCheck.JOB_ID));
    }

    @Test
    public void upcomingDropsPastEntriesAndSortsByTime() throws Exception {
        // With now at 100, "past" (50), "now" (100, which is not after now) and "none" (no at) are
        // dropped. The rest come back by time: b (200) before c (300).
        JSONObject config = new JSONObject().put("entries", new JSONArray()
            .put(new JSONObject().put("date", "c").put("at", 300)).put(new JSONObject().put("date", "now").put("at", 100))
            .put(new JSONObject().put("date", "b").put("at", 200)).put(new JSONObject().put("date", "past").put("at", 50))
            .put(new JSONObject().put("date", "none")));
        List<String> dates = new ArrayList<>();
        for (JSONObject e : NudgeCheck.upcoming(config, 100)) dates.add(e.getString("date"));
        assertEquals(Arrays.asList("b", "c"), dates);
    }

    @Test
    public void scheduleAimsTheJobBeforeTheNextReminder() throws Exception {
        // Each row gives the minutes until the reminder, the minimum latency and the deadline. A
        // reminder 45 minutes away waits 15 minutes and must run by 43, one 10 minutes away may
        // start at once and must run by 8, and one 1 minute away runs within 1. The 2000 ms
        // tolerance covers the time between reading now and scheduling.
        long[][] expected = {{45, 15, 43}, {10, 0, 8}, {1, 0, 1}};
        for (long[] e : expected) {
            long now = System.currentTimeMillis();
            NudgeCheck.schedule(ctx, new JSONObject().put("entries", new JSONArray()
                .put(new JSONObject().put("at", now + e[0] * MINUTE))));
            JobInfo job = js.getPendingJob(NudgeCheck.JOB_ID);
            assertEquals(e[1] * MINUTE, job.getMinLatencyMillis(), 2000);
            assertEquals(e[2] * MINUTE, job.getMaxExecutionDelayMillis(), 2000);
            assertTrue(job.isPersisted());
        }
        // A config without entries leaves no job pending.
        NudgeCheck.schedule(ctx, new JSONObject());
        assertNull(js.getPendingJob(NudgeCheck.JOB_ID));
    }

    @Test
    public void idsToCancelTrustOnlyLiteralBooleansForTheSameDate() throws Exception {
        JSONObject entry = entry("2030-01-01", 0, 1, 2);
        JSONObject answer = new JSONObject().put("date", "2030-01-01");
        // done true cancels both ids and nudge false only the nudge id. The strings "true" and
        // "false", an answer for another date, or no answer at all cancel nothing.
        assertEquals(Arrays.asList(1, 2), NudgeCheck.idsToCancel(entry, new JSONObject(answer.toString()).put("done", true)));
        assertEquals(Arrays.asList(2), NudgeCheck.idsToCancel(entry, new JSONObject(answer.toString()).put("nudge", false)));
        assertEquals(Arrays.asList(), NudgeCheck.idsToCancel(entry, new JSONObject(answer.toString())
            .put("done", "true").put("nudge", "false")));
        assertEquals(Arrays.asList(), NudgeCheck.idsToCancel(entry, new JSONObject().put("date", "2030-01-02").put("done", true)));
        assertEquals(Arrays.asList(), NudgeCheck.idsToCancel(entry, null));
    }

    @Test
    public void sealOpensOnlyWhatItSealed() {
        // open needs both strings that seal returns. Swapping character 4 of the second between A
        // and B always changes it, and open must then give null, as it must when the first string
        // is null.
        String[] sealed = NudgeCheck.seal("{\"server\":\"https://gym.example\"}");
        assertEquals("{\"server\":\"https://gym.example\"}", NudgeCheck.open(sealed[0], sealed[1]));
        char[] data = sealed[1].toCharArray();
        data[4] = data[4] == 'A' ? 'B' : 'A';
        assertNull(NudgeCheck.open(sealed[0], new String(data)));
        assertNull(NudgeCheck.open(null, sealed[1]));
    }
}

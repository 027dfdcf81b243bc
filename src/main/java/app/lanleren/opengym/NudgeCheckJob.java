package app.lanleren.opengym;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The `NudgeCheck` job's body — see `NudgeCheckPlugin`'s/`NudgeCheck`'s
 *  class comments. Runs the check on its own background thread. */
public class NudgeCheckJob extends JobService {
    private volatile Thread worker = null;

    @Override public boolean onStartJob(JobParameters params) {
        Context ctx = getApplicationContext();
        // onStartJob runs on the main thread, so the network calls must happen on another thread.
        worker = new Thread(() -> {
            boolean failed = false;
            try {
                check(ctx);
            } catch (Exception e) {
                // A failed check never reached schedule(), so JobScheduler retries it.
                failed = true;
            }
            // false asks JobScheduler for no retry after a finished check. The next run then comes
            // only from the schedule() call at the end of check().
            jobFinished(params, failed);
        }, "nudge-check");
        worker.start();
        // true keeps the job open until jobFinished is called from the worker.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        Thread t = worker;
        if (t != null) t.interrupt();
        // false means a job stopped by the system is not rescheduled.
        return false;
    }

    private static void check(Context ctx) throws Exception {
        JSONObject config = NudgeCheck.load(ctx);
        if (config == null) return;
        String server = config.optString("server", "");
        JSONObject headers = config.optJSONObject("headers");
        long now = System.currentTimeMillis();
        // Days the server reports as done; they leave the stored list.
        Set<String> settled = new HashSet<>();

        if (!server.isEmpty()) {
            // upcoming() is sorted by "at", so the first entry more than 12 hours out ends the
            // loop.
            for (JSONObject entry : NudgeCheck.upcoming(config, now)) {
                // Only entries within the next 12 hours.
                if (entry.optLong("at") - now > 43_200_000L) break;
                String date = entry.optString("date", "");
                JSONObject answer = ask(server, date, headers);
                List<Integer> ids = NudgeCheck.idsToCancel(entry, answer);
                if (!ids.isEmpty()) NudgeCheck.cancelScheduled(ctx, ids);
                // Only a literal boolean true counts, the same rule idsToCancel applies.
                if (answer != null && Boolean.TRUE.equals(answer.opt("done"))) settled.add(date);
            }
        }
        // Keep only future entries whose day isn't done yet.
        JSONArray left = new JSONArray();
        for (JSONObject e : NudgeCheck.upcoming(config, System.currentTimeMillis())) {
            if (!settled.contains(e.optString("date", ""))) left.put(e);
        }
        // Settled days are saved out of the list so they aren't asked again. The pruned config is
        // saved before schedule() so the next job reads it. A failed save is ignored here.
        config.put("entries", left);
        NudgeCheck.save(ctx, config);
        NudgeCheck.schedule(ctx, config);
    }

    /** One server's word on one date, or null for any failure — network
     *  down, non-200, malformed JSON, timeout. Every one of those reads as
     *  "still not done, leave it alone". The body is read up to about
     *  4 KiB. */
    private static JSONObject ask(String server, String date, JSONObject headers) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(server + "/api/nudge-check?date=" + URLEncoder.encode(date, "UTF-8"));
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(15_000);
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    c.setRequestProperty(k, headers.optString(k));
                }
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0 && out.size() < 4096) out.write(buf, 0, n);
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnect runs on every path, including early returns.
            if (c != null) c.disconnect();
        }
    }
}

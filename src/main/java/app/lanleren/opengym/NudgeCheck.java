package app.lanleren.opengym;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background "tell me before it buzzes" support — see `NudgeCheckPlugin`.
 *  One persisted JobScheduler job that re-asks the server's
 *  `GET /api/nudge-check` and cancels this device's own LocalNotifications
 *  for any slot that's already done or has its nudge turned off. */
final class NudgeCheck {
    /**
     * The one id for the check job. schedule() and clear() both cancel by it, so at most one check
     * is ever pending.
     */
    static final int JOB_ID = 46201;
    private static final String PREFS = "opengym_nudge_check";
    private static final String KEY_ALIAS = "opengym-nudge-check";
    private static final long MINUTE = 60000L;

    private NudgeCheck() {}

    /** Stores `{server, headers, entries}` — `entries` being the
     *  `[{date, reminder, nudge, at}]` array the caller already computed
     *  from its own schedule. Returns false (nothing stored) if encryption
     *  fails. */
    static boolean save(Context ctx, JSONObject config) {
        // The IV must be stored with the ciphertext. Each seal gets its own IV, and open() cannot
        // decrypt without it.
        String[] sealed = seal(config.toString());
        if (sealed == null) return false;
        // apply() writes in the background, so true means the edit was queued, not that it is
        // already on disk.
        prefs(ctx).edit().putString("iv", sealed[0]).putString("config", sealed[1]).apply();
        return true;
    }

    /** The stored config, or null if none / it can't be opened (e.g. the
     *  Keystore key is gone). */
    static JSONObject load(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // A missing "iv" or "config" makes open() return null, so load() reports "nothing stored".
        String plain = open(p.getString("iv", null), p.getString("config", null));
        if (plain == null) return null;
        try {
            return new JSONObject(plain);
        } catch (Exception e) {
            return null;
        }
    }

    /** {ivBase64, ciphertextBase64}, or null. */
    static String[] seal(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in, so the cipher picks one. It is read back with getIV() just
            // below.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] sealed = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return new String[] {
                Base64.encodeToString(c.getIV(), Base64.NO_WRAP),
                Base64.encodeToString(sealed, Base64.NO_WRAP)
            };
        } catch (Exception e) {
            return null;
        }
    }

    /** The plaintext, or null on any failure (bad base64, wrong key,
     *  tampered ciphertext — GCM rejects all three alike). */
    static String open(String ivBase64, String dataBase64) {
        if (ivBase64 == null || dataBase64 == null) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the tag length used when sealing, or doFinal
            // fails.
            c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(ivBase64, Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(dataBase64, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static void clear(Context ctx) {
        // Only the stored prefs are wiped. The Keystore key is kept and reused by the next save().
        prefs(ctx).edit().clear().apply();
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) js.cancel(JOB_ID);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with null before any lookup.
        ks.load(null);
        // The existing key is reused. Generating a new one would leave the stored ciphertext
        // unreadable.
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding must match the "AES/GCM/NoPadding" transformation used in seal() and
        // open(), or init fails.
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return gen.generateKey();
    }

    /** Future-only, sorted ascending — the entries still worth watching. */
    static List<JSONObject> upcoming(JSONObject config, long now) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray entries = config.optJSONArray("entries");
        if (entries == null) return out;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            // A missing or non-numeric "at" reads as 0 and is dropped. An entry with "at" exactly
            // equal to now is dropped too.
            if (e != null && e.optLong("at") > now) out.add(e);
        }
        Collections.sort(out, (a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
        return out;
    }

    /** (Re)schedules the single check job near the next reminder — no
     *  sooner than 30 min before it, no later than 2 min before it buzzes
     *  (but at least a minute after the earliest start). Replaces any
     *  already-pending version of this job, and is a no-op (after
     *  cancelling any stale one) when there's nothing left to watch. */
    static void schedule(Context ctx, JSONObject config) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Cancelling first means an empty list leaves no stale job behind.
        js.cancel(JOB_ID);
        List<JSONObject> next = upcoming(config, System.currentTimeMillis());
        if (next.isEmpty()) return;

        long now = System.currentTimeMillis();
        long at = next.get(0).optLong("at");
        // Worked numbers: a reminder 45 min away gives from = 15 min and until = 43 min. One 10
        // min away gives from = 0 and until = 8 min. One 1 min away gives from = 0 and until = 1
        // min, so the check can run after the reminder has already buzzed.
        long from = Math.max(0, (at - 30 * MINUTE) - now);
        long until = Math.max(from + MINUTE, (at - 2 * MINUTE) - now);

        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, NudgeCheckJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(from)
            .setOverrideDeadline(until)
            .setPersisted(true)
            .build();
        js.schedule(job);
    }

    /** Which of this entry's LocalNotification ids (reminder + nudge) to
     *  cancel, given one server answer for its date. Empty when the dates
     *  don't match or either side is missing. A literal boolean `done: true`
     *  cancels both the reminder and the nudge; a literal boolean
     *  `nudge: false` cancels only the nudge. Any other value is ignored. */
    static List<Integer> idsToCancel(JSONObject entry, JSONObject answer) {
        List<Integer> out = new ArrayList<>();
        if (entry == null || answer == null) return out;
        String date = entry.optString("date", "");
        // The null default means an answer with no "date" never matches.
        if (date.isEmpty() || !date.equals(answer.optString("date", null))) return out;
        // Only real JSON booleans count; strings like "true" are not trusted.
        boolean done = answer.opt("done") instanceof Boolean && answer.optBoolean("done", false);
        boolean noNudge = answer.opt("nudge") instanceof Boolean && !answer.optBoolean("nudge", true);
        if (done) addAll(out, entry.optJSONArray("reminder"));
        if (done || noNudge) addAll(out, entry.optJSONArray("nudge"));
        return out;
    }

    private static void addAll(List<Integer> out, JSONArray ids) {
        if (ids == null) return;
        for (int i = 0; i < ids.length(); i++) {
            // Non-numeric ids are skipped. optInt truncates a fractional id, so 3.7 becomes 3.
            if (ids.opt(i) instanceof Number) out.add(ids.optInt(i));
        }
    }

    /** Cancels the alarm(s) and stored notification(s) for these ids by
     *  rebuilding the PendingIntent LocalNotifications used when it
     *  scheduled them. */
    static void cancelScheduled(Context ctx, List<Integer> ids) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null if none exists.
        // On API 31+ a mutability flag is required, and getBroadcast throws without one.
        int base = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) base |= PendingIntent.FLAG_MUTABLE;
        NotificationStorage storage = new NotificationStorage(ctx);
        for (int id : ids) {
            // The PendingIntent is matched by request code (the notification id) and the intent's
            // component. Extras play no part in the match.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, id,
                new Intent(ctx, TimedNotificationPublisher.class), base);
            if (pi != null) {
                if (am != null) am.cancel(pi);
                pi.cancel();
            }
            // The stored notification is deleted even when no pending alarm was found.
            storage.deleteNotification(String.valueOf(id));
        }
    }
}

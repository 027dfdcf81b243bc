package app.lanleren.opengym;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/** Lets the web code hand over its reminder/nudge schedule so a background
 *  job can ask the server's `GET /api/nudge-check` shortly before each
 *  reminder and cancel LocalNotifications' own alarms/notifications for
 *  any slot that's already done. The schedule is stored encrypted
 *  (ciphertext in SharedPreferences, key in the AndroidKeyStore) and the
 *  job is persisted across reboots. */
@CapacitorPlugin(name = "NudgeCheck")
public class NudgeCheckPlugin extends Plugin {
    /** @param server origin, no path ("https://gym.example").
     *  @param headers flat {name: value} of request headers to send.
     *  @param entries [{date "YYYY-MM-DD", reminder [ids], nudge [ids],
     *   at epoch-ms}] — this device's own LocalNotification ids for the
     *   upcoming reminders. */
    @PluginMethod
    public void arm(PluginCall call) {
        // Without a server there is nothing to ask, so arm refuses rather than storing a config
        // the job would skip.
        String server = call.getString("server");
        if (server == null || server.isEmpty()) {
            call.reject("server is required");
            return;
        }
        try {
            // Missing headers or entries default to empty, so arming with no entries stores the
            // config but schedules nothing.
            JSObject headers = call.getObject("headers", new JSObject());
            JSArray entries = call.getArray("entries", new JSArray());
            JSONObject config = new JSONObject()
                .put("server", server)
                .put("headers", headers)
                .put("entries", entries);
            // If encryption fails, nothing is stored and no job is scheduled.
            if (!NudgeCheck.save(getContext(), config)) {
                call.reject("could not keep the check");
                return;
            }
            // This replaces any pending check job with one aimed at the new list's first entry.
            NudgeCheck.schedule(getContext(), config);
            call.resolve();
        } catch (Exception e) {
            call.reject("could not keep the check", e);
        }
    }

    /** Stands the check down: stored config and pending job gone. */
    @PluginMethod
    public void disarm(PluginCall call) {
        NudgeCheck.clear(getContext());
        call.resolve();
    }
}

/*
 * Bridges a web front end to the native gym reminder through Capacitor. Front-end calls store the
 * config, the day status and the server details through GymReminder. configure, get and
 * afterPermission also call GymReminder.register, and several replies carry the map built by
 * permissions(). Location grants go through Capacitor alias requests, and background access is
 * chained after foreground access when both are missing. currentPosition answers one position
 * request and gives up after 25 seconds, falling back to a recent cached fix. An intent carrying
 * the open action becomes a retained "open" event.
 */
package app.lanleren.opengym;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "GymReminder",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            }
        ),
        @Permission(
            alias = "background",
            strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        ),
    }
)
public class GymReminderPlugin extends Plugin {

    // When the activity was launched by the open action, this emits "open" with retain set to
    // true, so a listener that attaches later still receives it. The action is then reset to
    // ACTION_MAIN so that this same intent cannot raise the event a second time.
    @Override
    public void load() {
        Intent i = getActivity() == null ? null : getActivity().getIntent();
        if (i != null && GymReminder.actionOpen(getContext()).equals(i.getAction())) {
            i.setAction(Intent.ACTION_MAIN);
            notifyListeners("open", new JSObject(), true);
        }
    }

    // Handles intents that arrive while the activity already exists; here the event is emitted
    // without touching the intent's action.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent != null && GymReminder.actionOpen(getContext()).equals(intent.getAction())) {
            notifyListeners("open", new JSObject(), true);
        }
    }

    // Builds the state map the front end reads. "location" is "granted" only when
    // GymReminder.hasFine holds, so coarse-only access reports "denied" or "prompt" depending on
    // Capacitor's state. "background" reads "denied" only on Android 10 and later, with fine
    // access held and Capacitor reporting a denial; otherwise it stays "prompt". A missing
    // notification manager counts as "denied".
    private JSObject permissions() {
        Context ctx = getContext();
        JSObject r = new JSObject();
        boolean fine = GymReminder.hasFine(ctx);
        PermissionState foreground = getPermissionState("location");
        r.put("location", fine ? "granted" : foreground == PermissionState.DENIED ? "denied" : "prompt");

        boolean background = GymReminder.hasBackground(ctx);
        if (background) r.put("background", "granted");
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getPermissionState("background") == PermissionState.DENIED && fine) r.put("background", "denied");
        else r.put("background", "prompt");

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        r.put("notifications", nm != null && nm.areNotificationsEnabled() ? "granted" : "denied");
        r.put("quick", GymReminder.quickCheckAllowed(ctx) ? "granted" : "off");
        return r;
    }

    // Rejects when no config object is given. Otherwise it saves the config first and only then
    // calls register, which receives nothing but the context. The count register returns is sent
    // back as "watching".
    @PluginMethod
    public void configure(PluginCall call) {
        JSObject config = call.getObject("config");
        if (config == null) {
            call.reject("config is required");
            return;
        }
        GymReminder.saveConfig(getContext(), config);
        int watching = GymReminder.register(getContext());
        JSObject r = new JSObject();
        r.put("watching", watching);
        r.put("permission", permissions());
        call.resolve(r);
    }

    /** Stores the day facts and the texts the native side shows while the
     *  app is closed. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject s = new JSObject();
        // Missing strings are stored as "" rather than null, so the stored status always has every
        // key.
        s.put("trainedOn", call.getString("trainedOn", ""));
        s.put("quietOn", call.getString("quietOn", ""));
        // An epoch-ms JS number arrives as a whole number (Long), which getDouble does not read. A
        // missing value is stored as 0, which the rules read as no activity.
        Object since = call.getData().opt("activeSince");
        s.put("activeSince", since instanceof Number ? ((Number) since).longValue() : 0L);
        s.put("title", call.getString("title", ""));
        s.put("body", call.getString("body", ""));
        s.put("channel", call.getString("channel", ""));
        s.put("scan", call.getString("scan", ""));
        GymReminder.saveStatus(getContext(), s);
        call.resolve();
    }

    /** Stores the server address and its headers; an empty server clears
     *  them. */
    @PluginMethod
    public void server(PluginCall call) {
        // A missing or empty server hands null to saveServer. Absent headers become an empty
        // object.
        String server = call.getString("server", "");
        JSONObject entry = null;
        if (server != null && !server.isEmpty()) {
            entry = new JSONObject();
            try {
                entry.put("server", server);
                JSObject h = call.getObject("headers");
                entry.put("headers", h == null ? new JSONObject() : h);
            } catch (Exception e) {
                // If building the entry throws, the entry falls back to null, so saveServer
                // receives the same value as for an empty server.
                entry = null;
            }
        }
        GymReminder.saveServer(getContext(), entry);
        call.resolve();
    }

    /** The stored config plus permission and watching state. */
    @PluginMethod
    public void get(PluginCall call) {
        Context ctx = getContext();
        JSONObject config = GymReminder.config(ctx);
        /* Reminder on, location granted, yet nothing is watching: register
         * again before reporting. */
        if (config != null
                && config.optBoolean("on", false)
                && GymReminder.watching(ctx) == 0
                && GymReminder.hasFine(ctx)) {
            GymReminder.register(ctx);
        }
        JSObject r = new JSObject();
        if (config != null) {
            // If the stored config cannot be converted, the "config" key is left out and the reply
            // carries only permission and watching.
            try { r.put("config", JSObject.fromJSONObject(config)); } catch (Exception ignored) {}
        }
        r.put("permission", permissions());
        // This is read after any re-registration above, so the reply reflects it.
        r.put("watching", GymReminder.watching(ctx));
        call.resolve(r);
    }

    @PluginMethod
    public void permission(PluginCall call) {
        call.resolve(permissions());
    }

    // Resolves at once, without a prompt, when fine access is already held; otherwise
    // afterPermission runs once the user answers.
    @PluginMethod
    public void requestForeground(PluginCall call) {
        if (GymReminder.hasFine(getContext())) {
            call.resolve(permissions());
            return;
        }
        requestPermissionForAlias("location", call, "afterPermission");
    }

    // Below Android 10 there is no separate background grant, so the current state is returned
    // unchanged. Example on Android 12 with nothing granted: a location prompt, then
    // afterForegroundForBackground, then a background prompt, then afterPermission, which
    // registers and resolves.
    @PluginMethod
    public void requestBackground(PluginCall call) {
        Context ctx = getContext();
        if (GymReminder.hasBackground(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.resolve(permissions());
            return;
        }
        if (!GymReminder.hasFine(ctx)) {
            requestPermissionForAlias("location", call, "afterForegroundForBackground");
            return;
        }
        requestPermissionForAlias("background", call, "afterPermission");
    }

    @PermissionCallback
    private void afterForegroundForBackground(PluginCall call) {
        // If foreground access was refused, the chain ends here and no background prompt is shown.
        if (!GymReminder.hasFine(getContext())) {
            call.resolve(permissions());
            return;
        }
        requestPermissionForAlias("background", call, "afterPermission");
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // Register runs whether or not the grant was given; the returned map tells the front end
        // the outcome.
        GymReminder.register(getContext());
        call.resolve(permissions());
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        );
        // NEW_TASK is set because the activity is started from the plugin's context rather than
        // from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /**
     * One position fix, best effort: asks the first enabled provider and,
     * after 25 seconds without an answer, falls back to the newest known fix
     * if it is less than ten minutes old.
     */
    @PluginMethod
    public void currentPosition(PluginCall call) {
        Context ctx = getContext();
        if (!GymReminder.hasFine(ctx)) { call.reject("location not allowed"); return; }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { call.reject("no location service"); return; }

        // Fused comes first only on Android 12 and later; on older versions that slot is null and
        // the loop skips it. GPS and network follow.
        String[] order = { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? LocationManager.FUSED_PROVIDER : null,
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER };
        String provider = null;
        for (String p : order) {
            // A provider must exist on the device and be switched on to be chosen.
            if (p != null && lm.getAllProviders().contains(p) && lm.isProviderEnabled(p)) {
                provider = p;
                break;
            }
        }
        if (provider == null) { call.reject("location is switched off"); return; }

        // The first of the location callback or the fallback to flip this flag settles the call;
        // the other then returns without resolving again.
        AtomicBoolean done = new AtomicBoolean(false);
        Handler main = new Handler(Looper.getMainLooper());
        // Effectively-final copy so the lambdas below can use it.
        String used = provider;
        Runnable fallback = () -> {
            if (done.getAndSet(true)) return;
            Location last = lastKnown(lm);
            // Accepts a cached fix younger than 600000 ms. A fix taken 4 minutes ago is answered;
            // one taken 12 minutes ago rejects with "no fix".
            if (last != null && System.currentTimeMillis() - last.getTime() < 10 * 60_000L) answer(call, last);
            else call.reject("no fix");
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CancellationSignal cancel = new CancellationSignal();
                lm.getCurrentLocation(used, cancel, ctx.getMainExecutor(), loc -> {
                    // A null result falls back at once, and the fallback sets done, so the later
                    // timeout does nothing.
                    if (loc == null) { fallback.run(); return; }
                    if (done.getAndSet(true)) return;
                    answer(call, loc);
                });
                // After 25 s the request is cancelled and the fallback runs; if a fix was already
                // answered, done makes it return.
                main.postDelayed(() -> { cancel.cancel(); fallback.run(); }, 25_000L);
            } else {
                LocationListener listener = new LocationListener() {
                    @Override public void onLocationChanged(Location loc) {
                        if (done.getAndSet(true)) return;
                        answer(call, loc);
                    }
                    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                    @Override public void onProviderEnabled(String provider) {}
                    @Override public void onProviderDisabled(String provider) {}
                };
                lm.requestSingleUpdate(used, listener, Looper.getMainLooper());
                // The timeout removes the pending request before it falls back.
                main.postDelayed(() -> { lm.removeUpdates(listener); fallback.run(); }, 25_000L);
            }
        } catch (SecurityException e) {
            // Covers a permission withdrawn between the hasFine check and the request.
            call.reject("location not allowed");
        }
    }

    // Returns the newest cached fix across enabled providers, compared by getTime. A
    // SecurityException keeps whatever was found before it, possibly null.
    private static Location lastKnown(LocationManager lm) {
        Location best = null;
        try {
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException ignored) {}
        return best;
    }

    private static void answer(PluginCall call, Location loc) {
        JSObject r = new JSObject();
        r.put("lat", loc.getLatitude());
        r.put("lng", loc.getLongitude());
        // Accuracy is null when the fix carries none.
        r.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : null);
        call.resolve(r);
    }
}

/*
 * Reads a pack index from the app assets, then answers JavaScript calls about each animation pack:
 * whether it is ready, its size, download, removal and diagnostics. A download fetches all of a
 * pack's Play asset pack parts at once and parks the JS call in waiting. The shared state listener
 * then reports progress and completes the call once every part is installed, or rejects it on
 * failure, cancel or a Wi-Fi stop. Installed part folders are looked up through Play Core and
 * cached in folders. PackClient uses the same lookup, through fileOf, to serve pack files to the
 * WebView.
 */
package app.lanleren.opengym;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native side of the animation-pack downloads. Each pack is delivered as one
 * or more Play Asset Pack parts (listed in assets/anim-packs.json), and the
 * installed files are served to the WebView under {@link #ROUTE} by
 * {@link PackClient}.
 */
@CapacitorPlugin(name = "AnimationPacks")
public class AnimationPacksPlugin extends Plugin {

    // The served prefix.
    static final String ROUTE = "/_opengym_pack/";

    /**
     * Only these ten ids, five sizes for each of two variants, are accepted, both from the index
     * and from JS or URL input.
     */
    private static final Pattern PACK = Pattern.compile("^anim-(240|360|480|720|1080)-(male|female)$");
    /**
     * Served file names are a single segment of 1 to 64 letters, digits, underscores or dashes
     * ending in .webp, so extra path segments or other extensions get a 404.
     */
    private static final Pattern FILE = Pattern.compile("^[A-Za-z0-9_-]{1,64}\\.webp$");
    /**
     * A probe is a frame name of four or five digits; ".webp" is added before lookup.
     */
    private static final Pattern PROBE = Pattern.compile("^[0-9]{4,5}$");

    /**
     * Pack id to its part pack names, in index order; filled only by readIndex, and never holds an
     * empty list.
     */
    private final Map<String, List<String>> parts = new HashMap<>();
    /**
     * Part pack name back to its pack id, so state updates that name a part can be routed. A part
     * listed under two packs maps to whichever was read last.
     */
    private final Map<String, String> ownerOf = new HashMap<>();
    // part pack -> assets folder, cached once installed (removed on uninstall).
    private final Map<String, File> folders = new ConcurrentHashMap<>();
    // JS callers waiting on a pack's download, keyed by pack id.
    private final Map<String, PluginCall> waiting = new ConcurrentHashMap<>();
    // Wi-Fi-only flag per waiting pack, so the state callback can tell needs-wifi
    // apart from a confirmation request.
    private final Map<String, Boolean> wifiOnlyOf = new ConcurrentHashMap<>();

    private AssetPackManager manager;
    private AssetPackStateUpdateListener listener;
    // Launches Play's confirmation sheet when a download needs the user's consent.
    private ActivityResultLauncher<IntentSenderRequest> confirm;

    @Override
    public void load() {
        readIndex();
        // No packs in this build: leave Play Core and the WebView client alone.
        if (parts.isEmpty()) return;
        // Every method that passes packArg can use manager without a null check, because a known
        // pack means parts was non-empty here.
        manager = AssetPackManagerFactory.getInstance(getContext());
        listener = this::onState;
        manager.registerListener(listener);
        confirm = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // The outcome arrives through the state listener, so there is
                // nothing to resolve here.
            }
        );
        // Swap Capacitor's default WebViewClient for PackClient.
        Bridge bridge = getBridge();
        // From here on every WebView request passes through PackClient first.
        bridge.setWebViewClient(new PackClient(bridge, this));
    }

    @Override
    protected void handleOnDestroy() {
        // Both are set only when load() found packs, so builds without packs skip this.
        if (manager != null && listener != null) manager.unregisterListener(listener);
    }

    // MARK: - Index

    private void readIndex() {
        // The index is shaped like {"anim-720-male": {"parts": ["a", "b"]}}. That entry gives
        // parts anim-720-male -> [a, b] and ownerOf a and b -> anim-720-male.
        try (InputStream in = getContext().getAssets().open("anim-packs.json")) {
            JSONObject index = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            Iterator<String> it = index.keys();
            while (it.hasNext()) {
                String id = it.next();
                // Keys outside the PACK pattern are skipped silently rather than failing the whole
                // index.
                if (!PACK.matcher(id).matches()) continue;
                JSONArray list = index.getJSONObject(id).getJSONArray("parts");
                List<String> names = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    names.add(list.getString(i));
                    ownerOf.put(list.getString(i), id);
                }
                if (!names.isEmpty()) parts.put(id, names);
            }
        } catch (Exception ignored) {
            // Any read or parse error leaves no packs at all, so load() skips Play Core setup and
            // available reports false.
            parts.clear();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // A validated, shipped pack id — else the call is rejected and null returned.
    private String packArg(PluginCall call) {
        String id = call.getString("packId", "");
        // Rejects both malformed ids and well-formed ids that this build's index does not list.
        // Callers must return when this gives null, because the call is already rejected.
        if (id == null || !PACK.matcher(id).matches() || !parts.containsKey(id)) {
            call.reject("unknown pack", "failed");
            return null;
        }
        return id;
    }

    // Where a part pack's assets live once installed — null until it is (or after
    // it was removed). Cached.
    private File folderOf(String pack) {
        // A cached folder that is no longer a directory, for example after Play removed the pack,
        // is dropped and looked up again.
        File cached = folders.get(pack);
        if (cached != null) {
            if (cached.isDirectory()) return cached;
            folders.remove(pack);
        }
        if (manager == null) return null;
        AssetPackLocation location = manager.getPackLocation(pack);
        // Play Core gives no location while a part is not installed, which makes this null until
        // then.
        if (location == null || location.assetsPath() == null) return null;
        File dir = new File(location.assetsPath());
        if (!dir.isDirectory()) return null;
        folders.put(pack, dir);
        return dir;
    }

    // The first installed part pack holding the file, or null.
    File fileOf(String packId, String name) {
        List<String> list = parts.get(packId);
        if (list == null) return null;
        for (String pack : list) {
            File folder = folderOf(pack);
            if (folder == null) continue;
            // Files sit in a subfolder named after the pack id inside each part's assets, e.g.
            // <assets>/anim-480-female/0120.webp.
            File file = new File(new File(folder, packId), name);
            if (file.isFile()) return file;
        }
        return null; // no installed part holds the file
    }

    private boolean installed(String packId) {
        // Needs every part installed; with parts [a, b] and only a present, it returns false.
        for (String pack : parts.get(packId)) {
            if (folderOf(pack) == null) return false;
        }
        return true;
    }

    // MARK: - Methods

    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        // Whether this build can deliver packs at all (pack index non-empty).
        ret.put("available", !parts.isEmpty());
        // Debug builds count as tester builds.
        ret.put("testflight", BuildConfig.DEBUG);
        JSArray ids = new JSArray();
        for (String id : parts.keySet()) ids.put(id);
        ret.put("packs", ids);
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) {
        String id = packArg(call);
        if (id == null) return;
        String probe = call.getString("probe", "");
        JSObject ret = new JSObject();
        // Ready needs both all parts installed and the probe frame present on disk. A missing,
        // non-numeric or absent probe reports "none" even after a complete install.
        if (installed(id) && probe != null && PROBE.matcher(probe).matches()
                && fileOf(id, probe + ".webp") != null) {
            ret.put("state", "ready");
            ret.put("base", ROUTE + id);
            // Measured on disk and cached in prefs.
            ret.put("bytes", bytesOf(id));
            call.resolve(ret);
            return;
        }
        ret.put("state", "none");
        call.resolve(ret);
    }

    @PluginMethod
    public void localPath(PluginCall call) {
        String id = packArg(call);
        if (id == null) return;
        if (!installed(id)) {
            call.reject("not downloaded", "unavailable");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("base", ROUTE + id);
        ret.put("path", ROUTE + id);
        call.resolve(ret);
    }

    @PluginMethod
    public void info(PluginCall call) {
        String id = packArg(call);
        if (id == null) return;
        // Play's sizes are summed over the parts. downloadSize is left out when the total is zero,
        // and a Play failure resolves an empty object instead of rejecting.
        manager.getPackStates(parts.get(id)).addOnSuccessListener(states -> {
            // Summed across the part packs.
            long total = 0;
            for (AssetPackState state : states.packStates().values()) {
                total += state.totalBytesToDownload();
            }
            JSObject ret = new JSObject();
            if (total > 0) ret.put("downloadSize", total);
            call.resolve(ret);
        }).addOnFailureListener(e -> call.resolve(new JSObject()));
    }

    @PluginMethod
    public void download(PluginCall call) {
        String id = packArg(call);
        if (id == null) return;
        // Wi-Fi-only is the default when JS omits the flag.
        boolean wifiOnly = call.getBoolean("wifiOnly", true);
        if (installed(id)) {
            call.resolve();
            return;
        }
        // Wi-Fi-only but not on a free network: reject before starting any work.
        if (wifiOnly && !onFreeNetwork()) {
            call.reject("waiting for Wi-Fi", "needs-wifi");
            return;
        }
        // Only one JS call waits per pack; a second download call replaces the first and rejects
        // it as cancelled.
        PluginCall prior = waiting.put(id, call);
        if (prior != null) prior.reject("replaced", "cancelled");
        // Read by onState to tell a needs-wifi stop apart from a prompt for user confirmation.
        wifiOnlyOf.put(id, wifiOnly);
        // Kept alive until the state listener finishes it.
        call.setKeepAlive(true);
        // Success is not handled here; only the state listener resolves the call. A failed fetch
        // request rejects it through finish.
        manager.fetch(parts.get(id)).addOnFailureListener(e -> finish(id, "failed", e.getMessage()));
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String id = packArg(call);
        if (id == null) return;
        // A one-element array, because a lambda cannot change a captured local. It counts down
        // once per completed removal, success or failure, and the call resolves when it reaches
        // zero.
        int[] counter = {parts.get(id).size()};
        for (String pack : parts.get(id)) {
            // Dropping the cache first makes fileOf and installed ask Play Core again instead of
            // trusting a stale folder.
            folders.remove(pack);
            manager.removePack(pack).addOnCompleteListener(task -> {
                if (--counter[0] == 0) {
                    // Clears the cached size so the next status call measures the disk again.
                    forgetBytes(id);
                    call.resolve();
                }
            });
        }
    }

    @PluginMethod
    public void diagnose(PluginCall call) {
        String id = packArg(call);
        if (id == null) return;
        String probe = call.getString("probe", "");
        JSObject out = new JSObject();
        out.put("supported", true);
        out.put("base", ROUTE + id);
        out.put("probe", id + "/" + probe + ".webp");
        JSArray list = new JSArray();
        for (String pack : parts.get(id)) {
            JSObject p = new JSObject();
            p.put("pack", pack);
            File dir = folderOf(pack);
            p.put("folder", dir == null ? null : dir.getPath());
            if (dir != null) {
                File[] files = new File(dir, id).listFiles();
                // -1 means the pack subfolder could not be listed, for example because it does not
                // exist in that part.
                p.put("files", files == null ? -1 : files.length);
            }
            list.put(p);
        }
        out.put("parts", list);
        File hit = fileOf(id, probe + ".webp");
        // -1 when no installed part holds the probe file.
        out.put("probeBytes", hit == null ? -1 : hit.length());
        // Play's current state of each part pack.
        manager.getPackStates(parts.get(id)).addOnSuccessListener(states -> {
            JSArray stateList = new JSArray();
            for (AssetPackState s : states.packStates().values()) {
                JSObject o = new JSObject();
                o.put("pack", s.name());
                o.put("status", s.status());
                o.put("error", s.errorCode());
                o.put("downloaded", s.bytesDownloaded());
                o.put("total", s.totalBytesToDownload());
                stateList.put(o);
            }
            out.put("states", stateList);
            call.resolve(out);
        }).addOnFailureListener(e -> {
            out.put("statesError", String.valueOf(e.getMessage()));
            call.resolve(out);
        });
    }

    // MARK: - State

    private void onState(AssetPackState state) {
        // Updates for parts outside the index, or for other apps' packs, map to no id and are
        // ignored.
        String id = ownerOf.get(state.name());
        if (id == null) return;
        int s = state.status();
        if (s == AssetPackStatus.FAILED) {
            finish(id, "failed", "error " + state.errorCode());
            return;
        }
        if (s == AssetPackStatus.CANCELED) {
            finish(id, "cancelled", "cancelled");
            return;
        }
        if (s == AssetPackStatus.WAITING_FOR_WIFI || s == AssetPackStatus.REQUIRES_USER_CONFIRMATION) {
            // Only a caller that asked for Wi-Fi only gets needs-wifi. Otherwise Play's
            // confirmation sheet is shown, for both Wi-Fi waits and consent requests, so the user
            // can approve a download on the current network.
            if (Boolean.TRUE.equals(wifiOnlyOf.get(id)) && s == AssetPackStatus.WAITING_FOR_WIFI) {
                finish(id, "needs-wifi", "waiting for Wi-Fi");
            } else if (confirm != null) {
                manager.showConfirmationDialog(confirm);
            }
        } else if (s == AssetPackStatus.DOWNLOADING || s == AssetPackStatus.TRANSFERRING
                || s == AssetPackStatus.COMPLETED) {
            reportProgress(id);
        }
        if (s == AssetPackStatus.COMPLETED) {
            // Each completed part drops its cache entry so its new folder is looked up fresh. With
            // several parts, the call finishes only on the update that completes the last one.
            folders.remove(state.name());
            if (installed(id)) {
                forgetBytes(id);
                finish(id, null, null);
            }
        }
    }

    // Sums across the part packs and forwards a progress event.
    private void reportProgress(String id) {
        manager.getPackStates(parts.get(id)).addOnSuccessListener(states -> {
            long downloaded = 0;
            long total = 0;
            for (AssetPackState state : states.packStates().values()) {
                total += state.totalBytesToDownload();
                // Completed parts count as fully downloaded. Example: part a completed with 100
                // bytes total and part b at 50 of 200 give 150 of 300, a fraction of 0.5.
                downloaded += state.status() == AssetPackStatus.COMPLETED
                    ? state.totalBytesToDownload()
                    : state.bytesDownloaded();
            }
            // No event is sent while Play reports no size yet, which also avoids dividing by zero.
            if (total <= 0) return;
            JSObject ev = new JSObject();
            ev.put("packId", id);
            ev.put("fraction", Math.min(1.0, (double) downloaded / total));
            notifyListeners("progress", ev);
        });
    }

    // The single place a pack's JS call is completed: taken out of both maps
    // first, so a late second signal for the same pack finds nothing and cannot
    // resolve twice.
    private void finish(String id, String code, String message) {
        PluginCall call = waiting.remove(id);
        wifiOnlyOf.remove(id);
        // The Wi-Fi flag is cleared even when no call was waiting.
        if (call == null) return;
        call.setKeepAlive(false);
        // A null code means success; any other code rejects with that code.
        if (code == null) call.resolve();
        else call.reject(message, code);
    }

    // True when the active network has internet access and is unmetered.
    private boolean onFreeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or no capabilities all count as not free, so a
        // Wi-Fi-only download is rejected.
        if (cm == null) return false;
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
        return caps != null
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    // MARK: - Prefs

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("anim-packs", Context.MODE_PRIVATE);
    }

    private long bytesOf(String id) {
        // Zero counts as not cached, so a pack measuring zero bytes is measured again on each
        // call.
        long kept = prefs().getLong(id, 0);
        if (kept > 0) return kept;
        // Not cached yet: measure the disk once.
        long total = 0;
        for (String pack : parts.get(id)) {
            File dir = folderOf(pack);
            File[] files = dir == null ? null : new File(dir, id).listFiles();
            if (files == null) continue;
            for (File f : files) total += f.length();
        }
        // Only a positive total is stored. A partial install can be cached as its partial size,
        // which stays until forgetBytes runs on completion or removal.
        if (total > 0) prefs().edit().putLong(id, total).apply();
        return total;
    }

    private void forgetBytes(String id) {
        prefs().edit().remove(id).apply();
    }

    /**
     * Serves installed pack files off disk under {@link #ROUTE}; every other
     * request goes to Capacitor's own client.
     */
    static final class PackClient extends BridgeWebViewClient {

        private final Bridge bridge;
        private final AnimationPacksPlugin plugin;

        PackClient(Bridge bridge, AnimationPacksPlugin plugin) {
            super(bridge);
            this.bridge = bridge;
            this.plugin = plugin;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
            Uri url = request.getUrl();
            String path = url.getPath();
            // Only same-host requests on the route are served. Other hosts, or the same path on
            // another origin, go to Capacitor's client.
            if (path != null && path.startsWith(ROUTE) && bridge.getHost().equals(url.getHost())) {
                // Example: /_opengym_pack/anim-360-female/0120.webp becomes
                // "anim-360-female/0120.webp", which serve splits into pack id and file name.
                return serve(path.substring(ROUTE.length()));
            }
            return super.shouldInterceptRequest(view, request);
        }

        // "{packId}/{asset}": hand back the bytes, or a 404.
        private WebResourceResponse serve(String rest) {
            Map<String, String> headers = new HashMap<>();
            // Marks each response as immutable, including 404s, so the WebView may reuse cached
            // responses instead of asking again.
            headers.put("Cache-Control", "max-age=31536000, immutable");
            String[] bits = rest.split("/");
            if (bits.length == 2 && PACK.matcher(bits[0]).matches() && FILE.matcher(bits[1]).matches()) {
                File f = plugin.fileOf(bits[0], bits[1]);
                if (f != null) {
                    try {
                        // The open stream is handed to the WebView, which reads the body from it.
                        // If opening fails, the request falls through to the 404 below.
                        return new WebResourceResponse("image/webp", null, 200, "OK", headers, new FileInputStream(f));
                    } catch (Exception ignored) {
                        // fall through to the 404
                    }
                }
            }
            // Unknown packs, bad names and files missing from all installed parts all get the same
            // empty 404.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers, new ByteArrayInputStream(new byte[0]));
        }
    }
}

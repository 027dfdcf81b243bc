/*
 * Exercises the AnimationPacks plugin end to end through the bridge. It covers the pack index,
 * downloads with progress events, status, diagnose and removal, and the rejections for a metered
 * network, a missing part, a replaced call and an unknown pack. It also checks that the WebView
 * client serves installed frames, and that a bad index turns the feature off. Before each test a
 * store folder is built in a temp directory, the assetpacks.store property is pointed at it,
 * TestHost reports an unmetered network, and the app is launched. IndexActivity swaps in a
 * different anim-packs.json to test index parsing.
 */
package app.lanleren.opengym;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnimationPacksTest {
    /**
     * Every frame file holds these same bytes, so the sizes checked below are multiples of
     * FRAME.length.
     */
    private static final byte[] FRAME = "RIFF-webp-frame".getBytes(StandardCharsets.UTF_8);
    private AppStart.Web web;

    /** A store folder as {store}/{part}/{packId}/{frame}.webp; anim-1080-female lacks its second part. */
    @Before
    public void launch() throws Exception {
        File store = Files.createTempDirectory("store").toFile();
        // Each row is part folder, pack id and frame name: anim-240-male has one part with two
        // frames, and anim-1080-male has two parts with one frame each.
        String[][] frames = {{"anim_240_male", "anim-240-male", "0001"}, {"anim_240_male", "anim-240-male", "0002"},
            {"anim_1080_male_1", "anim-1080-male", "0001"}, {"anim_1080_male_2", "anim-1080-male", "0002"},
            {"anim_1080_female_1", "anim-1080-female", "0001"}};
        for (String[] f : frames) {
            File file = new File(store, f[0] + "/" + f[1] + "/" + f[2] + ".webp");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), FRAME);
        }
        // Points the asset pack store at the folder just built; this is set before launch.
        System.setProperty("assetpacks.store", store.getPath());
        // Starts with an unmetered internet connection, so downloads that keep the Wi-Fi-only
        // default are allowed until a test changes the network.
        TestHost.network(RuntimeEnvironment.getApplication(), NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        web = AppStart.Web.launch(null);
    }

    private static JSONObject pack(String id) throws Exception {
        return new JSONObject().put("packId", id);
    }

    /**
     * Unwraps the data of a successful reply; an error reply has no data, so getJSONObject throws.
     */
    private JSONObject data(String method, JSONObject options) throws Exception {
        return web.call("AnimationPacks", method, options).getJSONObject("data");
    }

    /** Posts a download that may use mobile data, without waiting for its reply. */
    private JSONObject download(String id) throws Exception {
        // Unlike call, this returns the message at once, so two downloads can be in flight and
        // each awaited by its callbackId later.
        JSONObject message = new JSONObject().put("pluginId", "AnimationPacks").put("methodName", "download")
            .put("options", pack(id).put("wifiOnly", false));
        web.post(message);
        return message;
    }

    private WebResourceResponse get(String url) {
        // Builds a bare GET request and passes it to the bridge's current WebViewClient, as the
        // WebView does for each resource load, so the result is what the page would receive.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return web.activity.getBridge().getWebViewClient().shouldInterceptRequest(web.activity.getBridge().getWebView(), request);
    }

    @Test
    public void availableListsTheShippedPacks() throws Exception {
        JSONObject data = data("available", null);
        assertTrue(data.getBoolean("available"));
        // The app's own index lists ten packs, whatever the store folder holds.
        assertEquals(10, data.getJSONArray("packs").length());
    }

    @Test
    public void downloadReportsProgressThenStatusPathInfoDiagnoseAndRemove() throws Exception {
        // info reports the size before any download: anim-1080-male's two one-frame parts give 2 ×
        // FRAME.length.
        assertEquals(2 * FRAME.length, data("info", pack("anim-1080-male")).getLong("downloadSize"));
        JSONObject listen = new JSONObject().put("pluginId", "AnimationPacks").put("methodName", "addListener")
            .put("options", new JSONObject().put("eventName", "progress"));
        // Posted without waiting, because the progress events arrive under this message's
        // callbackId.
        web.post(listen);
        assertTrue(web.call("AnimationPacks", "download", pack("anim-1080-male")).getBoolean("success"));
        double last = 0;
        // take also returns the download's own reply, so only entries with the listener's
        // callbackId are read. Fractions must never drop, and the last one must be exactly 1.
        for (JSONObject event : web.take()) {
            if (!listen.getString("callbackId").equals(event.getString("callbackId"))) continue;
            double fraction = event.getJSONObject("data").getDouble("fraction");
            assertTrue(fraction >= last);
            last = fraction;
        }
        assertEquals(1.0, last, 0);

        // probe names a frame to look for. 0002 exists in the second part, while 02 matches no
        // file, so status reports none even though the pack is installed.
        JSONObject status = data("status", pack("anim-1080-male").put("probe", "0002"));
        assertEquals("ready", status.getString("state"));
        assertEquals("/_opengym_pack/anim-1080-male", status.getString("base"));
        assertEquals(2 * FRAME.length, status.getLong("bytes"));
        assertEquals("none", data("status", pack("anim-1080-male").put("probe", "02")).getString("state"));
        assertEquals("/_opengym_pack/anim-1080-male", data("localPath", pack("anim-1080-male")).getString("path"));

        // diagnose reports the probed frame's size and a file count per part; parts[1] is the
        // second part, which holds one frame.
        JSONObject diagnose = data("diagnose", pack("anim-1080-male").put("probe", "0001"));
        assertEquals(FRAME.length, diagnose.getLong("probeBytes"));
        assertEquals(1, diagnose.getJSONArray("parts").getJSONObject(1).getInt("files"));
        assertEquals(2, diagnose.getJSONArray("states").length());

        // After remove, status is none again and localPath rejects with unavailable.
        assertTrue(web.call("AnimationPacks", "remove", pack("anim-1080-male")).getBoolean("success"));
        assertEquals("none", data("status", pack("anim-1080-male").put("probe", "0002")).getString("state"));
        assertEquals("unavailable", web.call("AnimationPacks", "localPath", pack("anim-1080-male"))
            .getJSONObject("error").getString("code"));
    }

    @Test
    public void downloadRejectsOnAMeteredNetworkAMissingPartAReplacedCallAndAnUnknownPack() throws Exception {
        // Dropping NOT_METERED leaves a metered connection, so a download that keeps the default
        // wifiOnly is refused with needs-wifi.
        TestHost.network(web.activity, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertEquals("needs-wifi", web.call("AnimationPacks", "download", pack("anim-240-male"))
            .getJSONObject("error").getString("code"));
        // Getting failed rather than needs-wifi shows the network check passed; the part missing
        // from the store is what fails.
        assertEquals("failed", web.call("AnimationPacks", "download", pack("anim-1080-female").put("wifiOnly", false))
            .getJSONObject("error").getString("code"));

        // The store's delivery is held until the second call has replaced the first.
        CountDownLatch held = new CountDownLatch(1);
        // Takes the asset pack manager's private worker executor and blocks it with a task waiting
        // on the latch, so neither download below can be delivered yet.
        ExecutorService delivery = ReflectionHelpers.getField(AssetPackManagerFactory.getInstance(web.activity), "worker");
        delivery.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Both downloads of the same pack are posted without waiting; the second replaces the
        // first, so the first must answer cancelled.
        JSONObject first = download("anim-240-male");
        JSONObject second = download("anim-240-male");
        try {
            assertEquals("cancelled", web.await(first.getString("callbackId"), 10_000).getJSONObject("error").getString("code"));
        } finally {
            // Releasing the latch in finally keeps the worker from staying blocked when the
            // assertion fails.
            held.countDown();
        }
        assertTrue(web.await(second.getString("callbackId"), 10_000).getBoolean("success"));

        // A pack id the index doesn't know is rejected with the message unknown pack.
        assertEquals("unknown pack", web.call("AnimationPacks", "status", pack("anim-999-male"))
            .getJSONObject("error").getString("message"));
    }

    @Test
    public void packClientServesInstalledFramesOnTheAppsHostOnly() throws Exception {
        // Installs anim-240-male so that its frames can be served.
        web.call("AnimationPacks", "download", pack("anim-240-male"));
        WebResourceResponse hit = get("https://localhost/_opengym_pack/anim-240-male/0001.webp");
        assertEquals(200, hit.getStatusCode());
        assertArrayEquals(FRAME, hit.getData().readAllBytes());
        // An absent frame, a parent-directory step, a nested path and an unknown pack all answer
        // 404.
        assertEquals(404, get("https://localhost/_opengym_pack/anim-240-male/0009.webp").getStatusCode());
        assertEquals(404, get("https://localhost/_opengym_pack/anim-240-male/../0001.webp").getStatusCode());
        assertEquals(404, get("https://localhost/_opengym_pack/anim-240-male/x/0001.webp").getStatusCode());
        assertEquals(404, get("https://localhost/_opengym_pack/anim-999-male/0001.webp").getStatusCode());
        // On another host the frame must not be served: the client either passes the request on
        // with null or answers with something other than 200.
        WebResourceResponse other = get("https://cdn.example/_opengym_pack/anim-240-male/0001.webp");
        assertTrue(other == null || other.getStatusCode() != 200);
    }

    @Test
    public void theIndexSkipsIdsOutsideThePatternAndAMalformedOneTurnsEverythingOff() throws Exception {
        // anim-9-male doesn't fit the id pattern and is skipped, while the rest of the index still
        // loads.
        IndexActivity.index = "{\"anim-240-male\":{\"parts\":[\"anim_240_male\"]},\"anim-9-male\":{\"parts\":[\"x\"]}}";
        // Launching IndexActivity makes the bridge read this index from the overridden assets.
        web = AppStart.Web.launch(IndexActivity.class, null);
        assertEquals("[\"anim-240-male\"]", data("available", null).getJSONArray("packs").toString());

        // anim-360-male has no parts, which makes the whole index malformed: available is false,
        // and the bridge keeps a client other than PackClient.
        IndexActivity.index = "{\"anim-240-male\":{\"parts\":[\"anim_240_male\"]},\"anim-360-male\":{}}";
        web = AppStart.Web.launch(IndexActivity.class, null);
        assertFalse(data("available", null).getBoolean("available"));
        assertFalse(web.activity.getBridge().getWebViewClient() instanceof AnimationPacksPlugin.PackClient);
    }

    /** The app with another pack index in its assets. */
    public static class IndexActivity extends MainActivity {
        /**
         * Static so a test can set it before launching a new IndexActivity.
         */
        static String index;
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            // Cached, so every call returns the same AssetManager and the zip is written only once
            // per activity.
            if (assets != null) return assets;
            try {
                // Writes the index into a temporary zip under assets/, the layout an asset path
                // expects, so the new AssetManager serves it as anim-packs.json.
                File zip = File.createTempFile("index", ".zip");
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry("assets/anim-packs.json"));
                    out.write(index.getBytes(StandardCharsets.UTF_8));
                }
                // AssetManager's constructor and addAssetPath are hidden from apps, so both are
                // reached by reflection.
                assets = ReflectionHelpers.callConstructor(AssetManager.class);
                ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                    ReflectionHelpers.ClassParameter.from(String.class, zip.getPath()));
                return assets;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

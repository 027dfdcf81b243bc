/*
 * Runs MainActivity under Robolectric and drives Capacitor's bridge as the web page would, so
 * plugin calls can be made from the JVM. start reads JSON messages from the file named by the
 * messages property and posts each one to the bridge's androidBridge interface. It waits for that
 * message's reply, then prints every reply and event gathered since. RecordingWebView adds each
 * window.Capacitor.fromNative script to the shared SENT list, and Web's await and take read that
 * list past a per-instance cursor. HostServiceWorkers supplies the service-worker controller the
 * bridge asks for at startup.
 */
package app.lanleren.opengym;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on this machine: MainActivity launched under Robolectric, its host here, with
 * the web code's part played by a file of JSON lines (-Dmessages=FILE). Each line is a message as
 * the web code posts it to Capacitor's bridge; each reply and event is printed as the web code
 * receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Web web = Web.launch(null);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            // post adds a callbackId when the line has none, so the getString just below always
            // finds one.
            web.post(message);
            System.out.println("> " + message);
            // The wait defaults to 3000 ms and can be changed with the wait system property. A
            // missing reply is not an error: await then returns null, and take still prints
            // whatever did arrive, including events for earlier listeners.
            web.await(message.getString("callbackId"), Long.getLong("wait", 3000));
            for (JSONObject reply : web.take()) System.out.println("< " + reply);
        }
    }

    /** The web code's side of the bridge. */
    public static final class Web {
        /** What the bridge sent the web code, in order, as window.Capacitor.fromNative got it. */
        static final List<JSONObject> SENT = new ArrayList<>();
        /**
         * Shared by every Web in the JVM, so generated callbackIds never repeat within a run.
         */
        private static final AtomicInteger IDS = new AtomicInteger();

        public final ActivityController<? extends MainActivity> controller;
        public final MainActivity activity;
        /**
         * Index in SENT up to which take has already handed out entries; await only searches
         * entries past it.
         */
        private int read;

        private Web(ActivityController<? extends MainActivity> controller) {
            this.controller = controller;
            this.activity = controller.get();
        }

        /** Starts the app as Android would, with the key store that Android provides. */
        public static Web launch(Intent intent) {
            return launch(MainActivity.class, intent);
        }

        /**
         * Installs the key store provider and reports a WebView package recent enough for the
         * bridge. It clears SENT, then builds the activity through create, start and resume with
         * setup.
         */
        public static Web launch(Class<? extends MainActivity> app, Intent intent) {
            AndroidKeyStoreProvider.install();
            // The host's WebView, new enough for the bridge.
            PackageInfo webView = new PackageInfo();
            webView.packageName = "com.google.android.webview";
            webView.versionName = "130.0.6723.58";
            ShadowWebView.setCurrentWebViewPackage(webView);
            // The clear drops replies left from an earlier launch; the new Web's read starts at 0,
            // which matches the emptied list.
            synchronized (SENT) { SENT.clear(); }
            return new Web(Robolectric.buildActivity(app, intent).setup());
        }

        /** Posts a message as the web code does; a callbackId is added when it has none. */
        public void post(JSONObject message) throws Exception {
            if (!message.has("callbackId")) message.put("callbackId", String.valueOf(IDS.incrementAndGet()));
            // Calls the JavascriptInterface the bridge registered under androidBridge directly,
            // which is the same entry point the page's JavaScript uses.
            WebView view = activity.getBridge().getWebView();
            ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        }

        /** Calls a plugin method and waits for its reply. */
        public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
            JSONObject message = new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
            post(message);
            // Returns null if no reply comes within 10 s.
            return await(message.getString("callbackId"), 10_000);
        }

        /** Runs the main thread until the latest reply for callbackId arrives, or about ms pass. */
        public JSONObject await(String callbackId, long ms) throws InterruptedException {
            // Runs ms/5 + 1 rounds of idling the main looper and then sleeping 5 ms; for example,
            // 3000 ms gives 601 rounds. Since each idle also takes time, the real wait is at least
            // ms.
            for (long i = 0; i <= ms / 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (SENT) {
                    // Scans from the newest entry down to read, so a listener's repeated events
                    // yield its most recent one. Nothing is consumed here, so take still returns
                    // these entries later.
                    for (int k = SENT.size() - 1; k >= read; k--) {
                        if (callbackId.equals(SENT.get(k).optString("callbackId"))) return SENT.get(k);
                    }
                }
                Thread.sleep(5);
            }
            return null;
        }

        /** The replies and events not taken yet. */
        public List<JSONObject> take() {
            synchronized (SENT) {
                // Copies the range, because a subList view would change as SENT grows.
                List<JSONObject> out = new ArrayList<>(SENT.subList(read, SENT.size()));
                read = SENT.size();
                return out;
            }
        }
    }

    /** Records what the bridge evaluates in the WebView; Robolectric's keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        private static final String REPLY = "window.Capacitor.fromNative(";

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling super keeps Robolectric's own record of the last script.
            super.evaluateJavascript(script, callback);
            // Only reply scripts are kept; every other script the bridge evaluates is ignored.
            if (!script.startsWith(REPLY)) return;
            try {
                // Strips the prefix and the final character, so window.Capacitor.fromNative({...})
                // yields the JSON between the parentheses. A script with anything after the
                // closing parenthesis fails to parse and surfaces as IllegalStateException.
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                synchronized (Web.SENT) { Web.SENT.add(reply); }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host's service-worker controller, which Robolectric lacks: the bridge hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkers {
        /**
         * One shared controller that ignores the client and returns no settings, which is enough
         * for the bridge's setup calls.
         */
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        public static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}

/*
 * Static helpers the Robolectric tests share. They set the capabilities of the shadowed active
 * network, pump the main looper until a condition holds, and run the node nudge-check server as a
 * child process that try-with-resources stops.
 */
package app.lanleren.opengym;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the tests set up on the host: the network, waits and the nudge-check server. */
final class TestHost {
    private TestHost() {}

    /** Makes the active network carry these capabilities. */
    static void network(Context ctx, int... capabilities) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int c : capabilities) shadowOf(caps).addCapability(c);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main thread until the condition holds; false when about five seconds pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of idling queued main-thread work and sleeping 5 ms add up to roughly five
        // seconds. The sleep lets background threads make progress between checks.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        return false;
    }

    /** The stand-in server (stubs/), started as the README starts it, answering from these days. */
    static final class Server implements AutoCloseable {
        final Process process;
        final String url;

        Server(String daysJson, String header) throws Exception {
            File days = File.createTempFile("days", ".json");
            Files.writeString(days.toPath(), daysJson);
            // The script path is relative, so the tests must run from the folder that holds
            // stubs/.
            process = new ProcessBuilder("node", "stubs/nudge-check-server.js", days.getPath(), "0", header)
                .redirectErrorStream(true).start();
            // This blocks until the server prints its first line, with stderr merged in. The URL
            // is that line from its first "http" on, so a line without "http" throws.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            url = line.substring(line.indexOf("http"));
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}

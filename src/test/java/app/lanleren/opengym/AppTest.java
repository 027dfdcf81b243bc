/*
 * Checks that launching MainActivity leaves the bridge with each of the app's plugins,
 * LocalNotifications included, registered under the name the web code calls it by, and that
 * PackClient is the WebView client.
 */
package app.lanleren.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.capacitorjs.plugins.localnotifications.LocalNotificationsPlugin;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void mainActivityStartsTheBridgeWithTheAppsPluginsAndLocalNotifications() {
        Bridge bridge = AppStart.Web.launch(null).activity.getBridge();
        // getPlugin looks plugins up by the name the web code uses, so each assertion ties a name
        // to its class.
        assertEquals(AnimationPacksPlugin.class, bridge.getPlugin("AnimationPacks").getPluginClass());
        assertEquals(DeviceAuthPlugin.class, bridge.getPlugin("DeviceAuth").getPluginClass());
        assertEquals(GymReminderPlugin.class, bridge.getPlugin("GymReminder").getPluginClass());
        assertEquals(NudgeCheckPlugin.class, bridge.getPlugin("NudgeCheck").getPluginClass());
        assertEquals(LocalNotificationsPlugin.class, bridge.getPlugin("LocalNotifications").getPluginClass());
        // Builds that ship packs serve them through PackClient.
        assertTrue(bridge.getWebViewClient() instanceof AnimationPacksPlugin.PackClient);
    }
}

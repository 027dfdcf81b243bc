/*
 * Opens the app's single screen by registering the app's four plugins, plus whatever
 * FlavorPlugins.register adds, before the bridge is built in super.onCreate.
 */
package app.lanleren.opengym;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's one screen: Capacitor's bridge with the app's own plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge. LocalNotifications
        // comes from capacitor.plugins.json.
        registerPlugin(AnimationPacksPlugin.class);
        registerPlugin(DeviceAuthPlugin.class);
        registerPlugin(GymReminderPlugin.class);
        registerPlugin(NudgeCheckPlugin.class);
        // Sits between the fixed registrations and super.onCreate, so anything registered here is
        // in place when the bridge is built.
        FlavorPlugins.register(this);
        super.onCreate(savedInstanceState);
    }
}

/*
 * Drives the DeviceAuth plugin through the bridge using Robolectric's keyguard and biometric
 * prompt shadows. check reports whether the keyguard counts the device as secure. verify must
 * reject at once on an unsecured device; otherwise it shows a prompt and maps the user's outcome
 * to success or to a cancelled, not-secure or failed error. The verify helper posts the call,
 * waits for the prompt to appear, plays the user's action and returns the reply.
 */
package app.lanleren.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class DeviceAuthPluginTest {
    private AppStart.Web web;

    @Before
    public void launch() {
        web = AppStart.Web.launch(null);
    }

    /**
     * Sets what KeyguardManager.isDeviceSecure reports; each test starts with the device
     * unsecured.
     */
    private void secure(boolean on) {
        KeyguardManager km = (KeyguardManager) web.activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsDeviceSecure(on);
    }

    /** Posts verify, lets the prompt come up, plays the user's part and returns the reply. */
    private JSONObject verify(Runnable user) throws Exception {
        JSONObject message = new JSONObject().put("pluginId", "DeviceAuth").put("methodName", "verify")
            .put("options", new JSONObject().put("reason", "Unlock your log"));
        web.post(message);
        // The prompt appears asynchronously, so the user's action waits until the shadow has a
        // current prompt.
        assertTrue(TestHost.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        user.run();
        return web.await(message.getString("callbackId"), 5000);
    }

    @Test
    public void checkReportsWhetherTheDeviceHasASecureLock() throws Exception {
        // get returns the raw value, so these assertions also check it is a Boolean and not a
        // string.
        assertEquals(false, web.call("DeviceAuth", "check", null).getJSONObject("data").get("secure"));
        secure(true);
        assertEquals(true, web.call("DeviceAuth", "check", null).getJSONObject("data").get("secure"));
    }

    @Test
    public void verifyResolvesWhenThePromptSucceeds() throws Exception {
        secure(true);
        JSONObject reply = verify(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertTrue(reply.getBoolean("success"));
        assertEquals(true, reply.getJSONObject("data").get("verified"));
    }

    @Test
    public void verifyMapsTheLockAndThePromptsErrors() throws Exception {
        // Without a secure lock no prompt is shown, and the call rejects with not-secure.
        JSONObject reply = web.call("DeviceAuth", "verify", null);
        assertEquals("not-secure", reply.getJSONObject("error").getString("code"));

        secure(true);
        reply = verify(ShadowBiometricPrompt::cancelCurrentSession);
        assertEquals("cancelled", reply.getJSONObject("error").getString("code"));
        // A missing-credential error from the prompt is reported as not-secure, like an unsecured
        // device.
        reply = verify(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, "no credential"));
        assertEquals("not-secure", reply.getJSONObject("error").getString("code"));
        // Other prompt errors become failed and keep the prompt's own message.
        reply = verify(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts"));
        assertEquals("failed", reply.getJSONObject("error").getString("code"));
        assertEquals("Too many attempts", reply.getJSONObject("error").getString("message"));
    }
}

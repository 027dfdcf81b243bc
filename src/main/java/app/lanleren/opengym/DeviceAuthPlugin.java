/*
 * Tells JavaScript whether the device has a secure lock screen and asks the user to confirm their
 * identity with it. On API 29+ verify shows a BiometricPrompt on the UI thread that also accepts
 * the device credential. On older versions it starts the keyguard's confirm-credential screen and
 * reads the result in confirmResult. Both paths resolve with verified: true, or reject with the
 * codes cancelled, not-secure or failed.
 */
package app.lanleren.opengym;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Confirms the user with the device lock: a BiometricPrompt that allows the
 * device credential on API 29+, the keyguard's confirm-credential screen below.
 */
@CapacitorPlugin(name = "DeviceAuth")
public class DeviceAuthPlugin extends Plugin {

    private KeyguardManager keyguard() {
        return (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    }

    @PluginMethod
    public void check(PluginCall call) {
        KeyguardManager km = keyguard();
        JSObject ret = new JSObject();
        // A missing keyguard service counts as not secure.
        ret.put("secure", km != null && km.isDeviceSecure());
        call.resolve(ret);
    }

    @PluginMethod
    public void verify(PluginCall call) {
        KeyguardManager km = keyguard();
        // Rejects before showing any UI when there is no screen lock, since neither path can
        // verify without one.
        if (km == null || !km.isDeviceSecure()) {
            call.reject("no screen lock", "not-secure");
            return;
        }
        String reason = call.getString("reason", "Confirm it's you");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The prompt is built and shown on the UI thread; the call is completed later by its
            // callback.
            getActivity().runOnUiThread(() -> prompt(call, reason));
            return;
        }
        // Below API 29: the system's confirm-credential screen.
        Intent intent = km.createConfirmDeviceCredentialIntent(reason, null);
        if (intent == null) {
            call.reject("no screen lock", "not-secure");
            return;
        }
        // Capacitor saves the call and passes it to the method named confirmResult when the screen
        // returns.
        startActivityForResult(call, intent, "confirmResult");
    }

    // Result of the confirm-credential screen; RESULT_OK means verified.
    @ActivityCallback
    private void confirmResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK) {
            resolveVerified(call);
        } else {
            call.reject("cancelled", "cancelled");
        }
    }

    private void prompt(PluginCall call, String reason) {
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(getContext())
            .setTitle(reason);
        // API 30+: weak biometrics with the device credential as backup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            // API 29 only: the older flag allows the device credential as a fallback to
            // biometrics.
            builder.setDeviceCredentialAllowed(true);
        }
        BiometricPrompt prompt = builder.build();
        prompt.authenticate(new CancellationSignal(), getContext().getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    resolveVerified(call);
                }

                // A failed attempt keeps the prompt open; nothing to do.
                @Override
                public void onAuthenticationFailed() {}

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    // Both user cancel and system cancel map to "cancelled". A missing lock maps
                    // to "not-secure", and any other error passes Android's message on with code
                    // "failed".
                    switch (code) {
                        case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                        case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                            call.reject("cancelled", "cancelled");
                            break;
                        case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL:
                            call.reject("no screen lock", "not-secure");
                            break;
                        default:
                            call.reject(message != null ? message.toString() : "failed", "failed");
                    }
                }
            });
    }

    private void resolveVerified(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("verified", true);
        call.resolve(ret);
    }
}

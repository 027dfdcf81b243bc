package app.lanleren.opengym;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the check alarm and gym arrivals while the app is not
 *  running. */
public class GymReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (GymReminder.actionCheck(context).equals(intent.getAction())) {
            /* The check alarm fired: try to start a scan. */
            boolean started = GymReminder.startScan(context.getApplicationContext());
            // The refusal is logged so the diagnostics show that the alarm path also failed.
            if (!started) GymReminder.note(context.getApplicationContext(),
                "check: refused at the alarm too");
            return;
        }
        if (!GymReminder.actionEnter(context).equals(intent.getAction())) return;
        // Keeps the broadcast alive after onReceive returns, until finish is called.
        PendingResult pending = goAsync();
        Context appContext = context.getApplicationContext();
        /* onAlert runs on its own thread, and the pending result is always
         * finished. */
        new Thread(() -> {
            try {
                GymReminder.onAlert(appContext, intent);
            } finally {
                pending.finish();
            }
        }, "opengym-gym").start();
    }
}

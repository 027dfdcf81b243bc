package app.lanleren.opengym;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires the rest alert on a background thread, keeping the broadcast
 *  alive via {@code goAsync} until {@link RestAlert#fire} returns. */
public class RestAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // goAsync keeps the broadcast alive after onReceive returns. finish() must run once, which
        // the finally block ensures even if fire throws.
        final PendingResult pending = goAsync();
        // The application context outlives this receiver, so it is what the thread is given.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                RestAlert.fire(appContext, intent);
            } finally {
                pending.finish();
            }
        }, "opengym-rest").start();
    }
}

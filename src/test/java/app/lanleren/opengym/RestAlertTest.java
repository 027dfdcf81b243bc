/*
 * Sends an explicit broadcast with a body extra to RestAlertReceiver and checks the notification
 * it posts. The test checks the title, the body as text, the dumbbell icon, a channel named and
 * described from string resources, and a tap that opens MainActivity.
 */
package app.lanleren.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestAlertTest {

    @Test
    public void aBroadcastToTheReceiverPostsTheRestAlertOnItsChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(app, RestAlertReceiver.class).putExtra("body", "Bench press, set 3"));
        // The broadcast is handled on the main looper, so waitFor has to idle it before the
        // notification exists.
        assertTrue(TestHost.waitFor(() -> shadowOf(nm).getNotification(RestAlert.NOTIFICATION_ID) != null));

        Notification n = shadowOf(nm).getNotification(RestAlert.NOTIFICATION_ID);
        assertEquals("Rest is over", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bench press, set 3", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_dumbbell, n.getSmallIcon().getResId());
        NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
        assertEquals(app.getString(R.string.rest_channel_name), channel.getName().toString());
        assertEquals(app.getString(R.string.rest_channel_desc), channel.getDescription());
        // getSavedIntent reads back the Intent that the content PendingIntent wraps.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}

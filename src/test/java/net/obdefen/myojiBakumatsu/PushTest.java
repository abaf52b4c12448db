/*
 * Checks under Robolectric that intents delivered to GCMIntentService either post a notification
 * or store and broadcast a registration id, and that opening TopActivity creates the notice
 * channel. setUp fetches the app's NotificationManager and its shadow, which the tests read
 * afterwards. deliver builds the service with the intent and runs one start command. The delivery
 * tests poll with waitUntil until the effect shows up before asserting on it.
 */
package net.obdefen.myojiBakumatsu;

import static net.obdefen.myojiBakumatsu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The push handler run through the GCM stand-in, and the channel the title screen makes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shared rule from TestSupport, whose static helpers (app, prefs, start, waitUntil) every test
     * here relies on.
     */
    @Rule
    public final TestRule support = rule();

    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted through this manager, so tests can count and
        // inspect them.
        notifications = shadowOf(manager);
    }

    private static void deliver(Intent intent) {
        // Flags 0 and start id 1 stand for a single plain start, as if the system had delivered
        // the intent once.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messageIsPostedAsNotificationOpeningTop() throws Exception {
        // The message extra is expected back as the notification body text, asserted below.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "新しい名字が届きました"));
        waitUntil(() -> notifications.size() == 1);

        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("幕末村を作ろう", n.tickerText.toString());
        assertEquals(R.drawable.notification, n.icon);
        assertEquals("新しい名字が届きました", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Tapping the notification must open TopActivity, read here from the intent saved in the
        // PendingIntent's shadow.
        assertEquals(TopActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registrationIsSentAndRemembered() throws Exception {
        // Seeded with "1" so the assertion below can show that the registration path resets it to
        // an empty string.
        prefs().edit().putString("unRegCheck", "1").commit();
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-123"));
        // The stored oldregId is the sign that the registration handler has finished.
        waitUntil(() -> "reg-123".equals(prefs().getString("oldregId", null)));

        assertEquals("", prefs().getString("unRegCheck", null));
        // The first broadcast must be DISPLAY_MESSAGE, carrying the new registration id in the
        // "hoge" extra.
        Intent shown = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("net.obdefen.myojiBakumatsu.DISPLAY_MESSAGE", shown.getAction());
        assertEquals("reg-123", shown.getStringExtra("hoge"));
    }

    @Test
    public void titleScreenCreatesNoticeChannel() {
        start(TopActivity.class, null);
        NotificationChannel channel = manager.getNotificationChannel("channelId");
        assertEquals("お知らせ", channel.getName().toString());
        // The channel is created with no sound.
        assertTrue(channel.getSound() == null);
    }
}

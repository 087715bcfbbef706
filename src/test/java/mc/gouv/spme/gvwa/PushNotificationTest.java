/*
 * Runs the push path through the Firebase service against BackendStub, with 100001's cards
 * installed. A message received by the service reports a pending token and posts each loaded
 * notification, plus a summary, to the tray with its buttons as actions. The tests then fire the
 * tray's PendingIntents and check which screen opens, what the backend is told, and that the
 * notification becomes read.
 */
package mc.gouv.spme.gvwa;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backendstub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: a push posts the unread notifications to the tray, whose intents report and open. */
public class PushNotificationTest extends AppTest {

    private static final Application APP = RuntimeEnvironment.getApplication();

    /** With 100001's cards installed, a new token then a push arrive: the notifications posted, by id. */
    private static Map<String, android.app.Notification> push() throws Exception {
        installAll("100001", "secret1");
        waitUntil("the notifications", () -> NotificationsManager.getNotifications().size() == 3);
        // The service is built by Robolectric, so its onNewToken and onMessageReceived run as the
        // system would call them.
        CsmFirebaseMessagingService service = Robolectric.buildService(CsmFirebaseMessagingService.class).create().get();
        service.onNewToken("token-2");
        // With no callback set, the message passed straight to the manager refreshes without the
        // UI. It also does not report the new token, which the assertion confirms.
        NotificationsManager.notificationChangeCallback = null;
        NotificationsManager.onFcmMessageReceived(Map.of("event", "newNotification"));
        assertFalse(BackendStub.events().contains("account 100001: notification token token-2"));

        // Only a message received through the service reports the pending token before posting.
        service.onMessageReceived(new RemoteMessage("fund", Map.of("event", "newNotification")));
        assertTrue(BackendStub.events().contains("account 100001: notification token token-2"));
        // The posts are keyed by their notification_id extra, with summary for the one without.
        // The TreeMap sorts the keys, which gives a fixed order to compare.
        Map<String, android.app.Notification> posted = new java.util.TreeMap<>();
        for (android.app.Notification n : shadowOf(APP.getSystemService(NotificationManager.class)).getAllNotifications())
            posted.put(n.extras.getString("notification_id", "summary"), n);
        return posted;
    }

    @Test
    public void aPushPostsTheUnreadNotificationsWithTheirActions() throws Exception {
        Map<String, android.app.Notification> posted = push();
        assertEquals(List.of("n5", "n6", "n7", "summary"), new ArrayList<>(posted.keySet()));
        android.app.Notification n7 = posted.get("n7");
        assertEquals("Décompte", n7.extras.getString(android.app.Notification.EXTRA_TITLE));
        List<String> actions = new ArrayList<>();
        for (android.app.Notification.Action a : n7.actions)
            actions.add(a.title.toString());
        // The tray keeps the buttons in their own order, B1 to B3, unlike the list rows, which
        // show them last to first.
        assertEquals(List.of("Décompte", "Documents", "Aide"), actions);
        assertEquals("remboursement", n7.getChannelId());
    }

    @Test
    public void theTrayIntentsReportTheActionAndOpenTheListOrTheTarget() throws Exception {
        android.app.Notification n7 = push().get("n7");
        // actions[2] is Aide, so it opens its launcher URL and is reported as B3.
        n7.actions[2].actionIntent.send();
        idle(100);
        Intent help = shadowOf(APP).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().endsWith("/IDWATServAboZk/launcher.zul?lang=fr"));
        // Dismissing the notification only reports it and starts nothing.
        n7.deleteIntent.send();
        idle(100);
        assertNull(shadowOf(APP).getNextStartedActivity());
        // Tapping the notification opens StartupActivity with a notifications extra, is reported,
        // and marks n7 read, bringing the unread count from 4 to 3.
        n7.contentIntent.send();
        idle(100);
        Intent list = shadowOf(APP).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.hasExtra("notifications"));

        waitUntil("the reports", () -> BackendStub.events().containsAll(List.of("account 100001: notification action n7 B3",
                "account 100001: notification action n7 ZP", "account 100001: notification action n7 VU")));
        waitUntil("n7 read", () -> NotificationsManager.getUnreadNotificationsCount() == 3);
    }
}

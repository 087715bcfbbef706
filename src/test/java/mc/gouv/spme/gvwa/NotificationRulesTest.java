/*
 * Checks the rules of Notification, Main and NotificationsManager without a backend. Notifications
 * are built from key=value entries, and each test checks how texts and button actions pick a
 * language, how an action map becomes an Intent, and how pushes trigger the change callback. The
 * last test swaps in a map-backed SecureStorageProvider so that the unique notification ids it
 * saves can be read back directly.
 */
package mc.gouv.spme.gvwa;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.caisses_sociales.metierInfoID.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of a notification's texts and actions, of the intents they open and of the manager. */
public class NotificationRulesTest extends AppTest {

    /**
     * Each entry is split at '=' into a content key and value, so an entry needs exactly one '=':
     * a missing one throws ArrayIndexOutOfBoundsException, and any text after a second '=' is
     * dropped.
     */
    private static Notification notification(String... entries) {
        Notification n = new Notification();
        for (String entry : entries)
            n.getContent().put(entry.split("=")[0], entry.split("=")[1]);
        return n;
    }

    @Test
    public void textsAndActionsFollowTheDeviceLanguageThenLangDefaultThenEnglish() {
        Locale before = Locale.getDefault();
        // The device language is set to French for this test and restored in finally, so a failing
        // assertion cannot change the locale seen by later tests.
        Locale.setDefault(Locale.FRENCH);
        try {
            Notification n = notification("langDefault=de", "titre_fr=Bonjour", "titre_de=Hallo", "message_de=Nachricht",
                    "categorie=info", "categorie_label_en=Info",
                    "bouton1_name_fr=Aide", "bouton1_name_en=Help", "bouton1_url_fr=http://fr", "bouton1_url_en=http://en",
                    "bouton1_menu=m", "bouton2_app=docs", "bouton3_name_fr=Voir");
            // The title has a French version, so French wins. The message exists only in German,
            // so it falls back to langDefault=de.
            assertEquals("Bonjour", n.getTitle());
            assertEquals("Nachricht", n.getMessage());
            // The label exists only in English, yet it comes out null: with langDefault set, this
            // chain stops after French and German and never reaches English.
            assertNull(n.getChannelLabel());
            assertEquals("info", n.getChannelId());
            // Only button 1 becomes an action, keyed by its French name, with its French url and
            // its unlocalised menu. Button 2 has a target but no name, and button 3 has a name but
            // no target, so neither appears.
            assertEquals(Map.of("Aide", Map.of("url", "http://fr", "menu", "m")), n.getActions());
            assertEquals("Aide", n.getActionName(0));

            // Without langDefault, English is the last fallback: the message and label resolve to
            // it, and the title, which has no version at all, stays null.
            Notification english = notification("message_en=Message", "categorie_label_en=Info");
            assertEquals("Message", english.getMessage());
            assertEquals("Info", english.getChannelLabel());
            assertNull(english.getTitle());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void anActionOpensItsUrlOrTheAppWithEveryEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // When a url is present it wins over app: the Intent views that url as text/html, and the
        // app entry is ignored.
        Intent url = Main.getNotificationActionIntent(context, Map.of("url", "http://site/a", "app", "docs"));
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://site/a", url.getDataString());
        assertEquals("text/html", url.getType());

        // Without a url, the Intent opens StartupActivity and carries every entry as a string
        // extra of the same name.
        Intent app = Main.getNotificationActionIntent(context, Map.of("app", "docs", "menu", "m"));
        assertEquals(StartupActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("docs", app.getStringExtra("app"));
        assertEquals("m", app.getStringExtra("menu"));

        // A null map still gives an Intent to StartupActivity, but one with no extras.
        Intent none = Main.getNotificationActionIntent(context, null);
        assertEquals(StartupActivity.class.getName(), none.getComponent().getClassName());
        assertNull(none.getExtras());
    }

    @Test
    public void aPushRefreshesWithABannerUnlessItTellsOfAChangeAndIdsIncrement() {
        Map<String, String> stored = new HashMap<>();
        // The anonymous provider keeps values in the local map, so the test can read back exactly
        // what NotificationsManager saves. An empty map also means the id counter starts afresh.
        MainApplication.init(new ALog("test"), new SecureStorageProvider("test", "test") {
            void saveValue(String key, String value) {
                stored.put(key, value);
            }

            String readValue(String key) {
                return stored.get(key);
            }
        });
        List<Boolean> banners = new ArrayList<>();
        // Work left running by earlier tests may call back too: only this thread's calls count.
        Thread test = Thread.currentThread();
        NotificationsManager.notificationChangeCallback = (banner, reload) -> {
            if (Thread.currentThread() == test)
                banners.add(banner);
        };
        // A null message triggers no callback. onNotificationChange calls it with banner false,
        // and newNotification with banner true, which gives the list [false, true].
        NotificationsManager.onFcmMessageReceived(null);
        NotificationsManager.onFcmMessageReceived(Map.of("event", "onNotificationChange"));
        NotificationsManager.onFcmMessageReceived(Map.of("event", "newNotification"));
        assertEquals(List.of(false, true), banners);

        // Ids count up from 1 on an empty store, and each call saves the last id issued as a
        // string, here "2".
        assertEquals(1, NotificationsManager.getUniqueIntNotificationId());
        assertEquals(2, NotificationsManager.getUniqueIntNotificationId());
        assertEquals("2", stored.get("lastUniqueIntNotificationId"));
    }
}

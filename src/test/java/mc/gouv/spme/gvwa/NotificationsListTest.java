/*
 * Runs the notification list through MainActivity against BackendStub: row selection and its
 * action mode, the row buttons, paging, the settings entry, and the unread count shown on the
 * drawer item and the toolbar toggle. Every test first installs the account's cards and waits
 * until NotificationsManager holds the first three notifications. The helpers open the list from
 * the drawer, act on the first row, and read back its title, so each assertion also depends on the
 * order the backend returns.
 */
package mc.gouv.spme.gvwa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backendstub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8 and 14: the notification list, its rows' buttons and the unread count. */
public class NotificationsListTest extends AppTest {

    /** Installs 100001's cards; back on the card list, the connect card fetches the notifications. */
    private static MainActivity installWithNotifications() throws Exception {
        // The notifications are fetched asynchronously once the card list is back, so the helper
        // waits until three are loaded before returning.
        MainActivity main = installAll("100001", "secret1");
        waitUntil("the notifications", () -> NotificationsManager.getNotifications().size() == 3);
        return main;
    }

    private static MainActivity openList() throws Exception {
        MainActivity main = installWithNotifications();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        waitUntil("the rows", () -> list(main) != null && list(main).getChildCount() > 0);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.notifications_list);
    }

    private static String title(MainActivity main) {
        // Reads the title of the list's first visible row, which is the newest notification still
        // present.
        return ((TextView) list(main).getChildAt(0).findViewById(R.id.notif_title)).getText().toString();
    }

    /** Selects the first row, runs an item of the action mode, then reloads as the next @init. */
    private static void act(MainActivity main, int item) throws Exception {
        // Clicking a row's frame selects it and starts the action mode, whose menu items only
        // exist once it is shown.
        list(main).getChildAt(0).findViewById(R.id.notif_frame).performClick();
        waitUntil("the action mode", () -> main.findViewById(item) != null);
        main.findViewById(item).performClick();
        // Deleting asks for confirmation first, and nothing is deleted until confirm() accepts it.
        if (item == R.id.deleteCheckedNotifications)
            confirm();
        // The action is done once no row is left selected. Only then does the reload run, followed
        // by a short idle so the rows rebind.
        waitUntil("the action", () -> !NotificationsManager.isAnyNotificationSelected());
        NotificationsManager.refreshNotifications(false);
        idle(100);
    }

    @Test
    @Config(qualifiers = "w600dp") // room for every item of the action mode
    public void theListMarksReadAndUnreadDeletesLoadsMoreAndOpensTheSettings() throws Exception {
        MainActivity main = openList();
        // n7, titled Décompte, is the first row, and every act() below works on it.
        assertEquals("Décompte", title(main));

        act(main, R.id.markCheckedNotificationsRead);
        assertTrue(NotificationsManager.getNotification("n7").isMarkedAsRead());
        // Marking n7 read brings the unread count down to 3, and marking it unread brings it back
        // to 4. The count is therefore more than the three loaded rows, so it does not come from
        // them alone.
        assertEquals(3, NotificationsManager.getUnreadNotificationsCount());
        act(main, R.id.markCheckedNotificationsUnread);
        assertFalse(NotificationsManager.getNotification("n7").isMarkedAsRead());
        assertEquals(4, NotificationsManager.getUnreadNotificationsCount());
        act(main, R.id.deleteCheckedNotifications);
        assertNull(NotificationsManager.getNotification("n7"));
        // With n7 deleted, the next notification, Update, moves to the top.
        assertEquals("Update", title(main));

        // Scrolling far past the end triggers loading the next page, which the test sees as the
        // adapter growing to five items.
        list(main).scrollBy(0, 10_000);
        waitUntil("the next page", () -> list(main).getAdapter().getItemCount() == 5);

        shadowOf(main).clickMenuItem(R.id.notifications_settings);
        // The settings item starts the system notification settings for this package; the shadow
        // records the Intent instead of opening the screen.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void aButtonReportsItsActionThenOpensItsUrlOrItsApp() throws Exception {
        MainActivity main = openList();
        // n7's buttons: B1 "Décompte" (app), B2 "Documents" (app), B3 "Aide" (url), shown last to first.
        Button help = list(main).getChildAt(0).findViewById(R.id.notif_button1);
        assertEquals("Aide", help.getText().toString());
        help.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/IDWATServAboZk/launcher.zul?lang=fr"));

        // notif_button3 carries n7's first button, which opens StartupActivity with its app extra.
        list(main).getChildAt(0).findViewById(R.id.notif_button3).performClick();
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("remboursements", app.getStringExtra("app"));
        // Each click is also reported to the backend as B3 and B1. The reports travel
        // asynchronously, so the test waits for both events.
        waitUntil("the reports", () -> BackendStub.events().contains("account 100001: notification action n7 B3")
                && BackendStub.events().contains("account 100001: notification action n7 B1"));
    }

    /** Whether the drawer toggle's icon shows its red badge. */
    private static boolean badgeShown(MainActivity main) {
        // The icon is drawn into a 100×100 bitmap and one pixel near its right edge, at (95, 35),
        // is sampled; red there means the badge was painted. NATIVE graphics mode is what makes
        // Robolectric rasterise real pixels.
        Drawable icon = ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon();
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 100, 100);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(95, 35) == Color.RED;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUnreadCountShowsOnTheToggleAndBesideTheItem() throws Exception {
        MainActivity main = installWithNotifications();
        TextView count = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_notifications).getActionView();
        // The drawer item's action view shows the unread count, 4 after installing, once the
        // notifications have loaded.
        waitUntil("the count", () -> "4".equals(count.getText().toString()));
        assertTrue(badgeShown(main));

        // The callback normally runs after a fetch; calling it by hand redraws the count from the
        // badge just set. 100 is shown capped as 99+.
        NotificationsManager.setNotificationBadge(100);
        Main.notificationChangeCallback.onNotificationChange(false, false);
        assertEquals("99+", count.getText().toString());

        NotificationsManager.setNotificationBadge(0);
        Main.notificationChangeCallback.onNotificationChange(false, false);
        // A count of 0 shows an empty text with no background and no red badge on the toggle.
        assertEquals("", count.getText().toString());
        assertNull(count.getBackground());
        assertFalse(badgeShown(main));
    }
}

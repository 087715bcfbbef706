/*
 * Checks app start-up under Robolectric: the launcher path that ends on the card list, the
 * starting intent's extras that StartupActivity passes to MainActivity to pick the first screen,
 * and status-bar insets padding the drawer header and the card list. handedOn builds
 * StartupActivity with an intent and returns the MainActivity intent it started. The inherited
 * startMain then brings that screen up, and content reads the fragment that fills the content
 * container.
 */
package mc.gouv.spme.gvwa;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher's splash, then the main screen, which takes the starting intent's extras. */
public class StartupTest extends AppTest {

    /**
     * Each test tells which screen MainActivity shows by the fragment in the content_id container.
     */
    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_id);
    }

    /** What StartupActivity hands on at once while the app runs (no splash then). */
    private static Intent handedOn(Intent start) {
        // setup() drives the activity through its start-up lifecycle, so any activity it starts on
        // the way is already recorded by its shadow.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, start).setup().get();
        // Takes the next started intent from the shadow's queue, or null when nothing was started,
        // which the assertion then rejects.
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertNotNull(next);
        // The intent must target MainActivity directly, with no splash screen in between.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void theLauncherShowsTheSplashThenTheCardList() throws Exception {
        // Launcher.launch is expected to return the activity reached after the splash, and the
        // cast requires it to be MainActivity.
        Activity main = Launcher.launch();
        assertTrue(content((MainActivity) main) instanceof CardListFragment);
        // The title is compared with the app label keyed "menuCartes", so it must follow the
        // screen shown.
        assertEquals(MainApplication.getLabel("menuCartes"), main.getTitle().toString());
    }

    @Test
    public void extrasOfTheStartingIntentArePassedOn() throws Exception {
        // A connect card is registered before the notifications and service screens are opened.
        OnlineServicesTest.withConnectCard("100001", "secret1");

        // The "notifications" extra carries an empty value, so its presence alone is expected to
        // choose the notifications list.
        MainActivity main = startMain(handedOn(new Intent().putExtra("notifications", "")));
        assertTrue(content(main) instanceof NotificationsListFragment);
        assertEquals(MainApplication.getLabel("menuNotifications"), main.getTitle().toString());

        MainActivity service = startMain(handedOn(new Intent().putExtra("app", "documents")));
        // The fragment and the page load are polled instead of asserted at once, because they may
        // arrive after startMain returns.
        waitUntil("the service", () -> content(service) instanceof WebViewFragment);
        WebView web = service.findViewById(R.id.web_view);
        // The web view is expected to load the online-services launcher URL, while the chosen
        // service is checked on BackendConnectionManager.
        waitUntil("the service page", () -> OnlineServicesTest.LAUNCHER.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("documents", BackendConnectionManager.getSelectedApplication().name);
        assertEquals("Mes documents", service.getTitle().toString());
    }

    @Test
    public void theStatusBarPadsTheDrawerHeaderAndTheCardListOnce() throws Exception {
        MainActivity main = startMain();
        // A 24-pixel inset at the top only, as a status bar gives.
        Insets statusBar = Insets.of(0, 24, 0, 0);
        // System-window and stable insets carry the same value and are dispatched from the content
        // container.
        ViewCompat.dispatchApplyWindowInsets(main.findViewById(R.id.content_id), new WindowInsetsCompat.Builder()
                .setSystemWindowInsets(statusBar).setStableInsets(statusBar).build());
        // A padding of exactly 24 rather than 48 shows the inset was applied once, not added
        // twice.
        assertEquals(24, ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).getPaddingTop());
        assertEquals(24, content(main).getView().getPaddingTop());
    }
}

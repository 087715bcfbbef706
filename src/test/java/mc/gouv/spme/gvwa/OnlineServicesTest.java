/*
 * Runs the online services of the drawer against BackendStub. With a connect card, a service loads
 * the portal launcher in MainActivity's WebView, sharing the app's session cookie; without one,
 * the services and the web site open in the browser. The tests go through the WebView client's
 * hooks for downloads, links, role changes and a session time-out. open() and waitForReload()
 * leave the activity and WebView in fields, and they rely on the launcher URL being the last page
 * loaded.
 */
package mc.gouv.spme.gvwa;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.util.Locale;

import backendstub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: the online services, in the app's WebView with a connect card, else in the browser. */
public class OnlineServicesTest extends AppTest {
    /**
     * Both URLs are built once from the secureSite label and the default language when the class
     * loads. The launcher URL is what every service page is expected to load.
     */
    static final String PORTAL = MainApplication.getLabel("secureSite") + "/IDWATServAboZk";
    static final String LAUNCHER = PORTAL + "/launcher.zul?lang=" + Locale.getDefault().getLanguage();

    private MainActivity main;
    private WebView web;

    /** Installs an account's cards and comes back to the card list, which makes the connect card. */
    static MainActivity withConnectCard(String code, String password) throws Exception {
        MainActivity main = installAll(code, password);
        // installAll ends back on the card list, and the connect card must exist from then on,
        // since the WebView path depends on it.
        assertNotNull(CardManager.getCardConnect());
        return main;
    }

    static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    static MenuItem item(Menu menu, String title) {
        // Items are matched by their title with spaces trimmed, and the first match wins. null
        // means the item is not in the menu yet, which is what the waits poll for.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().trim().equals(title))
                return menu.getItem(i);
        return null;
    }

    /** Opens the drawer's online services, then taps one: it shows in the WebView. */
    private void open(String code, String password, String title) throws Exception {
        main = withConnectCard(code, password);
        Menu menu = drawer(main);
        // Triggering the online services entry fills the drawer with the services asynchronously,
        // hence the wait before tapping one.
        menu.performIdentifierAction(R.id.nav_teleservices, 0);
        waitUntil("the services in the drawer", () -> item(menu, title) != null);
        menu.performIdentifierAction(item(menu, title).getItemId(), 0);
        idle(100);
        web = main.findViewById(R.id.web_view);
        // The shadow WebView records the last URL loaded. The service is open once that URL is the
        // launcher.
        waitUntil("the service page", () -> LAUNCHER.equals(shadowOf(web).getLastLoadedUrl()));
        idle(100);
    }

    /** Forgets the last page loaded, so that the next load shows. */
    private void waitForReload(Runnable action) throws Exception {
        // Loading about:blank first makes the launcher check fail until the action below loads the
        // launcher again. Without it, the old load would satisfy the wait at once.
        web.loadUrl("about:blank");
        action.run();
        waitUntil("the page to load again", () -> LAUNCHER.equals(shadowOf(web).getLastLoadedUrl()));
        idle(100);
    }

    /** The backend session's cookie, as the app's connection holds it. */
    private static String session() {
        String session = null;
        // This walk assumes the app installed a java.net.CookieManager as the default handler. It
        // keeps the last cookie's text, and gives null when the store is empty.
        for (HttpCookie c : ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
            session = c.toString();
        return session;
    }

    @Test
    public void theDrawerListsTheServicesAndOneOpensInTheWebView() throws Exception {
        open("100001", "secret1", "Mes remboursements");
        Menu menu = drawer(main);
        // The service icons arrive after the titles, so the test waits for one of them.
        waitUntil("the icons", () -> item(menu, "Mes documents").getIcon() != null);
        assertFalse(item(menu, "Mes attestations").isEnabled());
        assertNotNull(item(menu, "Attestation de droits"));
        // Once the services are listed, the entry that opened them is hidden.
        assertFalse(menu.findItem(R.id.nav_teleservices).isVisible());

        assertEquals("Mes remboursements", main.getTitle().toString());
        assertEquals("remboursements", BackendConnectionManager.getSelectedApplication().name);
        // With only one role for the account, the connected-as bar stays hidden; compare the test
        // with several roles below.
        assertEquals(View.GONE, main.findViewById(R.id.connected_as).getVisibility());
        String session = session();
        // The WebView's cookie for the launcher must equal the app's session cookie, so the page
        // runs in the same backend session.
        assertEquals(session, android.webkit.CookieManager.getInstance().getCookie(LAUNCHER));

        // A file of the page downloads once the storage permission is granted.
        shadowOf(web).getDownloadListener().onDownloadStart(PORTAL + "/attestation.txt", "agent",
                "attachment; filename=\"attestation.txt\"", "text/plain", 60);
        // The download first asks for storage permission, and nothing is queued until the result
        // comes back granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(PORTAL + "/attestation.txt", shadowOf(request).getUri().toString());
        assertEquals("attestation.txt", shadowOf(request).getTitle().toString());
        // The request keeps the portal URL, takes its title from the Content-Disposition file
        // name, and sends the session cookie as a header so the portal accepts it.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", session)));

        // The file opens when its own download completes, even after the user has left the service.
        menu.performIdentifierAction(R.id.nav_carte, 0);
        idle(100);
        shadowOf(main).clearNextStartedActivities();
        long id = 0;
        // The test takes the first request's id to be 0. A completion for any other id, here 1,
        // opens nothing, and only id 0 opens the file with its text/plain type.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle(100);
        assertNull(shadowOf(main).getNextStartedActivity());
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(100);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
    }

    @Test
    public void linksOfThePageSwitchServiceOrGoOutAndATimeOutReconnects() throws Exception {
        open("100001", "secret1", "Mes remboursements");
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A portal link carrying app and menu is handled by the app: it returns true, selects
        // attestIJ with its title, and reloads the launcher.
        waitForReload(() -> assertTrue(client.shouldOverrideUrlLoading(web, PORTAL + "/?app=attestations&menu=attestIJ")));
        assertEquals("attestIJ", BackendConnectionManager.getSelectedApplication().name);
        assertEquals("Attestation d'indemnités", main.getTitle().toString());

        // The launcher itself is left to the WebView (false), while outside links return true and
        // go to a viewer or, for mailto, to ACTION_SENDTO.
        assertFalse(client.shouldOverrideUrlLoading(web, LAUNCHER));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/aide"));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/aide", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:contact@fund.invalid"));
        out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, out.getAction());
        assertEquals("mailto:contact@fund.invalid", out.getDataString());
        // Without an app for them, such links leave the page as it is.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:contact@fund.invalid"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/aide"));

        // The server's session ends (its stand-in starts afresh): after that time without a
        // request, the next one logs in again and the page reloads in the new session.
        String before = session();
        BackendStub.stop();
        BackendStub.start();
        long timeout = BackendConnectionManager.csmServerSessionTimeout;
        // The time-out is shortened and then restored in finally, so later tests keep the real
        // value even if the wait fails.
        BackendConnectionManager.csmServerSessionTimeout = 1;
        try {
            Thread.sleep(10);
            waitForReload(() -> {
                // WebView calls shouldInterceptRequest off the main thread, so the call runs on
                // its own thread and is joined before the wait.
                Thread request = new Thread(() -> client.shouldInterceptRequest(web, (WebResourceRequest) null));
                request.start();
                try {
                    request.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            BackendConnectionManager.csmServerSessionTimeout = timeout;
        }
        // After the re-login the user is told with the sessionTimeout toast. The session cookie is
        // then new, and the WebView holds it too.
        assertEquals(MainApplication.getLabel("sessionTimeout"), ShadowToast.getTextOfLatestToast());
        assertNotEquals(before, session());
        assertEquals(session(), android.webkit.CookieManager.getInstance().getCookie(LAUNCHER));
    }

    @Test
    public void withSeveralRolesTheRoleSpinnerSwitchesRole() throws Exception {
        open("100002", "secret2", "Mes remboursements");
        // Account 100002 has two roles, so the connected-as bar and its spinner show, and the
        // spinner is enabled.
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_as).getVisibility());
        Spinner roles = main.findViewById(R.id.select_role);
        assertEquals(2, roles.getCount());
        assertTrue(roles.isEnabled());
        long before = BackendConnectionManager.getSelectedRole().idActeurSocial;
        // The two role ids are taken to add up to 4003: for example, if 2001 is selected, position
        // 1 is chosen and 4003 − 2001 = 2002 is expected after the reload.
        int other = before == 2001 ? 1 : 0;
        waitForReload(() -> roles.setSelection(other));
        assertEquals(4003 - before, BackendConnectionManager.getSelectedRole().idActeurSocial);
        assertEquals(other, roles.getSelectedItemPosition());
    }

    @Test
    public void withoutAConnectCardServicesAndTheWebSiteOpenInTheBrowser() throws Exception {
        // startMain installs no card, so no connect card exists and both entries below hand off to
        // the browser.
        MainActivity main = startMain();
        drawer(main).performIdentifierAction(R.id.nav_teleservices, 0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PORTAL + "/?lang=" + Locale.getDefault().getLanguage(), browser.getDataString());

        drawer(main).performIdentifierAction(R.id.nav_web, 0);
        browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(MainApplication.getLabel("webSiteLink"), browser.getDataString());
    }
}

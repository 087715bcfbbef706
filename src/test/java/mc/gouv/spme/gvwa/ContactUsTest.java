/*
 * Opens contact us from the drawer menu and checks that the contact fragment and its title appear,
 * with the office's info window text among the visible texts.
 */
package mc.gouv.spme.gvwa;

import org.junit.Test;

import host.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: contact us shows the fund's office on the map, with its info window. */
public class ContactUsTest extends AppTest {

    @Test
    public void contactShowsTheOfficeAndItsInfoWindow() throws Exception {
        MainActivity main = startMain();
        OnlineServicesTest.drawer(main).performIdentifierAction(R.id.nav_contact, 0);
        idle(200);
        assertTrue(StartupTest.content(main) instanceof ContactUsFragment);
        assertEquals(MainApplication.getLabel("menuContact"), main.getTitle().toString());
        // The name and street share one line, separated by a comma, and the detail goes on the
        // next line.
        String info = MainApplication.getLabel("location.0") + ", " + MainApplication.getLabel("locationStreet.0")
                + "\n" + MainApplication.getLabel("locationDetail.0");
        assertTrue(Launcher.visibleTexts(main.getWindow().getDecorView()).contains(info));
    }
}

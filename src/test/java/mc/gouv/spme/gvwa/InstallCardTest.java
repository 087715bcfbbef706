/*
 * Runs card installation end to end through AppTest's helpers against BackendStub: a full install,
 * a refused password, and a screen rotation while the card choice is open. Each test checks the
 * result in CardManager's list of installed cards, and the first test also checks the events the
 * backend recorded.
 */
package mc.gouv.spme.gvwa;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backendstub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class InstallCardTest extends AppTest {

    @Test
    public void installsTheCardsOfAnAccountAndKeepsThemInStorage() throws Exception {
        // installAll logs in with the account's code and password and installs every card it
        // offers, so by the next line the cards are already in storage.
        installAll("100001", "secret1");

        List<String> types = new ArrayList<>();
        for (Card card : CardManager.getInstalledCardList())
            types.add(card.getPersistance().getType() + " " + card.getPersistance().getMatricule());
        // The order is part of the check: the IMA card is listed before the FSE card, and both
        // carry the account's matricule 12345.
        assertEquals(List.of("IMA 12345", "FSE 12345"), types);
        assertNotNull(CardManager.getCardConnect());
        // BackendStub.events() holds the requests the backend received, joined here into one
        // string so that a single contains() finds the install action among them.
        assertTrue(String.join("\n", BackendStub.events()).contains("action=install"));
    }

    @Test
    public void aWrongPasswordShowsTheBackendsMessage() throws Exception {
        startMain();
        // With a refused password, login returns an InstallCardActivity that is still on screen,
        // not a card list.
        InstallCardActivity install = login("100001", "wrong");
        TextView message = install.findViewById(R.id.error_message);
        // The backend's answer arrives asynchronously, so the test waits for the message to become
        // visible instead of reading it at once.
        waitUntil("the message", () -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().length() > 0);
        // Once the error shows, the progress indicator must be gone, and the failed attempt must
        // have stored no card.
        assertEquals(View.GONE, install.findViewById(R.id.progress).getVisibility());
        assertTrue(CardManager.getInstalledCardList().isEmpty());
    }

    @Test
    public void theCardChoiceStaysWhenThePhoneTurns() throws Exception {
        startMain();
        ActivityController<InstallCardActivity> screen = loginScreen(new Intent(), "100001", "secret1");
        InstallCardActivity install = screen.get();
        // The rotation must happen while the card choice is showing, so the test first waits for
        // the fragment tagged cardChoice.
        waitUntil("the card choice", () -> install.getSupportFragmentManager().findFragmentByTag("cardChoice") != null);
        // A copy of the current configuration, turned to landscape with width and height swapped,
        // makes configurationChange act like a real rotation; chooseAllCards can only install the
        // two cards if the choice survives it.
        Configuration turned = new Configuration(install.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = install.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = install.getResources().getConfiguration().screenWidthDp;
        screen.configurationChange(turned);
        chooseAllCards(install);
        assertEquals(2, CardManager.getInstalledCardList().size());
    }
}

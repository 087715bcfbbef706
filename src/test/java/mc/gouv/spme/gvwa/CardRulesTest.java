/*
 * Tests CardManager's card rules on storages held in memory, plus one full install run. It covers
 * when a card needs a refresh and when it stops being valid, by date and by the invalidate flag,
 * the order of the card list, and which card can be the connect card. daysAgo and storage are
 * shared with the other test classes.
 */
package mc.gouv.spme.gvwa;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** CardManager's rules: when a card is stale or invalid, the order of the list, the connect card. */
public class CardRulesTest extends AppTest {

    static String daysAgo(int days) {
        // The long literal makes the product long, so large day counts do not overflow int; the
        // date comes out in the app's own format.
        return MainApplication.formatDate(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    /** A card's storage kept in memory only. */
    static SecureStorage storage(String type, String positionSociale, String matricule, String lastUpdate) {
        // Nothing is kept: save drops the value and read always returns the default, so each test
        // sees only what it sets.
        SecureStorage s = new SecureStorage("test-" + type + positionSociale + matricule) {
            @Override protected void save(String key, String value) { }
            @Override protected String read(String key, String defValue) { return defValue; }
        };
        s.setType(type);
        s.setPositionSociale(positionSociale);
        s.setMatricule(matricule);
        s.setLastUpdate(lastUpdate);
        // A real account id and role are set because a missing id or a role of "0" forces a
        // refresh, as the first test shows.
        s.setIdAS("1001");
        s.setRoles("1001");
        return s;
    }

    @Test
    public void aCardNeedsRefreshAfter15DaysAndStaysValid90() {
        SecureStorage s = storage("IMA", "1", "12345", daysAgo(14));
        // The card wraps this same storage, so later changes to s are seen by isValid.
        Card card = new Card(s);
        assertFalse(CardManager.needsRefresh(s));
        s.setIdAS(null);
        assertTrue(CardManager.needsRefresh(s));
        // The check itself sets a missing id to "0".
        assertEquals("0", s.getIdAS());
        s.setIdAS("1001");
        s.setRoles("0");
        assertTrue(CardManager.needsRefresh(s));
        s.setRoles("1001");

        // Stale: refreshed unless an attempt was made within the last day.
        s.setLastUpdate(daysAgo(16));
        assertTrue(CardManager.needsRefresh(s));
        s.setLastUpdateAttempt(daysAgo(0));
        assertFalse(CardManager.needsRefresh(s));
        // An attempt one day old no longer holds the refresh back.
        s.setLastUpdateAttempt(daysAgo(1));
        assertTrue(CardManager.needsRefresh(s));

        assertTrue(CardManager.isValid(card));
        // Cards stay valid up to 90 days: 89 passes and 91 fails.
        s.setLastUpdate(daysAgo(89));
        assertTrue(CardManager.isValid(card));
        s.setLastUpdate(daysAgo(91));
        assertFalse(CardManager.isValid(card));
        s.setLastUpdate(daysAgo(0));
        // A card flagged invalid fails at once, whatever its date, and asks for a refresh.
        s.setInvalidate("true");
        assertFalse(CardManager.isValid(card));
        assertTrue(CardManager.needsRefresh(s));
        assertFalse(CardManager.isValid(null));
    }

    @Test
    public void cardsSortImaFirstThenByPositionThenByMatriculeAsANumber() throws Exception {
        List<Card> cards = new ArrayList<>();
        for (String c : new String[] { "FSE 1 5", "IMA 2 3", "IMA 1 10", "IMA 1 9" }) {
            String[] f = c.split(" ");
            cards.add(new Card(storage(f[0], f[1], f[2], null)));
        }
        // sortCards is private and sorts the list in place.
        Method sort = CardManager.class.getDeclaredMethod("sortCards", List.class);
        sort.setAccessible(true);
        sort.invoke(null, cards);
        List<String> order = new ArrayList<>();
        for (Card card : cards)
            order.add(card.getPersistance().getType() + " " + card.getPersistance().getPositionSociale() + " " + card.getPersistance().getMatricule());
        // Matricules compare as numbers, so 9 comes before 10 where text order would put "10"
        // first; IMA leads whatever its position.
        assertEquals(List.of("IMA 1 9", "IMA 1 10", "IMA 2 3", "FSE 1 5"), order);
    }

    @Test
    public void theConnectCardIsTheInstalledImaAndRefusesAnotherPersonsCards() throws Exception {
        // An ABE card may connect and an FSE card may not.
        assertTrue(CardManager.canConnectWith(storage("ABE", "2", "1", null)));
        assertFalse(CardManager.canConnectWith(storage("FSE", "1", "1", null)));

        CardListTest.installDupont();
        Card connect = CardManager.getCardConnect();
        assertEquals("IMA 1001", connect.getPersistance().getType() + " " + connect.getPersistance().getIdAS());

        // Another person's account is refused with a dialog; after it the install screen closes,
        // and the installed cards and the connect key stay as they were.
        InstallCardActivity install = login("100002", "secret2");
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(MainApplication.getLabel("someCardsAreNotAllowed"),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        confirm();
        assertTrue(install.isFinishing());
        assertEquals(2, CardManager.getInstalledCardList().size());
        assertEquals(connect.getPersistance().getStoreKey(), CardManager.getCardConnectKey());
    }
}

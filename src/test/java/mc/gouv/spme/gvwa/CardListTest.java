package mc.gouv.spme.gvwa;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import backendstub.BackendStub;

import static mc.gouv.spme.gvwa.CardRulesTest.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Jobs 4, 5, 6: the card list refreshes stale cards when it opens, and refreshes or deletes the selected ones. */
public class CardListTest extends AppTest {

    static ListView cardList(MainActivity main) {
        return main.findViewById(R.id.card_list);
    }

    static long events(String text) {
        return BackendStub.events().stream().filter(e -> e.contains(text)).count();
    }

    /**
     * Installs 100001's cards, which sets the connect card on return to the list;
     * waits for the notification refresh that this starts, as it reads the connect card's storage.
     */
    static void installDupont() throws Exception {
        installAll("100001", "secret1");
        waitUntil("the notifications", () -> NotificationsManager.getNotifications() != null);
    }

    /** Long-presses a row, as a user selects a card, and picks an item of the action mode it opens. */
    static void selectAndPick(MainActivity main, int row, int item) throws Exception {
        ListView list = cardList(main);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        idle(100);
        Field field = CardListFragment.class.getDeclaredField("cardActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(main.getSupportFragmentManager().findFragmentById(R.id.content_id));
        assertNotNull("the action mode", mode);
        mode.getMenu().performIdentifierAction(item, 0);
        idle(100);
    }

    @Test
    public void aStaleCardRefreshesByItselfWhenTheListOpens() throws Exception {
        installDupont();
        // Written to the storage only: the app's background tasks read the connect card's fields meanwhile.
        SecureStorage fse = CardManager.getInstalledCardList().get(1).getPersistance();
        fse.save(fse.getStoreKey() + "-lastUpdate", daysAgo(20));
        fse.save(fse.getStoreKey() + "-lastUpdateAttempt", daysAgo(20));

        Card shown = (Card) cardList(startMain()).getAdapter().getItem(1);
        waitUntil("the refresh", () -> !shown.isRefreshing());
        assertEquals(daysAgo(0), CardManager.getInstalledCardList().get(1).getPersistance().getLastUpdate());
        assertEquals(1, events("action=refresh"));
        assertEquals(1, events("logCard {action=refresh"));
    }

    @Test
    public void theSelectedCardRefreshesFromTheActionMode() throws Exception {
        installDupont();
        MainActivity main = startMain();
        selectAndPick(main, 1, R.id.refresh);
        waitUntil("the refresh", () -> events("action=refresh") > 0);
        idle(200);
        assertEquals(1, events("logCard {action=refresh"));
        assertEquals(1, events("action=refresh"));
    }

    @Test
    public void deletingTheConnectCardAfterConfirmationClearsIt() throws Exception {
        installDupont();
        MainActivity main = startMain();
        assertNotNull(CardManager.getCardConnectKey());
        SecureStorage ima = CardManager.getCardConnect().getPersistance();

        selectAndPick(main, 0, R.id.delete);
        assertEquals(MainApplication.getLabel("confirmDeleteWithConnectCard"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitUntil("the card to go", () -> cardList(main).getAdapter().getCount() == 1);

        assertEquals("FSE", ((Card) cardList(main).getAdapter().getItem(0)).getPersistance().getType());
        assertEquals(1, CardManager.getInstalledCardList().size());
        assertNull(CardManager.getCardConnectKey());
        ima.read();
        assertNull(ima.getMatricule());
        assertEquals(1, events("saveDeviceId {action=delete"));
    }
}

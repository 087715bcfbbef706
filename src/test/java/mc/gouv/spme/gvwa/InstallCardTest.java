package mc.gouv.spme.gvwa;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import backendstub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class InstallCardTest extends AppTest {

    @Test
    public void installsTheCardsOfAnAccountAndKeepsThemInStorage() throws Exception {
        installAll("100001", "secret1");

        List<String> types = new ArrayList<>();
        for (Card card : CardManager.getInstalledCardList())
            types.add(card.getPersistance().getType() + " " + card.getPersistance().getMatricule());
        assertEquals(List.of("IMA 12345", "FSE 12345"), types);
        assertNotNull(CardManager.getCardConnect());
        assertTrue(String.join("\n", BackendStub.events()).contains("action=install"));
    }

    @Test
    public void aWrongPasswordShowsTheBackendsMessage() throws Exception {
        startMain();
        InstallCardActivity install = login("100001", "wrong");
        TextView message = install.findViewById(R.id.error_message);
        waitUntil("the message", () -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().length() > 0);
        assertEquals(View.GONE, install.findViewById(R.id.progress).getVisibility());
        assertTrue(CardManager.getInstalledCardList().isEmpty());
    }
}

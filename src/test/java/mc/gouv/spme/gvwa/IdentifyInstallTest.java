/*
 * Tests installing cards by identification against the backend AppTest starts. An account that the
 * login does not identify gets a form for matricule, birth date and password, then a list of
 * family members, then the card choice. It also checks that each bad field gets its own message,
 * that a failed login after an identification shows the code form again, and how the birth date
 * field formats typing.
 */
package mc.gouv.spme.gvwa;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static mc.gouv.spme.gvwa.CardListTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: installing cards by identification, and the checks of its fields. */
public class IdentifyInstallTest extends AppTest {

    @Test
    public void anUnidentifiedAccountIdentifiesPicksAFamilyMemberAndInstalls() throws Exception {
        startMain();
        InstallCardActivity install = login("100003", "secret3");
        waitUntil("the identification form", () -> install.findViewById(R.id.matricule1Layout).isShown());
        // Once the identification form shows, the code field is hidden.
        assertEquals(View.GONE, install.findViewById(R.id.codeLayout).getVisibility());

        ((EditText) install.findViewById(R.id.matricule)).setText("45678");
        ((EditText) install.findViewById(R.id.naissance)).setText("15/03/1975");
        ((EditText) install.findViewById(R.id.password2)).setText("secret3");
        // The same login button now submits the identification.
        install.findViewById(R.id.login).performClick();

        waitUntil("the family members", () -> install.getSupportFragmentManager().findFragmentByTag("identSubtitle") != null);
        idle(100);
        DialogFragment members = (DialogFragment) install.getSupportFragmentManager().findFragmentByTag("identSubtitle");
        ListView list = members.getDialog().findViewById(R.id.list);
        // The account offers two family members, and the first one is picked.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("LEROY Paul", list.getAdapter().getItem(0).toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        chooseAllCards(install);

        List<String> cards = new ArrayList<>();
        for (Card card : CardManager.getInstalledCardList())
            cards.add(card.getPersistance().getType() + " " + card.getPersistance().getIdAS());
        assertEquals(List.of("IMA 3001", "FSE 3001"), cards);
        // The backend records the identification exactly once.
        assertEquals(1, events("identified as 3001"));
    }

    @Test
    public void aLaterFailedLoginKeepsTheCodeAndPasswordFields() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.add_card).performClick();
        InstallCardActivity unidentified = login(shadowOf(main).getNextStartedActivity(), "100003", "secret3");
        waitUntil("the identification form", () -> unidentified.findViewById(R.id.matricule1Layout).isShown());
        // Closing this screen mid-identification must not carry its form into the next one.
        unidentified.finish();

        main.findViewById(R.id.add_card).performClick();
        InstallCardActivity install = login(shadowOf(main).getNextStartedActivity(), "100001", "wrong");
        TextView message = install.findViewById(R.id.error_message);
        waitUntil("the message", () -> message.getVisibility() == View.VISIBLE);
        // The new screen's failed login shows the code form again, not the identification form.
        assertTrue(install.findViewById(R.id.codeLayout).isShown());
        assertFalse(install.findViewById(R.id.matricule1Layout).isShown());
    }

    @Test
    public void identifyRefusesEachBadFieldWithItsMessage() {
        String matricule = MainApplication.getLabel("erreurMatriculeIncorrect");
        String date = MainApplication.getLabel("erreurDateNaissanceIncorrecte");
        String password = MainApplication.getLabel("erreurMotDePasseObligatoire");
        // Each row holds a matricule, birth date, password and the expected message. Zero, seven
        // digits and letters fail as matricules, and 31 February fails as a date. With every field
        // empty, all three messages come back one per line in field order.
        String[][] cases = {
            { "0", "15/03/1975", "x", matricule },
            { "1234567", "15/03/1975", "x", matricule },
            { "12a", "15/03/1975", "x", matricule },
            { "45678", "31/02/2021", "x", date },
            { "45678", "15/03/1975", "", password },
            { "", "", "", matricule + "\n" + date + "\n" + password },
        };
        for (String[] c : cases) {
            assertFalse(BackendConnectionManager.identify(c[0], c[1], c[2]));
            // The case's fields label a failing assertion.
            assertEquals(String.join("|", c), c[3], BackendConnectionManager.getMessage());
        }
    }

    @Test
    public void theBirthDateGetsItsSlashesAndAFourDigitYearWhileTyped() {
        InstallCardActivity install = Robolectric.buildActivity(InstallCardActivity.class).setup().get();
        EditText naissance = install.findViewById(R.id.naissance);
        // When digits are typed one at a time, the field inserts the slashes itself.
        for (char c : "12031985".toCharArray())
            naissance.append(String.valueOf(c));
        assertEquals("12/03/1985", naissance.getText().toString());
        // A ninth digit after a full date is dropped.
        naissance.append("7");
        assertEquals("12/03/1985", naissance.getText().toString());

        // A two-digit year is widened: 85 becomes 1985 and 07 becomes 2007.
        naissance.setText("12/03/85");
        assertEquals("12/03/1985", naissance.getText().toString());
        naissance.setText("12/03/07");
        assertEquals("12/03/2007", naissance.getText().toString());
    }
}

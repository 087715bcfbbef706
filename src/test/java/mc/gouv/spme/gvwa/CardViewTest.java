/*
 * Checks what the card drawing routine asks for on each card type by handing it a recorder in
 * place of a canvas. The recorder keeps the background name and every text, so the test compares
 * texts, not pixels. It needs no backend, so it does not extend AppTest.
 */
package mc.gouv.spme.gvwa;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static mc.gouv.spme.gvwa.CardRulesTest.daysAgo;
import static mc.gouv.spme.gvwa.CardRulesTest.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: what AbstractCardView.draw puts on a card of each type. */
public class CardViewTest {

    /** Records the background and the texts that draw asks for. */
    static class Recorder implements AbstractCardView<Void> {
        /**
         * The last background requested; null if draw asks for none.
         */
        String background;
        final List<String> texts = new ArrayList<>();

        public void setBlurMode(Void canvas, boolean blur) { }
        public void drawText(Void canvas, String txt, float left, float top, TextStyle style) { texts.add(txt); }
        public void drawText(Void canvas, String txt, float left, float top, TextStyle style, float size) { texts.add(txt); }
        public void drawBackgroundImage(Void canvas, String imgPath) { background = imgPath; }
        /**
         * Eight units per character gives text widths without any fonts.
         */
        public float measureText(String txt, TextStyle style) { return txt.length() * 8; }
        /**
         * A fixed drawing area of 867 by 572.
         */
        public float getFloatWidth() { return 867; }
        public float getFloatHeight() { return 572; }
        public boolean isInEditMode() { return false; }
    }

    /**
     * Fills the same fields on every card so that only the type decides which of them appear.
     */
    static Recorder drawn(SecureStorage s) {
        s.setCodeFSE("7F3A9C21");
        s.setAnnee("2024");
        s.setDateNaissance("12/05/1960");
        s.setNom("M. DUPONT Jean");
        s.setTaux("80");
        s.setAdresse("12 boulevard des Moulins\n98000 MONACO");
        s.setBenefsFSE("DUPONT Jean|12/05/1960\nDUPONT Marie|30/08/1962");
        Recorder r = new Recorder();
        // The canvas type is Void, so null is the only canvas.
        r.draw(null, new Card(s));
        return r;
    }

    @Test
    public void eachCardTypeShowsItsOwnTexts() {
        String today = daysAgo(0);
        Recorder ima = drawn(storage("IMA", "1", "412345", today));
        assertEquals("carte_immat_spme", ima.background);
        // The stored matricule 412345 is expected to show as 12345, and the two-line address as
        // two texts.
        assertTrue(ima.texts.containsAll(List.of("MATRICULE", "12345", "Code FSE", "7F3A9C21", "Né(e) le", "12/05/1960",
                "2024", "M. DUPONT Jean", "Taux", "80", "12 boulevard des Moulins", "98000 MONACO",
                MainApplication.getLabel("lastUpdate") + " " + today)));
        assertFalse(ima.texts.contains("Pas d'accès FSE"));
        assertFalse(ima.texts.contains(MainApplication.getLabel("invalidCard")));

        Recorder abe = drawn(storage("ABE", "2", "34567", today));
        assertEquals("acces_beneficiaire_spme", abe.background);
        // ABE shows "Pas d'accès FSE" in place of the code, year and rate.
        assertTrue(abe.texts.containsAll(List.of("34567", "Pas d'accès FSE", "Né(e) le", "M. DUPONT Jean", "98000 MONACO")));
        assertFalse(abe.texts.contains("Code FSE") || abe.texts.contains("Taux") || abe.texts.contains("2024"));

        Recorder fse = drawn(storage("FSE", "1", "12345", today));
        assertEquals("carte_fse_spme", fse.background);
        // The FSE card lists each beneficiary's name and date as separate texts instead of the
        // holder's name and address.
        assertTrue(fse.texts.containsAll(List.of("Code FSE", "2024", "Bénéficiaire FSE", "DUPONT Jean", "DUPONT Marie", "30/08/1962")));
        assertFalse(fse.texts.contains("M. DUPONT Jean") || fse.texts.contains("98000 MONACO") || fse.texts.contains("Taux"));
    }

    @Test
    public void anInvalidCardCarriesTheWatermark() {
        // 100 days is past the 90-day validity, so the test expects the watermark, each line of
        // its info text and the old update date.
        Recorder old = drawn(storage("IMA", "1", "12345", daysAgo(100)));
        assertTrue(old.texts.contains(MainApplication.getLabel("invalidCard")));
        for (String line : MainApplication.getLabel("invalidCardInfo").split("\n"))
            assertTrue(line, old.texts.contains(line));
        assertTrue(old.texts.contains(MainApplication.getLabel("lastUpdate") + " " + daysAgo(100)));
    }
}

package mc.gouv.spme.gvwa;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import mc.caisses_sociales.framework.security.AESObfuscator;
import mc.caisses_sociales.framework.security.ValidationException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class SecureStorageTest extends AppTest {

    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("SPME_Storage", Context.MODE_PRIVATE);

    /** A new process: the storage cache is empty and Main.init makes a new provider. */
    private static void restart() throws Exception {
        // The static store map is private, so reflection is the only way to empty it. Without
        // that, reads after the restart would come from memory.
        Field store = SecureStorageProvider.class.getDeclaredField("store");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(null)).clear();
        Main.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void installedCardsAreStoredObfuscatedAndReadBackAfterARestart() throws Exception {
        installAll("100001", "secret1");
        // No stored value may contain the holder's name or the password as plain text; the failing
        // value is the assertion message.
        for (Object value : preferences.getAll().values())
            assertFalse(value.toString(), value.toString().contains("DUPONT") || value.toString().contains("secret1"));

        restart();
        Card ima = CardManager.getInstalledCardList().get(0);
        assertEquals("M. DUPONT Jean", ima.getPersistance().getNom());
        assertEquals("secret1", ima.getPersistance().getPassword());
        // After the restart, the first installed card is again the connect card.
        assertEquals(ima, CardManager.getCardConnect());
    }

    @Test
    public void aValueAlteredByOneCharacterReadsAsAbsent() throws Exception {
        installAll("100001", "secret1");
        String key = CardManager.getInstalledCardList().get(0).getPersistance().getStoreKey() + "-nom";
        String stored = preferences.getString(key, null);
        // The middle character is replaced by A, or by B if it already is A, so the value always
        // changes by exactly one character. For a 40-character value, index 20 is replaced.
        // commit() writes synchronously, before the restart.
        char c = stored.charAt(stored.length() / 2);
        preferences.edit().putString(key, stored.substring(0, stored.length() / 2) + (c == 'A' ? 'B' : 'A')
                + stored.substring(stored.length() / 2 + 1)).commit();

        restart();
        SecureStorage card = CardManager.getInstalledCardList().get(0).getPersistance();
        // Only the altered value reads as null, while the same card's matricule still reads back,
        // so each value is checked on its own.
        assertNull(card.getNom());
        assertEquals("12345", card.getMatricule());
    }

    @Test
    public void anotherDeviceOrAnotherKeyCannotRead() throws Exception {
        byte[] salt = new byte[23];
        // The value is written under key k-codeFSE by device1, and read back with the same salt,
        // package, device and key.
        String stored = new AESObfuscator(salt, "mc.gouv.spme.gvwa", "device1").obfuscate("7F3A9C21", "k-codeFSE");
        assertEquals("7F3A9C21", new AESObfuscator(salt, "mc.gouv.spme.gvwa", "device1").unobfuscate(stored, "k-codeFSE"));
        // Reading with a different device id, or a different key, must throw ValidationException.
        // Any reading that returns a value fails the test with that reader's device and key.
        for (String[] reader : new String[][] { { "device2", "k-codeFSE" }, { "device1", "k-annee" } })
            try {
                new AESObfuscator(salt, "mc.gouv.spme.gvwa", reader[0]).unobfuscate(stored, reader[1]);
                fail("read by " + String.join(" ", reader));
            } catch (ValidationException expected) {
            }
    }
}

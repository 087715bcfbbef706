/*
 * Tests the connection manager against the backend that AppTest starts afresh for each test. It
 * checks how the connection id is read from the login answer, which fields each card type's
 * storage gets, in a fixed order, and that after a connection only the platform's default host
 * check judges other hosts. Private methods are reached through reflection.
 */
package mc.gouv.spme.gvwa;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import static mc.gouv.spme.gvwa.CardRulesTest.daysAgo;
import static mc.gouv.spme.gvwa.CardRulesTest.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BackendConnectionManager: the login's connection id, the card fields each card type gets, and the host check of its calls. */
public class BackendConnectionTest extends AppTest {

    static String loginId(int status, String location) throws Exception {
        // This connection never touches the network: it answers only the given status and Location
        // header, and every other header is null.
        HttpURLConnection answer = new HttpURLConnection(new URL("http://localhost/")) {
            @Override public int getResponseCode() { return status; }
            @Override public String getHeaderField(String name) { return "Location".equals(name) ? location : null; }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
        // The method is private and static, hence setAccessible and a null receiver.
        Method m = BackendConnectionManager.class.getDeclaredMethod("getLoginConnectionId", HttpURLConnection.class);
        m.setAccessible(true);
        return (String) m.invoke(null, answer);
    }

    @Test
    public void theConnectionIdComesOnlyFromARedirectToTheDestination() throws Exception {
        // Only the first "=" of the id parameter splits it, so "id=ab=c" yields "ab=c", and the
        // parameter before it is skipped.
        String dest = BackendConnectionManager.getServerUrl() + "/consultation-remboursements-spme/?x=1&id=ab=c";
        assertEquals("ab=c", loginId(302, dest));
        // The same path on another host gives no id.
        assertNull(loginId(302, "http://elsewhere.invalid/consultation-remboursements-spme/?id=ab"));
        // A plain 200 is not a redirect, so it gives no id even with the right destination.
        assertNull(loginId(200, dest));
    }

    @Test
    public void updateStorageFillsTheFieldsOfEachCardType() throws Exception {
        assertTrue(BackendConnectionManager.connect("100001", "secret1", null));
        SecureStorage ima = storage(null, null, null, null);
        assertTrue(BackendConnectionManager.loadDataAbonne(ima));
        // Blank fields read as a single space; the IMA card carries the title, address and birth
        // date, and no beneficiary list.
        assertEquals("IMA|1001|1|12345|M. DUPONT Jean|12 boulevard des Moulins\n98000 MONACO|12/05/1960|7F3A9C21|2024|80| |false",
                fields(ima));
        assertEquals(daysAgo(0), ima.getLastUpdate());

        SecureStorage fse = storage("FSE", null, null, null);
        BackendConnectionManager.updateStorage(fse);
        // The FSE card shows the name without its title, no address or birth date, and each
        // beneficiary as "name|date" on its own line.
        assertEquals("FSE|1001|1|12345|DUPONT Jean| | |7F3A9C21|2024|80|"
                + "DUPONT Jean|12/05/1960\nDUPONT Marie|30/08/1962\nDUPONT Lucas|14/02/2010|false", fields(fse));

        assertTrue(BackendConnectionManager.connect("100002", "secret2", null));
        SecureStorage abe = storage(null, null, null, null);
        // Role index 1 picks the account's second role, 2002, while the roles field keeps both
        // ids.
        BackendConnectionManager.setSelectedRole(1, abe);
        assertEquals("ABE|2002|2|34567|Mme MARTIN Anne|3 avenue de la Costa\n98000 MONACO|03/11/1955| |0|90| |false", fields(abe));
        assertEquals("2001|2002", abe.getRoles());
    }

    @Test
    public void eachCallHandsOtherHostsToThePlatformsHostCheckAlone() throws Exception {
        assertTrue(BackendConnectionManager.connect("100001", "secret1", null));
        HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
        int[] asked = { 0 };
        // Counts every call and accepts every host, so any call that reached it would show in the
        // counter.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> ++asked[0] > 0);
        try {
            assertTrue(BackendConnectionManager.connect("100001", "secret1", null));
            // Every method of this session throws, as a session whose peer was never verified.
            SSLSession unverified = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                    new Class<?>[] { SSLSession.class }, (proxy, method, args) -> { throw new SSLPeerUnverifiedException("none"); });
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", unverified));
            assertEquals(0, asked[0]);
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(before);
        }
    }

    /**
     * Joins the fields in one fixed order; a null field would print as "null".
     */
    static String fields(SecureStorage s) {
        return String.join("|", s.getType(), s.getIdAS(), s.getPositionSociale(), s.getMatricule(), s.getNom(), s.getAdresse(),
                s.getDateNaissance(), s.getCodeFSE(), s.getAnnee(), s.getTaux(), s.getBenefsFSE(), s.getInvalidate());
    }
}

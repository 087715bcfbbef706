/*
 * Tests TeleservicesManager's rules for service URLs, for the drawer's menu of services and for
 * switching services with changePortalApplication, using connect cards set up through
 * OnlineServicesTest. menu rebuilds and flattens TeleservicesManager.menuTeleservice, and roles
 * lists the role ids allowed for the selected application, so each assertion compares plain
 * strings or numbers. One card has a single role. The other has roles 2001 and 2002, whose
 * services the menu merges and between which opening a service moves the selected role.
 */
package mc.gouv.spme.gvwa;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import mc.caisses_sociales.IDWA.TServAbo.application.MainViewModel;

import static mc.gouv.spme.gvwa.OnlineServicesTest.LAUNCHER;
import static mc.gouv.spme.gvwa.OnlineServicesTest.PORTAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TeleservicesManager's rules: service URLs, the drawer's menu of services and the roles of each. */
public class TeleservicesRulesTest extends AppTest {

    /** The drawer's entries as level, name, category mark, then params or roles. */
    private static List<String> menu(boolean roles) {
        // Rebuilds the static list before reading it, so the entries match the card connected at
        // that moment.
        TeleservicesManager.updateMenuTeleservice();
        List<String> entries = new ArrayList<>();
        // For example "1 attestations+ {app=attestations}" is level 1, name attestations, "+" for
        // a category, then its params; with roles, the last part is its role ids instead.
        for (TeleservicesManager.AppTeleservice at : TeleservicesManager.menuTeleservice)
            entries.add(at.level + " " + at.app.name + (at.isCategory ? "+ " : " ") + (roles ? at.roles : at.params));
        return entries;
    }

    /**
     * The ids keep the order TeleservicesManager returns them in, which the list assertions depend
     * on.
     */
    private static List<Long> roles() {
        List<Long> ids = new ArrayList<>();
        for (MainViewModel.RolePersonneC role : TeleservicesManager.getRoleListForSelectedApplication())
            ids.add(role.idActeurSocial);
        return ids;
    }

    @Test
    public void serviceUrls() {
        assertTrue(TeleservicesManager.isPortalUrl(PORTAL + "/?app=documents"));
        // Extra query parameters such as menu and lang still leave a portal URL.
        assertTrue(TeleservicesManager.isPortalUrl(PORTAL + "/?app=attestations&menu=attestIJ&lang=fr"));
        assertFalse(TeleservicesManager.isPortalUrl(LAUNCHER));
        // The same path and query under another host is rejected, so the host is part of the
        // check.
        assertFalse(TeleservicesManager.isPortalUrl("https://example.org/IDWATServAboZk/?app=documents"));

        // A null URL counts as not being an online-service URL.
        assertTrue(TeleservicesManager.isNotOnlineServiceUrl(null));
        assertTrue(TeleservicesManager.isNotOnlineServiceUrl("https://example.org/IDWATServAboZk/"));
        // A file under the portal counts as an online-service URL.
        assertFalse(TeleservicesManager.isNotOnlineServiceUrl(PORTAL + "/attestation.txt"));

        assertEquals(LAUNCHER, TeleservicesManager.getOnlineServicesLauncherUrl());
    }

    @Test
    public void menuOfOneRoleAndThePortalLinksParameters() throws Exception {
        // This card has one role, so params are shown in the menu rather than roles.
        OnlineServicesTest.withConnectCard("100001", "secret1");
        // Services first, then those with menus as categories; "profil" is not for mobiles.
        assertEquals(List.of("0 ts+ {}", "1 remboursements {app=remboursements}", "1 documents {app=documents}",
                "1 attestations+ {app=attestations}", "2 attestDroits {app=attestations, menu=attestDroits}",
                "2 attestIJ {app=attestations, menu=attestIJ}"), menu(false));

        // With a menu parameter the child entry attestIJ is selected, not its parent attestations,
        // and lang does not change it.
        assertTrue(TeleservicesManager.changePortalApplication(PORTAL + "/?app=attestations&menu=attestIJ&lang=fr"));
        assertEquals("attestIJ", BackendConnectionManager.getSelectedApplication().name);
        assertTrue(TeleservicesManager.changePortalApplication(PORTAL + "/?app=documents"));
        assertEquals("documents", BackendConnectionManager.getSelectedApplication().name);
        // The launcher URL names no portal application, so no switch is reported.
        assertFalse(TeleservicesManager.changePortalApplication(LAUNCHER));
    }

    @Test
    public void withSeveralRolesTheServicesOfAllRolesAreMerged() throws Exception {
        // This card has two roles, 2001 and 2002.
        OnlineServicesTest.withConnectCard("100002", "secret2");
        // The role and connect key are read before the menu is built, to check afterwards that
        // building it changed neither.
        long role = BackendConnectionManager.getSelectedRole().idActeurSocial;
        String connectCard = CardManager.getCardConnectKey();
        // Each service lists the roles that have it: documents only 2002, attestDroits only 2001,
        // remboursements both, and the root "ts" has no roles.
        assertEquals(List.of("0 ts+ null", "1 remboursements [2001, 2002]", "1 documents [2002]",
                "1 attestations+ [2001, 2002]", "2 attestDroits [2001]", "2 attestIJ [2002]"), menu(true));
        // Looking up the other role's services leaves the user's role and connect card as they were.
        assertEquals(role, BackendConnectionManager.getSelectedRole().idActeurSocial);
        assertEquals(connectCard, CardManager.getCardConnectKey());

        // A service opens with the role that has it.
        assertTrue(TeleservicesManager.changePortalApplication(PORTAL + "/?app=documents"));
        // documents belongs only to 2002, so opening it selects that role.
        assertEquals(2002, BackendConnectionManager.getSelectedRole().idActeurSocial);
        assertEquals(List.of(2002L), roles());
        assertTrue(TeleservicesManager.changePortalApplication(PORTAL + "/?app=attestations&menu=attestDroits"));
        assertEquals(2001, BackendConnectionManager.getSelectedRole().idActeurSocial);
        assertEquals(List.of(2001L), roles());
        // remboursements belongs to both roles, so both are allowed for it.
        assertTrue(TeleservicesManager.changePortalApplication(PORTAL + "/?app=remboursements"));
        assertEquals(List.of(2001L, 2002L), roles());
    }
}

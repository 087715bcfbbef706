/*
 * Builds a static, flat teleservices menu from the backend's application list and per-role rights,
 * and switches the backend connection to a portal application and role on request.
 * updateMenuTeleservice reconnects and loads applicationsForAllRoles. It then gets the
 * applications through getAllApps, which in multi-role mode switches roles temporarily and
 * restores them. Finally it fills menuTeleservice and notifies the callback.
 * changePortalApplication parses a portal URL into parameters for connectWithApp, which picks a
 * role for the target application. All state is static and shared, and init must be called before
 * connection errors can be logged.
 */
package mc.gouv.spme.gvwa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mc.caisses_sociales.IDWA.TServAbo.application.Application;
import mc.caisses_sociales.IDWA.TServAbo.application.MainViewModel;
import mc.caisses_sociales.framework.util.Logger;

public class TeleservicesManager {
    /**
     * Ordered rows: the first is the "ts" header at level 0, followed by level 1 and level 2 rows.
     * It is cleared on every invalidation and rebuild.
     */
    static List<AppTeleservice> menuTeleservice = new ArrayList<>();
    /**
     * Notified after every rebuild or invalidation; when null, nobody is told.
     */
    static MenuTeleserviceChangeCallback menuTeleserviceChangeCallback;
    private static Logger log;
    /**
     * Maps an application or menu name to the social actor IDs that have rights to it. It stays
     * null until a reconnect succeeds and keeps its old value when a later reconnect fails.
     */
    private static Map<String, List<Long>> applicationsForAllRoles;
    private static final String CSM_PORTAL_LAUNCHER = "launcher.zul";
    /**
     * Matches the portal URL, then "/?" and one to eight key=value pairs of word characters. Group
     * 2k-1 is a key and group 2k its value. The prefix is read once, when the class is
     * initialised.
     */
    private static Pattern PORTAL_URL_PATTERN = Pattern.compile(BackendConnectionManager.getPortalUrl() +
            "/\\?(\\w+)=(\\w*)(?:&(\\w+)=(\\w*))?(?:&(\\w+)=(\\w*))?(?:&(\\w+)=(\\w*))?(?:&(\\w+)=(\\w*))?" +
            "(?:&(\\w+)=(\\w*))?(?:&(\\w+)=(\\w*))?(?:&(\\w+)=(\\w*))?");

    interface MenuTeleserviceChangeCallback {
        void onMenuTeleserviceChange();
    }

    static void init(Logger l) {
        log = l;
    }

    /**
     * Empties the menu without reconnecting, so listeners see an empty list.
     */
    static void invalidateMenuTeleservices() {
        menuTeleservice.clear();
        if (menuTeleserviceChangeCallback != null) {
            menuTeleserviceChangeCallback.onMenuTeleserviceChange();
        }
    }

    /**
     * The finally block notifies the callback on every exit, including the early return below,
     * which leaves the menu empty.
     */
    static void updateMenuTeleservice() {
        try {
            menuTeleservice.clear();
            try {
                // Rights are refreshed only when reconnect returns true. Exceptions are logged and
                // swallowed, so the connection checks below decide what happens.
                if (BackendConnectionManager.reconnect()) {
                    applicationsForAllRoles = BackendConnectionManager.getMobileApplicationsForAllRoles();
                }
            } catch (Exception e) {
                if (log != null) {
                    log.e("updateMenuTeleservice : Impossible de se connecter !", e);
                }
                e.printStackTrace();
            }

            if (!BackendConnectionManager.isConnected()
                    || BackendConnectionManager.getApplications() == null || BackendConnectionManager.getApplications().isEmpty()
                    || applicationsForAllRoles == null) {
                return;
            }

            // In multi-role mode this can change the selected role while collecting applications
            // that only other roles can see.
            List<Application> applications = getAllApps();

            Application teleservices = new Application("ts");
            teleservices.mobileTitre = MainApplication.getLabel("menuTeleservices");
            menuTeleservice.add(new AppTeleservice(teleservices, true, 0, null));
            // Insert position that keeps standalone rows above the first visible category. With
            // header, A, then category C holding c1 and c2, index becomes 2, so a later leaf B
            // gives header, A, B, C, c1, c2 and index moves to 3.
            int index = 0;
            for (Application app : applications) {
                List<Long> appRoles = applicationsForAllRoles.get(app.name);
                // Applications whose rights list is empty are left out of the menu.
                if (appRoles.isEmpty()) {
                    continue;
                }
                // A visible application without a submenu becomes a level-1 leaf carrying its app
                // parameter.
                if (app.mobileVisible && (app.menu == null || app.menu.isEmpty())) {
                    if (index == 0) {
                        menuTeleservice.add(new AppTeleservice(app, false, 1, appRoles, "app", app.name));
                    } else {
                        menuTeleservice.add(index, new AppTeleservice(app, false, 1, appRoles, "app", app.name));
                        index++;
                    }
                } else if (app.menu != null && !app.menu.isEmpty()) {
                    int level = 1;
                    if (app.mobileVisible) {
                        if (index == 0) {
                            index = menuTeleservice.size();
                        }
                        menuTeleservice.add(new AppTeleservice(app, true, 1, appRoles, "app", app.name));
                        level = 2;
                    }
                    for (Application menu : app.menu) {
                        List<Long> menuRoles = applicationsForAllRoles.get(menu.name);
                        // A child needs its own non-empty rights and must be mobile-visible.
                        if (menuRoles != null && !menuRoles.isEmpty() && menu.mobileVisible) {
                            // Level-2 rows are always appended, so they stay directly under their
                            // category.
                            if (index == 0 || level == 2) {
                                menuTeleservice.add(new AppTeleservice(menu, false, level, menuRoles, "app", app.name, "menu", menu.name));
                            } else {
                                menuTeleservice.add(index, new AppTeleservice(menu, false, level, menuRoles, "app", app.name, "menu", menu.name));
                                index++;
                            }
                        }
                    }
                }
            }
        } finally {
            if (menuTeleserviceChangeCallback != null) {
                menuTeleserviceChangeCallback.onMenuTeleserviceChange();
            }
        }
    }

    /**
     * Single-role mode returns the current list. Otherwise it gathers the names with rights that
     * appear nowhere in the current tree, plus the other role IDs holding them, and connects as
     * each role in turn, merging lists until nothing is missing. The selected role and card
     * connect key are saved first and restored at the end, because changeRoleConnect changes both.
     */
    private static List<Application> getAllApps() {
        if (!BackendConnectionManager.isMultiRole()) {
            return BackendConnectionManager.getApplications();
        }
        List<Application> result;
        List<String> searchApps = new ArrayList<>();
        List<Long> rolesToSearch = new ArrayList<>();
        for (String appName : applicationsForAllRoles.keySet()) {
            List<Long> roles = applicationsForAllRoles.get(appName);
            if (roles != null && !roles.isEmpty() && !findApp(appName, BackendConnectionManager.getApplications())) {
                searchApps.add(appName);
                for (long roleId : roles) {
                    // Skips the current role and IDs already queued.
                    if (roleId == BackendConnectionManager.getSelectedRole().idActeurSocial || rolesToSearch.contains(roleId)) {
                        continue;
                    }
                    rolesToSearch.add(roleId);
                }
            }
        }
        // Nothing is missing, so roles are never switched.
        if (rolesToSearch.isEmpty()) {
            return BackendConnectionManager.getApplications();
        }
        result = BackendConnectionManager.getApplications();
        MainViewModel.RolePersonneC selectedRole = BackendConnectionManager.getSelectedRole();
        String cardConnectKey = CardManager.getCardConnectKey();
        for (long roleToSearch : rolesToSearch) {
            MainViewModel.RolePersonneC role = getRole(roleToSearch);
            // changeRoleConnect returns false for a null role or the current role, and then
            // nothing is merged for that ID.
            if (changeRoleConnect(role)) {
                result = mergeApplications(result, BackendConnectionManager.getApplications());
                List<String> newSearchApps = new ArrayList<>();
                for (String app : searchApps) {
                    if (!findApp(app, result)) {
                        newSearchApps.add(app);
                    }
                }
                // Stops switching roles once every missing name has been found.
                if (newSearchApps.isEmpty()) {
                    break;
                }
                searchApps = newSearchApps;
            }
        }
        BackendConnectionManager.setSelectedRole(selectedRole);
        CardManager.saveCardConnectKey(cardConnectKey);
        return result;
    }

    /**
     * Merges two ordered lists by name and recurses into the menus of same-named entries, storing
     * the merged menu on the original object. When names differ, app2 is emitted first if app1's
     * name appears anywhere in added; otherwise app1 is emitted. Example: original [A,C] and added
     * [B,C] give A, then B (C is in added), then merged C, so the result is [A,B,C]. A null or
     * empty side returns the other list itself.
     */
    private static List<Application> mergeApplications(List<Application> original, List<Application> added) {
        if (original == null || original.isEmpty()) {
            return added;
        }
        if (added == null || added.isEmpty()) {
            return original;
        }
        List<Application> result = new ArrayList<>();
        Application app1, app2;
        int i = 0, j = 0;
        do {
            app1 = original.get(i);
            app2 = added.get(j);
            if (!app1.name.equals(app2.name)) {
                boolean isEnd = true;
                for (Application existingApp : added) {
                    if (existingApp.name.equals(app1.name)) {
                        result.add(app2);
                        isEnd = false;
                        break;
                    }
                }
                if (isEnd) {
                    result.add(app1);
                    i++;
                } else {
                    j++;
                }
            } else {
                app1.menu = mergeApplications(app1.menu, app2.menu);
                result.add(app1);
                i++;
                j++;
            }
        } while (i < original.size() && j < added.size());
        // Remaining added entries are appended. Remaining original entries are added only if their
        // name is not already present.
        for (; j < added.size(); j++) {
            result.add(added.get(j));
        }
        for (; i < original.size(); i++) {
            if (!findApp(original.get(i).name, result)) {
                result.add(original.get(i));
            }
        }
        return result;
    }

    /**
     * Searches names depth-first through nested menus. A null list gives false.
     */
    private static boolean findApp(String appName, List<Application> applications) {
        if (applications == null) {
            return false;
        }
        for (Application app : applications) {
            if (app.name != null && app.name.equals(appName)) {
                return true;
            }
            if (findApp(appName, app.menu)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the default locale's language; for "fr" the result is portal + "/?lang=fr".
     */
    static String getOnlineServicesUrl() {
        return BackendConnectionManager.getPortalUrl() + "/?lang=" + Locale.getDefault().getLanguage();
    }

    /**
     * True for null or for any URL not starting with the server URL.
     */
    static boolean isNotOnlineServiceUrl(String url) {
        return url == null || !url.startsWith(BackendConnectionManager.getServerUrl());
    }

    /**
     * String.replace changes every "?", so portal + "/?lang=fr" becomes portal +
     * "/launcher.zul?lang=fr".
     */
    static String getOnlineServicesLauncherUrl() {
        return getOnlineServicesUrl().replace("?", CSM_PORTAL_LAUNCHER + "?");
    }

    static boolean isPortalUrl(String url) {
        Matcher matcher = PORTAL_URL_PATTERN.matcher(url);
        return matcher.matches();
    }

    /**
     * Optional pairs that did not match have null groups and are skipped, while empty values stay
     * as "". For example "…/?app=x&menu=" gives {app=x, menu=""}. Exceptions add a technical error
     * and return false.
     */
    static boolean changePortalApplication(String url) {
        Matcher matcher = PORTAL_URL_PATTERN.matcher(url);
        if (matcher.matches()) {
            Map<String, String> params = new HashMap<>();
            for (int i = 1; i <= matcher.groupCount(); i += 2) {
                if (matcher.group(i) != null) {
                    params.put(matcher.group(i), matcher.group(i + 1));
                }
            }
            try {
                return connectWithApp(params);
            } catch (Exception e) {
                BackendConnectionManager.addError(MainApplication.getLabel("erreurTechnique"));
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A top-level match found by identity returns only app. A submenu match sets app and menu but
     * scanning continues, so a later parent that contains the same entry overwrites them.
     */
    static Map<String, String> getAppParams(Application app) {
        Map<String, String> result = new HashMap<>();
        List<Application> applications = BackendConnectionManager.getApplications();
        if (app == null || applications == null) {
            return result;
        }
        for (Application mainApp : applications) {
            if (app == mainApp) {
                result.put("app", mainApp.name);
                return result;
            } else if (mainApp != null && mainApp.menu != null && mainApp.menu.contains(app)) {
                result.put("app", mainApp.name);
                result.put("menu", app.name);
            }
        }
        return result;
    }

    /**
     * Builds the menu first if it is empty, which also loads the rights. The target is menu, else
     * app, else the selected application. An explicit idAS keeps the backend's choice. Otherwise
     * it prefers the role matching the connected card's idAS, then the first role with rights. No
     * role gives false.
     */
    static boolean connectWithApp(Map<String, String> params) {
        if (menuTeleservice == null || menuTeleservice.isEmpty()) {
            updateMenuTeleservice();
        }
        boolean result = BackendConnectionManager.reconnect(params);
        if (!result) {
            return false;
        }
        try {
            String app;
            if (params.containsKey("menu")) {
                app = params.get("menu");
            } else {
                app = params.get("app");
            }
            if (app == null) {
                app = BackendConnectionManager.getSelectedApplication() == null ? null : BackendConnectionManager.getSelectedApplication().name;
            }
            if (app == null) {
                return false;
            }
            if (params.containsKey("idAS")) {
                return true;
            }
            Card cardConnect = CardManager.getCardConnect();
            if (cardConnect == null) {
                throw new Exception("Card connect null !");
            }
            // A missing card or a non-numeric idAS ends in the catch block: a technical error is
            // added and false is returned.
            long idAS = Long.parseLong(cardConnect.getPersistance().getIdAS());
            List<MainViewModel.RolePersonneC> roles = getRoleListForApplication(app);
            boolean roleFound = false;
            for (MainViewModel.RolePersonneC role : roles) {
                if (role.idActeurSocial == idAS) {
                    result = BackendConnectionManager.setSelectedRole(role);
                    roleFound = true;
                    break;
                }
            }
            if (!roleFound) {
                if (roles.isEmpty()) {
                    return false;
                }
                result = BackendConnectionManager.setSelectedRole(roles.get(0));
            }
            // The backend reloads only when the role change succeeded and the selected application
            // differs from the target. Either way the method returns true.
            if (result && !app.equals(BackendConnectionManager.getSelectedApplication().name)) {
                BackendConnectionManager.reload(params);
            }
            return true;
        } catch (Exception e) {
            BackendConnectionManager.addError(MainApplication.getLabel("erreurTechnique"));
            e.printStackTrace();
        }
        return false;
    }

    static List<MainViewModel.RolePersonneC> getRoleListForSelectedApplication() {
        Application selectedApplication = BackendConnectionManager.getSelectedApplication();
        return getRoleListForApplication(selectedApplication == null ? null : selectedApplication.name);
    }

    /**
     * Turns the rights IDs into role objects in rights order and drops IDs that are not in the
     * role list.
     */
    private static List<MainViewModel.RolePersonneC> getRoleListForApplication(String application) {
        List<MainViewModel.RolePersonneC> result = new ArrayList<>();
        if (applicationsForAllRoles == null || application == null) {
            return result;
        }
        List<Long> roles = applicationsForAllRoles.get(application);
        if (roles == null || roles.isEmpty()) {
            return result;
        }
        for (long idAS: roles) {
            for (MainViewModel.RolePersonneC role : BackendConnectionManager.getRoleList()) {
                if (role.idActeurSocial == idAS) {
                    result.add(role);
                }
            }
        }
        return result;
    }

    /**
     * Returns false for a null role or one with the current idActeurSocial. Otherwise it selects
     * the role and always returns true.
     */
    static boolean changeRoleConnect(MainViewModel.RolePersonneC role) {
        if (role == null) {
            return false;
        }
        boolean differentAS = BackendConnectionManager.getSelectedRole() == null || role.idActeurSocial != BackendConnectionManager.getSelectedRole().idActeurSocial;
        if (differentAS) {
            BackendConnectionManager.setSelectedRole(role);
        } else {
            return false;
        }
        String cardConnectKey = CardManager.getCardConnectKey();
        Card selectedCard = null;
        String newIdAS = Long.toString(role.idActeurSocial);
        // The last installed card that can connect and has the role's idAS wins.
        for (Card card : CardManager.getInstalledCardList()) {
            if (CardManager.canConnectWith(card.getPersistance()) && card.getPersistance().getIdAS().equals(newIdAS)) {
                selectedCard = card;
            }
        }
        if (selectedCard == null) {
            return true;
        }
        String storeKey = selectedCard.getPersistance().getStoreKey();
        // The connect key is saved only when the matching card's store key differs from the
        // current one, where two nulls count as equal.
        if (cardConnectKey == null && storeKey == null || cardConnectKey != null && cardConnectKey.equals(storeKey)) {
            return true;
        }
        CardManager.saveCardConnectKey(storeKey);
        return true;
    }

    private static MainViewModel.RolePersonneC getRole(long idActeurSocial) {
        for (MainViewModel.RolePersonneC role : BackendConnectionManager.getRoleList()) {
            if (role.idActeurSocial == idActeurSocial) {
                return role;
            }
        }
        return null;
    }

    /**
     * One menu row. Its varargs are key/value pairs kept in insertion order, and an odd trailing
     * element is ignored. For example ("app","x","menu","y") gives {app=x, menu=y}.
     */
    static class AppTeleservice {
        /**
         * Category rows group the rows that follow them. Level 0 is the header, 1 is top level,
         * and 2 is under a visible category.
         */
        boolean isCategory;
        int level;
        Application app;
        List<Long> roles;
        Map<String, String> params = new LinkedHashMap<>();

        AppTeleservice(Application app, boolean isCategory, int level, List<Long> roles, String... params) {
            this.app = app;
            this.isCategory = isCategory;
            this.level = level;
            this.roles = roles;
            if (params != null) {
                for (int i = 0; i < params.length / 2; i++) {
                    this.params.put(params[i * 2], params[i * 2 + 1]);
                }
            }
        }
    }
}

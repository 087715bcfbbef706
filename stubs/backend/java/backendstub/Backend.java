package backendstub;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import mc.caisses_sociales.IDWA.TServAbo.application.Application;
import mc.caisses_sociales.IDWA.TServAbo.application.IdentViewModel;
import mc.caisses_sociales.IDWA.TServAbo.application.MainViewModel;
import mc.caisses_sociales.IDWA.TServAbo.application.NotificationViewModel;
import mc.caisses_sociales.IDWA.TServAbo.application.ProfilViewModel;
import mc.caisses_sociales.framework.application.zk.Binding;
import mc.caisses_sociales.framework.application.zk.CsmViewModel;
import mc.caisses_sociales.metierIDBtsAss.AdresseFormatee;
import mc.caisses_sociales.metierIDBtsAss.Assure;
import mc.caisses_sociales.metierInfoBenef.Abonnement;
import mc.caisses_sociales.metierInfoID.Notification;

/**
 * Stands in for the fund's backend behind its login portal and view-model web service: accounts,
 * insured persons and their roles, online services and notifications, read from backend-data.xml
 * and changed in memory, and the server side of the commands the app's view models send.
 */
final class Backend {
    private static final String PACKAGE = "mc.caisses_sociales.IDWA.TServAbo.application.";

    /** A social actor of an insured person, with its profile and its services. */
    static final class Role {
        final MainViewModel.RolePersonneC a = new MainViewModel.RolePersonneC();
        String person, clef, taux, adresse;
        int annee;
        List<String> apps, fse;
    }

    static final class App {
        String name, titre, parent;
        boolean mobile;
        int color;
    }

    static final class Account {
        String code, password, person, token;
        boolean subscription;
        final List<Notification> notifications = new ArrayList<>();
    }

    /** What one session cookie holds: its account, selection and view-model instances. */
    static final class Session {
        final String id = UUID.randomUUID().toString();
        Account account;
        long roleAs, lastUse;
        String app, menu;
        final List<String> viewStates = new ArrayList<>();
        final Map<String, CsmViewModel> models = new HashMap<>();
        final Map<String, Integer> shown = new HashMap<>();
    }

    final int sessionTimeout;
    private final int pageSize;
    private final String contact;
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final List<Role> roles = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    /** Connection ids given by the login portal, each joined to a session once. */
    private final Map<String, Account> connections = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> events;

    Backend(InputStream data, String site, List<String> events) throws Exception {
        this.events = events;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
        sessionTimeout = Integer.parseInt(root.getAttribute("sessionTimeout"));
        pageSize = Integer.parseInt(root.getAttribute("pageSize"));
        contact = root.getAttribute("contact");
        for (Element e : elements(root, "application")) {
            App a = new App();
            a.name = e.getAttribute("name");
            a.titre = e.getAttribute("titre");
            a.parent = attribute(e, "parent");
            a.mobile = !"false".equals(e.getAttribute("mobile"));
            a.color = Integer.parseInt(e.getAttribute("color"), 16);
            apps.put(a.name, a);
        }
        for (Element e : elements(root, "role")) {
            Role r = new Role();
            r.a.idActeurSocial = Long.parseLong(e.getAttribute("as"));
            r.a.matricule = Long.parseLong(e.getAttribute("matricule"));
            r.a.positionSociale = e.getAttribute("position");
            r.a.lienFam = e.getAttribute("lienFam");
            r.a.nomPrenoms = e.getAttribute("nom");
            r.a.qualiteCourte = attribute(e, "qualite");
            r.a.dateNaissance = utc("yyyy-MM-dd", attribute(e, "born"));
            r.a.dateRetraite = utc("yyyy-MM-dd", attribute(e, "retired"));
            r.a.situationFamiliale = Integer.parseInt("0" + e.getAttribute("situation"));
            r.a.beneficiaireFSEMedecin = "true".equals(e.getAttribute("fseDoctor"));
            r.person = e.getAttribute("person");
            r.clef = attribute(e, "clef");
            r.annee = Integer.parseInt("0" + e.getAttribute("annee"));
            r.taux = attribute(e, "taux");
            r.adresse = e.getAttribute("adresse");
            r.apps = Arrays.asList(e.getAttribute("apps").split(" "));
            r.fse = e.hasAttribute("fse") ? Arrays.asList(e.getAttribute("fse").split("\\|")) : new ArrayList<>();
            roles.add(r);
        }
        for (Element e : elements(root, "account")) {
            Account a = new Account();
            a.code = e.getAttribute("code");
            a.password = e.getAttribute("password");
            a.person = attribute(e, "person");
            a.subscription = "true".equals(e.getAttribute("subscription"));
            for (Element n : elements(e, "notification")) {
                Notification x = new Notification();
                x.setId(n.getAttribute("id"));
                x.setTsReception(utc("yyyy-MM-dd HH:mm", n.getAttribute("at")));
                x.setMarkedAsRead("true".equals(n.getAttribute("read")));
                for (String line : n.getTextContent().replace("{secureSite}", site).split("\n")) {
                    int i = line.indexOf('=');
                    if (i > 0)
                        x.getContent().put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
                a.notifications.add(x);
            }
            accounts.put(a.code, a);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add((Element) nodes.item(i));
        return list;
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Date utc(String pattern, String value) throws Exception {
        if (value == null)
            return null;
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(value);
    }

    /** The session of a cookie value, or a new one when it is unknown or has timed out. */
    synchronized Session session(String id) {
        long now = System.currentTimeMillis();
        Session s = id == null ? null : sessions.get(id);
        if (s == null || now - s.lastUse > sessionTimeout * 1000L) {
            sessions.remove(id);
            s = new Session();
            sessions.put(s.id, s);
        }
        s.lastUse = now;
        return s;
    }

    /** Checks a login form: a fresh connection id for the account, or the refusal as exception. */
    synchronized String login(Session s, String code, String password, String viewState) {
        if (!s.viewStates.remove(viewState))
            throw new IllegalArgumentException("La page de connexion a expiré, veuillez recommencer.");
        if (code == null || code.isEmpty() || password == null || password.isEmpty())
            throw new IllegalArgumentException("Veuillez saisir votre code et votre mot de passe.");
        Account a = accounts.get(code);
        if (a == null || !a.password.equals(password))
            throw new IllegalArgumentException("Code ou mot de passe incorrect.");
        String id = UUID.randomUUID().toString().replace("-", "");
        connections.put(id, a);
        return id;
    }

    synchronized String newViewState(Session s) {
        String v = UUID.randomUUID().toString();
        s.viewStates.add(v);
        return v;
    }

    /** Joins the session to the account of a connection id. */
    synchronized boolean join(Session s, String connectionId) {
        Account a = connections.remove(connectionId);
        if (a == null)
            return false;
        s.account = a;
        s.roleAs = 0;
        s.app = s.menu = null;
        return true;
    }

    /**
     * Runs a command on the session's instance of the view model named by key (class-hash), after
     * setting its bound fields, and returns that instance (null once disposed).
     */
    synchronized CsmViewModel call(Session s, String key, String command, Map<String, Object> bindings,
            Map<String, Object> params, Map<String, String> request) throws Exception {
        String type = key.substring(0, key.lastIndexOf('-'));
        if (!type.startsWith(PACKAGE))
            throw new IllegalArgumentException("Modèle de vue inconnu : " + type);
        if ("@dispose".equals(command)) {
            s.models.remove(key);
            s.shown.remove(key);
            return null;
        }
        CsmViewModel vm = s.models.get(key);
        if (vm == null) {
            vm = (CsmViewModel) Class.forName(type, true, Backend.class.getClassLoader()).getConstructor().newInstance();
            s.models.put(key, vm);
        }
        if (bindings != null)
            for (Map.Entry<String, Object> b : bindings.entrySet()) {
                Field f = vm.getClass().getField(b.getKey());
                if (f.isAnnotationPresent(Binding.class))
                    f.set(vm, b.getValue());
            }
        vm.commandMessages = new HashMap<>();
        if (vm instanceof MainViewModel)
            main(s, (MainViewModel) vm, command, request);
        else if (vm instanceof ProfilViewModel)
            profil(s, (ProfilViewModel) vm, command, params);
        else if (vm instanceof IdentViewModel)
            ident(s, (IdentViewModel) vm, command, params);
        else
            notifications(s, key, (NotificationViewModel) vm, command, params);
        return vm;
    }

    private void main(Session s, MainViewModel m, String command, Map<String, String> request) {
        switch (command) {
            case "@init":
                if (request != null && request.containsKey("id") && !join(s, request.get("id")))
                    throw new IllegalStateException("Connexion inconnue ou expirée.");
                if (request != null)
                    select(s, request.get("idAS"), request.get("app"), request.get("menu"));
                break;
            case "refresh":
                break;
            case "choixRoleC":
                Role r = m.roleSelectedC == null ? null : role(roles(s), m.roleSelectedC.idActeurSocial);
                if (r == null)
                    refuse(m, "roleSelectedC", "Rôle inconnu.");
                else
                    s.roleAs = r.a.idActeurSocial;
                break;
            case "computeMobileApplicationsForAllRoles":
                m.mobileApplicationsForAllRoles = new LinkedHashMap<>();
                for (Role x : roles(s))
                    for (String app : x.apps)
                        m.mobileApplicationsForAllRoles.computeIfAbsent(app, k -> new ArrayList<>()).add(x.a.idActeurSocial);
                break;
            default:
                throw unknown(command);
        }
        Role r = selected(s);
        m.assureC = r == null ? null : copy(r.a);
        m.abonnementC = s.account != null && s.account.subscription ? new Abonnement() : null;
        m.listRolesC = new ArrayList<>();
        for (Role x : roles(s))
            m.listRolesC.add(x.a);
        m.roleSelectedC = r == null ? null : r.a;
        m.applications = new ArrayList<>();
        m.selectedApplication = m.selectedMenu = null;
        for (App a : apps.values())
            if (r != null && a.parent == null && r.apps.contains(a.name)) {
                Application app = application(a);
                for (App c : apps.values())
                    if (a.name.equals(c.parent) && r.apps.contains(c.name)) {
                        app.menu.add(application(c));
                        if (a.name.equals(s.app) && c.name.equals(s.menu))
                            m.selectedMenu = app.menu.get(app.menu.size() - 1);
                    }
                m.applications.add(app);
                if (a.name.equals(s.app))
                    m.selectedApplication = app;
            }
        m.notificationBadge = s.account == null ? 0 : unread(s.account);
    }

    private static Application application(App a) {
        Application app = new Application(a.name);
        app.mobileTitre = a.titre;
        app.mobileVisible = a.mobile;
        app.visible = true;
        return app;
    }

    private void profil(Session s, ProfilViewModel p, String command, Map<String, Object> params) throws Exception {
        Role r = selected(s);
        if (r == null)
            throw new IllegalStateException("Session expirée ou assuré non identifié.");
        if ("saveDeviceId".equals(command) || "logCard".equals(command))
            event(s, command + " " + (params == null ? "{}" : new TreeMap<>(params)));
        else if (!"@init".equals(command))
            throw unknown(command);
        p.assure = copy(r.a);
        p.clefFse = r.clef;
        p.anneeClefFse = r.annee;
        p.tauxSpme = r.taux;
        p.familyC = new ArrayList<>();
        for (Role f : roles)
            if (f.a.matricule == r.a.matricule)
                p.familyC.add(copy(f.a));
        p.beneficiairesFSE = new ArrayList<>(r.fse);
        p.adresseC = new AdresseFormatee();
        String[] lines = r.adresse.split("\\|");
        for (int i = 0; i < lines.length && i < 6; i++) {
            Field line = AdresseFormatee.class.getDeclaredField("adresse" + (i + 2));
            line.setAccessible(true);
            line.set(p.adresseC, lines[i]);
        }
    }

    private void ident(Session s, IdentViewModel i, String command, Map<String, Object> params) {
        if (s.account == null)
            throw new IllegalStateException("Session expirée.");
        if ("ident".equals(command)) {
            // Picks one of the family links the last login offered.
            Assure chosen = params == null ? null : (Assure) params.get("assure");
            i.assure = null;
            if (chosen != null && i.resultA != null)
                for (Assure c : i.resultA)
                    if (c.idActeurSocial == chosen.idActeurSocial)
                        i.assure = c;
            if (i.assure == null)
                refuse(i, "assure", "Rattachement familial inconnu.");
        } else if ("login".equals(command)) {
            List<Assure> found = new ArrayList<>();
            if (i.matricule == null || i.dateNaissance == null)
                refuse(i, "matricule", "Le matricule et la date de naissance sont obligatoires.");
            else if (i.password == null || !i.password.equals(s.account.password))
                refuse(i, "password", "Mot de passe incorrect.");
            else {
                for (Role r : roles)
                    if (r.a.matricule == i.matricule && r.a.dateNaissance != null
                            && r.a.dateNaissance.getTime() / 86_400_000L == i.dateNaissance.getTime() / 86_400_000L)
                        found.add(copy(r.a));
                if (found.isEmpty())
                    refuse(i, "matricule", "Aucun assuré ne correspond à ce matricule et à cette date de naissance.");
            }
            Assure chosen = found.size() == 1 ? found.get(0) : null;
            for (Assure c : found)
                if (i.assure != null && c.idActeurSocial == i.assure.idActeurSocial)
                    chosen = c;
            i.resultA = found.isEmpty() ? null : found;
            i.assure = chosen;
            if (chosen != null) {
                // The account is identified as that person from now on.
                s.account.person = role(roles, chosen.idActeurSocial).person;
                s.roleAs = chosen.idActeurSocial;
                s.app = s.menu = null;
                event(s, "identified as " + chosen.idActeurSocial);
            }
        } else
            throw unknown(command);
        i.password = null;
    }

    private void notifications(Session s, String key, NotificationViewModel n, String command, Map<String, Object> params) {
        Account a = s.account;
        if (a == null)
            throw new IllegalStateException("Session expirée.");
        if (n.token != null && !n.token.equals(a.token)) {
            a.token = n.token;
            event(s, "notification token " + n.token);
        }
        List<String> selection = n.selectedNotifications == null ? Collections.emptyList() : n.selectedNotifications;
        int shown = s.shown.getOrDefault(key, pageSize);
        switch (command) {
            case "@init":
                shown = pageSize;
                break;
            case "seeMoreNotifications":
                shown += pageSize;
                break;
            case "markSelectedAsRead":
            case "markSelectedAsUnread":
                for (Notification x : a.notifications)
                    if (selection.contains(x.getId()))
                        x.setMarkedAsRead("markSelectedAsRead".equals(command));
                break;
            case "deleteSelected":
                a.notifications.removeIf(x -> selection.contains(x.getId()));
                n.selectedNotifications = new ArrayList<>();
                break;
            case "reportNotificationAction":
                Notification reported = params == null ? null : (Notification) params.get("notification");
                Object action = params == null ? null : params.get("action");
                event(s, "notification action " + (reported == null ? null : reported.getId()) + " " + action);
                for (Notification x : a.notifications)
                    if (reported != null && x.getId().equals(reported.getId()) && "VU".equals(action))
                        x.setMarkedAsRead(true);
                break;
            default:
                throw unknown(command);
        }
        s.shown.put(key, shown);
        a.notifications.sort(Comparator.comparing(Notification::getTsReception).reversed());
        n.notifications = new ArrayList<>(a.notifications.subList(0, Math.min(shown, a.notifications.size())));
        n.moreNotificationsToSee = a.notifications.size() > shown;
        n.notificationBadge = unread(a);
    }

    /** The online-services page of the session: its selected service and links to the others. */
    synchronized String page(Session s, Map<String, String> query, String portal, String loginPage) {
        select(s, query.get("idAS"), query.get("app"), query.get("menu"));
        Role r = selected(s);
        if (r == null)
            return "<p>Veuillez vous <a href=\"" + loginPage + "\">connecter</a>.</p>";
        App shown = apps.get(s.menu != null ? s.menu : s.app);
        StringBuilder b = new StringBuilder("<h1>").append(shown == null ? "" : escape(shown.titre))
                .append("</h1><p>").append(escape(r.a.nomPrenoms)).append(" (").append(r.a.matricule).append(")</p><ul>");
        for (String name : r.apps) {
            App a = apps.get(name);
            b.append("<li><a href=\"").append(portal).append("/?app=").append(a.parent == null ? name : a.parent + "&amp;menu=" + name)
                    .append("\">").append(escape(a.titre)).append("</a></li>");
        }
        return b.append("</ul><p><a href=\"").append(portal).append("/attestation.txt\">Attestation</a> - <a href=\"mailto:")
                .append(contact).append("\">Contact</a></p>").toString();
    }

    /** The text of the selected role's attestation, or null without an identified account. */
    synchronized String attestation(Session s) {
        Role r = selected(s);
        return r == null ? null : "Attestation de droits\n" + r.a.nomPrenoms + "\nMatricule " + r.a.matricule + "\n";
    }

    /** The icon colour of an application, or null if there is no such application. */
    synchronized Integer color(String name) {
        App a = apps.get(name);
        return a == null ? null : a.color;
    }

    private void select(Session s, String idAS, String app, String menu) {
        if (idAS != null && role(roles(s), Long.parseLong(idAS)) != null)
            s.roleAs = Long.parseLong(idAS);
        Role r = selected(s);
        if (r != null && app != null && r.apps.contains(app) && apps.get(app).parent == null) {
            s.app = app;
            s.menu = menu != null && r.apps.contains(menu) && app.equals(apps.get(menu).parent) ? menu : null;
        }
    }

    /** The roles of the session's account: none while it is not identified. */
    private List<Role> roles(Session s) {
        List<Role> list = new ArrayList<>();
        for (Role r : roles)
            if (s.account != null && s.account.person != null && s.account.person.equals(r.person))
                list.add(r);
        return list;
    }

    private static Role role(List<Role> list, long idAS) {
        for (Role r : list)
            if (r.a.idActeurSocial == idAS)
                return r;
        return null;
    }

    /** The selected role (the first one by default); its selected service stays one of its own. */
    private Role selected(Session s) {
        List<Role> list = roles(s);
        Role r = role(list, s.roleAs);
        if (r == null && !list.isEmpty())
            r = list.get(0);
        if (r == null)
            return null;
        s.roleAs = r.a.idActeurSocial;
        if (s.app == null || !r.apps.contains(s.app)) {
            s.app = null;
            for (String name : r.apps)
                if (s.app == null && apps.get(name).parent == null)
                    s.app = name;
        }
        if (s.menu != null && !r.apps.contains(s.menu))
            s.menu = null;
        return r;
    }

    private static int unread(Account a) {
        int count = 0;
        for (Notification n : a.notifications)
            if (!n.isMarkedAsRead())
                count++;
        return count;
    }

    private static Assure copy(Assure from) {
        Assure to = new Assure();
        try {
            for (Field f : Assure.class.getFields())
                f.set(to, f.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return to;
    }

    private static void refuse(CsmViewModel vm, String field, String message) {
        vm.commandMessages.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
    }

    private static IllegalArgumentException unknown(String command) {
        return new IllegalArgumentException("Commande inconnue : " + command);
    }

    private void event(Session s, String text) {
        String line = "account " + s.account.code + ": " + text;
        events.add(line);
        System.out.println("[backend stand-in] " + line);
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Keeps the user's installed cards in secure storage and runs the screens' flows for adding,
 * refreshing, validating and deleting them. The installed cards are a pipe-joined list of storage
 * keys saved under "cardsList", and the connection card's key is saved under "cardConnect"; both
 * are read again on every call rather than cached. An install starts with one of the
 * installCardsProcess overloads, which authenticates in the background and then chains to
 * doLoadCards. doLoadCards calls loadNewCards to build the candidate cards and shows the choice,
 * and doInstallCards then saves the checked ones. init must run before anything else, because
 * every storage access goes through the static provider it sets.
 */
package mc.gouv.spme.gvwa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mc.caisses_sociales.IDWA.TServAbo.application.MainViewModel;
import mc.caisses_sociales.framework.util.BiConsumer;
import mc.caisses_sociales.framework.util.Consumer;
import mc.caisses_sociales.framework.util.DialogButton;
import mc.caisses_sociales.framework.util.Logger;
import mc.caisses_sociales.framework.util.UserInterface;

class CardManager {

    // Types de cartes FSE
    static final String TYPE_CARTE_FSE = "FSE";
    // Types de cartes ODF
    static final String TYPE_CARTE_IMMAT = "IMA";
    static final String TYPE_ACCES_BENEF = "ABE";

    /**
     * Action names sent to the backend in the "action" field by logCardEvent.
     */
    private static final String ACTION_INSTALL = "install";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_REFRESH = "refresh";

    /**
     * Set only by init; every storage read and write below dereferences it.
     */
    private static SecureStorageProvider ssp;
    private static Logger logger;
    /**
     * Value under this key is the store keys joined by '|', e.g. "k1|k2".
     */
    private static String CARD_LIST_KEY = "cardsList";
    private static String CARD_CONNECT_KEY = "cardConnect";

    /**
     * Reads the screen's card list on the calling thread, then saves the checked cards in the
     * background and closes the screen when done.
     */
    private static Consumer<InstallCardScreen> doInstallCards = installScreen -> {
        final List<Card> cardsToInstall = installScreen.getCardList();
        installScreen.doInBackground(
            () -> installCards(cardsToInstall),
            UserInterface::finish
        );
    };

    /**
     * results is shared by the background step and the completion callback: loadNewCards fills it
     * with every storage fetched from the backend, while the screen's card list receives only the
     * new, allowed cards to offer.
     */
    private static Consumer<InstallCardScreen> doLoadCards = installScreen -> {

        // on cré la liste de cartes à charger.
        final List<SecureStorage> results = new ArrayList<>();

        installScreen.doInBackground(
            () -> {
                // Réinitialisation des cartes chargees
                installScreen.setCardList(new ArrayList<Card>());
                // loadNewCards clears and fills the list it is given, so the callback reads the
                // candidates back from the screen.
                return loadNewCards(results, installScreen.getCardList());
            },
            (screen, success) -> {
                if (success) {
                    screen.hideProgress();

                    // Gestion de l'erreur si aucune carte n'est chargé
                    if (results.isEmpty()) {
                        screen.setMessage(MainApplication.getLabel("noCard"));

                    } else {
                        boolean notAllowedCard = false;
                        boolean allowCard = false;

                        // Storages not wrapped by an offered card were either already installed,
                        // and refreshed by loadNewCards, or refused; this loop re-checks which, to
                        // choose the message.
                        for (SecureStorage s : results) {

                            // On regarde si la carte est déjà installé dans l'application
                            boolean isCardInstalled = false;
                            for (Card c : screen.getCardList()) {
                                // Reference comparison: only a card built on this exact storage
                                // object counts as offered.
                                if (s == c.getPersistance()) {
                                    isCardInstalled = true;
                                }
                            }
                            // on traite uniquement les cartes qui ne sont pas installé.
                            if (isCardInstalled) continue;

                            if (notAllowedCardWithOtherODCard(s)) {
                                notAllowedCard = true;
                            } else {
                                allowCard = true;
                            }
                        }

                        // Si toutes les cartes présentes n'ont pas été installées (soit déjà installée ou soit non autorisée)
                        if (screen.getCardList().isEmpty()) {

                            // Affichage du message
                            StringBuilder sb = new StringBuilder();
                            // With both flags set the text is the refusal label, a blank line,
                            // then the "allInstalled" label; with neither it is empty.
                            if (notAllowedCard) {
                                sb.append(MainApplication.getLabel("someCardsAreNotAllowed"));
                            }
                            if (notAllowedCard && allowCard) {
                                sb.append("\n\n");
                            }
                            if (allowCard) {
                                sb.append(MainApplication.getLabel("allInstalled"));
                            }

                            screen.dialog(
                                MainApplication.getLabel("identTitle"),
                                sb.toString(),
                                new DialogButton(DialogButton.AndroidType.POSITIVE, DialogButton.IosType.DEFAULT, "OK", screen::finish)
                            );

                        } else {
                            // Affiche les cartes et le message
                            screen.showCardChoice(allowCard, notAllowedCard, () -> {

                                // Récupération du message de confirmation (s'il est nécessaire)
                                String confirmMsg = getInstallCardsConfirmationMessage(screen.getCardList());

                                // A message is returned only when no connection card exists yet
                                // and a checked card could become one; "No" closes the dialog and
                                // leaves the choice on screen.
                                if (confirmMsg != null) {
                                    // Affichage de la demander de confirmation avant l'installation
                                    screen.dialog(
                                        MainApplication.getLabel("confirmTitle"),
                                        confirmMsg,
                                        new DialogButton(DialogButton.AndroidType.POSITIVE, DialogButton.IosType.DESTRUCTIVE, MainApplication.getLabel("buttonYes"), () -> doInstallCards.accept(screen)),
                                        new DialogButton(DialogButton.AndroidType.NEGATIVE, DialogButton.IosType.CANCEL, MainApplication.getLabel("buttonNo"), () -> { })
                                    );

                                } else {
                                    // Installation directe
                                    doInstallCards.accept(screen);
                                }
                            });
                        }
                    }

                } else {
                    screen.hideProgress();
                    // Failure of reload or loadDataAbonne inside loadNewCards lands here with the
                    // backend's last message.
                    screen.setMessage(BackendConnectionManager.getMessage());
                }
            }
        );
    };

    /**
     * Reached from the multi-LF dialog: identifies with the chosen role index, treats
     * isConnected() as the result, and continues with the same card loading as a direct login.
     */
    private static BiConsumer<InstallCardScreen, Integer> doIdent = (InstallCardScreen installScreen, Integer indexRole) -> {
        installScreen.showProgress();
        installScreen.setMessage(null);

        installScreen.doInBackground(
            () -> {
                // Demande d'identification avec la rôle choisis
                BackendConnectionManager.ident(indexRole);
                return BackendConnectionManager.isConnected();
            },
            (screen, success) -> {
                if (success) {
                    doLoadCards.accept(screen);
                } else {
                    screen.hideProgress();
                    screen.setMessage(BackendConnectionManager.getMessage());
                }
            }
        );
    };


    /**
     * Must be called before any other method; the logger and provider are kept in static fields
     * shared by every caller.
     */
    static void init(Logger logger, SecureStorageProvider ssp) {
        CardManager.logger  = logger;
        CardManager.ssp     = ssp;
    }

    /**
     * Rebuilds the cards from the stored key list, reading each storage; the list is sorted before
     * it is returned.
     */
    static List<Card> getInstalledCardList() {

        final List<Card> cards = new ArrayList<>();
        Card connectableCard = null;

        final List<String> storeIds = getInstalledCardKeys();
        for (String storeId : storeIds) {
            final SecureStorage authData = ssp.getSecureStorage(storeId);
            try {
                authData.read();
                final Card card = new Card(authData);

                cards.add(card);
                // connectableCard ends up as the last connectable card in key order, and it
                // becomes the connection card if the stored one is no longer in the list.
                if (canConnectWith(authData)) {
                    connectableCard = card;
                }

            } catch (Exception ex) {
                // A storage that fails to read is left out of the returned list but keeps its key
                // in the stored list.
                ex.printStackTrace();
            }
        }

        // Si la carte de connexion n'existe plus, on met à jour la carte de connexion.
        if (!cards.contains(getCardConnect()) && connectableCard != null) changeCardConnect(connectableCard);

        // Trier la liste des cartes
        sortCards(cards);

        return cards;
    }

    private static void sortCards(List<Card> cards) {

        // Trier les cartes
        try {
            // Sorting errors, such as a matricule that is not a number, are caught so the caller
            // still gets the list in whatever order it has.
            Collections.sort(cards, (o1, o2) -> compare(o1.getPersistance(), o2.getPersistance()));
        } catch (Throwable e) {
            // On log l'exception
            // (On évite de faire planter l'application pour un tri qui n'a pas fonctionné)
            e.printStackTrace();
        }
    }

    /**
     * Orders by type descending, then position sociale, then matricule as a number.
     */
    private static int compare(SecureStorage authData1, SecureStorage authData2) {
        // Tri 1 : sur le type de carte (mettre les IMA avant les FSE)
        final int resultType = -(authData1.getType().compareTo(authData2.getType()));
        if (resultType != 0) return resultType;

        // Tri 2 : sur le positionSociale
        final int resultPositionSociale = authData1.getPositionSociale().compareTo(authData2.getPositionSociale());
        if (resultPositionSociale != 0) return resultPositionSociale;

        // Dernier tri : sur le matricule (sous la forme d'un entier)
        return Integer.compare(Integer.parseInt(authData1.getMatricule()), Integer.parseInt(authData2.getMatricule()));
    }

    private static List<String> getInstalledCardKeys() {
        List<String> cardKeys = new ArrayList<>();
        // A null or empty value yields an empty list.
        String value = ssp.readValue(CARD_LIST_KEY);
        if (value != null && !value.isEmpty()) {
            // split takes a regex, so the pipe is escaped.
            String[] splits = value.split("\\|");
            Collections.addAll(cardKeys, splits);
        }
        return cardKeys;
    }

    private static void saveInstalledCardKeys(List<String> ids) {
        // Saving null clears the entry when no key remains.
        if (ids == null || ids.isEmpty()) {
            ssp.saveValue(CARD_LIST_KEY, null);

        } else {
            // The initial capacity assumes keys of 36 characters, the length of a UUID string,
            // plus one separator each; it is only a size hint.
            StringBuilder sb = new StringBuilder(ids.size()*37-1);
            for (String id : ids) {
                // Blank keys are dropped so that no empty segment is written between pipes.
                if (id == null || id.trim().isEmpty()) continue;
                if (sb.length() > 0) sb.append('|');
                sb.append(id);
            }
            ssp.saveValue(CARD_LIST_KEY, sb.toString());
        }
    }

    private static void removeCardKey(String key) {
        List<String> cardKeys = getInstalledCardKeys();
        // List.remove(Object) removes one occurrence, so the loop also clears duplicates.
        while (cardKeys.contains(key)) { cardKeys.remove(key); }
        saveInstalledCardKeys(cardKeys);
    }

    private static void addCardKey(SecureStorage cardStorage) {
        List<String> cards = getInstalledCardKeys();
        // Adding is idempotent: a key already listed is not appended again.
        if (!cards.contains(cardStorage.getStoreKey())) cards.add(cardStorage.getStoreKey());
        saveInstalledCardKeys(cards);
    }

    /**
     * Decides whether a card should be refreshed from the backend: when it is marked invalid, when
     * it has not been updated in the last 15 days and has never been attempted, or when the last
     * attempt is over a day old.
     */
    static boolean needsRefresh(SecureStorage authData) {

        // Missing values are set to "0" on the object (not saved here), which the next checks
        // treat as an invalid card.
        if (authData.getIdAS() == null) authData.setIdAS("0");
        if (authData.getRoles() == null) authData.setRoles("0");

        // Si la carte note comme étant invalide
        if ("0".equals(authData.getIdAS())) return true;
        if ("0".equals(authData.getRoles())) return true;

        // Vérifier si la carte a été mise à jour depuis moins de "x"jours
        if (isUpToDate(authData, 15)) return false;

        // Vérifier si la carte à tenter d’être mise à jour il y a "x" jours
        if (authData.getLastUpdateAttempt() == null) return true;

        try {
            // 24*60*60*1000 = 86,400,000 ms, so an attempt more than one day old allows a retry;
            // an unparseable date falls through to false.
            if (MainApplication.parseDate(authData.getLastUpdateAttempt()).getTime() < (System.currentTimeMillis() - 24L*60L*60L*1000L)) return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // ne pas en avoir besoin
        return false;
    }

    /**
     * A card counts as valid when it has storage, is not invalidated and was updated within the
     * last 90 days.
     */
    static boolean isValid(Card card) {
        if (card == null) return false;

        final SecureStorage authData = card.getPersistance();
        if (authData == null) return false;

        return isUpToDate(authData, 90);
    }

    private static boolean isUpToDate(SecureStorage authData, int nombreDeJours) {
        // The invalidate flag overrides any recent update date.
        if ("true".equals(authData.getInvalidate())) return false;
        if (authData.getLastUpdate() == null) return false;
        try {
            // The long suffixes matter: 90 days is 7,776,000,000 ms, beyond the int range.
            if (MainApplication.parseDate(authData.getLastUpdate()).getTime() > (System.currentTimeMillis() - nombreDeJours*24L*60L*60L*1000L)) return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    static boolean canConnectWith(SecureStorage authData) {
        // FSE cards can never be the connection card.
        return TYPE_CARTE_IMMAT.equals(authData.getType()) ||
                TYPE_ACCES_BENEF.equals(authData.getType());
    }

    static String getCardConnectKey() {
        return ssp.readValue(CARD_CONNECT_KEY);
    }

    private static boolean isCardConnect(Card card) {
        return isCardConnect(card.getPersistance());
    }

    private static boolean isCardConnect(SecureStorage authData) {
        // When no connection key is stored, equals(null) is false, so no card matches.
        return authData.getStoreKey().equals(getCardConnectKey());
    }

    static Card getCardConnect() {

        final String cardKey = getCardConnectKey();
        // Returns null when no key is stored or the key is no longer in the installed list.
        if (cardKey == null) return null;

        List<String> installedCardList = getInstalledCardKeys();
        if (!installedCardList.contains(cardKey)) return null;

        SecureStorage authData = ssp.getSecureStorage(cardKey);
        // A failed read still yields a Card, built on the storage as it is.
        try { authData.read(); } catch (Exception e) {
            e.printStackTrace();
        }

        return new Card(authData);
    }

    static boolean isConnectCardInvalid() {
        // A missing connection card counts as invalid.
        return !isValid(getCardConnect());
    }

    private static void changeCardConnect(Card card) {
        final String cardConnectKeyBefore = getCardConnectKey();
        final String cardConnectKeyAfter = card==null? null : card.getPersistance().getStoreKey();

        // Writes only on a real change: null to null and an unchanged key are no-ops, while a key
        // to null or null to a key both save.
        if ((cardConnectKeyBefore != null) || (cardConnectKeyAfter != null)) {
            if ((cardConnectKeyBefore == null) || !(cardConnectKeyBefore.equals(cardConnectKeyAfter))) {
                saveCardConnectKey(cardConnectKeyAfter);

                // On indique qu'il faut recharger les services et la notification
                TeleservicesManager.invalidateMenuTeleservices();
                // Both refreshes are requested only when the connection key actually changed.
                NotificationsManager.invalidateNotification();
            }
        }
    }

    static void saveCardConnectKey(String key) {
        ssp.saveValue(CARD_CONNECT_KEY, key);
    }


    /**
     * Login with code and password; the web-services session is reset before connecting, and on
     * success the flow goes on to card loading.
     */
    static void installCardsProcess(InstallCardScreen installScreen, String code, String password) {

        installScreen.showProgress();
        installScreen.setMessage(null);

        BackendConnectionManager.resetWebServicesSession();

        installScreen.doInBackground(
            () -> {
                // Demande de connection au WS
                return BackendConnectionManager.connect(code, password, null);
            },
            (screen, success) -> {
                if (success) {
                    // Chargement des cartes
                    doLoadCards.accept(screen);

                } else {
                    screen.hideProgress();
                    screen.setMessage(BackendConnectionManager.getMessage());

                    // The backend can ask for identification instead, in which case the screen
                    // offers the identification dialog.
                    if (BackendConnectionManager.mustIdentify) {
                        screen.showIdentificationDialog();
                    }
                }
            }
        );
    }

    /**
     * Login by matricule, birth date and password; when the backend reports several LF, the user's
     * role choice goes through doIdent.
     */
    static void installCardsProcess(InstallCardScreen installScreen, String matricule, String dateNaissance, String password) {

        installScreen.showProgress();
        installScreen.setMessage(null);

        installScreen.doInBackground(
            () -> {
                // Demande d'identification
                return BackendConnectionManager.identify(matricule, dateNaissance, password);
            },
            (screen, success) -> {
                if (success) {
                    doLoadCards.accept(screen);

                } else {
                    screen.hideProgress();
                    screen.setMessage(BackendConnectionManager.getMessage());

                    if (BackendConnectionManager.isMultiLF()) {
                        screen.showMultiLFDialog(indexRole -> doIdent.accept(screen, indexRole));
                    }
                }
            }
        );
    }

    /**
     * Returns false only when reload fails or throws, or when loadDataAbonne fails; a true result
     * can still leave both lists empty when the data is incomplete and there is no multi-role
     * choice.
     */
    private static boolean loadNewCards(List<SecureStorage> results, List<Card> newCards) {
        boolean allOk;

        // Both lists are emptied first, so an early false leaves them empty.
        results.clear();
        newCards.clear();

        // Each candidate gets a fresh storage under a random UUID key; only the installed list
        // ever refers to it.
        final SecureStorage s0 = ssp.getSecureStorage(UUID.randomUUID().toString());

        try {
            // Rechargement des données abonné
            allOk = BackendConnectionManager.reload();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (!allOk) {
            return false;
        }

        // Chargement des données de la première carte
        if (!BackendConnectionManager.loadDataAbonne(s0)) {
            return false;
        }

        // Si toutes les données sont présentes OU que l'identification n'a pas demandé de choisir un rôle précis
        if (s0.isDataPresent() && !BackendConnectionManager.isMultiRole()) {

            // Single-role case: the loaded storage is itself the card.
            results.add(s0);

            // Gestion du cas spécifique (Ajout d'une carte FSE)
            if (TYPE_CARTE_IMMAT.equals(s0.getType()) && BackendConnectionManager.hasBenefFSE()) {

                // An IMA card whose holder has FSE rights also yields an FSE card that shares its
                // code and password; if updateStorage throws, only that extra card is lost.
                final SecureStorage s1 = ssp.getSecureStorage(UUID.randomUUID().toString());
                cloneLoginData(s0, s1);

                s1.setType(TYPE_CARTE_FSE);
                try {
                    BackendConnectionManager.updateStorage(s1);
                    results.add(s1);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (BackendConnectionManager.isMultiRole()) {

            // Parcourir tous les rôles disponibles
            for (int i = 0; i < BackendConnectionManager.getRoleList().size(); i++) {

                // Création de la seconde carte
                final SecureStorage s1 = ssp.getSecureStorage(UUID.randomUUID().toString());
                // Each role gets its own storage with copied credentials, and setSelectedRole
                // loads that role's data into it; roles lacking data are skipped.
                cloneLoginData(s0, s1);

                // Chargement de la seconde carte
                BackendConnectionManager.setSelectedRole(i, s1);

                // La carte ajoutée possède toutes les données requises ?
                if (s1.isDataPresent()) {
                    results.add(s1);

                    // Gestion du cas spécifique (Ajout d'une carte FSE)
                    if (TYPE_CARTE_IMMAT.equals(s1.getType()) && BackendConnectionManager.hasBenefFSE()) {

                        final SecureStorage s2 = ssp.getSecureStorage(UUID.randomUUID().toString());
                        cloneLoginData(s1, s2);

                        s2.setType(TYPE_CARTE_FSE);
                        try {
                            BackendConnectionManager.updateStorage(s2);
                            results.add(s2);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Récupération de toutes les cartes déjà installée dans l'application (Pour la comparaison des SecureStorage)
        final List<Card> installedCardList = getInstalledCardList();

        // Matches each candidate against installed cards with SecureStorage.equals, not by
        // reference.
        for (SecureStorage s : results) {

            // Depends on the current connection card and on the role list the backend just
            // returned.
            boolean allowedCard = !notAllowedCardWithOtherODCard(s);

            // Pour chaque carte, on vérifie qu\'elle n'est pas déjà installé
            boolean add = true;
            for (Card c : installedCardList) {

                // A matching installed card that is now refused is marked invalidated and saved;
                // the candidate is not offered, since allowedCard is false.
                if (s.equals(c.getPersistance())) {

                    // Si la carte n’est pas autorisée
                    if (!allowedCard) {

                        // Invalider la carte dans la persistance
                        c.getPersistance().setInvalidate("true");
                        try {
                            c.getPersistance().save();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {

                        // Mise à jour de la carte
                        s.setStoreKey(c.getPersistance().getStoreKey());
                        try {
                            // The candidate reuses the installed card's store key before saving,
                            // so the installed entry is overwritten in place rather than
                            // duplicated.
                            save(s, ACTION_REFRESH);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        add = false;
                        break;
                    }
                }
            }

            if (add && allowedCard) {
                // Ajouter la nouvelle carte à la liste des cartes non-installées/restaurées
                newCards.add(new Card(s));
            }
        }

        // Trier la liste des cartes
        sortCards(newCards);

        return true;
    }

    /**
     * Asks for confirmation only when no connection card exists and a checked card could become
     * one, since installing it then sets the connection card.
     */
    private static String getInstallCardsConfirmationMessage(List<Card> cardsToInstall) {

        // Identifier la présence d'une carte de connexion
        if (getCardConnectKey() != null) {
            return null;
        }

        // Identifier la possibilité de cartes pouvant se connecter
        boolean hasConnectableCards = false;
        for (Card c : cardsToInstall) {
            if (c.isChecked() && canConnectWith(c.getPersistance())) {
                hasConnectableCards = true;
            }
        }
        if (hasConnectableCards) {
            return MainApplication.getLabel("confirmInstallODFirst");
        }

        return null;
    }

    /**
     * Installs only checked cards; a failure on one card is logged and the rest continue.
     */
    private static void installCards(List<Card> cardsToInstall) {

        for (Card c : cardsToInstall) {

            // Ignorer les cartes non ccoché
            if (!c.isChecked()) continue;

            try {
                final SecureStorage cardStorage = c.getPersistance();

                // save returns without error for storages lacking data, so addCardKey still
                // records their key.
                save(cardStorage, ACTION_INSTALL);
                addCardKey(cardStorage);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reconnects with the card's stored credentials and reloads its data. Any failed step, missing
     * data or refusal marks the card invalidated and sets the backend message; an exception
     * instead sets the generic technical error label and skips the invalidation.
     */
    static void refreshCard(Card card) {

        try {
            BackendConnectionManager.resetWebServicesSession();

            final SecureStorage authData = card.getPersistance();

            boolean allOk = BackendConnectionManager.connect(authData);
            if (allOk) {
                allOk = BackendConnectionManager.loadDataAbonne(authData);
            }

            // Vérifier la présence minimale des données requises
            if ((allOk) && (authData.isDataPresent()) && (!notAllowedCardWithOtherODCard(authData))) {

                // Vérification dans le cas où la carte est une FSE
                if (!TYPE_CARTE_FSE.equals(authData.getType()) || BackendConnectionManager.hasBenefFSE()) {
                    // An FSE card is saved only while the holder still has FSE rights; otherwise
                    // it is invalidated like a failed refresh.
                    save(authData, ACTION_REFRESH);
                } else {
                    authData.setInvalidate("true");
                    authData.save();
                    card.setMessage(BackendConnectionManager.getMessage());
                }

            } else {
                authData.setInvalidate("true");
                authData.save();
                card.setMessage(BackendConnectionManager.getMessage());
            }

            // Réacheminer les services si la carte de connexion a été rafraichie
            if (isCardConnect(card)) {
                // Refreshing the connection card requires the services menu to be rebuilt.
                TeleservicesManager.invalidateMenuTeleservices();
            }

        } catch (Exception ex) {
            card.setMessage(MainApplication.getLabel("erreurTechnique"));
        }
    }

    /**
     * Returns true only for a connectable card that is not the connection card, when a connection
     * card exists and its idAS is absent from the backend's role list; e.g. a connection card with
     * idAS "1234" allows the card when a role has idActeurSocial 1234.
     */
    private static boolean notAllowedCardWithOtherODCard(SecureStorage authData) {
        // Si la carte testée ne permet pas de se connecter, elle est autorisée
        if (!canConnectWith(authData)) return false;

        // Si la carte à tester est la carte de connexion, la carte est forcément autorisé
        if (isCardConnect(authData)) return false;

        // Récupération de la carte de connexion
        Card cardOD = CardManager.getCardConnect();

        // Si aucune carte de connexion n'est installée, la carte est autorisée
        if (cardOD == null) return false;

        // A non-numeric idAS throws NumberFormatException to the caller.
        final long cardODRoleIdAS = Long.parseLong(cardOD.getPersistance().getIdAS());
        final List<MainViewModel.RolePersonneC> rolesOD = BackendConnectionManager.getRoleList();

        for (MainViewModel.RolePersonneC role : rolesOD) {
            // Si le rôle correspond, alors on autorise l'installation de la carte.
            if (role.idActeurSocial == cardODRoleIdAS) return false;
        }

        return true;
    }

    /**
     * Logs first, while the storage still holds its data and is still the connection card, then
     * drops the key, clears the connection key if needed, and finally resets the storage.
     */
    static void deleteCard(Card card) throws Exception {
        final SecureStorage authData = card.getPersistance();

        logCardEvent(authData, ACTION_DELETE);

        removeCardKey(authData.getStoreKey());
        if (authData.getStoreKey().equals(getCardConnectKey())) {
            // Going through changeCardConnect also triggers the services and notification refresh.
            changeCardConnect(null);
        }
        authData.reset();
    }

    /**
     * Exceptions from save propagate; the event is logged before the write is attempted.
     */
    private static void save(SecureStorage authData, String action) throws Exception {
        if (!authData.isDataPresent()) return;

        logCardEvent(authData, action);

        // Tentative de sauvegarde
        authData.save();
    }

    /**
     * Sends the card event to the backend. Connectable cards use "saveDeviceId", other cards
     * "logCard", and a delete is sent only after reconnect succeeds. Every Throwable is swallowed
     * so that logging cannot block a save or a delete.
     */
    private static void logCardEvent(SecureStorage authData, String action) {

        try {
            final Map<String, Object> data = new HashMap<>();
            final String code = authData.getCode();
            final String posSoc = authData.getPositionSociale();
            final String mat = authData.getMatricule();
            final String lienFam = authData.getLienFam();
            final String type = authData.getType();
            final boolean cardConnect = isCardConnect(authData);

            // The card field joins code, position, matricule, family link, type and the connection
            // flag with ';', e.g. "C;1;42;0;IMA;true".
            final String cardId = code + ";" + posSoc + ";" + mat + ";" + lienFam + ";" + type + ";" + cardConnect;
            data.put("deviceId", MainApplication.getDeviceId());
            data.put("card", cardId);
            data.put("posSocial", posSoc);
            data.put("mat", mat);
            data.put("lienFam", lienFam);
            data.put("idAS", authData.getIdAS());
            data.put("type", type);
            data.put("notificationToken", NotificationsManager.getNotificationDeviceToken());
            data.put("lang", Locale.getDefault().getLanguage());
            data.put("action", action);

            if (!ACTION_DELETE.equals(action) || (BackendConnectionManager.reconnect())) {
                if (canConnectWith(authData)) {
                    BackendConnectionManager.profileCommand("saveDeviceId", data);
                } else {
                    BackendConnectionManager.profileCommand("logCard", data);
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Copies only the code and password; the type and role data are loaded afterwards by the
     * backend calls.
     */
    private static SecureStorage cloneLoginData(SecureStorage sign, SecureStorage clone) {
        clone.setCode(sign.getCode());
        clone.setPassword(sign.getPassword());

        return clone;
    }
}

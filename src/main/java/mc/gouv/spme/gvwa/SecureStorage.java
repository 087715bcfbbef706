package mc.gouv.spme.gvwa;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Classe abstraite représentant une information de connexion sécurisée.
 */
public abstract class SecureStorage {
    private String positionSociale, matricule, dateNaissance, annee, lienFam, codeFSE, nom, adresse, benefsFSE,
            password, code, lastUpdate, invalidate, lastUpdateAttempt, idAS, roles, taux, type;
    transient private String storeKey;

    SecureStorage(String storeKey) {
        this.storeKey = storeKey;
    }

    /**
     * Sauvegarde toutes les informations de connexion.
     */
    public void save() throws Exception {
        for (Field field : SecureStorage.class.getDeclaredFields()) {
            if (!isNotDataField(field)) {
                String fieldName = storeKey + "-" + field.getName();
                String fieldValue = (String) field.get(this);
                save(fieldName, fieldValue);
            }
        }

    }

    /**
     * Lit toutes les informations de connexion.
     */
    public void read() throws Exception {
        for (Field field : SecureStorage.class.getDeclaredFields()) {
            if (!isNotDataField(field)) {
                String fieldName = storeKey + "-" + field.getName();
                String defValue = (String) field.get(this);
                field.set(this, read(fieldName, defValue));
            }
        }
    }

    /**
     * Sauvegarde une chaine.
     *
     * @param key   Clef de la chaine à stocker.
     * @param value Chaine à stocker.
     */
    protected abstract void save(String key, String value);

    /**
     * Lit une chaine.
     *
     * @param key      Clef de la chaine à lire.
     * @param defValue Valeur par défaut si la chaine n'est pas trouvée.
     * @return Chaine lue.
     */
    protected abstract String read(String key, String defValue);

    /**
     * Retourne la représentation en chaine de caractères de cette instance.
     */
    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append(storeKey);
        for (Field field : SecureStorage.class.getDeclaredFields()) {
            if (!isNotDataField(field)) {
                toString.append("\n  ");
                toString.append(field.getName());
                toString.append('=');
                try {
                    toString.append((String) field.get(this));
                } catch (IllegalAccessException e) {
                    toString.append(e.getLocalizedMessage());
                }
            }
        }
        return toString.toString();
    }

    /**
     * Test la présence de toutes les informations de connexion.
     *
     * @return Vrai si toutes les informations de connexion sont présentes.
     */
    boolean isDataPresent() {
        String value;
        for (Field field : SecureStorage.class.getDeclaredFields()) {
            if (!isNotDataField(field)) {
                value = null;
                try {
                    value = (String) field.get(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (value == null || value.isEmpty()) {
                    System.out.println("isDataPresent : Field " + field.getName() + " is null or empty -> false");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Test si le champ n'est pas une information de connexion.
     *
     * @param field Champ à tester.
     * @return Vrai si le champ n'est pas une information de connexion.
     */
    private boolean isNotDataField(Field field) {
        return Modifier.isTransient(field.getModifiers()) || "serialVersionUID".equals(field.getName());
    }

    /**
     * Efface toutes les informations de connexion.
     */
    public void reset() throws Exception {
        for (Field field : SecureStorage.class.getDeclaredFields()) {
            if (!isNotDataField(field)) {
                field.set(this, null);
                String fieldName = storeKey + "-" + field.getName();
                save(fieldName, null);
            }
        }
    }

    /**
     * Test l'égalité avec une autre instance.
     *
     * @param secstor Une autre instance.
     * @return Vrai si la position sociale, le matricule, le lien familial et le type correspondent.
     */
    public boolean equals(SecureStorage secstor) {
        return (positionSociale != null && positionSociale.equals(secstor.positionSociale) &&
                matricule != null && matricule.equals(secstor.matricule) &&
                lienFam != null && lienFam.equals(secstor.lienFam) &&
                type != null && secstor.type != null &&
                (type.equals(secstor.type) || !"FSE".equals(type) && !"FSE".equals(secstor.type)));
    }

    String getPositionSociale() {
        return positionSociale;
    }

    void setPositionSociale(String positionSociale) {
        this.positionSociale = positionSociale;
    }

    String getMatricule() {
        return matricule;
    }

    void setMatricule(String matricule) {
        this.matricule = matricule;
    }

    String getDateNaissance() {
        return dateNaissance;
    }

    void setDateNaissance(String dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    String getLienFam() {
        return lienFam;
    }

    void setLienFam(String lienFam) {
        this.lienFam = lienFam;
    }

    String getCodeFSE() {
        return codeFSE;
    }

    void setCodeFSE(String codeFSE) {
        this.codeFSE = codeFSE;
    }

    String getNom() {
        return nom;
    }

    void setNom(String nom) {
        this.nom = nom;
    }

    String getAdresse() {
        return adresse;
    }

    void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    String getAnnee() {
        return annee;
    }

    String getBenefsFSE() {
        return benefsFSE;
    }

    void setBenefsFSE(String benefsFSE) {
        this.benefsFSE = benefsFSE;
    }

    void setAnnee(String annee) {
        this.annee = annee;
    }

    String getPassword() {
        return password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    String getLastUpdate() {
        return lastUpdate;
    }

    void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    String getStoreKey() {
        return storeKey;
    }

    void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
    }

    String getLastUpdateAttempt() {
        return lastUpdateAttempt;
    }

    void setLastUpdateAttempt(String lastUpdateAttempt) {
        this.lastUpdateAttempt = lastUpdateAttempt;
    }

    String getInvalidate() {
        return invalidate;
    }

    void setInvalidate(String invalidate) {
        this.invalidate = invalidate;
    }

    String getIdAS() {
        return idAS;
    }

    void setIdAS(String idAS) {
        this.idAS = idAS;
    }

    String getRoles() {
        return roles;
    }

    void setRoles(String roles) {
        this.roles = roles;
    }

    String getTaux() {
        return taux;
    }

    void setTaux(String taux) {
        this.taux = taux;
    }
}

package mc.gouv.spme.gvwa;

import java.util.HashMap;
import java.util.Map;

import mc.caisses_sociales.framework.security.AESObfuscator;
import mc.caisses_sociales.framework.security.Obfuscator;
import mc.caisses_sociales.framework.security.ValidationException;

/**
 * Classe abstraite représentant un fournisseur de beans sécurisés stockés dans des clefs. Les éléments stockés
 * sont les classes filles de SecureStorage accessible grâce à la méthode getSecureStorage().
 */
abstract class SecureStorageProvider {
    private static Map<String, SecureStorage> store = new HashMap<String, SecureStorage>();
    private Obfuscator obfuscator;

    SecureStorageProvider(String packageName, String deviceId) {
        byte[] salt = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        obfuscator = new AESObfuscator(salt, packageName, deviceId);
    }

    /**
     * Retourne ou crée le bean sécurisé stocké sous une clef.
     * @param storeKey La clef.
     * @return Le bean sécurisé.
     */
    SecureStorage getSecureStorage(String storeKey) {
        SecureStorage secstor = store.get(storeKey);
        if (secstor == null) {
            secstor = new SecureStorage(storeKey) {
                @Override
                protected void save(String key, String value) {
                    saveValue(key, value == null ? null : obfuscator.obfuscate(value, key));
                }

                @Override
                protected String read(String key, String defValue) {
                    String savedValue = readValue(key);
                    if (savedValue != null) {
                        try {
                            defValue = obfuscator.unobfuscate(savedValue, key);
                        } catch (ValidationException e) {
                            e.printStackTrace();
                        }
                    }
                    return defValue;
                }
            };
            store.put(storeKey, secstor);
        }
        return secstor;
    }

    /**
     * Lit une chaine depuis le stockage de valeurs.
     * @param key Clef de la chaine
     * @return La chaine ou null si elle n'a pas été trouvée.
     */
    abstract String readValue(String key);

    /**
     * Sauvegarde une chaine dans le stockage de valeurs.
     * @param key Clef de la chaine
     * @param value Valeur de la chaine
     */
    abstract void saveValue(String key, String value);
}

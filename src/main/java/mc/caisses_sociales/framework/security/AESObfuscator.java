package mc.caisses_sociales.framework.security;

import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chiffre les valeurs stockées en AES, sous une clef secrète dérivée du sel, du nom du package
 * et de l'identifiant de l'appareil. Le texte produit est, en base64, le vecteur d'initialisation,
 * le chiffré et son HMAC, si bien qu'un texte altéré est refusé. La clef de stockage est chiffrée
 * avec la valeur et vérifiée à la lecture.
 */
public class AESObfuscator implements Obfuscator {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String MAC = "HmacSHA256";
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;

	private final SecretKeySpec aesKey;
	private final SecretKeySpec macKey;
	private final SecureRandom random = new SecureRandom();
	private final Base64Encoder base64 = new Base64Encoder();

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		try {
			// 512 bits : la première moitié chiffre, la seconde authentifie.
			PBEKeySpec spec = new PBEKeySpec((packageName + ":" + deviceId).toCharArray(), salt, 1000, 512);
			byte[] keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			aesKey = new SecretKeySpec(keys, 0, 32, "AES");
			macKey = new SecretKeySpec(keys, 32, 32, MAC);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Clef AES indisponible", e);
		}
	}

	@Override
	public String obfuscate(String source, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal((header(key) + source).getBytes(UTF8));
			byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length + MAC_LENGTH);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			System.arraycopy(mac(stored), 0, stored, IV_LENGTH + encrypted.length, MAC_LENGTH);
			return base64.encode(stored);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Chiffrement AES impossible", e);
		}
	}

	@Override
	public String unobfuscate(String obfuscated, String key) throws ValidationException {
		try {
			byte[] stored = base64.decode(obfuscated);
			// Le décodeur ignore les caractères inconnus : seul un base64 exact est accepté.
			if (stored.length < IV_LENGTH + 16 + MAC_LENGTH || !base64.encode(stored).equals(obfuscated)
					|| !MessageDigest.isEqual(mac(stored), Arrays.copyOfRange(stored, stored.length - MAC_LENGTH, stored.length))) {
				throw new ValidationException("Texte stocké altéré ou chiffré pour un autre appareil");
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(stored, 0, IV_LENGTH));
			String plain = new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH - MAC_LENGTH), UTF8);
			if (!plain.startsWith(header(key))) {
				throw new ValidationException("Valeur stockée sous une autre clef que " + key);
			}
			return plain.substring(header(key).length());
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new ValidationException("Valeur stockée illisible : " + e);
		}
	}

	/**
	 * HMAC du vecteur d'initialisation et du chiffré, soit tout le texte stocké hors les
	 * MAC_LENGTH derniers octets.
	 */
	private byte[] mac(byte[] stored) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(MAC);
		mac.init(macKey);
		mac.update(stored, 0, stored.length - MAC_LENGTH);
		return mac.doFinal();
	}

	/**
	 * La longueur en tête rend l'en-tête d'une clef distinct de celui de toute autre clef.
	 */
	private static String header(String key) {
		return key.length() + ":" + key;
	}

}

/*
 * Contract for turning a string into another with a key and back; reversal may fail.
 */
package mc.caisses_sociales.framework.security;

public interface Obfuscator {
	public String obfuscate(String source, String key);

	public String unobfuscate(String obfuscated, String key) throws ValidationException;

}

package mc.caisses_sociales.framework.util;

/**
 * Équivalent de l'interface Consumer de Java 8.
 *
 * @param <T> Type du premier paramètre
 */
public interface Consumer<T> {
	void accept(T context);
}

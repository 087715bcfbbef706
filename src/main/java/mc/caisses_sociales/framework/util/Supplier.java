package mc.caisses_sociales.framework.util;

/**
 * Équivalent de l'interface Supplier de Java 8.
 *
 * @param <T> Type de la valeur résultant du traitement effectue dans le
 *            supplier.
 */
public interface Supplier<T> {
	T get();
}

package mc.caisses_sociales.framework.util;

/**
 * Équivalent de l'interface BiConsumer de Java 8.
 * 
 * @param <T> Classe du premier paramètre
 * @param <U> Classe du second paramètre
 */
public interface BiConsumer<T, U> {
	void accept(T context, U param);
}

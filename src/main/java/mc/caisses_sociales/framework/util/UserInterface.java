package mc.caisses_sociales.framework.util;

public interface UserInterface<U extends UserInterface<U>> {
	public void finish();

	/**
	 * Affiche un dialog en mettant son titre et son corps, et aussi en y ajoutant
	 * les boutons.
	 *
	 * @param title   Titre du dialog.
	 * @param body    Corps
	 * @param buttons Boutons du dialog.
	 */
	public void dialog(String title, String body, DialogButton... buttons);

	/**
	 * Permet de pouvoir exécuter une tâche dans un autre thread.
	 *
	 * @param task     Tâche exécutée en tâche de fond.
	 * @param callback Traitement appelé après la tâche.
	 */
	public void doInBackground(Runnable task, Consumer<U> callback);

	/**
	 * Permet de pouvoir exécuter une tâche dans un autre thread et retourner une
	 * valeur de celle-ci.
	 *
	 * @param <T>      Type du retour de la tâche.
	 * @param task     Tâche exécutée en tâche de fond.
	 * @param callback Traitement appelé avec la valeur retournée.
	 */
	public <T> void doInBackground(Supplier<T> task, BiConsumer<U, T> callback);
}

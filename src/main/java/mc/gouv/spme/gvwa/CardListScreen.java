/*
 * Screen contract adding a card-redraw call to the framework's UserInterface.
 */
package mc.gouv.spme.gvwa;

import mc.caisses_sociales.framework.util.UserInterface;

public interface CardListScreen extends UserInterface<CardListScreen> {

	void redrawCards();

}

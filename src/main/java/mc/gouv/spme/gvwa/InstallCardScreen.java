/*
 * Calls the card installation flow makes on its screen: progress and message display, the fetched
 * card list, and dialogs whose callbacks resume the flow.
 */
package mc.gouv.spme.gvwa;

import java.util.List;

import mc.caisses_sociales.framework.util.Consumer;
import mc.caisses_sociales.framework.util.UserInterface;

interface InstallCardScreen extends UserInterface<InstallCardScreen> {
    void showProgress();
    void hideProgress();
    void setMessage(String message);
    void setCardList(List<Card> cards);
    List<Card> getCardList();
    void showCardChoice(boolean canStandard, boolean canBlind, Runnable callback);
    void showMultiLFDialog(Consumer<Integer> identCallback);
    void showIdentificationDialog();
}
